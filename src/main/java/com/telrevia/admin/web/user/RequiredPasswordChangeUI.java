/*
 * Builds the HTML page that makes a user choose a new password before going on, with two empty
 * password inputs and a hidden person id. The heading names the user from
 * person.getAccount().getUsername(), so the person passed in needs an account. The form posts to
 * user_admin with the command submit-required-pwd-change.
 */
package com.telrevia.admin.web.user;

import com.telrevia.env.Env;
import com.telrevia.html.ui.HTMLHidden;
import com.telrevia.html.ui.HTMLPassword;
import com.telrevia.html.ui.XSSFilterImpl;

public class RequiredPasswordChangeUI
{
    public static String display(Person person)
    {
        //
        // if null
        //
        if (person == null)
        {
            // With no person, an empty one is used, and its id fills the hidden person_id field.
            person = new Person();
        }

        StringBuffer sbuf = new StringBuffer();

        //<html>

        sbuf.append("<html>\n");

        //<head>

        sbuf.append("<head>\n");

        //<script language='javascript'>

        sbuf.append("<script language='javascript'>\n");

        //</script>

        sbuf.append("</script>\n");

        //</head>

        sbuf.append("</head>\n");

        //<body bgcolor="white">

        sbuf.append("<body bgcolor=\"white\">\n");

        //title

        sbuf.append("<center><h3>");
        // The center tag opened just before this is closed only after the form, so the whole form
        // is centered too.
        sbuf.append("Your ");
        sbuf.append(Env.getProperty("projectName"));
        // The username passes through XSSFilterImpl.filter before it is written into the heading.
        sbuf.append(" password needs to be updated for " + 
                           new XSSFilterImpl().filter(person.getAccount().getUsername()) + ". Please choose a new password.</h3>");

        sbuf.append("<br>");

        sbuf.append("<font size='-1'>");
        sbuf.append("The new password must be different from previous passwords, and");
        sbuf.append(" at least ");
        // The length in the hint comes from UserService.MIN_PASSWORD, so it follows that constant.
        sbuf.append(UserService.MIN_PASSWORD);
        sbuf.append(" characters, ");
        sbuf.append("only letters and digits. ");
        sbuf.append("</font>");

        sbuf.append("<br>");

        //<table>

        sbuf.append("<table>\n");

        //<form>

        sbuf.append("<form name='main' method='post' ");
        sbuf.append(" action='");
        sbuf.append("user_admin");
        // The command travels both in the query string of the action and in the hidden field
        // below.
        sbuf.append("?cmd=submit-required-pwd-change");
        sbuf.append("'>");

        //
        // hidden cmd
        //
        sbuf.append(
                new HTMLHidden("cmd",
                               "submit-required-pwd-change"));

        //
        // hidden person id
        //
        sbuf.append(
                new HTMLHidden("person_id",
                               person.getPersonId()));

        //<tr>

        sbuf.append("<tr><td colspan='2'></td></tr>\n");

        //<tr>

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("<b>New</b>");
        sbuf.append(" Password");
        sbuf.append("</td><td>");

        // Both fields start empty; the handler receives them as pwd1 and pwd2.
        sbuf.append(new HTMLPassword("pwd1", "", 15));

        sbuf.append("</td></tr>\n");

        //</tr>

        //<tr>

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("<b>New</b>");
        sbuf.append(" Password (confirm)");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLPassword("pwd2", "", 15));

        sbuf.append("</td></tr>\n");

        //</tr>

        //<tr> Submit/Reset

        sbuf.append("<tr><td colspan='2' align='center'>");

        sbuf.append("<input type='submit' value='Submit'>");
        sbuf.append("&nbsp;&nbsp;&nbsp;");
        sbuf.append("<input type='reset' value='Reset'>");
        sbuf.append("&nbsp;&nbsp;&nbsp;");
        sbuf.append("<input type='button' value='Cancel'");
        sbuf.append(" onClick='history.back()'>");

        sbuf.append("</td></tr>\n");

        //</tr>

        //</table>

        sbuf.append("</table>\n");

        //</form>

        sbuf.append("</form>\n");

        sbuf.append("<br>");

        sbuf.append("</center>");

        //</body>

        sbuf.append("</body>\n");

        //</html>

        sbuf.append("</html>\n");

        return sbuf.toString();
    }
}
