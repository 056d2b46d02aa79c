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

/***
 * Modal "List" style dialog box for selecting one or more values
 */

public class SelectList extends JDialog
implements ActionListener {

	private static SelectList internalList = null;	
	private static String[] valuesString = {"","" };
	private String mode="";
	private JList list;
	private JList dataList;
	private static Frame frame;
	// Necessary since a sublist may be passed
	private static int beginHere=0;

	/*** Shows the list to select from */
	public static String[] showList(Component aComponent, Component relativeComponent, 
			String headerLabel, String title, 
			Vector listValues, Vector dataValues, 
			int beginIndex, String selectMode, 
			boolean showSelectAll) {

		// Get the frame to work with from either a component or frame
		frame = JOptionPane.getFrameForComponent(aComponent);
		// A new dialog is built on every call and stored in a static, so only one list can be
		// active at a time.
		internalList = new SelectList(frame, relativeComponent, headerLabel, title,
				listValues, dataValues, beginIndex, selectMode, showSelectAll);  

		valuesString = new String[] {"DoNothing", "-1"}; // what closing the window returns
		// The dialog is modal, so this blocks until actionPerformed hides it.
		internalList.setVisible(true);

		return valuesString;

	}

	// Constructor
	private SelectList(Frame frame, Component comp, String headerLabel, String title, 
			Vector listValues, Vector dataValues, 
			int begin, String selectMode, 
			boolean showSelectAll) {
		 
		super(frame, title, true);
		

		//Create and initialize the buttons.
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(this);
		final JButton setButton = new JButton("Select");
		setButton.setActionCommand("Select");
		setButton.addActionListener(this);
		getRootPane().setDefaultButton(setButton);
		
		// The data list runs parallel to the display list; in multiple mode display index q maps
		// to data index q plus beginHere, because the display list may be a sublist.
		dataList  = new JList(dataValues);
		list = new JList(listValues);
        list.setVisibleRowCount(-1);
        beginHere=begin;
        
        // Selecting every row ignores the mode, so in single mode this asks for a full interval.
        if (showSelectAll) list.setSelectionInterval(0,listValues.size()-1);
        
        this.mode=selectMode;
        if ( mode.equals("multiple")) {
        	list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        else {
        	list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        }
        
        list.setLayoutOrientation(JList.VERTICAL);
        
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // A double click acts as pressing Select, returning the row under the pointer.
                    setButton.doClick(); //emulate button click
                }
            }
        });
        
        JScrollPane listScroller = new JScrollPane(list);
        listScroller.setPreferredSize(new Dimension(250, 250));
        listScroller.setAlignmentX(LEFT_ALIGNMENT);

        //Create a container so that we can add a title around
        //the scroll pane.  Can't add a title directly to the 
        //scroll pane because its background would be white.
        //Lay out the label and scroll pane from top to bottom.
        JPanel listPane = new JPanel();
        listPane.setLayout(new BoxLayout(listPane, BoxLayout.PAGE_AXIS));
        JLabel label = new JLabel(headerLabel);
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
		setLocationRelativeTo(comp);
		
	}  

	public void actionPerformed(ActionEvent e) {

		int q=0;

		valuesString[0]="";
		valuesString[1]="";
		String NothingSelectedFlag = "DoNothing";

		if ("Select".equals(e.getActionCommand())) {
			
			if ( mode.equals("multiple")) {
				// Count of selected entries collected so far
				int knt=0;
				// Look for subsets
				int minInd = list.getMinSelectionIndex();
				int maxInd = list.getMaxSelectionIndex();
				// Means nothing selected
				if ((minInd==-1) && (maxInd==-1)) valuesString[0]=NothingSelectedFlag;

				// Scans from lowest to highest selected row, skipping unselected gaps between
				// intervals.
				for (q=minInd; q<=maxInd; q++) {
					if (list.isSelectedIndex(q)) {
						if (knt==0) {
							// The first hit starts both lists; later hits append with ", ".
							// Example: rows 1 and 3 with beginHere 2 give data items 3 and 5 and
							// indices "1, 3".
							valuesString[0]= (String) dataList.getModel().getElementAt(q+beginHere);
							// The reported indices are display positions, without the beginHere
							// offset.
							valuesString[1]=Integer.toString(q);
							knt++;
						} else {
							valuesString[0]= valuesString[0] + ", " + (String) dataList.getModel().getElementAt(q+beginHere);
							valuesString[1]= valuesString[1]   + ", " + Integer.toString(q);
							knt++;
						}
					}

				}		
			}
			else if ( mode.equals("single")) {
				if (list.getSelectedIndex()>= 0) {
					// Single mode leaves the second value empty.
					valuesString[0]= (String) dataList.getModel().getElementAt(list.getSelectedIndex()+beginHere);
				} else {
					valuesString[0]=NothingSelectedFlag;
				}
			}
		}

		// if cancelled, return the nothing-selected flag (and '-1' in multiple mode)
		if ("Cancel".equals(e.getActionCommand()) && "multiple".equals(mode))  {
			// Cancel in multiple mode reports the flag and -1 as the index.
			valuesString[0]= NothingSelectedFlag;
			valuesString[1]="-1";
		}              
		if ("Cancel".equals(e.getActionCommand()) && "single".equals(mode)) {
			valuesString[0]=NothingSelectedFlag;
		}

		internalList.setVisible(false);

	}
	
} // end class definition
