/*
 * Creates a mail group from request parameters. The group name is lowercased, and the group is
 * stored unless one with that name already exists. Either way an HTML message and the bottom
 * navbar are written, and the transaction is committed. service() supplies the pooled connection,
 * rolls back on any exception and closes the connection.
 */
package com.telrevia.majordomo;

import com.telrevia.admin.web.user.Group;
import com.telrevia.dbpool.DBPool;
import com.telrevia.html.ui.XSSFilterImpl;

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

public class SubmitCreateGroup extends HttpServlet
{
CGIMarshal cgiMarshal;
PersistenceManager pm;

public void init(ServletConfig conf)
  throws ServletException
{
  if(cgiMarshal == null) cgiMarshal = new CGIMarshal();
  if(pm == null) pm = new PersistenceManager();
}

public SubmitCreateGroup() {
if(pm == null) pm = new PersistenceManager();
if(cgiMarshal == null) cgiMarshal = new CGIMarshal();
}

static String servletPath = MailUtil.servletPath;

private static Logger log = Log.getLogger(SubmitCreateGroup.class);

protected void submitCreateGroup(HttpServletRequest req, HttpServletResponse res, Connection conn)
  throws SQLException, IOException
{
  Group group = cgiMarshal.getGroup(req);
  PrintWriter out = res.getWriter();
  // Lowercasing before both the existence check and the store means "Staff" and "staff" count as
  // the same group.
  group.setGroupName(group.getGroupName().toLowerCase());
  if(pm.groupExists(conn, group)) {
    // The echoed name is filtered because it comes from the request.
    out.println(new XSSFilterImpl().filter(group.getGroupName()) + " already exists.");
    out.println(MailUtil.getBottomNavbar());
  } else {
    pm.storeGroup(conn, group);
    out.println("OK");
    out.println(MailUtil.getBottomNavbar());
  }
  // The commit runs on both branches. If it throws, service() rolls back, but the message already
  // written stays in the response.
  conn.commit();

}

/**
 * If submitCreateGroup throws, the exception is only logged and the connection rolled back, so no
 * error text is added to the response.
 */
public void service(HttpServletRequest req, HttpServletResponse res)
  throws IOException
{
  res.getWriter();

  Connection conn = null;
  try {

    conn = DBPool.getConnection();

    res.setContentType("text/html");

    submitCreateGroup(req, res, conn);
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
