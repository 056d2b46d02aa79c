/*
 * Turns a servlet request into user-administration objects: person, group, audit, address and
 * account records are each filled from request parameters, a cookie or a path node and returned
 * without further checks. The trace writer is a static field, so each constructor call replaces it
 * for all instances, and getAccount writes to whichever writer was set last.
 */
package com.telrevia.admin.web.user;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import schiff.html.Util;
import schiff.httpserver.URLDecoder;
import schiff.util.General;

public class CGIMarshal {

    public static PrintWriter traceLog;
    private static Logger log = Log.getLogger();
    
    public CGIMarshal(PrintWriter traceLog) {
	CGIMarshal.traceLog = traceLog;
	// A null writer falls back to one on standard output, so getAccount has a writer to print to.
	if (traceLog == null) {
		CGIMarshal.traceLog = new PrintWriter(new OutputStreamWriter(System.out));
	}
    }

    public CGIMarshal() {
	this(new PrintWriter(new OutputStreamWriter(System.out)));
    }

    protected static String getCookie(HttpServletRequest req, String name) {

	Cookie[] cookies = req.getCookies();
	if (cookies == null) return null;
	// The first cookie with the name wins; null comes back when the request has no cookies or none
	// match.
	for (int i = 0; i < cookies.length; i++) {
	        if (cookies[i].getName().equals(name))
			return cookies[i].getValue();
	}
	return null;
    }

    public String[] getPersonMembership(HttpServletRequest req){
        // Holds every value of the repeated "groups" parameter, or null when it is absent.
        return req.getParameterValues("groups");
    }

    public Person getPerson(HttpServletRequest req) {
	log.debug("cgiMarshall.getPerson");
	String person_id=req.getParameter("person_id");
	String         node=UserService.extraPathNode(1,req);
	log.debug("node="+node);
	// The person_id parameter takes precedence; only without it is the path node URL-decoded and
	// used, and with neither the id is empty.
	if(person_id==null && node!=null) person_id=URLDecoder.decode(node);
	if(person_id==null) person_id="";
	String lname=Util.nvl(req.getParameter("lname"));
	String fname=Util.nvl(req.getParameter("fname"));
	String mi=Util.nvl(req.getParameter("mi"));
	Person person=new Person();
	person.setPersonId(person_id);
	person.setLastName(lname);
	person.setFirstName(fname);
	person.setMiddleInitial(mi);
	log.debug("about to return person");
	return person;
    }

    public Group getGroup(HttpServletRequest req) {
	String groupname=req.getParameter("group");
	// Same order as for a person, but the path node is used without decoding.
	if(groupname==null) groupname=UserService.extraPathNode(1,req);
	if(groupname==null) groupname="";
	return new Group(groupname);
    }
    
    public Audit getAudit(HttpServletRequest req) {
	// The id comes from the person_id cookie, not a parameter, and is null when that cookie is
	// missing.
	String person_id=getCookie(req, "person_id");
	String hostDomain=req.getRemoteHost();
	Audit audit=new Audit();
	audit.setPersonId(person_id);
	audit.setHostDomain(hostDomain);
	return audit;    
    }

    public Address getAddress(HttpServletRequest req) {
	Address address=new Address();
	String institution=Util.nvl(req.getParameter("institution"));
	address.setInstitution(institution);
	String email=Util.nvl(req.getParameter("email"));
	address.setEmail(email);
	String email1=Util.nvl(req.getParameter("email1"));
	address.setEmail1(email1);
	String phone=Util.nvl(req.getParameter("phone"));
	address.setPhone(phone);
	String fax=Util.nvl(req.getParameter("fax"));
	address.setFax(fax);
	// The array needs Address.MAX_ADDRESS_LINES to be at least five for the five fixed lines
	// below; any further slots stay null.
	String[] addressLines=new String[Address.MAX_ADDRESS_LINES];
	addressLines[0]=Util.nvl(req.getParameter("line1"));
	addressLines[1]=Util.nvl(req.getParameter("line2"));
	addressLines[2]=Util.nvl(req.getParameter("line3"));
	addressLines[3]=Util.nvl(req.getParameter("line4"));
	addressLines[4]=Util.nvl(req.getParameter("line5"));
	try {
	    address.setAddressLines(addressLines);
	} catch (TooManyAddressLinesException e) { 
	    System.err.println(e);
	}
	String country=Util.nvl(req.getParameter("country"));
	address.setCountry(country);
	String zip_postalcode=Util.nvl(req.getParameter("zip_postalcode"));
	address.setZipPostalCode(zip_postalcode);
	String street=Util.nvl(req.getParameter("street"));
	address.setStreet(street);
	String city=Util.nvl(req.getParameter("city"));
	address.setCity(city);
	String url=Util.nvl(req.getParameter("url"));
	address.setURL(url);
	String state_province=Util.nvl(req.getParameter("state_province"));
	address.setStateProvince(state_province);
	address.setRole(Util.nvl(req.getParameter("role")));
	address.setNote(Util.nvl(req.getParameter("note")));
	return address;
    }	

    public Account getAccount(HttpServletRequest req) {
        log.debug("getAccount");
        traceLog.println("getAccount");
	String user_id=Util.nvl(req.getParameter("user_id"));
	String password=getPassword(req);
	log.debug("about to return Account");
	traceLog.println("about to return Account");
	String status=Util.nvl(req.getParameter("status"));
	Account account=new Account(user_id, password);
	account.setStatus(status);
	// Unlike the other fields this note is taken as is, so it may be null.
	account.setAdminNote(req.getParameter("admin_note"));
        log.debug("about to return account");
	return account;
    }

    public String getPassword(HttpServletRequest req){
       String password=Util.nvl(req.getParameter("password"));
	// pwd1 is used only when the password parameter is empty, pwd1 is longer than four characters
	// and pwd2 matches it: "abcde" twice gives "abcde", while "abcd" twice keeps the original
	// value.
	if (General.empty(password)) {
	    String pwd1=Util.nvl(req.getParameter("pwd1"));
	    String pwd2=Util.nvl(req.getParameter("pwd2"));
	    if (pwd1.length() > 4 && pwd1.equals(pwd2)){
		password=pwd1;
            }
        }
        return password;
    }
}
