/*
 * Collects everything needed to describe one annotated solar event and to name the VOEvent XML
 * files written for it. The constructor stores the region, time, telescope, instrument,
 * observatory and channel inputs, and derives the bounding-box centre and size. It reads the saved
 * user profile, or fixed test values in heartbeat mode. It downloads and caches the ontology spec
 * and the channel translation table, parses both into parallel vectors, and matches each requested
 * channel to a mean wavelength. Afterwards callers build time-stamped file and ivorn names per
 * event number, and use clearAll and clearToWrite to reset the per-event parameter vectors between
 * events.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class ObjectsParamsStorage {

	/**
	 * One reader is shared by the profile, spec and channel-table reads, so each openFile must be
	 * closed before the next file is opened.
	 */
	ReadFileByLine readFile = new ReadFileByLine();
	/**
	 * URLToRead and URLContents are reused for both downloads; URLContents is null after a failed
	 * download.
	 */
	String URLToRead = "";
	String URLContents = "";
	public int count = 0;
	

	// Variables needed to read in ontology information from the VOEvent_spec.txt file
	Vector<String> fullContents            = new Vector<String>();
	Vector<String> rowInformation          = new Vector<String>();
	/**
	 * Comma-separated tokens of the spec line containing "Full_Name", position-aligned with
	 * ObjectsList.
	 */
	Vector<String> ObjectsListDescription  = new Vector<String>();
	/**
	 * Filled by assignColumnValues with the descriptions between objectListStart and
	 * objectListEnd; the Sorted vector is an alphabetically sorted copy.
	 */
	Vector<String> SelectListObjectDescriptions = new Vector<String>();
	Vector<String> SelectListObjectDescriptionsSorted = new Vector<String>();
	/**
	 * Column headers taken from each spec line containing "Parameter"; assignColumnValues scans it
	 * for the index fields below.
	 */
	Vector<String> ObjectsList             = new Vector<String>();
	String objectsChosenFromList           = "";
	/**
	 * Stays -1 until an "R/O" header is found.
	 */
	int paramRequired                = -1;
	int objectListStart              = 0;
	int objectListEnd                = 0;
	int parameterIndex               = 0;
	int requiredIndex                = 0;
	int typeIndex                    = 0;
	int voTranslationIndex           = 0;
	int sourceIndex                  = 0;
	int voParamTypeIndex             = 0;
	/**
	 * Per-event parameter vectors in two groups: the FromTextFields group and
	 * SelectedObjectNumParams are emptied by clearAll, the second group by clearToWrite.
	 */
	Vector<Integer>SelectedObjectNumParams    = new Vector<Integer>();
	Vector<String> ParamFromTextFields     = new Vector<String>();
	Vector<String> ParamValueFromTextFields = new Vector<String>();
	Vector<String> XMLTagFromTextFields    = new Vector<String>();
	Vector<String> SourceFromTextFields    = new Vector<String>();
	Vector<String> SectionFromTextFields   = new Vector<String>();
	Vector<String> ReqOptFromTextFields    = new Vector<String>();
	Vector<String> FiveOrNineFromTextFields    = new Vector<String>();
	Vector<String> Param     = new Vector<String>();
	Vector<String> ParamValue = new Vector<String>();
	Vector<String> XMLTag    = new Vector<String>();
	Vector<String> Source    = new Vector<String>();
	Vector<String> Section   = new Vector<String>();
	Vector<String> ReqOpt    = new Vector<String>();
	Vector<String> FiveOrNine    = new Vector<String>();

	// Vectors to read in ChannelID_MeanWavel_Translation conversion file
	Vector<String> channelIDs       = new Vector<String>();
	Vector<String> channelIDsSelected       = new Vector<String>();
	/**
	 * One flag per requested channel, set to 1 when the channel table has a matching row and left
	 * at 0 otherwise.
	 */
	Vector<Integer> channelIDsMatch         = new Vector<Integer>();
	/**
	 * Wavelength and unit of each match, appended in match order.
	 */
	Vector<String> meanWavel        = new Vector<String>();
	Vector<String> meanWavelSelected        = new Vector<String>();
	Vector<String> meanWavelUnit    = new Vector<String>();
	Vector<String> meanWavelUnitSelected    = new Vector<String>();
	/**
	 * Columns 1 to 4 of each kept channel-table row; the four vectors stay index-aligned because
	 * every row adds to all four.
	 */
	Vector<String> channelInstrumentCheck = new Vector<String>();
	Vector<String> channelIDCheck         = new Vector<String>();
	Vector<String> meanWavelCheck         = new Vector<String>();
	Vector<String> meanWavelUnitCheck     = new Vector<String>();
	Vector<String> ranking          = new Vector<String>();
	Vector<String> expirationDate   = new Vector<String>();
	Vector<String> eventProbability = new Vector<String>();


	// Values used when generating events and the XML files for those events
	public String boundBoxllx                       = "";
	public String boundBoxlly                       = "";
	public String boundBoxurx                       = "";
	public String boundBoxury                       = ""; 
	public String boundBoxCenterX                   = ""; 
	public String boundBoxCenterY                   = ""; 
	public String boundBoxSizeX                     = "";
	public String boundBoxSizeY                     = "";
	public String channelID                         = "";
	public String eventType                         = "";
	public String eventTypeInit                     = "";
	public String kbArchivID                        = "";
	/**
	 * Placeholder text that stays unless assignKBArchivist or assignKBArchivURL replace it.
	 */
	public String kbArchivist                       = "Reserved for KB archivist: KB entry made by";
	public String kbArchivURL                       = "Reserved for KB archivist: URL to suppl. info.";
	public String eventCoordUnit                    = "";
	public String eventCoord1                       = "";
	public String eventCoord2                       = "";
	public String eventC1Error                      = "";
	public String eventC2Error                      = "";
	public String obsObservatory                    = "";
	public String frmContact                        = "";
	public String frmDateRun                        = "";
	public String frmHumanFlag                      = "true";
	public String frmIdentifier                     = "";
	public String frmInstitute                      = ""; 
	public String publisherId                = "";
	public String name                = "";
	public String institution                = "";
	public String uri                = "";
	public String address                = "";
	public String telephone                = "";
	public String email                = "";
	public String userName                = "";
	public String contrasena                = "";
	public String telescope                = "";
	/**
	 * Each Vector keeps every token of its comma list, duplicates included, while the matching
	 * String holds only the distinct values joined with ", ".
	 */
	Vector<String> telescopeVector  = new Vector<String>();
	Vector<String> telescopesSelected = new Vector<String>();
	public String instrument                 = "";
	Vector<String> instrumentVector = new Vector<String>();
	Vector<String> instrumentsSelected = new Vector<String>();
	public String observatory      = "";
	Vector<String> observatoryVector = new Vector<String>();
	Vector<String> observatorysSelected = new Vector<String>();
	/**
	 * Set to false when the channel, instrument, observatory and telescope lists differ in length;
	 * in that case no wavelength matching or column setup is done.
	 */
	public boolean channelCheckOK    = true;

	// Declare a String for the file location and name
	public String infoFile               = "annotatorfile";
	/**
	 * Output directory: the annotatorFiles folder in HOME by default, replaced by a profile
	 * OutputDirectory entry.
	 */
	public String directoryName;
	public String directoryName2 = System.getenv("HOME") + File.separator + ".voeventguis" + File.separator;
	public String annotatorLogFile = System.getenv("HOME") + File.separator + ".annotatorLog";

	// Declare Strings for output filenames 
	public Vector<String> helioFileName = new Vector<String>();
        public Vector<String> helioFileDate = new Vector<String>();
        public Vector<String> helioIvornName = new Vector<String>(); 	

	public Vector<String> sotFileName = new Vector<String>();
	public Vector<String> sotFileDate = new Vector<String>();
	public Vector<String> sotIvornName = new Vector<String>();

        public Vector<String> metaEventIvornName = new Vector<String>();
	public Vector<String> metaEventFileName = new Vector<String>();
        public Vector<String> metaEventFileDate = new Vector<String>();

	public String multipleFiles     = "";
	public String movieName = "";
	public boolean noMovie = false;
	/**
	 * File.lastModified gives 0 when the movie file does not exist.
	 */
	public long movieTimeStamp = 0;
	public File movieFile;
	public String imageName = "";
	public String imageName2 = "";
	public boolean haveImage2 = false;
	public String movieUri = "";
	public String xCen = "";
	public String yCen = "";
	public String fovX1 = "0";
	public String fovY1 = "0";
	public String obsid             = "";
	/**
	 * Default OBSID choices, replaced by the profile's OBSID entry or reset to this same list in
	 * heartbeat mode.
	 */
	public String obsidStore        = "FG, FGDG, FGMG, FG Stokes, SP";
	public String obsItem           = "";
	public String objects           = "";
	public String description       = "";
	public String obsTitle        = "";
	public String citations         = "";
	public String timeInterval      = "";
	public String startTimeString   = "";
	/**
	 * Placeholder date and time parts that remain when no start or end time string is given.
	 */
	public String startTimeDate     = "0000/00/00";
	public String startTimeHour     = "00";
	public String startTimeMin      = "00";
	public String startTimeSec      = "00";
	public String endTimeString     = "";
	public String endTimeDate       = "0000/00/00";
	public String endTimeHour       = "00";
	public String endTimeMin        = "00";
	public String endTimeSec        = "00";

	public boolean heartBeat = false;
	public boolean uploadHCR = false;
	public boolean sdoEvent = false;
	/**
	 * "ext" by default; the constructor switches it to "avc" when avcMode is set.
	 */
	public String annotatorMode = "ext";
	public boolean avcMode = false;
	public String movieServiceFileName = "";
	public String movieServiceURL = "";
	public String movieServiceURLBase = "http://sdowww.solarlab.example/sdomedia/h264/";


	// Collects the event settings and loads the ontology and channel translation files
	public ObjectsParamsStorage(String xCen, String yCen, String fovX1, String fovY1, String startTimeString, String endTimeString, 
				String telescopeList, String instrumentList, String observatoryList, String citations, String channelList, String boundBoxllx, 
				String boundBoxlly, String boundBoxurx, String boundBoxury, String movieName, String imageName, String imageName2, boolean noMovie, boolean heartBeat, boolean fromBin, 
				boolean avcMode) throws IOException { 

		// Depending on which data is available, assign the data to the correct spot of the VOEvent notice
		this.assignXCen(xCen);
		// These four values are stored as given; no numeric check is done on them.
		this.assignYCen(yCen);
		this.assignFovX1(fovX1);
		this.assignFovY1(fovY1);
		
		// Telescope names are cut at their first underscore before duplicates are removed, so
		// suffixed entries of one telescope count once.
		this.assignTelescope(telescopeList);

		this.assignInstrument(instrumentList);

		this.assignObservatory(observatoryList);

		this.assignCitations(citations);

		// Channels must be recorded here, before the size check and matching loop further down.
		this.assignChannels(channelList);

		this.boundBoxllx = boundBoxllx;
		this.boundBoxlly = boundBoxlly;
		this.boundBoxurx = boundBoxurx; 
		this.boundBoxury = boundBoxury; 
		// Centre is the corner mean and size the absolute corner difference; for llx -100 and urx
		// 300, centre X is 100.0 and size X is 400.0. Any corner that is not a number throws
		// NumberFormatException and stops construction.
		this.boundBoxCenterX = String.valueOf((Float.valueOf(this.boundBoxurx).floatValue() + Float.valueOf(this.boundBoxllx).floatValue()) / 2.0f);
		this.boundBoxCenterY = String.valueOf((Float.valueOf(this.boundBoxury).floatValue() + Float.valueOf(this.boundBoxlly).floatValue()) / 2.0f);
		this.boundBoxSizeX = String.valueOf(Math.abs(Float.valueOf(this.boundBoxurx).floatValue() - Float.valueOf(this.boundBoxllx).floatValue()));
		this.boundBoxSizeY = String.valueOf(Math.abs(Float.valueOf(this.boundBoxury).floatValue() - Float.valueOf(this.boundBoxlly).floatValue()));	

		// Default output directory; a profile OutputDirectory entry read later replaces it.
		String pathToAnnotatorFiles = System.getenv("HOME") + File.separator +  "annotatorFiles" + File.separator;
		assignDirectoryName(pathToAnnotatorFiles);
	
		this.startTimeString = startTimeString;
		
		this.movieName = movieName;

		this.imageName = imageName;

                this.imageName2 = imageName2;

		this.noMovie = noMovie;

		this.heartBeat = heartBeat;

		this.avcMode = avcMode;

		// A set noMovie flag forces the name "none"; below, a name of "none" in any case also sets
		// noMovie, so each implies the other. Without noMovie, movieName must not be null.
		if (noMovie) {
			this.movieName = "none";
		}	

		// A null time string leaves the default date and time parts in place.
		if (!(startTimeString == null)) {
			assignTime(startTimeString, "start");
		}

		if (!(endTimeString == null)) {
			assignTime(endTimeString, "end");
		}

		if (this.movieName.equalsIgnoreCase("none")) {
			this.noMovie = true;
		} else {
			this.movieFile = new File(this.movieName);
			this.movieTimeStamp = this.movieFile.lastModified();
		}

                // imageName2 must not be null; any non-empty value marks a second image.
                if (!(this.imageName2.equalsIgnoreCase(""))) {
			this.haveImage2 = true;
		}

		// Values from the environment are trimmed; when a variable is unset the field stays an
		// empty string.
		String userName                     = System.getenv("HKB_USERNAME");	
		if (!(userName == null)) {
			assignUserName(userName.trim());
		}
		
		String contrasena                   = System.getenv("HKB_PASSWORD");
		if (!(contrasena == null)) {
			assignContrasena(contrasena.trim());
		}
		
		// This runs before the profile is read, so the user-specific profile name is used; a
		// profile OutputDirectory entry then replaces the whole directory, including the user
		// subdirectory appended here.
		if (this.avcMode) {
			this.infoFile = this.userName + "_annotatorProfile";
			this.directoryName =  this.directoryName + this.userName + File.separator;
			this.annotatorMode = "avc";
		}

		// Declare another string to hold the write info from the file parsing
		String[] fileStatus = {null, null};

		// Creates the settings directory if needed; any failure is ignored and shows up later when
		// files are written.
		File annotatorProfileDirectory = new File(this.directoryName2);
		File annotatorProfile = new File(this.directoryName2 + this.infoFile);
		try {
			if (!annotatorProfileDirectory.isDirectory()) {
				annotatorProfileDirectory.mkdirs();
			}
		} catch (Exception p) {}

		// Heartbeat runs skip the profile and use a fixed test identity; without heartbeat and
		// without a profile file, the identity fields stay empty.
		if (!(this.heartBeat)) {
			if(annotatorProfile.isFile()) {

				// Open up the info file - see if there is saved info
				this.readFile.openFile(this.directoryName2 + this.infoFile);

				// Read in the saved profile entries
				while((fileStatus[0] = this.readFile.readLine()) != null) {
					// Keys are matched without regard to case; lines with an unknown key or a null
					// key are skipped.
					fileStatus = this.readFile.parseReadLine(fileStatus[0], ':');
					if (!(fileStatus[0] == null) && (fileStatus[0].equalsIgnoreCase("PublisherID"))) { 
						assignPublisherID(fileStatus[1].trim());
					} else if (!(fileStatus[0] == null) && (fileStatus[0].equalsIgnoreCase("Name"))) {
						assignName(fileStatus[1].trim());
					} else if (!(fileStatus[0] == null) && (fileStatus[0].equalsIgnoreCase("Institution"))) {
						assignInstitution(fileStatus[1].trim());
					} else if (!(fileStatus[0] == null) && (fileStatus[0].equalsIgnoreCase("Uri"))) {
						assignUri(fileStatus[1].trim());
					} else if (!(fileStatus[0] == null) && (fileStatus[0].equalsIgnoreCase("Address"))) {
						assignAddress(fileStatus[1].trim());
					} else if (!(fileStatus[0] == null) && (fileStatus[0].equalsIgnoreCase("Telephone"))) {
						assignTelephone(fileStatus[1].trim());
					} else if (!(fileStatus[0] == null) && (fileStatus[0].equalsIgnoreCase("Email"))) {
						assignEmail(fileStatus[1].trim());
					} else if (!(fileStatus[0] == null) && (fileStatus[0].equalsIgnoreCase("OBSID"))) {
						// OBSID has no setter and is stored directly.
						obsidStore = fileStatus[1].trim();
					} else if (!(fileStatus[0] == null) && (fileStatus[0].equalsIgnoreCase("OutputDirectory"))) {
						assignDirectoryName(fileStatus[1].trim());
					} 

					if (!(fileStatus[0] == null)) {
					}
				}

				// Close the file access
				this.readFile.closeFile();

			} 
		} else {
                        // Fixed identity used only for heartbeat tests.
                        assignPublisherID("Annotator HeartBeat Test"); 
                        assignName("AnnotatorHeartBeatTest");
                        assignInstitution("SolarLab");
                        assignUri("www.solarlab.example");
                        assignAddress("Springfield");
                        assignTelephone("555 0100");
                        assignEmail("annotator@solarlab.example");
                        obsidStore = "FG, FGDG, FGMG, FG Stokes, SP";
		}

		
		// Spec source; its download refreshes the cached copy in directoryName2.
		this.URLToRead = "http://www.solarlab.example/hek/software/ontology/data/VOEvent_Spec.txt";
		try {
			// If the download fails, URLContents is null and the cached copy is kept as it is.
			this.URLContents = IOUtil.readUrl(this.URLToRead);
		} catch (Exception r) {
			System.out.println("URL:  " + this.URLToRead + " not found.");
			this.URLContents = null;
		}

		    FileWriter writePreviousFile = null;
		    PrintWriter outPreviousFile = null;
		    
		    // Writing happens only when the download returned content.
		    boolean openedOK = this.URLContents != null;
		    
		    try {
			    File directoryNameCreated = new File(this.directoryName2);
			    if(!directoryNameCreated.isDirectory())
				    directoryNameCreated.mkdirs();
			    File statusPreviousFile = new File(this.directoryName2 + "/VOEvent_Spec.txt");
			    // createNewFile makes an empty file when none exists, so the later read always
			    // finds a file even when the download fails and nothing was cached before.
			    statusPreviousFile.createNewFile();
			    if (openedOK) {
				    // FileWriter truncates the cached copy, which is then fully replaced by the
				    // trimmed download.
				    writePreviousFile = new FileWriter(statusPreviousFile);
				    outPreviousFile = new PrintWriter(writePreviousFile);      
			    }
		    } catch(Exception e) { 
			    System.out.println("VOEvent_Spec.txt not created!");
			    openedOK = false;
		    }
		    
		    
		    if (openedOK) {
			    outPreviousFile.println(this.URLContents.trim());
			    
			    outPreviousFile.close();
		    }
		    
		    // With fromBin the spec is read from the bin folder in HOME instead of the cache,
		    // though the download above is still written to the cache.
		    if (fromBin) {
			    this.readFile.openFile(System.getenv("HOME") + File.separator + "bin/VOEvent_Spec.txt");
		    } else {
			    this.readFile.openFile(this.directoryName2 + "VOEvent_Spec.txt");
		    }

		// Copy the entire VOEvent_Spec file
		while((fileStatus[0] = this.readFile.readLine()) != null) {

			// Do not read in the following lines
			if (!fileStatus[0].startsWith("Heliophysics") && 
					!fileStatus[0].startsWith("--------------") && 
					!fileStatus[0].startsWith("KB_Archiv") &&
					!fileStatus[0].startsWith("Event_Type") && 
					!fileStatus[0].startsWith("Event_StartTime") &&
					!fileStatus[0].startsWith("Event_EndTime") &&
					!fileStatus[0].startsWith("Event_Coord") &&
					!fileStatus[0].startsWith("Event_C1") &&
					!fileStatus[0].startsWith("Event_C2") &&
					!fileStatus[0].startsWith("FRM_") &&
					!fileStatus[0].startsWith("Bound") &&
					!fileStatus[0].startsWith("OBS_") && 
					!fileStatus[0].startsWith("ChainCode")){

				// Get the variable names of the different objects, objectsParams and detections
				if (fileStatus[0].indexOf("Parameter") >= 0) {
					// Every line containing "Parameter" anywhere appends its tokens, so
					// ObjectsList holds the tokens of all such lines in file order.
					splitString(fileStatus[0], ",", this.ObjectsList);
				}

				// Get the longer description of each obsject
				else if (fileStatus[0].indexOf("Full_Name") >= 0) {
					// Checked only for lines without "Parameter", since the else-if chain takes
					// the first match.
					splitString(fileStatus[0], ",", this.ObjectsListDescription);
				}

				// Just copy all remaining over for the voTNS output
				else {
					fullContents.add(fileStatus[0]);
				}
			}

		}

		// Close the file access
		this.readFile.closeFile();
		
		
		// Now read in the ChannelID_MeanWavel_Translation file
		this.URLToRead = "http://www.solarlab.example/helio-informatics/hpkb/software/data/ChannelID_MeanWavel_Translation.txt";
		try {
			// If the download fails, URLContents is null and the cached copy is kept as it is.
			this.URLContents = IOUtil.readUrl(this.URLToRead);
		} catch (Exception r) {
			System.out.println("URL:  " + this.URLToRead + " not found.");
			this.URLContents = null;
		}
		// Same cache pattern as above: the file is created if missing and overwritten only when
		// the download succeeded; unlike the spec, the table is always read from the cache
		// directory.
		FileWriter writePreviousChannelFile = null;
		PrintWriter outPreviousChannelFile = null;
		    
		boolean channelOpenedOK = this.URLContents != null;
		    
		try {
			File directoryNameCreated = new File(this.directoryName2);
			if(!directoryNameCreated.isDirectory())
				directoryNameCreated.mkdirs();
			File statusPreviousChannelFile = new File(this.directoryName2 + "/ChannelID_MeanWavel_Translation.txt");
			statusPreviousChannelFile.createNewFile();
			if (channelOpenedOK) {
				writePreviousChannelFile = new FileWriter(statusPreviousChannelFile);
				outPreviousChannelFile = new PrintWriter(writePreviousChannelFile);      
			}
		} catch(Exception e) { 
			System.out.println("ChannelID_MeanWavel_Translation.txt not created!");
			channelOpenedOK = false;
		}

		// Only a successful download replaces the cached table.
		if (channelOpenedOK) {	
			outPreviousChannelFile.println(this.URLContents.trim());
			outPreviousChannelFile.close();
		}

		// Open up the channel translation file
		this.readFile.openFile(this.directoryName2 + "ChannelID_MeanWavel_Translation.txt");

		// Get the parsed read and write info
		while((fileStatus[0] = this.readFile.readLine()) != null) {

			// Do not read in the following lines
			if ((!fileStatus[0].startsWith("HPKB")) && (!fileStatus[0].startsWith("--------------")) && (!fileStatus[0].startsWith("OBS_"))) {

				// Split the line into instrument, channel ID, mean wavelength and its unit
				Vector<String> channelLine = new Vector<>();
				// Rows starting with "HPKB", dashes or "OBS_" are skipped; each other row must
				// have at least five comma fields, because fields 1 to 4 are read and field 0 is
				// ignored. A shorter row throws ArrayIndexOutOfBoundsException.
				splitString(fileStatus[0], ",", channelLine);
				this.channelInstrumentCheck.add(channelLine.get(1));
				this.channelIDCheck.add(channelLine.get(2));
				this.meanWavelCheck.add(channelLine.get(3));
				this.meanWavelUnitCheck.add(channelLine.get(4));
			}
		}

		// Close the file access
                this.readFile.closeFile();

		// Check here to see that each lengths of the observatoryVector, telescopeVector, instrumentVector and channelIDs is the same
		// (all should have the same length)
		// Also - create a separate vector that indicates to later code whether a channelId was picked up or not	
		for (@SuppressWarnings("unused") String channel : this.channelIDs) {
			// Starts every requested channel as unmatched.
			this.channelIDsMatch.add(0);
		}
		// channelIDMatch indexes the requested channel and its instrument; counter indexes the
		// channel-table row.
		int channelIDMatch = 0;
		int counter = 0;
		// First check the sizes of the lists
		if (!(this.channelIDs.size() == this.instrumentVector.size() && this.instrumentVector.size() == this.observatoryVector.size() && 
					this.observatoryVector.size() == this.telescopeVector.size())) {

				this.channelCheckOK = false;

		} else {
			// For each requested channel, every table row is scanned; a row matches when both its
			// instrument and channel ID equal the request. For channel "171" with instrument "X",
			// a row X,171,W,U appends W and U. Each matching row appends, so meanWavel lines up
			// with channelIDs only when each channel matches exactly one row; an unmatched channel
			// adds nothing.
			for (@SuppressWarnings("unused") String channelID : this.channelIDs) {
				for (@SuppressWarnings("unused") String channelCheck : this.channelInstrumentCheck) {
					{
						if (this.channelInstrumentCheck.get(counter).equals(this.instrumentVector.get(channelIDMatch)) && this.channelIDCheck.get(counter).equals(this.channelIDs.get(channelIDMatch))){
							this.meanWavel.add(this.meanWavelCheck.get(counter));
							this.meanWavelUnit.add(this.meanWavelUnitCheck.get(counter));
							this.channelIDsMatch.set(channelIDMatch, 1);
						}
					}
					counter++;
				}
				// Reset so the next channel scans the table from its first row.
				counter = 0;
				channelIDMatch++;
			}

			// Separate the rows into the correct columns
			assignColumnValues();
		}

	}


