package com.telrevia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a date typed by a person in one of the common forms.
 */
public class DateParser {

    /**
     * Tried in this order and the first that parses wins. The form with a time must come before
     * "yyyy-MM-dd": parse(String) ignores trailing text, so the shorter form would take a
     * date-time and drop its time.
     */
    private static final String[] FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
	"yyyyMMdd", "MM/dd/yyyy", "dd-MMM-yyyy" };

    /** The date, or null when the text is in none of the forms. */
    public static Date parse(String text) {
	if (StringUtil.blank(text)) {
	    return null;
	}
	for (int i = 0; i < FORMATS.length; i++) {
	    SimpleDateFormat format = new SimpleDateFormat(FORMATS[i]);
	    format.setLenient(false);
	    try {
		return format.parse(text.trim());
	    } catch (ParseException e) {
	    }
	}
	return null;
    }
}
