package com.telrevia.html.ui;

/**
 * A hidden input of a form.
 */
public class HTMLHidden extends HTMLInput {

    public HTMLHidden(String name, String value) {
	// Size 0 leaves out the size attribute.
	super("hidden", name, value, 0);
    }
}
