/*
 * Modal Swing dialog that builds a form of required and optional parameter fields for one object
 * from comma-separated rows in ObjectsParamsStorage, checks the input on Save, and copies the
 * entered values back into that storage. showForm creates a new dialog, whose constructor clears
 * the static parameter and field lists and refills them through sortParameters and addFields. The
 * modal setVisible call waits until actionPerformed hides the dialog, and getValues then reads the
 * same static lists. All lists, flags and the result string are static, so each showForm call
 * replaces the state of the previous form.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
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
import javax.swing.JTextField;
import javax.swing.text.MaskFormatter;

public class ObjectForm extends JDialog
                        implements ActionListener {
    
    /**
     * The dialog being shown; actionPerformed hides it through this reference, which ends the
     * modal setVisible call in showForm.
     */
    private static ObjectForm internalForm;
    /**
     * Result handed back by showForm: "DoNothing" after Cancel, a failed Save or closing the
     * window, and "" after a passing Save or for a hidden form.
     */
    private static String valuesString = "";
    /**
     * Set by a passing Save or a hidden form and read by getValues, which copies values into
     * storage only when it is true and then resets it.
     */
    private static boolean save = false;
    private static Frame frame;
    
    /**
     * Parallel lists: entry i of each label list belongs to entry i of its field list and to entry
     * i of requiredParams or optionalParams.
     */
    static Vector<JLabel> reqTextFieldsLabels = new Vector<JLabel>();
    static Vector<JTextField> reqTextFields = new Vector<JTextField>();
    static Vector<JLabel> optTextFieldsLabels = new Vector<JLabel>();
    static Vector<JTextField> optTextFields = new Vector<JTextField>();
    static JComboBox rankingComboBox;
    static JFormattedTextField eventExpirationTextField;

    JPanel grid1, grid2, grid3, grid4, grid5;

    /**
     * Names and type strings in table row order; the type "string", "float" or "integer" picks the
     * kind of field addFields creates, and any other type gets a plain text field.
     */
    static Vector<String> requiredParams = new Vector<String>();
    static Vector<String> requiredParamsType = new Vector<String>();
    static Vector<String> optionalParams = new Vector<String>();
    static Vector<String> optionalParamsType = new Vector<String>();
    static Vector<String> optionalParamsTextFields = new Vector<String>();
    static Vector<String> optionalParamsTypeTextFields = new Vector<String>();
    static Vector<Integer> optionalParamsMatched = new Vector<Integer>();
    
    /**
     * True only while the title is "FL Information"; it turns on the peak-time default and the
     * refusal to save that default.
     */
    static boolean isFlare = false;
    /**
     * True for a form that is never shown; getValues then appends new probability, ranking and
     * expiration entries instead of overwriting the entry at the given row.
     */
    static boolean noEvent = false;
    /**
     * Start date with each slash replaced by a dash, so it fits the dash-separated date part of
     * the peak-time mask.
     */
    static String startTimeDate = "";

    JButton saveInfoButton = null;
    
    /** Shows the parameter form for an object and stores the entered values. 
     * 
     * @return "DoNothing" if the form was cancelled, otherwise an empty string
     */
    public static String showForm(Component firstChooser,
                                    Component secondChooser,
                                    int objectSelected,
                                    int objectNum,
                                    String paramList,
                                    String title,
                                    ObjectsParamsStorage values,
                                    boolean show,
                                    boolean testText,
                                    boolean testFlag) {
        
        // Owner frame for the dialog and for the error messages from actionPerformed.
        frame = JOptionPane.getFrameForComponent(firstChooser);

        // Trimmed so a title with surrounding spaces still matches; isFlare is reset first so a
        // flag from an earlier form never carries over.
        title = title.trim();
        isFlare = false;
        if (title.trim().equals("FL Information") ) {
            isFlare = true;
            // for FL's, the peak time defaults to the start date plus "T99:00:00Z"
            startTimeDate = values.startTimeDate.replace("/","-");
        }
        // The constructor empties and refills the static lists, discarding anything left from a
        // previous form.
        internalForm = new ObjectForm(frame, 
                secondChooser,
                objectSelected,
                objectNum,
                paramList,
                title,             
                values);       
        valuesString = show ? "DoNothing" : ""; // closing the window cancels; a hidden form saves
        // With show true this blocks until actionPerformed hides the dialog; with show false it
        // returns at once and no button is pressed.
        internalForm.setVisible(show);
        // A hidden form skips every check: save is forced on so getValues stores the default field
        // contents, and noEvent makes it append rather than overwrite.
        noEvent = !show;
        if (show == false) {
            save=true;
            noEvent=true;
        }
        // getValues resets save to false afterwards. The returned string is "DoNothing" after a
        // Cancel or when the window was closed without a successful Save, otherwise "".
        return getValues(values, objectNum, testText, testFlag);

    }


    private ObjectForm(Frame frame, 
                        Component secondChooser,
                        int objectSelected,
                        int objectNum,
                        String paramList,
                        String title,
                        ObjectsParamsStorage values) {
        
        // The third argument makes the dialog modal, which is what lets showForm wait for the
        // user.
        super(frame, title, true);
        
        // These lists persist between forms; addFields also needs each list empty here, because it
        // reads back by index the field it has just appended.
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
        
        // Zero rows lets each grid grow; the four-column grids hold two label-and-field pairs per
        // row, e.g. six optional fields plus the rating and expiration pairs make 16 components,
        // four rows in grid4.
        grid1 = new JPanel(new GridLayout(0, 1,0,3));
        grid2 = new JPanel(new GridLayout(0, 4,10,3));
        grid3 = new JPanel(new GridLayout(0, 1,0,3));
        grid4 = new JPanel(new GridLayout(0, 4,10,3));
        grid5 = new JPanel(new GridLayout(0, 2,0,3));
        
        grid1.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
        grid2.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
        grid3.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
        grid4.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
        grid5.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
        
        // Initialize ranking combo box with default settings.
        JLabel rankingChooser = new JLabel("Rating  ");
        rankingComboBox = new JComboBox();
        rankingComboBox.addItem("1:  Lowest");
        rankingComboBox.addItem("2:  Low-Moderate");
        rankingComboBox.addItem("3:  Moderate");
        rankingComboBox.addItem("4:  High-Moderate");
        rankingComboBox.addItem("5:  Highest");
        // Index 2 is "3:  Moderate", which getValues turns into a ranking of (2+1)/5.0 = 0.6.
        rankingComboBox.setSelectedIndex(2);
        
        grid4.add(rankingChooser);
        grid4.add(rankingComboBox);

        // sortParameters gets objectSelected here and uses it as the object
        // number, so objectSelected picks the table column. Optional fields are put on grid4 next to
        // the rating and expiration controls, not on grid3.
        sortParameters(values, objectSelected);

        // Initialize eventExpiration text field.
        MaskFormatter expirationMask = null;
        try {
            // Each # takes a digit and the other characters are fixed, so an untouched field holds
            // the literals with spaces in the digit places; the empty-mask comparisons in
            // actionPerformed and getValues rely on this.
            expirationMask = new MaskFormatter("####-##-##T##:##:##Z");
        } catch (ParseException exc) {}
            
        JLabel expirationLabel = new JLabel("Event Expiration");
        
        eventExpirationTextField = new JFormattedTextField(expirationMask);

        grid4.add(expirationLabel);
        grid4.add(eventExpirationTextField);



        saveInfoButton = new JButton("Save Information");
        saveInfoButton.setActionCommand("Save");
        saveInfoButton.addActionListener(this);
       
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(this);
        
        
        JLabel reqBoxLabel = new JLabel("Required Parameters");
        grid1.add(reqBoxLabel);
  
        JLabel optBoxLabel = new JLabel("Optional Parameters");
        grid3.add(optBoxLabel);
 
        grid5.add(saveInfoButton);
        grid5.add(cancelButton);
        
        // Put everything together
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        grid2.setAlignmentX(LEFT_ALIGNMENT);
        grid4.setAlignmentX(LEFT_ALIGNMENT);
        grid5.setAlignmentX(LEFT_ALIGNMENT);
        panel.add(grid1);
        panel.add(grid2);
        panel.add(grid3);
        panel.add(grid4);
        panel.add(grid5);
        panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(panel, BorderLayout.PAGE_START);
        getContentPane().add(contentPane, BorderLayout.PAGE_START);

        //Show it.
        pack();
        setLocationRelativeTo(secondChooser);
        
    }
    
    /**
     * Handles both buttons. Save checks required and then optional fields in list order, each loop
     * stopping at its first bad value and leaving the dialog open; a passing Save or a Cancel
     * hides it, returning control to showForm.
     */
    public void actionPerformed(ActionEvent e) {
        
        // Cleared first so a passing Save returns "" even after an earlier failed attempt set
        // "DoNothing".
        valuesString = "";
        String doNothing = "DoNothing";
        
        int reqParamsFilled = 0;

        if ("Save".equals(e.getActionCommand())) {
            save = true;
            int j = 0;
            for(String instr : requiredParams) 
            {
                // Text that is empty or only spaces fails, since "  " trims to "".
                if (reqTextFields.get(j).getText().trim().equals("")){
                    JOptionPane.showMessageDialog(frame, 
                                                  requiredParams.get(j) + " required.");
                    reqParamsFilled = 1;
                    save = false;
                    break;
                } else if (requiredParams.get(j).equals("Event_PeakTime")) {
                    // An untouched date mask trims to just its literals, so this catches a peak
                    // time that was never typed.
                    if (reqTextFields.get(j).getText().trim().equals("-  -  T  :  :  Z")){
                        JOptionPane.showMessageDialog(frame, 
                                                      requiredParams.get(j) + " required.");
                        reqParamsFilled = 1;
                        save = false;
                        break;
                    } else if (reqTextFields.get(j).getText().trim().equals(startTimeDate+"T99:00:00Z") && (isFlare)) {
                        JOptionPane.showMessageDialog(frame, 
                                                      requiredParams.get(j) + " not valid.");
                        reqParamsFilled = 1;
                        save = false;
                        break;
                    }
                }
                // Text that cannot be parsed keeps -1 and so fails the range test below.
                if (requiredParams.get(j).equals("Event_Probability")) {
                    // A non-numeric value counts as out of range.
                    float prob = -1;
                    try {
                        prob = Float.valueOf(reqTextFields.get(j).getText().trim());
                    } catch (NumberFormatException nfe) {}
                    if (prob < 0 || prob > 100) {
                        JOptionPane.showMessageDialog(frame, 
                                                      "Event_Probability must be between 0 and 1 inclusive");
                        reqParamsFilled = 1;
                        save = false;
                        break;
                    }
                    // Values above 1 are taken as percentages and divided by 100, e.g. 45 becomes
                    // "0.45"; exactly 1 is rewritten as "1.0"; values from 0 up to but not
                    // including 1 keep the typed text.
                    if (prob==1) reqTextFields.get(j).setText(Float.toString(prob));
                    else if (prob>=1 && prob<=100) reqTextFields.get(j).setText(Float.toString(prob/100));
                }
                j++;
            }
            
            // Check for optional param boundaries and units
            // Currently just Event_Probability
            int n = 0;
            // n indexes optionalParams and optTextFields together, which holds because addFields
            // appends exactly one field per optional name.
            for(String instr : optionalParams) 
            {
                // An empty optional probability skips the check; the text is not trimmed for this
                // test, so spaces alone go on to the parse and fail with -1.
                if (optionalParams.get(n).equals("Event_Probability") &&
                        !optTextFields.get(n).getText().equals("")) {
                    float prob = -1;
                    try {
                        prob = Float.valueOf(optTextFields.get(n).getText().trim());
                    } catch (NumberFormatException nfe) {}
                    if (prob < 0 || prob > 100) {
                        JOptionPane.showMessageDialog(frame, 
                                                      "Event_Probability must be between 0 and 1 inclusive");
                        reqParamsFilled = 1;
                        save = false;
                        break;
                    }
                    if (prob==1) optTextFields.get(n).setText(Float.toString(prob));
                    else if (prob>=1 && prob<=100) optTextFields.get(n).setText(Float.toString(prob/100));
                }
                n++;
            }

        }

        // Clearing save makes getValues copy nothing into storage.
        if ("Cancel".equals(e.getActionCommand())) {
            save=false;
            valuesString = doNothing;
        } 
        
        // reqParamsFilled is 1 only after a failed check, so Cancel and a passing Save both hide
        // the dialog.
        if (reqParamsFilled == 0) internalForm.setVisible(false);
        else valuesString = doNothing; // nothing saved yet, so closing the window cancels
        
    }        


    /**
     * Copies field values into storage when save is set, then resets save and returns the result
     * string; row is this object's index in the probability, ranking and expiration lists.
     */
    private static String getValues(ObjectsParamsStorage values,int row, boolean testText, boolean testFlag) 
    {
        int j=0;
        int n=0;
        
        int count = 0;  // Holds number of parameters for given event

        if (save) {

            // Get parameters from Required text boxes
            for(String instr : requiredParams) 
            {
                // Names and values go into two parallel lists in field order, required ones first;
                // count tallies them for SelectedObjectNumParams.
                values.ParamFromTextFields.add(requiredParams.get(j));
                // Every & is removed, e.g. "A&B" becomes "AB"; required values keep surrounding
                // spaces here, while optional ones are trimmed.
                values.ParamValueFromTextFields.add((reqTextFields.get(j).getText()).replaceAll("&",""));
                count++;

                // A few known names are also copied, trimmed, into dedicated storage fields.
                if (requiredParams.get(j).equals("Event_CoordUnit")) {
                    values.eventCoordUnit = reqTextFields.get(j).getText().trim();
                } else if (requiredParams.get(j).equals("OBS_Observatory")) {
                    values.obsObservatory = reqTextFields.get(j).getText().trim();
                } else if (requiredParams.get(j).equals("Event_Coord1")) {
                    values.eventCoord1 = reqTextFields.get(j).getText().trim();   
                } else if (requiredParams.get(j).equals("Event_Coord2")) {
                    values.eventCoord2 = reqTextFields.get(j).getText().trim();
                } else if (requiredParams.get(j).equals("Event_C1Error")) {
                    values.eventC1Error = reqTextFields.get(j).getText().trim();  
                } else if (requiredParams.get(j).equals("Event_C2Error")) {
                    values.eventC2Error = reqTextFields.get(j).getText().trim();
                } else if (requiredParams.get(j).equals("BoundBox_C1LL")) {
                    values.boundBoxllx = reqTextFields.get(j).getText().trim().trim();
                } else if (requiredParams.get(j).equals("BoundBox_C2LL")) {
                    values.boundBoxlly = reqTextFields.get(j).getText().trim().trim();  
                } else if (requiredParams.get(j).equals("BoundBox_C1UR")) {
                    values.boundBoxurx = reqTextFields.get(j).getText().trim().trim();
                } else if (requiredParams.get(j).equals("BoundBox_C2UR")) {
                    values.boundBoxury = reqTextFields.get(j).getText().trim().trim();
                } else if (requiredParams.get(j).equals("Event_Probability")) {
                    // Vector.set needs an existing entry at row and throws
                    // ArrayIndexOutOfBoundsException otherwise.
                    values.eventProbability.set(row,reqTextFields.get(j).getText().trim().trim());                  
                }
                
                j++;
            }

            // Get parameters from Optional text boxes
            for(String instr : optionalParams) 
            {
                values.ParamFromTextFields.add(optionalParams.get(n).trim());
                values.ParamValueFromTextFields.add((optTextFields.get(n).getText()).trim().replaceAll("&",""));
                count++;

                // Position of the entry just added; n counts optional fields only.
                int last = values.ParamFromTextFields.size() - 1;
                if (values.ParamFromTextFields.get(last).equals("Event_Probability")) {
                    // Hidden form: an empty probability entry is appended instead of setting index
                    // row.
                    if (noEvent) {
                        values.eventProbability.add("");
                    }
                    else {
                        values.eventProbability.set(row,optTextFields.get(n).getText().trim());
                    }
                }
                
                // An untouched optional peak-time mask is stored as an empty value.
                if (values.ParamFromTextFields.get(last).equals("Event_PeakTime") &&
                        values.ParamValueFromTextFields.get(last).equals("-  -  T  :  :  Z")) {
                    values.ParamValueFromTextFields.set(last, "");
                }

                // In test mode any Event_TestFlag value becomes "T", whatever was typed.
                if ((testText) || (testFlag)) {
                    if (values.ParamFromTextFields.get(last).equals("Event_TestFlag")) {
                        values.ParamValueFromTextFields.set(last, "T");
                    }
                }

                n++;
            }


        // One count per saved form, equal to the number of required plus optional parameters.
        values.SelectedObjectNumParams.add(count);
        // Rating index 0 to 4 maps to 0.2 to 1.0, e.g. "5:  Highest" at index 4 gives 5/5.0 = 1.0.
        Double rank = (rankingComboBox.getSelectedIndex()+1)/5.0;
        
        // A hidden form appends a ranking and an empty expiration entry; a shown form overwrites
        // the ranking at row.
        if (noEvent) {
            values.ranking.add(Double.toString(rank));
            values.expirationDate.add("");
        }
        else {
            values.ranking.set(row, Double.toString(rank));
        }
            
        // The expiration is written only if the mask was filled in; an untouched mask keeps
        // whatever entry is already at row.
        String edate = eventExpirationTextField.getText();
        if (!edate.equals("    -  -  T  :  :  Z")) {
            values.expirationDate.set(row, edate);
        }
        }
        
        save=false;
        return valuesString;
    }
    

    /**
     * Method addFields() adds a textbox label and the corresponding textbox
     * to reqTextFieldsLabels/reqTextFields or optTextFieldsLabels/optTextFields
     * and places them on the given panel.
     * 
     * @param numFields - the next available array location 
     *
     */

    private void addFields( int numFields, String requiredOrOptional, JPanel panelFixed) 
    {

        // Each call builds one field of every kind and keeps only the one the type selects; floats
        // show at most five fraction digits without grouping, e.g. 3.1415926 displays as 3.14159.
        NumberFormat floatNumber = NumberFormat.getNumberInstance();
        floatNumber.setMaximumFractionDigits(5);
        floatNumber.setGroupingUsed(false);
        
        NumberFormat intNumber = NumberFormat.getNumberInstance();
        intNumber.setMaximumFractionDigits(0);
        intNumber.setGroupingUsed(false);
        
        // Initialize date text field.
        MaskFormatter expirationMask = null;
        try {
            expirationMask = new MaskFormatter("####-##-##T##:##:##Z");
        } catch (ParseException exc) {}

        JLabel label = new JLabel();
        JTextField defaultText = new JTextField(10);
        JFormattedTextField floatText = new JFormattedTextField(floatNumber);
        floatText.setColumns(10);
        JFormattedTextField intText = new JFormattedTextField(intNumber);
        intText.setColumns(10);
        JFormattedTextField stringTime = new JFormattedTextField(expirationMask);
        stringTime.setColumns(10);

        // numFields must equal the current size of the chosen lists: each branch appends one label
        // and one field and then reads them back at numFields.
        if (requiredOrOptional.equals("required")) {
            reqTextFieldsLabels.add(label);
            if (requiredParamsType.get(numFields).equals("string")) {
                if (requiredParams.get(numFields).equals("Event_PeakTime")) {
                    reqTextFields.add(stringTime);
                    if (isFlare) {
                        // A flare's required peak time starts as the start date with hour 99, a
                        // default that actionPerformed refuses to save.
                        reqTextFields.get(numFields).setText(startTimeDate+"T99:00:00Z");
                    }
                }
                else {
                    reqTextFields.add(defaultText);
                }
            }
            else if (requiredParamsType.get(numFields).equals("float")) {
                reqTextFields.add(floatText);
            }
            else if (requiredParamsType.get(numFields).equals("integer")) {
                reqTextFields.add(intText);
            }
            else {
                reqTextFields.add(defaultText);
            }

            reqTextFieldsLabels.get(numFields).setText(requiredParams.get(numFields));

            panelFixed.add(reqTextFieldsLabels.get(numFields));
            panelFixed.add(reqTextFields.get(numFields));
        }
        else if (requiredOrOptional.equals("optional")) {
            // Optional fields get no prefilled peak time, even for a flare.
            optTextFieldsLabels.add(label);
            if (optionalParamsType.get(numFields).equals("string")) {
                if (optionalParams.get(numFields).equals("Event_PeakTime")) {
                    optTextFields.add(stringTime);
                }
                else {
                    optTextFields.add(defaultText);
                }
            }
            else if (optionalParamsType.get(numFields).equals("float")) {
                optTextFields.add(floatText);
            }
            else if (optionalParamsType.get(numFields).equals("integer")) {
                optTextFields.add(intText);
            }
            else {
                optTextFields.add(defaultText);
            }

            optTextFieldsLabels.get(numFields).setText(optionalParams.get(numFields));

            panelFixed.add(optTextFieldsLabels.get(numFields));
            panelFixed.add(optTextFields.get(numFields));
        }

    }


    
    /**
     * Method sortParameters() sorts the parameter names and types into
     * required and optional lists for the given object and adds a
     * text field for each of them.
     *
     * @param values - the ObjectsParamsStorage object
     * @param objectNum - the object whose column decides the parameters
     * 
     * 
    */    
   private void sortParameters(ObjectsParamsStorage values, 
                                int objectNum) {
       
       // j walks fullContents in step with the for-each, so instr and row j are the same row.
       int j=0;
       int paramOrderColumn = 0;

       // get table column for this object
       int tableCol = objectNum + values.objectListStart; 
              
        // Loop over all rows to find required and optional parameters
        for(String instr : values.fullContents) 
        {
            // values.fullContents[j] is a comma delimited row
            String[] instrItems = values.fullContents.get(j).split(",");

            // if record type is r, then parameter is required
            if (instrItems[values.paramRequired].equals("r")) {
                this.requiredParams.add(instrItems[values.parameterIndex]);
                this.requiredParamsType.add(instrItems[values.typeIndex]);
            }

            // if record type is o, the object's column decides:
            // 9 is required, 5 is optional
            if (instrItems[values.paramRequired].equals("o")) {
                // The code sits at column objectNum + objectListStart, e.g. object 2 with a list
                // start of 5 reads column 7; codes other than 9 and 5 leave the parameter off the
                // form, and a row with too few fields makes this index throw.
                if (instrItems[tableCol].equals("9")) {
                    this.requiredParams.add(instrItems[values.parameterIndex]);
                    this.requiredParamsType.add(instrItems[values.typeIndex]);
                }
                if (instrItems[tableCol].equals("5")) {
                    this.optionalParams.add(instrItems[values.parameterIndex]);
                    this.optionalParamsType.add(instrItems[values.typeIndex]);
                }
            }

            // increment position
            j++;
        } // end for loop through fullContents

       // Fields are created only after both lists are complete, in table row order; j is each
       // field's index in the parallel lists.
       j=0;
       for(String instr : this.requiredParams) 
       { 
           this.addFields(j, "required", this.grid2);
           j++;
       }
       j=0;
       for(String instr : this.optionalParams) 
       { 
           this.addFields(j, "optional", this.grid4);
           j++;
       }
       
    }
       
}
