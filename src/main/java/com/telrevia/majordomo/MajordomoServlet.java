/*
 * Front controller for the mail list pages. init configures file logging and builds one instance
 * of each command servlet. service then picks the instance whose key matches the cmd parameter and
 * hands it the request and response. The command servlets are created with new and never receive
 * init from this class, so they must be usable right after construction. Unknown commands get a
 * short message that echoes the escaped command.
 */
package com.telrevia.majordomo;

import com.telrevia.env.Env;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import schiff.html.Util;

/**
 *  Dispatch mail list requests and delegate requests to the controller for that request.
 */
public class MajordomoServlet extends HttpServlet
{
    /**
     * Maps each cmd value to a single servlet instance that is shared by all requests.
     */
    private Map serviceMap;
    
    private static Logger log = Log.getLogger(MajordomoServlet.class);
                            
    /** one time initialization */
    public void init( ServletConfig config) throws ServletException {
        System.out.println("MajordomoServlet.init");
        try {
            String logDir = Env.getProperty("logDir");
            log.debug("logDir=" + logDir);
            System.out.println("logDir=" + logDir);
            System.out.println("about to Log.initFileLogging");
            // A null or blank logDir does not throw; it only prints that no log file was created.
            // An IOException from the file appender becomes a ServletException, so the container
            // does not put this servlet into service.
            Log.initFileLogging(logDir);
            System.out.println("did Log.initFileLogging");
        }
        catch (IOException e) {
            e.printStackTrace();
            log.debug(e);
            throw new ServletException( e );
        }
		serviceMap = new HashMap();
		serviceMap.put( "view-users", new ViewUsers() );
		serviceMap.put( "view-lists", new ViewGroups() );
		serviceMap.put( "view-list", new ViewDetailGroup() );
		serviceMap.put( "request-edit-person-subscriptions", new RequestEditPersonMembership() );
		serviceMap.put( "submit-edit-person-subscriptions", new SubmitEditPersonMembership() );
		serviceMap.put( "request-create-list", new RequestCreateGroup() );
		serviceMap.put( "submit-create-list", new SubmitCreateGroup() );
		serviceMap.put( "submit-misc-addresses", new SubmitMiscAddresses() );
		serviceMap.put( "home", new Home() );
    }
    
	/** invokes the appropriate method based on the request */
	public void service( HttpServletRequest req, HttpServletResponse res )
		throws ServletException, IOException {
        
        log.debug("MajordomoServlet.service");

        String cmd = Util.nvl( req.getParameter("cmd") );
        
        log.debug("cmd=" + cmd);
        
		// An empty or unlisted cmd finds no entry and falls through to the message branch.
		HttpServlet servlet = (HttpServlet)serviceMap.get(cmd);
	
		try {
			if(servlet != null) {
				servlet.service( req, res );
			}
			else {
				PrintWriter out= res.getWriter();
				out.println( "command not recognized:" + escapeHtml(cmd) );
			}
		} 
		catch (Throwable e) {
            log.debug( "Error in DocumentServlet: " + e );
            e.printStackTrace();
			throw new ServletException( "Error in DocumentServlet.init: " + e );
		}
	}

	/** encode text for inclusion in an HTML page */
	private static String escapeHtml( String s ) {
		// Replaces the five HTML-significant characters with entities; for example <b>&'x' becomes
		// &lt;b&gt;&amp;&#39;x&#39;. The argument must not be null.
		StringBuilder sb = new StringBuilder( s.length() );
		for( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt(i);
			switch( c ) {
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
	
}
