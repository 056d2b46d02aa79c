/*
 * Builds and runs a Swing form that collects solar event metadata, writes VOEvent XML files for
 * each chosen object and channel, and uploads them with an image or movie through PodClient. main
 * parses command-line options into the shared static ObjectsParamsStorage and then schedules
 * createAndShowGUI, whose constructor prunes unmatched channels and lays out the panel. The
 * Register Event handler validates the fields, waits for the movie file to stop changing, checks
 * the images and calls uploadEvents. uploadEvents copies the fields into the store, names and
 * writes the files, logs in and uploads. With -heartbeat the constructor runs uploadEvents at once
 * with no visible window, and exitGracefully reports status before ending the JVM.
 */
package annotator;

import com.telrevia.pod.client.PodClient;
import com.telrevia.pod.client.implementation.PodClientImplementation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.MaskFormatter;

/**
 * Panel used as the frame's content pane. Its state lives in instance fields plus the static
 * objectsStore and command-line flags, which the button handlers and uploadEvents all read and
 * change.
 */
public class Annotator extends JPanel {

	static String version = "1.1.001";
	/**
	 * Set by main from -heartbeat, -cadence, -testupload, -backupdesignate, -userid, -moviecadence
	 * and -moviedirectory. They are static because main fills them before any Annotator exists.
	 */
	static boolean heartBeatFlag = false;
	static String heartBeatCadence = "";
	static boolean testUpload = false;
	static String backup = "";
	static String userid = "";
	static String movieDirectory = "";
	static String movieCadence = "";
	/**
	 * Shown in the window title and in the About box.
	 */
	public static final String RPT_VERSION = "20171220"; // version of
															// annotator

	static ObjectsParamsStorage objectsStore;
	/**
	 * Slot 0 holds the comma-joined object names shown on the label. Slot 1 holds comma-separated
	 * positions in SelectListObjectDescriptions. A value of "-1" in slot 1 means nothing is
	 * chosen, and uploadEvents rejects it.
	 */
	String[] selectedObjects = { "", "-1" }; // selected objects, index into
												// objects array
	String[] selectedChannels = { "", "-1" }; // selected channels

	JFrame frame;
	JTextField publisherIDTextField;
	JTextField nameTextField;
	JTextField institutionTextField;
	JTextField uriTextField;
	JTextField addressLineTextField;
	JTextField telephoneTextField;
	JTextField emailTextField;
	JTextField obsTitleTextField;
	JTextField movieNameTextField;
	JFormattedTextField fovXTextField;
	JFormattedTextField fovYTextField;
	JLabel meanWavelTextLabel;
	JLabel obsChannelIDTextLabel;
	JFormattedTextField xcenTextField;
	JFormattedTextField ycenTextField;
	JLabel objectsTextFieldLabel;
	JTextArea descriptionTextArea;
	JTextField directoryTextField;
	JLabel telescopeTextLabel;
	JLabel instrumentTextLabel;
	JTextField observatoryTextField;
	JLabel citationsTextLabel;

	JFormattedTextField startTimeDayTextField;
	JFormattedTextField startTimeHourTextField;
	JFormattedTextField startTimeMinTextField;
	JFormattedTextField startTimeSecTextField;

	JFormattedTextField endTimeDayTextField;
	JFormattedTextField endTimeHourTextField;
	JFormattedTextField endTimeMinTextField;
	JFormattedTextField endTimeSecTextField;

	JComboBox obsidComboBox = null;
	JLabel obsidTextLabel = null;
	JCheckBox testingCheckBox;

	/**
	 * When set, uploadEvents writes under a testing/ subdirectory and skips the password prompt,
	 * and Register Event goes on past missing images. uploadEvents returns after printing the
	 * files unless testUpload is also set.
	 */
	static boolean testing = false; // if true, writes file but does not upload
									// to HER

	boolean printAll = false;

	JButton selectObjectsButton = null;
	JButton selectChannelsButton = null;
	JButton selectMovieButton = null;
	JButton registerEventButton = null;
	JButton aboutButton = null;
	JButton exitButton = null;

	JFileChooser fc;
	/**
	 * Set by Select Movie, but only its path is used, to fill the movie field. Register Event
	 * reads the movie from that field.
	 */
	File theMovie = null;

	/**
	 * Set by Register Event from the stored movie name. uploadEvents receives it as a parameter,
	 * while uploadMetaEvent reads this field.
	 */
	File movieFile;

	String helioKBUrl = "https://www.solarlab.example/hek/gallery/pod";

	boolean uploadingHelio = false;

	/**
	 * Progress dialog and flag for the movie wait loop in Register Event. abortMovie turns true
	 * only on the three-minute timeout.
	 */
	JDialog movieMessageDialog;
	JLabel movieMessageLabel;
	boolean abortMovie = false;

	boolean movieFileComplete = false;

	PodClient uploaderSOT;
	JDialog uploadsotDialog;
	JLabel uploadsotAbortLabel;
	JButton abortButtonSOT;
	PodClient uploadSOT;
	String sotUpLoadTitle;
	boolean uploadingSOT = false;

	/**
	 * Client created in uploadMetaEvent for the files listed in metaEventVOEventFiles.
	 * uploadingMetaEvent records that such a file was written during the current uploadEvents run.
	 */
	PodClient uploaderMetaEvent;
	File[] metaEventVOEventFiles;
	boolean uploadingMetaEvent = false;
	/**
	 * Register Event refuses to go on while this is false. Select Objects sets it from the outcome
	 * of the object forms.
	 */
	boolean objectDataOK = false;
	boolean tryEnvPassword = true;
	/**
	 * Set by the most recent login attempt in uploadEvents or uploadMetaEvent; uploads go ahead
	 * only while it is true.
	 */
	boolean userNameOK = false;

	File imageFile = null;

	File[] sotVOEventFiles;

	/**
	 * Number of channels in the current selection. uploadEvents writes numOfChannels × numObjects
	 * files, so this must match the size of the *Selected lists in objectsStore.
	 */
	int numOfChannels = 0;
	/**
	 * Channel IDs that passed the constructor's match check, kept in input order. Verify Channels
	 * uses a position in this vector to index meanWavel, meanWavelUnit and the instrument,
	 * observatory and telescope vectors, so all of them must stay aligned.
	 */
	Vector<String> channelIDs = new Vector<String>();

	/**
	 * Writers for the publisher-ID and movie-service files (printInfoFile) and for the VOEvent and
	 * SOT XML files (printVOEvent).
	 */
	PrintInfoFiles printInfoFile = new PrintInfoFiles();
	PrintVOEventTrace printVOEvent = new PrintVOEventTrace();

	/**
	 * Needs main to have built objectsStore first. If the store's channel check failed, it shows
	 * an error and exits with status 1; otherwise it prunes channels and builds the panel.
	 */
	public Annotator(JFrame frame) {
		super(new BorderLayout());

		this.frame = frame;

		if (!objectsStore.channelCheckOK) {
			JOptionPane.showMessageDialog(
					null,
					"The number of channels, instruments, observatories and telescopes are not the same.\n"
							+ "Check command sent from panorama.\n"
							+ "Annotator closing.");
			// exitGracefully always calls System.exit, so the rest of the constructor does not run
			// when the check fails.
			exitGracefully(1,
					"The number of channels, instruments, observatories and telescopes are not the same.\n"
							+ "Check command sent from panorama.");

		}
		this.frame.setTitle("The Annotator build " + RPT_VERSION);

		// Walks channelIDsMatch by position. A zero entry drops that channel and removes the
		// instrument, observatory and telescope at index channelIDs.size(), which is the number
		// kept so far and so the entry's current position in the shrinking vectors. Example: flags
		// 1,0,1 keep IDs 0 and 2. At step 1, index 1 is removed, and ID 2's instrument slides down
		// to index 1.
		int count = 0;
		for (Iterator iter = objectsStore.channelIDsMatch.iterator(); iter
				.hasNext();) {
			if (objectsStore.channelIDsMatch.get(count) == 0) {
				JOptionPane
						.showMessageDialog(
								null,
								"Channel ID from Panorama:  \n"
										+ objectsStore.channelIDs.get(count)
										+ "\ndoes not match with definitions in \n"
										+ "ChannelID_MeanWavel_Translation.txt \n"
										+ "for instrument "
										+ objectsStore.instrumentVector
												.get(channelIDs.size())
										+ "\nIgnoring this channel ID.\n"
										+ "Press OK to continue.");
				objectsStore.instrumentVector.remove(channelIDs.size());
				objectsStore.observatoryVector.remove(channelIDs.size());
				objectsStore.telescopeVector.remove(channelIDs.size());

			} else {
				channelIDs.add(objectsStore.channelIDs.get(count));
			}
			count++;
			// The iterator only counts steps; entries are read with get(count), and
			// channelIDsMatch itself is not changed.
			iter.next();
		}

		// The 20-pixel empty border pads the form on every side inside the frame.
		JPanel mainPanel = createMainPanel();
		Border padding = BorderFactory.createEmptyBorder(20, 20, 20, 20);
		mainPanel.setBorder(padding);
		add(mainPanel, BorderLayout.CENTER);
		// In heartbeat mode the upload starts here, inside the constructor, with a movie named
		// "test" and both image and movie marked OK. createAndShowGUI then never shows the frame.
		if (heartBeatFlag) {
			objectsStore.assignMovieName("test");
			File movieFile = new File(objectsStore.movieName);
			this.uploadEvents(true, true, movieFile);
		}

	}

