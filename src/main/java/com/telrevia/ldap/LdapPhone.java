/*
 * Servlet that copies one person's row from the relational person and address tables into an LDAP
 * directory. service opens a pooled JDBC connection and a directory context, reads the command
 * from the cmd parameter or the first extra path node, and for "User" calls mod. mod finds the
 * person id, and getPersonInformation loads the joined row into a Hashtable. addPersonToDirectory
 * then creates the entry or, if it already exists, falls back to modifyPersonInDirectory; when no
 * row is found the entry is unbound instead. Each path writes a short HTML reply, and service
 * commits, or rolls back on an exception, before closing both resources.
 */
package com.telrevia.ldap;

import com.telrevia.dbpool.DBPool;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.Rdn;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oro.text.perl.Perl5Util;

import schiff.util.General;

/**
 * The LdapPhone class services the Ldap functions of the phone directory.
 */

public class LdapPhone extends HttpServlet {

  /**
   * Only delegates to HttpServlet, which keeps the config so getServletConfig works.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * Builds a new LDAP context on every call; the caller owns it and must close it, as service does
   * in its finally block.
   */
  public DirContext getDirContext() throws Exception {
        //Attempt to open a DirContext
        String user = "cn=root, o=phonedir.example";
        String password = "PASSWORD_PLACEHOLDER";
        // The provider URL carries a base DN, so the relative "uid=..." names used by the other
        // methods resolve beneath it.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://ldap.phonedir.example/ou=people,ou=dept,o=phonedir.example");
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password);

