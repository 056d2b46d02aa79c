/*
 * Builds, as one HTML string, the form a user fills in to register or, given an existing person,
 * to edit their profile. displayNew and displayEdit both pass to display with the NEW or EDIT
 * code. display fills the fields from the person's Address and creates empty beans where parts are
 * missing. Embedded JavaScript lets a new registrant pick the listed company from a drop-down,
 * which fills several address fields for them. The form posts to user_admin with a hidden cmd that
 * tells the handler which of the two submissions it is.
 */
package com.telrevia.admin.web.user;

import com.telrevia.env.Env;
import com.telrevia.html.ui.HTMLHidden;
import com.telrevia.html.ui.HTMLPassword;
import com.telrevia.html.ui.HTMLSelect;
import com.telrevia.html.ui.HTMLText;
import com.telrevia.html.ui.HTMLTextArea;
import com.telrevia.util.StringUtil;

public class RegistrationUI
{
    /**
     * Options for the country drop-down, shown in this order; the default selection and the
     * company script both need the exact text "United States" to be one of them.
     */
    private static String[] countries = {
                                         "Belgium",
                                         "Canada",
                                         "Denmark",
                                         "England",
                                         "France",
                                         "Germany",
                                         "India",
                                         "Japan",
                                         "Netherlands",
                                         "Norway",
                                         "Scotland",
                                         "Sweden",
                                         "Switzerland",
                                         "United States"
                                        };

    private static String[] companies = {"EXCO"};

    /**
     * Mode codes for display; the branches test only these two values.
     */
    private static final int NEW = 1;
    private static final int EDIT = 2;

    private static String servletPath = Env.getProperty("mount") +
                                        "/Admin/User/";
    

    /**
     * A blank registration form: display gets no person and builds an empty one, so every field
     * starts empty apart from the country default.
     */
    public static String displayNew()
    {
        return display(NEW, null);
    }

    /**
     * The profile editor for an existing person; display reads the username from
     * person.getAccount(), so the account must be set.
     */
    public static String displayEdit(Person person)
    {
        return display(EDIT, person);
    }