	/**
	 * Creates every field prefilled from objectsStore, derives the default channel and instrument
	 * flags, attaches the button handlers and stacks the row panels. Fields are stored in instance
	 * members because the handlers and uploadEvents read them later.
	 */
	private JPanel createMainPanel() {

		// Shared by the four coordinate fields: up to five decimals and no grouping separator, so
		// 12345.5 is not shown as 12,345.5.
		NumberFormat floatNumber = NumberFormat.getNumberInstance();
		floatNumber.setMaximumFractionDigits(5);
		floatNumber.setGroupingUsed(false);

		JLabel publisherIDLabel = new JLabel("Publisher ID:  ");
		this.publisherIDTextField = new JTextField(10);
		this.publisherIDTextField.setText(objectsStore.publisherId);

		JLabel nameLabel = new JLabel("Name:  ");
		this.nameTextField = new JTextField(10);
		this.nameTextField.setText(objectsStore.name);

		JLabel institutionLabel = new JLabel("Institution:  ");
		this.institutionTextField = new JTextField(10);
		this.institutionTextField.setText(objectsStore.institution);

		JLabel uriLabel = new JLabel("Uri:  ");
		this.uriTextField = new JTextField(10);
		this.uriTextField.setText(objectsStore.uri);

		JLabel addressLineLabel = new JLabel("Address:  ");
		this.addressLineTextField = new JTextField(10);
		this.addressLineTextField.setText(objectsStore.address);

		JLabel telephoneLabel = new JLabel("Telephone:  ");
		this.telephoneTextField = new JTextField(10);
		this.telephoneTextField.setText(objectsStore.telephone);

		JLabel emailLabel = new JLabel("Email:  ");
		this.emailTextField = new JTextField(10);
		this.emailTextField.setText(objectsStore.email);

		JLabel telescopeLabel = new JLabel("Telescope:");
		this.telescopeTextLabel = new JLabel(objectsStore.telescope);

		JLabel instrumentLabel = new JLabel("Instrument:");
		this.instrumentTextLabel = new JLabel(objectsStore.instrument);

		JLabel observatoryLabel = new JLabel("Observatory:");
		this.observatoryTextField = new JTextField(10);
		this.observatoryTextField.setText(objectsStore.observatory);

		JLabel citationsLabel = new JLabel("Citations:");
		this.citationsTextLabel = new JLabel(objectsStore.citations);

		JLabel obsTitleLabel = new JLabel("Observation Title");
		this.obsTitleTextField = new JTextField(10);

		JLabel movieNameLabel = new JLabel("Name of Movie:  ");
		this.movieNameTextField = new JTextField(10);
		this.movieNameTextField.setText(objectsStore.movieName);

		JLabel xcenLabel = new JLabel("xCen:  ");
		this.xcenTextField = new JFormattedTextField(floatNumber);
		this.xcenTextField.setText(objectsStore.xCen);

		JLabel ycenLabel = new JLabel("yCen:  ");
		this.ycenTextField = new JFormattedTextField(floatNumber);
		this.ycenTextField.setText(objectsStore.yCen);

		JLabel fovXLabel = new JLabel("FOV x:  ");
		this.fovXTextField = new JFormattedTextField(floatNumber);
		this.fovXTextField.setText(objectsStore.fovX1);

		JLabel fovYLabel = new JLabel("FOV y:  ");
		this.fovYTextField = new JFormattedTextField(floatNumber);
		this.fovYTextField.setText(objectsStore.fovY1);

		JLabel meanWavelLabel = new JLabel("MeanWavel:  ");
		// With exactly one wavelength, the Selected lists get entry 0 of each parallel vector and
		// numOfChannels is set to 1, so registration can skip Verify Channels. This also requires
		// channelIDs to hold at least one ID, since its entry 0 is read here.
		if (objectsStore.meanWavel.size() == 1) { // if only one mean wavel, use
													// it as the default
			this.meanWavelTextLabel = new JLabel(objectsStore.meanWavel.get(0));
			this.numOfChannels = 1;
			objectsStore.channelIDsSelected.add(channelIDs.get(0));
			objectsStore.meanWavelSelected.add(objectsStore.meanWavel.get(0));
			objectsStore.meanWavelUnitSelected.add(objectsStore.meanWavelUnit
					.get(0));
			objectsStore.instrumentsSelected
					.add(objectsStore.instrumentVector.get(0));
			objectsStore.observatorysSelected
					.add(objectsStore.observatoryVector.get(0));
			objectsStore.telescopesSelected
					.add(objectsStore.telescopeVector.get(0));

		} else {
			this.meanWavelTextLabel = new JLabel("");
		}

		int count = 0;

		// Scans every input instrument. Any SOT, XRT or TRACE entry sets uploadHCR, and any AIA or
		// HMI entry sets sdoEvent. This loop only sets the flags; Verify Channels resets them and
		// recomputes them from the chosen channels alone.
		for (Iterator iter = objectsStore.instrumentVector.iterator(); iter
				.hasNext();) {

			if (objectsStore.instrumentVector.get(count).equalsIgnoreCase(
					"SOT")
					|| objectsStore.instrumentVector.get(count)
							.equalsIgnoreCase("XRT")
					|| objectsStore.instrumentVector.get(count)
							.equalsIgnoreCase("TRACE")) {
				objectsStore.uploadHCR = true;
			} else if (objectsStore.instrumentVector.get(count)
					.equalsIgnoreCase("AIA")
					|| objectsStore.instrumentVector.get(count)
							.equalsIgnoreCase("HMI")) {
				objectsStore.sdoEvent = true;
			}
			iter.next();
			count++;

		}

		JLabel obsChannelIDLabel = new JLabel("OBS_ChannelID:  ");
		// The channel label starts filled only with a single channel ID. An empty label makes
		// Register Event ask the user to verify channels.
		if (channelIDs.size() == 1) { // if only one channel, use it as the
										// default
			this.obsChannelIDTextLabel = new JLabel(channelIDs.get(0));
		} else {
			this.obsChannelIDTextLabel = new JLabel("");
		}

		this.objectsTextFieldLabel = new JLabel("Use Select Objects Button");

		JLabel descriptionLabel = new JLabel("Description:  ");
		this.descriptionTextArea = new JTextArea(3, 10);
		this.descriptionTextArea.setLineWrap(true);
		JScrollPane descriptionScrollPane = new JScrollPane(
				descriptionTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
		);
		descriptionScrollPane.setPreferredSize(new Dimension(180, 150));
		descriptionScrollPane.setMinimumSize(new Dimension(10, 10));

		JLabel directoryLabel = new JLabel("Output Directory:  ");
		this.directoryTextField = new JTextField(10);
		this.directoryTextField.setText(objectsStore.directoryName);

		// The combo gets the trimmed comma-separated parts of obsidStore, with obsItem selected.
		// uploadEvents takes the selected item as the obs ID.
		this.obsidComboBox = new JComboBox();
		addItemsToComboBox(objectsStore.obsidStore, obsidComboBox);
		this.obsidComboBox.setSelectedItem(objectsStore.obsItem);
		this.obsidTextLabel = new JLabel(objectsStore.obsid);

		MaskFormatter startTimeDayFormat = null;
		MaskFormatter startTimeHourFormat = null;
		MaskFormatter startTimeMinFormat = null;
		MaskFormatter startTimeSecFormat = null;

		MaskFormatter endTimeDayFormat = null;
		MaskFormatter endTimeHourFormat = null;
		MaskFormatter endTimeMinFormat = null;
		MaskFormatter endTimeSecFormat = null;

		// The masks fix the widths: four, two and two digits with slashes for a date, and two
		// digits for each hour, minute and second. MaskFormatter throws ParseException only for a
		// malformed mask, which these literals are not.
		try {
			startTimeDayFormat = new MaskFormatter("####/##/##");
			startTimeHourFormat = new MaskFormatter("##");
			startTimeMinFormat = new MaskFormatter("##");
			startTimeSecFormat = new MaskFormatter("##");

			endTimeDayFormat = new MaskFormatter("####/##/##");
			endTimeHourFormat = new MaskFormatter("##");
			endTimeMinFormat = new MaskFormatter("##");
			endTimeSecFormat = new MaskFormatter("##");
		} catch (ParseException e2) {
		}
		JLabel dateLabel = new JLabel("Date");
		JLabel hourLabel = new JLabel("Hr");
		JLabel minuteLabel = new JLabel("Min");
		JLabel secondLabel = new JLabel("Sec");

		JLabel startTimeLabel = new JLabel("Start Time: ");
		// Each time part sits in its own masked field. uploadEvents joins them into ISO-style
		// strings, so every part must be filled to its full width.
		startTimeDayTextField = new JFormattedTextField(startTimeDayFormat);
		startTimeDayTextField.setText(objectsStore.startTimeDate);
		startTimeHourTextField = new JFormattedTextField(startTimeHourFormat);
		startTimeHourTextField.setText(objectsStore.startTimeHour);
		startTimeMinTextField = new JFormattedTextField(startTimeMinFormat);
		startTimeMinTextField.setText(objectsStore.startTimeMin);
		startTimeSecTextField = new JFormattedTextField(startTimeSecFormat);
		startTimeSecTextField.setText(objectsStore.startTimeSec);

		JLabel endTimeLabel = new JLabel("End Time:\t\t ");
		endTimeDayTextField = new JFormattedTextField(endTimeDayFormat);
		endTimeDayTextField.setText(objectsStore.endTimeDate);
		endTimeHourTextField = new JFormattedTextField(endTimeHourFormat);
		endTimeHourTextField.setText(objectsStore.endTimeHour);
		endTimeMinTextField = new JFormattedTextField(endTimeMinFormat);
		endTimeMinTextField.setText(objectsStore.endTimeMin);
		endTimeSecTextField = new JFormattedTextField(endTimeSecFormat);
		endTimeSecTextField.setText(objectsStore.endTimeSec);

		// Starts ticked when -testing was given. Register Event re-reads it on each press.
		testingCheckBox = new JCheckBox(" Testing Only", testing);

		// The chooser is limited by MovieFileFilter and is reused on every Select Movie press.
		this.fc = new JFileChooser();

		MovieFileFilter movieFilter = new MovieFileFilter();
		this.fc.setFileFilter(movieFilter);

		JLabel dummyMovieLabel = new JLabel("");
		JLabel dummyMovieLabel3 = new JLabel("");

		// With no movie and no AIA or HMI instrument, the form is preset for a no-event report.
		// The object whose description equals "NothingReported" is selected (the last one, if
		// there are several), its form is shown with a null label and false where Select Objects
		// passes true, and objectDataOK is set so Select Objects is not required.
		if (objectsStore.noMovie && !objectsStore.sdoEvent) {
			this.descriptionTextArea.setText("No Event.");
			this.obsTitleTextField.setText("None");
			int countObjDesc = 0;
			for (Iterator iter1 = objectsStore.SelectListObjectDescriptions
					.iterator(); iter1.hasNext();) {
				if (objectsStore.SelectListObjectDescriptions.get(countObjDesc)
						.equals("NothingReported")) {
					// ObjectsList is offset from the description lists by objectListStart.
					// Description position p names ObjectsList entry p + objectListStart; with a
					// start of 2, description 0 maps to ObjectsList[2].
					this.selectedObjects[0] = objectsStore.ObjectsList
							.get(countObjDesc + objectsStore.objectListStart);
					this.selectedObjects[1] = String.valueOf(countObjDesc);
				}
				iter1.next();
				countObjDesc++;
			}
			objectsStore.objectsChosenFromList = this.selectedObjects[1];
			this.objectsTextFieldLabel.setText(this.selectedObjects[0]);
			objectsStore.assignObjects(this.selectedObjects[0]);
			// The per-object ranking, expiration and probability lists are emptied here. Unlike
			// Select Objects, no placeholder slot is added before showForm.
			objectsStore.ranking.clear();
			objectsStore.expirationDate.clear();
			objectsStore.eventProbability.clear();
			ObjectForm.showForm(frame, null,
					Integer.valueOf(selectedObjects[1]), 0, " ", " ",
					objectsStore, false, heartBeatFlag, testUpload);
			this.objectDataOK = true;

		}

		this.selectMovieButton = new JButton("Select Movie");
		// Only fills the movie field with the chosen path. Register Event later reads the name
		// from that field, so a typed path works too.
		this.selectMovieButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				int returnVal = fc.showDialog(frame, "Select");
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					theMovie = fc.getSelectedFile();
					movieNameTextField.setText(theMovie.getPath());

				}
			}
		});

		this.selectObjectsButton = new JButton("Select Objects");
		this.selectObjectsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// clear all because objects may have changed
				objectsStore.ParamFromTextFields.clear();
				objectsStore.ParamValueFromTextFields.clear();
				objectsStore.SelectedObjectNumParams.clear();

				String[] selectedObjectsReturn = { "", "-1" };
				// SelectList returns {text, positions}. Slot 0 is "DoNothing" on cancel; otherwise
				// slot 1 lists comma-separated positions in the sorted description list.
				selectedObjectsReturn = SelectList.showList(frame,
						objectsTextFieldLabel, "Choose an Object",
						"Objects to Choose From",
						objectsStore.SelectListObjectDescriptionsSorted,
						objectsStore.ObjectsList,
						objectsStore.objectListStart, "multiple", false);
				boolean firstMatch = true;
				if (!selectedObjectsReturn[0].equals("DoNothing")) {
					int countObjDesc = 0;
					String[] selectedObjectsReturnParsed = selectedObjectsReturn[1]
							.split(",");
					// Each sorted position is mapped back to its position in the unsorted
					// SelectListObjectDescriptions by comparing descriptions, because ObjectsList
					// and the forms use unsorted order. Example: sorted picks "1, 0" whose
					// descriptions sit at unsorted 4 and 2 give selectedObjects[1] = "4,2". Every
					// unsorted entry with an equal description matches.
					for (int i = 0; i < Array
							.getLength(selectedObjectsReturnParsed); i++) {
						countObjDesc = 0;
						for (Iterator iter = objectsStore.SelectListObjectDescriptions
								.iterator(); iter.hasNext();) {
							if (objectsStore.SelectListObjectDescriptionsSorted
									.get(
											Integer.valueOf(selectedObjectsReturnParsed[i]
													.trim())).equals(
											objectsStore.SelectListObjectDescriptions
													.get(countObjDesc))) {
								// The first match replaces the old selection; later matches
								// append, names after ", " and positions after ",".
								if (firstMatch) {
									selectedObjects[0] = objectsStore.ObjectsList
											.get(countObjDesc
													+ objectsStore.objectListStart);
									selectedObjects[1] = String
											.valueOf(countObjDesc);
									firstMatch = false;
								} else {
									selectedObjects[0] += ", "
											+ objectsStore.ObjectsList
													.get(countObjDesc
															+ objectsStore.objectListStart);
									selectedObjects[1] += ","
											+ String.valueOf(countObjDesc);
								}
							}
							iter.next();
							countObjDesc++;
						}
					}

					objectsStore.objectsChosenFromList = selectedObjects[1];
					objectsTextFieldLabel.setText(selectedObjects[0]);
					objectsStore.assignObjects(selectedObjects[0]);
					objectsStore.ranking.clear();
					objectsStore.expirationDate.clear();
					objectsStore.eventProbability.clear();
					// Both strings are split on commas and paired by position, so a name after the
					// first keeps a leading space and a comma inside a name would shift the
					// pairing.
					String[] parsedObjects = selectedObjects[1].split(",");
					String[] parsedObjectsName = selectedObjects[0].split(",");
					// For each object, one empty ranking, expiration and probability slot is
					// appended before showForm, so slot i exists for that form. objectDataOK ends
					// true only if no form returns "DoNothing": a cancel sets it false, and only
					// the first form's success sets it true.
					for (int i = 0; i < Array.getLength(parsedObjects); i++) {
						objectsStore.ranking.add("");
						objectsStore.expirationDate.add("");
						objectsStore.eventProbability.add("");
						String formFilledIn = ObjectForm.showForm(frame,
								objectsTextFieldLabel,
								Integer.valueOf(parsedObjects[i].trim()), i,
								"Please fill out items in form.",
								parsedObjectsName[i] + " Information",
								objectsStore, true, false, testUpload);
						if (formFilledIn.equals("DoNothing")) {
							objectDataOK = false;
							objectsTextFieldLabel.setText("Use Select Objects Button");
						} else if (i == 0) {
							objectDataOK = true;
						}
					}
				} else {
					selectedObjects[1] = "-1"; // no object selected
				}
			}
		});

		this.selectChannelsButton = new JButton("Verify Channels");
		this.selectChannelsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				String[] selectedChannelsReturn = { "", "-1" };
				// The list shows channelIDs beside meanWavel. Returned positions index channelIDs
				// and the parallel vectors directly, with no sorted-to-unsorted mapping.
				selectedChannelsReturn = SelectList.showList(frame,
						meanWavelTextLabel,
						"Select the wavelength(s) in which the event appears",
						"Ensure desired channels are highlighted", channelIDs,
						objectsStore.meanWavel, 0, "multiple", true);

				selectedChannels[0] = selectedChannelsReturn[0];
				selectedChannels[1] = selectedChannelsReturn[1];

				if (!selectedChannels[0].equals("DoNothing")) {
					// A confirmed selection fully replaces the previous one. All six Selected
					// lists are cleared and refilled in the returned order, so position i in each
					// list refers to the same channel.
					numOfChannels = 0;
					objectsStore.channelIDsSelected.clear();
					objectsStore.meanWavelSelected.clear();
					objectsStore.meanWavelUnitSelected.clear();
					objectsStore.observatorysSelected.clear();
					objectsStore.instrumentsSelected.clear();
					objectsStore.telescopesSelected.clear();
					meanWavelTextLabel.setText(selectedChannels[0]);
					String[] parsedChannels = selectedChannels[1].split(",");
					String temp = "";
					for (int i = 0; i < Array.getLength(parsedChannels); i++) {
						// Each returned position is trimmed and parsed, then used as the same
						// index into every parallel vector.
						objectsStore.channelIDsSelected.add(channelIDs
								.get(Integer.valueOf(parsedChannels[i].trim())));
						objectsStore.meanWavelSelected
								.add(objectsStore.meanWavel.get(Integer
										.valueOf(parsedChannels[i].trim())));
						objectsStore.meanWavelUnitSelected
								.add(objectsStore.meanWavelUnit.get(Integer
										.valueOf(parsedChannels[i].trim())));
						objectsStore.instrumentsSelected
								.add(objectsStore.instrumentVector
										.get(Integer.valueOf(parsedChannels[i]
												.trim())));
						objectsStore.observatorysSelected
								.add(objectsStore.observatoryVector
										.get(Integer.valueOf(parsedChannels[i]
												.trim())));
						objectsStore.telescopesSelected
								.add(objectsStore.telescopeVector.get(Integer
										.valueOf(parsedChannels[i].trim())));
						// temp gathers channel IDs with spaces removed, each followed by ", ". The
						// substring then drops the last separator, so "A 1" and "B" give "A1, B".
						temp += objectsStore.channelIDsSelected.get(i)
								.replace(" ", "") + ", ";
						numOfChannels++;
					}
					obsChannelIDTextLabel.setText(temp.substring(0,
							temp.lastIndexOf(',')));

					// Both flags are reset and recomputed from the chosen instruments only.
					// Deselecting every SOT, XRT and TRACE channel therefore stops SOT files from
					// being written.
					objectsStore.uploadHCR = false;
					objectsStore.sdoEvent = false;

					int count = 0;

					for (Iterator iter = objectsStore.instrumentsSelected
							.iterator(); iter.hasNext();) {

						if (objectsStore.instrumentsSelected.get(count)
								.equalsIgnoreCase("SOT")
								|| objectsStore.instrumentsSelected.get(count)
										.equalsIgnoreCase("XRT")
								|| objectsStore.instrumentsSelected.get(count)
										.equalsIgnoreCase("TRACE")) {
							objectsStore.uploadHCR = true;
						} else if (objectsStore.instrumentsSelected.get(count)
								.equalsIgnoreCase("AIA")
								|| objectsStore.instrumentsSelected.get(count)
										.equalsIgnoreCase("HMI")) {
							objectsStore.sdoEvent = true;
						}
						iter.next();
						count++;

					}
				}
			}
		});

		JLabel dummyLabel = new JLabel("");
		this.registerEventButton = new JButton("RegisterEvent");
		this.registerEventButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// The testing state is read from the checkbox on every press; -testing ticks it at
				// start.
				testing = false;
				if (testingCheckBox.isSelected()) {
					testing = true;
				}
				// Checks run in this order. Each failure returns before the button is disabled, so
				// the user can correct the field and press again. Most fields are only checked for
				// emptiness; uploadEvents strips symbols later.
				if (descriptionTextArea.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a description");
					return;
				}
				if (obsTitleTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter an observation title");
					return;
				}
				// An AIA or HMI selection cannot use the "None" title that the no-event preset
				// fills in.
				if (obsTitleTextField.getText().equalsIgnoreCase("None")
						&& objectsStore.sdoEvent) {
					JOptionPane
							.showMessageDialog(
									frame,
									"You seem to be creating an event for SDO.\n"
											+ "Please enter an Observation Title other than 'none'.");
					return;
				}
				// After a failed form, the store and selection are reset and the flag is set back
				// to true. The next press gets past this check and reaches uploadEvents, where the
				// "-1" selection stops with a prompt to select an object.
				if (!objectDataOK) {
					JOptionPane.showMessageDialog(frame,
							"Object Parameter form not filled out properly");
					objectsStore.clearAll();
					objectsTextFieldLabel.setText("Use Select Objects Button");
					selectedObjects[1] = "-1";
					objectDataOK = true;
					return;
				}
				// The label is empty until Verify Channels runs, unless the single-channel default
				// filled it.
				if (obsChannelIDTextLabel.getText().equals("")) {
					JOptionPane
							.showMessageDialog(frame,
									"Please verify Channels.\n"
											+ "Only select the channels/wavelengths\n"
											+ "in which the event/feature appears.");
					return;
				}
				if (observatoryTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter and Observatory.");
					return;
				}
				if (nameTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid Name.");
					return;
				}
				if (publisherIDTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid Publisher ID.");
					return;
				}
				if (institutionTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid Institution.");
					return;
				}
				if (uriTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid URI.");
					return;
				}
				if (addressLineTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid Address.");
					return;
				}
				if (telephoneTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid Telephone Number.");
					return;
				}
				if (emailTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid Email Address.");
					return;
				}

				// xCen and yCen are only checked for emptiness; uploadEvents stores their text
				// unchanged.
				if (xcenTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid value for xCen.\n"
									+ "Value sent from Panorama:  "
									+ objectsStore.xCen);
					return;
				}
				if (ycenTextField.getText().equals("")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid value for yCen.\n"
									+ "Value sent from Panorama:  "
									+ objectsStore.yCen);
					return;
				}
				// The FOV must be a plain number (no decimal comma): uploadEvents parses it.
				if (!fovXTextField.getText().trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid value for FOV x.\n"
									+ "Value sent from Panorama:  "
									+ objectsStore.fovX1);
					return;
				}
				// Same pattern as FOV x after trimming. "12", "12.", ".5" and "-1.5e3" pass, while
				// "1,5" or an empty field fail, so Float.valueOf in uploadEvents gets a parsable
				// value.
				if (!fovYTextField.getText().trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
					JOptionPane.showMessageDialog(frame,
							"Please enter a valid value for FOV y.\n"
									+ "Value sent from Panorama:  "
									+ objectsStore.fovY1);
					return;
				}

				// The handler's own early returns below re-enable it before leaving.
				registerEventButton.setEnabled(false); // disabled while registering

				boolean movieOK = true;
				// movieFile is built from the name stored by assignMovieName, not from the raw
				// field text.
				objectsStore.assignMovieName(movieNameTextField.getText());
				movieFile = new File(objectsStore.movieName);
				if (!objectsStore.noMovie) {
					// isFile is false for a directory as well as for a missing path, so a
					// directory name is also rejected.
					if (!movieFile.isFile()) {
						movieOK = false;
						JOptionPane.showMessageDialog(frame,
								"Movie file does not exist:  "
										+ objectsStore.movieName);
						movieFile = null;
						registerEventButton.setEnabled(true);
						return;
					} else {
						// The dialog is made visible only on the first unfinished poll; later
						// polls just repaint it.
						boolean firstTime = true;
						movieMessageDialog = new JDialog(frame,
								"Movie creation in progress!!", false);
						movieMessageLabel = new JLabel(
								"   Event will be registered "
										+ "when movie creation is finished.");

						// push the label into a panel for a little spacing
						// around it
						JPanel contentMoviePane = new JPanel(
								new BorderLayout());
						contentMoviePane.add(movieMessageLabel,
								BorderLayout.CENTER);

						// force the color to be painted
						contentMoviePane.setOpaque(true);

						// set the content pane for the dialog
						movieMessageDialog.setContentPane(contentMoviePane);
						movieMessageDialog.setSize(new Dimension(400, 150));

						long movieTimeOut;
						movieTimeOut = System.currentTimeMillis();
						long currentTimeMill = 0;
						long movieTimeStamp = 0;
						// movieSize1 starts with the length read now. A file that is already
						// stable and more than 10 s old completes on the first poll, without the
						// dialog appearing.
						long movieSize1 = movieFile.length();
						long movieSize2 = 0;
						movieFileComplete = false;
						abortMovie = false;

						// the movie is complete once it is unchanged for
						// more than 10 seconds
						while (!movieFileComplete) {

							currentTimeMill = System.currentTimeMillis();
							// Polls every 8 seconds. The movie counts as finished once its
							// last-modified time is over 10 s old and its length equals the one
							// from the previous poll. Example: a file last written 12 s ago whose
							// size stayed at 5000 bytes completes on that poll; a growing file
							// updates movieSize1 and waits again.
							movieTimeStamp = movieFile.lastModified();
							movieSize2 = movieFile.length();
							if (((currentTimeMill - movieTimeStamp) > 10000)
									&& (movieSize2 == movieSize1)) {
								movieFileComplete = true;
								movieMessageDialog.setVisible(false);
							} else {
								if (firstTime) {
									movieMessageDialog.setVisible(true);
								}
								// The loop runs inside the button handler, so the dialog is
								// painted directly; a normal repaint would wait until the handler
								// returns.
								movieMessageDialog.paint(movieMessageDialog
										.getGraphics());
								movieSize1 = movieSize2;
							}
							// mark that we're not the first time anymore flag
							firstTime = false;
							if (!movieFileComplete) {
								try {
									Thread.sleep(8000);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
							}
							// Times out once 3 minutes (180000 ms) have passed since the loop
							// began, measured at the start of a poll; with 8 s sleeps that is
							// about 23 polls. A timeout sets both flags, so the loop ends and the
							// handler returns.
							if ((currentTimeMill - movieTimeOut) > (1000 * 60 * 3)) {
								movieFileComplete = true;
								abortMovie = true;

								movieMessageDialog.setVisible(false);
								JOptionPane
										.showMessageDialog(
												frame,
												"Timeout on movie creation.\n"
														+ "Movie creation not finished.\n"
														+ "Please try registering event again");
							}

						}
						if (abortMovie) {
							registerEventButton.setEnabled(true);
							return;
						}
					}
				}

				// The main image must exist unless testing is on. A second image is checked only
				// when haveImage2 is set. In testing mode a missing file only brings a notice, and
				// registration continues.
				boolean imageOK = true;
				imageFile = new File(objectsStore.imageName);
				if (!imageFile.isFile()) {
					if (!testing) {
						imageOK = false;
						JOptionPane.showMessageDialog(frame,
								"Image file does not exist:  "
										+ objectsStore.imageName);
						imageFile = null;
						registerEventButton.setEnabled(true);
						return;
					} else { // testing, continue anyway
						JOptionPane
								.showMessageDialog(frame,
										"Image file does not exist, but in testing mode, so continuing...");
					}
				}
				if (objectsStore.haveImage2) {
					File imageFile2 = new File(objectsStore.imageName2);

					if (!imageFile2.isFile()) {
						if (!testing) {
							imageOK = false;
							JOptionPane.showMessageDialog(frame,
									"Image 2 file does not exist:  "
											+ objectsStore.imageName2);
							imageFile = null;
							registerEventButton.setEnabled(true);
							return;
						} else { // testing, continue anyway
							JOptionPane
									.showMessageDialog(frame,
											"Image 2 file does not exist, but in testing mode, so continuing...");
						}
					}
				}

				// imageOK and movieOK are true on every path that reaches this call, since each
				// false case returns first.
				uploadEvents(imageOK, movieOK, movieFile);

			}
		});

		this.aboutButton = new JButton("About");
		this.aboutButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(frame, "    The Annotator\n   "
						+ RPT_VERSION, "Version",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});

		this.exitButton = new JButton("Exit");
		this.exitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only a Yes answer exits, with status 0. In heartbeat mode exitGracefully also
				// reports that status.
				int reply = JOptionPane.showConfirmDialog(frame,
						"Are you sure you want to exit the Annotator?",
						"Exit Confirmation", JOptionPane.YES_NO_OPTION);
				if (reply == JOptionPane.YES_OPTION) {

					exitGracefully(0, "");
				}
			}
		});

		// JPanel (each) contains one grid

		JPanel grid1 = new JPanel(new GridLayout(0, 4, 15, 3)); // rows,widths
		// grid1 is a four-column grid of label/field pairs, two pairs per row. grid2 to grid4 are
		// horizontal boxes for the date and time headers and the start and end fields. grid5,
		// grid7 and grid8 hold the buttons and directory, and grid6 the description.
		JPanel grid2 = new JPanel();
		grid2.setLayout(new BoxLayout(grid2, BoxLayout.LINE_AXIS));

		JPanel grid3 = new JPanel();
		grid3.setLayout(new BoxLayout(grid3, BoxLayout.LINE_AXIS));

		JPanel grid4 = new JPanel();
		grid4.setLayout(new BoxLayout(grid4, BoxLayout.LINE_AXIS));

		JPanel grid5 = new JPanel(new GridLayout(0, 2, 0, 3));

		JPanel grid6 = new JPanel();
		grid6.setLayout(new BoxLayout(grid6, BoxLayout.LINE_AXIS));

		JPanel grid7 = new JPanel(new GridLayout(0, 4, 10, 3));
		JPanel grid8 = new JPanel(new GridLayout(0, 3, 10, 3));

		grid1.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
		grid2.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
		grid3.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
		grid4.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
		grid5.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
		grid6.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
		grid7.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
		grid8.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));

		grid1.add(publisherIDLabel);
		grid1.add(publisherIDTextField);
		grid1.add(nameLabel);
		grid1.add(nameTextField);
		grid1.add(institutionLabel);
		grid1.add(institutionTextField);
		grid1.add(uriLabel);
		grid1.add(uriTextField);
		grid1.add(addressLineLabel);
		grid1.add(addressLineTextField);
		grid1.add(telephoneLabel);
		grid1.add(telephoneTextField);
		grid1.add(emailLabel);
		grid1.add(emailTextField);

		// The strut and the glue fill the two cells after the lone email pair, so the telescope
		// pair starts a new row.
		grid1.add(Box.createHorizontalStrut(5));
		grid1.add(Box.createHorizontalGlue());

		grid1.add(telescopeLabel);
		grid1.add(telescopeTextLabel);
		grid1.add(instrumentLabel);
		grid1.add(instrumentTextLabel);
		grid1.add(observatoryLabel);
		grid1.add(observatoryTextField);
		grid1.add(citationsLabel);
		grid1.add(citationsTextLabel);

		grid1.add(xcenLabel);
		grid1.add(xcenTextField);
		grid1.add(ycenLabel);
		grid1.add(ycenTextField);
		grid1.add(fovXLabel);
		grid1.add(fovXTextField);
		grid1.add(fovYLabel);
		grid1.add(fovYTextField);

		grid1.add(obsChannelIDLabel);
		grid1.add(obsChannelIDTextLabel);
		grid1.add(obsTitleLabel);
		grid1.add(obsTitleTextField);
		grid1.add(meanWavelLabel);
		grid1.add(meanWavelTextLabel);
		grid1.add(movieNameLabel);
		grid1.add(movieNameTextField);
		// The empty labels take the label column, keeping both buttons in the field column.
		grid1.add(dummyMovieLabel);
		grid1.add(selectChannelsButton);
		grid1.add(dummyMovieLabel3);
		grid1.add(selectMovieButton);

		grid7.add(directoryLabel);
		grid7.add(directoryTextField);
		grid7.add(selectObjectsButton);
		grid7.add(objectsTextFieldLabel);

		grid6.add(descriptionLabel);
		grid6.add(descriptionScrollPane);

		grid2.add(Box.createHorizontalStrut(65));
		grid2.add(Box.createHorizontalGlue());
		grid2.add(dateLabel);
		grid2.add(Box.createHorizontalGlue());
		grid2.add(hourLabel);
		grid2.add(Box.createHorizontalGlue());
		grid2.add(minuteLabel);
		grid2.add(Box.createHorizontalGlue());
		grid2.add(secondLabel);
		grid2.add(Box.createHorizontalStrut(150));

		grid3.add(startTimeLabel);
		grid3.add(startTimeDayTextField);
		grid3.add(Box.createHorizontalStrut(4));
		grid3.add(startTimeHourTextField);
		grid3.add(Box.createHorizontalStrut(4));
		grid3.add(startTimeMinTextField);
		grid3.add(Box.createHorizontalStrut(4));
		grid3.add(startTimeSecTextField);
		grid3.add(Box.createHorizontalStrut(150));

		grid4.add(endTimeLabel);
		grid4.add(endTimeDayTextField);
		grid4.add(Box.createHorizontalStrut(4));
		grid4.add(endTimeHourTextField);
		grid4.add(Box.createHorizontalStrut(4));
		grid4.add(endTimeMinTextField);
		grid4.add(Box.createHorizontalStrut(4));
		grid4.add(endTimeSecTextField);
		grid4.add(Box.createHorizontalStrut(150));

		grid5.add(dummyLabel);
		grid5.add(registerEventButton);
		grid8.add(testingCheckBox);
		grid8.add(exitButton);
		grid8.add(aboutButton);

		JPanel box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));

		// A page-axis BoxLayout lines children up by alignmentX, so giving every row the same left
		// alignment keeps the rows flush.
		grid1.setAlignmentX(Component.LEFT_ALIGNMENT);
		grid2.setAlignmentX(Component.LEFT_ALIGNMENT);
		grid3.setAlignmentX(Component.LEFT_ALIGNMENT);
		grid4.setAlignmentX(Component.LEFT_ALIGNMENT);
		grid5.setAlignmentX(Component.LEFT_ALIGNMENT);
		grid6.setAlignmentX(Component.LEFT_ALIGNMENT);
		grid7.setAlignmentX(Component.LEFT_ALIGNMENT);
		grid8.setAlignmentX(Component.LEFT_ALIGNMENT);

		box.add(grid1);
		box.add(grid2);
		box.add(grid3);
		box.add(grid4);

		box.add(grid7);
		box.add(grid6);
		box.add(grid5);
		box.add(grid8);

		// At PAGE_START the stack keeps its preferred height instead of stretching when the window
		// grows.
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(box, BorderLayout.PAGE_START);
		return pane;
	}

	/**
	 * Replaces the combo's items with the trimmed comma-separated parts of newItems. An empty
	 * string yields one empty item, because split returns a single element.
	 */
	private void addItemsToComboBox(String newItems, JComboBox newItemsComboBox) {
		String[] parsedItems = null;
		parsedItems = newItems.split(",");
		newItemsComboBox.removeAllItems();
		for (int i = 0; i < Array.getLength(parsedItems); i++) {
			parsedItems[i] = parsedItems[i].trim();
			newItemsComboBox.addItem(parsedItems[i]);
		}
	}

	/**
	 * Copies the form into objectsStore, then names and writes one VOEvent file per channel and
	 * object, plus SOT and meta-event files when they apply. It then checks the files exist, logs
	 * in and uploads. Failures show a dialog and re-enable the button in the GUI, or call
	 * exitGracefully(1, ...) in heartbeat mode.
	 */
	private void uploadEvents(boolean imageOK, boolean movieOK, File movieFile) {
		if (testing) {
			System.out.println("\n Testing!\n");
		}

		// Publisher ID, institution, address, title and observatory lose each of ! @ # $ % ^ & *
		// before being stored.
		objectsStore.assignPublisherID(publisherIDTextField.getText()
				.replaceAll("[!@#$%^&*]", ""));
		objectsStore.assignName(nameTextField.getText());
		objectsStore.assignInstitution(institutionTextField.getText()
				.replaceAll("[!@#$%^&*]", ""));
		// The URI, telephone and email keep their characters (PrintVOEventTrace escapes them).
		// Other fields strip & instead.
		objectsStore.assignUri(uriTextField.getText());
		objectsStore.assignAddress(addressLineTextField.getText().replaceAll(
				"[!@#$%^&*]", ""));
		objectsStore.assignTelephone(telephoneTextField.getText());
		objectsStore.assignEmail(emailTextField.getText());

		objectsStore.assignObsTitle(obsTitleTextField.getText().replaceAll(
				"[!@#$%^&*]", ""));

		// Coordinates are stored as typed; only the FOV values are parsed below.
		objectsStore.assignXCen(xcenTextField.getText());
		objectsStore.assignYCen(ycenTextField.getText());
		objectsStore.assignFovX1(fovXTextField.getText());
		// Each error value is half the field of view, stored as float text: FOV x "120" gives
		// eventC1Error "60.0".
		objectsStore.eventC1Error = String.valueOf(
				(Float.valueOf(objectsStore.fovX1)).floatValue() / 2.0f)
				.toString();
		objectsStore.assignFovY1(fovYTextField.getText());
		objectsStore.eventC2Error = String.valueOf(
				(Float.valueOf(objectsStore.fovY1)).floatValue() / 2.0f)
				.toString();

		// Reads the item at the selected index, so the combo's current choice becomes the obs ID.
		objectsStore.assignObsId((String) obsidComboBox
				.getItemAt(obsidComboBox.getSelectedIndex()));

		// Stray symbols are stripped; &, < and > are kept (PrintVOEventTrace escapes them).
		String description = descriptionTextArea.getText().replaceAll(
				"[!@#$^*]", "");
		// % is also kept in the description, while the fields above strip it.
		objectsStore.assignDescription(description);
		objectsStore.assignObservatory(observatoryTextField.getText()
				.replaceAll("[!@#$%^&*]", ""));

		// The file-name and IVORN lists are emptied so a second press after a failure starts
		// clean. The assign*FileName calls below fill them by index.
		objectsStore.sotFileName.clear();
		objectsStore.helioFileName.clear();
		objectsStore.helioIvornName.clear();
		objectsStore.sotIvornName.clear();
		objectsStore.metaEventFileName.clear();
		objectsStore.metaEventIvornName.clear();
		objectsStore.metaEventFileDate.clear();

		// The name is assigned a second time with every character other than a letter or digit
		// turned into a space, so this value is the one kept. Example: "A.B-C" becomes "A B C".
		objectsStore.assignName(nameTextField.getText()
				.replaceAll("[^a-zA-Z0-9]", " "));

		// The fields are joined into ISO-style text with the milliseconds fixed at .000. A start
		// date YYYY/MM/DD with 01, 02 and 03 becomes "YYYY-MM-DDT01:02:03.000". The interval is
		// start and end joined by a comma, and the two lines below store each end alone.
		String timeInterval = startTimeDayTextField.getText().replace("/", "-")
				+ "T" + startTimeHourTextField.getText() + ":"
				+ startTimeMinTextField.getText() + ":"
				+ startTimeSecTextField.getText() + ".000" + ","
				+ endTimeDayTextField.getText().replace("/", "-") + "T"
				+ endTimeHourTextField.getText() + ":"
				+ endTimeMinTextField.getText() + ":"
				+ endTimeSecTextField.getText() + ".000";
		objectsStore.assignTimeInterval(timeInterval);
		objectsStore.startTimeString = startTimeDayTextField.getText().replace(
				"/", "-")
				+ "T"
				+ startTimeHourTextField.getText()
				+ ":"
				+ startTimeMinTextField.getText()
				+ ":"
				+ startTimeSecTextField.getText() + ".000";
		objectsStore.endTimeString = endTimeDayTextField.getText().replace("/",
				"-")
				+ "T"
				+ endTimeHourTextField.getText()
				+ ":"
				+ endTimeMinTextField.getText()
				+ ":"
				+ endTimeSecTextField.getText() + ".000";
		// In avc mode a compact form without separators, such as "YYYYMMDDT010203", goes into the
		// movie-service file name. The service URL is the base followed by the slashed date and a
		// trailing slash.
		if (objectsStore.avcMode) {
			String startTime = startTimeDayTextField.getText().replace("/", "")
					+ "T" + startTimeHourTextField.getText()
					+ startTimeMinTextField.getText()
					+ startTimeSecTextField.getText();
			String endTime = endTimeDayTextField.getText().replace("/", "")
					+ "T" + endTimeHourTextField.getText()
					+ endTimeMinTextField.getText()
					+ endTimeSecTextField.getText();
			// set up the movie service URL and file name
			objectsStore.movieServiceURL = objectsStore.movieServiceURLBase
					+ startTimeDayTextField.getText() + "/";
			objectsStore.assignMovieServiceFilename(movieCadence,
					meanWavelTextLabel.getText(), startTime, endTime);
		}

		// Backslashes become slashes and a trailing slash is ensured, so "C:\data\out" is stored
		// as "C:/data/out/".
		directoryTextField.setText(directoryTextField.getText().replace('\\',
				'/')); // replace backslash with forward slash
		if (!directoryTextField.getText().endsWith("/")) {
			directoryTextField.setText(directoryTextField.getText() + "/");
		}

		objectsStore.assignDirectoryName(directoryTextField.getText());

		// The publisher-ID file is written only outside heartbeat mode.
		if (!heartBeatFlag) {
			printInfoFile.writePublisherIdFile(objectsStore);
		}
		if (testUpload) {
			objectsStore.assignFRMHumanFlag("F");
		}

		// Appended after the directory was stored once, so "out/" becomes "out/testing/" for every
		// file named below.
		if (testing) {
			objectsStore.assignDirectoryName(directoryTextField.getText()
					+ "testing/");
		}

		// Replaces any selection with the object at position 0 and the first channel of each
		// parallel vector, and sets instrument and observatory to "TRACE". The form is shown only
		// when no parameter counts are stored yet.
		if (heartBeatFlag) { // heartbeat registers a single AR event
			objectsStore.channelIDsSelected.clear();
			objectsStore.meanWavelSelected.clear();
			objectsStore.meanWavelUnitSelected.clear();
			objectsStore.observatorysSelected.clear();
			objectsStore.instrumentsSelected.clear();
			objectsStore.telescopesSelected.clear();

			this.selectedObjects[0] = "AR";
			this.selectedObjects[1] = "0";
			if (objectsStore.SelectedObjectNumParams.isEmpty()) { // no NothingReported form
				ObjectForm.showForm(frame, null, 0, 0, " ", " ", objectsStore,
						false, heartBeatFlag, testUpload);
			}
			imageFile = new File(objectsStore.imageName);
			objectsStore.instrument = "TRACE";

			// channelIDs.get(0) and entry 0 of each vector must exist, so a heartbeat run needs at
			// least one channel that passed the constructor's check.
			objectsStore.channelIDsSelected.add(channelIDs.get(0));
			objectsStore.meanWavelSelected.add(objectsStore.meanWavel.get(0));
			objectsStore.meanWavelUnitSelected
					.add(objectsStore.meanWavelUnit.get(0));
			objectsStore.observatorysSelected
					.add(objectsStore.observatoryVector.get(0));
			objectsStore.instrumentsSelected
					.add(objectsStore.instrumentVector.get(0));
			objectsStore.telescopesSelected
					.add(objectsStore.telescopeVector.get(0));

			this.numOfChannels = 1;
			objectsStore.observatory = "TRACE";
			objectsStore.assignFRMHumanFlag("F");

		}

		// Only the first position is checked. "-1" stops here and re-enables the button; a real
		// selection such as "4,2" gives two objects.
		String[] parsedItems = this.selectedObjects[1].split(",");
		if (Integer.valueOf(parsedItems[0].trim()).intValue() < 0) {
			JOptionPane.showMessageDialog(frame, "Gotta select an object!");
			registerEventButton.setEnabled(true);
			return;
		}

		int numObjects = Array.getLength(parsedItems);

		// File slots are laid out channel by channel: fileIndex = i + k × numObjects. With 2
		// objects and 3 channels, channel 1 object 1 uses slot 3, and slots 0–5 are all used.
		// eventTypeInit is set before each call so the call sees the current object's type.
		for (int k = 0; k < this.numOfChannels; k++) {
			for (int i = 0; i < numObjects; i++) {
				int fileIndex = i + k * numObjects;
				objectsStore.eventTypeInit = objectsStore.ObjectsList
						.get(Integer.valueOf(parsedItems[i].trim()).intValue()
								+ objectsStore.objectListStart);
				objectsStore.assignHelioFileName(fileIndex,
						objectsStore.directoryName,
						objectsStore.meanWavelSelected.get(k).replace(" ", ""),
						testUpload);
				objectsStore
						.assignSOTFileName(fileIndex,
								objectsStore.directoryName,
								objectsStore.meanWavelSelected.get(k).replace(
										" ", ""));
			}
		}
		// Meta-event names are made only with more than one channel: one per object, indexed by
		// object alone.
		if (this.numOfChannels > 1) {
			for (int i = 0; i < numObjects; i++) {
				objectsStore.eventTypeInit = objectsStore.ObjectsList
						.get(Integer.valueOf(parsedItems[i].trim()).intValue()
								+ objectsStore.objectListStart);
				objectsStore.assignMetaEventFileName(i,
						objectsStore.directoryName, this.testUpload);
			}
		}
		// Asked for only when no password is stored and neither heartbeat nor testing is on. An
		// empty result stops here, so a later press asks again.
		if (objectsStore.contrasena.equals("") && !heartBeatFlag && !testing) {
			String[] ret = PassWord.getPassword(frame, registerEventButton,
					objectsStore.userName);
			objectsStore.assignUserName(ret[0]);
			objectsStore.assignContrasena(ret[1]);

			if (objectsStore.contrasena.equals("")) {
				JOptionPane.showMessageDialog(frame,
						"Invalid password entry.\n"
								+ "Select Register Event to try again");
				registerEventButton.setEnabled(true);
				return;
			}
		}
		for (int k = 0; k < this.numOfChannels; k++) {
			for (int i = 0; i < numObjects; i++) {
				int fileIndex = i + k * numObjects;
				objectsStore.assignEventType(objectsStore.ObjectsListDescription
						.get(Integer.valueOf(parsedItems[i].trim()).intValue()
								+ objectsStore.objectListStart));
				objectsStore.eventTypeInit = objectsStore.ObjectsList
						.get(Integer.valueOf(parsedItems[i].trim()).intValue()
								+ objectsStore.objectListStart);

				// This object's parameters are a slice of ParamFromTextFields that starts at the
				// sum of the earlier objects' counts in SelectedObjectNumParams. Example: counts 3
				// and 2 give object 0 entries 0–2 and object 1 entries 3–4.
				int start = 0;
				for (int j = 0; j < i; j++) {
					start += objectsStore.SelectedObjectNumParams
							.get(j).intValue();
				}
				int end = start
						+ objectsStore.SelectedObjectNumParams
								.get(i).intValue();

				int count = 0;
				// Each fullContents line is a comma-separated row. A row is kept when its
				// parameterIndex column equals one of this object's form parameters and its column
				// for this object's type (position + objectListStart) holds a positive integer.
				// The kept row supplies the XML tag, source, section and required columns beside
				// the entered value.
				for (Iterator iter = objectsStore.fullContents.iterator(); iter
						.hasNext();) {

					String[] parsedItems2 = objectsStore.fullContents
							.get(count).split(",");

					int count2 = 0;

					for (count2 = start; count2 < end; count2++) {
						if (objectsStore.ParamFromTextFields.get(count2)
								.equals(parsedItems2[objectsStore.parameterIndex]))
						{
							// The type column is parsed with Integer.valueOf, so a non-integer
							// cell raises NumberFormatException at this point.
							if (Integer.valueOf(
									parsedItems2[Integer.valueOf(
											parsedItems[i].trim()).intValue()
											+ objectsStore.objectListStart])
									.intValue() > 0) {
								objectsStore.Param
										.add(objectsStore.ParamFromTextFields
												.get(count2));
								objectsStore.ParamValue
										.add(objectsStore.ParamValueFromTextFields
												.get(count2).trim());
								objectsStore.XMLTag
										.add(parsedItems2[objectsStore.voTranslationIndex]);
								objectsStore.Source
										.add(parsedItems2[objectsStore.sourceIndex]);
								objectsStore.Section
										.add(parsedItems2[objectsStore.voParamTypeIndex]);
								objectsStore.ReqOpt
										.add(parsedItems2[objectsStore.requiredIndex]);
								// Adds the row's value from every column whose ObjectsList entry
								// equals the current event type, since row columns and ObjectsList
								// positions line up.
								int fiveOrNineCount = 0;
								for (Iterator fiveOrNineIter = objectsStore.ObjectsList
										.iterator(); fiveOrNineIter.hasNext();) {
									if (objectsStore.ObjectsList
											.get(fiveOrNineCount).equals(
													objectsStore.eventTypeInit)) {
										objectsStore.FiveOrNine
												.add(parsedItems2[fiveOrNineCount]);
									}
									fiveOrNineCount++;
									fiveOrNineIter.next();
								}
							}
						}

					}
					iter.next();
					count++;

				}

				if (testing) {
					System.out.println("Creating:  "
							+ objectsStore.helioFileName.get(fileIndex));
				}
				// -1 means the write failed. In heartbeat mode exitGracefully ends the run;
				// otherwise the method returns with the button enabled.
				int successfulWrite = printVOEvent.writeFile(
						objectsStore.directoryName, objectsStore,
						objectsStore.channelIDsSelected.get(k),
						objectsStore.meanWavelSelected.get(k),
						objectsStore.meanWavelUnitSelected.get(k),
						objectsStore.observatorysSelected.get(k),
						objectsStore.instrumentsSelected.get(k), i, fileIndex,
						heartBeatFlag, testUpload, false);

				if (successfulWrite == -1) {
					if (!heartBeatFlag) {
						JOptionPane
								.showMessageDialog(
										frame,
										"Unable to write to disk.\n"
												+ "Do you have write privileges?\n"
												+ "Is the disk full?");
						registerEventButton.setEnabled(true);
						return;
					} else {
						System.out
								.println("Unable to write to disk.\n"
										+ "Do you have write privileges?\n"
										+ "Is the disk full?");
						exitGracefully(1, "Unable to write to disk.");
					}
				}

				// A successful return is also checked on disk. In the GUI a missing file is only
				// reported here, and the presence loop below then blocks the upload.
				File fileCheck = new File(
						objectsStore.helioFileName.get(fileIndex));
				if (!fileCheck.isFile()) {
					if (!heartBeatFlag) {
						JOptionPane.showMessageDialog(frame,
								"Error creating VOEvent file:  "
										+ objectsStore.helioFileName
												.get(fileIndex));
						registerEventButton.setEnabled(true);
					} else {
						System.out.println("Error creating VOEvent file:  "
								+ objectsStore.helioFileName.get(fileIndex));
						exitGracefully(1, "Error creating VOEvent file:  "
								+ objectsStore.helioFileName.get(fileIndex));
					}
				}
				// Runs during the second channel pass, once for each object i, to write that
				// object's meta-event file. writeFile gets the event type in the channel slot, "0"
				// as wavelength, "HEK" as instrument and true as the last flag, and
				// uploadingMetaEvent records that an upload is due.
				if (k == 1) {// i.e. if multiple meanwavels selected
					successfulWrite = printVOEvent.writeFile(
							objectsStore.directoryName, objectsStore,
							objectsStore.eventTypeInit, // event type of all
														// meanwavels
							"0", objectsStore.meanWavelUnitSelected.get(k),
							objectsStore.observatorysSelected.get(k),
							"HEK", i, i, heartBeatFlag, testUpload, true);
					this.uploadingMetaEvent = true;
					if (successfulWrite == -1) {
						if (!heartBeatFlag) {
							JOptionPane
									.showMessageDialog(
											frame,
											"Unable to write to disk.\n"
													+ "Do you have write privileges?\n"
													+ "Is the disk full?");
							registerEventButton.setEnabled(true);
							return;
						} else {
							System.out
									.println("Unable to write to disk.\n"
											+ "Do you have write privileges?\n"
											+ "Is the disk full?");
							exitGracefully(1, "Unable to write to disk.");
						}
					}
					// The meta-event file is looked up by object index i, matching how its names
					// were assigned.
					fileCheck = new File(objectsStore.metaEventFileName.get(i));
					if (!fileCheck.isFile()) {
						if (!heartBeatFlag) {
							JOptionPane.showMessageDialog(frame,
									"Error creating VOEvent file:  "
											+ objectsStore.metaEventFileName
													.get(i));
							registerEventButton.setEnabled(true);
							return;
						} else {
							System.out.println("Error creating VOEvent file:  "
									+ objectsStore.metaEventFileName.get(i));
							exitGracefully(1, "Error creating VOEvent file:  "
									+ objectsStore.metaEventFileName.get(i));
						}
					}
				}
				if (objectsStore.uploadHCR) {
					if (testing) {
						System.out.println("Creating:  "
								+ objectsStore.helioFileName.get(fileIndex));
					}
					// SOT files reuse fileIndex, so sotFileName has the same channel-by-channel
					// layout as helioFileName.
					int successfulWriteSOT = printVOEvent.writeSOTFile(
							objectsStore.directoryName, objectsStore,
							objectsStore.channelIDsSelected.get(k),
							objectsStore.telescopesSelected.get(k),
							objectsStore.observatorysSelected.get(k),
							objectsStore.instrumentsSelected.get(k), i,
							fileIndex);

					if (successfulWriteSOT == -1) {
						if (!heartBeatFlag) {
							JOptionPane
									.showMessageDialog(
											frame,
											"Unable to write to disk.\n"
													+ "Do you have write privileges?\n"
													+ "Is the disk full?");
							registerEventButton.setEnabled(true);
							return;
						} else {
							System.out
									.println("Unable to write to disk.\n"
											+ "Do you have write privileges?\n"
											+ "Is the disk full?");
							exitGracefully(1, "Unable to write to disk.");
						}
					}

					File fileCheck2 = new File(
							objectsStore.sotFileName.get(fileIndex));
					if (!fileCheck2.isFile()) {
						if (!heartBeatFlag) {
							JOptionPane.showMessageDialog(frame,
									"Error creating SOT VOEvent file:  "
											+ objectsStore.sotFileName
													.get(fileIndex));
							registerEventButton.setEnabled(true);
							return;
						} else {
							System.out
									.println("Error creating SOT VOEvent file:  "
											+ objectsStore.sotFileName
													.get(fileIndex));
							exitGracefully(1,
									"Error creating SOT VOEvent file:  "
											+ objectsStore.sotFileName
													.get(fileIndex));
						}
					}
				}
				// Runs after each channel-and-object pass, before the next pass adds its parameter
				// rows.
				objectsStore.clearToWrite();
			}
		}

		File[] voEventFiles = new File[objectsStore.helioFileName.size()];
		int countEventsHelio = 0;

		boolean voEventFilesOK = true;

		// Determine if all Event files are present
		for (Iterator iter = objectsStore.helioFileName.iterator(); iter
				.hasNext();) {
			// In the GUI a missing file sets voEventFilesOK to false but the loop goes on, so
			// every missing name is reported before the upload condition below fails.
			voEventFiles[countEventsHelio] = new File(
					objectsStore.helioFileName.get(countEventsHelio));
			if (!voEventFiles[countEventsHelio].isFile()) {
				if (!heartBeatFlag) {
					JOptionPane.showMessageDialog(frame,
							"File " + voEventFiles[countEventsHelio].getName()
									+ " does not exist.");
					voEventFilesOK = false;
					registerEventButton.setEnabled(true);
				} else {
					System.out.println("File "
							+ voEventFiles[countEventsHelio].getName()
							+ " does not exist.");
					exitGracefully(1, "File "
							+ voEventFiles[countEventsHelio].getName()
							+ " does not exist.");
				}
			}
			iter.next();
			countEventsHelio++;
		}

		System.out.println("\nvoEventFilesNames\n");
		for (int i = 0; i < voEventFiles.length; i++) {
			System.out.println(voEventFiles[i]);
		}
		System.out.println("\n");
		// The SOT array is sized even when uploadHCR is false; it is filled and checked only when
		// SOT files were written.
		this.sotVOEventFiles = new File[objectsStore.sotFileName.size()];
		int countEventsSOT = 0;
		boolean sotVOEventFilesOK = true;

		if (objectsStore.uploadHCR) {

			countEventsSOT = 0;
			for (Iterator iter = objectsStore.sotFileName.iterator(); iter
					.hasNext();) {
				sotVOEventFiles[countEventsSOT] = new File(
						objectsStore.sotFileName.get(countEventsSOT));
				if (!sotVOEventFiles[countEventsSOT].isFile()) {
					if (!heartBeatFlag) {
						JOptionPane.showMessageDialog(frame, "File "
								+ sotVOEventFiles[countEventsSOT].getName()
								+ " does not exist.");
						sotVOEventFilesOK = false;
						registerEventButton.setEnabled(true);
						return;
					} else {
						System.out.println("File "
								+ sotVOEventFiles[countEventsSOT].getName()
								+ " does not exist.");
						exitGracefully(1, "File "
								+ sotVOEventFiles[countEventsSOT].getName()
								+ " does not exist.");
					}
				}
				iter.next();
				countEventsSOT++;
			}
		}
		// Prints what would be uploaded to standard output.
		if (testing) { // print info; upload only when testUpload is set
			registerEventButton.setEnabled(true);
			System.out.println("Uploading to HPKB:  ");
			System.out.println("\tObs Title:  " + objectsStore.obsTitle);
			System.out.println("\tDescription:  " + objectsStore.description);
			System.out.println("\tMovie:  " + movieFile.getPath());
			System.out.println("\tImage File:  " + imageFile.getPath());
			for (int k = 0; k < voEventFiles.length; k++) {
				System.out.println("\tVoEventfile:  " + voEventFiles[k]);
			}

			if (objectsStore.uploadHCR) {
				System.out.println("Uploading to SOT KB:  ");
				System.out.println("\tObs Title:  " + objectsStore.obsTitle);
				System.out.println("\tDescription:  "
						+ objectsStore.description);
				System.out.println("\tMovie:  " + movieFile.getPath());
				System.out.println("\tImage File:  " + imageFile.getPath());
				for (int k = 0; k < countEventsSOT; k++) {
					System.out.println("\tsotVOEventfile:  "
							+ sotVOEventFiles[k]);
				}
			}
			// In this branch the call only builds the request text, since invokeMovieService skips
			// writing and sending while testing is set.
			if (objectsStore.avcMode) {
				invokeMovieService();
			}
			if (this.uploadingMetaEvent && testUpload) {
				uploadMetaEvent();
			}
			// Without testUpload, testing ends here. With it, heartbeat runs stop with status 0,
			// and GUI runs fall through to the upload below.
			if (!testUpload) {
				System.out.println("Returning now...");
				return;
			} else {
				if (heartBeatFlag) {
					exitGracefully(0, "Nominal");
				}
			}
		}

		if (objectsStore.avcMode) {
			invokeMovieService();
		}

		// The upload needs every check to be true and a stored password. With an empty password,
		// as in heartbeat or testing runs with none stored, nothing is uploaded and the method
		// ends.
		if (imageOK && movieOK && voEventFilesOK && sotVOEventFilesOK
				&& !objectsStore.contrasena.equals("")) {
			PodClientImplementation tempUploader = null;

			// Any exception while constructing the client counts as a login failure. In the GUI
			// the stored user name and password are cleared, so the next press prompts again.
			try {
				tempUploader = new PodClientImplementation(this.helioKBUrl,
						objectsStore.userName, objectsStore.contrasena);
				this.userNameOK = true;
			} catch (Exception loginException) {
				if (!heartBeatFlag) {

					JOptionPane.showMessageDialog(frame,
							"Login Exception:  " + loginException
									+ "\n\nPlease check \n"
									+ System.getenv("HOME")
									+ "/pod-client.log\n"
									+ "for more information");
					objectsStore.userName = "";
					objectsStore.contrasena = "";
					this.userNameOK = false;
					registerEventButton.setEnabled(true);
					return;
				} else {
					System.out
							.println("Login authentication failed, check username and password.");
					exitGracefully(1, "Login authentication failed");
				}
			}
			if (this.userNameOK) {
				if (heartBeatFlag) {
					System.out.println("\nLogin authentication OK\n");
				}
				try {
					this.uploadingHelio = true;

					String podIdFromUploader = null;

					// Interactive runs without testUpload send the VOEvent files with the image
					// alone when there is no movie, or with both movie and image. Heartbeat and
					// testUpload runs send only the XML files.
					if (!heartBeatFlag && !testUpload) {
						if (objectsStore.noMovie) {
							podIdFromUploader = tempUploader.uploadImage(
									objectsStore.obsTitle,
									objectsStore.description,
									objectsStore.obsTitle, imageFile,
									voEventFiles);
							System.out.println("got podId: "
									+ podIdFromUploader);
						} else {
							podIdFromUploader = tempUploader.uploadMovie(
									objectsStore.obsTitle,
									objectsStore.description,
									objectsStore.obsTitle, movieFile,
									imageFile, voEventFiles);
							System.out.println("got podId: "
									+ podIdFromUploader);
						}
					} else {
						podIdFromUploader = tempUploader.uploadXml
								(voEventFiles);
						System.out.println("got podId: " + podIdFromUploader);
					}

					// With a meta-event file pending, uploadMetaEvent uploads it and ends the run
					// on success; otherwise showSuccessMessage ends it. Both paths reach
					// exitGracefully(0, "Nominal").
					if (this.uploadingMetaEvent) { // true if more than one
													// channel
						uploadMetaEvent();
						this.uploadingMetaEvent = false;
					} else {
						showSuccessMessage();
					}
				} catch (Exception upLoadException) {
					// The failure is always printed. The GUI also shows it and re-enables the
					// button, while heartbeat mode exits with status 1.
					System.out.println("UploadException:  "
							+ upLoadException);
					if (!heartBeatFlag) {
						JOptionPane
								.showMessageDialog(frame,
										"Upload to webpage was not successful\n "
												+ upLoadException
												+ "\n\nPlease check \n"
												+ System.getenv("HOME")
												+ "/pod-client.log\n"
												+ "for more information");
						registerEventButton.setEnabled(true);
						return;
					} else {
						System.out.println("Upload to HEK not successful.");

						exitGracefully(1, "Upload to HEK not successful.");
					}
				}

				JDialog upDialog = new JDialog(frame, "Uploading "
						+ objectsStore.obsTitle + " to HEK", false);

				JPanel contentPane = new JPanel(new BorderLayout());

				// force the color to be painted
				contentPane.setOpaque(true);

				// set the content pane for the dialog
				upDialog.setContentPane(contentPane);
				upDialog.setSize(new Dimension(300, 150));
				if (!heartBeatFlag) {
					upDialog.setVisible(true);
				}

			}
		}
	}

	/**
	 * Hides the SOT dialog if one was made, confirms in the GUI, then exits with status 0, so this
	 * call never returns.
	 */
	private void showSuccessMessage() {
		if (uploadsotDialog != null) {
			this.uploadsotDialog.setVisible(false);
		}
		if (!heartBeatFlag)
			JOptionPane.showMessageDialog(frame,
					"Upload to KB successful!\n\n" + "Annotator closing...");
		exitGracefully(0, "Nominal");
	}

	@SuppressWarnings("unused")
	private void uploadSotKB() {

		if (objectsStore.uploadHCR) {
			boolean userNameSOTOK = false;
			try {
				uploaderSOT = new PodClientImplementation(helioKBUrl,
						objectsStore.userName, objectsStore.contrasena);
				userNameSOTOK = true;
			} catch (Exception loginException) {
				JOptionPane.showMessageDialog(frame, "Login Exception:  "
						+ loginException + "\n\n" + "Please check \n"
						+ System.getenv("HOME") + "/pod-client.log\n"
						+ "for more information");
				objectsStore.userName = "";
				objectsStore.contrasena = "";
				userNameSOTOK = false;
				registerEventButton.setEnabled(true);
				return;
			}
			if (userNameSOTOK) {
				try {
					this.uploadingSOT = true;
					uploaderSOT.uploadXml(sotVOEventFiles);
				} catch (Exception upLoadException) {
					System.out.println("UploadException:  "
							+ upLoadException);
					JOptionPane.showMessageDialog(frame,
							"Upload was not successful\n " + upLoadException);
					registerEventButton.setEnabled(true);
					return;
				}

				uploadsotDialog = new JDialog(frame,
						"Upload to SOT KnowledgeBase");
				uploadsotAbortLabel = new JLabel("Uploading "
						+ objectsStore.obsTitle + " to sot KB... ");

				abortButtonSOT = new JButton("Abort");
				abortButtonSOT.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String newNonAbortMsg = "Abort-Upload no longer supported.  "
								+ "If you want an event removed send "
								+ "email to events@solarlab.example";
						if (uploadsotAbortLabel.getText()
								.equals(newNonAbortMsg)) { // cancel then ok
							uploadsotDialog.setVisible(false);
							registerEventButton.setEnabled(true);
							return;
						}
						uploadsotAbortLabel.setText(newNonAbortMsg);
						uploadingSOT = false; // abort
						abortButtonSOT.setText("OK");
					}
				});

				JPanel abortPanel = new JPanel();
				abortPanel.setLayout(new BoxLayout(abortPanel,
						BoxLayout.LINE_AXIS));

				abortPanel.add(Box.createHorizontalGlue());
				abortPanel.add(abortButtonSOT);
				abortPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5,
						5));

				// push the label into a panel for a little spacing around it
				JPanel contentPane = new JPanel(new BorderLayout());
				contentPane.add(uploadsotAbortLabel, BorderLayout.CENTER);
				contentPane.add(abortPanel, BorderLayout.PAGE_END);

				// force the color to be painted
				contentPane.setOpaque(true);

				// set the content pane for the dialog
				uploadsotDialog.setContentPane(contentPane);
				uploadsotDialog.setSize(new Dimension(300, 150));
				uploadsotDialog.setVisible(true);
			}
		} else {
			exitGracefully(0, "Nominal");
		}
	}

	/**
	 * Builds the array of meta-event files, logs in with the stored credentials and uploads them
	 * with the image (avc mode) or with the movie and image. A login failure exits with status 1
	 * in every mode. An upload failure reports and re-enables the button in the GUI, or exits in
	 * heartbeat mode; success exits through showSuccessMessage.
	 */
	@SuppressWarnings("unused")
	private void uploadMetaEvent() {
		metaEventVOEventFiles = new File[objectsStore.metaEventFileName.size()];
		int countEventsMeta = 0;

		boolean metaEventVOEventFilesOK = true;

		// Determine if all Event files are present
		for (Iterator iter = objectsStore.metaEventFileName.iterator(); iter
				.hasNext();) {
			metaEventVOEventFiles[countEventsMeta] = new File(
					objectsStore.metaEventFileName.get(countEventsMeta));
			// Each missing file brings its own message, naming only the file.
			if (!metaEventVOEventFiles[countEventsMeta].isFile()) {
				JOptionPane.showMessageDialog(frame, "File "
						+ metaEventVOEventFiles[countEventsMeta].getName()
						+ " does not exist.");
				metaEventVOEventFilesOK = false;
			}
			iter.next();
			countEventsMeta++;
		}
		// Nothing is uploaded unless a password is stored.
		if (!objectsStore.contrasena.equals("")) {
			String podIdFromUploader = null;
			try {
				uploaderMetaEvent = new PodClientImplementation(helioKBUrl,
						objectsStore.userName, objectsStore.contrasena);
				this.userNameOK = true;
			} catch (Exception loginException) {
				System.out
						.println("Login authentication failed, check username and password.");
				exitGracefully(1, "Login authentication failed");
			}
			if (this.userNameOK) {
				try {
					System.out.println("Uploading MetaEvents");
					uploadsotDialog = new JDialog(frame, "Uploading MetaEvent");

					// avc mode sends only the image with the files; otherwise the movie chosen at
					// registration goes with them.
					if (objectsStore.avcMode) {
						podIdFromUploader = uploaderMetaEvent.uploadImage(
								objectsStore.obsTitle,
								objectsStore.description,
								objectsStore.obsTitle, imageFile,
								metaEventVOEventFiles);
					} else {
						System.out.println("Need to upload Panorama movie");
						podIdFromUploader = uploaderMetaEvent.uploadMovie(
								objectsStore.obsTitle,
								objectsStore.description,
								objectsStore.obsTitle, movieFile, imageFile,
								metaEventVOEventFiles);

					}

					showSuccessMessage();
				} catch (Exception upLoadException) {
					if (!heartBeatFlag) {

						JOptionPane.showMessageDialog(frame,
								"Upload to webpage was not successful\n "
										+ upLoadException
										+ "\n\nPlease check \n"
										+ System.getenv("HOME")
										+ "/pod-client.log\n"
										+ "for more information");
						upLoadException.printStackTrace();
						registerEventButton.setEnabled(true);
						return;
					} else {
						System.out
								.println("Upload of MetaEvent to HER not successful.");
						exitGracefully(1,
								"Upload of MetaEvent to HER not successful.");
					}
				}
			}
		}
	}

	/**
	 * Builds the movie-service request from movieDirectory and the file name set in uploadEvents,
	 * records it in a file in that directory, then sends it. While testing, it builds the text
	 * only. A failed request exits with status 1.
	 */
	@SuppressWarnings("unused")
	private void invokeMovieService() {

		String annotatorMovieServiceCallFile = "annotator_movieservicecall";
		// Slashes are percent-encoded so the directory fits in one query value: "/data/m" becomes
		// "%2Fdata%2Fm".
		String movieDirectoryClean = movieDirectory.replaceAll("/", "%2F");
		String httpCommand = "https://www.solarlab.example/cgi-ssw/ssw_service_make_movie.sh?"
				+ "movie_dir="
				+ movieDirectoryClean
				+ "&movie_name="
				+ objectsStore.movieServiceFileName;
		if (!testing) {
			// -1 from writeFileString means the record could not be written. The user is told, and
			// the request is still sent.
			int statusWrite = printInfoFile.writeFileString(movieDirectory,
					annotatorMovieServiceCallFile, httpCommand, false);
			if (statusWrite == -1) { // movie directory could not be written
				JOptionPane
						.showMessageDialog(
								frame,
								"Directory: "
										+ movieDirectory
										+ " not found\n"
										+ "Please verify movie directory sent from Panorama.\n"
										+ "Invoking movie service call now...");
			}
			try {
				// Only failure matters here: any exception from readUrl prints its message and
				// exits with status 1.
				IOUtil.readUrl(httpCommand);
			} catch (Exception e) {
				System.out.println("Error: " + e.getMessage());
				exitGracefully(1, "Error received when calling movie service.");
			}
		}
	}

	/**
	 * Ends the JVM with exitStatus on every call. In heartbeat mode it first reports Running (for
	 * status 0) or Failed (for anything else) to a status service, along with a UTC timestamp, the
	 * message, the backup designation and the cadence.
	 */
	private void exitGracefully(int exitStatus, String message) { // in heartbeat
																	// mode, reports
																	// status first

		if (heartBeatFlag) {
			String status = "";

			// Spaces become %20 so the message can sit in the query: "Upload failed" becomes
			// "Upload%20failed".
			message = message.replaceAll(" ", "%20");
			if (exitStatus == 0) {
				status = "Running";
			} else {
				status = "Failed";
			}
			// Subtracting the zone and daylight-saving offsets turns local time into UTC before
			// formatting. At UTC+2 with no DST, 14:00 local is written as 12:00; colons then
			// become %3A.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MILLISECOND, -cal.get(Calendar.ZONE_OFFSET)
					- cal.get(Calendar.DST_OFFSET));
			Date currentDate = cal.getTime();

			SimpleDateFormat currentDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss");
			String currentDateString = currentDateFormat.format(currentDate);
			currentDateString = currentDateString.replaceAll(":", "%3A");
			String httpCommand = "https://www.solarlab.example/cgi-ssw/ssw_service_hpkb_status.sh?"
					+ "PROCESS_ORIG=Event%20Annotator%20-%20SG"
					+ "&TIME_DATE="
					+ currentDateString
					+ "&STATUS="
					+ status
					+ "&MESSAGE="
					+ message
					+ "&BACKUP="
					+ backup
					+ "&CADENCE="
					+ heartBeatCadence
					+ "&ssw_service=hpkb_status";
			System.out.println("httpCommand:  " + httpCommand);
			// A failed status report is only printed; the exit below still happens.
			try {
				IOUtil.readUrl(httpCommand);
			} catch (Exception e) {
				System.out.println("Error: " + e.getMessage());
			}

		}

		System.exit(exitStatus);
	}

	/**
	 * Runs on the event-dispatch thread through invokeLater. The frame is packed and shown only
	 * outside heartbeat mode, where the constructor has already run uploadEvents.
	 */
	private static void createAndShowGUI() {
		JFrame frame = new JFrame("The Annotator");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Annotator newContentPane = new Annotator(frame);
		newContentPane.setOpaque(true);
		frame.setContentPane(newContentPane);

		if (!heartBeatFlag) {
			frame.pack();
			frame.setVisible(true);
		}

	}

	/**
	 * Prints the listed options and exits with status -1. main calls it for -help and whenever an
	 * option that takes a value is last in the list.
	 */
	private static void usage() {
		System.out.println("");
		System.out.println("USAGE");
		System.out.println("Options are:");
		System.out.println("-xcen <xcenvalue>");
		System.out.println("-ycen <ycenvalue>");
		System.out.println("-xfov <xfovvalue>");
		System.out.println("-yfov <yfovvalue>");
		System.out.println("-starttime <starttime>");
		System.out.println("-stoptime <stoptime>");
		System.out.println("-observables <fg,sp,...>");
		System.out.println("-telescope <telescope>");
		System.out.println("-instrument <instrument>");
		System.out.println("-observatory <observatory>");
		System.out.println("-cites <citations>");
		System.out.println("-channels <channels>");
		System.out.println("-bboxllx <bboxllx>");
		System.out.println("-bboxlly <bboxlly>");
		System.out.println("-bboxurx <bboxurx>");
		System.out.println("-bboxury <bboxury>");
		System.out.println("-moviefile <moviefilename>");
		System.out.println("-imagefile <imagefilename>");
		System.out.println("-imagefile2 <imagefilename2>");
		System.out.println("-noeventsidentified");
		System.out.println("");
		System.exit(-1);

	}

	/**
	 * Parses options case-insensitively into locals and static flags, builds the shared
	 * objectsStore, then hands GUI creation to the event-dispatch thread. objectsStore must exist
	 * before that, since the constructor reads it. Unknown options are ignored.
	 */
	public static void main(String[] args) throws IOException {
		// Numeric options default to "0" and text options to empty; start and stop times stay null
		// when not given.
		String xcen = "0";
		String ycen = "0";
		String xfov = "0";
		String yfov = "0";
		String starttime = null;
		String stoptime = null;
		String telescope = "";
		String instrument = "";
		String observatory = "";
		String citations = "";
		String channels = "";
		String bboxllx = "0";
		String bboxlly = "0";
		String bboxurx = "0";
		String bboxury = "0";
		String moviefile = "";
		String imagefile = "";
		String imagefile2 = "";
		boolean noEvent = false;
		boolean testVOEventSpec = false;
		boolean avcMode = false;

		// Points java.util.logging at a properties file under the directory named by the SSW
		// environment variable.
		System.setProperty(
				"java.util.logging.config.file",
				System.getenv("SSW")
						+ "/packages/panorama/binaries/logging.properties");

		// An option that takes a value advances i past it, so the value is never read as an option
		// itself.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-xcen")) {
				i++;
				if (i >= args.length)
					usage();
				xcen = args[i];
			} else if (args[i].equalsIgnoreCase("-ycen")) {
				i++;
				if (i >= args.length)
					usage();
				ycen = args[i];
			} else if (args[i].equalsIgnoreCase("-xfov")) {
				i++;
				if (i >= args.length)
					usage();
				xfov = args[i];
			} else if (args[i].equalsIgnoreCase("-yfov")) {
				i++;
				if (i >= args.length)
					usage();
				yfov = args[i];
			} else if (args[i].equalsIgnoreCase("-starttime")) {
				i++;
				if (i >= args.length)
					usage();
				starttime = args[i];
			} else if (args[i].equalsIgnoreCase("-stoptime")) {
				i++;
				if (i >= args.length)
					usage();
				stoptime = args[i];
			} else if (args[i].equalsIgnoreCase("-telescope")) {
				i++;
				if (i >= args.length)
					usage();
				telescope = args[i];
			} else if (args[i].equalsIgnoreCase("-instrument")) {
				i++;
				if (i >= args.length)
					usage();
				instrument = args[i];
			} else if (args[i].equalsIgnoreCase("-observatory")) {
				i++;
				if (i >= args.length)
					usage();
				observatory = args[i];
				// The match is case-sensitive: any observatory containing "NONE", such as
				// "NONE_X", becomes "none", while "none_x" stays as it is.
				if (observatory.indexOf("NONE") >= 0) {
					observatory = "none";
				}
			} else if (args[i].equalsIgnoreCase("-cites")) {
				i++;
				if (i >= args.length)
					usage();
				citations = args[i];
				if (citations.length() == 0) {
					citations = "";
				}
			} else if (args[i].equalsIgnoreCase("-channels")) {
				i++;
				if (i >= args.length)
					usage();
				channels = args[i];
			} else if (args[i].equalsIgnoreCase("-bboxllx")) {
				i++;
				if (i >= args.length)
					usage();
				bboxllx = args[i];
			} else if (args[i].equalsIgnoreCase("-bboxlly")) {
				i++;
				if (i >= args.length)
					usage();
				bboxlly = args[i];
			} else if (args[i].equalsIgnoreCase("-bboxurx")) {
				i++;
				if (i >= args.length)
					usage();
				bboxurx = args[i];
			} else if (args[i].equalsIgnoreCase("-bboxury")) {
				i++;
				if (i >= args.length)
					usage();
				bboxury = args[i];
			} else if (args[i].equalsIgnoreCase("-moviefile")) {
				i++;
				if (i >= args.length)
					usage();
				moviefile = args[i];
			} else if (args[i].equalsIgnoreCase("-imagefile")) {
				i++;
				if (i >= args.length)
					usage();
				imagefile = args[i];
			} else if (args[i].equalsIgnoreCase("-imagefile2")) {
				i++;
				if (i >= args.length)
					usage();
				imagefile2 = args[i];
			} else if (args[i].equalsIgnoreCase("-noeventsidentified")) {
				noEvent = true;
			} else if (args[i].equalsIgnoreCase("-heartbeat")) {
				heartBeatFlag = true;
			} else if (args[i].equalsIgnoreCase("-cadence")) {
				i++;
				if (i >= args.length)
					usage();
				heartBeatCadence = args[i];
			} else if (args[i].equalsIgnoreCase("-testing")) {
				testing = true;
			} else if (args[i].equalsIgnoreCase("-testupload")) {
				testUpload = true;
				System.out.println("\ntestUpload:  " + testUpload + "\n");
			} else if (args[i].equalsIgnoreCase("-backupdesignate")) {
				i++;
				if (i >= args.length)
					usage();
				backup = args[i];
			} else if (args[i].equalsIgnoreCase("-userid")) {
				i++;
				if (i >= args.length)
					usage();
				userid = args[i];
			} else if (args[i].equalsIgnoreCase("-moviecadence")) {
				i++;
				if (i >= args.length)
					usage();
				movieCadence = args[i];
			} else if (args[i].equalsIgnoreCase("-moviedirectory")) {
				i++;
				if (i >= args.length)
					usage();
				movieDirectory = args[i];
			} else if (args[i].equalsIgnoreCase("-testvoeventspec")) {
				testVOEventSpec = true;
			} else if (args[i].equalsIgnoreCase("-avc")) {
				avcMode = true;
			} else if (args[i].equalsIgnoreCase("-help")) {
				usage();
			}

		}

		// All parsed values go to the store in one call; the static flags set above stay readable
		// by the instance later.
		objectsStore = new ObjectsParamsStorage(xcen, ycen, xfov, yfov,
				starttime, stoptime, telescope, instrument, observatory,
				citations, channels, bboxllx, bboxlly, bboxurx, bboxury,
				moviefile, imagefile, imagefile2, noEvent, heartBeatFlag,
				testVOEventSpec, avcMode);

		// Schedule a job for the event-dispatching thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createAndShowGUI();
			}
		});

	}

}
