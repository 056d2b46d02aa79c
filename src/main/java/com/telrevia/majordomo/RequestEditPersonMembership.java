/*
 * Renders an HTML page that shows one person's details and a form of checkboxes for that person's
 * mail list subscriptions. Only callers in the "admin" or "maillist_admin" group get the page, and
 * admins also see the account status and links to profile and permission editing. The person id
 * comes from the request, details and subscription rows come from PersistenceManager, and every
 * displayed value goes through an XSSFilter. The form posts back to maillist_admin with cmd
 * submit-edit-person-subscriptions. service() supplies a pooled connection and closes it
 * afterwards.
 */
package com.telrevia.majordomo;

import com.telrevia.admin.web.user.Person;
import com.telrevia.admin.web.user.UserService;
import com.telrevia.dbpool.DBPool;
import com.telrevia.env.Env;
import com.telrevia.html.ui.XSSFilter;
import com.telrevia.html.ui.XSSFilterImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;

import schiff.html.Util;

public class RequestEditPersonMembership extends HttpServlet
{
/**
 * Created by init() or the constructor, whichever runs first; the null checks keep the other from
 * replacing it.
 */
CGIMarshal cgiMarshal;

public void init(ServletConfig conf)
  throws ServletException
{
  if(cgiMarshal == null) cgiMarshal = new CGIMarshal();
  if(pm == null) pm = new PersistenceManager();
}

PersistenceManager pm;

public RequestEditPersonMembership() {
if(pm == null) pm = new PersistenceManager();
if(cgiMarshal == null) cgiMarshal = new CGIMarshal();
}

static String servletPath = MailUtil.servletPath;

private static Logger log = Log.getLogger(RequestEditPersonMembership.class);

