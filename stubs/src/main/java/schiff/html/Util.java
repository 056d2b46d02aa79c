/*
 * Stand-in for the outside schiff HTML library: only the members this project calls.
 */
package schiff.html;

public class Util {

    /** True for null, empty or white space only. */
    public static boolean blank(String s) {
	return s == null || s.trim().length() == 0;
    }

    /** The string, or "" for null. */
    public static String nvl(String s) {
	return s == null ? "" : s;
    }
}
