package com.telrevia.html.ui;

/**
 * A textarea of a form; toString() renders it with its text escaped.
 */
public class HTMLTextArea {

    private final String name;
    private final String value;
    private final int cols;
    private final int rows;

    public HTMLTextArea(String name, String value, int cols, int rows) {
	this.name = name;
	this.value = value;
	this.cols = cols;
	this.rows = rows;
    }

    public String toString() {
	// cols and rows are always written, even when 0. A null name or value renders as "".
	return "<textarea name=\"" + XSSFilterImpl.escape(name) + "\" cols=\"" + cols
	    + "\" rows=\"" + rows + "\">" + XSSFilterImpl.escape(value) + "</textarea>";
    }
}