	// Create the initial directory context
	DirContext ctx = new InitialDirContext(env);
        return ctx;
  }

  public void removePersonFromDirectory(DirContext ctx, String personid, HttpServletResponse res) throws Exception {
             // The id comes straight from the request here, so Rdn.escapeValue escapes commas and
             // other DN specials; unbinding a name that does not exist is not an error in JNDI.
             ctx.unbind("uid=" + Rdn.escapeValue(personid));
            PrintWriter out = res.getWriter();
            out.print("<html>");
            out.print(escapeHtml(personid));
            out.print(" removed</html>");

  }

  /**
   * Escapes the characters that are special in HTML text.
   */
  private static String escapeHtml(String text) {
    // Null passes through, and PrintWriter.print then writes the text "null".
    if (text == null) {
      return null;
    }
    // The ampersand must be replaced first, or the entities added by the later replacements would
    // be escaped again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }


  /**
   * A REPLACE with no values removes the attribute from the entry, so a field missing from the
   * Hashtable clears the old directory value instead of keeping it.
   */
  public ModificationItem replaceModificationItem(String name, String value) {
    ModificationItem mod = null;
    if( value != null)
       mod = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(name, value));
    else
       mod = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(name));
    return mod;
  }

  public void modifyPersonInDirectory(DirContext ctx, Hashtable personInfo) throws Exception {
    System.out.println("modifyPersonInDirectory");
    String personid = (String) personInfo.get("uid");
    String lname = (String) personInfo.get("lname");
    String fname = (String) personInfo.get("fname");
    // Throws NullPointerException if either name is absent; commas become spaces, so "Smith, Jr"
    // gives "Smith  Jr".
    fname = fname.replace(',',' ');
    lname = lname.replace(',',' ');
    String email = (String) personInfo.get("email");
    String fax = (String) personInfo.get("fax");
    String zip = (String) personInfo.get("zip");
    String city = (String) personInfo.get("city");
    String state = (String) personInfo.get("state");
    String phone = (String) personInfo.get("phone");
    String company = (String) personInfo.get("company");

    System.out.println("personInfo.size=" + personInfo.size());

    // Seven optional fields plus the three name attributes fill exactly ten slots.
    ModificationItem[] mods = new ModificationItem[10];

    mods[0] = replaceModificationItem("o", company);
    mods[1] = replaceModificationItem("mail", email);
    mods[2] = replaceModificationItem("telephoneNumber", phone);
    mods[3] = replaceModificationItem("facsimileTelephoneNumber", fax);
    mods[4] = replaceModificationItem("l", city);
    mods[5] = replaceModificationItem("st", state);
    mods[6] = replaceModificationItem("postalCode", zip);

    // Unlike the optional fields, the name attributes are always replaced with a value, so they
    // can never be cleared here.
    mods[7] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("cn", fname + " " + lname));
    mods[8] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("givenName", fname));
    mods[9] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sn", lname));

    System.out.println("about to ctx.modifyAttributes");
    System.out.println("uid=" + personid);

      try {
        // The uid keeps the backslash-escaped commas produced by getPersonInformation.
        ctx.modifyAttributes("uid=" + personid, mods);
      } catch( Exception e ) {
        System.out.println( e.getMessage() );
        // Rethrown as a plain Exception carrying only the message, so callers lose the original
        // exception type.
        throw new Exception( e.getMessage() );
      }

    System.out.println("did ctx.modifyAttributes");
  }

  public void addPersonToDirectory(DirContext ctx, Hashtable personInfo, HttpServletResponse res) throws Exception {

    String personid = (String) personInfo.get("uid");
    String lname = (String) personInfo.get("lname");
    String fname = (String) personInfo.get("fname");
    String email = (String) personInfo.get("email");
    String fax = (String) personInfo.get("fax");
    String zip = (String) personInfo.get("zip");
    String city = (String) personInfo.get("city");
    String state = (String) personInfo.get("state");
    String phone = (String) personInfo.get("phone");
    String company = (String) personInfo.get("company");

    // Case-insensitive attribute ids, so the "objectclass" spelling matches the schema's
    // objectClass.
    Attributes attrs = new BasicAttributes(true); // case-ignore

    Attribute objclass = new BasicAttribute("objectclass");
    objclass.add("person");
    objclass.add("organizationalPerson");
    objclass.add("inetOrgPerson");
    attrs.put(objclass);

    // The uid value is stored as given, including any backslashes added before commas.
    Attribute personId = new BasicAttribute("uid");
    personId.add(personid);
    attrs.put(personId);

    Attribute cn = new BasicAttribute("cn");
    cn.add(fname + " " + lname);
    attrs.put(cn);

    Attribute sn = new BasicAttribute("sn");
    sn.add(lname);
    attrs.put(sn);

    Attribute givenName = new BasicAttribute("givenName");
    givenName.add(fname);
    attrs.put(givenName);

    // Optional fields are added only when present; getPersonInformation leaves null and empty
    // columns out of the table.
    if (phone != null) {
      Attribute telephoneNumber = new BasicAttribute("telephoneNumber");
      telephoneNumber.add(phone);
      attrs.put(telephoneNumber);
    }

    if (fax != null) {
      Attribute facsimileTelephoneNumber = new BasicAttribute("facsimileTelephoneNumber");
      facsimileTelephoneNumber.add(fax);
      attrs.put(facsimileTelephoneNumber);
    }

    if (state != null) {
      Attribute st = new BasicAttribute("st");
      st.add(state);
      attrs.put(st);
    }

    if (city != null) {
      Attribute l = new BasicAttribute("l");
      l.add(city);
      attrs.put(l);
    }

    if (company != null) {
      Attribute o = new BasicAttribute("o");
      o.add(company);
      attrs.put(o);
    }

    if (zip != null) {
      Attribute postalCode = new BasicAttribute("postalCode");
      postalCode.add(zip);
      attrs.put(postalCode);
    }

    if (email != null) {
      Attribute mail = new BasicAttribute("mail");
      mail.add(email);
      attrs.put(mail);

    }

    try {
      // This replacement happens after the attributes are built, so it only changes the log line
      // and the HTML reply.
      fname = fname.replace(',',' ');
      lname = lname.replace(',',' ');
      // close() releases the context returned for the new entry; the shared ctx stays open.
      ctx.createSubcontext("uid=" + personid, attrs).close();
      System.out.println("added: " + fname + " " + lname);
      PrintWriter out = res.getWriter();
      out.print("<html>");
      out.print(escapeHtml(fname));
      out.print(" ");
      out.print(escapeHtml(lname));
      out.print(" added</html>");

    }
    catch (NameAlreadyBoundException e) {
      System.out.println(fname + " " + lname + " was already in directory");
      // An existing entry is updated instead, so adding works as an insert-or-update.
      modifyPersonInDirectory(ctx, personInfo);
      PrintWriter out = res.getWriter();
      out.print("<html>");
      out.print(escapeHtml(fname));
      out.print(" ");
      out.print(escapeHtml(lname));
      out.print(" modified</html>");
    }

  }

  /**
   * Stores the value only when present, since a Hashtable rejects null values; an empty value
   * (which Oracle stores as null) counts as absent.
   */
  private static void putIfPresent(Hashtable hash, String key, String value) {
    // General.empty decides emptiness; for example, a missing FAX column leaves no "fax" key.
    if (!General.empty(value)) {
      hash.put(key, value);
    }
  }

  public Hashtable getPersonInformation(Connection conn, String person_id) throws SQLException {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("select lname, fname, mi, p.person_id, \n");
    sbuf.append("a.phone, a.fax, a.email,  \n");
    sbuf.append("a.institution, a.city, \n");
    sbuf.append("a.state_province, a.zip_postalcode \n");
    sbuf.append("from person p, address a \n");
    sbuf.append("where p.person_id = a.person_id \n");
    sbuf.append("and p.person_id = ? ");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person_id);
    ResultSet rset = pstmt.executeQuery();
    Hashtable hash = null;

    // Only the first row of the join is used, and hash stays null when the person has no address
    // row.
    if (rset.next()) {
      hash = new Hashtable();
      // Names are put directly; Hashtable.put throws NullPointerException if LNAME or FNAME is
      // null.
      hash.put("lname", rset.getString("LNAME"));
      hash.put("fname", rset.getString("FNAME"));
      String personid = rset.getString("PERSON_ID");
      Perl5Util regex = new Perl5Util();
      // Puts a backslash before each comma so the id is a valid DN value: "a,b" becomes "a\,b".
      personid = regex.substitute("s/,/\\\\,/g", personid);
      hash.put("uid", personid);
      putIfPresent(hash, "phone", rset.getString("PHONE"));
      putIfPresent(hash, "fax", rset.getString("FAX"));
      putIfPresent(hash, "state", rset.getString("STATE_PROVINCE"));
      putIfPresent(hash, "city", rset.getString("CITY"));
      putIfPresent(hash, "zip", rset.getString("ZIP_POSTALCODE"));
      putIfPresent(hash, "company", rset.getString("INSTITUTION"));
      putIfPresent(hash, "email", rset.getString("EMAIL"));
    }
    rset.close();
    pstmt.close();
    return hash;
  }

  public void mod(Connection conn, DirContext ctx, HttpServletRequest req, HttpServletResponse res) throws SQLException, Exception {
    // The request parameter wins; otherwise the id is the second extra path node, as in /User/42.
    String person_id = req.getParameter("person_id");

    if (person_id == null) {
      person_id = extraPathNode(1, req);
    }

    if (person_id == null) {
      PrintWriter out = res.getWriter();
      out.println("<html><h4>No person id specified</h4></html>");
      return;
    }

    // A person with no matching row is treated as deleted, so the directory entry is removed.
    Hashtable hash = getPersonInformation(conn, person_id);
   
    if ( hash != null )  {
       addPersonToDirectory(ctx, hash, res);
    } else  {
       removePersonFromDirectory(ctx, person_id, res);
    }

  }


   /**
    * Extracts the desired node of the extra path.
    * These are are parts of the URI past the bit the servlet responds to.
    * For instance pass the servlet path 'adminSite/User/randomdude' then
    * nodeNum = 1 will return 'randomdude'
    * @param nodeNum integer - the 0-based id of the node desired
    * @param request a servlet request object
    * @return the string for the desired extra path node.
    */
	public static String extraPathNode( int nodeNum, HttpServletRequest request ) {
		String extraPath=null;
		String node=null;
		try {
		    extraPath = request.getPathInfo();
		    // Trace "/User/42": the leading slash is dropped to give "User/42", which
		    // General.split divides at "/" into the nodes.
		    if(extraPath.indexOf("/") == 0) {
		    	extraPath = extraPath.substring(1);
		    }
		    if(extraPath.indexOf("/") == (extraPath.length() - 1)) {
		    	extraPath = extraPath.substring(0, extraPath.length()-1);
		    }

			String[] nodes = General.split(extraPath, "/");
			// An index past the last node, or null path info, throws and ends in the catch, which
			// returns null.
			node = nodes[nodeNum];
		} catch( Exception e ) {
			/*
			 * Likely there is not a node as long as nodeNum,
			 * or something else is wrong. Just return null
			 */
			return( null );
		}
		return(node);
	}

  /**
   * The service method
   *
   *@param req an HttpServletRequest
   *@param res an HttpServletResponse
   */
  public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {

    // The writer is taken before the content type is set, so the type may not reach the response.
    PrintWriter out = res.getWriter();
    Connection conn = null;
    DirContext dirCtx = null;
    
    try {
      conn = DBPool.getConnection();
      dirCtx = getDirContext();      

      res.setContentType("text/html");
      // A missing cmd parameter falls back to the first extra path node; if neither exists,
      // cmd.equals throws and the catch writes the error page.
      String cmd = req.getParameter("cmd");

      if(cmd == null) {
    	  cmd = LdapPhone.extraPathNode( 0, req );
      }
      
      if (cmd.equals("User")) {
        mod(conn, dirCtx, req, res);
      }
      else {
        out.println("<html>Command not recognized.</html>");
      }
      // Commits the pooled connection after the command, since only reads are made here.
      conn.commit();
    } catch (Exception e) {
      out.println("<html>");
      out.println("<body bgcolor='white'>");
      out.println("<H4>Application Error</H4>");
      out.println("<!--");
      // The message sits inside an HTML comment, hidden in the page but visible in its source.
      out.println(e.getMessage());
      out.println("-->");
      out.println("</body>");
      out.println("</html>");
      try {
         // Rollback is attempted only when a connection was obtained; its failure is just logged.
         if (conn != null) conn.rollback();
      } catch (SQLException sqle) {
         System.out.println(sqle);
      }
    } finally {
      try {
        // Closing the directory context first; its failure is logged and does not stop the
        // connection from being closed.
        if (dirCtx != null) dirCtx.close();
      } catch (NamingException ne) {
        System.out.println(ne);
      }
      try {
        if (conn != null) conn.close();
      } catch (SQLException sqle) {
        System.out.println(sqle);
        // A close failure surfaces as IOException, the only checked exception service declares.
        throw new IOException(sqle.getMessage());
      }

    }
  }

}
