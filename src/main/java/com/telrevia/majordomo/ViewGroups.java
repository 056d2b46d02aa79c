/*
 * Lists the groups returned by PersistenceManager.getGroups as links to each group's detail view,
 * for users in "admin" or "maillist_admin". service takes a connection from DBPool, sets the HTML
 * content type and calls viewGroups; after an exception it rolls back, and it closes the
 * connection at the end. Each group name is filtered before use, both in the link parameter and in
 * the link text.
 */
package com.telrevia.majordomo;

import com.telrevia.admin.web.user.Group;
import com.telrevia.admin.web.user.Person;
import com.telrevia.admin.web.user.UserService;
import com.telrevia.dbpool.DBPool;
import com.telrevia.env.Env;
import com.telrevia.html.ui.XSSFilter;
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

public class ViewGroups extends HttpServlet {
    CGIMarshal cgiMarshal;
    PersistenceManager pm;
    static String servletPath = MailUtil.servletPath;
    private static Logger log = Log.getLogger(ViewGroups.class);

    @Override
    public void init(ServletConfig config) throws ServletException {
        if (cgiMarshal == null) {
            cgiMarshal = new CGIMarshal();
        }
        if (pm == null) {
            pm = new PersistenceManager();
        }
    }

    public ViewGroups() {
        if (pm == null) {
            pm = new PersistenceManager();
        }
        if (cgiMarshal == null) {
            cgiMarshal = new CGIMarshal();
        }
    }

    /**
     * The connection is owned by service; this method only reads through it.
     */
    protected void viewGroups(HttpServletRequest req, HttpServletResponse res,
		Connection conn)
        throws SQLException, IOException
    {
        log.debug("viewGroups");

        XSSFilter xssFilter = new XSSFilterImpl();

        Person user = UserService.getUser(conn, req);

        // A user in neither group gets a bare "permission denied." text, and getGroups is never
        // called.
        if ((!UserService.isMemberOf(conn, user, "admin")) &&
        (!UserService.isMemberOf(conn, user, "maillist_admin")))
        {
            log.debug("user is not in admin or maillist_admin");
            PrintWriter out = res.getWriter();
            out.println("permission denied.");
            out.println("<!-- viewUsers -->");
            return;
        }

        Group[] groups = pm.getGroups(conn);
        PrintWriter out = res.getWriter();

        out.println("<HTML>");
        out.println("<BODY bgcolor='white'>");

        out.println("<center><H3>");
        out.print(Env.getProperty("projectName"));
        out.print(" Mail Lists");
        out.print("</H3></center>");

        // A null result still yields the heading and navbar, just with no links.
        if (groups == null)
        {
        }
        else
        {
            // Each link uses cmd=view-list and group=<name>, the same request form ViewDetailGroup
            // builds for its export link.
            for (int i = 0; i < groups.length; i++) {
                out.print("<A HREF='");
                out.print(Env.getProperty("mount"));
                out.print("/maillist_admin");
                out.print("?cmd=view-list");
                out.print("&group=");
                out.print(xssFilter.filter(groups[i].getGroupName()));
                out.print("'>");

                out.print(xssFilter.filter(groups[i].getGroupName()));

                out.print("</A>");
                out.println("<BR>");
            }
        }

        out.println("<br><br><br><br>");
        out.println(MailUtil.getBottomNavbar());

        out.println("</BODY>");
        out.println("</HTML>");
    }

    public void service(HttpServletRequest req, HttpServletResponse res)
        throws IOException
    {
        res.getWriter();

        Connection conn = null;
        
        try {
            conn = DBPool.getConnection();
            res.setContentType("text/html");
            viewGroups(req, res, conn);
        } catch (Exception e) {
            log.debug(e);

            e.printStackTrace();
            try {
                // Rollback is attempted only when a connection was obtained; a failure there is
                // logged and not rethrown.
                if (conn != null) { conn.rollback(); }
            } catch (SQLException err) {
                log.debug("Error trying to rollback:" + err);
            }
        } finally {
            try {
                // Closing in finally covers both outcomes; a close error becomes an IOException
                // with the SQL message.
                if (conn != null) { conn.close(); }
            } catch (SQLException sqle) {
                throw new IOException(sqle.getMessage());
            }
        }
    }
}
