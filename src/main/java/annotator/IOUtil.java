package annotator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A class for grouping miscelaneous ioutilities
 *
 */
public class IOUtil {
	
	//
	// simple method for reading a file specified as a url
	//
	public static String readUrl(String urlStr, boolean truncateNewlines) throws Exception {
		// Reads the whole response body into one string; with truncateNewlines the line breaks are
		// dropped, so lines are joined with no separator between them.
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.connect();
		String line;
		String data = "";
		InputStream stream = conn.getInputStream();
		byte[] buf = new byte[4096];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int count = stream.read(buf);
		while (count > 0) {
			// The chunks are decoded together with the platform charset, so a multi-byte
			// character split across two reads stays whole.
			bytes.write(buf,0,count);
			count = stream.read(buf);
		}
		data = new String(bytes.toByteArray());
		conn.disconnect();
		if (truncateNewlines) {
			// readLine splits on \n, \r or \r\n, so all three line-ending styles are removed.
			BufferedReader br = new BufferedReader(new StringReader(data));
			String t = "";
			while ((line = br.readLine()) != null) {
				t += line;
			}
			data = t;
		}
		return data;
	}
	
	public static String readUrl(String urlStr) throws Exception { return readUrl(urlStr,false); }

	
}