  // URLEncoder turns spaces into '+'; rewrite them as %20.
  protected String urlReencodeSpace(String str) {
    // Null passes through unchanged.
    if (str == null) return str;
    Perl5Util regex = new Perl5Util();
    // The match test lets strings without '+' be returned as they are. URLEncoder writes a literal
    // '+' as %2B, so every remaining '+' stands for a space.
    if(regex.match("/\\+/", str))
      return regex.substitute("s/\\+/%20/g", str);
    else return str;
  }


protected void requestEditPersonMembership(HttpServletRequest req, HttpServletResponse res, Connection conn)
  throws IOException, SQLException
{
  log.debug("requestEditPersonMembership");
  Person user = UserService.getUser(conn, req);
  boolean isAdmin = UserService.isMemberOf(conn, user, "admin");
  boolean isMailListAdmin = UserService.isMemberOf(conn, user, "maillist_admin");
  // Anyone in neither group gets a plain-text refusal, and nothing else is read or written.
  if(!isAdmin && !isMailListAdmin) {
    PrintWriter out = res.getWriter();
    out.println("insufficient privileges");
    return;
  }
  Person person = cgiMarshal.getPerson(req); // only personid filled in.
  // Everything rendered below (name, address, account status) is read from this same person object
  // after this call.
  pm.getDetailPerson(conn, person);

  // Each row is used as [group name, email flag, email1 flag], and a flag counts as subscribed
  // only when it equals "1".
  String[][] subscriptions = pm.getPersonSubscriptions(conn, person);

  XSSFilter xssFilter = new XSSFilterImpl();
  

  PrintWriter out = res.getWriter();
  out.println("<HTML>");
  out.println("<HEAD>\n");
  out.println("</HEAD>\n");
  out.println("<BODY bgcolor=\"white\">");

  out.println("<center><h4>Mail List Membership</h4></center>");
  out.print("Name: ");
  out.print(xssFilter.filter(person.getFirstName()));
  out.print(" ");
  out.println(xssFilter.filter(person.getLastName()));
  out.println("<BR>");

  out.print("Institution: ");
  out.print(xssFilter.filter(person.getAddress().getInstitution()));
  out.println("<BR>");

  out.print("Email: ");
  out.print(xssFilter.filter(person.getAddress().getEmail()));
  out.println("<BR>");

  out.print("Phone: ");
  if(person.getAddress().getPhone() != null)
    out.print(xssFilter.filter(person.getAddress().getPhone()));
  out.println("<BR>");
  // Status and the two edit links go only to "admin" members; a "maillist_admin" member sees just
  // the details and the subscription form.
  if (isAdmin) {
    out.print("Status: ");
    out.print(xssFilter.filter(person.getAccount().getStatus()));
    out.println("<BR>");

    out.println("<BR>");

    out.print("<a href='");
    out.print(Env.getProperty("mount"));
    out.print("/user_admin");
    out.print("?cmd=request-edit-profile");
    out.print("&person_id=");
    // The id is URL-encoded, and then spaces become %20, so "a b" turns into "a+b" and then
    // "a%20b".
    out.print(urlReencodeSpace(URLEncoder.encode(person.getPersonId())));
    out.println("'>Edit Profile</a>");
    out.println("<BR>");

    out.print("<a href='");
    out.print(Env.getProperty("mount"));
    out.print("/user_admin");
    out.print("?cmd=request-edit-person-permissions");
    out.print("&person_id=");
    out.print(urlReencodeSpace(URLEncoder.encode(person.getPersonId())));
    out.println("'>Permission Groups</a>");
    out.println("<BR>");
  }

  // Checkbox names take the form "<group>:email" and "<group>:email1", so each submitted name
  // carries both the list and the address it applies to.
  out.print("<FORM name='main' method='post' ");
  out.print("action='");
  out.print("maillist_admin");
  out.print("'>");

  out.print("<input type='hidden' name='cmd' value='submit-edit-person-subscriptions'>");
  out.print("<INPUT type=\"hidden\" name=\"person_id\" ");
  out.print("value=\"");
  out.print(xssFilter.filter(person.getPersonId()));
  out.println("\">");

  // The second address column, and the header row that labels both address columns, appear only
  // when email1 is not blank, so rows have two or three cells.
  boolean hasEmail1 = !Util.blank(person.getAddress().getEmail1());
  out.println("<TABLE>\n");
  if (hasEmail1)
  {
    out.print("<tr>");
    out.print("<td>");
    out.print("&nbsp;");
    out.print("</td>");
    out.print("<td>");
    out.print(xssFilter.filter(person.getAddress().getEmail()));
    out.print("</td>");
    out.print("<td>");
    out.print(xssFilter.filter(person.getAddress().getEmail1()));
    out.print("</td>");
    out.println("</tr>");
    
  }
  for(int i=0; i< subscriptions.length; i++)
  {
    String group = subscriptions[i][0];
    // nvl maps a null flag to a value other than "1", so a missing flag leaves the box unchecked.
    boolean emailSubscribed = Util.nvl(subscriptions[i][1]).equals("1");
    boolean email1Subscribed = Util.nvl(subscriptions[i][2]).equals("1");
    out.println("<TR>");
    out.print("<TD>");
    out.print(xssFilter.filter(group));
    out.print("</TD>");

    {
      out.print("<TD>");
      out.print("<INPUT type=\"checkbox\" name=\"");
      out.print(xssFilter.filter(group));
      out.print(":");
      out.print("email");
      out.print("\" ");
      if(emailSubscribed)
      {
        out.print(" checked ");
      }
      out.println(">");
      out.print("</TD>");
    }
    if (hasEmail1)
    {
      out.print("<TD>");
      out.print("<INPUT type=\"checkbox\" name=\"");
      out.print(xssFilter.filter(group));
      out.print(":");
      out.print("email1");
      out.print("\" ");
      if(email1Subscribed) out.print(" checked ");
      out.println(">");
      out.print("</TD>");
    }
    out.println("</TR>");
  }
  // colspan 2 covers the group and email columns; with email1 present there is a third column it
  // does not span.
  out.print("<TR><TD colspan=\"2\" align=\"center\">");
  out.print("<INPUT type=\"submit\" value=\"Submit\">");
  out.println("</TD></TR>");
    

  out.println("</TABLE>");
  out.println("</FORM>");
  out.println(MailUtil.getBottomNavbar());
  out.println("</BODY>");
  out.println("</HTML>");

}

/**
 * Opens a pooled connection, sets the HTML content type and delegates. Any exception is logged and
 * the connection rolled back. The connection is closed in finally, and a failure to close is
 * rethrown as an IOException.
 */
public void service(HttpServletRequest req, HttpServletResponse res)

  throws IOException
{
  res.getWriter();

  Connection conn = null;
  try {
    conn = DBPool.getConnection();

    res.setContentType("text/html");

    requestEditPersonMembership(req, res, conn);
  }
  catch (Exception e)
  {
    log.debug(e);
    e.printStackTrace();

    try {
      if(conn != null) conn.rollback();
    } catch (SQLException err)
    {
      log.debug("Error trying to rollback:" + err);
    }
  } 
  finally 
  {
    try
    {
      if(conn != null) conn.close();
    } catch (SQLException sqle)
    {
      throw new IOException(sqle.getMessage());
    }
  }
}

}
