/*
 * Modal Swing login dialog asking for a name and a password. getPassword builds a new dialog with
 * the given name filled in, sets the default result to that name and an empty password, and then
 * blocks on setVisible until actionPerformed hides the dialog after OK or Cancel. State lives in
 * static fields, so each call replaces the dialog, the result array and the name that Cancel
 * restores.
 */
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
 * Modal login dialog. It returns the name and password in a static two-element array, which every
 * call replaces.
 */
public class PassWord extends JDialog
                        implements ActionListener {
    
    /**
     * The open dialog, hidden by actionPerformed.
     */
    private static PassWord internalList;
    private static String[] valuesString = {"",""};
    private static Frame frame;
    private static JPasswordField passwordField;
    private static JTextField usernameTextField;
    /**
     * Name passed to getPassword, handed back unchanged on Cancel.
     */
    private static String tempName;

    /** Shows the login dialog and returns the entered name and password. */
    public static String[] getPassword(Component firstChooser,
                                    Component secondChooser,
                                    String userName) {
        frame = JOptionPane.getFrameForComponent(firstChooser);

        internalList = new PassWord(frame, secondChooser, userName);            

        valuesString = new String[] {userName, ""}; // what closing the window returns, as Cancel
        internalList.setVisible(true);
        
        // The dialog is modal, so this returns only after OK, Cancel or closing the window.
        return valuesString;
        
    }

    private PassWord(Frame frame, 
                        Component secondChooser,
                        String userName) {
                              
        // Modal, so setVisible in getPassword waits until the dialog is hidden.
        super(frame, true);
        
        tempName = userName;

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(this);
        
        JButton okayButton = new JButton("OK");
        okayButton.setActionCommand("OK");
        okayButton.addActionListener(this);
        // OK is the root pane's default button, so Enter in the name field also triggers it.
        getRootPane().setDefaultButton(okayButton);

        JLabel labelUsername = new JLabel("Enter Name:  ");
        usernameTextField = new JTextField(10);        
        usernameTextField.setText(userName);
        
        JLabel label = new JLabel("Enter password:  ");
        passwordField = new JPasswordField(10);        
        // Enter in the password field fires this listener with command OK, so it acts like the OK
        // button.
        passwordField.setActionCommand("OK");
        passwordField.addActionListener(this);
        passwordField.requestFocusInWindow();
        
        
        // Assemble Username and Text Field
        JPanel usernamePanel = new JPanel(new GridLayout(0, 2,0,3));
        usernamePanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 5, 5));
        usernamePanel.add(labelUsername);
        usernamePanel.add(usernameTextField);
        usernamePanel.add(label);
        usernamePanel.add(passwordField);
        
        JPanel userNamePanelFinal = new JPanel();
        usernamePanel.setAlignmentX(LEFT_ALIGNMENT);
        userNamePanelFinal.add(usernamePanel);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(okayButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(cancelButton);

        Container contentPane = getContentPane();
        contentPane.add(userNamePanelFinal, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.PAGE_END);

        //Show it.
        pack();
        setLocationRelativeTo(secondChooser);
        passwordField.requestFocusInWindow();
        
    }
    
    /**
     * Fills the shared result array in place. OK takes both fields as typed, and any other command
     * restores the original name with an empty password; both paths hide the dialog, which lets
     * getPassword return.
     */
    public void actionPerformed(ActionEvent e) {
        
        if ("OK".equals(e.getActionCommand())) {
            //Process the password.
            char[] input = passwordField.getPassword();
            String password = new String(input);
            valuesString[1] = password;
            // The returned name is whatever the name field holds, which may differ from the name
            // passed in.
            valuesString[0] = usernameTextField.getText(); 
            // Overwrites the character array from getPassword with '0' once its content has been
            // copied into the String.
            Arrays.fill(input, '0'); //zero out the array
        } else { //User hit cancel
            valuesString[0] = tempName;
            valuesString[1] = "";
        }

        internalList.setVisible(false);
    }        

}
