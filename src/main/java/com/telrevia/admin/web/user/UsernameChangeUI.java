/*
 * Builds the HTML page for changing a user's username. It holds one empty input named user_id, the
 * hidden command submit-username-change and the person's id, all posted to user_admin. Only the
 * person's id is read, so a person without an account can be passed.
 */
package com.telrevia.admin.web.user;

import com.telrevia.env.Env;
import com.telrevia.html.ui.HTMLHidden;
import com.telrevia.html.ui.HTMLPassword;

public class UsernameChangeUI
{
    public static String display(Person person)
    {
        //
        // if null
        //
        if (person == null)
        {
            // With no person, an empty one supplies the hidden person_id value.
            person = new Person();
        }

        StringBuffer sbuf = new StringBuffer();

        //<HTML>

        sbuf.append("<HTML>\n");

        //<head>

        sbuf.append("<head>\n");

        //<script language='javascript'>

        sbuf.append("<script language='javascript'>\n");

        //</script>

        sbuf.append("</script>\n");

        //</head>

        sbuf.append("</head>\n");

        //<BODY>

        sbuf.append("<BODY bgcolor=\"white\">\n");

        sbuf.append("<center><h4>");
        // The heading is the projectName property followed by "Username Editor".
        sbuf.append(Env.getProperty("projectName"));
        sbuf.append(" Username Editor");
        sbuf.append("</h4></center>");

        sbuf.append("<br>");

        //<table>

        sbuf.append("<table>\n");

        //<FORM>

        sbuf.append("<FORM name='main' method='post' ");
        sbuf.append(" action='");
        // Relative action resolved against the page's own URL; the command is carried by the
        // hidden field, not the query string.
        sbuf.append("user_admin");
        sbuf.append("'>");

        //
        // hidden cmd
        //

        sbuf.append(
                new HTMLHidden("cmd",
                               "submit-username-change"));

        //
        // hidden person id
        //
        sbuf.append(
                new HTMLHidden("person_id",
                               person.getPersonId()));

        //<TR>

        sbuf.append("<tr><td colspan='2'></td></tr>\n");

        //<TR>

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("Username");
        sbuf.append("</td><td>");

        // The input is of password type, so the typed username is masked, and it starts empty
        // instead of showing the current name.
        sbuf.append(new HTMLPassword("user_id", "", 15));
        sbuf.append("&nbsp; <font size='-1'>");
        sbuf.append("at least ");
        // The minimum length in the hint comes from UserService.MIN_USERNAME, so it follows that
        // constant.
        sbuf.append(UserService.MIN_USERNAME);
        sbuf.append(" characters, ");
        sbuf.append("only letters and digits. ");
        sbuf.append("</font>");

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR> Submit/Reset

        sbuf.append("<tr><td colspan='2' align='center'>");

        sbuf.append("<INPUT type='submit' value='Submit'>");
        sbuf.append("&nbsp;&nbsp;&nbsp;");
        sbuf.append("<INPUT type='reset' value='Reset'>");
        sbuf.append("&nbsp;&nbsp;&nbsp;");
        sbuf.append("<INPUT type='button' value='Cancel'");
        // Cancel returns to the previous page in browser history without submitting.
        sbuf.append(" onClick='history.back()'>");

        sbuf.append("</td></tr>\n");

        //</TR>

        //</table>

        sbuf.append("</table>\n");

        //</FORM>

        sbuf.append("</FORM>\n");

        sbuf.append("<br>");


        //</BODY>

        sbuf.append("</BODY>\n");

        //</HTML>

        sbuf.append("</HTML>\n");

        return sbuf.toString();
    }
}
