package annotator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.MaskFormatter;

/**
 * Modal dialog that builds one entry field per parameter of the chosen object and writes the
 * entered values into an ObjectsParamsStorage. State is static, so only one form can be in use at
 * a time.
 */
public class ObjectForm extends JDialog implements ActionListener {

	private static ObjectForm internalForm;
	private static String valuesString = "";
	private static boolean save = false;
	private static Frame frame;


	static Vector<JLabel> reqTextFieldsLabels = new Vector<JLabel>();
	static Vector<JTextField> reqTextFields = new Vector<JTextField>();
	static Vector<JLabel> optTextFieldsLabels = new Vector<JLabel>();
	static Vector<JTextField> optTextFields = new Vector<JTextField>();

	static JComboBox rankingComboBox;
	static JFormattedTextField eventExpirationTextField;

	JPanel grid1;
	JPanel grid2;
	JPanel grid3;
	JPanel grid4;
	JPanel grid5;

	static Vector<String> requiredParams = new Vector<String>();
	static Vector<String> requiredParamsType = new Vector<String>();
	static Vector<String> optionalParams = new Vector<String>();
	static Vector<String> optionalParamsType = new Vector<String>();
	static Vector<String> optionalParamsTextFields = new Vector<String>();
	static Vector<String> optionalParamsTypeTextFields = new Vector<String>();

	static Vector<Integer> optionalParamsMatched = new Vector<Integer>();

	static boolean isFlare = false;
	static boolean noEvent = false;
	static String startTimeDate = "";

	JButton saveInfoButton = null;

