/*
 * Shows a modal dialog listing descriptions and maps the chosen rows to entries of a parallel data
 * list. showList builds the dialog, presets the static result array to DoNothing and -1 for a
 * window closed without a button, and blocks in setVisible until actionPerformed fills that array
 * and hides the dialog. A double click acts like the Select button. Because the dialog, result
 * array and start offset are static, each call to showList overwrites the state left by the one
 * before.
 */
package annotator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class SelectList extends JDialog
                          implements ActionListener {

    private static SelectList internalList;
    private static String[] valuesString = {"", ""};
    private String mode = "";
    private JList list;
    private JList dataList;
    private static Frame frame;
    private static int beginHere = 0;

    public static String[] showList(Component frameComp,
                                    Component locationComp,
                                    String labelText,
                                    String title,
                                    Vector descriptions,
                                    Vector choices,
                                    int start,
                                    String listSelectionMode,
                                    boolean selectAll) {

        frame = JOptionPane.getFrameForComponent(frameComp);

        internalList = new SelectList(frame,
                                      locationComp,
                                      labelText,
                                      title,
                                      descriptions,
                                      choices,
                                      start,
                                      listSelectionMode,
                                      selectAll);


        // A fresh array is made on each call, so arrays returned earlier are not altered by later
        // dialogs; actionPerformed writes into this one.
        valuesString = new String[] {"DoNothing", "-1"}; // what closing the window returns
        // The dialog is modal, so this call returns only after the dialog is hidden.
        internalList.setVisible(true);

        return valuesString;

    }

    private SelectList(Frame frame, Component locationComp,
                  String labelText, String title,
                  Vector dataDescriptions, 
                  Vector data,
                  int start,
                  String listSelectionMode,
                  boolean selectAll) {

        super(frame, title, true);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(this);

        JButton setButton = new JButton("Select");
        setButton.setActionCommand("Select");
        setButton.addActionListener(this);
        getRootPane().setDefaultButton(setButton);

        //Create the list and put it in a scroll pane.
        dataList = new JList(data);

        list = new JList(dataDescriptions);

        // Row i of the descriptions maps to data element i plus start; with start 2, choosing row
        // 0 returns data element 2 while the reported index stays 0.
        beginHere = start;

        // With selectAll every description row starts selected, so pressing Select without changes
        // returns all entries.
        if (selectAll)
            list.setSelectionInterval(0, dataDescriptions.size() -1);

        mode = listSelectionMode;
        // Any mode other than "multiple" allows one contiguous range; in "single" mode only the
        // lowest selected row of that range is returned.
        if (mode.equals("multiple"))
            list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        else
            list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        list.setLayoutOrientation(JList.VERTICAL);
        list.setVisibleRowCount(-1);
        
        // Used to capture double click event
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        // Fires actionPerformed with the Select command.
                        setButton.doClick();
                    }
                }
            });

        JScrollPane listScroller = new JScrollPane(list);
        listScroller.setPreferredSize(new Dimension(250, 250));
        listScroller.setAlignmentX(LEFT_ALIGNMENT);

        //Create a container so that we can add a title border to
        //the list.
        JPanel listPane = new JPanel();
        listPane.setLayout(new BoxLayout(listPane, BoxLayout.PAGE_AXIS));
        JLabel label = new JLabel(labelText);
        label.setLabelFor(list);
        listPane.add(label);
        listPane.add(Box.createRigidArea(new Dimension(0,5)));
        listPane.add(listScroller);
        listPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        //Lay out the buttons from left to right.
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(cancelButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(setButton);

        //Put everything together, using the content pane's BorderLayout.
        Container contentPane = getContentPane();
        contentPane.add(listPane, BorderLayout.CENTER);
        contentPane.add(buttonPane, BorderLayout.PAGE_END);

        pack();
        setLocationRelativeTo(locationComp);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Cleared first, so a mode other than "multiple" or "single" returns two empty strings,
        // and in "single" mode the index slot stays empty.
        valuesString[0] = "";
        valuesString[1] = "";
        String returnNothing = "DoNothing";

            /* If select button is clicked, then check to see if select index corresponds to the
             *     one in the Vector.
             */
        if ("Select".equals(e.getActionCommand())) {
            if (mode.equals("multiple")) {

                int count = 0;
                int minIndex = list.getMinSelectionIndex();
                int maxIndex = list.getMaxSelectionIndex();
                if ((minIndex == -1) && (maxIndex == -1))
                    valuesString[0] = returnNothing;
                // With nothing selected both bounds are -1, the loop checks only row -1, which is
                // never selected, so the result stays DoNothing with an empty index. With data a,
                // b, c, d, start 0 and rows 1 and 3 selected, the result is "b, d" and "1, 3".
                for (int i = minIndex; i <= maxIndex; i++) {      // loop through the selected range
                    if (list.isSelectedIndex(i)) {

                        if (count == 0) {
                            // Data elements must be Strings, or this cast throws.
                            valuesString[0] = (String)dataList.getModel().getElementAt(i + beginHere);
                            valuesString[1] = Integer.toString(i);
                            count++;
                        }
                        else {
                            valuesString[0] = valuesString[0] + ", " + (String)dataList.getModel().getElementAt(i + beginHere);
                            valuesString[1] = valuesString[1] + ", " + Integer.toString(i);
                            count++;
                        }
                    }
                }
            }
            else if (mode.equals("single")) {
                if (list.getSelectedIndex() >= 0)
                    valuesString[0] = (String)dataList.getModel().getElementAt(list.getSelectedIndex() + beginHere);
                else
                    valuesString[0] = returnNothing;
            }
        }

        // Cancel in "multiple" mode gives the same result as closing the window; in "single" mode
        // only the value slot is set, leaving the index empty.
        if ("Cancel".equals(e.getActionCommand()) && "multiple".equals(mode)) {
            valuesString[0] = returnNothing;
            valuesString[1] = "-1";
        }

        if ("Cancel".equals(e.getActionCommand()) && "single".equals(mode)) {
            valuesString[0] = returnNothing;
        }

        // Hiding the modal dialog lets showList return the filled array.
        internalList.setVisible(false);
    }


    
}  /* End SelectList class */
