import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Reads a file line-by-line, returning each given line to the caller while
 * maintaining the progress through the file.
 */
public class ReadFileByLine {
	BufferedReader inputStream = null;
	PrintWriter outputStream = null;
	String fileToOpen = null;

	// ReadFileByLine Methods ------------------------------------------------

	/**
	 * Opens the specified file as a BufferedReader.  parseReadLine needs to be
	 * called to parse out the name/value pairs and closeFile should be 
	 * called when done.
	 * 
	 * @param filename file to read
	 * @see parseReadLine, closeFile
	 * 
	 * @return 1 if completed successfully. -1 if error.
	 * 
	 * @throws IOException if error occurs 
	 */
	public int openFile(String filename) throws IOException {
		// Stays -1 unless the reader opens; a missing file is reported on stderr and returns -1
		// rather than throwing.
		int rc = -1;
		
		// Default to null until the file is opened.
		fileToOpen = null;

		try {
			// The name is recorded before the open, so it is kept even when the file cannot be
			// found.
			fileToOpen = filename;
			inputStream = new BufferedReader(new FileReader(fileToOpen));            
			rc=1;
		} catch(FileNotFoundException e) {
			System.err.println("\nSystem Error: " + e.getMessage() + "\n\n" );
			rc=-1;
		}
		
		return rc;
	}

	/**
	 * This method closes opened file
	 * 
	 * @throws IOException if error occurs
	 */
	public void closeFile() throws IOException {
		try {
			// Throws NullPointerException if openFile never succeeded, since inputStream is still
			// null.
			inputStream.close();
		} catch(IOException e) { }  
	}

	/**
	 * This invokes the BufferedReader.readLine() to read the file by line.
	 * @return String read from file
	 * 
	 * @throws IOException if error occurs
	 */
	public String readLine() throws IOException {
		String inputLine = "";

		try {
			// Returns null at end of file, so callers must test for null before parsing; a read
			// error instead yields an empty string.
			inputLine = inputStream.readLine();
		} catch(IOException e) { 
			inputLine="";
		}  

		return inputLine;
	}
	
	/**
	 * This method parses a String into a String array using a 
	 * given separator.  It treats the first line character as a 
	 * comment if it is the '#' character and will return null strings 
	 * for both parts.
	 * 
	 * @param InLine String to be read in from the file
	 * @param sep character separating name and value
	 * @return parsed line into String Array
	 * 
	 */
	public String[] parseReadLine(String InLine, char sep) {
		String[] sa = new String[2];
		sa[0]=null;
		sa[1]=null;

		int index = 0;

		// Ignore comments
		if (InLine.indexOf('#')==0) return sa;

		// Ignore and don't process lines without the separator after the first character
		if ((index=InLine.indexOf(sep))>0) {
			sa[0]=InLine.substring(0,index);
			sa[1]=InLine.substring(index+1, InLine.length());
			sa[0]=sa[0].trim();
			sa[1]=sa[1].trim();
		}
		
		return sa;
	}
	
}
