/*
 * Downloads the body of an HTTP URL as a string. The bytes are gathered in 4096-byte reads and
 * decoded once. When exceptNewLines is true, the text is then read again line by line and joined
 * with nothing between lines. The one-argument form keeps line breaks.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class IOUtil {
    
    public static String readUrl(String urlString, boolean exceptNewLines) throws Exception {
        
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.connect();
        String results = "";

        InputStream in = conn.getInputStream();
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            int bytesRead = in.read(buffer);
            while (bytesRead > 0) {
                bytes.write(buffer, 0, bytesRead);
                bytesRead = in.read(buffer);
            }
        } finally {
            // Runs even when a read throws, so the stream is closed and the connection is
            // released.
            in.close();
            conn.disconnect();
        }
        // Decoded once, with the platform charset, so a character split across two reads stays whole.
        results = new String(bytes.toByteArray());
        if (exceptNewLines) {
            String allLines = "";
            String line = null;
            BufferedReader reader = new BufferedReader(new StringReader(results));
            while ((line = reader.readLine()) != null) {
                // readLine drops each line terminator, so two lines "a" and "b" become "ab".
                allLines += line;
            }
            results = allLines;
        }
        return results;
    }
    
    public static String readUrl(String urlString) throws Exception {
        return readUrl(urlString, false);
    }
    
}
