/*
 * Renders a select element whose options use the same escaped text as both label and posted value.
 * An option is marked selected when its raw text equals the text given to setSelectedText. The
 * name is escaped, and a null name gives an empty attribute.
 */
package com.telrevia.html.ui;

/**
 * A select list of a form whose options show and post the same text.
 */
public class HTMLSelect {

    private final String name;
    private final String[] options;
    private final boolean multiple;
    /**
     * Null until set, which leaves every option unselected. It is compared before escaping, so
     * "A&B" matches the option "A&B".
     */
    private String selectedText;

    public HTMLSelect(String name, String[] options) {
	this(name, options, false);
    }

    public HTMLSelect(String name, String[] options, boolean multiple) {
	this.name = name;
	this.options = options;
	this.multiple = multiple;
    }

    public void setSelectedText(String selectedText) {
	this.selectedText = selectedText;
    }

    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append("<select name=\"").append(XSSFilterImpl.escape(name)).append("\"");
	sb.append(multiple ? " multiple>" : ">");
	// A null options array renders an empty select rather than throwing.
	for (int i = 0; options != null && i < options.length; i++) {
	    String option = XSSFilterImpl.escape(options[i]);
	    sb.append("<option value=\"").append(option).append("\"");
	    // Every option equal to the selected text gets marked, so duplicate entries are all
	    // selected, even in a list that is not multiple.
	    if (options[i] != null && options[i].equals(selectedText)) {
		sb.append(" selected");
	    }
	    sb.append(">").append(option).append("</option>");
	}
	return sb.append("</select>").toString();
    }
}
