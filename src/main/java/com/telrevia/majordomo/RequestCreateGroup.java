/*
 * Servlet that renders the form for adding a mail list. service borrows a pooled database
 * connection, has requestCreateGroup write an HTML page with a group name field, and always closes
 * the connection afterwards. The form posts back to maillist_admin with cmd set to
 * submit-create-list, so MajordomoServlet routes the submission to SubmitCreateGroup. The
 * CGIMarshal and PersistenceManager fields are set up in both the constructor and init because
 * MajordomoServlet builds this class with new and never calls init.
 */
package com.telrevia.majordomo;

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

import schiff.html.HTMLText;

/**
 *  Display a request for creation of a group.
 */
public class RequestCreateGroup extends HttpServlet
{
    CGIMarshal cgiMarshal;
    PersistenceManager pm;
    
    /**
     * Copied from MailUtil when this class loads.
     */
    static String servletPath = MailUtil.servletPath;
    private static Logger log = Log.getLogger(PersistenceManager.class);

    /** one time initialization */
    public void init(ServletConfig config) throws ServletException {
        if( cgiMarshal == null ) 
            cgiMarshal = new CGIMarshal();
        if( pm == null ) 
            pm = new PersistenceManager();
    }
    
	public RequestCreateGroup()
	{
        if( pm == null ) 
            pm = new PersistenceManager();
        if( cgiMarshal == null ) 
            cgiMarshal = new CGIMarshal();
	}
    
    protected void requestCreateGroup( HttpServletRequest req, HttpServletResponse res, Connection conn )
		throws SQLException, IOException 
	{
		PrintWriter out = res.getWriter();
		out.println( "<HTML>" );
		out.println( "<BODY bgcolor='white'>" );
		out.println( "<CENTER><H4>Create New " );
		// The projectName property is inserted into the page heading.
		out.print( Env.getProperty("projectName") );
		out.print( " Mail List </H4></CENTER>" );
		out.print( "<FORM name='main' method='post' " );
        out.print( "action='" );
		out.print( "maillist_admin" );
        out.print( "'>" );
        // This hidden field is what makes MajordomoServlet dispatch the posted form to the
        // submit-create-list handler.
        out.print( "<input type='hidden' name='cmd' value='submit-create-list'>" );
        out.print( "Group Name " );
        out.println( new HTMLText("group","",35) );
        out.print( "<BR><BR>" );
        out.println( "<INPUT type='submit' value='Submit'>" );
		out.println( "</FORM>" );
		// The shared navigation bar from MailUtil ends the page.
		out.println( MailUtil.getBottomNavbar() );
		out.println( "</BODY>" );
		out.println( "</HTML>" );
    }

	public void service( HttpServletRequest req, HttpServletResponse res )
		throws IOException
	{
		res.getWriter();
        Connection conn = null;
        try {
            conn = DBPool.getConnection();
            res.setContentType( "text/html" );

            requestCreateGroup( req, res, conn );
        } catch( Exception e ) {
            // Any exception is logged and not rethrown, so the client receives whatever part of
            // the page was already written. A rollback is attempted only when a connection was
            // obtained.
            log.debug( e );
            e.printStackTrace();
            try {
                if( conn != null ) {
				    conn.rollback();
                }
			} catch( SQLException err ) {
				log.debug( "Error trying to rollback:" + err );
			}
        } finally {
            // The connection is closed on every path; a failure to close surfaces as an
            // IOException carrying the SQL message.
            try {
                if( conn != null ) {
                    conn.close();
                }
            } catch( SQLException sqle ) {
                throw new IOException( sqle.getMessage() );
            }
        }
	}
	
}
