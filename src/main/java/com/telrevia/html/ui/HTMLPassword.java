package com.telrevia.html.ui;

/**
 * A password input of a form.
 */
public class HTMLPassword extends HTMLInput {

    public HTMLPassword(String name, String value, int size) {
	// A size of 0 or less leaves out the size attribute.
	super("password", name, value, size);
    }
}
