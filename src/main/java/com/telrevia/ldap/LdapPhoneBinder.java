/*
 * Mirrors person records from a SQL database into an LDAP directory of inetOrgPerson entries, each
 * named "uid=" plus the person id. syncPerson reads one person through getPersonInformation. It
 * then adds or updates that entry with addPersonToDirectory, which falls back to
 * modifyPersonInDirectory when the name is already bound, or removes the entry when no row comes
 * back. syncAll rebuilds the whole directory: deleteAll unbinds every child of the base context,
 * and then each person whose account status is APPROVE or DIRECTORY is added. All directory work
 * goes through one static DirContext, which getDirContext creates on first use and hands out after
 * that.
 */
package com.telrevia.ldap;

import com.telrevia.dbpool.DBPool;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

import org.apache.oro.text.perl.Perl5Util;

import schiff.html.Util;

/**
 * this class will sync up person_id with the ldap phone directory 
 * when a person changes their account information.  Additions, modifications
 * and removals of people are handled.
 */
public class LdapPhoneBinder
{

   /**
    * Shared by every instance of the class and assigned only inside getDirContext, on its first
    * successful call. syncAll reads this field directly, so it depends on deleteAll having called
    * getDirContext before the add loop runs. Nothing in this class closes or resets it.
    */
   private static DirContext ctx = null;
   
   /**
    * Looks up one person and makes the directory match: an entry is written when a row exists and
    * removed otherwise. Any exception from the lookup or the directory work is printed and
    * followed by a rollback, not rethrown, so the caller gets no error for a failed sync. Only a
    * failure while closing the connection leaves this method, as an IOException.
    */
   public void syncPerson(String person_id)
      throws IOException
   {
      
      System.out.println("LdapPhoneBinder.syncPerson");
      Connection conn = null;
      try
      {
         
         conn = DBPool.getConnection();
         System.out.println("about to getDirContext");
         // This local shadows the static field, but it holds the same cached context that
         // getDirContext returns.
         DirContext ctx = this.getDirContext();
         
         System.out.println("about to getPersonInformation");
         
         // getPersonInformation always returns a map, never null. The map is empty when the query
         // finds no row for person_id, which is the case that leads to removal below.
         Map hash = this.getPersonInformation( conn, person_id);
         System.out.println("gotPersonInformation");
         
         // an empty map means the person is no longer in the database
         if(hash != null && !hash.isEmpty()){
            System.out.println("about to addPersonToDirectory");
            // hash is declared as a Map, so this call picks the two-argument Map overload, which
            // never appends the "_unreg" suffix.
            this.addPersonToDirectory( ctx, hash);
            System.out.println("added person to directory");
         }
         else {
            System.out.println("about to removePersonFromDirectory");
            this.removePersonFromDirectory(ctx, person_id);
            System.out.println("removed person from directory");
         }

         // The connection is only read from on this path. The commit ends its transaction before
         // close runs in the finally block.
         conn.commit();
      }
      catch (Exception e)
      {
         // This catches directory failures as well as SQL failures. A NamingException from LDAP
         // also triggers a rollback, even though it did not come from the database.
         System.out.println(e);
         try
         {
            // conn is still null only when DBPool.getConnection itself threw, in which case there
            // is nothing to roll back.
            if(conn != null)
               conn.rollback();
         }
         catch (SQLException sqle)
         {
            System.out.println(sqle);
         }
      }
      finally
      {
         try
         {
            // close runs on both the success path and the failure path. If close throws, its
            // message is rewrapped as an IOException; any exception caught earlier has already
            // been printed and dropped by then.
            if(conn != null)
               conn.close();
         }
         catch (SQLException sqle)
         {
            System.out.println(sqle);
            throw new IOException(sqle.getMessage());
         }  
      }
   }
   
