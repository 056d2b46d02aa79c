/*
 * Applies an admin's edits to one mail list in a single transaction. Unless told not to, it
 * replaces the list's misc addresses, then unsubscribes and subscribes person ids, and resolves
 * free-text search terms to people. It then calls PersistenceManager.writeListToFile and commits.
 * With no search text it redirects to the list view. Otherwise it renders a form that posts back
 * to this same command, and that form's checkboxes feed the subscribe step on the next request.
 * service() rolls back on any exception and writes an error message.
 */
package com.telrevia.majordomo;

import com.telrevia.admin.web.user.Person;
import com.telrevia.admin.web.user.UserService;
import com.telrevia.dbpool.DBPool;
import com.telrevia.env.Env;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import schiff.html.Util;

public class SubmitMiscAddresses extends HttpServlet
{
CGIMarshal cgiMarshal;
PersistenceManager pm;

public void init(ServletConfig conf)
  throws ServletException
{
  if(cgiMarshal == null) cgiMarshal = new CGIMarshal();
  if(pm == null) pm = new PersistenceManager();
}

public SubmitMiscAddresses() {
if(cgiMarshal == null) cgiMarshal = new CGIMarshal();
if(pm == null) pm = new PersistenceManager();
}

static String servletPath = MailUtil.servletPath;

private static Logger log = Log.getLogger(SubmitMiscAddresses.class);

// Escapes request-supplied or stored text before it is written into the HTML page.
private static String escapeHtml(String s)
{
  if (s == null) return s;
  StringBuilder sb = new StringBuilder();
  for (int i = 0; i < s.length(); i++)
  {
    char c = s.charAt(i);
    switch (c)
    {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
    }
  }
  return sb.toString();
}


protected void submitMiscAddresses(HttpServletRequest req, HttpServletResponse res, Connection conn)
  throws IOException, SQLException
{
  log.debug("submitMiscAddresses");
  Person user = UserService.getUser(conn, req);
  // Members of neither "admin" nor "maillist_admin" get a plain-text denial before any parameter
  // is read.
  if ((!UserService.isMemberOf(conn, user, "admin")) &&
  (!UserService.isMemberOf(conn, user, "maillist_admin")))
  {
    log.debug("user is not in admin or maillist_admin");
    PrintWriter out = res.getWriter();
    out.println("permission denied.");
    return;
  }
  // A missing listname becomes the value of nvl(null), and every later step uses it as the list
  // key.
  String listname = Util.nvl(req.getParameter("listname"));

  // The picker form below sends this flag as "1". Because that form has no miscAddresses field,
  // without the flag its submission would replace the misc addresses with an empty list.
  boolean doNotUpdateMiscAddress = Util.nvl(req.getParameter("do_not_change_misc_address")).equals("1");

  if(!doNotUpdateMiscAddress)
  {
  String miscAddressStr = Util.nvl(req.getParameter("miscAddresses"));
  log.debug("miscAddressStr=");
  log.debug(miscAddressStr);
  // Commas and newlines both separate entries, and runs of delimiters yield no empty tokens. Input
  // "a@x\r\nb@y" gives "a@x\r" and "b@y", and trim removes the "\r".
  StringTokenizer st = new StringTokenizer(miscAddressStr, ",\n"); 
  List list = new ArrayList();
  while(st.hasMoreTokens())
  {
    String tok = st.nextToken();
    log.debug("tok=" +tok);
    if(!Util.blank(tok)) 
      list.add(tok.trim());
  }
    // The whole misc address set is replaced by this array, and it is empty when every token was
    // blank.
    pm.setMiscAddresses(conn, listname, (String[])list.toArray(new String[0]));
  }

  String[] removePersons = req.getParameterValues("remove_person_id");
  // Removals are applied before additions, and each step runs only when at least one id was sent.
  if(!(removePersons == null || removePersons.length <= 0))
  {
    pm.unsubscribePersons(conn, listname, removePersons);
  }

  String[] addPersons = req.getParameterValues("subscribe_person_id");
  if(!(addPersons == null || addPersons.length <= 0))
  {
    pm.subscribePersons(conn, listname, addPersons);
  }

  String addPersonsSearch = Util.nvl(req.getParameter("subscribe_search")).trim();
  log.debug("addPersonsSearch=" + addPersonsSearch);
  List multipleMatches = new ArrayList();
  List singleMatches = new ArrayList();
  List noMatches = new ArrayList();
  if (!Util.blank(addPersonsSearch))
  {
    // The map is read as search term to Person[]; each entry is sorted by how many people the term
    // matched.
    Map map = com.telrevia.admin.web.user.PersistenceManager.findPersons2(conn, addPersonsSearch);
    log.debug("did user.pm.findPersons2");
    for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); )
    {
      log.debug("about to (Map.Entry)iter.next()");
      Map.Entry entry = (Map.Entry)iter.next();
      log.debug("about to entry.getKey");
      String key = (String)entry.getKey();
      log.debug("about to entry.getValue");
      Person[] matches = (Person[])entry.getValue();
      log.debug("did entry.getValue");

      // A null or empty result records the term as unmatched. Exactly one match becomes a single
      // match, and two or more are all kept as candidates.
      if (matches == null)
      {
        noMatches.add(key);
      } else if (matches.length == 0)
      {
        noMatches.add(key);
      } else if (matches.length == 1)
      {
        singleMatches.add(matches[0]);
      } else if (matches.length > 1) 
      {
        for(int i=0; i< matches.length; i++)
        {
          multipleMatches.add(matches[i]);
        }
      }
    }
  }
  // The list file is written after every membership change above and before the commit.
  pm.writeListToFile(conn, listname);

  PrintWriter out = res.getWriter();
  // The commit comes after the file write, so an exception from writeListToFile leads service() to
  // roll back the database changes.
  conn.commit();
  if (!Util.blank(addPersonsSearch))
  {
    out.println("<html>");
    out.println("<body bgcolor='white'>");
    // Unmatched terms are listed only when the form is shown. When nothing matched at all, the
    // page just says so and links back to the list view.
    if(singleMatches.size() == 0 && multipleMatches.size() == 0) 
    {
      out.println("No matches found for adding persons.");
      out.print("<br><br>");
      out.print("Hit browser back button or click ");
      out.print("<a href='");
      out.print(Env.getProperty("mount"));
      out.print("/maillist_admin?cmd=view-list&group=" + escapeHtml(listname));
      out.print("'>");
      out.print("here");
      out.print("</a>");
    } else 
    {
      // The form resubmits the same command for the same list, so checked ids arrive as
      // subscribe_person_id on the next request.
      out.print("<form name='main' action='maillist_admin' method='post'>");
      out.print("<input type='hidden' name='cmd' value='submit-misc-addresses'>");
      out.print("<input type='hidden' name='listname' value='" + escapeHtml(listname) + "'>");
      out.print("<input type='hidden' name='do_not_change_misc_address' value='1'>");
      out.print("Select which of the following should be added.");
      out.print("<br>");
      out.print("<table>");
      for (Iterator iter = multipleMatches.iterator(); iter.hasNext(); )
      {
        Person person = (Person)iter.next();
        out.print("<tr>");
          out.print("<td>");
          // People already on the list get a blank cell instead of a checkbox, so they cannot be
          // picked again.
          if(PersistenceManager.isMemberOf(conn, person, listname))
          {
            out.print("&nbsp;");
          } else
          {
            out.print("<input type='checkbox' name='subscribe_person_id' value='");
            out.print(person.getPersonId());
            out.print("'>");
          }
          out.print("</td>");
        out.print("<td>");
        out.print(escapeHtml(Util.nvl(person.getLastName())));
        out.print(", ");
        out.print(escapeHtml(Util.nvl(person.getFirstName())));
        out.print("</td>");
        out.print("</tr>");
      }
      for (Iterator iter = singleMatches.iterator(); iter.hasNext(); )
      {
        Person person = (Person)iter.next();
        out.print("<tr>");
        out.print("<td>");
        if(PersistenceManager.isMemberOf(conn, person, listname))
        {
          out.print("&nbsp;");
        } else
        {
          out.print("<input type='checkbox' name='subscribe_person_id' value='");
          out.print(person.getPersonId());
          // A term with exactly one match is pre-checked, while people from ambiguous terms start
          // unchecked.
          out.print("' checked>");
        }
        out.print("</td>");
        out.print("<td>");
        out.print(escapeHtml(Util.nvl(person.getLastName())));
        out.print(", ");
        out.print(escapeHtml(Util.nvl(person.getFirstName())));
        out.print("</td>");
        out.print("</tr>");
      }
      out.print("</table>");
      out.print("<br>");
      out.print("<input type='submit' value='Submit'>");
      out.print("</form>");
      if (noMatches.size() > 0) {
        out.print("<br><br>");
        out.println("The following terms had no matches.");
          out.println("<br>");
          out.println("<table>");
        for (Iterator iter = noMatches.iterator(); iter.hasNext(); )
        {
          String term = (String)iter.next();
          out.print("<tr>");
          out.print("<td>");
          out.print(escapeHtml(term));
          out.print("</td>");
          out.print("</tr>");
        }
        out.println("</table>");
      }

    }
    out.println("</body>");
    out.println("</html>");
  } else {
    // With no search text there is nothing to choose, so the browser is sent straight to the list
    // view.
    res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
    res.setHeader("Location", Env.getProperty("mount") + "/maillist_admin?cmd=view-list&group=" + listname);
  }
}


/**
 * Unlike the other handlers, this one writes an error message after logging and rolling back. The
 * connection is closed in finally, and a close failure becomes an IOException.
 */
public void service(HttpServletRequest req, HttpServletResponse res)

  throws IOException
{

  res.getWriter();

  Connection conn = null;
  try {
    conn = DBPool.getConnection();

    res.setContentType("text/html");

    submitMiscAddresses(req, res, conn);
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
    // The response may already hold part of a page, so this message is appended after whatever was
    // written before the failure.
    PrintWriter out = res.getWriter();
    out.println("error saving list changes.");
    out.println(MailUtil.getBottomNavbar());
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
