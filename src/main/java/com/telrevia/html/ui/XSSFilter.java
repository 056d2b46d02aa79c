package com.telrevia.html.ui;

/**
 * Makes user supplied text safe to print into an HTML page.
 */
public interface XSSFilter {

    /**
     * XSSFilterImpl returns "" for null.
     */
    String filter(String text);
}
