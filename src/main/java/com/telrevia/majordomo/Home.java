/*
 * Servlet that writes a fixed HTML menu page. It links to the main maillist_admin commands
 * (view-users, view-lists, request-create-list) and to user_admin for creating a directory entry.
 * MajordomoServlet registers an instance under the home command and calls service on it directly,
 * so init is not reached on that path.
 */
package com.telrevia.majordomo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Home extends HttpServlet {
    
    private static Logger log = Log.getLogger(Home.class);
                            
    /** no initialization needed */
    public void init(ServletConfig config){
	}

	/** service the request */
	public void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {

        log.debug("Home.service");

        PrintWriter out = res.getWriter();
        res.setContentType("text/html");
        out.println("<html>");
        out.println("<body bgcolor='white'>");
        out.println("<h4>");
        out.print("Mail List Manager");
        out.println("</h4>");
        out.println("<br><br><br>");
        // These links are relative, so they resolve against the path of the current request and
        // land back on MajordomoServlet's command dispatch.
        out.print("<a href='maillist_admin?cmd=view-users'>");
        out.print("People");
        out.println("</a>");
        out.print("<p>");
        out.print("<a href='maillist_admin?cmd=view-lists'>");
        out.print("Mail Lists");
        out.println("</a>");
        out.print("<p>");
        out.print("<a href='maillist_admin?cmd=request-create-list'>");
        out.print("Add Existing Majordomo List To Mail List Manager");
        out.print("</a>");
        out.print("<p>");
        // last-location is an absolute path built from the mount property, pointing back to this
        // home command.
        out.print("<a href='user_admin?cmd=request-new-person&account-type=directory&last-location=" + MailUtil.mount + "/maillist_admin?cmd=home'>");
        out.print("Create Directory Entry");
        out.print("</a>");
        out.println("</body>");
        out.println("</html>");

	}
}