    /**
     * Any type other than EDIT gets the Registration title and the new-registration command. A
     * value that is neither NEW nor EDIT, say 0, also skips the username and password rows and the
     * company picker, and marks Role as optional.
     */
    public static String display(int type, Person person)
    {
        //
        // if null
        //
        if (person == null)
        {
            person = new Person();
        }

        Address address = person.getAddress();

        //
        // if null
        //
        if (address == null)
        {
            address = new Address();
            // A passed-in person that has no address keeps this new empty Address afterward,
            // because it is set on the caller's object.
            person.setAddress(address);
        }

        String[] addressLines = address.getAddressLines();

        //
        // if null
        //
        if (addressLines == null)
        {
            // Four empty slots, but only indexes 0 to 2 are rendered below, as line1 to line3, so
            // an array taken from the address must hold at least three entries.
            addressLines = new String[4];
        }

        StringBuffer sbuf = new StringBuffer();

        //<HTML>

        sbuf.append("<HTML>\n");

        //<head>

        sbuf.append("<head>\n");

        //<script language='javascript'>

        sbuf.append("<script language='javascript'>\n");

        //setCountry(c)

        sbuf.append("function setCountry(country) \n");
        sbuf.append("{\n");
        // document.forms['main'] finds the FORM by its name attribute, so the name given to the
        // form below must stay 'main'.
        sbuf.append(" var form = document.forms['main']; \n");
        sbuf.append("   countryAr = form.country.options; \n");
        sbuf.append("found = false; \n");
        // The found flag stops the loop at the first option whose text equals the argument; with
        // no match the current selection is left as it is.
        sbuf.append("   for (i=0; !found && i < countryAr.length; i++) \n");
        sbuf.append("{\n");

        sbuf.append("   if (countryAr[i].text == country) \n");
        sbuf.append("   { \n");
        sbuf.append("       form.country.options.selectedIndex = i; \n");
        sbuf.append("       found = true; \n");
        sbuf.append("   } \n");
        sbuf.append("}\n");
        sbuf.append("}\n");


        //companySelected()

        sbuf.append("function companySelected()\n");
        sbuf.append("{\n");
        sbuf.append("var form = document.forms['main'];");
        sbuf.append("comp = \n");
        // Reads the text of the chosen option; the empty first option matches nothing and changes
        // no field.
        sbuf.append("form.institution_sel.options[form.institution_sel.selectedIndex].text;\n");
        sbuf.append("if (comp == \"EXCO\")\n");
        sbuf.append("{\n");
        // These assignments reach inputs by name, so institution, fax, city, state_province,
        // zip_postalcode, line1, line2 and country must match the names given to the fields
        // further down.
        sbuf.append("form.institution.value = comp; \n");
        sbuf.append("form.fax.value = \"555 010 0100\"; \n");
        sbuf.append("form.city.value = \"Springfield\"; \n");
        sbuf.append("form.state_province.value = \"ST\"; \n");
        sbuf.append("form.zip_postalcode.value = \"00000\"; \n");
        sbuf.append("form.line1.value = \"Bldg. 1\"; \n");
        sbuf.append("form.line2.value = \"100 Example Street\"; \n");
        sbuf.append("setCountry(\"United States\"); \n");
        sbuf.append("}\n");
        sbuf.append("}\n");
        
        //</script>

        sbuf.append("</script>\n");

        //</head>

        sbuf.append("</head>\n");

        //<BODY>

        sbuf.append("<BODY bgcolor=\"white\">\n");

        //title

        if (type == EDIT)
        {
            // The title starts with the projectName property, followed by the label for the mode.
            sbuf.append("<CENTER><H3>");
            sbuf.append(Env.getProperty("projectName"));
            sbuf.append(" User Profile Editor");
        }
        else
        {
            sbuf.append("<CENTER><H3>");
            sbuf.append(Env.getProperty("projectName"));
            sbuf.append(" Registration");
        }

        sbuf.append("</H3></CENTER>");

        // The site message is optional: it is shown, with a line break, only when the property is
        // not blank.
        String registrationMessage = Env.getProperty("user.registrationMessage");
        if (!StringUtil.blank(registrationMessage))
        {
            sbuf.append(registrationMessage);
            sbuf.append("<br/>");
        }
        // "* Required Fields" appears both above and below the form, explaining the starred
        // labels.
        sbuf.append("* Required Fields");

        sbuf.append("<br>");

        //<table>

        sbuf.append("<table>\n");

        //<FORM>

        sbuf.append("<FORM name='main' method='post' ");
        sbuf.append(" action='");

        // Relative action, resolved against the page's own URL.
        sbuf.append("user_admin");

        sbuf.append("'>");

        //
        // hidden cmd
        //
        if (type == EDIT)
        {
            // An edit needs the person id to know which record to change; a new registration
            // carries only the command.
            sbuf.append(
                    new HTMLHidden("cmd",
                                   "submit-edit-profile"));
            //
            // hidden person id
            //
            sbuf.append(
                    new HTMLHidden("person_id",
                                   person.getPersonId()));
        }
        else
        {
            sbuf.append(
                    new HTMLHidden("cmd",
                                   "submit-new-registration"));
        }

        //<TR>

        sbuf.append("<tr><td colspan='2'></td></tr>\n");

        //
        // if type==NEW
        //

        if (type == NEW)
        {

        //<TR>

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Username");
        sbuf.append("</td><td>");

        // Username and password start empty for a new user; the hints take their lengths from
        // UserService.MIN_USERNAME and MIN_PASSWORD, so the text follows those constants.
        sbuf.append(new HTMLText("user_id", "", 25));
        sbuf.append("&nbsp; <font size='-1'>");
        sbuf.append("at least ");
        sbuf.append(UserService.MIN_USERNAME);
        sbuf.append(" characters, ");
        sbuf.append("only letters and digits. ");
        sbuf.append("</font>");

        sbuf.append("</td></tr>\n");

        //</TR>



        //<TR>

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Password");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLPassword("pwd1", "", 15));
        sbuf.append("&nbsp; <font size='-1'>");
        sbuf.append("at least ");
        sbuf.append(UserService.MIN_PASSWORD);
        sbuf.append(" characters");
        // Only the new-user hint states the character-group rule; the edit hint below gives the
        // length alone.
        sbuf.append(", and must contain at least one character from three or more of these groups: "+
        		" lowercase letter, uppercase letter, digit, symbols");
        sbuf.append("</font>");

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR>

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Password(confirm)");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLPassword("pwd2", "", 15));

        sbuf.append("</td></tr>\n");

        //</TR>

        }
        else if (type == EDIT)
        {

        //<TR>

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Username");
        sbuf.append("</td><td>");

        // The current username is prefilled for editing, while both password fields stay empty.
        sbuf.append(new HTMLText("user_id",
                                 person.getAccount().getUsername(),
                                 25));
        sbuf.append("&nbsp; <font size='-1'>");
        sbuf.append("at least ");
        sbuf.append(UserService.MIN_USERNAME);
        sbuf.append(" characters, ");
        sbuf.append("only letters and digits. ");
        sbuf.append("</font>");

        sbuf.append("</td></tr>\n");

        //</TR>



        //<TR>

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Password");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLPassword("pwd1", "", 15));
        sbuf.append("&nbsp; <font size='-1'>");
        sbuf.append("at least ");
        sbuf.append(UserService.MIN_PASSWORD);
        sbuf.append(" characters. ");
        sbuf.append("</font>");
        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR>

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Password(confirm)");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLPassword("pwd2", "", 15));

        sbuf.append("</td></tr>\n");

        //</TR>

        }

        //<TR> First Name

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*First Name");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLText("fname", 
        		                 StringUtil.nvl(person.getFirstName()), 25));

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR> Last Name

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Last Name");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLText("lname", 
        		                 StringUtil.nvl(person.getLastName()), 25));

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR> Institution

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Institution");
        sbuf.append("</td><td>");

        // Institution text box; in NEW mode the company drop-down is added to the same cell right
        // after it.
        sbuf.append(new HTMLText("institution", 
        		                 StringUtil.nvl(address.getInstitution()), 25));

        //
        // if type==NEW
        //
        if (type == NEW)
        {
                
        // The select is written by hand rather than through HTMLSelect so that it can carry the
        // onChange hook that runs companySelected.
        sbuf.append("<SELECT name='institution_sel' ");
        sbuf.append("onChange=\"companySelected()\" ");
        sbuf.append(">\n");

        // An empty first option means the page loads with no company chosen, and no defaults are
        // applied until the user picks one.
        sbuf.append("<OPTION>\n");
        sbuf.append("<OPTION>EXCO\n");

        sbuf.append("</SELECT>\n");

            sbuf.append("<font size='-1'>");
            sbuf.append("selecting company will fill in some form fields with default values.");
            sbuf.append("</font>");

        }

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR> Email

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Email");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLText("email", address.getEmail(), 45));

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR> Second Email

        sbuf.append("<tr><td class='optional_label'>");
        sbuf.append("Second Email");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLText("email1", address.getEmail1(), 45));

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR> Phone

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Phone");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLText("phone", address.getPhone(), 25));

        sbuf.append("</td></tr>\n");

        //<TR> Fax

        sbuf.append("<tr><td class='optional_label'>");
        sbuf.append("Fax");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLText("fax", address.getFax(), 25));

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR> Address

        sbuf.append("<tr><td class='optional_label'>");
        sbuf.append("Address");
        sbuf.append("</td><td>");

        // Each address line maps to one text input; addressLines[3] is never shown.
        sbuf.append(new HTMLText("line1", addressLines[0], 35));

        sbuf.append("</td></tr>\n");

        //<TR>

        sbuf.append("<tr><td>&nbsp;</td><td>");

        sbuf.append(new HTMLText("line2", addressLines[1], 35));

        sbuf.append("</td></tr>\n");

        //<TR>

        sbuf.append("<tr><td>&nbsp;</td><td>");

        sbuf.append(new HTMLText("line3", addressLines[2], 35));

        sbuf.append("</td></tr>\n");

        //<TR> City

        sbuf.append("<tr><td class='optional_label'>");
        sbuf.append("City");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLText("city", address.getCity(), 30));

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR> State province

        sbuf.append("<tr><td class='optional_label'>");
        sbuf.append("State/Province");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLText("state_province",
                                 address.getStateProvince(),
                                 35));

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR> Country

        sbuf.append("<tr><td class='required_label'>");
        sbuf.append("*Country");
        sbuf.append("</td><td>");

        // United States is set as the default first. The call below replaces it only when the
        // address holds a non-blank country, so an edited profile keeps its stored country.
        HTMLSelect countrySelect = new HTMLSelect("country",
                                                  countries);

        //
        // default country=US
        //
        countrySelect.setSelectedText("United States");

        //
        // set the country from the address if that exists
        //

        if (!StringUtil.blank(address.getCountry()))
        {
            countrySelect.setSelectedText(address.getCountry());
        }

        sbuf.append(countrySelect);

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR>

        sbuf.append("<tr><td class='optional_label'>");
        sbuf.append("Zip/Postal Code");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLText("zip_postalcode",
                                 address.getZipPostalCode(),
                                 25));
        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR>

        if (type == NEW)
        {
            // Role is required only when registering; in the editor its label is unstarred.
            sbuf.append("<tr><td class='required_label'>");
            sbuf.append("*Role");
        }
        else
        {
            sbuf.append("<tr><td>");
            sbuf.append("Role");
        }
            sbuf.append("</td><td>");

        sbuf.append(new HTMLText("role", address.getRole(), 40));
        sbuf.append("</td></tr>\n");

        //</TR>


        //<TR> Note

        sbuf.append("<tr><td class='optional_label'>");
        sbuf.append("Note");
        sbuf.append("</td><td>");

        sbuf.append(new HTMLTextArea("note", address.getNote(), 60, 6));

        sbuf.append("</td></tr>\n");

        //</TR>

        //<TR> Submit/Reset

        sbuf.append("<tr><td colspan='2' align='center'>");

        sbuf.append("<INPUT type='submit' value='Submit'>");
        sbuf.append("&nbsp;&nbsp;&nbsp;");
        sbuf.append("<INPUT type='reset' value='Reset'>");
        sbuf.append("&nbsp;&nbsp;&nbsp;");
        // Cancel goes back in browser history and submits nothing.
        sbuf.append("<INPUT type='button' value='Cancel'");
        sbuf.append(" onClick='history.back()'>");

        sbuf.append("</td></tr>\n");

        //</TR>

        //</table>

        sbuf.append("</table>\n");

        //</FORM>

        sbuf.append("</FORM>\n");

        sbuf.append("<br>");
        sbuf.append("* Required Fields");

        //</BODY>

        sbuf.append("</BODY>\n");

        //</HTML>

        sbuf.append("</HTML>\n");

        return sbuf.toString();
    }
}
