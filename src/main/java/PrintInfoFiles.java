import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** PrintInfoFiles.java writes the directory, publisherID, error,
 * monitor and other text files.
 */
public class PrintInfoFiles {

    /**
     * These fields are reused by every write. Each call opens a fresh writer through openFile.
     */
    PrintWriter outputStream = null;
    File fileToWrite = null;
    String fileName = null;
    
    /** writeFileDirectory() writes directory information file.
     * @param dirFileName - name of file
     * @param directoryName - directory storing all information
     */
    public void writeFileDirectory(String dirFileName, String directoryName) {
        
        // directoryName and dirFileName are joined with no separator, so directoryName must end
        // with one.
        openFile(directoryName + dirFileName, false);
        if (outputStream == null) return;

        Date date = new Date(System.currentTimeMillis());
        outputStream.println("# Directory file create on:  " + date);
        outputStream.println("");

        outputStream.println("Directory:  " + directoryName);

        
        outputStream.println("");

        outputStream.close();
        
        System.out.println("\nClosed file " + fileToWrite + "\n");
        
    }
    
    /** writePublisherIdFile() writes publisherID information file.
     * @param storage - ObjectsParamsStorage object
     */
    public void writePublisherIdFile(ObjectsParamsStorage storage) {
        
        fileName = storage.directoryName2 + storage.infoFile;

        openFile(fileName, false);
        if (outputStream == null) return;
        
        Date date = new Date(System.currentTimeMillis());
        outputStream.println("# PublisherID file create on:  " + date );
        outputStream.println("");
        outputStream.println("PublisherID:" + "\t" + storage.publisherId);
        outputStream.println("Name:" + "\t\t" + storage.name);
        outputStream.println("Institution:" + "\t" + storage.institution);
        outputStream.println("Uri:" + "\t\t" + storage.uri);
        outputStream.println("Address:" + "\t" + storage.address);           
        outputStream.println("Telephone:" + "\t" + storage.telephone);
        outputStream.println("Email:" + "\t\t" + storage.email);
        outputStream.println("UserName:  " + "\t" + storage.userName);
        outputStream.println("OutputDirectory:  " + "\t" + storage.directoryName);
        outputStream.println("");
        outputStream.println("OBSID:" + "\t" + storage.obsidStore);
        outputStream.println("");
        outputStream.close();
        
    }
    
    /** writeErrorFile() appends a dated entry to the annotator log file.
     * @param storage - ObjectsParamsStorage object
     */
    public void writeErrorFile(ObjectsParamsStorage storage) {

        Date date = new Date();
        SimpleDateFormat simpleDateStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        // Opened in append mode, so each call adds an entry to the end of the log instead of
        // replacing it.
        openFile(storage.annotatorLogFile, true);
        if (outputStream == null) return;
        
        outputStream.println("----------------");
        outputStream.println("Date:  " + simpleDateStamp.format(date) + "\n");

        outputStream.println("\n\n");
        outputStream.close();
        
    }
    
    /** writeMonitorFile() writes heart beat file to indicate service is regularly running.
     * 
     * @param directory - directory to create file
     * @param fileName - name of monitor file
     * @param heartbeatCounter - heartbeat counter
     * @returns 0 on successs, 1 on failure
     */
    public int writeMonitorFile(String directory, String fileName, int heartbeatCounter) {
        
        try {
            File file = new File(directory);
            if (!file.isDirectory()) {
                // The result of mkdirs is ignored. If it fails, openFile reports the error and
                // the method returns 1.
                file.mkdirs();
            }
        } catch(Exception e){
            System.out.println("Error:  " + e.getMessage());
            return 1;
        }

        openFile(directory + "/" + fileName, false);
        if (outputStream == null) return 1;
        
        outputStream.println(heartbeatCounter);
        
        // Clean up and close files
        outputStream.close();
        
        System.out.println("\nAnnotator HeartBeatMonitoring File: " + fileName);
        
        return 0;

    }

    /** writeFileString() writes string to file
     * @param directory - directory to write to
     * @param filename - name of file
     * @param contentToWrite - String to write
     * @param createDirectory - boolean for creating a missing directory
     * @returns 0 on successs, 1 on failure, -1 if the directory is missing and not created
     */
    
    public int writeFileString(String directory, String filename, String contentToWrite, boolean createDirectory) {
        File file;
        try {
            file = new File(directory);
            if (!file.isDirectory()) {
                if (createDirectory) {
                    file.mkdirs();
                } else {
                    // -1 means the directory is missing and createDirectory was false. Nothing is
                    // written in that case.
                    return -1;
                }

            }
        } catch(Exception e){
            System.out.println("Error:  " + e.getMessage());
            return 1;
        }

        openFile(file +"/"+ filename, false);
        if (outputStream == null) return 1;
        
        outputStream.println(contentToWrite);
        
        // Clean up and close files
        outputStream.close();
        
        System.out.println("\nFile written: " + file +"/"+ filename);
        
        return 0;

    }

    /**
     * Creates the file if needed and replaces outputStream. Errors are printed and leave
     * outputStream null. The return value is true only if this call created the file, and every
     * caller ignores it.
     */
    private boolean openFile(String fileName, boolean append) {
        boolean created = false;
        try {
            fileToWrite = new File(fileName);
            created = fileToWrite.createNewFile();
            outputStream = new PrintWriter(new FileWriter(fileToWrite, append));
        } catch (Exception e) {
            System.out.println("Error:  " + e.getMessage());
            outputStream = null;
        }
        return created;
    }

}