   /**
    * Returns the cached context when there is one. Otherwise it builds a JNDI environment for the
    * JDK LDAP provider with a bind principal and credentials, and opens a new context. The
    * provider URL carries a base DN, so relative names such as "uid=42" used by the other methods
    * resolve beneath it. If connecting or binding fails, the exception from InitialDirContext
    * propagates and the cache stays null, so the next call tries again.
    */
   public DirContext getDirContext() throws Exception
   {
      System.out.println("LdapPhoneBinder.getDirContext");
      if(LdapPhoneBinder.ctx != null)
         return LdapPhoneBinder.ctx;
      // Identify service provider to use
      String user = "cn=root, o=example";
      String password = "<password>";
      // A raw Hashtable is used because that is the environment type the InitialDirContext
      // constructor accepts.
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY,
          "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, "ldap://ldap.example/ou=people,ou=dept,o=example");
      env.put(Context.SECURITY_PRINCIPAL, user);
      env.put(Context.SECURITY_CREDENTIALS, password);      
      
    // Create the initial directory context
      System.out.println("about to ctx = new InitialDirContext(env)");
      // This assigns the static field, which is how the call from deleteAll makes the context
      // available to syncAll.
      ctx = new InitialDirContext(env);
      System.out.println("about to return ctx");
      return ctx;
   }
   
   /**
    * Unbinds "uid=" plus personid, relative to the base context. The id is used exactly as given:
    * no "_unreg" suffix and no comma escaping are added here. The caller must therefore pass the
    * same form the entry was created under.
    */
   public void removePersonFromDirectory(DirContext ctx, String personid) 
      throws Exception
   {
      
      ctx.unbind("uid="+personid);
   }
   
   /**
    * A blank value yields a replace with no values, so a field that is blank or missing from the
    * map clears that attribute in the directory, whether or not the entry has it.
    */
   public ModificationItem replaceModificationItem( String name, String value)
   {
      ModificationItem mod = null;
      // For example, ("st", "NY") gives a REPLACE of st with the single value "NY", while ("st",
      // "") gives a REPLACE of st with no values.
      if(!Util.blank(value))
         mod = new ModificationItem(
                  DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(name,value));
      else
         mod = new ModificationItem(
                  DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(name));
      return mod;
   }
   
