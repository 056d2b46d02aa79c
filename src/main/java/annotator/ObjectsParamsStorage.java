/*
 * Holds the state of one annotation session and builds it at construction. The constructor splits
 * the comma lists of channels, instruments, observatories and telescopes, derives the bounding-box
 * centre and size, and reads publisher details from a profile file or fixed heartbeat values. It
 * then refreshes cached copies of the spec file and the channel translation table from the web and
 * parses both. Channels are matched to mean wavelengths, and the spec's column positions are found
 * only when all four lists have the same length. After construction, callers use the assign*
 * setters and file-name builders, and they fill and clear the parallel vectors that stage table
 * rows for output.
 */
package annotator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class ObjectsParamsStorage {
    /**
     * One reader is reused for the profile, the spec file and the translation table, so each
     * openFile is paired with closeFile before the next file is opened.
     */
    ReadFileByLine readFile = new ReadFileByLine();

    String URLToRead = "";
    String URLContents = "";

    /**
     * The constructor declares a local int with the same name for its channel loops, so this field
     * stays 0 through construction.
     */
    public int count = 0;
    Vector<String> fullContents = new Vector<String>(); //lines of the VOEvent spec file that are not headers or column lines
    Vector<String> rowInformation = new Vector<String>(); //highly structured format of the HEK file
    Vector<String> ObjectsListDescription = new Vector<String>(); //this vector includes description of each parameter (like instrument, telescope, etc.)
    Vector<String> SelectListObjectDescriptions = new Vector<String>(); //this vector stores only the list object's descriptions located in ObjectsListDescription by copying the relevant subset from that vector
    Vector<String> SelectListObjectDescriptionsSorted = new Vector<String>();
    Vector<String> ObjectsList = new Vector<String>(); //column names taken from the "Parameter" line of the VOEvent spec file
    String objectsChosenFromList = "";

    /**
     * Stays -1 when no column is named "R/O" or when assignColumnValues never runs.
     */
    int paramRequired = -1; //this is the index to mark Required (R) Optional (O)
    int objectListStart = 0; //this will handle the point at which the list of objects should start when creating the list table to allow user to pick a parameter
    /**
     * objectListEnd and the index fields below are positions in ObjectsList set by
     * assignColumnValues; they stay 0 when that method is skipped because the channel lists differ
     * in length.
     */
    int objectListEnd = 0;
    int parameterIndex = 0;
    int requiredIndex = 0;
    int typeIndex = 0;
    int voTranslationIndex = 0;
    int sourceIndex = 0;
    int voParamTypeIndex = 0;

    Vector<Integer> SelectedObjectNumParams = new Vector<Integer>(); //number of times each selected object is added to the ConfirmAnnotation table, based on the object's Dimension
    Vector<String> ParamFromTextFields = new Vector<String>(); //these wll strore text from textfield boxes and populate the confirm annotation table
    Vector<String> ParamValueFromTextFields = new Vector<String>();
    Vector<String> XMLTagFromTextFields = new Vector<String>();
    Vector<String> SourceFromTextFields = new Vector<String>();
    Vector<String> SectionFromTextFields = new Vector<String>();
    Vector<String> ReqOptFromTextFields = new Vector<String>();
    Vector<String> FiveOrNineFromTextFields = new Vector<String>();

    Vector<String> Param = new Vector<String>(); //these will strore everything in ConfirmAnnotation table for output onto the VOEvent file
    Vector<String> ParamValue = new Vector<String>();
    Vector<String> XMLTag = new Vector<String>();
    Vector<String> Source = new Vector<String>();
    Vector<String> Section = new Vector<String>();
    Vector<String> ReqOpt = new Vector<String>();
    Vector<String> FiveOrNine = new Vector<String>();

    /**
     * channelIDs holds the split channel argument in input order, and channelIDsMatch holds one
     * flag per entry: 0 at first, then 1 once a translation-table row matches that channel and its
     * instrument.
     */
    Vector<String> channelIDs = new Vector<String>();
    Vector<String> channelIDsSelected = new Vector<String>();
    Vector<Integer> channelIDsMatch = new Vector<Integer>();
    /**
     * meanWavel and meanWavelUnit get one entry per matching row, so they line up index by index
     * with channelIDs only when every channel matches exactly one row.
     */
    Vector<String> meanWavel = new Vector<String>();
    Vector<String> meanWavelSelected = new Vector<String>();
    Vector<String> meanWavelUnit = new Vector<String>();
    Vector<String> meanWavelUnitSelected = new Vector<String>();
    /**
     * These four vectors are fields 1 to 4 of the translation table's data rows, kept parallel, so
     * entry k of each comes from the same row.
     */
    Vector<String> channelInstrumentCheck = new Vector<String>();
    Vector<String> channelIDCheck = new Vector<String>();
    Vector<String> meanWavelCheck = new Vector<String>();
    Vector<String> meanWavelUnitCheck = new Vector<String>();

    Vector<String> ranking = new Vector<String>();

    Vector<String> expirationDate = new Vector<String>();

    Vector<String> eventProbability = new Vector<String>();

    public String boundBoxllx = ""; //bounding box values
    public String boundBoxlly = "";
    public String boundBoxurx = "";
    public String boundBoxury = "";
    public String boundBoxCenterX = "";
    public String boundBoxCenterY = "";
    public String boundBoxSizeX = "";
    public String boundBoxSizeY = "";

    public String channelID = "";

    public String eventType = "";
    public String eventTypeInit = "";

    public String kbArchivID = ""; //this comes from KB Archivist
    public String kbArchivist = "Reserved for KB archivist: KB entry made by"; //this comes from KB Archivist
    public String kbArchivURL = "Reserved for KB archivist: URL to suppl. info."; //this comes from KB Archivist

    public String eventCoordUnit = "";   //this is a section within main body of VOEvent
    public String eventCoord1 = "";
    public String eventCoord2 = "";
    public String eventC1Error = "";
    public String eventC2Error = "";

    public String obsObservatory = "";   //this is a section within main body of VOEvent

    public String frmContact = "";   //these five parameters are part of the FRM meta data in the VOEvent
    public String frmDateRun = "";
    public String frmHumanFlag = "true";
    public String frmIdentifier = "";
    public String frmInstitute = "";

    public String publisherId = ""; //read from the profile file in HOME/.voeventguis
    public String name = "";
    public String institution = "";
    public String uri = "";
    public String address = "";
    public String telephone = "";
    public String email = "";
    public String userName ="";
    public String contrasena ="";

    public String telescope = "";
    /**
     * The *Vector lists keep every split item, duplicates included, because their sizes are
     * compared with channelIDs and paired by position; the String fields hold the de-duplicated,
     * comma-joined form.
     */
    Vector<String> telescopeVector = new Vector<String>();
    Vector<String> telescopesSelected = new Vector<String>();

    public String instrument = "";
    Vector<String> instrumentVector = new Vector<String>();
    Vector<String> instrumentsSelected = new Vector<String>();

    public String observatory = "";
    Vector<String> observatoryVector = new Vector<String>();
    Vector<String> observatorysSelected = new Vector<String>();

    public boolean channelCheckOK = true; //false if the channel, instrument, observatory and telescope lists differ in length

    public String infoFile = "annotatorfile";
    public String directoryName;
    /**
     * Built from the HOME variable; if HOME is unset, string concatenation gives a path that
     * starts with "null".
     */
    public String directoryName2 = System.getenv("HOME") + File.separator + ".voeventguis" + File.separator;
    public String annotatorLogFile = System.getenv("HOME") + File.separator + ".annotatorLog";
    /**
     * Each name, date and ivorn triple is filled by one assign*FileName call, so entry i in all
     * three vectors describes the same output file.
     */
    public Vector<String> helioFileName = new Vector<String>();
    public Vector<String> helioFileDate = new Vector<String>();
    public Vector<String> helioIvornName = new Vector<String>();

    public Vector<String> sotFileName = new Vector<String>();
    public Vector<String> sotFileDate = new Vector<String>();
    public Vector<String> sotIvornName = new Vector<String>();

    public Vector<String> metaEventIvornName = new Vector<String>();
    public Vector<String> metaEventFileName = new Vector<String>();
    public Vector<String> metaEventFileDate = new Vector<String>();
    public String multipleFiles = "";  //this is "yes" if write a series of VOEvent files
    public String movieName = ""; //name including complete directory path of movie file to be read
    public String movieServiceFileName = ""; //name of the movie service file
    public String movieServiceURL = "";
    public String movieServiceURLBase = "http://sdowww.annotator.example/sdomedia/h264/"; //base URL of the movie service
    public boolean noMovie = false;   //if false, then need file, otherwise can add "none" as value in text field
    public long movieTimeStamp = 0; //in milliseconds since Jan. 1, 1970
    public File movieFile;
    public String imageName = ""; //name including complete directory path of image file to be read
    public String imageName2 = ""; //name including complete directory path of second image file to be read
    public boolean haveImage2 = false;
    public String movieUri = ""; //web location of movie

    public String xCen = "";
    public String yCen = "";
    public String fovX1 = "0"; //these are the field of view values
    public String fovY1 = "0";
    public String obsid = "";
    public String obsidStore = "FG, FGDG, FGMG, FG Stokes, SP";  //note that the default value needs to includes all the obsid values!
    public String obsItem = "";
    public String objects = "";
    public String description = "";
    public String obsTitle = "";
    public String citations = "";
    public String timeInterval = "";
    public String startTimeString = "";
    /**
     * These placeholders remain until assignTime parses a start or end time string.
     */
    public String startTimeDate = "0000/00/00";
    public String startTimeHour = "00";
    public String startTimeMin = "00";
    public String startTimeSec = "00";
    public String endTimeString = "";
    public String endTimeDate = "0000/00/00";
    public String endTimeHour = "00";
    public String endTimeMin = "00";
    public String endTimeSec = "00";
    public boolean heartBeat = false;	//Test mode?
    public boolean uploadHCR = false;	//upload to the HCR?
    public boolean sdoEvent = false;
    public String annotatorMode = "ext"; //this is the mode, either "ext" for standard HEK voevent's or "avc" for auto-movies
    public boolean avcMode = false;

    /**
     * Preconditions: the four bounding-box strings must parse as floats, moviefile must be
     * non-null unless noEvent is set, imagefile2 must be non-null, and time strings must be null
     * or at least 19 characters long; otherwise construction throws.
     */
    public ObjectsParamsStorage(String xcen, String ycen, String xfov, String yfov, String startTime, String endTime, String telescope, String instrument, String observatory, String citations, String channels, String bboxllx, String bboxlly, String bboxurx, String bboxury, String moviefile, String imagefile, String imagefile2, boolean noEvent, boolean heartBeatFlag, boolean testVOEventSpec, boolean avcmode) throws IOException {
        assignXCen(xcen);
        assignYCen(ycen);
        assignFovX1(xfov);
        assignFovY1(yfov);
        assignTelescope(telescope);
        assignInstrument(instrument);
        assignObservatory(observatory);
        assignCitations(citations);
        assignChannels(channels);
        this.boundBoxllx = bboxllx;
        this.boundBoxlly = bboxlly;
        this.boundBoxurx = bboxurx;
        this.boundBoxury = bboxury;
        // Centre is the midpoint and size is the absolute span, computed in float and stored as
        // text. Example: llx "-100" and urx "300" give centre (300 + -100) / 2 = "100.0" and size
        // |300 - (-100)| = "400.0".
        boundBoxCenterX = String.valueOf((Float.valueOf(boundBoxurx).floatValue() + Float.valueOf(boundBoxllx).floatValue()) / 2);
        boundBoxCenterY = String.valueOf((Float.valueOf(boundBoxury).floatValue() + Float.valueOf(boundBoxlly).floatValue()) / 2);
        boundBoxSizeX = String.valueOf(Math.abs(Float.valueOf(boundBoxurx).floatValue() - Float.valueOf(boundBoxllx).floatValue()));
        boundBoxSizeY = String.valueOf(Math.abs(Float.valueOf(boundBoxury).floatValue() - Float.valueOf(boundBoxlly).floatValue()));
        // Default output directory; in avc mode the user name is appended to it, and a profile
        // OutputDirectory line read later replaces it.
        assignDirectoryName(System.getenv("HOME") + File.separator + "annotatorFiles" + File.separator);
        this.startTimeString = startTime;
        this.movieName = moviefile;
        this.imageName = imagefile;
        this.imageName2 = imagefile2;
        this.noMovie = noEvent;
        this.heartBeat = heartBeatFlag;
        this.avcMode = avcmode;

        // Setting the name to "none" lets the single check below decide noMovie; a moviefile of
        // "NONE" in any letter case also sets noMovie when noEvent is false.
        if(noEvent) {     //simplifies all logic regarding movieName and noMovie
            this.movieName = "none";
        }

        if(startTime!=null) {
            assignTime(startTime,"start");
        }

        if(endTime!=null) {
            assignTime(endTime,"end");
        }

        if(movieName.equalsIgnoreCase("none")) {
            noMovie = true;
        } else {
            movieFile = new File(movieName);
            // File.lastModified returns 0 when the file does not exist or cannot be read, so a
            // missing movie leaves the timestamp at 0 without an error.
            movieTimeStamp = movieFile.lastModified();
        }

        // Any non-empty second image name sets haveImage2.
        if(!imageName2.equalsIgnoreCase("")) {
            haveImage2 = true;
        }

        //if username/password exist as environment variables, use those for HKB_USERNAME and HKB_PASSWORD
        String tempString = System.getenv("HKB_USERNAME");
        System.out.println("checked for HKB_USER and it is: "+tempString);
        // Trimmed environment values replace the empty defaults; when a variable is unset the
        // field keeps "".
        if(tempString!=null){
            assignUserName(tempString.trim());
        }
        tempString = System.getenv("HKB_PASSWORD");
        System.out.println("checked for HKB_PASSWORD and it is: "+(tempString!=null ? "set" : tempString));
        if(tempString!=null){
            assignContrasena(tempString.trim());
        }
        // Runs after the user-name lookup because the profile name and directory depend on it;
        // with HKB_USERNAME unset, infoFile becomes "_annotatorProfile" and only a separator is
        // appended to the directory.
        if(avcMode){
            this.infoFile = this.userName+"_annotatorProfile";
            this.directoryName=this.directoryName+this.userName+File.separator;
            this.annotatorMode = "avc";
        }
        // Two-slot buffer reused for every file: slot 0 first receives the raw line, then after
        // parsing holds the key, with slot 1 the value.
        String [] lineReadIn = new String[2];
        File publisherIDDirectory = new File(directoryName2);
        File publisherIDFile = new File(directoryName2 + infoFile);
        // A failure to create the settings directory is ignored here; the profile check below then
        // simply finds no file.
        try {
            if (!publisherIDDirectory.isDirectory())
            {
                publisherIDDirectory.mkdirs();
            }
        } catch (Exception e) {}

        //in heartBeat mode a fixed test profile is used instead of the profile file
        if(!heartBeat){
            if(!publisherIDFile.isFile()) { //if the file doesn't exist, the profile values stay empty
            } else { //file exists, check for values to fill variables needed to create VOEvent
                // Keys match case-insensitively, unknown keys are ignored, and a repeated key
                // keeps the last value read.
                readFile.openFile(directoryName2 + infoFile);
                while((lineReadIn[0]=readFile.readLine())!=null) {
                    lineReadIn = readFile.parseReadLine(lineReadIn[0],':');
                    if(lineReadIn[0]!=null) {
                        if(lineReadIn[0].equalsIgnoreCase("PublisherID")) {
                            assignPublisherID(lineReadIn[1].trim());
                        } else if(lineReadIn[0].equalsIgnoreCase("Name")) {
                            assignName(lineReadIn[1].trim());
                        } else if(lineReadIn[0].equalsIgnoreCase("Institution")) {
                            assignInstitution(lineReadIn[1].trim());
                        } else if(lineReadIn[0].equalsIgnoreCase("Uri")) {
                            assignUri(lineReadIn[1].trim());
                        } else if(lineReadIn[0].equalsIgnoreCase("Address")) {
                            assignAddress(lineReadIn[1].trim());
                        } else if(lineReadIn[0].equalsIgnoreCase("Telephone")) {
                            assignTelephone(lineReadIn[1].trim());
                        } else if(lineReadIn[0].equalsIgnoreCase("Email")) {
                            assignEmail(lineReadIn[1].trim());
                        } else if(lineReadIn[0].equalsIgnoreCase("OBSID")) { //this is the default, note that need to set here the instruments allowed by each observatory
                            obsidStore = lineReadIn[1].trim();
                        } else if(lineReadIn[0].equalsIgnoreCase("OutputDirectory")) { //default output directory
                            // Because it is read after the avc-mode adjustment, this line also
                            // replaces the per-user directory.
                            assignDirectoryName(lineReadIn[1].trim());
                        }
                    }
                    lineReadIn[0] = lineReadIn[0];
                }
                readFile.closeFile();
            }
        } else{
            // Heartbeat runs ignore the profile file and fill the publisher fields with fixed test
            // values, so their output does not depend on the local profile.
            assignPublisherID("Annotator HeartBeat Test");
            assignName("AnnotatorHeartBeatTest");
            assignInstitution("Example Institute");
            assignUri("www.annotator.example");
            assignAddress("Example City");
            assignTelephone("555 010 0000");
            assignEmail("heartbeat@annotator.example");
            obsidStore = "FG, FGDG, FGMG, FG Stokes, SP";
        }

            URLToRead = "https://www.annotator.example/hek/software/ontology/data/VOEvent_Spec.txt";
            URLContents = null; //stays null if the download fails
            try {
                // A failed download leaves URLContents null; the message is printed and startup
                // continues with whatever cached copy exists.
                URLContents = IOUtil.readUrl(URLToRead);
            } catch (Exception e) { System.out.println("URL:  " + URLToRead + " not found."); }

            //save this text file in $HOME/.voeventguis directory, overwriting any existing copy unless the download failed
            File directoryToWrite = null;
            File fileToWrite = null;
            PrintWriter outputStream = null;
            boolean okToWriteFile = URLContents != null;

            try {
                directoryToWrite = new File(directoryName2);
                if (!directoryToWrite.isDirectory())
                {
                    directoryToWrite.mkdirs();
                }
                fileToWrite = new File(directoryName2 + "/VOEvent_Spec.txt");			
                // createNewFile leaves an existing file untouched and creates an empty one
                // otherwise, so the read below has a file to open even when nothing was ever
                // downloaded.
                fileToWrite.createNewFile();
                // FileWriter truncates the cached copy, so the file is opened for writing only
                // when new contents are in hand.
                if(okToWriteFile) outputStream = new PrintWriter(new FileWriter(fileToWrite));
            } catch (Exception e) {
                System.out.println("VOEvent_Spec.txt not created!");
                okToWriteFile = false;
            }

            // The trimmed download replaces the whole file, and println adds one line separator.
            if(okToWriteFile) {
                outputStream.println(URLContents.trim());
                outputStream.close();
            }
            
        if(testVOEventSpec)readFile.openFile((System.getenv("HOME")+File.separator+"bin/VOEvent_Spec.txt"));  //test copy of the spec file in $HOME/bin
        else               readFile.openFile((directoryName2+"VOEvent_Spec.txt"));
        // The listed header and section prefixes are tested first, so such a line is dropped even
        // if it contains "Parameter" or "Full_Name". Otherwise the "Parameter" line supplies
        // column names, the "Full_Name" line supplies column descriptions, and every other line
        // goes to fullContents.
        while((lineReadIn[0]=readFile.readLine())!=null) {
            if(lineReadIn[0].startsWith("Heliophysics") || lineReadIn[0].startsWith("--------------") || lineReadIn[0].startsWith("KB_Archiv") || lineReadIn[0].startsWith("Event_Type") || lineReadIn[0].startsWith("Event_StartTime") || lineReadIn[0].startsWith("Event_EndTime") || lineReadIn[0].startsWith("Event_Coord") || lineReadIn[0].startsWith("Event_C1") || lineReadIn[0].startsWith("Event_C2") || lineReadIn[0].startsWith("FRM_") || lineReadIn[0].startsWith("Bound") || lineReadIn[0].startsWith("OBS_") || lineReadIn[0].startsWith("ChainCode")) {
                //no action
            } else if(lineReadIn[0].indexOf("Parameter")>=0) {
                // Each line containing "Parameter" appends its fields, so a second such line would
                // add its fields after the first set.
                splitString(lineReadIn[0],",",ObjectsList);
            } else if(lineReadIn[0].indexOf("Full_Name")>=0) {
                splitString(lineReadIn[0],",",ObjectsListDescription);
            } else {
                fullContents.add(lineReadIn[0]);
            }
        }
        readFile.closeFile(); 

        URLToRead = "https://www.annotator.example/helio-informatics/hpkb/software/data/ChannelID_MeanWavel_Translation.txt";
        URLContents = null; //stays null if the download fails, so the spec text is not taken for the table
        try {
            URLContents = IOUtil.readUrl(URLToRead);
        } catch (Exception e) { System.out.println("URL:  " + URLToRead + " not found."); }
 
        directoryToWrite = null;
        fileToWrite = null;
        outputStream = null;
        okToWriteFile = URLContents != null; //a failed download keeps the cached copy
         
        try {
            directoryToWrite = new File(directoryName2);
            if (!directoryToWrite.isDirectory())
            {
                directoryToWrite.mkdirs();
            }
            fileToWrite = new File(directoryName2 + "/ChannelID_MeanWavel_Translation.txt");
            fileToWrite.createNewFile();
            if(okToWriteFile) outputStream = new PrintWriter(new FileWriter(fileToWrite));
        } catch (Exception e) {
            System.out.println("ChannelID_MeanWavel_Translation.txt not created!");
            okToWriteFile = false;
        }

        if(okToWriteFile) {
           outputStream.println(URLContents.trim());
           outputStream.close();
        }

        // The cached table is read whether or not the download succeeded, so an older copy still
        // drives the channel check.
        readFile.openFile(directoryName2 + "ChannelID_MeanWavel_Translation.txt");
        while((lineReadIn[0]=readFile.readLine())!=null) {
            // Each remaining row must have at least five comma-separated fields, since fields 1 to
            // 4 are read and a shorter row throws ArrayIndexOutOfBoundsException.
            if(lineReadIn[0].startsWith("HPKB") || lineReadIn[0].startsWith("--------------") || lineReadIn[0].startsWith("OBS_")) {
                //no action
            } else {
                Vector <String> temp = new Vector<String>();
                splitString(lineReadIn[0],",",temp);
                channelInstrumentCheck.add(temp.get(1));
                channelIDCheck.add(temp.get(2));
                meanWavelCheck.add(temp.get(3));
                meanWavelUnitCheck.add(temp.get(4));
            }
        }
        readFile.closeFile();

        // Every channel starts as unmatched; the loop below sets a flag to 1 only on a match.
        for(Iterator a=channelIDs.iterator();a.hasNext();){ //setup vector to note if channels are valid
            channelIDsMatch.add(Integer.valueOf(0));
            a.next();
        }

        // These counters index the vectors in step with the iterators: count for the channel
        // position, count2 for the table row.
        int count = 0;
        int count2 = 0;
        int count3 = 0;

        // The lists are paired by position, so channel k belongs to instrument k, observatory k
        // and telescope k. When any count differs, channelCheckOK turns false and
        // assignColumnValues is skipped, leaving the column indices at 0 and the description lists
        // empty.
        if((channelIDs.size()==instrumentVector.size()) && (instrumentVector.size()==observatoryVector.size()) && (observatoryVector.size()==telescopeVector.size())) {
            for(Iterator a=channelIDs.iterator();a.hasNext();){
                for(Iterator b=channelInstrumentCheck.iterator();b.hasNext();){
                     // A row matches when its instrument and channel ID equal the k-th instrument
                     // and channel exactly, including case. Example: channel "171" with instrument
                     // "AIA" matches a row whose fields 1 and 2 are "AIA" and "171".
                     if(channelInstrumentCheck.get(count2).equals(instrumentVector.get(count)) && channelIDCheck.get(count2).equals(channelIDs.get(count))) { //if have a match with channel and instrument, then fill out values
                         meanWavel.add(meanWavelCheck.get(count2));
                         meanWavelUnit.add(meanWavelUnitCheck.get(count2));
                         channelIDsMatch.set(count, Integer.valueOf(1));
                     }
                    b.next();
                    count2++;
                }
                count2=0;
                a.next();
                count++;
            }
            assignColumnValues();
        } else {
            channelCheckOK = false;
        }
    }

    public void assignPublisherID(String parameter) {
        this.publisherId = parameter;
    }

    public void assignName(String parameter) {
        this.name = parameter;
    }

    public void assignInstitution(String parameter) {
        this.institution = parameter;
    }
    
    public void assignUri(String parameter) {
        this.uri = parameter;
    }
    
    public void assignAddress(String parameter) {
        this.address = parameter;
    }
    
    public void assignTelephone(String parameter) {
        this.telephone = parameter;
    }
    
    public void assignEmail(String parameter) {
        this.email = parameter;
    }
    
    public void assignUserName(String parameter) {
        this.userName = parameter;
    }
    
    public void assignContrasena(String parameter) {
        this.contrasena = parameter;
    }

    public void assignDirectoryName(String directory) {
        this.directoryName = directory;
    }

    /**
     * Inserts at index i, so i must lie between 0 and the current size or Vector.add throws
     * ArrayIndexOutOfBoundsException, and any entries from i onward shift up by one. The date is
     * stored in ISO form with milliseconds, and the name uses the compact form of the same UTC
     * instant.
     */
    public void assignHelioFileName(int i,String dirFromGui, String obsChannelID, boolean testUpload) {
        Date currentDate = getUTCDate();
        SimpleDateFormat nameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String temp = "";
        if(testUpload) {
            // Test uploads put "Test" right after the name. Example with dirFromGui "/out/",
            // eventTypeInit "FL", channel "AIA_171", name "A B":
            // "/out/FLAIA_171_ABTest_20100612_134507.xml" instead of
            // "/out/FLAIA_171_AB_20100612_134507.xml".
            temp = dirFromGui + this.eventTypeInit + obsChannelID + "_" + name.replace(" ","") + "Test_" + nameDateFormat.format(currentDate) + ".xml";
        } else {
            temp = dirFromGui + this.eventTypeInit + obsChannelID + "_" + name.replace(" ","") + "_" + nameDateFormat.format(currentDate) + ".xml";
        }
        this.helioFileName.add(i,temp);
        this.helioFileDate.add(i,currentDateFormat.format(currentDate));
        // The ivorn is the text between the last '/' and the final ".xml", so the example above
        // gives "FLAIA_171_AB_20100612_134507". Only '/' is searched; with no '/' in the path,
        // charHere is -1 and everything up to ".xml" is kept.
        int charHere = temp.lastIndexOf('/');
        int charHere2 = temp.lastIndexOf('.');
        this.helioIvornName.add(i,temp.substring(charHere+1,charHere2));
    }

    /**
     * Uses the same naming as assignHelioFileName, with the fixed "MET_" in place of a channel ID,
     * and fills the three metaEvent vectors at index.
     */
    public void assignMetaEventFileName(int index,String dirFromGui, boolean testUpload) {
        Date currentDate = getUTCDate();
        SimpleDateFormat nameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String temp = "";
        if(testUpload) {
            temp = dirFromGui + this.eventTypeInit + "MET_" + name.replace(" ","") + "Test_" + nameDateFormat.format(currentDate) + ".xml";
        } else {
            temp = dirFromGui + this.eventTypeInit + "MET_" + name.replace(" ","") + "_" + nameDateFormat.format(currentDate) + ".xml";
        }
        this.metaEventFileName.add(index,temp);
        this.metaEventFileDate.add(index,currentDateFormat.format(currentDate));
        int charHere = temp.lastIndexOf('/');
        int charHere2 = temp.lastIndexOf('.');
        this.metaEventIvornName.add(index,temp.substring(charHere+1,charHere2));
    }

    /**
     * SOT names add a "VOEvent_" prefix and have no test variant; the ivorn keeps that prefix, as
     * in "VOEvent_FLSP_AB_20100612_134507".
     */
    public void assignSOTFileName(int i,String dirFromGui, String obsChannelID) {
        Date currentDate = getUTCDate();
        SimpleDateFormat nameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        String temp = dirFromGui + "VOEvent_" + this.eventTypeInit + obsChannelID + "_" + name.replace(" ","") + "_" + nameDateFormat.format(currentDate) + ".xml";
        this.sotFileName.add(i,temp);
        this.sotFileDate.add(i,currentDateFormat.format(currentDate));
        int charHere = temp.lastIndexOf('/');
        int charHere2 = temp.lastIndexOf('.');
        this.sotIvornName.add(i,temp.substring(charHere+1,charHere2));
    }

    /**
     * Example: name "A B", start "S", end "E", observatory "SDO", waveLengths "171, 193", cadence
     * "12" give "AVC_AB_S-E_SDO_171-193_12_20100612_134507". Only ", " is replaced, so "171,193"
     * is left as it is.
     */
    public void assignMovieServiceFilename(String movieCadence, String waveLengths, String startTime, String endTime){
        Date currentDate = getUTCDate();
        SimpleDateFormat nameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        SimpleDateFormat currentDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        movieServiceFileName = "AVC_" +name.replace(" ","") + "_" + startTime +  "-"+endTime +"_"+observatory+"_"+ waveLengths.replace(", ","-").trim()+"_"+movieCadence+"_" + nameDateFormat.format(currentDate);
    }

    /**
     * Moves the current instant back by the zone and DST offsets, so that formatting it in the
     * default zone shows UTC clock time; the literal 'Z' in the date formats relies on this.
     * Example: at UTC+1 with DST active, both offsets are one hour and the time moves back two
     * hours.
     */
    private Date getUTCDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, -(cal.get(Calendar.DST_OFFSET) + cal.get(Calendar.ZONE_OFFSET)));
        return cal.getTime();
    }

    public void assignMovieName(String parameter) {
        this.movieName = parameter;
    }

    public void assignMovieUri(String parameter) {
        this.movieUri = parameter;
    }

    public void assignXCen(String parameter) {
        this.xCen = parameter;
    }

    public void assignYCen(String parameter) {
        this.yCen = parameter;
    }

    public void assignFovX1(String parameter) {
        this.fovX1 = parameter;
    }

    public void assignFovY1(String parameter) {
        this.fovY1 = parameter;
    }

    public void assignObsId(String parameter) {
        this.obsid = parameter;
    }

    /**
     * Maps codes case-insensitively to the labels used in obsidStore, so "fg_stokes" becomes "FG
     * Stokes"; unrecognised codes leave obsItem unchanged.
     */
    public void assignObsItem(String parameter) {
        if(parameter.equalsIgnoreCase("sp")) {
            this.obsItem = "SP";
        } else if(parameter.equalsIgnoreCase("fg")) {
            this.obsItem = "FG";
        } else if(parameter.equalsIgnoreCase("fgdg")) {
            this.obsItem = "FGDG";
        } else if(parameter.equalsIgnoreCase("fgmg")) {
            this.obsItem = "FGMG";
        } else if(parameter.equalsIgnoreCase("fg_stokes")) {
            this.obsItem = "FG Stokes";
        }
    }

    public void assignObsTitle(String parameter) {
        this.obsTitle = parameter;
    }

    public void assignTimeInterval(String parameter) {
        this.timeInterval = parameter;
    }

    public void assignObjects(String parameter) {
        this.objects = parameter;
    }

    public void assignDescription(String parameter) {
        this.description = parameter;
    }

    /**
     * Appends to telescopeVector without clearing it and cuts each item at its first '_'. Example:
     * "Hinode_SOT, Hinode_XRT" gives ["Hinode", "Hinode"] and telescope "Hinode", while the vector
     * keeps two entries for the size check.
     */
    public void assignTelescope(String parameter) {
        splitString(parameter,",",telescopeVector);
        int count = 0;
        for(Iterator a=telescopeVector.iterator();a.hasNext();){
            if(telescopeVector.get(count).contains("_")) { //then remove trailing obs instrument
                telescopeVector.set(count,telescopeVector.get(count).substring(0,telescopeVector.get(count).indexOf("_")));
            }
            a.next();
            count++;
        }
        this.telescope = removeRepitition(telescopeVector);
    }

    /**
     * Unlike assignTelescope, items are kept whole; the vector keeps duplicates for positional
     * pairing with channels.
     */
    public void assignInstrument(String parameter) {
        splitString(parameter,",",instrumentVector);
        this.instrument = removeRepitition(instrumentVector);
    }

    public void assignObservatory(String parameter) {
        splitString(parameter,",",observatoryVector);
        this.observatory = removeRepitition(observatoryVector);
    }

    public void assignCitations(String parameter) {
        this.citations = parameter;
    }

    public void assignEventType(String parameter) {
        this.eventType = parameter;
    }

    public void assignKBArchivist(String parameter) {
        this.kbArchivist = parameter;
    }

    public void assignKBArchivID(String parameter) {
        this.kbArchivID = parameter;
    }

    public void assignKBArchivURL(String parameter) {
        this.kbArchivURL = parameter;
    }

    public void assignEventCoordUnit(String parameter) {
        this.eventCoordUnit = parameter;
    }

    public void assignEventCoord1(String parameter) {
        this.eventCoord1 = parameter;
        System.out.println("EventCoord1:  " + eventCoord1);
    }

    public void assignEventCoord2(String parameter) {
        this.eventCoord2 = parameter;
        System.out.println("EventCoord2:  " + eventCoord2);
    }

    public void assignOBSObservatory(String parameter) {
        this.obsObservatory = parameter;
        System.out.println("OBSObservatory:  " + obsObservatory);
    }

    public void assignFRMContact(String parameter) {
        this.frmContact = parameter;
        System.out.println("FRMContact:  " + frmContact);
    }

    public void assignFRMDateRun(String parameter) {
        this.frmDateRun = parameter;
        System.out.println("FRMDateRun:  " + frmDateRun);
    }

    public void assignFRMHumanFlag(String parameter) {
        this.frmHumanFlag = parameter;
    }

    public void assignFRMIdentifier(String parameter) {
        this.frmIdentifier = parameter;
        System.out.println("FRMIdentifier:  " + frmIdentifier);
    }

    public void assignFRMInstitute(String parameter) {
        this.frmInstitute = parameter;
        System.out.println("FRMInstitute:  " + frmInstitute);
    }

    /**
     * An empty string yields one empty channel, because String.split on "" returns a single empty
     * element.
     */
    public void assignChannels(String parameter) {
        splitString(parameter,",",channelIDs);
    }

    /**
     * Scans the column names once to record where each named column sits, then copies the
     * description range between the Type or Dimensions column and the Source column. Example: with
     * "Dimensions" at 5 and "Source" at 9, description fields 6, 7 and 8 are copied.
     */
    private void assignColumnValues() {
        int count = 0;
        for(Iterator a=ObjectsList.iterator();a.hasNext();){
            if(ObjectsList.get(count).equals("R/O")) {
                this.paramRequired = count; //mark start of required section
                this.requiredIndex = count;
            } else if(ObjectsList.get(count).equals("Type")) {
                // "Type" and "Dimensions" both set the start, so whichever appears later in
                // ObjectsList wins.
                this.objectListStart = count + 1; //mark end of section describing each parameter
                this.typeIndex = count;
            } else if(ObjectsList.get(count).equals("Source")) {
                this.objectListEnd = count; //mark start of each object's description section of the vector
                this.sourceIndex = count;
            } else if(ObjectsList.get(count).equals("Parameter")) {
                this.parameterIndex = count;
            } else if(ObjectsList.get(count).equals("VOTranslation")) {
                this.voTranslationIndex = count;
            } else if(ObjectsList.get(count).equals("VOParamType")) {
                this.voParamTypeIndex = count;
            } else if(ObjectsList.get(count).equals("Dimensions")) {
                this.objectListStart = count + 1; //mark end of section describing each parameter
            }
           count++;
           a.next();
       }
       // Copies fields from objectListStart up to but not including objectListEnd; copies nothing
       // when the end is not past the start, and throws if the Full_Name line has fewer fields
       // than the end index.
       cleanVector(this.SelectListObjectDescriptions,this.ObjectsListDescription,this.objectListStart,this.objectListEnd);

       count = 0;
       // The sorted copy uses natural String order, which is case-sensitive, so uppercase initials
       // sort before lowercase; the unsorted list keeps column order.
       for (Iterator i = SelectListObjectDescriptions.iterator(); i.hasNext();){
           SelectListObjectDescriptionsSorted.add(count,SelectListObjectDescriptions.get(count));
           i.next();
           count++;
       }
       Collections.sort(SelectListObjectDescriptionsSorted);
    }

    /**
     * Reads fixed positions, so the text needs at least 19 characters. Example:
     * "2010-06-12T13:45:07" gives date "2010/06/12", hour "13", minute "45", second "07"; shorter
     * text throws StringIndexOutOfBoundsException, and any startend other than "start" or "end"
     * changes nothing.
     */
    public void assignTime(String time,String startend) {
        if(startend.equals("start")) {
            this.startTimeDate = time.substring(0,10).replace('-','/');
            this.startTimeHour = time.substring(11,13);
            this.startTimeMin = time.substring(14,16);
            this.startTimeSec = time.substring(17,19);
        } else if(startend.equals("end") && !time.equals(null)) {
            this.endTimeDate = time.substring(0,10).replace('-','/');
            this.endTimeHour = time.substring(11,13);
            this.endTimeMin = time.substring(14,16);
            this.endTimeSec = time.substring(17,19);
        }
    }

    /**
     * The separator is a regular expression, and each piece is trimmed and appended without
     * clearing putHere. String.split drops trailing empty pieces, so "a, b,," gives ["a", "b"],
     * while "a,,b" keeps the empty middle item.
     */
    private void splitString(String toSplit,String splitThis,Vector <String> putHere) {
        String [] parsedItems = null;
        parsedItems = toSplit.split(splitThis);
        for(int i = 0;i<Array.getLength(parsedItems);i++){
            putHere.add(parsedItems[i].trim());
        }
    }

    /**
     * Keeps the first occurrence of each value in order and joins them with ", ". Example: ["SDO",
     * "SDO", "Hinode"] gives "SDO, Hinode"; an empty vector gives "".
     */
    private String removeRepitition(Vector<String> removeReps) {
        Vector<String> tempVector = new Vector<String>();
        String putHere = "";
        int count = 0;
        int count2 = 0;
        boolean addThis = false;
        for(Iterator a=removeReps.iterator();a.hasNext();){
            if(tempVector.size()==0) {
                tempVector.add(removeReps.get(count));
                putHere += removeReps.get(count);
            } else {
                count2 = 0;
                addThis = true;
                for(Iterator b=tempVector.iterator();b.hasNext();){
                    // Comparison is exact and case-sensitive, so "SDO" and "sdo" are both kept.
                    if(removeReps.get(count).equals(tempVector.get(count2))) {
                        addThis = false;
                    }
                    if(!addThis) {
                        break;
                    }
                    b.next();
                    count2++;
                }
                if(addThis) {
                    tempVector.add(removeReps.get(count));
                    putHere += ", " + removeReps.get(count);
                }
            }
            a.next();
            count++;
        }
        return putHere;
    }

    private void cleanVector(Vector<String> toThisVector,Vector<String> fromThisVector,int begin,int end) {
        for(int i=begin;i<end;i++) {
            toThisVector.add(fromThisVector.get(i));
        }
    }

    /**
     * Empties only the text-field staging vectors and per-object counts; the output vectors and
     * parsed spec data are kept.
     */
    public void clearAll() {
        this.ParamFromTextFields.clear();
        this.ParamValueFromTextFields.clear();
        this.XMLTagFromTextFields.clear();
        this.SourceFromTextFields.clear();
        this.SectionFromTextFields.clear();
        this.ReqOptFromTextFields.clear();
        this.FiveOrNineFromTextFields.clear();
        this.SelectedObjectNumParams.clear();
    }

    /**
     * Empties the seven output vectors that feed the VOEvent file and leaves the staging vectors
     * untouched.
     */
    public void clearToWrite() {
        this.Param.clear();
        this.ParamValue.clear();
        this.XMLTag.clear();
        this.Source.clear();
        this.Section.clear();
        this.ReqOpt.clear();
        this.FiveOrNine.clear();
    }

}
