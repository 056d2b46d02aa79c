/*
 * Renders a subscription matrix with one row per person and one column per group; a cell shows the
 * group's name where that person is subscribed. PersistenceManager.getUserListMatrix returns a
 * List of String arrays. The first entry is a header of six fixed columns followed by one group
 * name per column, and each later entry is a person record in the same layout, with "1" marking
 * membership. viewUsers reads the group names from the header, writes a header row, then writes
 * each record. service manages the connection and errors the same way the other admin servlets do.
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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ViewUsers extends HttpServlet {
    CGIMarshal cgiMarshal;
    PersistenceManager pm;
    static String servletPath = MailUtil.servletPath;
    private static Logger log = Log.getLogger(ViewUsers.class);

    @Override
    public void init(ServletConfig config) throws ServletException {
        if (cgiMarshal == null) {
            cgiMarshal = new CGIMarshal();
        }
        if (pm == null) {
            pm = new PersistenceManager();
        }
    }

    public ViewUsers() {
        if (pm == null) {
            pm = new PersistenceManager();
        }
        if (cgiMarshal == null) {
            cgiMarshal = new CGIMarshal();
        }
    }

    /**
     * Access is limited to the "admin" and "maillist_admin" groups; a user in neither gets only
     * "permission denied.".
     */
    protected void viewUsers(HttpServletRequest req, HttpServletResponse res,
        Connection conn)
        throws
        SQLException,
        IOException
    {
        XSSFilter xssFilter = new XSSFilterImpl();

        Person user = UserService.getUser(conn, req);

        if ((!UserService.isMemberOf(conn, user, "admin")) &&
            (!UserService.isMemberOf(conn, user, "maillist_admin")))
        {
            log.debug("user is not in admin or maillist_admin");
            PrintWriter out = res.getWriter();
            out.println("permission denied.");
            return;
        }

        List list = pm.getUserListMatrix(conn);
        PrintWriter out = res.getWriter();

        out.println("<HTML>");
        out.println("<BODY bgcolor='white'>");

        out.println("<center><H3>");
        out.print(Env.getProperty("projectName"));
        out.print(" Mailing List Subscriptions");
        out.print("</H3></center>");

        out.println("<table border='1'>");

        //
        // Parse list of groups.
        //
        String[] colHeads = (String[])list.get(0);
        // The first six positions of every array are fixed fields; a header of 9 entries gives 3
        // groups, copied from indices 6 to 8. An empty list makes list.get(0) throw, which service
        // catches and logs.
        int numFixedCols = 6;
        int numGroups = colHeads.length - numFixedCols;
        String[] groups = new String[numGroups];

        log.debug("groups:");
        for (int i=0, j=numFixedCols; i < numGroups; i++, j++)
        {
            groups[i] = colHeads[j];
            log.debug(groups[i]);
        }

        //
        // Create header row.
        //
        out.print("<tr>");
        out.print("<td>");
        out.print("Name");
        out.print("</td>");
        out.print("<td>");
        out.print("Institution");
        out.print("</td>");
        out.print("<td>");
        out.print("Email");
        out.print("</td>");
        out.print("<td>");
        out.print("Status");
        out.print("</td>");
        // The header shows four fixed labels, not six: the id appears only inside the name link,
        // and the two name fields share one cell. That makes 4 + numGroups cells, matching each
        // data row.
        for (int col=0; col < groups.length; col++)
        {
            out.print("<td>");
            out.print(xssFilter.filter(groups[col]));
            out.print("</td>");
        }
        out.print("</tr>");

        boolean firstRow = true;
        String[] rec = null;
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            rec = (String[])iter.next();
            // The first entry is the header already parsed above, so it is skipped here.
            if (firstRow)
            {
                firstRow = false;
                continue;
            }

            out.println("<tr>");

            out.print("<td nowrap>");
            out.print("<a href='");
            out.print(Env.getProperty("mount"));
            out.print("/maillist_admin");
            out.print("?cmd=request-edit-person-subscriptions");
            out.print("&person_id=");
            // rec[0] is the person id put into the edit link; rec[1] and rec[2] become the link
            // text as "rec[1], rec[2]".
            out.print(xssFilter.filter(rec[0]));
            out.print("'>");
            out.print(xssFilter.filter(rec[1]));
            out.print(", ");
            out.print(xssFilter.filter(rec[2]));
            out.print("</a>");
            out.print("</td>");

            out.print("<td>");
            out.print(xssFilter.filter(rec[3]));
            out.print("</td>");

            out.print("<td>");
            out.print(xssFilter.filter(rec[4]));
            out.print("</td>");

            out.print("<td>");
            out.print(xssFilter.filter(rec[5]));
            out.print("</td>");

            // col and g advance together, so record column 6 maps to groups[0], 7 to groups[1],
            // and so on. A cell shows the group name only when the value is exactly "1" and is
            // otherwise a non-breaking space.
            for (int col = numFixedCols, g=0; col < rec.length; col++, g++)
            {
                out.print("<td>");

                if (rec[col].equals("1"))
                {
                    out.print(xssFilter.filter(groups[g]));
                }
                else
                {
                    out.print("&nbsp;");
                }

                out.print("</td>");
            }
        }

        out.println("</table>");
        out.println("<br>");

        out.println(MailUtil.getBottomNavbar());

        out.println("</BODY>");
        out.println("</HTML>");
    }

    /**
     * Exceptions are logged and printed but not rethrown, so the response ends wherever the
     * writing stopped.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
        throws IOException
    {
        res.getWriter();

        Connection conn = null;
        
        try {
            conn = DBPool.getConnection();
            res.setContentType("text/html");
            viewUsers(req, res, conn);
        } catch (Exception e) {
            log.debug(e);

            e.printStackTrace();
            // Rollback runs only if DBPool returned a connection; a failed rollback is only
            // logged.
            try {
                if (conn != null) { conn.rollback(); }
            } catch (SQLException err) {
                log.debug("Error trying to rollback:" + err);
            }
        } finally {
            // The connection is closed on every path; a close error is rethrown as an IOException
            // holding just the message.
            try {
                if (conn != null) { conn.close(); }
            } catch (SQLException sqle) {
                throw new IOException(sqle.getMessage());
            }
        }
    }
}