// ***********************************************************************************************************************************************
// Utility functions 
// ***********************************************************************************************************************************************

	public void assignPublisherID(String publisherID) {
			// The setters in this block store their argument unchanged, with no trimming or check.
			this.publisherId = publisherID;
	}


	public void assignName(String name) {
			this.name = name;
	}


	public void assignInstitution(String institution) {
			this.institution = institution;
	}


	public void assignUri(String uri) {
			this.uri = uri;
	}

	public void assignAddress(String address) {
			this.address = address;
	}

        public void assignTelephone(String telephone) {
			this.telephone = telephone;
	}

	public void assignEmail(String email) {
			this.email = email;
	}

	public void assignUserName(String userName) {
			this.userName = userName;
	}

	public void assignContrasena(String contrasena) {
			this.contrasena = contrasena;
	}

	public void assignDirectoryName(String directoryName) {
			this.directoryName = directoryName;
	}

	// Set the filename based on the current system time and the event name
	public void assignHelioFileName(int eventNumber, String prefix, String instrument, boolean test) {
		
		// Stamp in UTC from getUTCDate; two calls within one second give the same stamp and so the
		// same name.
		Date date = this.getUTCDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		// The trailing Z is a quoted literal; the date already holds UTC digits, so it reads
		// correctly as UTC.
		SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		String fileNameReplaceVoEvent = "";
		if (test) {
			// Name parts are joined with nothing between eventTypeInit and instrument, and spaces
			// are removed from the user name; for prefix "out/", eventTypeInit "FL", instrument
			// "X" and name "A B", the result is "out/FLX_AB_<stamp>.xml", and test mode gives
			// "out/FLX_ABTest_<stamp>.xml".
			fileNameReplaceVoEvent = prefix + this.eventTypeInit + instrument + "_" + this.name.replace(" ", "") + "Test_" + sdf.format(date) + ".xml";
		} else {
			fileNameReplaceVoEvent = prefix + this.eventTypeInit + instrument + "_" + this.name.replace(" ", "") + "_" + sdf.format(date) + ".xml";
		}
		// Name, date and ivorn go into three vectors at the same index, so the three stay aligned
		// by event number.
		this.helioFileName.add(eventNumber, fileNameReplaceVoEvent);
		this.helioFileDate.add(eventNumber, sdf0.format(date));

		// The ivorn name is the file name without its directory and extension: from just after
		// the last '/' to the last '.'.
		int startAt = fileNameReplaceVoEvent.lastIndexOf('/');
		int stopAt = fileNameReplaceVoEvent.lastIndexOf('.');
		// For "out/FLX_AB_<stamp>.xml" this gives "FLX_AB_<stamp>"; with no slash, lastIndexOf
		// returns -1 and the name is taken from position 0.
		helioIvornName.add(eventNumber, fileNameReplaceVoEvent.substring((startAt + 1),stopAt));
	}

	/**
	 * Same naming scheme as assignHelioFileName, with "MET_" taking the place of the instrument.
	 */
	public void assignMetaEventFileName(int eventNumber, String prefix, boolean test) {

		Date date = this.getUTCDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		String fileNameReplaceVoEvent = "";
		if (test) {
			fileNameReplaceVoEvent = prefix + this.eventTypeInit + "MET_" + this.name.replace(" ", "") + "Test_" + sdf.format(date) + ".xml";
		} else {
			fileNameReplaceVoEvent = prefix + this.eventTypeInit + "MET_" + this.name.replace(" ", "") + "_" + sdf.format(date) + ".xml";
		}
		this.metaEventFileName.add(eventNumber, fileNameReplaceVoEvent);
		this.metaEventFileDate.add(eventNumber, sdf0.format(date));

		int startAt = fileNameReplaceVoEvent.lastIndexOf('/');
		int stopAt = fileNameReplaceVoEvent.lastIndexOf('.');
		metaEventIvornName.add(eventNumber, fileNameReplaceVoEvent.substring((startAt + 1),stopAt));
	}

	// Function to assign names to the VOEvents that are to be tranferred over to SOT
	public void assignSOTFileName(int eventNumber,String prefix, String instrument) {
		
		Date date = this.getUTCDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		// Always prefixed with "VOEvent_" and without a test variant; otherwise built like the
		// helio name.
		String fileNameSotVoEvent =  prefix + "VOEvent_" + this.eventTypeInit + instrument + "_" + this.name.replace(" ", "") + "_" + sdf.format(date) + ".xml";
		this.sotFileName.add(eventNumber, fileNameSotVoEvent);
		this.sotFileDate.add(eventNumber, sdf0.format(date));
		
		int startAt = fileNameSotVoEvent.lastIndexOf('/');
		int stopAt = fileNameSotVoEvent.lastIndexOf('.');
		
		this.sotIvornName.add(eventNumber, fileNameSotVoEvent.substring((startAt + 1),stopAt));
	}

	public void assignMovieServiceFilename(String eventID, String listInstruments, String startTimeDate, String endTimeDate) {

		Date date = this.getUTCDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		// For name "A B", dates d1 and d2, observatory "O", instruments "X, Y" and event ID E,
		// this gives "AVC_AB_d1-d2_O_X-Y_E_<stamp>". The observatory string is used as stored, so
		// several observatories keep their ", " separators.
		this.movieServiceFileName =  "AVC_" + this.name.replace(" ", "") + "_" + startTimeDate + "-" + endTimeDate + "_" + this.observatory + "_" +
					listInstruments.replace(", ","-").trim() + "_" + eventID + "_" + sdf.format(date);
	}

	/**
	 * Subtracts the zone and daylight offsets from the current time so a formatter in the default
	 * zone prints UTC wall-clock digits; in a zone two hours ahead with no daylight saving,
	 * 7,200,000 ms are removed and 14:00 local prints as 12:00.
	 */
	private Date getUTCDate(){
	    Calendar gc = Calendar.getInstance();
	    gc.add(Calendar.MILLISECOND, (-(gc.get(Calendar.DST_OFFSET)))-(gc.get(Calendar.ZONE_OFFSET)));
	    return gc.getTime();
	}

	// Assign the movie name
	public void assignMovieName(String mName) {
		this.movieName = mName;
	}

	// Assign the movie Uri
	public void assignMovieUri(String movieUri) {
		this.movieUri = movieUri;
	}

        public void assignXCen(String xCen) {
                this.xCen = xCen;
        }

        public void assignYCen(String yCen) {
                this.yCen = yCen;
        }

	public void assignFovX1(String fovX1) {
		this.fovX1 = fovX1;
	}

	public void assignFovY1(String fovY1) {
		this.fovY1 = fovY1;
	}

	public void assignObsId(String obsid) {
		this.obsid = obsid;
	}

	public void assignObsItem(String obsItem) {
		// Case-insensitive codes map to the spellings listed in obsidStore; an unknown code leaves
		// obsItem unchanged.
		if (obsItem.equalsIgnoreCase("sp")) {
			this.obsItem = "SP";
		} else if (obsItem.equalsIgnoreCase("fg")) {
			this.obsItem = "FG";
                } else if (obsItem.equalsIgnoreCase("fgdg")) {
                        this.obsItem = "FGDG";		
                } else if (obsItem.equalsIgnoreCase("fgmg")) {
                        this.obsItem = "FGMG";	
                } else if (obsItem.equalsIgnoreCase("fg_stokes")) {
                        this.obsItem = "FG Stokes";
		} 
	}

	public void assignObsTitle(String obsTitle) {
		this.obsTitle = obsTitle;
	}

	public void assignTimeInterval(String timeInterval) {
		this.timeInterval = timeInterval;
	}

	public void assignObjects(String objects) {
		this.objects = objects;
	}

	public void assignDescription(String description) {
		// Kept as typed; PrintVOEventTrace escapes it when it is written into the XML.
		this.description = description;
	}

	public void assignTelescope(String telescope) { 
		// Tokens are appended to telescopeVector, so a second call adds to the first list. For
		// "T1_A, T1_B, T2" the vector becomes T1, T1, T2 and telescope becomes "T1, T2".
		splitString(telescope, ",", this.telescopeVector);
		int counter = 0;
		for (@SuppressWarnings("unused") String item : this.telescopeVector) {
			if (this.telescopeVector.get(counter).contains("_")) {
				this.telescopeVector.set(counter, this.telescopeVector.get(counter).substring(0,this.telescopeVector.get(counter).indexOf("_")));
			}
			counter++;
		}
		this.telescope = this.removeRepitition(this.telescopeVector);
	}

	public void assignInstrument(String instrument) {
		// The vector keeps duplicates because the constructor compares its size with the channel
		// list; only the joined string is deduplicated.
		splitString(instrument, ",", this.instrumentVector);
		this.instrument = this.removeRepitition(this.instrumentVector);
	}

	public void assignObservatory(String observatory) {
		splitString(observatory, ",", observatoryVector);
		this.observatory = this.removeRepitition(this.observatoryVector);
	}
	
	public void assignCitations(String citations) {
		this.citations = citations;
	}

	public void assignEventType(String eventType) {
		this.eventType = eventType;
	}
 		
	public void assignKBArchivist(String kbArchivist) {
		this.kbArchivist = kbArchivist;
	}

	public void assignKBArchivID(String kbArchivID) {
		this.kbArchivID = kbArchivID;
	}

       public void assignKBArchivURL(String kbArchivURL) {
                this.kbArchivURL = kbArchivURL;
        }

	public void assignEventCoordUnit(String eventCoordUnit) {
		this.eventCoordUnit = eventCoordUnit;
	}

	public void assignEventCoord1(String eventCoord1) {
		// The coordinate and FRM setters also echo the value to standard output.
		this.eventCoord1 = eventCoord1;
		System.out.println("EventCoord1:  " + this.eventCoord1);
	}
	
        public void assignEventCoord2(String eventCoord2) {
                this.eventCoord2 = eventCoord2;
                System.out.println("EventCoord2:  " + this.eventCoord2);
        }

        public void assignOBSObservatory(String obsObservatory) {
                this.obsObservatory = obsObservatory;
                System.out.println("OBSObservatory:  " + this.obsObservatory);
        }

        public void assignFRMContact(String frmContact) {
                this.frmContact = frmContact;
                System.out.println("FRMContact:  " + this.frmContact);
        }

        public void assignFRMDateRun(String frmDateRun) {
                this.frmDateRun = frmDateRun;
                System.out.println("FRMDateRun:  " + this.frmDateRun);
        }

        public void assignFRMHumanFlag(String frmHumanFlag) {
                this.frmHumanFlag = frmHumanFlag;
        }
	
        public void assignFRMIdentifier(String frmIdentifier) {
                this.frmIdentifier = frmIdentifier;
                System.out.println("FRMIdentifier:  " + this.frmIdentifier);
        }

       public void assignFRMInstitute(String frmInstitute) {
                this.frmInstitute = frmInstitute;
                System.out.println("FRMInstitute:  " + this.frmInstitute);
        }

	// Assign one or more channelIDs from a comma-separated list
	public void assignChannels(String channelIDs) {
		// Tokens are appended to the existing list; an empty string adds a single empty channel
		// ID.
		this.splitString(channelIDs, ",", this.channelIDs);
	}

       // Assign column name values to the selectListObjectDescriptions list for output
        private void assignColumnValues() {

                // Assign the variables pulled in from the top rows
                int counter = 0;
                // Header names decide the column indices; a header absent from the list leaves its
                // index at the default. When both "Type" and "Dimensions" appear, the one later in
                // the list sets objectListStart.
                for (@SuppressWarnings("unused") String row : this.ObjectsList) {
                        if (this.ObjectsList.get(counter).equals("R/O")) {
                                this.paramRequired = counter;
                                this.requiredIndex = counter;
                        } else if (this.ObjectsList.get(counter).equals("Type")) {
                                this.objectListStart = counter + 1;
                                this.typeIndex = counter;
                        }
                        else if (this.ObjectsList.get(counter).equals("Source")) {
                                // With no "Source" header, objectListEnd stays 0 and no
                                // descriptions are copied.
                                this.objectListEnd = counter;
                                this.sourceIndex = counter;
                        }
                        else if (this.ObjectsList.get(counter).equals("Parameter")) {
                                this.parameterIndex = counter;
                        }
                        else if (this.ObjectsList.get(counter).equals("VOTranslation")) {
                                this.voTranslationIndex = counter;
                        }
                        else if (this.ObjectsList.get(counter).equals("VOParamType")) {
                                this.voParamTypeIndex = counter;
                        }
                        else if (this.ObjectsList.get(counter).equals("Dimensions")) {
                                this.objectListStart = counter + 1;
                        }
                        counter++;
                }

                // Now separate out all of the information into the correct columns
                this.cleanVector(this.SelectListObjectDescriptions, this.ObjectsListDescription, this.objectListStart, this.objectListEnd);

                // Local counter that shadows the public count field, which is left unchanged.
                int count = 0;
                for (@SuppressWarnings("unused") String listObject : SelectListObjectDescriptions) {
                                SelectListObjectDescriptionsSorted.add(count,SelectListObjectDescriptions.get(count)); 
                        count++;
                }
			
		// Natural String order, so uppercase names sort before lowercase ones.
		Collections.sort(SelectListObjectDescriptionsSorted);
        }

	// Function to put start and end times in the correct place in the structure
	public void assignTime(String time, String startEnd) {
		// Expects fixed positions, as in an ISO time "YYYY-MM-DDTHH:MM:SS": characters 0 to 9 are
		// the date with dashes turned into slashes, 11 to 12 the hour, 14 to 15 minutes and 17 to
		// 18 seconds. A string shorter than 19 characters throws StringIndexOutOfBoundsException;
		// any startEnd other than "start" or "end" does nothing.
		if (startEnd.equals("start")) {
			this.startTimeDate = time.substring(0,10);
			this.startTimeDate = this.startTimeDate.replace('-', '/');
			this.startTimeHour = time.substring(11,13);
			this.startTimeMin  = time.substring(14,16);
			this.startTimeSec  = time.substring(17,19);
		} else if (startEnd.equals("end")) {
			if (!(time.equals(null))) {
				this.endTimeDate = time.substring(0,10);
				this.endTimeDate = this.endTimeDate.replace('-', '/');
				this.endTimeHour = time.substring(11,13);
				this.endTimeMin  = time.substring(14,16);
				this.endTimeSec  = time.substring(17,19);
			}
		}
	}
	
	// Function to split strings into tokens and place into the given array list
	private void splitString(String splitString, String regex, Vector<String>wordVector) {
		String word[] = null;
		// The separator is a regular expression; trailing empty tokens are dropped by
		// String.split, while an empty input yields one empty token. Each token is trimmed and
		// appended, never replacing earlier entries.
		word = splitString.split(regex);	
		int counter = 0;
		while (counter < Array.getLength(word)) {
			wordVector.add(word[counter].trim());
			counter++;
		}
	}
	
	// Join the distinct entries of the vector into a comma-separated string
	private String removeRepitition(Vector<String> vector) {
	
		// Keeps first occurrences in their original order and joins them with ", ": A, A, B gives
		// "A, B". The first item goes in through the else branch with no separator; later items
		// are added only when no kept item equals them. An empty vector gives "".
		Vector<String> tempVector = new Vector<String>();
		int counter2 = 0;
		int count = 0;
		String temp = "";
		boolean contains = false;

		for (@SuppressWarnings("unused") String item : vector) {
			if (!(tempVector.size() == 0)) {
				contains = true;
				count = 0;
				for (@SuppressWarnings("unused") String tvItem : tempVector) {
					if (vector.get(counter2).equals(tempVector.get(count))){
						contains = false;
					}
					if (!(contains)) {
						break;
					}
					count++;
				}
			} else {
				tempVector.add(vector.get(counter2));
				temp = temp + vector.get(counter2);
			}
			if (contains) {
				tempVector.add(vector.get(counter2));
				temp = temp + ", " + vector.get(counter2);
			}
			counter2++;
		}
		return temp;
	}

	// Clean a vectors elements using the starting and ending indices of another string
	private void cleanVector(Vector<String> selectVector, Vector<String> original, int start , int end) {
		// Copies the half-open range from start up to but not including end; when start is not
		// below end, nothing is copied.
		for (int i = start; i < end; i++) { 
			selectVector.add(original.get(i));
		} 
	}

	// Function to clear everything but the ontology file
	public void clearAll() {
		// Resets the FromTextFields group and SelectedObjectNumParams; the Param group, the
		// ontology data, the channel data and the file-name vectors are kept.
		this.ParamFromTextFields.clear();
		this.ParamValueFromTextFields.clear();
		this.XMLTagFromTextFields.clear();
		this.SourceFromTextFields.clear();
		this.SectionFromTextFields.clear();
		this.ReqOptFromTextFields.clear();
		this.FiveOrNineFromTextFields.clear();
		this.SelectedObjectNumParams.clear();
	}

	// Function to clear everything in preparation for the next event
	public void clearToWrite() {
		// Resets the Param group only; the FromTextFields group and all other stored data are
		// kept.
		this.Param.clear();
		this.ParamValue.clear();
		this.XMLTag.clear();
		this.Source.clear();
		this.Section.clear();
		this.ReqOpt.clear();
		this.FiveOrNine.clear();
	}
}
