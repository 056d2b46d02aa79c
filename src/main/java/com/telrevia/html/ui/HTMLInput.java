/*
 * Renders a single input element from a fixed type, name, value and size. The name and value go
 * through XSSFilterImpl.escape, which turns null into an empty attribute. The size attribute is
 * written only when size is above zero, so HTMLHidden, which passes 0, gets none.
 */
package com.telrevia.html.ui;

/**
 * An HTML input control; toString() renders it with its value escaped.
 */
class HTMLInput {

    private final String type;
    private final String name;
    private final String value;
    private final int size;

    HTMLInput(String type, String name, String value, int size) {
	this.type = type;
	this.name = name;
	this.value = value;
	this.size = size;
    }

    public String toString() {
	return "<input type=\"" + type + "\" name=\"" + XSSFilterImpl.escape(name)
	    + "\" value=\"" + XSSFilterImpl.escape(value) + "\""
	    + (size > 0 ? " size=\"" + size + "\"" : "") + ">";
    }
}
