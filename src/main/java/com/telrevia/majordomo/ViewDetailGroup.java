/*
 * Serves an admin page for one mail list, open only to users in the "admin" or "maillist_admin"
 * group. It loads the list's members and extra addresses through PersistenceManager and writes
 * either a plain list of emails or an HTML form. service takes a pooled connection, sets the HTML
 * content type and hands the connection to viewDetailGroup; after an exception it rolls back, and
 * it closes the connection at the end. The form posts to the maillist_admin path with cmd
 * "submit-misc-addresses", carrying checked person ids to remove, search text for people to add
 * and the edited misc addresses.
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
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import schiff.html.Util;

public class ViewDetailGroup extends HttpServlet {
    /**
     * Both helpers are created in the constructor and again checked in init; the null checks stop
     * init from replacing instances the constructor already made.
     */
    CGIMarshal cgiMarshal;
    PersistenceManager pm;
    static String servletPath = MailUtil.servletPath;
    private static Logger log = Log.getLogger(ViewDetailGroup.class);

    @Override
    public void init(ServletConfig config) throws ServletException {
        if (cgiMarshal == null) {
            cgiMarshal = new CGIMarshal();
        }
        if (pm == null) {
            pm = new PersistenceManager();
        }
    }

    public ViewDetailGroup() {
        if (cgiMarshal == null) {
            cgiMarshal = new CGIMarshal();
        }
        if (pm == null) {
            pm = new PersistenceManager();
        }
    }

    /**
     * The connection belongs to service; this method neither commits nor closes it. Names, emails,
     * institutions and the group name pass through XSSFilter before they are written.
     */
    protected void viewDetailGroup(HttpServletRequest req, HttpServletResponse res,
		Connection conn)
        throws
            SQLException,
            IOException
    {
        log.debug("viewDetailGroup");

        XSSFilter xssFilter = new XSSFilterImpl();

        Person user = UserService.getUser(conn, req);

        // A user in neither group gets a bare "permission denied." text with no HTML page, and no
        // list data is queried.
        if ((!UserService.isMemberOf(conn, user, "admin")) &&
        (!UserService.isMemberOf(conn, user, "maillist_admin")))
        {
            log.debug("user is not in admin or maillist_admin");
            PrintWriter out = res.getWriter();
            out.println("permission denied.");
            out.println("<!-- viewUsers -->");
            return;
        }

        log.debug("about to cgiMarshal.getGroup");
        // The Group is built from the request parameters; its name drives the misc address lookup,
        // the page title and the hidden listname field.
        Group group = cgiMarshal.getGroup(req);
        log.debug("about to pm.getPeopleInGroup");
        Person[] persons = pm.getPeopleInGroup(conn, group);
        log.debug("about to pm.getMiscAddresses");
        String[] misc = pm.getMiscAddresses(conn, group.getGroupName());
        PrintWriter out = res.getWriter();

        // Only the exact value "1" selects export mode; any other value renders the full form.
        boolean emailOnly = Util.nvl(req.getParameter("email_only")).equals("1");
            if (emailOnly)
            {
                // Export mode writes one filtered address per line, taken from the keys of the
                // returned map, with no HTML around them; the order follows the map's key
                // iteration.
                Map map = pm.getEmailsFromLists(conn, group.getGroupName());
                Iterator iter = map.keySet().iterator();
                while (iter.hasNext()) {
                    String email = (String)iter.next();
                    out.println(xssFilter.filter(email));
                }
                return;
            }

        log.debug("about to output html");

        out.println("<HTML>");
        out.println("<BODY bgcolor='white'>");

        out.print("<center><h3>");
        out.print(Env.getProperty("projectName"));
        out.print(" MailList: ");
        out.print(xssFilter.filter(group.getGroupName()));
        out.println("</h3></center>");

        log.debug("about to do group.getPersons");

        log.debug("about ot iterate over persons");

        out.print("<form name='main' action='");
        out.print(Env.getProperty("mount"));
        out.print("/maillist_admin' method='post'>");

        out.println("<table>");

        out.println("<tr>");
        out.print("<td>Remove</td>");
        out.print("<td>Name</td>");
        out.print("<td>Institution</td>");
        out.print("<td>Email ");
        out.print("<font size='-1'>");
        // The link asks for this same view (cmd=view-list for this group) with email_only=1, which
        // sends the next request down the export branch above.
        out.print("<a href='");
        out.print(Env.getProperty("mount"));
        out.print("/maillist_admin?cmd=view-list");
        out.print("&group=");
        out.print(xssFilter.filter(group.getGroupName()));
        out.print("&email_only=1");
        out.print("'>");
        out.print("export email list");
        out.print("</a>");
        out.print("</font>");
        out.print("</td>");
        out.println("</tr>");

        if (persons == null)
        {
        }
        else
        {
            // Each checkbox carries the person id under the shared name remove_person_id, so the
            // post sends one value per checked person; the name links to that person's
            // subscription editor.
            for (int i = 0; i < persons.length; i++) {
                out.print("<td nowrap valign='top'>");
                out.print("<input type='checkbox' name='remove_person_id' value='");
                out.print(persons[i].getPersonId());
                out.print("'>");
                out.print("</td>");

                out.print("<td nowrap valign='top'>");
                out.print("<A HREF='");
                out.print(Env.getProperty("mount"));
                out.print("/maillist_admin");
                out.print("?cmd=request-edit-person-subscriptions");
                out.print("&person_id=");
                out.print(persons[i].getPersonId());
                out.print("'>");
                out.print(xssFilter.filter(persons[i].getLastName()));
                out.print(", ");
                out.print(xssFilter.filter(persons[i].getFirstName()));

                out.println("</A>");
                out.println("</td>");

                out.print("<td nowrap valign='top'>");
                out.print(xssFilter.filter(persons[i].getAddress().getInstitution()));
                out.println("</td>");

                //
                // Email.
                //
                out.print("<td nowrap valign='top'>");
                String email = persons[i].getAddress().getEmail();
                String email1 = persons[i].getAddress().getEmail1();

                // Both addresses are shown, with a <br> between them only when both are non-blank;
                // e.g. a blank email and an email1 of "a@b" prints just "a@b".
                if (!Util.blank(email)) {
                    out.print(xssFilter.filter(email));
                }

                if (!Util.blank(email1)) {
                    if (!Util.blank(email)) {
                        out.print("<br>");
                    }
                    out.print(xssFilter.filter(email1));
                }

                out.println("</td>");

                out.println("</tr>");
            }
        }
        out.println("</table>");
        // These hidden fields tell the handler which command and which list the post applies to.
        out.print("<input type='hidden' name='cmd' value='submit-misc-addresses'>");
        out.print("<input type='hidden' name='listname' value='");
        out.print(xssFilter.filter(group.getGroupName()));
        out.println("'>");
        out.println("<br>");
        out.print("Add Persons");
        out.println("<br>");
        out.print("Type part or all of first or last name, or email.");
        out.print("<br>");
        out.print("Separate multiple persons with comma, space, or newline");
        out.println("<br>");
        out.print("<textarea name='subscribe_search' cols='60' rows='3'>");
        out.println("</textarea>");

        out.println("<br>");
        out.println("<br>");

        out.print("Addresses not belonging to registered web users.<br>");
        out.print("Sublists may have added here.<br>");
        out.print("Add plain listname to expand sublist to subscribed emails. (e.g. sxi_general)<br>");
        out.print("Add full listname address if no expansion is needed. (e.g. sxi_general@mail.example)<br>");
        out.print("<textarea name='miscAddresses' ");
        out.print("cols='60' ");
        // The textarea is five rows taller than the stored address count: 3 misc addresses give 8
        // rows, a null result gives 5, leaving room to type new entries.
        int rows = 5;
        if (misc == null)
            rows = 5;
        else
            rows = misc.length + 5;
        out.print("rows='");
        out.print(rows);
        out.print("'>");
        if (misc != null)
        {
            // The stored addresses are prefilled one per line, so a submit sends back the whole
            // edited set.
            for (int i=0; i < misc.length; i++)
            {
                out.println(xssFilter.filter(misc[i]));
            }
        }
        out.println("</textarea>");

        out.println("<br>");
        out.println("<input type='submit' value='Submit'>");

        out.println("</form>");

        out.println("<br><br>");

        out.println("<br><br>");
        out.println(MailUtil.getBottomNavbar());

        out.println("</BODY>");
        out.println("</HTML>");
    }

    /**
     * Exceptions are logged and printed but not rethrown, so the client receives whatever was
     * written before the failure.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
        throws IOException
    {
        res.getWriter();

        Connection conn = null;
        
        try {
            conn = DBPool.getConnection();
            res.setContentType("text/html");
            viewDetailGroup(req, res, conn);
        } catch (Exception e) {
            log.debug(e);

            e.printStackTrace();
            try {
                // Rollback runs only if a connection was obtained; a failed rollback is only
                // logged.
                if (conn != null) { conn.rollback(); }
            } catch (SQLException err) {
                log.debug("Error trying to rollback:" + err);
            }
        } finally {
            try {
                // The finally block closes the connection on success and on failure; a close error
                // is rethrown as an IOException carrying only its message.
                if (conn != null) { conn.close(); }
            } catch (SQLException sqle) {
                throw new IOException(sqle.getMessage());
            }
        }
    }
}
