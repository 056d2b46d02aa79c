/*
 * Saves a person's mail list subscriptions submitted from the membership form, then redirects back
 * to the membership page. Only "admin" or "maillist_admin" members may do this. The person id,
 * account and subscription rows are all read from the request by CGIMarshal and written through
 * PersistenceManager.setPersonSubscriptions. The transaction is committed before the redirect, and
 * service() rolls back on any exception.
 */
package com.telrevia.majordomo;

import com.telrevia.admin.web.user.Account;
import com.telrevia.admin.web.user.Person;
import com.telrevia.admin.web.user.UserService;
import com.telrevia.dbpool.DBPool;
import com.telrevia.env.Env;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SubmitEditPersonMembership extends HttpServlet
{
CGIMarshal cgiMarshal;
PersistenceManager pm;

public void init(ServletConfig conf)
  throws ServletException
{
  if(cgiMarshal == null) cgiMarshal = new CGIMarshal();
  if(pm == null) pm = new PersistenceManager();
}

public SubmitEditPersonMembership() {
if(pm == null) pm = new PersistenceManager();
if(cgiMarshal == null) cgiMarshal = new CGIMarshal();
}

static String servletPath = MailUtil.servletPath;

private static Logger log = Log.getLogger(SubmitEditPersonMembership.class);

protected void submitEditPersonMembership(HttpServletRequest req, HttpServletResponse res, Connection conn)
  throws IOException, SQLException
{
  log.debug("submitEditPersonMembership");
  Person user = UserService.getUser(conn, req);
  boolean isAdmin = UserService.isMemberOf(conn, user, "admin");
  boolean isMailListAdmin = UserService.isMemberOf(conn, user, "maillist_admin");
  // Callers outside both groups get a plain-text refusal, and no subscriptions are changed.
  if(!isAdmin && !isMailListAdmin) {
    PrintWriter out = res.getWriter();
    out.println("insufficient privileges");
    return;
  }
  Person person = cgiMarshal.getPerson(req); // only personid filled in.
  Account account = cgiMarshal.getAccount(req);
  // The account read from the request is attached to the person before the person is passed to
  // setPersonSubscriptions.
  person.setAccount(account);

  String[][] subs = cgiMarshal.getPersonSubscriptions(req);

  log.debug("marshalled all cgi params");

  boolean validInput = true;
  String errorMsg = "";
  PrintWriter out = res.getWriter();

  if(validInput) 
  {
    pm.setPersonSubscriptions(conn, person, subs);
    // The commit comes before the redirect is set, so the membership page that the browser loads
    // next reflects the saved rows.
    conn.commit();

    // A 302 to the view command means that refreshing the resulting page re-requests the view
    // rather than the POST.
    res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
    res.setHeader("Location", Env.getProperty("mount") + "/maillist_admin?cmd=request-edit-person-subscriptions" + "&person_id=" + person.getPersonId());
    
  } else {
    out.println(errorMsg);
    out.println(MailUtil.getBottomNavbar());
  }

}

/**
 * Errors are logged and rolled back, and the connection is always closed. A close failure surfaces
 * as an IOException.
 */
public void service(HttpServletRequest req, HttpServletResponse res)
  throws IOException
{
  res.getWriter();

  Connection conn = null;
  try {
    conn = DBPool.getConnection();

    res.setContentType("text/html");

    submitEditPersonMembership(req, res, conn);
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
