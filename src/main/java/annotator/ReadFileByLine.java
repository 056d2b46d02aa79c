/*
 * Reads a text file line by line through one BufferedReader held in a field, and splits lines into
 * key and value pairs; openFile must succeed before readLine or closeFile, which use that reader
 * directly.
 */
package annotator;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class ReadFileByLine {

      BufferedReader inputStream = null;
      PrintWriter outputStream = null;
      String fileToOpen = null;


    public ReadFileByLine() {

    }


    /**
     * Returns 1 when the file opens, and -1 after printing the error when it cannot be found.
     */
    public int openFile(String fileName) throws IOException {

        fileToOpen = null;

        try {
                /* Open the fileToOpen */
            fileToOpen = fileName;
            inputStream = new BufferedReader(new FileReader(fileToOpen));
            return 1;
        }
        catch (FileNotFoundException e) {
          System.err.println( "\nSystem Error: " + e.getMessage() + "\n\n");
          return -1;
        }

    }


    public void closeFile() throws IOException {
        try {
          inputStream.close();
        }
        catch (IOException e) {
        }
    }


    public String readLine() throws IOException {
        try {
          return inputStream.readLine();
        }
        catch (IOException e) {
            // A read failure yields an empty string while end of file yields null, so callers stop
            // on null.
            return "";
        }
    }


        /* Split the line at the first parseChar into a trimmed key and value */
    public String[] parseReadLine(String lineToParse, char parseChar) {
      String[] returnString = new String[2];
        /* Ignore lines starting with "#" */
      int comment = lineToParse.indexOf('#');
      // Only a '#' in the first column marks a comment, and both slots of the result are then
      // null.
      if (comment == 0)
          return returnString;

      int charHere = lineToParse.indexOf(parseChar);
      // A separator at index 0, or none at all, also leaves both slots null; for "Name = value"
      // with '=' the result is "Name" and "value".
      if (charHere > 0) {
        returnString[0] = lineToParse.substring(0, charHere);
        returnString[1] = lineToParse.substring(charHere + 1, lineToParse.length());
        returnString[0] = returnString[0].trim();
        returnString[1] = returnString[1].trim();
      }
      return returnString;
    }


}   // End ReadFileByLine class.