	/**
	 * Returns only after the dialog closes, because it is modal. When showWindow is false nothing
	 * is shown and the values are stored straight away, with noEvent set so getValues appends new
	 * entries instead of overwriting existing ones.
	 */
	public static String showForm(Component frameComp, Component locationComp, int objectSelected, int objectNumSelected, String labelText, String title, ObjectsParamsStorage objectStore, boolean showWindow, boolean heartBeatFlag, boolean testUpload) {
		frame = JOptionPane.getFrameForComponent(frameComp);
		title = title.trim();
		isFlare = false;
		if(title.trim().equals("FL Information")) {
			isFlare = true;
			startTimeDate = objectStore.startTimeDate.replace("/", "-");
		}
		internalForm = new ObjectForm(frame, locationComp, objectSelected, objectNumSelected, labelText, title, objectStore);
		valuesString = showWindow ? "DoNothing" : ""; // closing the window cancels; a hidden form saves
		internalForm.setVisible(showWindow);
		noEvent = !showWindow;
		if(showWindow == false) {
			// save must be true before getValues runs, otherwise nothing from the hidden form is
			// stored.
			save = true; //Set to true so that event probability is saved in case it is entered.
			noEvent = true;
		}
		return getValues(objectStore, objectNumSelected, heartBeatFlag, testUpload);
	}
	/**
	 *  Builds the dialog.
	 */
	private ObjectForm(Frame frame,
	        Component locationComp,
	        int objectSelected,
	        int objectNumSelected,
	        String labelText,
	        String title,
	        ObjectsParamsStorage objectStore) {
	    super(frame, title, true);

	    //
	    //Clear necessary variables
	    //
	    reqTextFieldsLabels.clear();
		reqTextFields.clear();
		optTextFieldsLabels.clear();
		optTextFields.clear();
		requiredParams.clear();
		requiredParamsType.clear();
		optionalParams.clear();
		optionalParamsType.clear();
		optionalParamsTextFields.clear();
		optionalParamsTypeTextFields.clear();
		optionalParamsMatched.clear();

	    //
	    //Create grid and define borders
	    //
	    grid1 = new JPanel(new GridLayout(0, 1, 0, 3));
	    grid2 = new JPanel(new GridLayout(0, 4, 10, 3));
	    grid3 = new JPanel(new GridLayout(0, 1, 0, 3));
	    grid4 = new JPanel(new GridLayout(0, 4, 10, 3));
	    grid5 = new JPanel(new GridLayout(0, 2, 0, 3)); //Save and cancel buttons

	    grid1.setBorder(BorderFactory.createEmptyBorder(3,5,5,5)); //Top,left,bottom,right
	    grid2.setBorder(BorderFactory.createEmptyBorder(3,5,5,5)); //Top,left,bottom,right
	    grid3.setBorder(BorderFactory.createEmptyBorder(3,5,5,5)); //Top,left,bottom,right
	    grid4.setBorder(BorderFactory.createEmptyBorder(3,5,5,5)); //Top,left,bottom,right
	    grid5.setBorder(BorderFactory.createEmptyBorder(3,5,5,5));

	    //
	    //Create the ranking label
	    //
	    JLabel rankingLabel = new JLabel("Rating  ");
	    rankingComboBox = new JComboBox();
	    rankingComboBox.addItem("1:  Lowest");
	    rankingComboBox.addItem("2:  Low-Moderate");
	    rankingComboBox.addItem("3:  Moderate");
	    rankingComboBox.addItem("4:  High-Moderate");
	    rankingComboBox.addItem("5:  Highest");
	    // Index 2 ("3:  Moderate") is the default; getValues turns it into 3/5.0 = 0.6.
	    rankingComboBox.setSelectedIndex(2);

	    grid4.add(rankingLabel);
	    grid4.add(rankingComboBox);
	    //
	    // Sort Parameters
	    //
	    sortParameters(objectStore, objectSelected);
	    //
	    // Format the Event Expiration Field
	    //
	    MaskFormatter dateFormat = null;
	    try {
	    	// An unfilled mask shows as "    -  -  T  :  :  Z"; getValues compares the text
	    	// against that string to tell whether the field was left empty.
	    	dateFormat = new MaskFormatter("####-##-##T##:##:##Z");
	    } catch (ParseException pe) {
	    	//No format exception
	    }
	    JLabel eventExpirationLabel = new JLabel("Event Expiration");
	    eventExpirationTextField = new JFormattedTextField(dateFormat);

	    grid4.add(eventExpirationLabel);
	    grid4.add(eventExpirationTextField);

	    //
	    //Create the buttons and action listener for each button.
	    //
	    saveInfoButton = new JButton("Save Information");
	    saveInfoButton.setActionCommand("Save");
	    saveInfoButton.addActionListener(this);
	    //
	    JButton cancelButton = new JButton("Cancel");
	    cancelButton.setActionCommand("Cancel");
	    cancelButton.addActionListener(this);

	    //Add stuff to the grid
	    JLabel requiredLabel = new JLabel("Required Parameters");
	    grid1.add(requiredLabel);

	    JLabel optionalLabel = new JLabel("Optional Parameters");
	    grid3.add(optionalLabel);

	    grid5.add(saveInfoButton);
	    grid5.add(cancelButton);

	    //
	    // Place the grids in a box
	    //
	    JPanel box = new JPanel();
	    box.setLayout(new BoxLayout(box,BoxLayout.PAGE_AXIS));
	    grid2.setAlignmentX(LEFT_ALIGNMENT);
	    grid4.setAlignmentX(LEFT_ALIGNMENT);
	    grid5.setAlignmentX(LEFT_ALIGNMENT);
	    box.add(grid1);
	    box.add(grid2);
	    box.add(grid3);
	    box.add(grid4);
	    box.add(grid5);

	    box.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
	    //
	    // Add the stuff into the content pane by boxing it
	    //
	    JPanel pane = new JPanel(new BorderLayout());
	    pane.add(box,BorderLayout.PAGE_START);
	    JScrollPane scroller = new JScrollPane(pane);
	    Container contentPane = getContentPane();
	    contentPane.add(scroller, BorderLayout.CENTER);
	    pack();
	    setLocationRelativeTo(locationComp);
	}
//	 Handle clicks on the "Save" and "Cancel" buttons.
	public void actionPerformed(ActionEvent e) {
		valuesString = "";
		String returnNothing = "DoNothing";
		boolean stayVisible = false;
		//
		//Save button pushed, determine response
		//
		if("Save".equals(e.getActionCommand())) {
			save = true;
			int count = 0;
			for(Iterator iter = requiredParams.iterator(); iter.hasNext();) {
				//
				//Check to make sure all required params are filled. Throw a dialog box.
				//
				if(reqTextFields.get(count).getText().trim().equals("")) {
					JOptionPane.showMessageDialog(frame, requiredParams.get(count) + " required.");
					stayVisible = true;
					save = false;
					break;
				} 
				//
				//Check to make sure Event_PeakTime is filled correctly. Throw a dialog box.
				//
				else if(requiredParams.get(count).equals("Event_PeakTime")) {
					// The mask's empty form with the surrounding spaces trimmed off.
					if(reqTextFields.get(count).getText().trim().equals("-  -  T  :  :  Z")) {
						JOptionPane.showMessageDialog(frame, requiredParams.get(count) + " required.");
						stayVisible = true;
						save = false;
						break;
					} 
					//
					//Check to make sure Event_PeakTime won't be default value for flare.
					else if(reqTextFields.get(count).getText().trim().equals(startTimeDate + "T99:00:00Z") && isFlare == true) {
						JOptionPane.showMessageDialog(frame, requiredParams.get(count) + " not valid.");
						stayVisible = true;
						save = false;
						break;
					}
				} else if(requiredParams.get(count).equals("Event_Probability")) {
					// Non-numeric input counts as out of range. Values from 1 to 100 are taken as
					// percentages, e.g. 25 becomes 0.25. An input of exactly 1 stays 1.0.
					float prob = -1;
					try {
						prob = Float.valueOf(reqTextFields.get(count).getText().trim()).floatValue();
					} catch (NumberFormatException nfe) {}
					if(prob < 0 || prob > 100) {
						JOptionPane.showMessageDialog(frame, "Event_Probability must be between 0 and 1 inclusive");	
						stayVisible = true;
						save = false;
						break;
					}else if(prob ==1) {
						reqTextFields.get(count).setText(Float.toString(prob));
					} else if(prob >=1 && prob <=100) {
						prob = prob/100;
						reqTextFields.get(count).setText(Float.toString(prob));
					}
				}
				
				iter.next();
				count++;
			}
			//
			//Check to make sure optional parameters do not have inconsistent formatting. Throw a dialog box.
			//
			count = 0;
			for(Iterator iter = optionalParams.iterator(); iter.hasNext();) {
				// Optional probabilities are checked only when the field is non-empty. The same
				// percentage rule applies here.
				if(optionalParams.get(count).equals("Event_Probability") && !optTextFields.get(count).getText().equals("")) {
					float prob = -1;
					try {
						prob = Float.valueOf(optTextFields.get(count).getText().trim()).floatValue();
					} catch (NumberFormatException nfe) {}
					if(prob < 0 || prob > 100) {
						JOptionPane.showMessageDialog(frame, "Event_Probability must be between 0 and 1 inclusive");	
						stayVisible = true;
						save = false;
						break;
					}else if(prob ==1) {
						optTextFields.get(count).setText(Float.toString(prob));
					} else if(prob >=1 && prob <=100) {
						prob = prob/100;
						optTextFields.get(count).setText(Float.toString(prob));
					}
				}
				iter.next();
				count++;
			}
		}
        // "DoNothing" tells the caller the form was cancelled; after Save, valuesString stays
        // empty.
        if ("Cancel".equals(e.getActionCommand())) {
            save = false;
            valuesString = returnNothing;
        }

        //
        //Make the window invisible unless required params are not filled in.
        //
        if(stayVisible == false) internalForm.setVisible(false);
        else valuesString = returnNothing; // nothing saved yet, so closing the window cancels
	}

