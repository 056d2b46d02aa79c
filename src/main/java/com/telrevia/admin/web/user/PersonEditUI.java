/*
 * Builds, as one HTML string, the page for adding a person or editing one, with a form that posts
 * to user_admin. Every public entry point funnels into the five-argument display, which fills in
 * defaults for the person, account type, return location and options map. The type code picks the
 * heading, the hidden cmd value and the login rows. The account type decides whether those rows
 * show and whether they are marked required, and an options entry can shorten the form. Embedded
 * JavaScript lets a company choice fill several address inputs with preset values.
 */
package com.telrevia.admin.web.user;

import com.telrevia.env.Env;
import com.telrevia.html.ui.HTMLHidden;
import com.telrevia.html.ui.HTMLPassword;
import com.telrevia.html.ui.HTMLSelect;
import com.telrevia.html.ui.HTMLText;
import com.telrevia.html.ui.HTMLTextArea;

import java.util.HashMap;
import java.util.Map;

import schiff.html.Util;

public class PersonEditUI
{
  /**
   * Options of the country select, in display order. The embedded setCountry script matches on
   * option text, so "United States", which is both the Java default and the country the company
   * script picks, must stay in the list.
   */
  private static String[] countries =
  {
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
  
  /**
   * Entries offered in the institution_sel dropdown on the new-person form. The companySelected
   * script reacts to only one name, so an added entry appears in the list but fills in nothing.
   */
  private static String[] companies =
  {
    "ACMECO" 
  };
  
  /**
   * Type codes for display. Any value other than EDIT gets the add-person heading and cmd, but the
   * login rows need exactly NEW or EDIT; for example 3 yields an "Add new" form with no username,
   * password or company rows.
   */
  private static final int NEW=1;
  private static final int EDIT=2;
  
  /**
   * Computed once, when the class loads, from the mount property.
   */
  private static String servletPath=Env.getProperty("mount")+
                                     "/Admin"+
                                     "/UserService";
  
  
  public PersonEditUI()
  {
    
  }
    
  public static String displayNew()
  {
    return displayNew("regular");
  }
  
  /**
   * Passes null for person and lastLoc, so display builds an empty Person and leaves out the
   * last-location field.
   */
  public static String displayNew(String accountType)
  {
    return display(NEW, null, accountType, null);
  }
  
  public static String displayNew(String accountType,
                                  String lastLoc)
  {
    return display(NEW, null, accountType, lastLoc);
  }
  
  public static String displayNew(String accountType,
                                  String lastLoc,
                                  Map options)
  {
    return display(NEW, null, accountType, lastLoc, options);
  }
  
  
  /**
   * Uses the "regular" account type, so the username and password rows are shown. The person must
   * then have a non-null account, because its username prefills the Username input.
   */
  public static String displayEdit(Person person) 
  {
    return display(EDIT, person, "regular", null);
  }
  
  public static String display(int type, Person person)
  {
    return display(type, person, "regular", null);
  }
  
  public static String display(int type, 
                               Person person, 
                               String accountType,
                               String lastLoc)
  {
    return display(type, person, accountType, lastLoc, null);
  }
  
  /**
   * Does the work for every overload, appending markup in page order to one StringBuffer. Nulls
   * are normalised first: a missing options map becomes empty, a blank account type becomes
   * "regular", and a missing person becomes a new Person. A person without an address gets a new
   * Address attached to it, which changes the caller's object.
   */
  public static String display(int type, 
                               Person person, 
                               String accountType,
                               String lastLoc,
                               Map options) 
  {
    if (options==null)
      options = new HashMap();
    
    // Only the exact value "brief" changes the output; a missing key or any other value renders
    // the full form.
    String formLength = Util.nvl((String) options.get("form-length"));
    
    if (Util.blank(accountType))
      accountType = "regular";
    
    if (person==null) 
      person=new Person();
    
    Address address = person.getAddress(); 
    if (address==null) 
    {
      address = new Address();      
      person.setAddress(address);
    }
    
    // A null array becomes four null entries. Only indices 0 to 2 are read, so a non-null array
    // must have at least three elements.
    String[] addressLines = address.getAddressLines();
    if (addressLines==null) 
      addressLines=new String[4];
    
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("<HTML>\n");
    sbuf.append("<head>\n");
    sbuf.append("<script language='javascript'>\n");      
    // The injected setCountry walks the country options and selects the first whose visible text
    // equals its argument; if none matches, the selection is left as it was.
    sbuf.append("function setCountry(country) \n");
    sbuf.append("{\n");
    sbuf.append(" var form = document.forms['main']; \n");
    sbuf.append("   countryAr = form.country.options; \n");
    sbuf.append("found = false; \n");
    sbuf.append("   for (i=0; !found && i < countryAr.length; i++) \n");
    sbuf.append("{\n");
    sbuf.append("   if (countryAr[i].text == country) \n");
    sbuf.append("   { \n");
    sbuf.append("       form.country.options.selectedIndex = i; \n");
    sbuf.append("       found = true; \n");
    sbuf.append("   } \n");
    sbuf.append("}\n"); 
    sbuf.append("}\n"); 
    // companySelected reads the text of the chosen dropdown option. The leading blank option, or
    // any name but the single hard-coded one, changes nothing. That one name copies itself into
    // institution and sets fax, city, state, postal code, two address lines and the country to
    // fixed values.
    sbuf.append("function companySelected()\n");
    sbuf.append("{\n");
    sbuf.append("var form = document.forms['main'];");
    sbuf.append("comp = \n");
    sbuf.append("form.institution_sel.options[form.institution_sel.selectedIndex].text;\n");
    sbuf.append("if (comp == \"ACMECO\")\n");
    sbuf.append("{\n");
    sbuf.append("form.institution.value = comp; \n");
    sbuf.append("form.fax.value = \"000 555 0100\"; \n");
    sbuf.append("form.city.value = \"Springfield\"; \n");
    sbuf.append("form.state_province.value = \"XX\"; \n");
    sbuf.append("form.zip_postalcode.value = \"00000\"; \n");
    sbuf.append("form.line1.value = \"Bldg. 1 Org. A1-01\"; \n");
    sbuf.append("form.line2.value = \"100 Example Street\"; \n");
    sbuf.append("setCountry(\"United States\"); \n");
    sbuf.append("}\n");
    sbuf.append("}\n");
    
    sbuf.append("</script>\n");
    sbuf.append("</head>\n");
    sbuf.append("<BODY bgcolor=\"white\">\n");

    // EDIT gets the profile-editor heading; every other type code gets the add-person heading.
    if (type==EDIT)
    {
      sbuf.append("<CENTER><H3>");
      sbuf.append(Env.getProperty("projectName"));
      sbuf.append(" User Profile Editor</H3></CENTER>");
    }
    else
    {
      sbuf.append("<CENTER><H3>");
      sbuf.append("Add new Person to ");
      sbuf.append(Env.getProperty("projectName"));
      sbuf.append(" </H3></CENTER>");
    }
        
    sbuf.append("<br>");
    sbuf.append(" * Required");
    sbuf.append("<br>");
    sbuf.append("<FORM name='main' method='post' ");
    sbuf.append(" action='");
    sbuf.append("user_admin");
    sbuf.append("'>");
    // Rendered checked, so the box is submitted with value 1 unless the user clears it.
    sbuf.append("<input type='checkbox' name='send_email_to_approvers' value='1' checked='yes'/>");
    sbuf.append(" Send automated registration request message to approvers");
    sbuf.append("<br/>");
    
    // The hidden cmd tells the user_admin handler which kind of submission this is. Only edits
    // carry person_id, taken from the given person.
    if (type==EDIT)
    {
      sbuf.append(new HTMLHidden("cmd", "submit-edit-profile"));
      sbuf.append(new HTMLHidden("person_id", person.getPersonId()));
    }
    else
    {
      sbuf.append(new HTMLHidden("cmd", "submit-new-person"));
    }
    sbuf.append(new HTMLHidden("account-type", accountType));
    
    // The return location is sent only when it is not blank, so a null or empty lastLoc leaves the
    // field out entirely.
    if (!Util.blank(lastLoc))
    {
      sbuf.append(new HTMLHidden("last-location", lastLoc));  
    }

    sbuf.append("<table>\n");
    sbuf.append("<tr><td colspan='2'></td></tr>\n");
    
    // Directory accounts get no login rows in either mode. On a new form the inputs start empty,
    // and only a "sandbox" account marks them with the required asterisk; a "regular" account
    // shows the same three rows unmarked.
    if (type==NEW && 
        (!accountType.equals("directory")))
    {
      boolean loginMandatory = false;
      if (accountType.equals("sandbox")) loginMandatory=true; 
      
      sbuf.append("<tr><td>");
      if (loginMandatory) sbuf.append("* ");
      sbuf.append("Username</td><td>");
      sbuf.append(new HTMLText("user_id", "", 25));
      sbuf.append("&nbsp; <font size='-1'>");
      sbuf.append("at least ");
      sbuf.append(UserService.MIN_USERNAME);
      sbuf.append(" characters, ");
      sbuf.append("only letters and digits. ");
      sbuf.append("</font>");
      sbuf.append("</td></tr>\n");
      
      sbuf.append("<tr><td>");
      if (loginMandatory) sbuf.append("* ");
      sbuf.append("Password</td><td>");
      sbuf.append(new HTMLPassword("pwd1", "", 15));      
      sbuf.append("&nbsp; <font size='-1'>");
      sbuf.append("at least ");
      sbuf.append(UserService.MIN_PASSWORD);
      sbuf.append(" characters, ");
      sbuf.append("only letters and digits. ");
      sbuf.append("</font>");
      sbuf.append("</td></tr>\n");
      
      sbuf.append("<tr><td>");
      if (loginMandatory) sbuf.append("* ");
      sbuf.append("Password(confirm)</td><td>");
      sbuf.append(new HTMLPassword("pwd2", "", 15)); 
      sbuf.append("</td></tr>\n");
      
    }
    else
    if (type==EDIT && 
        (!accountType.equals("directory")))
    {
      sbuf.append("<tr><td>Username</td><td>");
      sbuf.append(new HTMLText("user_id", person.getAccount().getUsername(), 25));
      sbuf.append("&nbsp; <font size='-1'>");
      sbuf.append("at least ");
      sbuf.append(UserService.MIN_USERNAME);
      sbuf.append(" characters, ");
      sbuf.append("only letters and digits. ");
      sbuf.append("</font>");
      sbuf.append("</td></tr>\n");
      
      sbuf.append("<tr><td>Password</td><td>");
      sbuf.append(new HTMLPassword("pwd1", "", 15));      
      sbuf.append("&nbsp; <font size='-1'>");
      sbuf.append("at least ");
      sbuf.append(UserService.MIN_PASSWORD);
      sbuf.append(" characters, ");
      sbuf.append("only letters and digits. ");
      sbuf.append("</font>");
      sbuf.append("</td></tr>\n");
      
      sbuf.append("<tr><td>Password(confirm)</td><td>");
      sbuf.append(new HTMLPassword("pwd2", "", 15)); 
      sbuf.append("</td></tr>\n");
      
    }
    
    sbuf.append("<tr><td>* Last Name</td><td>");
    sbuf.append(new HTMLText("lname", Util.nvl(person.getLastName()), 25));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td>* First Name</td><td>");
    sbuf.append(new HTMLText("fname", Util.nvl(person.getFirstName()), 25));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td>* Institution</td><td>");
    sbuf.append(new HTMLText("institution", Util.nvl(address.getInstitution()), 25));
    
    // The company dropdown sits beside the institution input on new forms only. Its first option
    // is empty, so no company is preselected and onChange fires only on a real choice.
    if (type==NEW)
    {
      sbuf.append("<SELECT name='institution_sel' ");
      sbuf.append("onChange=\"companySelected()\" ");
      sbuf.append(">\n");
      sbuf.append("<OPTION>\n");
      for (int i=0; i<companies.length; i++)
      {
        sbuf.append("<OPTION>");
        sbuf.append(companies[i]);
        sbuf.append("\n");
      }
      sbuf.append("</SELECT>\n");
      sbuf.append("<font size='-1'>");
      sbuf.append("selecting company will fill in some form fields ");
      sbuf.append("with default values.");
      sbuf.append("</font>");
    }
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td>* Email</td><td>");
    sbuf.append(new HTMLText("email", address.getEmail(), 25));
    sbuf.append("</td></tr>\n");
    // Left out when form-length is "brief". Name, institution, email, country and note rows appear
    // in every layout.
    if (!formLength.equals("brief"))
    {
      sbuf.append("<tr><td>Second Email</td><td>");
      sbuf.append(new HTMLText("email1", address.getEmail1(), 25));
      sbuf.append("</td></tr>\n");
      sbuf.append("<tr><td>Phone</td><td>");
      sbuf.append(new HTMLText("phone", address.getPhone(), 25));
      sbuf.append("</td></tr>\n");
      sbuf.append("<tr><td>Fax</td><td>");
      sbuf.append(new HTMLText("fax", address.getFax(), 25));
      sbuf.append("</td></tr>\n");
      sbuf.append("<tr><td>Address</td><td>");
      sbuf.append(new HTMLText("line1", addressLines[0], 35));
      sbuf.append("</td></tr>\n");
      sbuf.append("<tr><td>&nbsp;</td><td>");
      sbuf.append(new HTMLText("line2", addressLines[1], 35));
      sbuf.append("</td></tr>\n");
      sbuf.append("<tr><td>&nbsp;</td><td>");
      sbuf.append(new HTMLText("line3", addressLines[2], 35));
      sbuf.append("</td></tr>\n");
      sbuf.append("<tr><td>City</td><td>");
      sbuf.append(new HTMLText("city", address.getCity(), 30));
      sbuf.append("</td></tr>\n");
      sbuf.append("<tr><td>State/Province</td><td>");
      sbuf.append(new HTMLText("state_province", address.getStateProvince(), 35));
      sbuf.append("</td></tr>\n");
    }
    sbuf.append("<tr><td>* Country</td><td>");

    // Starts on "United States" and switches to the stored country when one is present, so a new
    // person defaults to that country.
    HTMLSelect countrySelect = new HTMLSelect("country", 
                                              countries);
    countrySelect.setSelectedText("United States");
    
    if (!Util.blank(address.getCountry())) 
      countrySelect.setSelectedText(address.getCountry());
    
    sbuf.append(countrySelect);
    sbuf.append("</td></tr>\n");
    if (!formLength.equals("brief"))
    {
      sbuf.append("<tr><td>Zip/Postal Code</td><td>");
      sbuf.append(new HTMLText("zip_postalcode", address.getZipPostalCode(), 25));
      sbuf.append("</td></tr>\n");    
      sbuf.append("<tr><td>Role</td><td>");
      sbuf.append(new HTMLText("role", address.getRole(), 40));
      sbuf.append("</td></tr>\n");
    }
    sbuf.append("<tr><td>Note</td><td>");
    sbuf.append(new HTMLTextArea("note", address.getNote(), 60, 6));    
    sbuf.append("</td></tr>\n");
    
    sbuf.append("<tr><td colspan='2' align='center'>");
    sbuf.append("<INPUT type='submit' value='Submit'>");
    sbuf.append("&nbsp;&nbsp;&nbsp;");
    sbuf.append("<INPUT type='reset' value='Reset'>");
    sbuf.append("&nbsp;&nbsp;&nbsp;");
    // Cancel submits nothing; it steps back in the browser history.
    sbuf.append("<INPUT type='button' value='Cancel' onClick='history.back()'>");
    sbuf.append("</td></tr>\n");
    
    sbuf.append("</table>\n");
    sbuf.append("</FORM>\n");
    sbuf.append(" * Required");
    sbuf.append("</BODY>\n");
    sbuf.append("</HTML>\n");    
    return sbuf.toString();
  }
}