   /**
    * Replaces ten attributes of an existing entry in a single modifyAttributes call. Unregistered
    * people live under a suffixed name: uid "42" with registered false targets "uid=42_unreg".
    * fname and lname must be non-null, because replace is called on them before anything is sent.
    */
   public void modifyPersonInDirectory(DirContext ctx, Hashtable personInfo, boolean registered) 
      throws Exception
   {
      System.out.println("modifyPersonInDirectory");
      String personid = (String) personInfo.get("uid");
      if(!registered)
         personid = personid + "_unreg";
      String lname = (String) personInfo.get("lname");
      String fname = (String) personInfo.get("fname");
      // Commas in names become spaces. For example, fname "Ann" and lname "Smith, Jr" give lname
      // "Smith  Jr" and a cn of "Ann Smith  Jr".
      fname = fname.replace(',',' ');
      lname = lname.replace(',',' ');
      String email = (String) personInfo.get("email");
      String fax = (String) personInfo.get("fax");
      String zip = (String) personInfo.get("zip");
      String city = (String) personInfo.get("city");
      String state = (String) personInfo.get("state");
      String phone = (String) personInfo.get("phone");
      String company = (String) personInfo.get("company");
      System.out.println("personInfo.size="+personInfo.size());
      // Slots 0 to 6 may clear their attribute when the value is blank. Slots 7 to 9 always carry
      // a value. All ten are sent together and applied in array order.
      ModificationItem[] mods = new ModificationItem[10];
      
      mods[0] = replaceModificationItem("o",company);  
      mods[1] = replaceModificationItem("mail",email);
      mods[2] = replaceModificationItem("telephoneNumber",phone);
      mods[3] = replaceModificationItem("facsimileTelephoneNumber", fax);
      mods[4] = replaceModificationItem("l", city);
      mods[5] = replaceModificationItem("st", state);
      mods[6] = replaceModificationItem("postalCode", zip);
      
      // cn, givenName and sn bypass replaceModificationItem, so an empty name string sets the
      // attribute to "" instead of clearing it.
      mods[7] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                     new BasicAttribute("cn", fname +" "+lname));
      mods[8] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                     new BasicAttribute("givenName", fname));
      mods[9] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                     new BasicAttribute("sn", lname));
      
      System.out.println("about to ctx.modifyAttributes");
      System.out.println("personid="+personid);
      try
      {
         ctx.modifyAttributes("uid="+personid, mods);
      }
      catch (Exception e)
      {
         System.out.println(e.getMessage());
         // The rethrown Exception keeps only the message. The original type, such as a
         // NameNotFoundException when the entry does not exist, and its stack trace are dropped,
         // so callers can catch only Exception.
         throw new Exception(e.getMessage());        
      }
      System.out.println("did ctx.modifyAttributes");
      
   }
   
   /**
    * This is the same update as the Hashtable overload, but without the "_unreg" suffix.
    */
   public void modifyPersonInDirectory(DirContext ctx, Map personInfo) 
      throws Exception
   {
      System.out.println("modifyPersonInDirectory");
      String personid = (String) personInfo.get("uid");
      String lname = (String) personInfo.get("lname");
      String fname = (String) personInfo.get("fname");
      fname = fname.replace(',',' ');
      lname = lname.replace(',',' ');
      String email = (String) personInfo.get("email");
      String fax = (String) personInfo.get("fax");
      String zip = (String) personInfo.get("zip");
      String city = (String) personInfo.get("city");
      String state = (String) personInfo.get("state");
      String phone = (String) personInfo.get("phone");
      String company = (String) personInfo.get("company");
      System.out.println("personInfo.size="+personInfo.size());
      ModificationItem[] mods = new ModificationItem[10];
      
      mods[0] = replaceModificationItem("o",company);  
      mods[1] = replaceModificationItem("mail",email);
      mods[2] = replaceModificationItem("telephoneNumber",phone);
      mods[3] = replaceModificationItem("facsimileTelephoneNumber", fax);
      mods[4] = replaceModificationItem("l", city);
      mods[5] = replaceModificationItem("st", state);
      mods[6] = replaceModificationItem("postalCode", zip);
      
      mods[7] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                     new BasicAttribute("cn", fname +" "+lname));
      mods[8] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                     new BasicAttribute("givenName", fname));
      mods[9] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                     new BasicAttribute("sn", lname));
      
      System.out.println("about to ctx.modifyAttributes");
      System.out.println("personid="+personid);
      try
      {
         // The target is "uid=" plus the uid exactly as stored in the map. getPersonInformation
         // and syncAll have already escaped commas in that value.
         ctx.modifyAttributes("uid="+personid, mods);
      }
      catch (Exception e)
      {
         System.out.println(e.getMessage());
         throw new Exception(e.getMessage());        
      }
      System.out.println("did ctx.modifyAttributes");
      
   }
   
   /**
    * Creates a new entry with the objectclass chain top, person, organizationalPerson and
    * inetOrgPerson, the naming attributes uid, cn, sn and givenName, and each optional attribute
    * that is not blank. If the name is already bound, it falls back to modifying that entry with
    * the same map and registered flag, so a call acts as add-or-update. The uid attribute value
    * carries the "_unreg" suffix as well when registered is false.
    */
   public void addPersonToDirectory(DirContext ctx, Hashtable personInfo, boolean registered) 
      throws Exception
   {
      
      System.out.println("LdapPhoneBinder.addPersonToDirectory");
      String personid = (String) personInfo.get("uid");
      if(!registered)
         personid = personid + "_unreg";
      
      String lname = (String) personInfo.get("lname");
      String fname = (String) personInfo.get("fname");
      String email = (String) personInfo.get("email");
      String fax = (String) personInfo.get("fax");
      String zip = (String) personInfo.get("zip");
      String city = (String) personInfo.get("city");
      String state = (String) personInfo.get("state");
      String phone = (String) personInfo.get("phone");
      String company = (String) personInfo.get("company");
      fname = fname.replace(',',' ');
      lname = lname.replace(',',' ');
      
      // The argument true makes attribute IDs case-insensitive within this set, so "objectclass"
      // and "objectClass" would count as one attribute.
      Attributes attrs = new BasicAttributes(true);
      Attribute objclass = new BasicAttribute("objectclass");
      
      objclass.add("top");
      objclass.add("person");
      objclass.add("organizationalPerson");
      objclass.add("inetOrgPerson");
      attrs.put(objclass);
      System.out.print("uid=");System.out.println(personid);
      // The uid attribute and the "uid=" name passed to createSubcontext are both built from the
      // same personid string.
      Attribute personId = new BasicAttribute("uid");
      personId.add(personid);
      attrs.put(personId);
      System.out.print("cn=");System.out.println(fname +" " +lname);
      Attribute cn = new BasicAttribute("cn");
      cn.add(fname +" " +lname);
      attrs.put(cn);
      System.out.print("sn=");System.out.println(lname);
      Attribute sn = new BasicAttribute("sn");
      sn.add(lname);
      attrs.put(sn);
      System.out.print("givenName=");System.out.println(fname);
      Attribute givenName = new BasicAttribute("givenName");
      givenName.add(fname); 
      attrs.put(givenName);
      
      // Optional attributes are left off the new entry when blank, as the modify path clears them.
      if(!Util.blank(phone)){
         System.out.print("telephoneNumber=");System.out.println(phone);
         Attribute telephoneNumber = new BasicAttribute("telephoneNumber");
         telephoneNumber.add(phone);
         attrs.put(telephoneNumber);
      }
      if(!Util.blank(fax)){
         System.out.print("facscimiliTelephoneNumber=");System.out.println(fax);
         Attribute facsimileTelephoneNumber = new BasicAttribute("facsimileTelephoneNumber");
         facsimileTelephoneNumber.add(fax);
         attrs.put(facsimileTelephoneNumber);
      }
      
      if(!Util.blank(state)){
         System.out.print("st=");System.out.println(state);
         Attribute st = new BasicAttribute("st");
         st.add(state);
         attrs.put(st);
      }
      if(!Util.blank(city)){
         System.out.print("l=");System.out.println(city);
         Attribute l = new BasicAttribute("l");
         l.add(city);
         attrs.put(l);
      }
      if(!Util.blank(company)){
         System.out.print("o=");System.out.println(company);
         Attribute o = new BasicAttribute("o");
         o.add(company);
         attrs.put(o);
      }
      if(!Util.blank(zip)){
         System.out.print("postalCode=");System.out.println(zip);
         Attribute postalCode = new BasicAttribute("postalCode");
         postalCode.add(zip);
         attrs.put(postalCode);
      }
      if(!Util.blank(email)){
         System.out.print("mail=");System.out.println(email);
         Attribute mail = new BasicAttribute("mail");
         mail.add(email);
         attrs.put(mail);
      }
      try
      {
         System.out.println("about to ctx.createSubcontext");
         // On NameAlreadyBoundException, attrs is discarded and the modify path runs instead. That
         // path clears blank optional attributes rather than leaving them out. Any other
         // NamingException propagates to the caller.
         ctx.createSubcontext("uid="+personid, attrs);
         System.out.println("added: "+fname + " "+lname);
      }
      catch(NameAlreadyBoundException e)
      {
         System.out.println(fname +" "+lname+" was already in directory");
         modifyPersonInDirectory(ctx, personInfo, registered);
      }
      System.out.println("end of LdapPhoneBinder.addPersonToDirectory");
   }
   
   /**
    * Same add-or-update as the Hashtable overload, but the name is always "uid=" plus the map's
    * uid, with no registered flag. Its fallback goes to the Map overload of
    * modifyPersonInDirectory. Both syncPerson and syncAll reach this overload.
    */
   public void addPersonToDirectory(DirContext ctx, Map personInfo) 
      throws Exception
   {
      
      System.out.println("LdapPhoneBinder.addPersonToDirectory");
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
      fname = fname.replace(',',' ');
      lname = lname.replace(',',' ');
      
      Attributes attrs = new BasicAttributes(true);
      Attribute objclass = new BasicAttribute("objectclass");
      
      objclass.add("top");
      objclass.add("person");
      objclass.add("organizationalPerson");
      objclass.add("inetOrgPerson");
      attrs.put(objclass);
      System.out.print("uid=");System.out.println(personid);
      Attribute personId = new BasicAttribute("uid");
      personId.add(personid);
      attrs.put(personId);
      System.out.print("cn=");System.out.println(fname +" " +lname);
      Attribute cn = new BasicAttribute("cn");
      cn.add(fname +" " +lname);
      attrs.put(cn);
      System.out.print("sn=");System.out.println(lname);
      Attribute sn = new BasicAttribute("sn");
      sn.add(lname);
      attrs.put(sn);
      System.out.print("givenName=");System.out.println(fname);
      Attribute givenName = new BasicAttribute("givenName");
      givenName.add(fname); 
      attrs.put(givenName);
      
      if(!Util.blank(phone)){
         System.out.print("telephoneNumber=");System.out.println(phone);
         Attribute telephoneNumber = new BasicAttribute("telephoneNumber");
         telephoneNumber.add(phone);
         attrs.put(telephoneNumber);
      }
      if(!Util.blank(fax)){
         System.out.print("facscimiliTelephoneNumber=");System.out.println(fax);
         Attribute facsimileTelephoneNumber = new BasicAttribute("facsimileTelephoneNumber");
         facsimileTelephoneNumber.add(fax);
         attrs.put(facsimileTelephoneNumber);
      }
      
      if(!Util.blank(state)){
         System.out.print("st=");System.out.println(state);
         Attribute st = new BasicAttribute("st");
         st.add(state);
         attrs.put(st);
      }
      if(!Util.blank(city)){
         System.out.print("l=");System.out.println(city);
         Attribute l = new BasicAttribute("l");
         l.add(city);
         attrs.put(l);
      }
      if(!Util.blank(company)){
         System.out.print("o=");System.out.println(company);
         Attribute o = new BasicAttribute("o");
         o.add(company);
         attrs.put(o);
      }
      if(!Util.blank(zip)){
         System.out.print("postalCode=");System.out.println(zip);
         Attribute postalCode = new BasicAttribute("postalCode");
         postalCode.add(zip);
         attrs.put(postalCode);
      }
      if(!Util.blank(email)){
         System.out.print("mail=");System.out.println(email);
         Attribute mail = new BasicAttribute("mail");
         mail.add(email);
         attrs.put(mail);
      }
      try
      {
         System.out.println("about to ctx.createSubcontext");
         ctx.createSubcontext("uid="+personid, attrs);
         System.out.println("added: "+fname + " "+lname);
      }
      catch(NameAlreadyBoundException e)
      {
         System.out.println(fname +" "+lname+" was already in directory");
         modifyPersonInDirectory(ctx, personInfo);
      }
      System.out.println("end of LdapPhoneBinder.addPersonToDirectory");
   }
   
   /**
    * Joins person, address and account on person_id and reads only the first row. If a person has
    * several address or account rows, the rest are ignored. The map keys match the ones the add
    * and modify methods read. status is selected but not stored here, unlike in syncAll.
    */
   public Map getPersonInformation( Connection conn, String person_id)
      throws SQLException
   {
      System.out.println("LdapPhoneBinder.getPersonInformation");
      StringBuffer sbuf = new StringBuffer();
      sbuf.append( "select p.lname, p.fname, p.mi, p.person_id, \n");
      sbuf.append( "a.phone, a.fax, a.email,  \n");
      sbuf.append( "a.institution, a.city, \n");
      sbuf.append( "a.state_province, a.zip_postalcode, \n");
      sbuf.append( "c.status \n");
      sbuf.append( "from ");
      sbuf.append( "person p, address a, account c \n");
      sbuf.append( "where p.person_id = a.person_id \n");
      sbuf.append( "and p.person_id = c.person_id \n");
      sbuf.append( "and p.person_id = ? \n");
      System.out.println(sbuf.toString());
      PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
      pstmt.setString(1,person_id);
      ResultSet rset = pstmt.executeQuery();
      System.out.println("got rset");
      Map hash = new HashMap();
      if(rset.next()){
         System.out.println("rset is not empty");
         hash.put("lname", rset.getString("LNAME"));
         hash.put("fname", rset.getString("FNAME"));
         String personid = rset.getString("PERSON_ID");
         Perl5Util regex = new Perl5Util();
         // The Perl5 substitution turns every comma into a backslash followed by a comma, which is
         // the DN escape. For example, "a,b" becomes "a\,b", so "uid=a\,b" stays a single RDN. The
         // Java literal holds two backslashes, which the substitution emits as one literal
         // backslash.
         personid = regex.substitute("s/,/\\\\,/g", personid);
         hash.put("uid", personid);
         // Optional fields pass through Util.nvl before they are stored; fname and lname do not.
         // Because the directory code calls replace on the names, they must be non-null in the
         // database.
         hash.put("phone",Util.nvl(rset.getString("PHONE")));
         hash.put("fax",Util.nvl(rset.getString("FAX")));
         hash.put("state",Util.nvl(rset.getString("STATE_PROVINCE")));
         hash.put("city",Util.nvl(rset.getString("CITY")));
         hash.put("zip",Util.nvl(rset.getString("ZIP_POSTALCODE")));
         hash.put("company",Util.nvl(rset.getString("INSTITUTION")));
         hash.put("email",Util.nvl(rset.getString("EMAIL")));
      }else{
         System.out.println("rset is empty");
      }
      rset.close();
      pstmt.close();
      System.out.println("about to reutrn person information");
      return hash;
   }
  
   /**
    * Lists the immediate children of the base context and unbinds each one by the relative name
    * the listing returns. A failure in getDirContext is rethrown as a NamingException carrying
    * only the message. A NamingException from list or unbind stops the loop partway, leaving the
    * remaining entries in place.
    */
   public void deleteAll()
      throws NamingException
   {
      
      System.out.println("deleteAll");
      DirContext ctx = null;
      try
      {
         ctx = this.getDirContext();
      }
      catch (Exception e)
      {
         throw new NamingException(e.getMessage());
      }
      Attributes matchAttrs = new BasicAttributes(true);
      matchAttrs.put(new BasicAttribute("uid"));
      String[] attrIDs = {"uid"};
      System.out.println("about to getNameInNamspace");
      String name = ctx.getNameInNamespace();
      System.out.print("name=");System.out.println(name);
      System.out.println("about to ctx.search");
      System.out.println("did ctx.search");
      // list("") enumerates the base context named in the provider URL. The names come back
      // relative, such as "uid=42", so each can be passed straight to unbind.
      NamingEnumeration names = ctx.list("");
      System.out.println("about to enumerate");
      while(names.hasMore()){
         NameClassPair pair = (NameClassPair) names.next();
         System.out.print("name=");System.out.println(pair.getName());
         String uid = pair.getName();
         ctx.unbind(uid);
      }
      
   }
   
