/*
 * Servlet for a small phone-book page. service borrows a connection from DBPool, dispatchCommand
 * routes on the "cmd" parameter, and findPerson runs a PersistenceManager search and writes each
 * match's name, mailto link and phone as HTML under a search form. Any exception on that path
 * rolls the connection back and writes a generic error page, and the connection is closed in every
 * case.
 */
package com.telrevia.admin.web.user;

import com.telrevia.dbpool.DBPool;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import schiff.html.Util;

public class PDAUserService extends HttpServlet
{
    /**
     * Escape text for safe output inside HTML content and attributes
     */
    private static String escapeHtml(String s)
    {
        // A null passes through as null.
        if (s==null) {
            return null;
        }
        // The ampersand is replaced first so later entities are not escaped twice; the single
        // quote becomes &#39; because this page wraps attribute values, such as the mailto href,
        // in single quotes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    protected void findPerson(HttpServletRequest req,
            HttpServletResponse res,
            Connection conn)
            throws IOException, ServletException, SQLException
    {
        System.out.println("findPerson");
        // A missing search parameter is defaulted through Util.nvl before the query runs.
        String search=Util.nvl(req.getParameter("search"));
        Person[] persons=PersistenceManager.findPerson(conn, search);

        PrintWriter out=res.getWriter();
        out.println("<html>");
        out.println("<body bgcolor='white'>");
        
        // The form submits back to this servlet's path with cmd=find-person, so each new search
        // re-enters findPerson.
        out.println("<form name='search' action='pda_phonebook' method='get'>");
        out.println("   <input type='hidden' name='cmd' value='find-person'>");
        out.println("\t<input type='text' name='search' size='10'>");
        out.println("\t<input type='submit' name='gbutton' value='Go'>");
        out.println("\t\t</form>");
        
        // A null or empty result prints "no matches" instead of the list.
        if (persons!=null && persons.length > 0) {
            for (int i=0;i < persons.length;i++) {
                out.print(escapeHtml(persons[i].getFirstName()));
                out.print(" ");
                out.print(escapeHtml(persons[i].getLastName()));
                out.print("<br>");
                
                // The email and phone lines are written only when they are not blank; each person
                // ends with an extra break to separate entries.
                if (!Util.blank(persons[i].getAddress().getEmail())) {
                    out.print("<a href='mailto:");
                    out.print(escapeHtml(persons[i].getAddress().getEmail()));
                    out.print("'>");
                    
                    out.print(escapeHtml(persons[i].getAddress().getEmail()));
                    out.print("</a>");
                    out.println("<br>");
                }
                if (!Util.blank(persons[i].getAddress().getPhone())) {
                    out.print(escapeHtml(persons[i].getAddress().getPhone()));
                    out.println("<br>");
                }
                out.println("<br>");
            }
        } else {
            out.println("no matches");
        }
        out.println("</body>");
        out.println("</html>");
        
    }
    
    protected void dispatchCommand(HttpServletRequest req,
            HttpServletResponse res,
            Connection connection)
            throws IOException, SQLException, ServletException, Exception
    {
        System.out.println("PDAUserService.dispatchCommand");
        PrintWriter out=res.getWriter();
        String cmd=req.getParameter("cmd");
        // A null cmd becomes empty so the comparison below cannot throw; any command other than
        // "find-person" writes nothing to the response.
        if (cmd==null) {
            cmd="";
        }
        System.out.println("cmd="+cmd);
        if (cmd.equals("find-person")) {
            findPerson(req, res, connection);
        } else {
            System.out.println("cmd not recognized");
        }
        
    }
    
    /**
     * Process an HTTP request by reading request parameters, building appropriate objects.
     */
    public void service(HttpServletRequest req,
            HttpServletResponse res)
            throws IOException
    {
        System.out.println("PDAUserService.service");
        
        PrintWriter out=res.getWriter();
        Connection connection=null;
        try {
            connection=DBPool.getConnection();
            res.setContentType("text/html");
            dispatchCommand(req, res, connection);
        } catch (Exception e) {
            // Rollback runs only if the pool returned a connection; a failed rollback is printed
            // to the console and the error page is still written.
            try {
                System.out.println("will try to rollback connection");
                if (connection!=null) {
                    connection.rollback();
                }
            } catch (SQLException err) {
                System.out.println("Error trying to rollback:"+err);
            }
            out.println("<html>");
            out.println("<body bgcolor='white'>");
            out.println("<H4>Application Error</H4>");
            // The exception message goes inside an HTML comment, so it appears in the page source
            // but is not displayed.
            out.println("<!--");
            out.println(e.getMessage());
            out.println("-->");
            out.println("</body>");
            out.println("</html>");
        } finally {
            try {
                if (connection!=null) {
                    connection.close();
                }
            } catch (SQLException e) {
                // A failure to close is rethrown as IOException, the only checked exception
                // service declares.
                throw new IOException(e.getMessage());
            }
        }
    }
}
