package annotator;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * The PrintVOEventTrace class prints a VOEvent for Annotator.
 */
public class PrintVOEventTrace {
	/**
	 * fileName is overwritten on every writeFile call.
	 */
	String fileName;	//name of file
	/**
	 * outputStream and fileToWrite are fields replaced on each call, so one instance must not
	 * write two files at once.
	 */
	PrintWriter outputStream = null;
	File fileToWrite = null;
	File directoryToWrite = null;
	int countSection = 0;
	boolean firstTime = true;
	
	/**
	 * This does the actual writing of the HEK VOEvent file.
     *
     * @param directory the directory in which to save the file.
     * @param obsChannel The observing channel of the instrument.
     * @param instrument The instrument, such as HMI, SDO, ...
     * @param objectSelected The index of the object selected by the user for help with the entry.
     * @param fileIndex The current index of the list of VOEvent files that have been created.
     * @param heartBeatFlag Set to true if this is being used as a heartbeat test.
     * @param testUpload Set to true if this is an upload to the test site.
     * @param metaEvent Set to true for writing HEK MetaEvent files.
     * @return This returns a value of 0 if the file was able to be written.
     */
    public int writeFile(String directory, ObjectsParamsStorage objectStore, String obsChannel, String meanWavel, String wavelUnit, String observatory, String instrument, int objectSelected, int fileIndex, boolean heartBeatFlag, boolean testUpload, boolean metaEvent) {
    
    	// countSection is a field reused by every loop in this method, and each loop resets it to
    	// 0 first.
    	countSection = 0;
    	// getUTCDate returns a shifted Date whose default-zone wall clock reads as UTC, so the
    	// formatter must use the default time zone. It is not the true instant.
    	Date currentDate = getUTCDate();
    	SimpleDateFormat currentDateFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss.SSS");
    	String currentDateString = currentDateFormat.format(currentDate);
    	
    	Calendar cal = Calendar.getInstance();
    	// The ten minutes are added before the offsets are read, so the offsets are those in force
    	// ten minutes from now. If a DST change falls inside that window, this still yields a UTC
    	// wall clock.
    	cal.add(Calendar.MINUTE, 10);
    	// This is the same UTC shift as getUTCDate. The result is formatted with the same pattern,
    	// so it is always ten minutes after currentDateString, give or take a DST change.
    	cal.add(Calendar.MILLISECOND, (-cal.get(Calendar.DST_OFFSET) - cal.get(Calendar.ZONE_OFFSET)));
    	// This value is the stop time and the expiry for heartbeat and test uploads.
    	String currentDatePlusTen = currentDateFormat.format(cal.getTime());
    	
    	if (metaEvent) {  // This is a MetaEvent
    		// fileIndex must be a valid index into metaEventFileName or helioFileName. An index
    		// out of range throws before any file is opened.
    		fileName = objectStore.metaEventFileName.get(fileIndex);
    	} else {  // This is an HEK file
    		fileName = objectStore.helioFileName.get(fileIndex);
    	}
        
		try{
			// Open directory
			directoryToWrite = new File(objectStore.directoryName);
			if (!directoryToWrite.isDirectory()) {  // Create directory if not exist
				// The result of mkdirs is ignored. If the directory can't be made, opening the
				// file throws, and the method returns -1.
				directoryToWrite.mkdirs();
			}
			
			// Make sure we have a new file
			fileToWrite = new File(fileName);
	        // createNewFile returns false if the file already exists, and that result is ignored.
	        // FileWriter then truncates the existing file, so an earlier file of the same name is
	        // overwritten.
	        fileToWrite.createNewFile();
			
	     	//Let's open output file 
 	        outputStream = new PrintWriter (new FileWriter(fileToWrite));
		}catch (Exception e){
			System.out.println("Can't open file:  " + fileToWrite);
    		return -1;
		}
	    
		outputStream.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		if (metaEvent) {  // This is a MetaEvent
			outputStream.println("<voe:VOEvent ivorn=\"ivo://helio-informatics.org/" + objectStore.metaEventIvornName.get(fileIndex) + "\" " +
					"\n\trole=\"observation\" version=\"1.1\" xmlns:voe=\"http://www.ivoa.net/xml/VOEvent/v1.1\"" + 
					"\n\txmlns:stc=\"http://www.ivoa.net/xml/STC/stc-v1.30.xsd\"" +
					"\n\txmlns:telrevia=\"http://www.telrevia.com/helio-informatics/telrevia-v1.0.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
					"\n\txmlns:crd=\"urn:nvo-coords\"" + 
					"\n\txsi:schemaLocation=\"http://www.ivoa.net/xml/VOEvent/v1.1 http://www.telrevia.com/helio-informatics/VOEvent-v1.1.xsd\">");
		} else {  // This is an HEK file
			outputStream.println("<voe:VOEvent ivorn=\"ivo://helio-informatics.org/" + objectStore.helioIvornName.get(fileIndex) + "\" " +
					"\n\trole=\"observation\" version=\"1.1\" xmlns:voe=\"http://www.ivoa.net/xml/VOEvent/v1.1\"" + 
					"\n\txmlns:stc=\"http://www.ivoa.net/xml/STC/stc-v1.30.xsd\"" +
					"\n\txmlns:telrevia=\"http://www.telrevia.com/helio-informatics/telrevia-v1.0.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
					"\n\txmlns:crd=\"urn:nvo-coords\"" + 
					"\n\txsi:schemaLocation=\"http://www.ivoa.net/xml/VOEvent/v1.1 http://www.telrevia.com/helio-informatics/VOEvent-v1.1.xsd\">");
		}
		
		outputStream.println("");
	    outputStream.println("<!--This is a VOEvent, generated from the annotation process. -->");
	    outputStream.println("");
	    
	    // TOP-LEVEL ELEMENTS
	    //
	    outputStream.println("	<Who>");
	    outputStream.println("		<!-- Data pertaining to curation -->");
	    outputStream.println("		<AuthorIVORN>Reserved for KB archivist: URL to suppl. info.</AuthorIVORN>");
	    outputStream.println("		<Author>");
	    // A heartbeat uses a fixed contact name instead of the user's name.
	    if (heartBeatFlag)
	    	outputStream.println("			<contactName>" + "Jordan Ellis" + "</contactName>");
	    else
	    	outputStream.println("			<contactName>" + escapeXml(objectStore.name) + "</contactName>");
	    outputStream.println("			<contactEmail>" + escapeXml(objectStore.email) + "</contactEmail>");
	    outputStream.println("			<contactPhone>" + escapeXml(objectStore.telephone) + "</contactPhone>");
	    outputStream.println("		</Author>");
        outputStream.println("		<Date>" + currentDateString + "</Date>");
        
        // Parameter Type 1:   who r-	element
        // Print all the who r- parameters in the order read from the XML Template
        countSection = 0;
        // Section, ReqOpt, XMLTag and Param/ParamValue are parallel lists indexed by countSection.
        // Each must be at least as long as Section, or get() throws IndexOutOfBoundsException.
        for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
        {
        	// A "who" row with ReqOpt "r" and XMLTag "-" becomes its own telrevia element. Rows keep
        	// the template order.
        	if ( (objectStore.Section.get(countSection).equals("who")) && 						
        			(objectStore.ReqOpt.get(countSection).equals("r")) &&
        			(objectStore.XMLTag.get(countSection).equals("-")) ) {
        		outputStream.println("		<telrevia:" + objectStore.Param.get(countSection) + ">" + escapeXml(objectStore.ParamValue.get(countSection)) + "</telrevia:" + objectStore.Param.get(countSection) + ">");
        	}
        	countSection++;
        	// The iterator is advanced only to end the loop. countSection is the index actually
        	// used, so the two must step together.
        	iter.next();
        }
		
		// Parameter Type 2:   who o-9	element
	    // Print all the who o-9 parameters in the order read from the XML Template
		countSection = 0;
    	// firstTime is a field shared by every loop, so it must be reset before each Group loop.
    	firstTime = true;
    	// The o-9 rows go into a "<eventType>_required" Group, and the o-5 rows below go into
    	// "_optional". The FiveOrNine list must be as long as Section.
    	for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
    	{
    		if ( (objectStore.Section.get(countSection).equals("who"))  &&					
    				(objectStore.ReqOpt.get(countSection).equals("o")) &&
    				(objectStore.XMLTag.get(countSection).equals("-")) &&
    				(objectStore.FiveOrNine.get(countSection).equals("9")) ) {
    			// The Group start tag is written only when the first matching row is found. A
    			// section with no matching rows therefore writes no empty Group.
    			if (firstTime) {  // write the first line
    		      	outputStream.println("");
    		      	outputStream.println("		<Group name=\"" + objectStore.eventType + "_required\">");
    		      	firstTime = false;
    		    }
    		  	outputStream.println("			<Param name=\"" + objectStore.Param.get(countSection) +
    		      			"\" value=\"" + escapeXml(objectStore.ParamValue.get(countSection)) + "\"/>");
    		}
    		countSection++;
    		iter.next();
    	}
    	// The Group is closed only if it was opened, so start and end tags always pair up.
    	if (! firstTime)  // write the last line
    		outputStream.println("		</Group>");
    	
    	// Parameter Type 3:   who o-5	element
	    // Print all the who o-5 parameters in the order read from the XML Template
		countSection = 0;
    	firstTime = true;
    	for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
    	{
    		if ( (objectStore.Section.get(countSection).equals("who"))  &&					
    				(objectStore.ReqOpt.get(countSection).equals("o")) &&
    				(objectStore.XMLTag.get(countSection).equals("-")) &&
    				(objectStore.FiveOrNine.get(countSection).equals("5")) ) {
    			if (firstTime) {  // write the first line
    		      	outputStream.println("");
    		      	outputStream.println("		<Group name=\"" + objectStore.eventType + "_optional\">");
    		      	firstTime = false;
    		    }
    		  	outputStream.println("			<Param name=\"" + objectStore.Param.get(countSection) +
    		      			"\" value=\"" + escapeXml(objectStore.ParamValue.get(countSection)) + "\"/>");
    		}
    		countSection++;
    		iter.next();
    	}
    	if (! firstTime)  // write the last line
    		outputStream.println("		</Group>");

    	outputStream.println("");
	    outputStream.println("	</Who>");
        outputStream.println("");
        outputStream.println("");

	    //
	    // TOP-LEVEL ELEMENTS
	    //
        outputStream.println("	<What>");
        outputStream.println("		<!-- Data pertaining to what was measured/observed. -->");
        outputStream.println("		<telrevia:OBSTITLE>" + escapeXml(objectStore.obsTitle) + "</telrevia:OBSTITLE>");

        // Parameter Type 1:   what r-	element
        // Print all the what r- parameters in the order read from the XML Template
        countSection = 0;
        for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
        {
        	if ( (objectStore.Section.get(countSection).equals("what")) && 						
        			(objectStore.ReqOpt.get(countSection).equals("r")) &&
        			(objectStore.XMLTag.get(countSection).equals("-")) ) {
        		outputStream.println("		<telrevia:" + objectStore.Param.get(countSection) + ">" + escapeXml(objectStore.ParamValue.get(countSection)) + "</telrevia:" + objectStore.Param.get(countSection) + ">");
        	}
        	countSection++;
        	iter.next();
        }
        
        // Parameter Type 2:   what o-9	element
        // Print all the what o-9 parameters in the order read from the XML Template
        countSection = 0;
    	firstTime = true;
    	for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
    	{
    		if ( (objectStore.Section.get(countSection).equals("what"))  &&					
    				(objectStore.ReqOpt.get(countSection).equals("o")) &&
    				(objectStore.XMLTag.get(countSection).equals("-")) &&
    				(objectStore.FiveOrNine.get(countSection).equals("9")) ) {
    			if (firstTime) {  // write the first line
    		      	outputStream.println("");
    		      	outputStream.println("		<Group name=\"" + objectStore.eventType + "_required\">");
    		      	firstTime = false;
    		    }
    		  	outputStream.println("			<Param name=\"" + objectStore.Param.get(countSection) +
    		      			"\" value=\"" + escapeXml(objectStore.ParamValue.get(countSection)) + "\"/>");
    		}
    		countSection++;
    		iter.next();
    	}
    	if (! firstTime)  // write the last line
    		outputStream.println("		</Group>");
    	
    	// Parameter Type 3:   what o-5	element
    	// Print all the what o-5 parameters in the order read from the XML Template
    	countSection = 0;
    	firstTime = true;
    	for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
    	{
    		if ( (objectStore.Section.get(countSection).equals("what"))  &&					
    				(objectStore.ReqOpt.get(countSection).equals("o")) &&
    				(objectStore.XMLTag.get(countSection).equals("-")) &&
    				(objectStore.FiveOrNine.get(countSection).equals("5")) ) {
    			if (firstTime) {  // write the first line
    		      	outputStream.println("");
    		      	outputStream.println("		<Group name=\"" + objectStore.eventType + "_optional\">");
    		      	firstTime = false;
    		    }
    		  	outputStream.println("			<Param name=\"" + objectStore.Param.get(countSection) +
    		      			"\" value=\"" + escapeXml(objectStore.ParamValue.get(countSection)) + "\"/>");
    		}
    		countSection++;
    		iter.next();
    	}
    	if (! firstTime)  // write the last line
    		outputStream.println("		</Group>");

    	outputStream.println("	</What>");
        outputStream.println("");
        outputStream.println("");

	    //
	    // TOP-LEVEL ELEMENTS
	    //
    	//
    	// Write out observation general info
    	//
	    outputStream.println("	<WhereWhen>");
	    outputStream.println("		<!-- Data pertaining to when and where something occured -->");
	    outputStream.println("		<ObsDataLocation xmlns=\"http://www.ivoa.net/xml/STC/stc-v1.30.xsd\">");
	    outputStream.println("			<ObservatoryLocation>");
	    outputStream.println("				<AstroCoordSystem>");
	    outputStream.println("				</AstroCoordSystem>");
	    outputStream.println("				<AstroCoords id=\"UTC-HPC-TOPO\" coord_system_id=\"UTC-HPC-TOPO\">");
	    outputStream.println("				</AstroCoords>");
	    outputStream.println("			</ObservatoryLocation>");
	    // The observatory, instrument, channel and wavelength arguments are written without
	    // escaping, so they must not contain XML markup characters.
	    outputStream.println("			<ObservationLocation id=\"" + observatory + "\">");
	    outputStream.println("				<AstroCoordSystem>");
	    outputStream.println("				</AstroCoordSystem>");
	    outputStream.println("				<AstroCoords coord_system_id=\"UTC-HPC-TOPO\">");
	    outputStream.println("				<Time>");
	    outputStream.println("					<TimeInstant>");
	    // Heartbeat and test uploads are stamped with the current UTC time rather than the stored
	    // event time, so they always describe "now".
	    if ( heartBeatFlag || testUpload )
	    	outputStream.println("						<ISOTime>" + currentDateString + "</ISOTime>");	
	    else
	    	outputStream.println("						<ISOTime>" + objectStore.startTimeString + "</ISOTime>");
	    outputStream.println("					</TimeInstant>");
	    outputStream.println("				</Time>");
	    outputStream.println("");
	    outputStream.println("				<Position2D unit=\"arcsec\">");
	    outputStream.println("					<Value2>");
	    outputStream.println("						<C1>" + objectStore.xCen + "</C1>");
	    outputStream.println("						<C2>" + objectStore.yCen + "</C2>");
	    outputStream.println("					</Value2>");
	    outputStream.println("					<Error2>");
	    outputStream.println("						<C1>" + objectStore.eventC1Error + "</C1>");
	    outputStream.println("						<C2>" + objectStore.eventC2Error + "</C2>");
	    outputStream.println("					</Error2>");
	    outputStream.println("				</Position2D>");
	    outputStream.println("			</AstroCoords>");
	    outputStream.println("				<AstroCoordArea coord_system_id=\"UTC-HPC-TOPO\">");
	    outputStream.println("					<TimeInterval>");
	    outputStream.println("						<StartTime>");
	    if ( heartBeatFlag || testUpload )
	    	outputStream.println("							<ISOTime>" + currentDateString + "</ISOTime>");	
	    else
	    	outputStream.println("							<ISOTime>" + objectStore.startTimeString + "</ISOTime>");
	    outputStream.println("						</StartTime>");
	    outputStream.println("						<StopTime>");
	    // For heartbeat and test uploads the stop time is now plus ten minutes, matching the
	    // expires value in Why.
	    if ( heartBeatFlag || testUpload )
	    	outputStream.println("							<ISOTime>" + currentDatePlusTen + "</ISOTime>");	
	    else
	    	outputStream.println("							<ISOTime>" + objectStore.endTimeString + "</ISOTime>");
	    outputStream.println("						</StopTime>");
	    outputStream.println("					</TimeInterval>");
	    outputStream.println("					<Box2>");
	    outputStream.println("						<Center>");
	    outputStream.println("							<C1>" + objectStore.boundBoxCenterX + "</C1>");
	    outputStream.println("							<C2>" + objectStore.boundBoxCenterY + "</C2>");
	    outputStream.println("						</Center>");
	    outputStream.println("						<Size>");
	    outputStream.println("							<C1>" + objectStore.boundBoxSizeX + "</C1>");
	    outputStream.println("							<C2>" + objectStore.boundBoxSizeY + "</C2>");
	    outputStream.println("						</Size>");
	    outputStream.println("					</Box2>");
	    outputStream.println("				</AstroCoordArea>");
	    outputStream.println("			</ObservationLocation>");
	    outputStream.println("		</ObsDataLocation>");
	    outputStream.println("");
	    
		// Parameter Type 1:   wherewhen r-	element
        // Print all the wherewhen r- parameters in the order read from the XML Template
        countSection = 0;
        for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
        {
        	if ( (objectStore.Section.get(countSection).equals("wherewhen")) && 						
        			(objectStore.ReqOpt.get(countSection).equals("r")) &&
        			(objectStore.XMLTag.get(countSection).equals("-")) ) {
        		outputStream.println("		<telrevia:" + objectStore.Param.get(countSection) + ">" + escapeXml(objectStore.ParamValue.get(countSection)) + "</telrevia:" + objectStore.Param.get(countSection) + ">");
        	}
        	countSection++;
        	iter.next();
        }

        // Parameter Type 2:   wherewhen o-9 element
        // Print all the wherewhen o-9 parameters in the order read from the XML Template
        countSection = 0;
    	firstTime = true;
    	for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
    	{
    		if ( (objectStore.Section.get(countSection).equals("wherewhen"))  &&					
    				(objectStore.ReqOpt.get(countSection).equals("o")) &&
    				(objectStore.XMLTag.get(countSection).equals("-")) &&
    				(objectStore.FiveOrNine.get(countSection).equals("9")) ) {
    			if (firstTime) {  // write the first line
    		      	outputStream.println("");
    		      	outputStream.println("		<Group name=\"" + objectStore.eventType + "_required\">");
    		      	firstTime = false;
    		    }
    		  	outputStream.println("			<Param name=\"" + objectStore.Param.get(countSection) +
    		      			"\" value=\"" + escapeXml(objectStore.ParamValue.get(countSection)) + "\"/>");
    		}
    		countSection++;
    		iter.next();
    	}
    	if (! firstTime)  // write the last line
    		outputStream.println("		</Group>");
    	
    	// Parameter Type 3:   wherewhen o-5 element
        // Print all the wherewhen o-5 parameters in the order read from the XML Template
        countSection = 0;
    	firstTime = true;
    	for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
    	{
    		if ( (objectStore.Section.get(countSection).equals("wherewhen"))  &&					
    				(objectStore.ReqOpt.get(countSection).equals("o")) &&
    				(objectStore.XMLTag.get(countSection).equals("-")) &&
    				(objectStore.FiveOrNine.get(countSection).equals("5")) ) {
    			if (firstTime) {  // write the first line
    		      	outputStream.println("");
    		      	outputStream.println("		<Group name=\"" + objectStore.eventType + "_optional\">");
    		      	firstTime = false;
    		    }
    		  	outputStream.println("			<Param name=\"" + objectStore.Param.get(countSection) +
    		      			"\" value=\"" + escapeXml(objectStore.ParamValue.get(countSection)) + "\"/>");
    		}
    		countSection++;
    		iter.next();
    	}
    	if (! firstTime)  // write the last line
    		outputStream.println("		</Group>");

        outputStream.println("	</WhereWhen>");
        outputStream.println("");

	    //
	    // TOP-LEVEL ELEMENTS
	    //
        outputStream.println("	<How>");
        outputStream.println("		<!-- Data pertaining to how the feature/event detection was performed -->");
        outputStream.println("");
        outputStream.println("		<telrevia:data>");
        outputStream.println("			<telrevia:OBS_ChannelID>" + obsChannel + "</telrevia:OBS_ChannelID>");
        outputStream.println("			<telrevia:OBS_Instrument>" + instrument + "</telrevia:OBS_Instrument>");
        outputStream.println("			<telrevia:OBS_MeanWavel>" + meanWavel + "</telrevia:OBS_MeanWavel>");
        outputStream.println("			<telrevia:OBS_WavelUnit>" + wavelUnit + "</telrevia:OBS_WavelUnit>");

        // Parameter Type 1:   how r- data	element
        // Print all the how r- data parameters in the order read from the XML Template
        countSection = 0;
        for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
        {
        	// Required "how" rows are split by the Source list: "data" rows go inside telrevia:data,
        	// and "method" rows go inside telrevia:method. Source must be as long as Section.
        	if ( (objectStore.Section.get(countSection).equals("how")) && 						
        			(objectStore.ReqOpt.get(countSection).equals("r")) &&
        			(objectStore.XMLTag.get(countSection).equals("-")) &&
        			(objectStore.Source.get(countSection).equals("data")) ) {
        		outputStream.println("			<telrevia:" + objectStore.Param.get(countSection) + ">" + escapeXml(objectStore.ParamValue.get(countSection)) + "</telrevia:" + objectStore.Param.get(countSection) + ">");
        	}
    		countSection++;
    		iter.next();
        }
        outputStream.println("		</telrevia:data>");
        outputStream.println("");
        outputStream.println("		<telrevia:method>");
        if (heartBeatFlag)
        	outputStream.println("			<telrevia:FRM_Name>" + "AnnotatorHeartBeatTest" + "</telrevia:FRM_Name>");
        else
        	outputStream.println("			<telrevia:FRM_Name>" + escapeXml(objectStore.userName) + "</telrevia:FRM_Name>");
        // helioFileDate is indexed by fileIndex, like the file and ivorn names, so the three lists
        // must stay aligned.
        outputStream.println("			<telrevia:FRM_DateRun>" + objectStore.helioFileDate.get(fileIndex) + "</telrevia:FRM_DateRun>");
        outputStream.println("			<telrevia:FRM_HumanFlag>" + objectStore.frmHumanFlag + "</telrevia:FRM_HumanFlag>");
        outputStream.println("			<telrevia:FRM_Institute>" + escapeXml(objectStore.institution) + "</telrevia:FRM_Institute>");
        outputStream.println("			<telrevia:FRM_Contact>Jordan Ellis</telrevia:FRM_Contact>");
        // MetaEvent files carry a fixed identifier. HEK files carry one built from annotatorMode.
        if (metaEvent)
        	outputStream.println("			<telrevia:FRM_Identifier>" + "MetaEventCreator" + "</telrevia:FRM_Identifier>");
        else
        	outputStream.println("			<telrevia:FRM_Identifier>Annotator-" + Annotator.RPT_VERSION + "-" + objectStore.annotatorMode + "</telrevia:FRM_Identifier>");
        outputStream.println("			<telrevia:FRM_ParamSet>n/a</telrevia:FRM_ParamSet>");
        
        // Parameter Type 2:   how r- method	element
        // Print all the how r- method parameters in the order read from the XML Template
        countSection = 0;
        for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
        {
        	if ( (objectStore.Section.get(countSection).equals("how")) && 						
        			(objectStore.ReqOpt.get(countSection).equals("r")) &&
        			(objectStore.XMLTag.get(countSection).equals("-")) &&
        			(objectStore.Source.get(countSection).equals("method")) ) {
        		outputStream.println("			<telrevia:" + objectStore.Param.get(countSection) + ">" + escapeXml(objectStore.ParamValue.get(countSection)) + "</telrevia:" + objectStore.Param.get(countSection) + ">");
        	}
    		countSection++;
    		iter.next();
        }
        
        outputStream.println("		</telrevia:method>");

        // Parameter Type 3:   how o-9	element
        // Print all the how o-9 parameters in the order read from the XML Template
        countSection = 0;
    	firstTime = true;
    	for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
    	{
    		if ( (objectStore.Section.get(countSection).equals("how"))  &&					
    				(objectStore.ReqOpt.get(countSection).equals("o")) &&
    				(objectStore.XMLTag.get(countSection).equals("-")) &&
    				(objectStore.FiveOrNine.get(countSection).equals("9")) ) {
    			if (firstTime) {  // write the first line
    		      	outputStream.println("");
    		      	outputStream.println("		<Group name=\"" + objectStore.eventType + "_required" + "\">");
    		      	firstTime = false;
    		    }
    		  	outputStream.println("			<Param name=\"" + objectStore.Param.get(countSection) +
    		      			"\" value=\"" + escapeXml(objectStore.ParamValue.get(countSection)) + "\"/>");
    		}
    		countSection++;
    		iter.next();
    	}
    	if (! firstTime)  // write the last line
    		outputStream.println("		</Group>");
    	
    	// Parameter Type 4:   how o-5	element
        // Print all the how o-5 parameters in the order read from the XML Template
        countSection = 0;
    	firstTime = true;
    	for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
    	{
    		if ( (objectStore.Section.get(countSection).equals("how"))  &&					
    				(objectStore.ReqOpt.get(countSection).equals("o")) &&
    				(objectStore.XMLTag.get(countSection).equals("-")) &&
    				(objectStore.FiveOrNine.get(countSection).equals("5")) ) {
    			if (firstTime) {  // write the first line
    		      	outputStream.println("");
    		      	outputStream.println("		<Group name=\"" + objectStore.eventType + "_optional" + "\">");
    		      	firstTime = false;
    		    }
    		  	outputStream.println("			<Param name=\"" + objectStore.Param.get(countSection) +
    		      			"\" value=\"" + escapeXml(objectStore.ParamValue.get(countSection)) + "\"/>");
    		}
    		countSection++;
    		iter.next();
    	}
    	if (! firstTime)  // write the last line
    		outputStream.println("		</Group>");

    	outputStream.println("	</How>");
        outputStream.println("");

	    //
	    // TOP-LEVEL ELEMENTS
	    //
	    if ( heartBeatFlag || testUpload ) {
	    	outputStream.println("	<Why expires=\"" + currentDatePlusTen + "\">");
	    } else {
		    // An empty ranking or expiration string leaves that attribute out, giving four
		    // possible Why start tags. objectSelected must index ranking, expirationDate and
		    // eventProbability. This holds even for heartbeats, because the Inference line below reads
		    // eventProbability in every case.
		    if (objectStore.ranking.get(objectSelected).equals("")) {  // Importance is blank
			    if (objectStore.expirationDate.get(objectSelected).equals("")) {  // Expires is blank
				    outputStream.println("	<Why>");
		    	}
		    	else {  // Expires is not blank
		    		outputStream.println("	<Why expires=\"" + objectStore.expirationDate.get(objectSelected) + "\">");
		    	}
		    }
		    else {  // Importance is not blank
			    if (objectStore.expirationDate.get(objectSelected).equals("")) {  // Expires is blank
				    outputStream.println("	<Why importance=\"" + objectStore.ranking.get(objectSelected) + "\">");
		    	}
		    	else {  // Expires is not blank
		    		outputStream.println("	<Why importance=\"" + objectStore.ranking.get(objectSelected) + "\" expires=\"" + objectStore.expirationDate.get(objectSelected) + "\">");
		    	}
		    }
	    }
	    outputStream.println("		<Inference probability=\"" + objectStore.eventProbability.get(objectSelected) + "\"/>");
	    outputStream.println("		<Concept>" + objectStore.eventType + "</Concept>");
	    outputStream.println("		<telrevia:EVENT_TYPE>" + objectStore.eventTypeInit + ": " + objectStore.eventType + "</telrevia:EVENT_TYPE>");
        
        // Parameter Type 1:   why r-	element
        // Print all the why r- parameters in the order read from the XML Template
        countSection = 0;
        for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
        {
        	if ( (objectStore.Section.get(countSection).equals("why")) && 						
        			(objectStore.ReqOpt.get(countSection).equals("r")) &&
        			(objectStore.XMLTag.get(countSection).equals("-")) ) {
        		outputStream.println("		<telrevia:" + objectStore.Param.get(countSection) + ">" + escapeXml(objectStore.ParamValue.get(countSection)) + "</telrevia:" + objectStore.Param.get(countSection) + ">");
        	}
    		countSection++;
    		iter.next();
        }
        
        // Parameter Type 2:   why o-9	element
        // Print all the why o-9 parameters in the order read from the XML Template
        countSection = 0;
    	firstTime = true;
    	for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
    	{
    		if ( (objectStore.Section.get(countSection).equals("why"))  &&					
    				(objectStore.ReqOpt.get(countSection).equals("o")) &&
    				(objectStore.XMLTag.get(countSection).equals("-")) &&
    				(objectStore.FiveOrNine.get(countSection).equals("9")) ) {
    			if (firstTime) {  // write the first line
    		      	outputStream.println("");
    		      	outputStream.println("		<Group name=\"" + objectStore.eventType + "_required" + "\">");
    		      	firstTime = false;
    		    }
    		  	outputStream.println("			<Param name=\"" + objectStore.Param.get(countSection) +
    		      			"\" value=\"" + escapeXml(objectStore.ParamValue.get(countSection)) + "\"/>");
    		}
    		countSection++;
    		iter.next();
    	}
    	if (! firstTime)  // write the last line
    		outputStream.println("		</Group>");
    	
    	// Parameter Type 3:   why o-5	element
        // Print all the why o-5 parameters in the order read from the XML Template
        countSection = 0;
    	firstTime = true;
    	for (Iterator iter =  objectStore.Section.iterator(); iter.hasNext();)
    	{
    		// Unlike the other o-5 loops, the XMLTag test is inside this block. An optional "why"
    		// row is accepted with either XMLTag "-" or "Inference probability".
    		if ( (objectStore.Section.get(countSection).equals("why"))  &&					
    				(objectStore.ReqOpt.get(countSection).equals("o")) &&
    				(objectStore.FiveOrNine.get(countSection).equals("5")) ) {
    			if ( (objectStore.XMLTag.get(countSection).equals("-")) ||
        				(objectStore.XMLTag.get(countSection).equals("Inference probability")) ) {  // Inference Probability is put in the FIELDS
    				if (firstTime) {  // write the first line
    			      	outputStream.println("");
    			      	outputStream.println("		<Group name=\"" + objectStore.eventType + "_optional" + "\">");
    			      	firstTime = false;
    			    }
    			  	outputStream.println("			<Param name=\"" + objectStore.Param.get(countSection) +
    			      			"\" value=\"" + escapeXml(objectStore.ParamValue.get(countSection)) + "\"/>");
    			}
    		}
    		countSection++;
    		iter.next();
    	}
    	if (! firstTime)  // write the last line
    		outputStream.println("		</Group>");

    	outputStream.println("");
        // Newlines become spaces, so the description stays on one line of the file.
        outputStream.println("		<Description>" + escapeXml(objectStore.description.replace('\n', ' ')) + "</Description>");
        outputStream.println("	</Why>");
        outputStream.println("");

	    //
	    // TOP-LEVEL ELEMENTS
	    //
        outputStream.println("	<Citations>");
        // The citation text is compared with the empty string. A null citations field is not equal
        // to "", so it is written as "null".
        if (!"".equals(objectStore.citations))  // Only write if user has linked to a previous entry.
        	outputStream.println("		<EventIVORN cite=\"followup\">"	+ escapeXml(objectStore.citations) + "</EventIVORN>");
        
        // Write references to all the AR and CH files (if a Meta-Event) or write references to all the JP files (if an HCR file)
        if (metaEvent) {  // This is a MetaEvent
        	// This local countSection shadows the field of the same name within this block.
        	int countSection = 0;
        	for (Iterator iter =  objectStore.helioIvornName.iterator(); iter.hasNext();)
        	{
        		// The first two characters of each helio ivorn are taken as the event type, so
        		// every name must be at least two characters long, or substring throws. Only
        		// ivorns whose prefix equals eventTypeInit are listed as members.
        		if (objectStore.eventTypeInit.equals(objectStore.helioIvornName.get(countSection).substring(0,2)))  // Event Type matches (ie,  JP: with JP: or CH: with CH:)
        			outputStream.println("		<Reference name=\"Edge\" type=\"has_member\" uri=\"ivo://helio-informatics.org/" + objectStore.helioIvornName.get(countSection) + "\"/>");
        		iter.next();
        		countSection++;
        	}
        } else {  // This is an HEK file
        	int countSection = 0;
        	boolean metaEventWritten = false;
        	for (Iterator iter =  objectStore.helioIvornName.iterator(); iter.hasNext();)
        	{
        		// The file being written does not cite itself. Every other HEK entry is referenced
        		// by its two-character type prefix.
        		if (countSection != fileIndex)  // Only write references for the OTHER HCR entries (not the current one)
        			outputStream.println("		<Reference type=\"ivorn\" uri=\"ivo://helio-informatics.org/" + objectStore.helioIvornName.get(countSection) + "\" " + "name=\"" + objectStore.helioIvornName.get(countSection).substring(0,2) + ":  HER Entry" + "\"/>");
        		// When uploadHCR is set, sotIvornName is read at the same index as helioIvornName,
        		// so it must be at least as long.
        		if (objectStore.uploadHCR)  	// only write out if we are writing an HCR
        			outputStream.println("		<Reference type=\"ivorn\" uri=\"ivo://sot.telrevia.com/" + objectStore.sotIvornName.get(countSection) + "\" " + "name=\"Coverage Entry" + "\"/>");
        		
        		if (metaEventWritten == false) {  // Only check until a matching MetaEvent ivorn name has been found
        			int countSection2 = 0;
        			// Verify that a MetaEvent file name is associated with this HCR ivorn name
                	for (Iterator iter2 =  objectStore.metaEventIvornName.iterator(); iter2.hasNext();)
                	{
                		if (objectStore.eventTypeInit.equals(objectStore.metaEventIvornName.get(countSection2).substring(0,2)))  { // Event Type matches (ie,  JP: with JP: or CH: with CH:)
                			metaEventWritten = true;  // Only set this flag if a MetaEvent file name is associated with this HCR ivorn name
                		}
                		countSection2++;
                		iter2.next();
                		
                	}
        		}
        		iter.next();
        		countSection++;
        	}
        }
        
        // The movie URI is built from the service URL, the file name and ".mov", with no escaping.
        if (objectStore.avcMode)  // Only write if user is uploading the vertex coordinates to AVC
        	outputStream.println("		<Reference type=\"movie\" uri=\"" + objectStore.movieServiceURL + objectStore.movieServiceFileName + ".mov\" name=\"Movie" + "\"/>");
        
        outputStream.println("	</Citations>");
        outputStream.println("");

        // Parameter Type 1:  Reference uri
        // Print all the Reference urls in the order read from the XML Template. User will not have control over this.
        countSection = 0;
        // This loop walks XMLTag rather than Section, so Param and ParamValue must be as long as
        // XMLTag. Its values are written without escaping.
        for (Iterator iter =  objectStore.XMLTag.iterator(); iter.hasNext();)
    	{
    		if ( (objectStore.XMLTag.get(countSection).equals("Reference uri")) ) {
    			outputStream.println("	<Reference name=\"" + objectStore.Param.get(countSection) + "\" uri=\"" + objectStore.ParamValue.get(countSection) + "\"/>");
    		}
    		iter.next();
    		countSection++;
    	}
        
        // Place a line to tell parsing program that the event is over
        outputStream.println("	<Reference name=\"" + "FRM_URL" + "\" uri=\"n/a" + "\"/>");
    	outputStream.println("");

    	// The stream is closed only on this path. An exception thrown while writing leaves it
    	// open.
    	outputStream.println("</voe:VOEvent>");
		outputStream.println("");
        outputStream.close();
        
        System.out.println("\nFile Written:  " + fileToWrite + "\n");
    	// 0 means the whole document was written. PrintWriter does not throw on write errors, so a
    	// failed write still returns 0.
    	return 0;
    }
    
    
    
