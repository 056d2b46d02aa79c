package annotator;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 *  This class contains the methods that create and write various log/info/error files related to the program.
 * 
 */

public class PrintInfoFiles {

    PrintWriter outputStream = null;
    File fileToWrite = null;
    String fileName = null;
    
    /* write the fileName and the directory into a file for use by other programs
     *            (i.e. Publisher or DRMS entry)
     */
    public void writeFileDirectory(String fileName, String directory) {

        fileName = directory + fileName;
        openFile(fileName, false);
        if (outputStream == null) return;

            Date curTime = new Date(System.currentTimeMillis());
            outputStream.println("# Directory file create on:  " + curTime);
            outputStream.println("");
            outputStream.println("Directory:  " + directory);
            outputStream.println("");

        outputStream.close();

        System.out.println("\nClosed file " + fileToWrite + "\n");
        
        return;
    }


    public void writePublisherIdFile(ObjectsParamsStorage objectsStore) {

        fileName = objectsStore.directoryName2 + objectsStore.infoFile;
        openFile(fileName, false);
        if (outputStream == null) return;

            Date curTime = new Date(System.currentTimeMillis());
            outputStream.println("# PublisherID file create on:  " + curTime);
            outputStream.println("");
            outputStream.println("PublisherID:\t" + objectsStore.publisherId);
            outputStream.println("Name:\t\t" + objectsStore.name);
            outputStream.println("Institution:\t" + objectsStore.institution);
            outputStream.println("Uri:\t\t" + objectsStore.uri);
            outputStream.println("Address:\t" + objectsStore.address);
            outputStream.println("Telephone:\t" + objectsStore.telephone);
            outputStream.println("Email:\t\t" + objectsStore.email);
            outputStream.println("UserName:  \t" + objectsStore.userName);
            outputStream.println("OutputDirectory:  \t" + objectsStore.directoryName);
            outputStream.println("");
            outputStream.println("OBSID:\t" + objectsStore.obsidStore);
            outputStream.println("");
         
        outputStream.close();

        return;
    }


            /* Append a timestamped entry to the annotator log file */
    public void writeErrorFile(ObjectsParamsStorage objectsStore) {

        Date currentDate = new Date();
        SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        openFile(objectsStore.annotatorLogFile, true);
        if (outputStream == null) return;
 
        outputStream.println("----------------");
        outputStream.println("Date:  " + currentDateFormat.format(currentDate) + "\n");
        outputStream.println("\n\n");
        outputStream.close();

        return;
    }


    public int writeMonitorFile(String directory, String fileName, int status) {

            /* Create the directory if it does not already exist */
        try {
            File directoryToWrite = new File(directory);
            if (!directoryToWrite.isDirectory()) {
                directoryToWrite.mkdirs();
            }
        }
        catch(Exception e) {
            System.out.println("Error:  " + e.getMessage());
            return 1;
        }

           /* Open the file linked to fileName and write to it */
        openFile(directory + "/" + fileName, false);
        if (outputStream == null) return 1;
        outputStream.println(status);
        outputStream.close();

        System.out.println("\nAnnotator HeartBeatMonitoring File: " + fileName);

        return 0;
    }


    public int writeFileString(String directory, String fileName, String content, boolean createDirectory) {

            /* Create the directory if it does not already exist */
        File directoryToWrite;
        try {
            directoryToWrite = new File(directory);
            if (!directoryToWrite.isDirectory()) {
                if (!createDirectory)
                    return -1;
                directoryToWrite.mkdirs();
            }
        }
        catch(Exception e) {
            System.out.println("Error:  " + e.getMessage());
            return 1;
        }

           /* Open the file linked to fileName and write to it */
        openFile(directoryToWrite + "/" + fileName, false);
        if (outputStream == null) return 1;
        outputStream.println(content);
        outputStream.close();

        System.out.println("\nFile written: " + directoryToWrite + "/" + fileName);

        return 0;
    }


        /*  Open file for writing; outputStream is null if it cannot be opened */
    private boolean openFile(String fileName, boolean append) {
        boolean newFile = false;

        try {
            fileToWrite = new File(fileName);

            newFile = fileToWrite.createNewFile();
            
            outputStream = new PrintWriter(new FileWriter(fileToWrite, append));
        }
        catch (Exception e) {
          System.out.println("Error:  " + e.getMessage());
          outputStream = null;
        }

        return newFile;
    }


}   // End PrintInfoFiles class.
