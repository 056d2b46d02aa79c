/*
 * Writes event records as XML files, with all content read from an ObjectsParamsStorage. writeFile
 * builds the annotation event, or a meta-event when asked, and writeSOTFile builds a coverage
 * record. Each method opens a PrintWriter in the shared fields and prints a fixed
 * Who/What/WhereWhen/How/Why/Citations skeleton. writeFile also fills that skeleton with rows
 * chosen from the storage's parallel parameter lists. Each method then closes the writer and
 * returns 0, or returns -1 if the file could not be opened. getUTCDate supplies the current time
 * shifted to UTC wall-clock, and xmlEscape encodes most free-text values.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PrintVOEventTrace {
	/**
	 * Path of the event file being written, taken from the storage's name lists at fileNumber and
	 * used as given.
	 */
	String fileName;
	/**
	 * Writer for the file currently being written; both write methods assign it, print through it
	 * and close it before returning.
	 */
	PrintWriter		 outputStream = null;
	File fileToWrite = null;
	File directoryToWrite = null;
	/**
	 * Index shared by every row loop; each loop resets it to 0 so it stays in step with the
	 * parallel lists.
	 */
	int countSection = 0;
	/**
	 * Set true before each group loop and cleared when the loop prints its opening Group tag, so a
	 * Group element is only written, and later closed, when at least one row matched.
	 */
	boolean firstTime = true;

	public PrintVOEventTrace() {;}

	/**
	 * Returns 0 once the file is written and closed, or -1 if the file cannot be opened. With
	 * metaEvent true it writes the meta-event record, named and identified from the metaEvent lists.
	 * Otherwise it writes the regular event at fileNumber. Per-event values such as ranking,
	 * expiration and probability are read at index i, not fileNumber, so both indexes must be
	 * valid for their lists.
	 */
	public int  	writeFile(String outputDirectory, ObjectsParamsStorage voEventFileStorage,
								String anotChannelID, String anotMeanWavel, String anotWavelUnit,
								String VoIDAdr, String submitAnotInstr,
								int i, int fileNumber, boolean testMode, boolean avcCurrent, boolean metaEvent) {

		// Both write methods reassign these shared fields, so one instance should write only one
		// file at a time.
		countSection = 0;
		Date utcStartDate = null;
		utcStartDate = getUTCDate();

		// SimpleDateFormat is not thread safe, so must be created each time a new writefile is done.
		SimpleDateFormat utcStartDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		String utcStartDateString = utcStartDateFormat.format(utcStartDate);

		// End time is ten minutes from now, in UTC.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 10);
		// Calendar.getInstance() holds local time, so subtracting the zone and daylight offsets
		// makes the local-zone formatter print UTC wall-clock. For example, with a +1 h zone and
		// +1 h daylight offset, a local 14:10 is moved back 7200000 ms and prints as 12:10. The
		// ten minutes are added before the shift, so the end is always ten minutes after the start
		// string.
		cal.add(Calendar.MILLISECOND, -cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		String utcEndDateString = sdf.format(cal.getTime());

		// metaEvent is true if we're creating the optional metaEvent record.
		if (metaEvent == true)
			fileName = voEventFileStorage.metaEventFileName.get(fileNumber);
		else
			fileName = voEventFileStorage.helioFileName.get(fileNumber);

		try {
			// The directory is only created here and is not joined to fileName. Any directory part
			// must already be inside the stored file name.
			directoryToWrite = new File(voEventFileStorage.directoryName);
			if (!directoryToWrite.isDirectory()) {
				directoryToWrite.mkdirs();
			}
			fileToWrite = new File(fileName);  // Create the file
			// createNewFile does nothing if the file exists, and FileWriter then truncates it, so
			// an existing file is overwritten. Any exception in this block skips all writing and
			// returns -1.
			fileToWrite.createNewFile();
			outputStream = new PrintWriter(new FileWriter(fileToWrite));
		} catch(Exception e) {
			System.out.println("Can't open file:  "+ fileToWrite);
			return -1;
		}

		outputStream.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
     	// The root ivorn comes from metaEventIvornName for a meta-event and from helioIvornName
     	// otherwise, both at fileNumber. The namespace declarations are the same in both branches.
     	if (metaEvent == true)
			outputStream.println("<voe:VOEvent ivorn=\"ivo://helio-informatics.org/" + voEventFileStorage.metaEventIvornName.get(fileNumber) + "\" "		 +
	 			"\n	role=\"observation\" version=\"1.1\" xmlns:voe=\"http://www.ivoa.net/xml/VOEvent/v1.1\"" +
				"\n	xmlns:stc=\"http://www.ivoa.net/xml/STC/stc-v1.30.xsd\"" +
				"\n	xmlns:telrevia=\"http://www.telrevia.com/helio-informatics/telrevia-v1.0.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
				"\n	xmlns:crd=\"urn:nvo-coords\"" +
				"\n	xsi:schemaLocation=\"http://www.ivoa.net/xml/VOEvent/v1.1 http://www.telrevia.com/helio-informatics/VOEvent-v1.1.xsd\">");      
     	else
			outputStream.println("<voe:VOEvent ivorn=\"ivo://helio-informatics.org/" + voEventFileStorage.helioIvornName.get(fileNumber) + "\" "		 +
									"\n	role=\"observation\" version=\"1.1\" xmlns:voe=\"http://www.ivoa.net/xml/VOEvent/v1.1\"" +
     								"\n	xmlns:stc=\"http://www.ivoa.net/xml/STC/stc-v1.30.xsd\"" +
	                                "\n	xmlns:telrevia=\"http://www.telrevia.com/helio-informatics/telrevia-v1.0.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
	                                "\n	xmlns:crd=\"urn:nvo-coords\"" +
	                                "\n	xsi:schemaLocation=\"http://www.ivoa.net/xml/VOEvent/v1.1 http://www.telrevia.com/helio-informatics/VOEvent-v1.1.xsd\">");

        outputStream.println("");
		outputStream.println("<!--This is a VOEvent, generated from the annotation process. -->");
		outputStream.println("");
		outputStream.println("	<Who>");
		outputStream.println("		<!-- Data pertaining to curation -->");
		outputStream.println("		<AuthorIVORN>Reserved for KB archivist: URL to suppl. info.</AuthorIVORN>");
		outputStream.println("		<Author>");
		// In test mode a fixed contact name replaces the stored name, but email and phone still
		// come from storage.
		if (testMode == false)
			outputStream.println("			<contactName>" + xmlEscape(voEventFileStorage.name) + "</contactName>");
		else
			outputStream.println("			<contactName>Alex Sample</contactName>");
		outputStream.println("			<contactEmail>" + xmlEscape(voEventFileStorage.email) + "</contactEmail>");
		outputStream.println("			<contactPhone>" + xmlEscape(voEventFileStorage.telephone) + "</contactPhone>");
		outputStream.println("		</Author>");
		// The record date is always the current UTC time, even outside test mode.
		outputStream.println("		<Date>" + utcStartDateString + "</Date>");
		countSection = 0;
		// Section, ReqOpt, XMLTag, Param and ParamValue are parallel lists walked by the shared
		// countSection index. Every list read in these loops must be at least as long as Section.
		// The same holds for FiveOrNine and Source where they are read. Required rows with XMLTag
		// "-" become bare telrevia elements named by Param. Param is used unescaped as the element
		// name.
		for (String section : voEventFileStorage.Section) {
			// Required who rows with tag "-" become namespace-prefixed elements inside Who,
			// written before any Group.
			if ((voEventFileStorage.Section.get(countSection).equals("who")) && (voEventFileStorage.ReqOpt.get(countSection).equals("r")) && (voEventFileStorage.XMLTag.get(countSection).equals("-"))) {
				outputStream.println("		<telrevia:" + voEventFileStorage.Param.get(countSection) + ">" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "</telrevia:" + voEventFileStorage.Param.get(countSection) + ">");
			}
			countSection++;
		}
		countSection = 0;
		firstTime = true;
		// Optional rows coded "9" go into a group named eventType plus "_required", and optional
		// rows coded "5" go into one named eventType plus "_optional". For example, the rows
		// (who,o,-,9,A) and (who,o,-,5,B) produce a _required group holding A and then an
		// _optional group holding B. Optional rows with any other code are not written.
		for (String section : voEventFileStorage.Section) {
			if ((voEventFileStorage.Section.get(countSection).equals("who")) && (voEventFileStorage.ReqOpt.get(countSection).equals("o"))&& (voEventFileStorage.XMLTag.get(countSection).equals("-"))&& (voEventFileStorage.FiveOrNine.get(countSection).equals("9"))) {
				if (firstTime) {
					outputStream.println("");
					outputStream.println("		<Group name=\"" + voEventFileStorage.eventType + "_required\">");
					firstTime = false;
				}
				outputStream.println("			<Param name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" value=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
		// A closing tag is written only if the loop opened the group, so no empty Group appears.
		if (firstTime == false)
			outputStream.println("		</Group>");
		countSection = 0;
		firstTime = true;
		for (String section : voEventFileStorage.Section) {
			if ((voEventFileStorage.Section.get(countSection).equals("who")) && (voEventFileStorage.ReqOpt.get(countSection).equals("o"))&& (voEventFileStorage.XMLTag.get(countSection).equals("-"))&& (voEventFileStorage.FiveOrNine.get(countSection).equals("5"))) {
				if (firstTime) {
					outputStream.println("");
					outputStream.println("		<Group name=\"" + voEventFileStorage.eventType + "_optional\">");
					firstTime = false;
				}
				outputStream.println("			<Param name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" value=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
		if (firstTime == false)
			outputStream.println("		</Group>");
		outputStream.println("");
		outputStream.println("	</Who>");
		outputStream.println("");
		outputStream.println("");
		outputStream.println("	<What>");
		outputStream.println("		<!-- Data pertaining to what was measured/observed. -->");
        // The observation title is written before the what rows and is always present, even when
        // empty.
        outputStream.println("		<telrevia:OBSTITLE>" + xmlEscape(voEventFileStorage.obsTitle) + "</telrevia:OBSTITLE>");
		countSection = 0;
		for (String section : voEventFileStorage.Section) {
			if ((voEventFileStorage.Section.get(countSection).equals("what")) && (voEventFileStorage.ReqOpt.get(countSection).equals("r")) && (voEventFileStorage.XMLTag.get(countSection).equals("-"))) {
				outputStream.println("		<telrevia:" + voEventFileStorage.Param.get(countSection) + ">" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "</telrevia:" + voEventFileStorage.Param.get(countSection) + ">");
			}
			countSection++;
		}
		countSection = 0;
		firstTime = true;
		for (String section : voEventFileStorage.Section) {
			if ((voEventFileStorage.Section.get(countSection).equals("what")) && (voEventFileStorage.ReqOpt.get(countSection).equals("o"))&& (voEventFileStorage.XMLTag.get(countSection).equals("-"))&& (voEventFileStorage.FiveOrNine.get(countSection).equals("9"))) {
				if (firstTime) {
					outputStream.println("");
					outputStream.println("		<Group name=\"" + voEventFileStorage.eventType + "_required\">");
					firstTime = false;
				}
				outputStream.println("			<Param name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" value=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
		if (firstTime == false)
			outputStream.println("		</Group>");
		countSection = 0;
		firstTime = true;
		for (String section : voEventFileStorage.Section) {
			if ((voEventFileStorage.Section.get(countSection).equals("what")) && (voEventFileStorage.ReqOpt.get(countSection).equals("o"))&& (voEventFileStorage.XMLTag.get(countSection).equals("-"))&& (voEventFileStorage.FiveOrNine.get(countSection).equals("5"))) {
				if (firstTime) {
					outputStream.println("");
					outputStream.println("		<Group name=\"" + voEventFileStorage.eventType + "_optional\">");
					firstTime = false;
				}
				outputStream.println("			<Param name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" value=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
		if (firstTime == false)
			outputStream.println("		</Group>");
		outputStream.println("	</What>");
		outputStream.println("");
		outputStream.println("");
		outputStream.println("	<WhereWhen>");
		outputStream.println("\t\t<!-- Data pertaining to when and where something occured -->");
		outputStream.println("		<ObsDataLocation xmlns=\"http://www.ivoa.net/xml/STC/stc-v1.30.xsd\">");
		outputStream.println("			<ObservatoryLocation>");
		outputStream.println("				<AstroCoordSystem>");
		outputStream.println("				</AstroCoordSystem>");
		outputStream.println("				<AstroCoords id=\"UTC-HPC-TOPO\" coord_system_id=\"UTC-HPC-TOPO\">");
		outputStream.println("				</AstroCoords>");
		outputStream.println("			</ObservatoryLocation>");
		// VoIDAdr is inserted without xmlEscape, so it must not hold quotes, ampersands or angle
		// brackets.
		outputStream.println("			<ObservationLocation id=\""	+ VoIDAdr + "\">");
		outputStream.println("				<AstroCoordSystem>");
		outputStream.println("				</AstroCoordSystem>");
		outputStream.println("				<AstroCoords coord_system_id=\"UTC-HPC-TOPO\">");
		outputStream.println("				<Time>");
		outputStream.println("					<TimeInstant>");
		// Outside test and avcCurrent mode the stored start and end strings are written as given.
		// In either of those modes, the current UTC time and that time plus ten minutes are used
		// instead. The same choice is repeated for TimeInstant, StartTime and StopTime.
		if ((testMode == false) && (avcCurrent == false))
			outputStream.println("						<ISOTime>" + voEventFileStorage.startTimeString + "</ISOTime>");
		else
				outputStream.println("						<ISOTime>" + utcStartDateString + "</ISOTime>");
		outputStream.println("					</TimeInstant>");
		outputStream.println("				</Time>");
		outputStream.println("");
		outputStream.println("				<Position2D unit=\"arcsec\">");
		outputStream.println("					<Value2>");
		// Centre, error and bounding-box values are printed by string concatenation with no
		// escaping or number formatting.
		outputStream.println("						<C1>" + voEventFileStorage.xCen + "</C1>");
		outputStream.println("						<C2>" + voEventFileStorage.yCen + "</C2>");
		outputStream.println("					</Value2>");
		outputStream.println("					<Error2>");
		outputStream.println("						<C1>" + voEventFileStorage.eventC1Error + "</C1>");
		outputStream.println("						<C2>" + voEventFileStorage.eventC2Error + "</C2>");
		outputStream.println("					</Error2>");
		outputStream.println("				</Position2D>");
		outputStream.println("			</AstroCoords>");
		outputStream.println("				<AstroCoordArea coord_system_id=\"UTC-HPC-TOPO\">");
		outputStream.println("					<TimeInterval>");
		outputStream.println("						<StartTime>");
		if ((testMode == false) && (avcCurrent == false))
			outputStream.println("							<ISOTime>" + voEventFileStorage.startTimeString + "</ISOTime>");
		else
				outputStream.println("							<ISOTime>" + utcStartDateString + "</ISOTime>");
		outputStream.println("						</StartTime>");
		outputStream.println("						<StopTime>");
		if ((testMode == false) && (avcCurrent == false))
			outputStream.println("							<ISOTime>" + voEventFileStorage.endTimeString + "</ISOTime>");
		else
				outputStream.println("							<ISOTime>" + utcEndDateString + "</ISOTime>");
		outputStream.println("						</StopTime>");
		outputStream.println("					</TimeInterval>");
		outputStream.println("					<Box2>");
		outputStream.println("						<Center>");
		outputStream.println("							<C1>" + voEventFileStorage.boundBoxCenterX + "</C1>");
		outputStream.println("							<C2>" + voEventFileStorage.boundBoxCenterY + "</C2>");
		outputStream.println("						</Center>");
		outputStream.println("						<Size>");
		outputStream.println("							<C1>" + voEventFileStorage.boundBoxSizeX + "</C1>");
		outputStream.println("							<C2>" + voEventFileStorage.boundBoxSizeY + "</C2>");
		outputStream.println("						</Size>");
		outputStream.println("					</Box2>");
		outputStream.println("				</AstroCoordArea>");
		outputStream.println("			</ObservationLocation>");
		outputStream.println("		</ObsDataLocation>");
		outputStream.println("");
		countSection = 0;
		for (String section : voEventFileStorage.Section) {
			// Required wherewhen rows come after ObsDataLocation and before the wherewhen groups.
			if ((voEventFileStorage.Section.get(countSection).equals("wherewhen")) && (voEventFileStorage.ReqOpt.get(countSection).equals("r")) && (voEventFileStorage.XMLTag.get(countSection).equals("-"))) {
				outputStream.println("		<telrevia:" + voEventFileStorage.Param.get(countSection) + ">" +  xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "</telrevia:" + voEventFileStorage.Param.get(countSection) + ">");
			}
			countSection++;
		}
		countSection = 0;
		firstTime = true;
		for (String section : voEventFileStorage.Section) {
			if ((voEventFileStorage.Section.get(countSection).equals("wherewhen")) && (voEventFileStorage.ReqOpt.get(countSection).equals("o"))&& (voEventFileStorage.XMLTag.get(countSection).equals("-"))&& (voEventFileStorage.FiveOrNine.get(countSection).equals("9"))) {
				if (firstTime) {
					outputStream.println("");
					outputStream.println("		<Group name=\"" + voEventFileStorage.eventType + "_required\">");
					firstTime = false;
				}
				outputStream.println("			<Param name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" value=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
		if (firstTime == false)
			outputStream.println("		</Group>");
		countSection = 0;
		firstTime = true;
		for (String section : voEventFileStorage.Section) {
			if ((voEventFileStorage.Section.get(countSection).equals("wherewhen")) && (voEventFileStorage.ReqOpt.get(countSection).equals("o"))&& (voEventFileStorage.XMLTag.get(countSection).equals("-"))&& (voEventFileStorage.FiveOrNine.get(countSection).equals("5"))) {
				if (firstTime) {
					outputStream.println("");
					outputStream.println("		<Group name=\"" + voEventFileStorage.eventType + "_optional\">");
					firstTime = false;
				}
				outputStream.println("			<Param name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" value=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
		if (firstTime == false)
			outputStream.println("		</Group>");
		outputStream.println("	</WhereWhen>");
		outputStream.println("");
		outputStream.println("	<How>");
	    outputStream.println("		<!-- Data pertaining to how the feature/event detection was performed -->");
        outputStream.println("");
		outputStream.println("		<telrevia:data>");
		// The four channel and instrument arguments are written without escaping.
		outputStream.println("			<telrevia:OBS_ChannelID>" + anotChannelID + "</telrevia:OBS_ChannelID>");
		outputStream.println("			<telrevia:OBS_Instrument>" + submitAnotInstr + "</telrevia:OBS_Instrument>");
		outputStream.println("			<telrevia:OBS_MeanWavel>" + anotMeanWavel + "</telrevia:OBS_MeanWavel>");
		outputStream.println("			<telrevia:OBS_WavelUnit>" + anotWavelUnit + "</telrevia:OBS_WavelUnit>");
		countSection = 0;
		for (String section : voEventFileStorage.Section) {
			// The how section is split by Source. Rows with "data" go inside telrevia:data, and rows
			// with "method" go inside telrevia:method further down.
			if ((voEventFileStorage.Section.get(countSection).equals("how")) && (voEventFileStorage.ReqOpt.get(countSection).equals("r")) &&  (voEventFileStorage.XMLTag.get(countSection).equals("-"))&& (voEventFileStorage.Source.get(countSection).equals("data"))) {
				outputStream.println("			<telrevia:" + voEventFileStorage.Param.get(countSection) + ">" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "</telrevia:" + voEventFileStorage.Param.get(countSection) + ">");
			}
			countSection++;
		}
		outputStream.println("		</telrevia:data>");
		outputStream.println("");
		outputStream.println("		<telrevia:method>");
		if (testMode == false)
			outputStream.println("			<telrevia:FRM_Name>" + xmlEscape(voEventFileStorage.userName) + "</telrevia:FRM_Name>");
		else
			outputStream.println("			<telrevia:FRM_Name>AnnotatorHeartBeatTest</telrevia:FRM_Name>");
		// FRM_DateRun is read from helioFileDate at fileNumber even for a meta-event, so that list
		// needs the index in both modes.
		outputStream.println("			<telrevia:FRM_DateRun>" + voEventFileStorage.helioFileDate.get(fileNumber) + "</telrevia:FRM_DateRun>");
		outputStream.println("			<telrevia:FRM_HumanFlag>" + voEventFileStorage.frmHumanFlag + "</telrevia:FRM_HumanFlag>");
		outputStream.println("			<telrevia:FRM_Institute>" + xmlEscape(voEventFileStorage.institution) + "</telrevia:FRM_Institute>");
		outputStream.println("			<telrevia:FRM_Contact>Alex Sample</telrevia:FRM_Contact>");
		// A meta-event gets a fixed identifier. A regular event joins the value returned by
		// jVersion.getBuildId() and the storage's annotatorMode with hyphens.
		if (metaEvent == true)
			outputStream.println("			<telrevia:FRM_Identifier>MetaEventCreator" + "</telrevia:FRM_Identifier>");
		else
			outputStream.println("			<telrevia:FRM_Identifier>Annotator" + "-" + jVersion.getBuildId() + "-" + voEventFileStorage.annotatorMode  + "</telrevia:FRM_Identifier>");
		outputStream.println("			<telrevia:FRM_ParamSet>n/a</telrevia:FRM_ParamSet>");
		countSection = 0;
		for (String section : voEventFileStorage.Section) {
			// Required how rows whose Source is "method" land inside the method element, after the
			// fixed FRM_ fields.
			if ((voEventFileStorage.Section.get(countSection).equals("how")) && (voEventFileStorage.ReqOpt.get(countSection).equals("r")) &&  (voEventFileStorage.XMLTag.get(countSection).equals("-")) && (voEventFileStorage.Source.get(countSection).equals("method"))) {
				outputStream.println("			<telrevia:" + voEventFileStorage.Param.get(countSection) + ">" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "</telrevia:" + voEventFileStorage.Param.get(countSection) + ">");
			}
			countSection++;
		}
		outputStream.println("		</telrevia:method>");
		countSection = 0;
		firstTime = true;
		for (String section : voEventFileStorage.Section) {
			// The how groups are printed after the method element closes, so they are siblings of
			// the data and method elements.
			if ((voEventFileStorage.Section.get(countSection).equals("how")) && (voEventFileStorage.ReqOpt.get(countSection).equals("o"))&& (voEventFileStorage.XMLTag.get(countSection).equals("-"))&& (voEventFileStorage.FiveOrNine.get(countSection).equals("9"))) {
				if (firstTime) {
					outputStream.println("");
					outputStream.println("		<Group name=\"" + voEventFileStorage.eventType + "_required\">");
					firstTime = false;
				}
				outputStream.println("			<Param name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" value=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
		if (firstTime == false)
			outputStream.println("		</Group>");
		countSection = 0;
		firstTime = true;
		for (String section : voEventFileStorage.Section) {
			if ((voEventFileStorage.Section.get(countSection).equals("how")) && (voEventFileStorage.ReqOpt.get(countSection).equals("o"))&& (voEventFileStorage.XMLTag.get(countSection).equals("-"))&& (voEventFileStorage.FiveOrNine.get(countSection).equals("5"))) {
				if (firstTime) {
					outputStream.println("");
					outputStream.println("		<Group name=\"" + voEventFileStorage.eventType + "_optional\">");
					firstTime = false;
				}
				outputStream.println("			<Param name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" value=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
		if (firstTime == false)
			outputStream.println("		</Group>");
		outputStream.println("	</How>");
		outputStream.println("");
		// The trailing else pairs with the outer test-mode check. In normal mode the attributes
		// depend on which of ranking and expirationDate at i are empty strings. For example, a
		// ranking of "3" and an empty expiry give importance="3" only. In test or avcCurrent mode
		// those lists are not read, and expires is set to the computed end time.
		if ((testMode == false) && (avcCurrent == false))
			if (voEventFileStorage.ranking.get(i).equals(""))
				if (voEventFileStorage.expirationDate.get(i).equals(""))
					outputStream.println("	<Why>");
				else
					outputStream.println("	<Why expires=\"" + voEventFileStorage.expirationDate.get(i) + "\">");
			else if (voEventFileStorage.expirationDate.get(i).equals(""))
				outputStream.println("	<Why importance=\"" + (voEventFileStorage.ranking.get(i)) + "\">");
			else
				outputStream.println("	<Why importance=\"" + (voEventFileStorage.ranking.get(i)) + "\" expires=\"" + voEventFileStorage.expirationDate.get(i) + "\">");
			 else
				 outputStream.println("	<Why expires=\"" + utcEndDateString + "\">");
		// eventProbability is read at i in every mode, so i must be valid for that list even when
		// ranking and expiration are skipped.
		outputStream.println("		<Inference probability=\"" + voEventFileStorage.eventProbability.get(i) + "\"/>");
        outputStream.println("\t\t<Concept>" + voEventFileStorage.eventType + "</Concept>");
        // The event type element joins eventTypeInit and eventType with a colon and a space.
        outputStream.println("\t\t<telrevia:EVENT_TYPE>" + voEventFileStorage.eventTypeInit + ": " + voEventFileStorage.eventType + "</telrevia:EVENT_TYPE>");
		countSection = 0;
		for (String section : voEventFileStorage.Section) {
			if ((voEventFileStorage.Section.get(countSection).equals("why")) && (voEventFileStorage.ReqOpt.get(countSection).equals("r")) && (voEventFileStorage.XMLTag.get(countSection).equals("-"))) {
				outputStream.println("\t\t<telrevia:" + voEventFileStorage.Param.get(countSection) + ">" +  xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "</telrevia:" + voEventFileStorage.Param.get(countSection) + ">");
			}
			countSection++;
		}
		countSection = 0;
		firstTime = true;
		for (String section : voEventFileStorage.Section) {
			if ((voEventFileStorage.Section.get(countSection).equals("why")) && (voEventFileStorage.ReqOpt.get(countSection).equals("o"))&& (voEventFileStorage.XMLTag.get(countSection).equals("-"))&& (voEventFileStorage.FiveOrNine.get(countSection).equals("9"))) {
				if (firstTime) {
					outputStream.println("");
					outputStream.println("		<Group name=\"" + voEventFileStorage.eventType + "_required\">");
					firstTime = false;
				}
				 outputStream.println("\t\t\t<Param name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" value=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
		if (firstTime == false) {
		    outputStream.println("		</Group>");
		}
		countSection = 0;
		firstTime = true;
		for (String section : voEventFileStorage.Section) {
			// The why optional group also accepts rows whose XMLTag is "Inference probability",
			// besides "-". No other section does this.
			if ((voEventFileStorage.Section.get(countSection).equals("why")) && (voEventFileStorage.ReqOpt.get(countSection).equals("o"))&& (voEventFileStorage.FiveOrNine.get(countSection).equals("5")) && ((voEventFileStorage.XMLTag.get(countSection).equals("-")) || ((voEventFileStorage.XMLTag.get(countSection).equals("Inference probability"))))) {
				if (firstTime) {
					outputStream.println("");
			 	 	outputStream.println("\t\t<Group name=\"" + voEventFileStorage.eventType + "_optional\">");
					firstTime = false;
				}
				outputStream.println("\t\t\t<Param name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" value=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
		if (firstTime == false) {
			outputStream.println("		</Group>");
		}

		outputStream.println("");
        // Newlines in the description become spaces so the text stays on one line. Carriage
        // returns are left as they are.
        outputStream.println("		<Description>" + xmlEscape(voEventFileStorage.description.replace('\n', ' ')) + "</Description>");
		outputStream.println("	</Why>");
		outputStream.println("");

		outputStream.println("	<Citations>");
		// Add EventIVORN if present.
		if(voEventFileStorage.citations != "")
		    outputStream.println("		<EventIVORN cite=\"followup\">" + xmlEscape(voEventFileStorage.citations) +"</EventIVORN>");

		// A meta-event cites as has_member every helio ivorn whose first two characters equal
		// eventTypeInit. Each name must have at least two characters, or substring throws
		// StringIndexOutOfBoundsException.
		if (metaEvent == true)
		{
			int helioIvornCount = 0;
			for (String currentIvorn : voEventFileStorage.helioIvornName) {
				if (voEventFileStorage.eventTypeInit.equals(voEventFileStorage.helioIvornName.get(helioIvornCount).substring(0, 2)))
					outputStream.println("		<Reference name=\"Edge\" type=\"has_member\" uri=\"ivo://helio-informatics.org/" + voEventFileStorage.helioIvornName.get(helioIvornCount) + "\"/>");
				helioIvornCount++;
			}
		}
		else
		{
			int helioIvornCount = 0;
			int foundMetaEvent = 0;
			for (String currentIvorn : voEventFileStorage.helioIvornName) {
				// A regular event cites every other helio ivorn, skipping its own index
				// fileNumber, and names each one by its first two characters.
				if (helioIvornCount != fileNumber)
					outputStream.println("		<Reference type=\"ivorn\" uri=\"ivo://helio-informatics.org/" + voEventFileStorage.helioIvornName.get(helioIvornCount) + "\" " + "name=\"" + voEventFileStorage.helioIvornName.get(helioIvornCount).substring(0, 2) + ":  HER Entry\"/>");
				// When uploadHCR is set, a coverage reference is written for every index,
				// including fileNumber. sotIvornName must then be at least as long as
				// helioIvornName.
				if (voEventFileStorage.uploadHCR == true)
                    outputStream.println("		<Reference type=\"ivorn\" uri=\"ivo://sot.telrevia.com/" + voEventFileStorage.sotIvornName.get(helioIvornCount) + "\" " + "name=\"Coverage Entry\"/>");

                // Check whether a meta-event of this event type already exists.
				if (foundMetaEvent == 0) {
					 // The meta-event scan runs again for each helio entry until one meta ivorn
					 // prefix matches eventTypeInit. After that, foundMetaEvent is 1 and the scan
					 // is skipped.
					 int metaIvornCount = 0;
	                 for (String currentMetaIvorn : voEventFileStorage.metaEventIvornName) {
		                 if (voEventFileStorage.eventTypeInit.equals(voEventFileStorage.metaEventIvornName.get(metaIvornCount).substring(0, 2)))
						       foundMetaEvent = 1;
						 metaIvornCount++;
	                 }
				}
	             helioIvornCount++;
            }
		}

		// Add reference to the movie file.
		if (voEventFileStorage.avcMode == true)
			outputStream.println("		<Reference type=\"movie\" uri=\"" + voEventFileStorage.movieServiceURL + voEventFileStorage.movieServiceFileName + ".mov\" name=\"Movie\"/>");

		outputStream.println("	</Citations>");
		outputStream.println("");

		countSection = 0;
		// Rows tagged "Reference uri" from any section become top-level references after
		// Citations. Their Param gives the name and their ParamValue gives the uri, both escaped.
		for (String XMLTag : voEventFileStorage.XMLTag) {
			if ((voEventFileStorage.XMLTag.get(countSection).equals("Reference uri"))) {
				outputStream.println("	<Reference name=\"" + xmlEscape(voEventFileStorage.Param.get(countSection)) + "\" uri=\"" + xmlEscape(voEventFileStorage.ParamValue.get(countSection)) + "\"/>");
			}
			countSection++;
		}
        // A fixed FRM_URL reference is always written last, before the root element closes.
        outputStream.println("	<Reference name=\"FRM_URL\" uri=\"n/a\"/>");
		outputStream.println("");
		outputStream.println("</voe:VOEvent>");
		outputStream.println("");

  		// Close the file.
		outputStream.close();

	    System.out.println("\nFile Written:  " + fileToWrite + "\n");

		return 0;
	}

	 /*-----------------------------------------------------------------------------
	 *
	 *  Write SOT Coverage file.
	 *
	 *-----------------------------------------------------------------------------*/
	 public int  	writeSOTFile(String outputDirectory, ObjectsParamsStorage voEventFileStorage,
								String fullPathofFile, String TelescopeID,
								String VoIDAdr, String Instrument,
								int i, int fileNumber) {
				// The coverage file name, ivorn and date are all read at fileNumber from the sot
				// lists. Ranking and expiration are read at i.
				String fileToWriteString = voEventFileStorage.sotFileName.get(fileNumber);
				try {
					 directoryToWrite = new File(voEventFileStorage.directoryName);
					 if (!directoryToWrite.isDirectory()) {
						 directoryToWrite.mkdirs();
					 }
					 fileToWrite = new File(fileToWriteString);  // Create the file
					 fileToWrite.createNewFile();
					 outputStream = new PrintWriter(new FileWriter(fileToWrite));
		     	} catch(Exception e) {
			     		System.out.println("Can't open file:  "+ fileToWrite);
			     		return -1;
		     	}

        outputStream.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
	        // The root element here has no prefix and declares a default namespace, unlike
	        // writeFile's prefixed root.
	        outputStream.println("<VOEvent" +
								"\n	role=\"observation\"" +
	     						"\n	ivorn=\"ivo://sot.telrevia.com/" + voEventFileStorage.sotIvornName.get(fileNumber) + "\"" +
								"\n	version=\"1.11\"" +
	     						"\n	xmlns=\"http://www.ivoa.net/xml/VOEvent/v1.11\"" +
                                "\n	xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
								"\n	xmlns:telrevia=\"http://sot.telrevia.com/telrevia\"" +
								"\n	xmlns:crd=\"urn:nvo-coords\"" +
								"\n	xsi:schemaLocation=\"http://www.ivoa.net/internal/IVOA/IvoaVOEvent/VOEvent-v1.0.xsd\">");
        outputStream.println("");
		outputStream.println("<!--This is a VOEvent, generated from the annotation process. -->");
		outputStream.println("");
		outputStream.println("    <Who>");
		outputStream.println("        <!-- Data pertaining to curation: observer, telescope, instrument, planner, tohbans, ... -->");
		// The record date is the stored sotFileDate, not the current time as in writeFile.
		outputStream.println("        <Date>" + voEventFileStorage.sotFileDate.get(fileNumber) + "</Date>    <!-- UTC Time VOEvent was generated. -->");
		outputStream.println("        <PublisherID>" + xmlEscape(voEventFileStorage.publisherId) + "</PublisherID>");
		outputStream.println("");
		outputStream.println("        <Contact>");
		outputStream.println("            <Name>" + xmlEscape(voEventFileStorage.name) + "</Name>");
		outputStream.println("            <Institution>" + xmlEscape(voEventFileStorage.institution) + "</Institution>");
		outputStream.println("            <Communication>");
		outputStream.println("                <Uri>" + xmlEscape(voEventFileStorage.uri) + "</Uri>");
		outputStream.println("                <AddressLine>" + xmlEscape(voEventFileStorage.address) + "</AddressLine>");
		outputStream.println("                <Telephone>" + xmlEscape(voEventFileStorage.telephone) + "</Telephone>");
		outputStream.println("                <Email>" + xmlEscape(voEventFileStorage.email) + "</Email>");
		outputStream.println("            </Communication>");
		outputStream.println("        </Contact>");
		outputStream.println("");
		// Telescope and instrument arguments are written without escaping.
		outputStream.println("        <telrevia:Telescope>" + TelescopeID + "</telrevia:Telescope>");
		outputStream.println("        <telrevia:Instrument>" + Instrument + "</telrevia:Instrument>");
		outputStream.println("        <telrevia:Tohbans></telrevia:Tohbans>");
		outputStream.println("        <telrevia:ChiefPlanner></telrevia:ChiefPlanner>");
		outputStream.println("        <telrevia:ChiefObserver></telrevia:ChiefObserver>");
		outputStream.println("    </Who>");
		outputStream.println("");
		outputStream.println("");
		outputStream.println("    <What>");
		outputStream.println("        <!-- Data pertaining to what was observed, measured, ...   Some of these tags might move into Who section. -->");
		// These elements are always written empty as placeholders.
		outputStream.println("        <telrevia:obsId></telrevia:obsId>");
		outputStream.println("        <telrevia:OBS_NUM></telrevia:OBS_NUM>");
		outputStream.println("        <telrevia:JOP_ID></telrevia:JOP_ID>");
		outputStream.println("        <telrevia:JOP></telrevia:JOP>");
		outputStream.println("        <telrevia:JOIN_SB></telrevia:JOIN_SB>        <!-- S=SOT, X=XRT, E=EIS, SX=SOT+XRT, EX=EIS+XRT -->");
	    outputStream.println("        <telrevia:OBSTITLE>" + xmlEscape(voEventFileStorage.obsTitle) + "</telrevia:OBSTITLE>");
		outputStream.println("        <telrevia:SCI_OBJ></telrevia:SCI_OBJ>		<!--  Scientific objectives -->");
	    outputStream.println("        <telrevia:SCI_OBS>" + xmlEscape(voEventFileStorage.objects) + "</telrevia:SCI_OBS>				<!-- Objects being observed -->");
		outputStream.println("        <telrevia:NOAA_NUM></telrevia:NOAA_NUM>");
		outputStream.println("        <telrevia:TARGET></telrevia:TARGET>");
		outputStream.println("        <telrevia:slotNumber></telrevia:slotNumber>");
		outputStream.println("    </What>");
		outputStream.println("");
		outputStream.println("");
		outputStream.println("    <WhereWhen>");
		outputStream.println("        <!-- Space and Time Coordinates. -->");
		outputStream.println("        <ObservatoryLocation ID =\"" + VoIDAdr +"\"/>");
		outputStream.println("");
		outputStream.println("        <ObservationLocation>");
		outputStream.println("            <telrevia:xCen>" + voEventFileStorage.xCen + "</telrevia:xCen>    <!-- xcen and ycen from FITS -->");
		outputStream.println("            <telrevia:yCen>" + voEventFileStorage.yCen + "</telrevia:yCen>");
		outputStream.println("            <crd:AstroCoords coord_system_id=\"UTC-HPC-TOPO\">");
		outputStream.println("                <crd:Time>");
		// Each comma in timeInterval becomes "Z" plus two spaces, and a final "Z" is added after
		// trimming. For example, "T1,T2" becomes "T1Z  T2Z", while a value with no comma just gets
		// one trailing "Z".
		outputStream.println("                    <crd:TimeInterval>" + voEventFileStorage.timeInterval.replace(",", "Z  ").trim()  + "Z" + "</crd:TimeInterval>    <!-- start and end time of each observation -->");
		outputStream.println("                </crd:Time>");
		outputStream.println("            </crd:AstroCoords>");
		outputStream.println("        </ObservationLocation>");
		outputStream.println("    </WhereWhen>");
		outputStream.println("");
		outputStream.println("");
		// Unlike writeFile, both attributes are always written, and they are empty when ranking or
		// expirationDate at i is an empty string.
		outputStream.println("    <Why importance=\"" + voEventFileStorage.ranking.get(i) + "\"" +
							" expires=\"" + voEventFileStorage.expirationDate.get(i) + "\">");
		outputStream.println("        <!-- Why was observation performed.  Initial scientific assessment, hypothesized mechanisms, classifications, ... -->");
	     outputStream.println("         <Concept>");
	     outputStream.println("            <telrevia:Goal></telrevia:Goal>");
	     outputStream.println("            <telrevia:Purpose></telrevia:Purpose>");
	     outputStream.println("         </Concept>");
		// A description that is blank after trimming produces no Description element at all.
		if (voEventFileStorage.description.trim().equals(""))
		{
		}
		 else
		 {
		     outputStream.println("");
	         outputStream.println("         <Description>");
	         outputStream.println("				" + xmlEscape(voEventFileStorage.description.replace('\n', ' ')));
	         outputStream.println("         </Description>");
		 }
		outputStream.println("    </Why>");
		outputStream.println("");
	    outputStream.println("	<Citations>");
		// Add EventIVORN if present.
	    if(voEventFileStorage.citations != "")
	        outputStream.println("		<EventIVORN cite=\"followup\">" + xmlEscape(voEventFileStorage.citations) +"</EventIVORN>");
	    // The movie reference is always written, with name and uri escaped even when empty.
	    outputStream.println("		<Reference type=\"text.html\" name=\"" + xmlEscape(voEventFileStorage.movieName)  + "\" uri=\"" + xmlEscape(voEventFileStorage.movieUri)  + "\"/>");
		int helioIvornCount = 0;
		// Every helio ivorn, including the one at fileNumber, gets a reference, each paired with
		// the coverage ivorn at the same index. sotIvornName must be at least as long as
		// helioIvornName, and each helio name needs at least two characters.
		for (String currentIvorn : voEventFileStorage.helioIvornName) {
				outputStream.println("		<Reference type=\"ivorn\" uri=\"ivo://helio-informatics.org/" + voEventFileStorage.helioIvornName.get(helioIvornCount) + "\" " + "name=\"" + voEventFileStorage.helioIvornName.get(helioIvornCount).substring(0, 2) + ":  HER Entry\"/>");
			   outputStream.println("		<Reference type=\"ivorn\" uri=\"ivo://sot.telrevia.com/" + voEventFileStorage.sotIvornName.get(helioIvornCount) + "\" " + "name=\"Coverage Entry\"/>");
			   helioIvornCount++;
	     }
	     outputStream.println("	</Citations>");
         // This reference sits after Citations closes, directly under the root element.
         outputStream.println("	<Reference name=\"FRM_URL\" uri=\"n/a\"/>");
		outputStream.println("");
		outputStream.println("</VOEvent>");
		outputStream.println("");

  		// Close the file.
		outputStream.close();

	    System.out.println("\nFile Written " + fileToWrite + "\n");

        return 0;
	}

	/*-----------------------------------------------------------------------------
	 *
	 *  Get UTC time.
	 *
	 *-----------------------------------------------------------------------------*/
	private Date getUTCDate() {
	   // Shifts the current instant back by the zone and daylight offsets, so a formatter in the
	   // local zone prints UTC wall-clock. For example, at +2 h in total, a local 09:00 prints as
	   // 07:00. The returned Date is not a true UTC instant and should only be formatted in the
	   // local zone.
	   Calendar cal = Calendar.getInstance();
	   cal.add(Calendar.MILLISECOND, -cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));
	   return cal.getTime();
	}

	/*-----------------------------------------------------------------------------
	 *
	 *  Encode a value as XML character data.
	 *
	 *-----------------------------------------------------------------------------*/
	private static String xmlEscape(Object value) {
		// String.valueOf turns null into the text "null". The ampersand is replaced first so the
		// entities added afterwards are not escaped again. For example, a<b & "c" becomes a&lt;b
		// &amp; &quot;c&quot;. Replacing "&" last would turn "&lt;" into "&amp;lt;".
		String text = String.valueOf(value);
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
