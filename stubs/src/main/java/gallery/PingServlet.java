/*
 * Stand-in for the POD gallery site's ping pages, which the POD upload client calls:
 * ping.txt answers "ping" to anyone; Nav/ping.txt (init-param login-required) answers "ping" only
 * to a session that logged in through auth-service (session attribute "user").
 */
package gallery;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PingServlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
	HttpSession session = req.getSession(false);
	boolean loggedIn = session != null && session.getAttribute("user") != null;
	res.setContentType("text/plain");
	if (loggedIn || !"true".equals(getInitParameter("login-required"))) {
	    res.getWriter().println("ping");
	} else {
	    res.setStatus(HttpServletResponse.SC_FORBIDDEN);
	    res.getWriter().println("not logged in");
	}
    }
}