/**
 * Rebuilds the directory from scratch. All rows are buffered into the list before any directory
 * write, so the result set and statement are closed before LDAP calls begin. The caller owns conn;
 * it is neither committed nor closed here. An exception in the add loop stops it, and later people
 * stay out of the directory until the next run.
 */
public void syncAll(Connection conn) 
throws SQLException,NamingException, Exception
{
   System.out.println("LdapPhoneBinder.syncAll");
   // This must run first: besides clearing the entries, it leaves the static ctx set, and the add
   // loop below uses that field.
   this.deleteAll();
   StringBuffer sbuf = new StringBuffer();
   sbuf.append( "select p.lname, p.fname, p.mi, p.person_id, \n");
   sbuf.append( "a.phone, a.fax, a.email,  \n");
   sbuf.append( "a.institution, a.city, \n");
   sbuf.append( "a.state_province, a.zip_postalcode, \n");
   sbuf.append( "c.status \n");
   sbuf.append( "from ");
   sbuf.append( "person p, address a, account c \n");
   sbuf.append( "where p.person_id = a.person_id \n");
   sbuf.append( "and p.person_id = c.person_id \n");
   System.out.println(sbuf.toString());
   PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
   ResultSet rset = pstmt.executeQuery();
   System.out.println("got rset");
   List list = new ArrayList();
   Perl5Util regex = new Perl5Util();
   while(rset.next()){
      Map hash = new HashMap();
      hash.put("lname", rset.getString("LNAME"));
      hash.put("fname", rset.getString("FNAME"));
      String personid = rset.getString("PERSON_ID");
      personid = regex.substitute("s/,/\\\\,/g", personid);
      hash.put("uid", personid);
      hash.put("phone",Util.nvl(rset.getString("PHONE")));
      hash.put("fax",Util.nvl(rset.getString("FAX")));
      hash.put("state",Util.nvl(rset.getString("STATE_PROVINCE")));
      hash.put("city",Util.nvl(rset.getString("CITY")));
      hash.put("zip",Util.nvl(rset.getString("ZIP_POSTALCODE")));
      hash.put("company",Util.nvl(rset.getString("INSTITUTION")));
      hash.put("email",Util.nvl(rset.getString("EMAIL")));
      // status is kept only on this path, where the filter below uses it to choose which rows are
      // added.
      hash.put("status",Util.nvl(rset.getString("status")));
      list.add(hash);
   }
   rset.close();
   pstmt.close();
   Iterator iter = list.iterator();
   while(iter.hasNext()){
      Map map = (Map) iter.next();
      String status = (String) map.get("status");
      // The comparison is exact and case-sensitive, so a status of "approve" is skipped. Since
      // every entry was deleted above, skipped people end up absent from the directory.
      if(status.equals("APPROVE") || status.equals("DIRECTORY"))
         this.addPersonToDirectory(ctx, map);
   }
   
}

}
