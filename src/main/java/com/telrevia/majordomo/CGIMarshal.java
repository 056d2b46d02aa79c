/*
 * Builds typed objects (Person, Group, Audit, Address, Account) and plain arrays from the
 * parameters, cookies and extra path of an HTTP request, so the mail list servlets can work with
 * values rather than raw form fields. Each getter reads the request on its own. getAccount relies
 * on getPassword to handle both the single-field and the two-field password forms, and getAudit
 * relies on getCookie. The static traceLog writer is shared by all instances and is replaced by
 * every constructor call, so the most recently built CGIMarshal decides where trace lines from
 * getAccount go.
 */
package com.telrevia.majordomo;

import com.telrevia.admin.web.user.Account;
import com.telrevia.admin.web.user.Address;
import com.telrevia.admin.web.user.Audit;
import com.telrevia.admin.web.user.Group;
import com.telrevia.admin.web.user.Person;
import com.telrevia.admin.web.user.TooManyAddressLinesException;
import com.telrevia.admin.web.user.UserService;
import com.telrevia.env.Env;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import schiff.html.Util;
import schiff.util.General;

/*
 * Deserialize and/or normalize objects from a servlet request
 */
public class CGIMarshal
{
	/** stream for writing log messages */
	public static PrintWriter traceLog;
    
    private static Logger log = Log.getLogger(CGIMarshal.class);
                            
    public CGIMarshal( PrintWriter trcLog )
    {
        // Assigns the shared static writer, not a per-instance field. A null argument falls back
        // to a writer on standard output, so getAccount always has somewhere to print.
        CGIMarshal.traceLog = trcLog;
        if( traceLog == null ) {
            traceLog = new PrintWriter( new OutputStreamWriter( System.out ) );
        }            
    } 
    
    public CGIMarshal( )
    {
        // Delegates with a standard-output writer, which also resets the shared traceLog seen by
        // every other instance.
        this( new PrintWriter( new OutputStreamWriter( System.out ) ) );
    } 

	/**
	 *  Get the <code>Cookie</code> with the specified name from the HTTP request.
	 *
	 *  @param req javax.servlet.http.HttpServletRequest
     *  @param key String 
	 *  @return String value of cookie if it exists or null otherwise
	 */
	protected static String getCookie( HttpServletRequest req, 
									   String key )
	{
        // getCookies returns null when the request carries no cookies, hence the null check.
        // Otherwise the first cookie whose name matches exactly is returned, and later cookies
        // with the same name are ignored.
        Cookie[] cookies=req.getCookies();
        if( cookies==null )
            return null;
        for( int i=0;i<cookies.length;i++ ) {
            if( cookies[i].getName().equals(key) )
                return cookies[i].getValue();
        }
        return null;
	}
    
    /**
     * Parameters named list:suffix mark subscriptions. One row {list, emailFlag, otherFlag} is
     * returned per list, in the order each list first appears among the parameter names. Example:
     * news:email and news:email1 give {news,1,1}, while sports:digest alone gives {sports,0,1}.
     */
    public String[][] getPersonSubscriptions( HttpServletRequest req )
    {
        Enumeration enu = req.getParameterNames();
        List groupList = new ArrayList();
        Map emailMap = new HashMap();
        Map email1Map = new HashMap();
        while( enu.hasMoreElements() ) {
            String paramName = (String)enu.nextElement();
            // Names with no colon, or with the colon at index 0 (an empty list name), are skipped.
            // The split uses the first colon, so a:b:c yields list a and suffix b:c.
            if( paramName.indexOf( ":" ) <= 0 )
                continue;
            String list = paramName.substring(0,paramName.indexOf( ":" ));
            String address = paramName.substring(paramName.indexOf( ":" ) + 1);
            if( !groupList.contains(list) )
                groupList.add(list);
            // Only the exact suffix email sets the second column; any other suffix sets the third.
            if( address.equals("email") ) {
                emailMap.put(list,"1");
            } else {
                email1Map.put(list,"1");
            }
        }
        List subList = new ArrayList();
        Iterator iter = groupList.iterator();
        while( iter.hasNext() ) {
            String list = (String)iter.next();
            String[] rec = new String[3];
            rec[0] = list;
            if( emailMap.containsKey(list) ) 
                rec[1] = "1";
            else
                rec[1] = "0";
            if( email1Map.containsKey(list) ) 
                rec[2] = "1";
            else
                rec[2] = "0";
            subList.add(rec);
        }
        return (String[][])subList.toArray(new String[0][]);
    }
    
    /**
     * Collects checkbox-style parameters: the name must start with the groupNamePrefix property
     * and the value must be on. Names are returned with the prefix still attached, and the result
     * is an empty array when nothing matches.
     */
    public String[] getPersonMembership( HttpServletRequest req )
    {
        Enumeration enu = req.getParameterNames();
        ArrayList list = new ArrayList();
        while( enu.hasMoreElements() ) {
            String paramName = (String)enu.nextElement();
            if( paramName.indexOf(Env.getProperty("groupNamePrefix")) == 0 
                && Util.nvl(req.getParameter(paramName)).equals("on") ) {
                list.add(paramName);
            }
        }
        return (String[])list.toArray(new String[list.size()]);
    }
    
