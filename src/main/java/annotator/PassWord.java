package annotator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal name and password prompt. getPassword returns the static array {name, password}, which
 * each call replaces.
 */
public class PassWord extends JDialog implements ActionListener {

	private static PassWord internalList;
	private static String valuesString[] = {"",""};
	private static Frame frame;
	private static JPasswordField passwordField;
	private static JTextField usernameTextField;
	private static String tempName;

	public static String[] getPassword(Component frameComp, Component locationComp, String name) {
		frame = JOptionPane.getFrameForComponent(frameComp);
		internalList = new PassWord(frame, locationComp, name);
		valuesString = new String[] {name, ""}; // what closing the window returns, as Cancel does
		internalList.setVisible(true);
		return valuesString;
	}
	/**
	 *  Builds the dialog.
	 */
	private PassWord(Frame frame,
	        Component locationComp, String name) {
	    // Modal, so getPassword blocks at setVisible until OK or Cancel hides the dialog.
	    super(frame,  true);
	    tempName = name;

	    //
	    //Create the buttons and action listener for each button.
	    //
	    JButton cancelButton = new JButton("Cancel");
	    cancelButton.setActionCommand("Cancel");
	    cancelButton.addActionListener(this);
	    //
	    JButton setButton = new JButton("OK");
	    setButton.setActionCommand("OK");
	    setButton.addActionListener(this);
	    getRootPane().setDefaultButton(setButton);
	    //
	    //Create lists and labels
	    //
	    JLabel usernameLabel = new JLabel("Enter Name:  ");
	    usernameTextField = new JTextField(10);
	    usernameTextField.setText(name);

	    JLabel passwordLabel = new JLabel("Enter password:  ");
	    passwordField = new JPasswordField(10);
	    // Pressing Enter in the password field acts like OK.
	    passwordField.setActionCommand("OK");
	    passwordField.addActionListener(this);
	    // A focus request made before the dialog is displayable may be ignored; it is repeated
	    // after pack.
	    passwordField.requestFocusInWindow();
	    //
	    // Grid for output
	    //
	    JPanel grid1 = new JPanel(new GridLayout(0,2,0,3));
	    grid1.setBorder(BorderFactory.createEmptyBorder(3,5,5,5)); //Top,left,bottom,right
	    grid1.add(usernameLabel);
	    grid1.add(usernameTextField);
	    grid1.add(passwordLabel);
	    grid1.add(passwordField);

	    JPanel passPane = new JPanel();
	    grid1.setAlignmentX(LEFT_ALIGNMENT);
	    passPane.add(grid1);
	    //
	    //Place the buttons in a row
	    //
	    JPanel buttonPane = new JPanel();
	    buttonPane.setLayout(new BoxLayout(buttonPane,BoxLayout.LINE_AXIS));
	    buttonPane.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
	    buttonPane.add(Box.createHorizontalGlue());
	    //
	    buttonPane.add(setButton);
	    buttonPane.add(Box.createRigidArea(new Dimension(10,0)));
	    buttonPane.add(cancelButton);
	    //
	    // Place everything into the contents pane of the DialogBox
	    //
	    Container contentPane = getContentPane();
	    contentPane.add(passPane,BorderLayout.CENTER);
	    contentPane.add(buttonPane, BorderLayout.PAGE_END);
	    pack();
	    setLocationRelativeTo(locationComp);
	    passwordField.requestFocusInWindow();
	}
//	 Handle clicks on the "OK" and "Cancel" buttons.
	public void actionPerformed(ActionEvent e) {
		//
		//Typically a password is stored as a character rather than a string. However, still need to typecast char to string
		//
		if("OK".equals(e.getActionCommand())) {
			char[] temp = passwordField.getPassword();
			//
			// Get password and set in the string
			//
			String pass = new String(temp);
			valuesString[1] = pass;
			//
			// Get the username and set in the string
			//
			valuesString[0] = usernameTextField.getText();
			//
			//Overwrite space where password stored to limit security risk
			//
	        Arrays.fill(temp, '0');
		} else {	//otherwise cancel has been selected
			// Cancel returns the original name and an empty password.
			valuesString[0] = tempName;
			valuesString[1] = "";
		}
        //
        //Make window invisible
        //
        internalList.setVisible(false);
	}
}
