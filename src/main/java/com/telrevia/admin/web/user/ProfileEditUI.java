/*
 * Builds, as one HTML string, a profile editing page for an existing person, whose form posts the
 * submit-edit-profile command and the person's id to user_admin. It fills the name, institution,
 * contact, address, country, zip, role and note inputs from the person and its address. Each label
 * is tagged with a required or optional CSS class. The page also embeds a setCountry helper and a
 * company prefill script. After the form it may emit a div that carries the account's username as
 * an attribute.
 */
package com.telrevia.admin.web.user;

import com.telrevia.env.Env;
import com.telrevia.html.ui.HTMLHidden;
import com.telrevia.html.ui.HTMLSelect;
import com.telrevia.html.ui.HTMLText;
import com.telrevia.html.ui.HTMLTextArea;
import com.telrevia.util.StringUtil;

public class ProfileEditUI
{
  /**
   * Choices for the country select, in display order. The embedded setCountry script matches on
   * option text, and "United States" is both the Java default and the country the prefill script
   * selects.
   */
  private static String[] countries =
  {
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
  
  private static String[] companies =
  {
    "ACMECO" 
  };
  
  private static final int NEW=1;
  private static final int EDIT=2;
  
  public ProfileEditUI()
  {
    
  }
    
  
  
  
  /**
   * A null person renders a blank form for a new Person. A person without an address gets a new
   * Address attached, which changes the caller's object.
   */
  public static String display(Person person) 
  {
    if (person==null) 
      person=new Person();
    
    Address address = person.getAddress(); 
    if (address==null) 
    {
      address = new Address();      
      person.setAddress(address);
    }
    
    // A null array becomes four null entries. A non-null array needs at least three entries,
    // because indices 0 to 2 are read.
    String[] addressLines = address.getAddressLines();
    if (addressLines==null) 
      addressLines=new String[4];
    
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("<HTML>\n");
    sbuf.append("<head>\n");
    sbuf.append("<script language='javascript'>\n");      
    // setCountry selects the first option whose text equals its argument and leaves the selection
    // alone when none matches.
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

    sbuf.append("<CENTER><H3>");
    sbuf.append(Env.getProperty("projectName"));
    sbuf.append(" User Profile Editor</H3></CENTER>");        
    sbuf.append("* Required Fields");
    sbuf.append("<br>");
    sbuf.append("<table>\n");
    sbuf.append("<FORM name='main' method='post' ");
    sbuf.append(" action='");
    sbuf.append("user_admin");
    sbuf.append("'>");
    
    // cmd and person_id are always sent, so every submission is handled as an edit of the person
    // with that id; for a null person this is the id of a fresh Person.
    sbuf.append(new HTMLHidden("cmd", "submit-edit-profile"));
    sbuf.append(new HTMLHidden("person_id", person.getPersonId()));

    sbuf.append("<tr><td colspan='2'></td></tr>\n");
    // Labels carry required_label or optional_label for styling, and the asterisk marks fields the
    // form presents as required. Here phone is marked required, while fax and the address lines
    // are not.
    sbuf.append("<tr><td class='required_label'>*Last Name</td><td>");
    sbuf.append(new HTMLText("lname", StringUtil.nvl(person.getLastName()), 25));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td class='required_label'>*First Name</td><td>");
    sbuf.append(new HTMLText("fname", StringUtil.nvl(person.getFirstName()), 25));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td class='required_label'>*Institution</td><td>");
    sbuf.append(new HTMLText("institution", StringUtil.nvl(address.getInstitution()), 25));
    sbuf.append("</td></tr>\n");
    
    sbuf.append("<tr><td class='required_label'>*Email</td><td>");
    sbuf.append(new HTMLText("email", address.getEmail(), 45));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td class='optional_label'>Second Email</td><td>");
    sbuf.append(new HTMLText("email1", address.getEmail1(), 45));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td class='required_label'>*Phone</td><td>");
    sbuf.append(new HTMLText("phone", address.getPhone(), 25));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td class='optional_label'>Fax</td><td>");
    sbuf.append(new HTMLText("fax", address.getFax(), 25));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td class='optional_label'>Address</td><td>");
    sbuf.append(new HTMLText("line1", addressLines[0], 35));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td>&nbsp;</td><td>");
    sbuf.append(new HTMLText("line2", addressLines[1], 35));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td>&nbsp;</td><td>");
    sbuf.append(new HTMLText("line3", addressLines[2], 35));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td class='optional_label'>City</td><td>");
    sbuf.append(new HTMLText("city", address.getCity(), 30));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td class='optional_label'>State/Province</td><td>");
    sbuf.append(new HTMLText("state_province", address.getStateProvince(), 35));
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td class='required_label'>*Country</td><td>");
   
    // Preselects "United States", then switches to the stored country when it is not blank.
    HTMLSelect countrySelect = new HTMLSelect("country", 
                                              countries);
    countrySelect.setSelectedText("United States");
    
    if (!StringUtil.blank(address.getCountry())) 
      countrySelect.setSelectedText(address.getCountry());
    
    sbuf.append(countrySelect);
    sbuf.append("</td></tr>\n");
    sbuf.append("<tr><td class='optional_label'>Zip/Postal Code</td><td>");
    sbuf.append(new HTMLText("zip_postalcode", address.getZipPostalCode(), 25));
    sbuf.append("</td></tr>\n");    
    sbuf.append("<tr><td>*Role</td><td>");
    sbuf.append(new HTMLText("role", address.getRole(), 40));
    sbuf.append("</td></tr>\n");

    sbuf.append("<tr><td class='optional_label'>Note</td><td>");
    sbuf.append(new HTMLTextArea("note", address.getNote(), 60, 6));    
    sbuf.append("</td></tr>\n");
    
    sbuf.append("<tr><td colspan='2' align='center'>");
    sbuf.append("<INPUT type='submit' value='Submit'>");
    sbuf.append("&nbsp;&nbsp;&nbsp;");
    sbuf.append("<INPUT type='reset' value='Reset'>");
    sbuf.append("&nbsp;&nbsp;&nbsp;");
    sbuf.append("<INPUT type='button' value='Cancel' onClick='history.back()'>");
    sbuf.append("</td></tr>\n");
    
    sbuf.append("</table>\n");
    sbuf.append("</FORM>\n");
    sbuf.append("<br>");
    sbuf.append("* Required Fields");

    // The username is written only when the person has an account with a non-blank username;
    // otherwise no div appears.
    if (person!=null)
    {
      if (person.getAccount()!=null)
      {
        // Ampersands are replaced first, so the &quot; and &lt; produced next are not escaped a
        // second time; for example a"b&c becomes a&quot;b&amp;c. Single quotes and > are left as
        // they are, and the value is placed inside a double-quoted attribute.
        if (!StringUtil.blank(person.getAccount().getUsername()))
        {
          // escape the username before placing it in an attribute value
          String username = person.getAccount().getUsername()
              .replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
          sbuf.append("\n\n");
          // Self-closed div placed after the form, holding the escaped username in its username
          // attribute.
          sbuf.append("<div id=\"username\" username=\""+username+"\"/>");
        }
      }
    }    
           
    
    sbuf.append("</BODY>\n");
    sbuf.append("</HTML>\n");    
    return sbuf.toString();
  }
}