	/**
	 *  Retrieve a person from the request object.
	 *  @param req javax.servlet.http.HttpServletRequest
	 */
	public Person getPerson( HttpServletRequest req )
	{
        // The id comes from the person_id parameter first, then from the first extra path node,
        // and finally falls back to the empty string, so the Person never receives a null id.
        String person_id = req.getParameter("person_id");
        if( person_id == null ) {
            person_id = UserService.extraPathNode(0,req);
        }
        if( person_id == null )
            person_id = "";
		String lname = Util.nvl(req.getParameter("lname"));
		String fname = Util.nvl(req.getParameter("fname"));
		String mi = Util.nvl(req.getParameter("mi"));

        Person person = new Person( );
        person.setPersonId(person_id);
		person.setLastName(lname);
		person.setFirstName(fname);
		person.setMiddleInitial(mi);

		return person;
	}

	public Group getGroup( HttpServletRequest req )
	{
        log.debug("cgiMarshal.getGroup");
		String groupname = req.getParameter( "group" );
        // A missing group parameter yields a Group with an empty name instead of null.
        if (groupname == null)
            groupname = "";
		return new Group(groupname);
	}	
    
    /**
     *  Get an <code>Audit</code> object from the browser <code>Cookie</code>.
     *  @param req javax.servlet.http.HttpServletRequest
     */
    public Audit getAudit( HttpServletRequest req )
    {
        // The id is read from the person_id cookie, not from a parameter, and stays null when that
        // cookie is absent. The host is whatever the container reports as the remote host.
        String person_id = getCookie(req,"person_id");
        String hostDomain = req.getRemoteHost(); 
        Audit audit = new Audit( );
        audit.setPersonId(person_id);
        audit.setHostDomain(hostDomain);
        return audit;
    }

	/**
	 *  Retrieve an address from the request object.
	 */
	public Address getAddress( HttpServletRequest req )
	{
        Address address = new Address( );

		String s = Util.nvl(req.getParameter("institution"));
		address.setInstitution(s);

		s = Util.nvl(req.getParameter("email"));
		address.setEmail(s);

		s = Util.nvl(req.getParameter("phone"));
		address.setPhone(s);

		s = Util.nvl(req.getParameter("fax"));
		address.setFax(s);

    	// All five line parameters are always passed, so the array length is fixed at five
    	// whatever the form sends.
    	String[] addressLines = new String[5];
        addressLines[0] = Util.nvl(req.getParameter("line1"));
        addressLines[1] = Util.nvl(req.getParameter("line2"));
        addressLines[2] = Util.nvl(req.getParameter("line3"));
        addressLines[3] = Util.nvl(req.getParameter("line4"));
        addressLines[4] = Util.nvl(req.getParameter("line5"));
        try {
            address.setAddressLines(addressLines);
        }
        catch( TooManyAddressLinesException e ) {
            System.err.println( e );
        }

		s = Util.nvl(req.getParameter("country"));
        address.setCountry(s);

		s = Util.nvl(req.getParameter("zip_postalcode"));
        address.setZipPostalCode(s);
		
        s = Util.nvl(req.getParameter("street"));
		address.setStreet(s);

		s = Util.nvl(req.getParameter("city"));
		address.setCity(s);

		s = Util.nvl(req.getParameter("url"));
		address.setURL(s);

		s = Util.nvl(req.getParameter("state_province"));
		address.setStateProvince(s);

		return address;
	}

	/**
	 *  Get an <code>Account</code> from a request object.
	 *
	 *  @param req javax.servlet.http.HttpServletRequest 
     *  @return an account object
	 */
	public Account getAccount( HttpServletRequest req )
	{
        log.debug("getAccount");
        // Trace output goes both to log4j and to the shared traceLog writer set by the
        // constructors.
        traceLog.println("getAccount");

		String user_id = Util.nvl(req.getParameter("user_id"));

		String password = getPassword(req);

        log.debug("about to return Account");
        traceLog.println("about to return Account");

        log.debug("cgiMarshal about to create Account with user_id=" + user_id);
		String status = Util.nvl(req.getParameter("status"));

		Account account = new Account(user_id, password);
		account.setStatus(status);
		
		return account;
	}

	/**
	 *
	 *  Normalize password input for a single or double input
	 */
    public String getPassword( HttpServletRequest req )
    {
		// A non-empty password parameter is used as is. Otherwise pwd1 and pwd2 are accepted only
		// when they match and pwd1 has at least five characters. Example: pwd1=secret with
		// pwd2=secret gives secret, while pwd1=abcd with pwd2=abcd keeps the original password
		// value.
		String password = Util.nvl(req.getParameter("password"));
        if( General.empty(password) ) {
            String pwd1 = Util.nvl(req.getParameter("pwd1"));
            String pwd2 = Util.nvl(req.getParameter("pwd2"));
            if( pwd1.length()>4 && pwd1.equals(pwd2) )
                password = pwd1;
        }
		return password;
    }

}