    /**
	 * This does the actual writing of the SOT VOEvent file.
     *
     * @param directory the directory in which to save the file.
     * @param objectStore This is where all the data is stored for the XML file.
     * @param obsChannel The observing channel of the instrument.
     * @param telescope The telescope, such as SDO, SOHO, ...
     * @param observatory The observatory, such as JSOC, ...
     * @param instrument The instrument, such as HMI, AIA, ...
     * @param objectSelected The index of the object selected by the user for help with the entry.
     * @param fileIndex The current index of the list of VOEvent files that have been created.
     */
	public int writeSOTFile(String directory, ObjectsParamsStorage objectStore, String obsChannel, String telescope, String observatory, String instrument, int objectSelected, int fileIndex) {
    
    // This local fileName shadows the field. fileIndex must index sotFileName, sotIvornName and
    // sotFileDate alike.
    String fileName = objectStore.sotFileName.get(fileIndex);
    
	try{
			// Open directory
			directoryToWrite = new File(objectStore.directoryName);
			if (!directoryToWrite.isDirectory()) {  // Create directory if not exist
				directoryToWrite.mkdirs();
			}
			
			// Make sure we have a new file
			fileToWrite = new File(fileName);
	        fileToWrite.createNewFile();
			
	     	//Let's open output file 
 	        outputStream = new PrintWriter (new FileWriter(fileToWrite));
		}catch (Exception e){
			System.out.println("Can't open file:  " + fileToWrite);
    		return -1;
		}
	    
		outputStream.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		// The SOT document uses the default VOEvent namespace and the sot ivorn prefix, unlike the
		// HEK form above.
		outputStream.println("<VOEvent\n\trole=\"observation\"\n\tivorn=\"ivo://sot.lmsal.com/" + objectStore.sotIvornName.get(fileIndex) + "\"" + 
				"\n\tversion=\"1.11\"\n\txmlns=\"http://www.ivoa.net/xml/VOEvent/v1.11\"" + 
				"\n\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
				"\n\txmlns:telrevia=\"http://sot.telrevia.com/telrevia\"" +
				"\n\txmlns:crd=\"urn:nvo-coords\"" + 
				"\n\txsi:schemaLocation=\"http://www.ivoa.net/internal/IVOA/IvoaVOEvent/VOEvent-v1.0.xsd\">");
		
		outputStream.println("");
	    outputStream.println("<!--This is a VOEvent, generated from the annotation process. -->");
	    outputStream.println("");
	    outputStream.println("    <Who>");
	    outputStream.println("        <!-- Data pertaining to curation: observer, telescope, instrument, planner, tohbans, ... -->");
	    outputStream.println("        <Date>" + objectStore.sotFileDate.get(fileIndex) + "</Date>    <!-- UTC Time VOEvent was generated. -->");
	    outputStream.println("        <PublisherID>" + objectStore.publisherId + "</PublisherID>");
	    outputStream.println("");
	    outputStream.println("        <Contact>");
	    outputStream.println("            <Name>" + escapeXml(objectStore.name) + "</Name>");
	    outputStream.println("            <Institution>" + escapeXml(objectStore.institution) + "</Institution>");
	    outputStream.println("            <Communication>");
	    outputStream.println("                <Uri>" + escapeXml(objectStore.uri) + "</Uri>");
	    outputStream.println("                <AddressLine>" + escapeXml(objectStore.address) + "</AddressLine>");
	    outputStream.println("                <Telephone>" + escapeXml(objectStore.telephone) + "</Telephone>");
	    outputStream.println("                <Email>" + escapeXml(objectStore.email) + "</Email>");
	    outputStream.println("            </Communication>");
	    outputStream.println("        </Contact>");
	    outputStream.println("");
	    outputStream.println("        <telrevia:Telescope>" + telescope + "</telrevia:Telescope>");
	    outputStream.println("        <telrevia:Instrument>" + instrument + "</telrevia:Instrument>");
	    outputStream.println("        <telrevia:Tohbans></telrevia:Tohbans>");
	    outputStream.println("        <telrevia:ChiefPlanner></telrevia:ChiefPlanner>");
	    outputStream.println("        <telrevia:ChiefObserver></telrevia:ChiefObserver>");
	    outputStream.println("    </Who>");
	    outputStream.println("");
	    outputStream.println("");
	    outputStream.println("    <What>");
	    outputStream.println("        <!-- Data pertaining to what was observed, measured, ...   Some of these tags might move into Who section. -->");
	    outputStream.println("        <telrevia:obsId></telrevia:obsId>");
	    outputStream.println("        <telrevia:OBS_NUM></telrevia:OBS_NUM>");
	    outputStream.println("        <telrevia:JOP_ID></telrevia:JOP_ID>");
	    outputStream.println("        <telrevia:JOP></telrevia:JOP>");
	    outputStream.println("        <telrevia:JOIN_SB></telrevia:JOIN_SB>        <!-- S=SOT, X=XRT, E=EIS, SX=SOT+XRT, EX=EIS+XRT -->");
	    outputStream.println("        <telrevia:OBSTITLE>" + escapeXml(objectStore.obsTitle) + "</telrevia:OBSTITLE>");
	    outputStream.println("        <telrevia:SCI_OBJ></telrevia:SCI_OBJ>		<!--  Scientific objectives -->");
	    outputStream.println("        <telrevia:SCI_OBS>" + escapeXml(objectStore.objects) + "</telrevia:SCI_OBS>				<!-- Objects being observed -->");
	    outputStream.println("        <telrevia:NOAA_NUM></telrevia:NOAA_NUM>");
	    outputStream.println("        <telrevia:TARGET></telrevia:TARGET>");
	    outputStream.println("        <telrevia:slotNumber></telrevia:slotNumber>");
	    outputStream.println("    </What>");
	    outputStream.println("");
	    outputStream.println("");
	    outputStream.println("    <WhereWhen>");
	    outputStream.println("        <!-- Space and Time Coordinates. -->");
	    outputStream.println("        <ObservatoryLocation ID =\"" + observatory + "\"/>");
	    outputStream.println("");
	    outputStream.println("        <ObservationLocation>");
	    outputStream.println("            <telrevia:xCen>" + objectStore.xCen + "</telrevia:xCen>    <!-- xcen and ycen from FITS -->");
	    outputStream.println("            <telrevia:yCen>" + objectStore.yCen + "</telrevia:yCen>");
	    outputStream.println("            <crd:AstroCoords coord_system_id=\"UTC-HPC-TOPO\">");
	    outputStream.println("                <crd:Time>");
	    
	    // A "start,end" interval becomes "startZ  endZ". For example, "T1,T2" turns into "T1Z  T2"
	    // after the replace and trim, then gets a final "Z". A value with no comma gets only the
	    // trailing Z.
	    String notQuiteGoodTime = (objectStore.timeInterval.replace(",", "Z  ")).trim();
	    String goodTime = notQuiteGoodTime + "Z";
	    outputStream.println("                    <crd:TimeInterval>" + goodTime + "</crd:TimeInterval>    <!-- start and end time of each observation -->");
	    outputStream.println("                </crd:Time>");
	    outputStream.println("            </crd:AstroCoords>");
	    outputStream.println("        </ObservationLocation>");
	    outputStream.println("    </WhereWhen>");
	    outputStream.println("");
	    outputStream.println("");
	    // Here importance and expires are always written, even when they are empty strings.
	    outputStream.println("    <Why importance=\"" + objectStore.ranking.get(objectSelected) + "\" " + "expires=\"" + objectStore.expirationDate.get(objectSelected) + "\">");
	    outputStream.println("        <!-- Why was observation performed.  Initial scientific assessment, hypothesized mechanisms, classifications, ... -->");
	    outputStream.println("         <Concept>");
	    outputStream.println("            <telrevia:Goal></telrevia:Goal>");
	    outputStream.println("            <telrevia:Purpose></telrevia:Purpose>");
	    outputStream.println("         </Concept>");
	    // The description is trimmed only for this test. When it is blank, the Description element
	    // is left out entirely.
	    if (!objectStore.description.trim().equals("")) {  // Only write if there is a description
		    outputStream.println("");
		    outputStream.println("         <Description>");
		    outputStream.println("				" + escapeXml(objectStore.description.replace('\n', ' ')));
		    outputStream.println("         </Description>");
	    }
	    outputStream.println("    </Why>");
	    outputStream.println("");
	    outputStream.println("	<Citations>");
	    if (!"".equals(objectStore.citations))  // Only write if user has linked to a previous entry.
        	outputStream.println("		<EventIVORN cite=\"followup\">"	+ escapeXml(objectStore.citations) + "</EventIVORN>");
	    // The movie reference is always written, even when the name and URI are empty.
	    outputStream.println("		<Reference type=\"" + "text.html" + "\" name=\"" + escapeXml(objectStore.movieName) + "\" uri=\"" + escapeXml(objectStore.movieUri) + "\"/>");
	    
	    // Write references to all the AR and CH files
	    int countSection = 0;
    	// Each helio ivorn is paired with the sotIvornName at the same index, so sotIvornName must
    	// be at least as long as helioIvornName. Each helio ivorn needs at least two characters
    	// for substring.
    	for (Iterator iter =  objectStore.helioIvornName.iterator(); iter.hasNext();)
    	{
    			outputStream.println("		<Reference type=\"ivorn\" uri=\"ivo://helio-informatics.org/" + objectStore.helioIvornName.get(countSection) + "\" " + "name=\"" + objectStore.helioIvornName.get(countSection).substring(0,2) + ":  HER Entry" + "\"/>");
    			outputStream.println("		<Reference type=\"ivorn\" uri=\"ivo://sot.telrevia.com/" + objectStore.sotIvornName.get(countSection) + "\" " + "name=\"Coverage Entry" + "\"/>");
    		iter.next();
    		countSection++;
    	}
    	
	    outputStream.println("	</Citations>");
	    // Place a line to tell parsing program that the event is over
        outputStream.println("	<Reference name=\"" + "FRM_URL" + "\" uri=\"n/a" + "\"/>");
    	outputStream.println("");
	    outputStream.println("</VOEvent>");
		outputStream.println("");
        
	    // As in writeFile, write errors are not detected, and the method returns 0 after closing.
	    outputStream.close();
	    System.out.println("\nFile Written " + fileToWrite + "\n");
	    return 0;
	
	}
    
    
    /**
	 * Get the current time in UTC.
     *
     * @return A Date object of the current time in UTC.
     */
    private Date getUTCDate() {
    	// Subtracting the zone and DST offsets moves local wall time to UTC wall time. For
    	// example, in a zone at UTC-5 with no DST, ZONE_OFFSET is -18000000 ms, so 18000000 ms (5
    	// hours) is added: 07:00 local becomes 12:00.
    	Calendar cal = Calendar.getInstance();
    	// The offsets are read from the same Calendar, so they match the instant being shifted.
    	cal.add(Calendar.MILLISECOND, (-cal.get(Calendar.DST_OFFSET) - cal.get(Calendar.ZONE_OFFSET)));
    	return cal.getTime();
    }
    
    
    /**
	 * Encode text for use as XML element content or attribute value.
     *
     * @param value The value to encode.
     * @return The encoded text.
     */
    private static String escapeXml(Object value) {
    	// String.valueOf turns null into "null" and calls toString on any other object, so any
    	// field can be passed in.
    	String text = String.valueOf(value);
    	// The builder starts at the input length, because the output is never shorter.
    	StringBuilder sb = new StringBuilder(text.length());
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		// These five characters are all that XML requires to be escaped in content and in
    		// quoted attributes. Every other character, including control characters, is copied
    		// unchanged. For example, a<"b"> becomes a&lt;&quot;b&quot;&gt;.
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&apos;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
}