	/**
	 * Appends one name and one value per field to the parallel lists ParamFromTextFields and
	 * ParamValueFromTextFields, in the same order, then records the count in
	 * SelectedObjectNumParams so the caller can split the lists per object.
	 */
	private static String getValues(ObjectsParamsStorage objectStore, int objectNumSelected, boolean heartBeatFlag, boolean testUpload) {
		int count=0, numParams = 0;
		if(save == true) { 
			for(Iterator iter = requiredParams.iterator(); iter.hasNext();) {
				//
				//Required parameters
				//
				objectStore.ParamFromTextFields.add(requiredParams.get(count));
				//
				//If ampersand in string this causes metadata cutoff
				//
				objectStore.ParamValueFromTextFields.add(reqTextFields.get(count).getText().replaceAll("&", ""));
				numParams++; //Add to total number of parameters
				
				//
				//Set values for plotting if the object is selected
				//
				if(requiredParams.get(count).equals("Event_CoordUnit")) {
					objectStore.eventCoordUnit = reqTextFields.get(count).getText().trim();
				} else if(requiredParams.get(count).equals("OBS_Observatory")) {
					objectStore.obsObservatory = reqTextFields.get(count).getText().trim();
				} else if(requiredParams.get(count).equals("Event_Coord1")) {
					objectStore.eventCoord1 = reqTextFields.get(count).getText().trim();
				} else if(requiredParams.get(count).equals("Event_Coord2")) {
					objectStore.eventCoord2 = reqTextFields.get(count).getText().trim();
				} else if(requiredParams.get(count).equals("Event_C1Error")) {
					objectStore.eventC1Error = reqTextFields.get(count).getText().trim();
				} else if(requiredParams.get(count).equals("Event_C2Error")) {
					objectStore.eventC2Error = reqTextFields.get(count).getText().trim();
				} else if(requiredParams.get(count).equals("BoundBox_C1LL")) {
					objectStore.boundBoxllx = reqTextFields.get(count).getText().trim().trim();
				} else if(requiredParams.get(count).equals("BoundBox_C2LL")) {
					objectStore.boundBoxlly = reqTextFields.get(count).getText().trim().trim();
				} else if(requiredParams.get(count).equals("BoundBox_C1UR")) {
					objectStore.boundBoxurx = reqTextFields.get(count).getText().trim().trim();
				} else if(requiredParams.get(count).equals("BoundBox_C2UR")) {
					objectStore.boundBoxury = reqTextFields.get(count).getText().trim().trim();
				} else if(requiredParams.get(count).equals("Event_Probability")) {
					// set needs objectNumSelected to be an existing index; with noEvent, set may
					// fail here unless the entry already exists.
					objectStore.eventProbability.set(objectNumSelected, reqTextFields.get(count).getText().trim().trim());
				}
				iter.next();
				count++;
			}
			int countOptionalParams = 0;
			for(Iterator iter2 = optionalParams.iterator(); iter2.hasNext();) {
				//
				//Optional parameters
				//
				objectStore.ParamFromTextFields.add(optionalParams.get(countOptionalParams).trim());
				//
				//If ampersand in string this causes metadata cutoff
				//
				objectStore.ParamValueFromTextFields.add(optTextFields.get(countOptionalParams).getText().trim().replaceAll("&", ""));
				
				numParams++; //Add to total number of parameters
				
				//Position of the parameter just added
				int lastIndex = objectStore.ParamFromTextFields.size() - 1;
				
				//Store the event probability; without an event only add an empty entry.
				if(objectStore.ParamFromTextFields.get(lastIndex).equals("Event_Probability")) {
					// With noEvent a new entry is appended; otherwise the existing slot is
					// overwritten.
					if(noEvent) {
						objectStore.eventProbability.add("");
					} else {
						objectStore.eventProbability.set(objectNumSelected, optTextFields.get(countOptionalParams).getText().trim());
					}
					
				}
				//If did not input time and default value is no input, remove selected time after date to prevent error.
				if(objectStore.ParamFromTextFields.get(lastIndex).equals("Event_PeakTime") && objectStore.ParamValueFromTextFields.get(lastIndex).equals("-  -  T  :  :  Z")) {
					objectStore.ParamValueFromTextFields.set(lastIndex, "");
				}
				//For heartbeat or test uploads, force the event test flag to "T".
				if((heartBeatFlag == true || testUpload == true) && objectStore.ParamFromTextFields.get(lastIndex).equals("Event_TestFlag")) {
					objectStore.ParamValueFromTextFields.set(lastIndex, "T");
				}
				
				iter2.next();
				countOptionalParams++;
			}
			objectStore.SelectedObjectNumParams.add(numParams);
			
			//
			//Store ranking in object
			//
			Double ranking = (rankingComboBox.getSelectedIndex()+1)/5.0;
			if(noEvent == true) {
				objectStore.ranking.add(Double.toString(ranking));
				// The empty expiration entry is appended first, so the set below has a slot to
				// write into.
				objectStore.expirationDate.add("");
			} else {
				objectStore.ranking.set(objectNumSelected,Double.toString(ranking));
			}
			//
			//Get and store expiration date
			//
			String expiryDate = eventExpirationTextField.getText();
			//Only set the date if it has been set.
			if(!(expiryDate.equals("    -  -  T  :  :  Z"))) {
				objectStore.expirationDate.set(objectNumSelected, expiryDate);
			}
		}
		
		// Cleared so a later call without a Save stores nothing.
		save = false; //reset to false to allow for reentry
        return valuesString;
	}
	/**
	 * Adds desired number of text fields to the window to get the object parameters.
	 */
	private void addFields(int index, String reqOp, JPanel gridNum) {
		//
		//Prepare output for doubles and integers
		//
        NumberFormat floatNumber = NumberFormat.getNumberInstance(); 
        // Floats allow up to five decimals, with no grouping separators that would break parsing.
        floatNumber.setMaximumFractionDigits(5);
        floatNumber.setGroupingUsed(false);
        //
        NumberFormat integerNumber = NumberFormat.getNumberInstance(); 
        integerNumber.setMaximumFractionDigits(0);
        integerNumber.setGroupingUsed(false);

        //
        // Format the Text Field
        //
        MaskFormatter dateFormat = null;
        try {
        	dateFormat = new MaskFormatter("####-##-##T##:##:##Z");
        } catch (ParseException pe) {
        	//No format exception
        }
        //
        //Create dummy object to they have defined value
        //
        JLabel dummy = new JLabel();
        JTextField dummyT = new JTextField(10);
        JFormattedTextField dummyFloat = new JFormattedTextField(floatNumber);
        dummyFloat.setColumns(10);
        JFormattedTextField dummyInteger = new JFormattedTextField(integerNumber);
        dummyInteger.setColumns(10);
        JFormattedTextField dummyDate = new JFormattedTextField(dateFormat);
        dummyDate.setColumns(10);

		if(reqOp.equals("required")) {
			reqTextFieldsLabels.add(dummy);
			//
			//Do mor / less checks on data type to make sure numbers are entered
			//
			if(requiredParamsType.get(index).equals("string")) {
				if(requiredParams.get(index).equals("Event_PeakTime")) {
					reqTextFields.add(dummyDate);
					//
					//Pre-populate the Event Peak Time with a placeholder if the flare template is selected.
					//
					if(isFlare == true) {
						// The flare placeholder hour "99" is rejected on save, which forces the
						// user to enter a real peak time.
						reqTextFields.get(index).setText(startTimeDate + "T99:00:00Z");
					}
				} else {
					reqTextFields.add(dummyT);
				}
			} else if(requiredParamsType.get(index).equals("float")) {
				reqTextFields.add(dummyFloat);
			} else if(requiredParamsType.get(index).equals("integer")) {
				reqTextFields.add(dummyInteger);
			} else {
				reqTextFields.add(dummyT);
			}
			reqTextFieldsLabels.get(index).setText(requiredParams.get(index));

			gridNum.add(reqTextFieldsLabels.get(index));
			gridNum.add(reqTextFields.get(index));
		} else if(reqOp.equals("optional")) {
			optTextFieldsLabels.add(dummy);
			if(optionalParamsType.get(index).equals("string")) {
				if(optionalParams.get(index).equals("Event_PeakTime")) {
					optTextFields.add(dummyDate);
				} else {
					optTextFields.add(dummyT);
				}
			} else if(optionalParamsType.get(index).equals("float")) {
				optTextFields.add(dummyFloat);
			} else if(optionalParamsType.get(index).equals("integer")) {
				optTextFields.add(dummyInteger);
			} else {
				optTextFields.add(dummyT);
			}
			optTextFieldsLabels.get(index).setText(optionalParams.get(index));

			gridNum.add(optTextFieldsLabels.get(index));
			gridNum.add(optTextFields.get(index));
		}
	}
	//
	// Sort required and optional parameters
	//
	private void sortParameters(ObjectsParamsStorage objectStore, int objectSelected) {
		int count = 0;
		// The column holding this object's "9"/"5" code is the selection offset plus
		// objectListStart.
		int item = objectSelected + objectStore.objectListStart;


		// This gets the required parameters
		count=0;
		for(Iterator iter = objectStore.fullContents.iterator(); iter.hasNext();) { //iterate through each line of the csv file "Contents."
			String[] parsedFullContents = null; //Takes every line of the search parameters listed csv file
			// A plain comma split: quoted fields that contain commas are not supported, and a line
			// too short throws ArrayIndexOutOfBoundsException.
			parsedFullContents = objectStore.fullContents.get(count).split(","); //Split each line of csv file into an array on ,

			if(parsedFullContents[objectStore.paramRequired].equals("r")) { //Look at only required parameters. "r" defines requirement.
				requiredParams.add(parsedFullContents[objectStore.parameterIndex]);
				requiredParamsType.add(parsedFullContents[objectStore.typeIndex]);
			}

			//
			//Sort optional parameters. 9 for this object makes the parameter required.
			//
			if(parsedFullContents[objectStore.paramRequired].equals("o")) {
				// For optional rows, code "9" makes the parameter required for this object and "5"
				// makes it optional; any other code leaves it off the form.
				if(parsedFullContents[item].equals("9")) {
					requiredParams.add(parsedFullContents[objectStore.parameterIndex]);
					requiredParamsType.add(parsedFullContents[objectStore.typeIndex]);
				}
				//
				// This gets the optional parameters
				//
				if(parsedFullContents[item].equals("5")) {
					optionalParams.add(parsedFullContents[objectStore.parameterIndex]);
					optionalParamsType.add(parsedFullContents[objectStore.typeIndex]);
				}
			}
			iter.next();
			count++;
		}

		//
		//This creates required parameter text fields
		//
		int count2=0;
		for(Iterator iter = requiredParams.iterator(); iter.hasNext();) {
			addFields(count2, "required", grid2);
			count2++;
			iter.next();
		}

		//
		//This creates optional parameter text fields.
		//
		count2=0;
		for(Iterator iter2 = optionalParams.iterator(); iter2.hasNext();) {
			addFields(count2, "optional", grid4);
			iter2.next();
			count2++;
		}
	}
}
