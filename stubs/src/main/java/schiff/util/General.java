/*
 * Stand-in for the outside schiff utility library: only the members this project calls.
 */
package schiff.util;

import java.util.ArrayList;
import java.util.List;

public class General {

    /** True for null or "". */
    public static boolean empty(String s) {
	return s == null || s.length() == 0;
    }

    /** The pieces of s between each occurrence of delim, empty pieces kept. */
    public static String[] split(String s, String delim) {
	List<String> pieces = new ArrayList<String>();
	int start = 0;
	int at;
	while ((at = s.indexOf(delim, start)) >= 0) {
	    pieces.add(s.substring(start, at));
	    start = at + delim.length();
	}
	pieces.add(s.substring(start));
	return pieces.toArray(new String[pieces.size()]);
    }

    /** The pieces joined with glue between them. */
    public static String joinArray(String[] pieces, String glue) {
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < pieces.length; i++) {
	    if (i > 0) {
		sb.append(glue);
	    }
	    sb.append(pieces[i]);
	}
	return sb.toString();
    }
}
