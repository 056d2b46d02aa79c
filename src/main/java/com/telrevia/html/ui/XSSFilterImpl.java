/*
 * Replaces the five characters &, <, >, " and ' with entity references, one character at a time.
 * Other characters are copied unchanged, and null yields "". The same static escape is used by the
 * form control classes in this package when they build their markup.
 */
package com.telrevia.html.ui;

/**
 * Escapes the characters that HTML gives a meaning to; null gives "".
 */
public class XSSFilterImpl implements XSSFilter {

    public String filter(String text) {
	return escape(text);
    }

    static String escape(String text) {
	if (text == null) {
	    return "";
	}
	// Each character is looked at once, so an & already written never escapes twice: "a<b" becomes
	// "a&lt;b" and "&lt;" becomes "&amp;lt;".
	StringBuilder sb = new StringBuilder(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }
}
