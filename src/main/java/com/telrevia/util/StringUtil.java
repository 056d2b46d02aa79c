package com.telrevia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtil {

    /** True for null, empty or white space only. */
    public static boolean blank(String s) {
	return s == null || s.trim().length() == 0;
    }

    /** The string, or "" for null. */
    public static String nvl(String s) {
	return s == null ? "" : s;
    }

    /** The trimmed tokens of s between the characters of delim. */
    public static List<String> split(String s, String delim) {
	List<String> tokens = new ArrayList<String>();
	if (s == null) {
	    return tokens;
	}
	// Every character of delim splits, and empty runs between delimiters are skipped, but a blank
	// token trims to "": split("a,,b", ",") gives [a, b], and split("a, ,b", ",") gives [a, "",
	// b].
	StringTokenizer st = new StringTokenizer(s, delim);
	while (st.hasMoreTokens()) {
	    tokens.add(st.nextToken().trim());
	}
	return tokens;
    }
}
