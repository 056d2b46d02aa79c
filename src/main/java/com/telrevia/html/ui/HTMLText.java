package com.telrevia.html.ui;

/**
 * A text input of a form.
 */
public class HTMLText extends HTMLInput {

    public HTMLText(String name, String value, int size) {
	// A size of 0 or less leaves out the size attribute.
	super("text", name, value, size);
    }
}
