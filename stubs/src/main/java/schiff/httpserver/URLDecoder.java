/*
 * Stand-in for the outside schiff HTTP server library: URL decoding, handed on to java.net.URLDecoder.
 */
package schiff.httpserver;

import java.io.UnsupportedEncodingException;

public class URLDecoder {

    public static String decode(String s) {
	try {
	    return java.net.URLDecoder.decode(s, "UTF-8");
	} catch (UnsupportedEncodingException e) {
	    throw new IllegalStateException(e);
	}
    }
}
