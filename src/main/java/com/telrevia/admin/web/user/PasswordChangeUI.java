/*
 * Builds, as one HTML string, a password-change page whose form posts to "user_admin" with cmd
 * "submit-pwd-change", the person's id in a hidden field, and two password inputs, "pwd1" and
 * "pwd2", for the new password and its confirmation. The length and character-group rules, with
 * the minimum taken from UserService.MIN_PASSWORD, appear only as text on the page; nothing in
 * this class checks them.
 */
package com.telrevia.admin.web.user;

import com.telrevia.env.Env;
import com.telrevia.html.ui.HTMLHidden;
import com.telrevia.html.ui.HTMLPassword;

public class PasswordChangeUI
{
    /**
     *  Password changing UI 
     *
     * @param person                   the person whose password is changed
     * @return String HTML representation of this object
     */
    public static String display(Person person)
            
    {
        // A null person is replaced by an empty Person so the page still renders; its hidden
        // person_id then comes from a null id.
        if (person==null) {
            person=new Person();
        }
        
        StringBuffer sbuf=new StringBuffer();
        sbuf.append("<HTML>\n");
        sbuf.append("<head>\n");
        sbuf.append("</head>\n");
        sbuf.append("<BODY bgcolor=\"white\">\n");
        
        sbuf.append("<center><h4>");
        sbuf.append(Env.getProperty("projectName"));
        sbuf.append(" Password Editor");
        sbuf.append("</h4></center>");
        sbuf.append("<br>");
        sbuf.append("<table>\n");
        
        
        sbuf.append("<FORM name='main' method='post' ");
        sbuf.append(" action='");
        sbuf.append("user_admin");
        sbuf.append("'>");
        
        // HTMLHidden and HTMLPassword objects are appended through their toString, which supplies
        // the input markup.
        sbuf.append(new HTMLHidden("cmd", "submit-pwd-change"));
        sbuf.append(new HTMLHidden("person_id", person.getPersonId()));

        sbuf.append("<tr><td colspan='2'></td></tr>\n");

	sbuf.append("<tr><td class='required_label'>Password</td><td>");

        // Both password fields start empty with width 15, and their values are submitted as pwd1
        // and pwd2.
        sbuf.append(new HTMLPassword("pwd1", "", 15));
        sbuf.append("&nbsp; <font size='-1'>");

        sbuf.append("at least ");
        sbuf.append(UserService.MIN_PASSWORD);
        sbuf.append(" characters. "); 
        sbuf.append(", and must contain at least one character from three or more of these groups:  lowercase letter, uppercase letter, digit, symbols");

        sbuf.append("</font>");
        sbuf.append("</td></tr>\n");

        sbuf.append("<tr><td class='required_label'>Password(confirm)</td><td>");
        sbuf.append(new HTMLPassword("pwd2", "", 15));
        sbuf.append("</td></tr>\n");

        
        sbuf.append("<tr><td colspan='2' align='center'>");
        sbuf.append("<INPUT type='submit' value='Submit'>");
        sbuf.append("&nbsp;&nbsp;&nbsp;");
        sbuf.append("<INPUT type='reset' value='Reset'>");
        sbuf.append("&nbsp;&nbsp;&nbsp;");        
        // Cancel goes back in the browser history without submitting the form.
        sbuf.append("<INPUT type='button' value='Cancel' onClick='history.back()'>");
        sbuf.append("</td></tr>\n");
        
        
        sbuf.append("</table>\n");
        sbuf.append("</FORM>\n");
        
        sbuf.append("<br>");
        
        sbuf.append("</BODY>\n");
        sbuf.append("</HTML>\n");
        
        return sbuf.toString();
    }
}
