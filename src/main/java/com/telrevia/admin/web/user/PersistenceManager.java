/*
 * Reads and writes the user-administration tables (person, address, account,
 * account_change_history, the access_group tables and login) over JDBC, turning rows into Person,
 * Address, Account and Group objects and back. Database methods take a Connection from the caller
 * and open and close their own statements. They never commit, roll back or close the connection,
 * so transaction boundaries belong to the caller. Apart from updateAllEncryptedPasswords, each
 * method that writes the account table first calls saveAccountChangeHistory, which reads the
 * account row as it stands and records before and after values, so it must run before the matching
 * update or insert. Passwords are kept in pwd and, as a Base64 SHA-1 digest from encrypt, in
 * enc_pwd, and login checks compare one column or the other. The SQL uses Oracle forms such as
 * sysdate, dual, (+) outer joins, decode and connect by, with an H2 variant in the group pivot
 * queries chosen through the cached vendor name.
 */
package com.telrevia.admin.web.user;

import com.telrevia.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.HC128Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;

import schiff.html.Util;

public class PersistenceManager {

  /**
   * Path that writePasswordFile overwrites; it stays null until setPasswordFilename is called, and
   * creating the FileWriter with a null name throws.
   */
  private String passwordFilename = null;
  /**
   * Path that writeGroupAccessFile overwrites; it is set through setGroupFilename and is null
   * until then.
   */
  private String groupFilename = null;
  public static PrintWriter traceLog;
  private static Logger log = Log.getLogger();

  /**
   * Lower-cased database product name cached by getDatabaseVendor on its first call. It is per
   * instance, so each PersistenceManager asks the database metadata once and then reuses the
   * answer for any connection passed later.
   */
  private String databaseVendor = null;

  public PersistenceManager() throws SQLException, Exception {

  }

  public PersistenceManager(PrintWriter traceLog) throws SQLException, Exception {

  }

  /**
   * Returns the cached vendor when set; otherwise reads getDatabaseProductName from the connection
   * metadata and lower-cases it. For example, a product name "H2" becomes "h2", the exact string
   * the group pivot and membership queries compare against to pick casewhen over decode. Because
   * the cache ignores later connections, one instance should only be used against one kind of
   * database.
   */
  public String getDatabaseVendor( Connection conn) throws SQLException {
    String vendor = null;
    if (databaseVendor != null) {
      vendor = databaseVendor;
    } else {
      DatabaseMetaData meta = conn.getMetaData();
      vendor = meta.getDatabaseProductName();
      vendor = vendor.toLowerCase();
      databaseVendor = vendor;
    }
    log.debug("database vendor=" + vendor);

    return vendor;
  }

  /**
   * Binds a null as a typed VARCHAR NULL through setNull instead of handing null to setString, so
   * the history insert can pass absent values without checking each one. Non-null strings,
   * including empty ones, are bound as they are.
   */
  protected static void setStringParameter( PreparedStatement pstmt, int pos, String param)
          throws SQLException {
    if (param != null) {
      pstmt.setString(pos, param);
    } else {
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }
  }

  /**
   * The lookup is an exact equality match on account.user_id, and the result is true exactly when
   * no row comes back.
   */
  public boolean userIdAvailable(Connection conn,  String user_id) throws SQLException {
    String query = "select user_id from account where user_id = ?";
    PreparedStatement pstmt = conn.prepareStatement(query);
    pstmt.setString(1, user_id);
    ResultSet rset = pstmt.executeQuery();
    boolean isAvailable = !rset.next();
    rset.close();
    pstmt.close();

    return isAvailable;
  }

  /**
   * Lists persons whose account status is APPROVE or DIRECTORY, sorted case-insensitively by last
   * name and then first name. The plain inner joins drop anyone lacking an address or account row.
   * date_entered is selected but not copied into the objects, and the result is an empty array,
   * never null, when nothing matches.
   */
  public static Person[] getAllDirectoryOrApprove(Connection conn) throws SQLException {
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select p.person_id, lname, fname, status, \n");
    sbuf.append("institution, email, phone, \n");
    sbuf.append("date_entered \n");
    sbuf.append("from person p, address d, account c\n");
    sbuf.append("where p.person_id = d.person_id ");
    sbuf.append("and p.person_id = c.person_id ");
    sbuf.append("and c.status in ('APPROVE', 'DIRECTORY') \n");
    sbuf.append("order by lower(lname), lower(fname) \n");

    Statement stmt = conn.createStatement();
    ResultSet rset = stmt.executeQuery(sbuf.toString());

    List list = new ArrayList();

    while (rset.next()) {
      Person person = new Person();
      person.setPersonId(rset.getString("person_id"));
      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));

      Account account = new Account();
      person.setAccount(account);
      account.setStatus(rset.getString("STATUS"));

      Address address = new Address();
      person.setAddress(address);
      address.setEmail(rset.getString("EMAIL"));
      address.setPhone(rset.getString("PHONE"));
      address.setInstitution(rset.getString("INSTITUTION"));

      list.add(person);
    }
    rset.close();
    stmt.close();

    return (Person[]) list.toArray(new Person[0]);
  }

  /**
   * Splits on commas, swallowing whitespace on either side, so "a , b,c" gives [a, b, c]. Because
   * String.split drops trailing empty strings, "a," gives [a], while a leading comma keeps an
   * empty first element: ",a" gives ["", a]. The list comes from Arrays.asList, so it is
   * fixed-size and add or remove throw UnsupportedOperationException.
   */
  public static List commaSeparatedStringToList( String str) {
    if (str == null) {
      str = "";
    }

    String[] strAr = str.split("\\s*,\\s*");

    log.debug("strAr.length=" + strAr.length);

    // Splitting a string with no comma returns a one-element array holding the whole input, so
    // null, "" or a blank-only input would otherwise yield a list with one blank entry; this turns
    // that case into an empty list.
    if ((strAr.length == 1) && Util.blank(strAr[0])) {
      strAr = new String[0];
    }

    return Arrays.asList(strAr);
  }

  /**
   * Like commaSeparatedStringToList, but the separator class [,\s] also accepts any single
   * whitespace character, so spaces, tabs and newlines split too: "smith john,doe" gives [smith,
   * john, doe]. A leading space produces an empty first element. A comma, a space and another
   * comma, as in "a, ,b", leave an empty token between them: [a, "", b].
   */
  public static List commaOrNewlineSeparatedStringToList( String str) {
    if (str == null) {
      str = "";
    }

    String[] strAr = str.split("\\s*[,\\s]\\s*");

    log.debug("strAr.length=" + strAr.length);

    if ((strAr.length == 1) && Util.blank(strAr[0])) {
      strAr = new String[0];
    }

    return Arrays.asList(strAr);
  }

  /**
   * Runs findPerson once per token from commaOrNewlineSeparatedStringToList and maps each token to
   * its matches, e.g. "smith lee" gives {smith=[...], lee=[...]}. A repeated token is searched
   * again and its entry overwritten. An empty token maps to an empty array, because findPerson
   * returns one for "". The HashMap keeps no token order.
   */
  public static Map findPersons2(Connection conn, String search) throws SQLException {
    log.debug("pm.findPersons2");

    if (search == null) {
      search = "";
    }

    log.debug("search=" + search);
    List list = commaOrNewlineSeparatedStringToList(search);

    if (list == null) {
      list = new ArrayList();
    }

    log.debug("after comma split, list.size=" + list.size());


    Map map = new HashMap();

    Iterator iter = list.iterator();

    while (iter.hasNext()) {
      log.debug("about to findPerson");
      String st = (String) iter.next();

      log.debug("st=" + st);

      Person[] ps = findPerson(conn, st);

      log.debug("did findPerson");

      // Keeps every map value a non-null array, so callers can loop over each entry without a null
      // check.
      if (ps == null) {
        ps = new Person[0];
      }

      map.put(st, ps);
    }


    log.debug("about to return map from pm.findPersons2");
    return map;
  }
  
  
  /**
   * Flattens the matches of every token into one array, token by token, with each token's hits in
   * last-then-first-name order. A person matching several tokens appears once per token, so "john
   * smith" can list the same John Smith twice; no de-duplication is done.
   */
  public static Person[] findPersons( Connection conn, String search ) throws SQLException {
    log.debug("pm.findPersons");

    if (search == null) {
      search = "";
    }

    log.debug("search=" + search);
    List list = commaOrNewlineSeparatedStringToList(search);

    if (list == null) {
      list = new ArrayList();
    }

    log.debug("after comma split, list.size=" + list.size());


    List persons = new ArrayList();

    Iterator iter = list.iterator();

    while (iter.hasNext()) {
      log.debug("about to findPerson");
      String st = (String) iter.next();

      log.debug("st=" + st);

      // Tokens of two characters or fewer, such as "li", are skipped and add no matches;
      // findPersons2 has no such length limit.
      if (st.length() <= 2) {
        continue;
      }

      Person[] ps = findPerson(conn, st);

      log.debug("did findPerson");

      if (ps != null) {
          for (int i=0; i<ps.length; ++i) {
            persons.add(ps[i]);
          }
      }

    }

    return (Person[]) persons.toArray(new Person[0]);
  }
  
  

  /**
   * Case-insensitive substring search over last name, first name, email, institution and phone,
   * restricted to APPROVE and DIRECTORY accounts. A null or empty search returns an empty array
   * without touching the database. The search text is not escaped, so any '%' or '_' typed into it
   * act as LIKE wildcards.
   */
  public static Person[] findPerson( Connection conn,  String search) throws SQLException {
    if ((search == null) || (search.length() == 0)) {
      return new Person[0];
    }
    // The columns are wrapped in lower() in the SQL, so lower-casing the pattern here is what
    // makes "SMITH" and "smith" match alike.
    search = search.toLowerCase();

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select p.person_id, lname, fname, status, \n");
    sbuf.append("institution, email, phone, \n");
    sbuf.append("role, note, \n");
    sbuf.append("date_entered \n");
    sbuf.append("from person p, address d, account c\n");
    sbuf.append("where p.person_id = d.person_id ");
    sbuf.append("and p.person_id = c.person_id ");
    sbuf.append("and ( \n");

    sbuf.append("lower(lname) like ? \n");
    sbuf.append(" or \n");
    sbuf.append("lower(fname) like ? \n");
    sbuf.append(" or \n");
    sbuf.append("lower(email) like ? \n");
    sbuf.append(" or \n");
    sbuf.append("lower(institution) like ? \n");
    sbuf.append(" or \n");
    sbuf.append("lower(phone) like ? \n");

    sbuf.append(") \n");
    sbuf.append("and c.status in ('APPROVE', 'DIRECTORY') \n");
    sbuf.append("order by lower(lname), lower(fname) \n");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    int pos = 1;
    // Five placeholders, in the order lname, fname, email, institution, phone, all receive the
    // same "%text%" pattern. A search of "mit" becomes "%mit%" and matches "Smith" in any of the
    // five columns.
    setStringParameter(pstmt, pos++, "%" + search + "%");
    setStringParameter(pstmt, pos++, "%" + search + "%");
    setStringParameter(pstmt, pos++, "%" + search + "%");
    setStringParameter(pstmt, pos++, "%" + search + "%");
    setStringParameter(pstmt, pos++, "%" + search + "%");

    ResultSet rset = pstmt.executeQuery();

    List list = new ArrayList();

    while (rset.next()) {
      Person person = new Person();
      person.setPersonId(rset.getString("person_id"));
      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));

      Account account = new Account();
      person.setAccount(account);
      account.setStatus(rset.getString("STATUS"));

      Address address = new Address();
      person.setAddress(address);
      address.setEmail(rset.getString("EMAIL"));
      address.setPhone(rset.getString("PHONE"));
      address.setInstitution(rset.getString("INSTITUTION"));
      address.setRole(rset.getString("role"));
      address.setNote(rset.getString("note"));

      list.add(person);
    }
    rset.close();
    pstmt.close();

    return (Person[]) list.toArray(new Person[0]);
  }

  /**
   * Builds the same query as findPerson and returns the same rows, binding the five identical
   * patterns in a loop instead of one call per position.
   */
  public static Person[] findPersonx( Connection conn, String search ) throws SQLException {
    if ((search == null) || (search.length() == 0)) {
      return new Person[0];
    }
    search = search.toLowerCase();

    StringBuffer sbuf = new StringBuffer();
    sbuf.append("select p.person_id, lname, fname, status, \n");
    sbuf.append("institution, email, phone, \n");
    sbuf.append("role, note, \n");
    sbuf.append("date_entered \n");
    sbuf.append("from person p, address d, account c\n");
    sbuf.append("where p.person_id = d.person_id ");
    sbuf.append("and p.person_id = c.person_id ");
    sbuf.append("and ( \n");

    sbuf.append("lower(lname) like ?");
    sbuf.append(" or \n");

    sbuf.append("lower(fname) like ?");
    sbuf.append(" or \n");

    sbuf.append("lower(email) like ?");
    sbuf.append(" or \n");

    sbuf.append("lower(institution) like ?");
    sbuf.append(" or \n");

    sbuf.append("lower(phone) like ?");

    sbuf.append(") \n");

    sbuf.append("and c.status in ('APPROVE', 'DIRECTORY') \n");

    sbuf.append("order by lower(lname), lower(fname) \n");

    PreparedStatement stmt = conn.prepareStatement(sbuf.toString());
    for (int pos = 1; pos <= 5; ++pos) {
      stmt.setString(pos, "%" + search + "%");
    }
    ResultSet rset = stmt.executeQuery();

    List list = new ArrayList();

    while (rset.next()) {
      Person person = new Person();
      person.setPersonId(rset.getString("person_id"));
      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));

      Account account = new Account();
      person.setAccount(account);
      account.setStatus(rset.getString("STATUS"));

      Address address = new Address();
      person.setAddress(address);
      address.setEmail(rset.getString("EMAIL"));
      address.setPhone(rset.getString("PHONE"));
      address.setInstitution(rset.getString("INSTITUTION"));
      address.setRole(rset.getString("role"));
      address.setNote(rset.getString("note"));

      list.add(person);
    }
    rset.close();
    stmt.close();

    return (Person[]) list.toArray(new Person[0]);
  }

  /**
   * Looks up only the names for an id. A blank id returns an empty Person without a query, and an
   * unknown id returns a Person with null names. In every case the returned object does not carry
   * the id passed in.
   */
  public static Person getNamePerson( Connection conn, String person_id ) throws SQLException {
    if (Util.blank(person_id)) {
      return new Person();
    }

    StringBuffer sbuf = new StringBuffer();
    sbuf.append("select lname, fname \n");
    sbuf.append("from person \n");
    sbuf.append("where person_id = ? \n");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person_id);

    Person person = new Person();

    ResultSet rset = pstmt.executeQuery();

    if (rset.next()) {

      person.setLastName(rset.getString("lname"));
      person.setFirstName(rset.getString("fname"));
    }
    rset.close();
    pstmt.close();

    return person;
  }

  /**
   * Fills the given Person in place with names, account (both password columns, dates, admin note
   * and creator) and address, and returns the same reference. A null person, a blank id or an id
   * with no matching row comes back unchanged, so callers must test fields, not the return value,
   * to learn whether the person was found. The joins to address and account are inner, so a person
   * missing either row is treated as not found.
   */
  public static Person getDetailPerson( Connection conn,  Person person) throws SQLException {
    if (person == null) {
      return person;
    }

    if (StringUtil.blank(person.getPersonId())) {
      return person;
    }

    StringBuffer sbuf = new StringBuffer();
    sbuf.append("select p.lname, p.fname, status, \n");
    sbuf.append("institution, email, email1, phone, \n");
    sbuf.append("d.role, d.note, \n");
    sbuf.append("user_id, pwd, enc_pwd, \n");
    sbuf.append("date_entered, \n");
    sbuf.append("c.user_created as creator_id, c.date_created, c.date_modified, \n");
    sbuf.append("c.admin_note, \n");
    sbuf.append("p2.lname as creator_lname, p2.fname as creator_fname \n");

    sbuf.append("from person p, address d, account c, person p2 \n");
    sbuf.append("where p.person_id = d.person_id ");
    sbuf.append("and p.person_id = c.person_id ");
    // The (+) marks p2 as the optional side of an outer join, so an account whose user_created
    // names no person still returns a row, with the creator's names null.
    sbuf.append("and c.user_created = p2.person_id (+) \n");
    sbuf.append("and p.person_id = ? \n");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());

    ResultSet rset = pstmt.executeQuery();

    if (rset.next()) {

      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));

      Account account = new Account();
      person.setAccount(account);
      account.setStatus(rset.getString("STATUS"));
      account.setUsername(rset.getString("user_id"));
      account.setPassword(rset.getString("pwd"));
      account.setEncryptedPassword(rset.getString("enc_pwd"));
      account.setDateCreated(rset.getTimestamp("date_created"));
      account.setDateModified(rset.getTimestamp("date_modified"));
      account.setAdminNote(rset.getString("admin_note"));

      // A creator Person is attached even when creator_id is null, so account.getCreator() is
      // non-null after a successful lookup.
      Person creator = new Person(rset.getString("creator_id"));
      creator.setLastName(rset.getString("creator_lname"));
      creator.setFirstName(rset.getString("creator_fname"));
      account.setCreator(creator);

      Address address = new Address();
      person.setAddress(address);
      address.setEmail(rset.getString("EMAIL"));
      address.setEmail1(rset.getString("EMAIL1"));
      address.setPhone(rset.getString("PHONE"));
      address.setRole(rset.getString("role"));
      address.setNote(rset.getString("note"));
      address.setInstitution(rset.getString("INSTITUTION"));
    }
    rset.close();
    pstmt.close();

    return person;
  }

  /**
   * Maps a login user_id to its person_id; returns null when no account has that user_id.
   */
  public String getPersonId( Connection conn, String user_id ) throws SQLException {
    String query = "select person_id from account where user_id = ?";
    PreparedStatement pstmt = conn.prepareStatement(query);
    pstmt.setString(1, user_id);
    ResultSet rset = pstmt.executeQuery();

    String person_id = null;

    if (rset.next()) {
      person_id = rset.getString(1);
    }
    rset.close();
    pstmt.close();

    return person_id;
  }

  /**
   * Generates an unused person_id from the name. Last and first name are lower-cased, joined with
   * "_" and stripped of anything other than a-z and "_". The result is tried as is and then with
   * suffixes 1, 2, 3 and so on until no person row has that id. Example: "O'Neil", "Ann" becomes
   * "oneil_ann"; if that exists the next try is "oneil_ann1", then "oneil_ann2". Both names must
   * be non-null.
   */
  public String getPersonId( Connection conn, Person person ) throws SQLException {
    log.debug("pm.getPersonId");
    String query = "select lname from person where person_id = ?";
    PreparedStatement pstmt = conn.prepareStatement(query);
    boolean foundUnique = false;

    String baseName = person.getLastName().toLowerCase() + "_" + person.getFirstName().toLowerCase();

    Perl5Util util = new Perl5Util();
    // The Perl-style substitution deletes every character outside a-z and underscore, so digits,
    // spaces, hyphens, apostrophes and accented letters all vanish: last name "Lee" with first
    // name "Mary-Jo" gives "lee_maryjo".
    baseName = util.substitute("s/[^a-z_]//g", baseName);

    String name = baseName;
    int i = 0;

    // Each pass binds the candidate and stops at the first one the lookup does not find. i is 0 on
    // the first pass, so the unsuffixed name is tried first, and the same statement is reused with
    // only the parameter rebound.
    while (!foundUnique) {
      if (i == 0) {
        pstmt.setString(1, baseName);
      } else {
        name = baseName + i;
        pstmt.setString(1, name);
      }
      ResultSet rset = pstmt.executeQuery();

      if (!rset.next()) {
        foundUnique = true;
      }
      rset.close();

      ++i;
    }
    pstmt.close();

    log.debug("about to return name");
    return name;
  }

  /**
   * Creates a person: assigns a generated id when none is set, inserts the person row, then the
   * address row, and finally the account row through addAccount, which also records a history
   * entry. The person row goes first because the other two rows carry its id. A null middle
   * initial is stored as SQL NULL, and the person object is returned carrying its id.
   */
  public Person addPerson( Connection conn, Person person, Trace trace ) throws SQLException, IOException {
    log.debug("pm.addPerson");
    String person_id = "";

    if (Util.blank(person.getPersonId())) {
      person_id = getPersonId(conn, person);
      person.setPersonId(person_id);
    } else {
      person_id = person.getPersonId();
    }

    log.debug("person_id=" + person_id);

    StringBuffer sbuf = new StringBuffer();
    sbuf.append("insert into person \n");
    sbuf.append("(person_id, lname, fname, mi ) \n");
    sbuf.append("values \n");
    sbuf.append("( ?, ?, ?, ? ) \n");

    log.debug(sbuf);

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());
    pstmt.setString(2, person.getLastName());
    pstmt.setString(3, person.getFirstName());

    if (person.getMiddleInitial() != null) {
      pstmt.setString(4, person.getMiddleInitial());
    } else {
      pstmt.setNull(4, java.sql.Types.VARCHAR);
    }

    log.debug("about to executeUpdate");
    pstmt.executeUpdate();

    log.debug("about to close this pstmt");
    pstmt.close();

    // Address and account rows use the same person id; the trace supplies the host and acting
    // person recorded on both.
    addAddress(conn, person, person.getAddress(), trace);
    addAccount(conn, person, person.getAccount(), trace);

    log.debug("about to return person");
    return person;
  }

  /**
   * Changes only lname and fname for the person's id and returns true only when exactly one row
   * was updated, so an unknown id gives false.
   */
  public boolean updatePerson( Connection conn, Person person ) throws SQLException {
    log.debug("pm.updatePerson");

    StringBuffer sbuf = new StringBuffer();
    sbuf.append("update person \n");
    sbuf.append("set lname = ?, \n");
    sbuf.append("fname = ? \n");
    sbuf.append("where person_id = ?");

    log.debug(sbuf);

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());

    if (person == null) {
      log.debug("person is null");
    } else {
      log.debug("lname=");
      log.debug(person.getLastName());

      log.debug("fname=");
      log.debug(person.getFirstName());

      log.debug("id=");
      log.debug(person.getPersonId());
    }
    pstmt.setString(1, person.getLastName());
    pstmt.setString(2, person.getFirstName());
    pstmt.setString(3, person.getPersonId());

    log.debug("about to pstmt.executeUpdate");

    int numRows = pstmt.executeUpdate();

    log.debug("did pstmt.executeUpdate");
    pstmt.close();

    log.debug("about to return numRows");
    return (numRows == 1) ? true : false;
  }

  /**
   * Writes one account_change_history row describing a change about to be applied. It reads the
   * current account row for the "was" values. For user_id, pwd, status and admin_note it takes the
   * "is" value from the Account only when that column name is a key of eligibleFields (the map's
   * values are ignored); otherwise it repeats the "was" value. Each column is flagged "1" when was
   * and is differ. It must run before the account update or insert, because afterwards the "was"
   * values would already be the new ones.
   */
  public static void saveAccountChangeHistory(Connection conn, Person person, Account account, Map eligibleFields, Trace trace) throws SQLException {
    log.debug("pm.saveAccountChangeHistory");

    StringBuffer sbuf = new StringBuffer();
    
    sbuf.append("select person_id from account \n");
    sbuf.append("where person_id = ? \n");
    
    log.debug(sbuf);
    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());
    ResultSet rset = pstmt.executeQuery();
    // This first lookup decides only whether the account row exists yet; when it does not,
    // creation data is taken from the trace below rather than from the row.
    boolean newAccount = true;
    if (rset.next()) {
      newAccount = false;
    }
          
    log.debug("newAccount=" + newAccount);
    rset.close();
    pstmt.close();
    
    sbuf = new StringBuffer();
    sbuf.append("select user_id, pwd, status, admin_note, \n");
    sbuf.append("host_created, date_created, user_created \n");
    
    sbuf.append("from account \n");
    sbuf.append("where person_id = ? \n");

    log.debug(sbuf);

    pstmt = conn.prepareStatement(sbuf.toString());
    if (person == null) {
      log.debug("person is null");
    } else {
      log.debug("person_id=");
      log.debug(person.getPersonId());
    }
    pstmt.setString(1, person.getPersonId());

    rset = pstmt.executeQuery();

    String wasUserId = "";
    String wasPwd = "";
    String wasStatus = "";
    String wasAdminNote = "";
    
    String hostCreated = "";
    Date dateCreated = null;
    String userCreated = "";

    // With no account row the was values stay empty strings and dateCreated stays null, so a new
    // account's eligible fields are compared against empty strings.
    if (rset.next()) {
      wasUserId = Util.nvl(rset.getString("user_id"));
      wasPwd = Util.nvl(rset.getString("pwd"));
      wasStatus = Util.nvl(rset.getString("status"));
      wasAdminNote = Util.nvl(rset.getString("admin_note"));
      hostCreated = Util.nvl(rset.getString("host_created"));
      dateCreated = rset.getTimestamp("date_created");
      userCreated = Util.nvl(rset.getString("user_created"));
    }
    rset.close();
    pstmt.close();

    
    if (trace == null) {
      log.debug("trace is null");
    } else {
      log.debug("trace is not null");
      if (trace.getPerson() == null) {
        log.debug("trace.getPerson is null");
      } else {
        log.debug("trace.getPerson=");
        log.debug(trace.getPerson().getPersonId());
      }
    }

    // For a new account, the creation host, date and creator come from the trace, which must be
    // non-null here. For an existing account they are copied from the row, so every history row
    // repeats the account's original creation data.
    if (newAccount) {
    	hostCreated = trace.getHostName();
    	dateCreated = trace.getDate();
    	if (trace.getPerson() != null) {
    	  userCreated = trace.getPerson().getPersonId();
    	} else {
    	  userCreated = "";
    	}
    }
    
    String isUserId = "";
    String isPwd = "";
    String isStatus = "";
    String isAdminNote = "";
    
    log.debug("about to check eligibleFields");
    
    // Example: updateAccount passes keys user_id and pwd, so status and admin_note copy their was
    // values and are flagged "0" even if the Account object carries different ones.
    if (eligibleFields.containsKey("user_id")) {
      isUserId = Util.nvl(account.getUsername());
    } else {
    	isUserId = Util.nvl(wasUserId);
    }

    if (eligibleFields.containsKey("pwd")) {
      isPwd = Util.nvl(account.getPassword());
    } else {
    	isPwd = Util.nvl(wasPwd);
    }

    if (eligibleFields.containsKey("status")) {
      isStatus = Util.nvl(account.getStatus());
    } else {
      isStatus = Util.nvl(wasStatus);
    }

    if (eligibleFields.containsKey("admin_note")) {
      isAdminNote = Util.nvl(account.getAdminNote());
    } else {
      isAdminNote = Util.nvl(wasAdminNote);
    }
    log.debug("checked eligibleFields");
    
    // The four flags compare the strings exactly, so a change only in letter case counts as a
    // change.
    boolean userIdChg = !wasUserId.equals(isUserId);
    boolean pwdChg = !wasPwd.equals(isPwd);
    boolean statusChg = !wasStatus.equals(isStatus);
    boolean adminNoteChg = !wasAdminNote.equals(isAdminNote);

    String changeId = "";
    
    sbuf = new StringBuffer();
    // The change id comes from an Oracle sequence read through dual; if that query returned no
    // row, changeId would remain an empty string.
    sbuf.append("select account_change_hist_id_seq.nextval from dual \n");
    log.debug(sbuf);
    
    pstmt = conn.prepareStatement(sbuf.toString());
    rset = pstmt.executeQuery();
    if (rset.next()) {
    	changeId = rset.getString(1);
    }
    log.debug("changeId=");
    log.debug(changeId);
    rset.close();
    pstmt.close();
    
    sbuf = new StringBuffer();
    sbuf.append("insert into account_change_history");
    sbuf.append("(change_id, person_id, \n");
    sbuf.append("user_id_was, user_id_is, user_id_chg, \n");
    sbuf.append("pwd_was, pwd_is, pwd_chg, \n");
    sbuf.append("status_was, status_is, status_chg, \n");
    sbuf.append("admin_note_was, admin_note_is, admin_note_chg, \n");
    sbuf.append("host_created, date_created, user_created, \n");
    sbuf.append("host_addr_mod, host_ip_mod, session_id_mod, \n");
    sbuf.append("person_id_mod, change_date ) \n");

    sbuf.append("values \n");
    // There are 22 placeholders matching the 22 columns listed above, in order. Any column added
    // to one list must be added to the other and bound below at the same position.
    sbuf.append("( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, \n");
    sbuf.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, \n");
    sbuf.append(" ?, ? ) \n");

    log.debug(sbuf);

    pstmt = conn.prepareStatement(sbuf.toString());

    // pos is incremented before each bind. That gives change_id 1, person_id 2, the user_id triple
    // 3 to 5, pwd 6 to 8, status 9 to 11, admin_note 12 to 14 and creation data 15 to 17. The
    // trace host name, address and session take 18 to 20, person_id_mod 21 and change_date 22.
    int pos = 0;

    log.debug("pos=" + pos);
    ++pos;
    pstmt.setString(pos, changeId);
    log.debug("pos=" + pos);
    ++pos;
    pstmt.setString(pos, person.getPersonId());
 
    log.debug("pos=" + pos);
    ++pos;
    setStringParameter(pstmt, pos, wasUserId);
    ++pos;
    setStringParameter(pstmt, pos,isUserId);
    log.debug("pos=" + pos);
    ++pos;
    pstmt.setString(pos, (userIdChg) ? "1" : "0");
    
    log.debug("pos=" + pos);
    ++pos;
    setStringParameter(pstmt, pos, wasPwd);
    ++pos;
    setStringParameter(pstmt, pos, isPwd);
    ++pos;
    pstmt.setString(pos, (pwdChg) ? "1" : "0");

    ++pos;
    setStringParameter(pstmt, pos, wasStatus);
    ++pos;
    setStringParameter(pstmt, pos, isStatus);
    ++pos;
    pstmt.setString(pos, (statusChg) ? "1" : "0");

    ++pos;
    setStringParameter(pstmt, pos, wasAdminNote);
    ++pos;
    setStringParameter(pstmt, pos, isAdminNote);
    log.debug("pos=" + pos);
    ++pos;
    pstmt.setString(pos, (adminNoteChg) ? "1" : "0");

    ++pos;
    setStringParameter(pstmt, pos, hostCreated);

    log.debug("pos=" + pos);
    // A null creation date is stored as SQL NULL rather than converted, which happens when an
    // existing row has no date_created.
    if (dateCreated != null) {
      ++pos;
      pstmt.setTimestamp(pos, new java.sql.Timestamp(dateCreated.getTime()));
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.TIMESTAMP);
    }

    log.debug("pos=" + pos);
    ++pos;
    setStringParameter(pstmt, pos, userCreated);
    
    ++pos;
    setStringParameter(pstmt, pos, trace.getHostName());
    ++pos;
    setStringParameter(pstmt, pos, trace.getHostAddr());
    ++pos;
    setStringParameter(pstmt, pos, trace.getSessionId());
    
    log.debug("pos=" + pos);
    // person_id_mod records who made the change and is NULL when the trace has no person.
    // getPersonsWithTemporaryPasswords and getPersonsWithResetPasswords compare it with person_id
    // to find passwords set by someone else, and a NULL here never satisfies that != comparison.
    if (trace.getPerson() != null) {
      ++pos;
      setStringParameter(pstmt, pos, trace.getPerson().getPersonId());
    } else {
      ++pos;
      setStringParameter(pstmt, pos, null);
    }
    log.debug("pos=" + pos);
    ++pos;
    // change_date comes from the trace date, not the database clock, so the trace must carry a
    // date.
    pstmt.setTimestamp(pos, new java.sql.Timestamp(trace.getDate().getTime()));

    log.debug("about to pstmt.executeUpdate");

    pstmt.executeUpdate();
    log.debug("about to pstmt.close()");
    
    pstmt.close();
  }

  /**
   * True when this plain password appears for the person as either the old or the new value in any
   * history row, which includes the current password if its setting was recorded. It compares the
   * pwd_was and pwd_is columns, not the digest, and account.getPerson() must be set.
   */
  public boolean passwordInHistory(Connection conn, Account account) throws SQLException {
    log.debug("pm.passwordInHistory");

    StringBuffer sbuf = new StringBuffer();
    
    sbuf.append("select person_id \n");
    sbuf.append("from account_change_history \n");
    sbuf.append("where (pwd_was = ? or \n");
    sbuf.append("pwd_is = ?) \n");
    sbuf.append("and person_id = ? \n");
    
    log.debug(sbuf);
    
    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, account.getPassword());
    pstmt.setString(2, account.getPassword());
    pstmt.setString(3, account.getPerson().getPersonId());
    
    ResultSet rset = pstmt.executeQuery();
    boolean inHistory = rset.next();
    rset.close();
    pstmt.close();
    
    return inHistory;
  }
  
  /**
   * True when the person's account row currently holds this exact plain password in pwd.
   */
  public boolean isCurrentPassword(Connection conn, Account account) throws SQLException {
    log.debug("pm.passwordInHistory");

    StringBuffer sbuf = new StringBuffer();
    
    sbuf.append("select person_id \n");
    sbuf.append("from account \n");
    sbuf.append("where person_id = ? \n");
    sbuf.append("and pwd = ? \n");
    
    log.debug(sbuf);
    
    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, account.getPerson().getPersonId());
    pstmt.setString(2, account.getPassword());
    
    ResultSet rset = pstmt.executeQuery();
    boolean isCurrent = rset.next();
    rset.close();
    pstmt.close();
    
    return isCurrent;
  }
  
  
  
  /**
   * Records history with user_id and pwd eligible, then overwrites user_id, pwd, enc_pwd,
   * host_modified, user_modified and date_modified (database sysdate). Status and admin note are
   * left alone. trace.getPerson() must be non-null because its id becomes user_modified. Returns
   * true only when exactly one account row changed.
   */
  public boolean updateAccount( Connection conn, Person person, Account account, Trace trace ) throws SQLException, IOException {
    log.debug("pm.updatePerson");

    Map eligibleFields = new HashMap();
    eligibleFields.put("user_id", "1");
    eligibleFields.put("pwd", "1");
    
    saveAccountChangeHistory(conn, person, account, eligibleFields, trace);
    
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("update account \n");
    sbuf.append("set user_id = ?, \n");
    sbuf.append("pwd = ?, \n");
    sbuf.append("enc_pwd = ?, \n");
    sbuf.append("host_modified = ?, \n");
    sbuf.append("user_modified = ?, \n");
    sbuf.append("date_modified = sysdate \n");
    sbuf.append("where person_id = ?");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());

    int pos = 0;
    ++pos;
    pstmt.setString(pos, account.getUsername());
    ++pos;
    pstmt.setString(pos, account.getPassword());
    ++pos;
    // enc_pwd is derived here from the same password bound to pwd, so the two columns stay in step
    // for login checks that use either.
    pstmt.setString(pos, crypt(account.getPassword()));
    
    ++pos;
    pstmt.setString(pos,  trace.getHostName());
    ++pos;
    pstmt.setString(pos,  trace.getPerson().getPersonId());
    ++pos;
    pstmt.setString(pos, person.getPersonId());

    int numRows = pstmt.executeUpdate();

    pstmt.close();

    return (numRows == 1) ? true : false;
  }
  
  /**
   * Returns whole days since the person's most recent password change or, when history shows none,
   * since the account was created. It returns -1 for a null person or when neither date exists.
   * Days are counted between midnight-truncated dates, so a change at 23:59 read at 00:01 the next
   * day counts as 1.
   */
  public static int daysSinceAccountUpdate(Connection conn, Person person) throws SQLException {
    log.debug("pm.daysSinceAccountUpdate");
    
    if (person == null) {
      return -1;
    }
    
    StringBuffer sbuf = new StringBuffer();
    
    sbuf.append("select count(*) \n");
    sbuf.append("from account_change_history \n");
    sbuf.append("where pwd_chg = '1' \n");
    sbuf.append("and person_id = ? \n");
    log.debug(sbuf);
    
    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());
    
    ResultSet rset = pstmt.executeQuery();
    int numUpdates = 0;
    if (rset.next()) {
      numUpdates = rset.getInt(1);
    }
    rset.close();
    pstmt.close();
    
    log.debug("numUpdates=" + numUpdates);
    
    int daysSinceUpdate = -1;
    
    if (numUpdates > 0) {
    	sbuf = new StringBuffer();
    	// The minimum of (today minus change day) picks the latest change, since the newest change
    	// has the smallest difference; group by person_id yields at most one row.
    	sbuf.append("select min(trunc(sysdate, 'DD') - trunc(change_date, 'DD'))  \n");
    	sbuf.append("from account_change_history \n");
    	sbuf.append("where pwd_chg = '1' \n");
    	sbuf.append("and person_id = ? \n");
    	sbuf.append("group by person_id \n");
    	log.debug(sbuf);
    	
    	pstmt = conn.prepareStatement(sbuf.toString());
    	pstmt.setString(1, person.getPersonId());
    	rset = pstmt.executeQuery();
    	if (rset.next()) {
    		daysSinceUpdate = rset.getInt(1);
    	}
    	
    	rset.close();
    	pstmt.close();
    }
    // This branch is reached only when no password change was recorded. date_created is fetched
    // first because the day difference of a NULL date is NULL, and getInt reads SQL NULL as 0,
    // which would report 0 days instead of -1.
    if (numUpdates == 0) {
    	sbuf = new StringBuffer();
    	sbuf.append("select date_created \n");
    	sbuf.append("from account \n");
    	sbuf.append("where person_id = ? \n");
    	log.debug(sbuf);
    	pstmt = conn.prepareStatement(sbuf.toString());
    	pstmt.setString(1, person.getPersonId());
    	rset = pstmt.executeQuery();
    	Date createDate = null;
    	if (rset.next()) {
    		createDate = rset.getTimestamp("date_created");
    	}
    	rset.close();
    	pstmt.close();
    	
    	if (createDate != null) {
        sbuf = new StringBuffer();
        sbuf.append("select min(trunc(sysdate, 'DD') - trunc(date_created, 'DD'))  \n");
        sbuf.append("from account \n");
        sbuf.append("where person_id = ? \n");
        sbuf.append("group by person_id \n");
        log.debug(sbuf);
        
        pstmt = conn.prepareStatement(sbuf.toString());
        pstmt.setString(1, person.getPersonId());
        rset = pstmt.executeQuery();
        if (rset.next()) {
          daysSinceUpdate = rset.getInt(1);
        }
        rset.close();
        pstmt.close();
    	}
    }
    return daysSinceUpdate;
  }

  /**
   * Overwrites the person's address row: institution, both emails, phone, fax, the first three
   * address lines, country, postal code, street, city, state, role, note and host_modified, with
   * date_modified set to sysdate. line4, line5, url and user_modified are left unchanged.
   * address.getAddressLines() must return a non-null array of at least three entries, and trace
   * must be non-null. Returns true only when exactly one row changed.
   */
  public boolean updateAddress( Connection conn, Person person, Address address, Trace trace ) throws SQLException {
    log.debug("pm.updateAddress");

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("update address \n");
    sbuf.append("set \n");
    sbuf.append("institution = ?, \n");
    sbuf.append("email = ?, \n");
    sbuf.append("email1 = ?, \n");
    sbuf.append("phone = ?, \n");
    sbuf.append("fax = ?, \n");
    sbuf.append("line1 = ?, \n");
    sbuf.append("line2 = ?, \n");
    sbuf.append("line3 = ?, \n");
    sbuf.append("country = ?, \n");
    sbuf.append("zip_postalcode = ?, \n");
    sbuf.append("street = ?, \n");
    sbuf.append("city = ?, \n");
    sbuf.append("state_province = ?, \n");
    sbuf.append("role = ?, \n");
    sbuf.append("note = ?, \n");
    sbuf.append("host_modified = ?, \n");
    sbuf.append("date_modified = sysdate \n");
    sbuf.append("where person_id = ? ");

    log.debug(sbuf);

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());

    int pos = 0;

    ++pos;
    pstmt.setString(pos, address.getInstitution());
    ++pos;
    pstmt.setString(pos, address.getEmail());
    ++pos;
    pstmt.setString(pos, address.getEmail1());
    ++pos;
    pstmt.setString(pos, address.getPhone());

    if (address.getFax() != null) {
      ++pos;
      pstmt.setString(pos, address.getFax());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    // Entries 0 to 2 go to line1 to line3; a null entry is bound as SQL NULL, clearing that line.
    String[] addressLines = address.getAddressLines();

    if (addressLines[0] != null) {
      ++pos;
      pstmt.setString(pos, addressLines[0]);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (addressLines[1] != null) {
      ++pos;
      pstmt.setString(pos, addressLines[1]);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (addressLines[2] != null) {
      ++pos;
      pstmt.setString(pos, addressLines[2]);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getCountry() != null) {
      ++pos;
      pstmt.setString(pos, address.getCountry());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getZipPostalCode() != null) {
      ++pos;
      pstmt.setString(pos, address.getZipPostalCode());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getStreet() != null) {
      ++pos;
      pstmt.setString(pos, address.getStreet());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getCity() != null) {
      ++pos;
      pstmt.setString(pos, address.getCity());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getStateProvince() != null) {
      ++pos;
      pstmt.setString(pos, address.getStateProvince());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getRole() != null) {
      ++pos;
      pstmt.setString(pos, address.getRole());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }


    if (address.getNote() != null) {
      ++pos;
      pstmt.setString(pos, address.getNote());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }


    if (trace.getHostName() != null) {
      ++pos;
      pstmt.setString(pos, trace.getHostName());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    // The person id is the WHERE key at position 17; a null id binds NULL, which matches no row
    // and makes the method return false.
    if (person.getPersonId() != null) {
      ++pos;
      pstmt.setString(pos, person.getPersonId());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    int linesAffected = pstmt.executeUpdate();

    pstmt.close();

    log.debug("bottom pm.updateAddress");
    return (linesAffected == 1) ? true : false;
  }

  /**
   * Inserts the address row for a new person with 21 bound values: person id, contact fields, url,
   * five address lines, location fields, role, note, host and acting person. Both date columns get
   * sysdate. Null fields become SQL NULL. The trace must be non-null because its host name is read
   * directly, while its person may be absent, leaving user_modified NULL.
   */
  protected void addAddress( Connection conn, Person person, Address address, Trace trace ) throws SQLException {
    log.debug("pm.addAddress");

    StringBuffer sbuf = new StringBuffer();
    sbuf.append("insert into address \n");
    sbuf.append("(person_id, \n");
    sbuf.append("institution, email, email1, phone,  \n");
    sbuf.append("fax, url, line1,   \n");
    sbuf.append("line2, line3, line4,   \n");
    sbuf.append("line5, country, zip_postalcode,   \n");
    sbuf.append("street, city, state_province,  \n");
    sbuf.append("role, note, \n");
    sbuf.append("date_entered, date_modified,   \n");
    sbuf.append("host_modified, user_modified )\n");
    sbuf.append("values \n");
    sbuf.append("(?, ");
    sbuf.append("?, ?, ?, ?, ");
    sbuf.append("?, ?, ?, ");
    sbuf.append("?, ?, ?, ");
    sbuf.append("?, ?, ?, ");
    sbuf.append("?, ?, ?, ");
    sbuf.append("?, ?, ");
    sbuf.append("sysdate, sysdate, ");
    sbuf.append("?, ? )");

    log.debug(sbuf);

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());

    int pos = 0;
    // person id

    log.debug("personid");
    ++pos;
    pstmt.setString(pos, person.getPersonId());

    log.debug("inst");
    ++pos;
    pstmt.setString(pos, address.getInstitution());

    log.debug("email");

    if (address.getEmail() != null) {
      ++pos;
      pstmt.setString(pos, address.getEmail());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    log.debug("email1");

    if (address.getEmail1() != null) {
      ++pos;
      pstmt.setString(pos, address.getEmail1());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    log.debug("phone");

    if (address.getPhone() != null) {
      ++pos;
      pstmt.setString(pos, address.getPhone());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    log.debug("fax");

    if (address.getFax() != null) {
      ++pos;
      pstmt.setString(pos, address.getFax());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getURL() != null) {
      ++pos;
      pstmt.setString(pos, address.getURL());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    log.debug("address lines");

    String[] addressLines = address.getAddressLines();

    // A missing line array is replaced by five nulls so all five line columns are bound. A
    // non-null array must have at least five entries, or the indexing below throws
    // ArrayIndexOutOfBoundsException.
    if (addressLines == null) {
      addressLines = new String[5];
    }
    if (addressLines[0] != null) {
      ++pos;
      pstmt.setString(pos, addressLines[0]);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (addressLines[1] != null) {
      ++pos;
      pstmt.setString(pos, addressLines[1]);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (addressLines[2] != null) {
      ++pos;
      pstmt.setString(pos, addressLines[2]);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (addressLines[3] != null) {
      ++pos;
      pstmt.setString(pos, addressLines[3]);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (addressLines[4] != null) {
      ++pos;
      pstmt.setString(pos, addressLines[4]);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getCountry() != null) {
      ++pos;
      pstmt.setString(pos, address.getCountry());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getZipPostalCode() != null) {
      ++pos;
      pstmt.setString(pos, address.getZipPostalCode());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getStreet() != null) {
      ++pos;
      pstmt.setString(pos, address.getStreet());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getCity() != null) {
      ++pos;
      pstmt.setString(pos, address.getCity());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getStateProvince() != null) {
      ++pos;
      pstmt.setString(pos, address.getStateProvince());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getRole() != null) {
      ++pos;
      pstmt.setString(pos, address.getRole());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (address.getNote() != null) {
      ++pos;
      pstmt.setString(pos, address.getNote());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }


    if (trace.getHostName() != null) {
      ++pos;
      pstmt.setString(pos, trace.getHostName());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    String personID = null;

    log.debug("trace");
    if ((trace != null) && (trace.getPerson() != null)) {
      personID = trace.getPerson().getPersonId();
    }

    if (personID != null) {
      ++pos;
      pstmt.setString(pos, personID);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    log.debug("about to executeUpdate");
    pstmt.executeUpdate();

    log.debug("about to pstmt.close");
    pstmt.close();

    log.debug("bottom pm.addAddress");
  }

  /**
   * Returns exactly encrypt's Base64 digest; updateAccount and addAccount call it to fill enc_pwd.
   */
  public static String crypt(String plainString) throws IOException {
    return encrypt(plainString);
  }

  /**
   * Wraps the Bouncy Castle Base64 decoder; cipherProcessDecode uses it to undo the encoding
   * applied by cipherProcessEncode.
   */
  public static byte[] base64Decode( String encodedString ) throws IOException {
    return Base64.decode(encodedString);
  }

  /**
   * Reverses cipherProcessEncode. It Base64-decodes the text, runs it through an HC-128 stream
   * cipher keyed with the given bytes in 2048-byte chunks, and builds a String from the result
   * with the platform default charset. A stream cipher keeps length, so n input bytes give n
   * output bytes. HC-128 takes a 128-bit key, so key must be 16 bytes.
   */
  public static String cipherProcessDecode( byte[] key, String text) throws Exception {
    StreamCipher streamCipher = new HC128Engine();

    CipherParameters cipherParams = new KeyParameter(key);
    boolean encrypt = false;
    streamCipher.init(encrypt, cipherParams);

    InputStream is = new ByteArrayInputStream(base64Decode(text));

    byte[] inBuf = new byte[2048];
    int bytesRead = 0;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    OutputStream os = baos;
    byte[] outBuf = new byte[inBuf.length];

    // read returns -1 at the end and the loop stops. Each chunk is processed into outBuf at offset
    // 0 and only bytesRead bytes are copied out, so a short final chunk needs no padding.
    while ((bytesRead = is.read(inBuf)) > 0) {
      streamCipher.processBytes(inBuf, 0, bytesRead, outBuf, 0);
      os.write(outBuf, 0, bytesRead);
    }

    // reset returns the engine to its freshly keyed state; each call builds its own engine in any
    // case, so calls share no cipher state.
    streamCipher.reset();

    return new String(baos.toByteArray());
  }

  /**
   * Encodes text as UTF-8, combines it with the HC-128 keystream for the key in 2048-byte chunks
   * and returns the cipher bytes as Base64; cipherProcessDecode with the same key reverses it.
   */
  public static String cipherProcessEncode( byte[] key, String text) throws Exception {
    StreamCipher streamCipher = new HC128Engine();

    CipherParameters cipherParams = new KeyParameter(key);
    boolean encrypt = true;
    streamCipher.init(encrypt, cipherParams);

    InputStream is = new ByteArrayInputStream(text.getBytes("UTF8"));

    byte[] inBuf = new byte[2048];
    int bytesRead = 0;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    OutputStream os = baos;
    byte[] outBuf = new byte[inBuf.length];

    while ((bytesRead = is.read(inBuf)) > 0) {
      streamCipher.processBytes(inBuf, 0, bytesRead, outBuf, 0);
      os.write(outBuf, 0, bytesRead);
    }

    streamCipher.reset();

    return base64Encode(baos.toByteArray());
  }

  /**
   * Produces the enc_pwd form of a password: SHA-1 over the UTF-8 bytes, Base64-encoded. The
   * 20-byte digest encodes to 28 characters ending in one '='. The same input gives the same
   * output every time, which lets queries match enc_pwd by equality. The two checked exceptions
   * are rethrown as IOException, and a null argument throws NullPointerException.
   */
  public static String encrypt( String plaintext ) throws IOException {
    MessageDigest md = null;

    try {
      md = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e.getMessage());
    }

    try {
      md.update(plaintext.getBytes("UTF8")); 
    } catch (UnsupportedEncodingException e) {
      throw new IOException(e.getMessage());
    }

    String hash = base64Encode(md.digest());

    return hash;
  }

  /**
   * Bouncy Castle returns the Base64 text as ASCII bytes, which this turns into a String.
   */
  public static String base64Encode(byte[] byteAr) {
    return new String(Base64.encode(byteAr));
  }

  /**
   * Recomputes enc_pwd from pwd for every account. It collects all pwd values first and closes
   * that result set, then runs one update per value keyed on pwd. Accounts sharing a password are
   * updated together, and the shared value is processed once per account holding it, repeating the
   * same write. Every pwd must be non-null, since encrypt throws on null.
   */
  protected static void updateAllEncryptedPasswords(Connection conn) throws SQLException, IOException {
    StringBuilder sb = new StringBuilder();

    sb.append("select pwd from account \n");

    Statement stmt = conn.createStatement();

    ResultSet rset = stmt.executeQuery(sb.toString());

    List<String> pwds = new ArrayList();

    while (rset.next()) {
      pwds.add(rset.getString(1));
    }
    rset.close();
    stmt.close();

    sb = new StringBuilder();
    sb.append("update account \n");
    sb.append("set enc_pwd = ? \n");
    sb.append("where pwd = ? \n");

    PreparedStatement pstmt = conn.prepareStatement(sb.toString());

    for (String pwd : pwds) {

      pstmt.setString(1, PersistenceManager.encrypt(pwd));
      pstmt.setString(2, pwd);
      pstmt.executeUpdate();
    }

    pstmt.close();
  }

  /**
   * Inserts the account row for a person. History is written first with user_id, pwd and status
   * eligible, then the insert binds nine values and sets sysdate for the creation and modification
   * dates. A blank status becomes "APPLY" on both the row and the Account object. That default is
   * set after saveAccountChangeHistory has run, so the history row keeps the status as passed in.
   */
  protected void addAccount( Connection conn, Person person, Account account, Trace trace ) throws SQLException, IOException {
    log.debug("pm.addAccount");


    Map eligibleFields = new HashMap();
    eligibleFields.put("user_id", "1");
    eligibleFields.put("pwd", "1");
    eligibleFields.put("status", "1");
    
    // saveAccountChangeHistory finds no account row yet, so it records a new account and takes its
    // creation data from the trace.
    saveAccountChangeHistory(conn, person, account, eligibleFields, trace);

    StringBuffer sbuf = new StringBuffer();
    sbuf.append("insert into account \n");
    sbuf.append("(person_id, \n");
    sbuf.append("user_id, pwd, host_created,  \n");
    sbuf.append("status, \n");
    sbuf.append("date_created, date_modified,  \n");
    sbuf.append("host_modified, user_created, user_modified, \n");
    sbuf.append("enc_pwd )\n");
    sbuf.append("values \n");
    sbuf.append("(?, ");
    sbuf.append("?, ?, ?, ");
    sbuf.append("?, \n");
    sbuf.append("sysdate, sysdate, ");
    sbuf.append("?, ?, ?, \n");
    sbuf.append("? )");

    log.debug(sbuf);

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    int pos = 0;
    ++pos;
    pstmt.setString(pos, person.getPersonId());
    ++pos;
    pstmt.setString(pos, account.getUserId());
    ++pos;
    pstmt.setString(pos, account.getPassword());

    // host_created and host_modified both get the trace's host name, and both become NULL when it
    // is absent.
    if ((trace != null) && (trace.getHostName() != null)) {
      ++pos;
      pstmt.setString(pos, trace.getHostName());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    if (Util.blank(account.getStatus())) {
      account.setStatus("APPLY");
    }
    ++pos;
    pstmt.setString(pos, account.getStatus());

    if ((trace != null) && (trace.getHostName() != null)) {
      ++pos;
      pstmt.setString(pos, trace.getHostName());
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }


    String personID = null;

    if ((trace != null) && (trace.getPerson() != null)) {
      personID = trace.getPerson().getPersonId();
    }

    if (personID != null) {
      ++pos;
      pstmt.setString(pos, personID);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }

    // The acting person's id fills both user_created and user_modified.
    if (personID != null) {
      ++pos;
      pstmt.setString(pos, personID);
    } else {
      ++pos;
      pstmt.setNull(pos, java.sql.Types.VARCHAR);
    }
    
    ++pos;
    // enc_pwd is the digest of the same password stored in pwd.
    pstmt.setString(pos, crypt(account.getPassword()));
    
    pstmt.executeUpdate();

    pstmt.close();

    log.debug("bottom of addAccount");
  }

  /**
   * Checks a username against a value already in encrypt's output form, compared to enc_pwd;
   * account status is not checked.
   */
  public boolean isValidAccount(Connection conn, String username, String encryptedPassword) throws SQLException {
    boolean isValid = false;

    String query = "select user_id from account  where user_id = ? and enc_pwd = ?";

    PreparedStatement pstmt = null;

    pstmt = conn.prepareStatement(query);
    pstmt.setString(1, username);
    pstmt.setString(2, encryptedPassword);
    ResultSet rset = pstmt.executeQuery();

    isValid = rset.next();

    rset.close();
    pstmt.close();

    return isValid;
  }


  /**
   * Checks the plain password column pwd. A null user id or password returns false without a
   * query, and account status is not checked.
   */
  public boolean isValidAccount(Connection conn, Account account) throws SQLException {
    log.debug("pm.isValidAccount  user_id=" + account.getUserId());

    if ((account.getUserId() == null) || (account.getPassword() == null)) {
      return false;
    }
    boolean isValid = false;

    String query = "select user_id from account  where user_id = ? and pwd= ?";

    PreparedStatement pstmt = null;

    pstmt = conn.prepareStatement(query);
    pstmt.setString(1, account.getUserId());
    pstmt.setString(2, account.getPassword());
    ResultSet rset = pstmt.executeQuery();

    isValid = rset.next();

    rset.close();
    pstmt.close();

    return isValid;
  }

  /**
   * True when an account has the user id, and a blank id gives false. A SQLException is printed to
   * standard error and yields false.
   */
  public boolean exists(Connection conn, Account account) {
    log.debug("pm.exists  user_id=" + account.getUserId());

    if ((account == null) || StringUtil.blank(account.getUserId())) {
      return false;
    }

    boolean exists = false;

    try {
      String query = "select user_id from account  where user_id = ?";

      PreparedStatement pstmt = conn.prepareStatement(query);
      pstmt.setString(1, account.getUserId());

      ResultSet rset = pstmt.executeQuery();

      exists = rset.next();

      rset.close();
      pstmt.close();
    } catch (SQLException e) {
      System.err.println(e);
    }

    return exists;
  }


  /**
   * Performs the same user_id lookup as exists, without the blank-id check.
   */
  public boolean existsx( Connection conn, Account account ) {
    log.debug("pm.exists  user_id=" + account.getUserId());

    boolean exists = true;

    try {
      String query = "select user_id from account  where user_id = ?";

      PreparedStatement stmt = conn.prepareStatement(query);
      stmt.setString(1, account.getUserId());

      ResultSet rset = stmt.executeQuery();

      exists = rset.next();

      rset.close();
      stmt.close();
    } catch (SQLException e) {
      System.err.println(e);
    }

    return exists;
  }

  /**
   * Reads every account's user id and both password columns. It returns null, not an empty array,
   * when the table is empty, which writePasswordFile checks for.
   */
  public Account[] getAccounts(Connection conn) throws SQLException {

    StringBuffer sbuf = new StringBuffer();
    sbuf.append("select user_id, pwd, enc_pwd \n");
    sbuf.append("from account ");

    Statement stmt = conn.createStatement();
    ResultSet rset = stmt.executeQuery(sbuf.toString());

    Vector resultVect = new Vector();

    while (rset.next()) {

      Account account = new Account();

      account.setUserId(rset.getString("USER_ID"));
      account.setPassword(rset.getString("PWD"));
      account.setEncryptedPassword(rset.getString("ENC_PWD"));

      resultVect.addElement(account);
    }
    rset.close();
    stmt.close();

    Account[] accounts = null;

    if ((resultVect != null) && (resultVect.size() > 0)) {
      accounts = new Account[resultVect.size()];
      resultVect.copyInto(accounts);
    }

    return accounts;
  }

  /**
   * A username change is valid when no account belonging to a different person already uses it.
   * The person's own row is excluded by person_id != ?, so keeping one's current name passes.
   * Example: person p1 asking for "jdoe" fails if p2 holds "jdoe" and passes if only p1 does.
   * account.getPerson() must be non-null.
   */
  public boolean isValidUsernameUpdate(Connection conn, Account account) throws SQLException {
    log.debug("pm.isValidUsernameUpdate");

    String username = Util.nvl(account.getUsername());
    String personId = Util.nvl(account.getPerson().getPersonId());
    boolean isValid = false;

    log.debug("username=");
    log.debug(username);

    log.debug("personId=");
    log.debug(personId);

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select user_id \n");
    sbuf.append("from account \n");
    sbuf.append("where person_id != ? \n");
    sbuf.append("and user_id = ? \n");
    log.debug(sbuf);


    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, personId);
    pstmt.setString(2, username);

    ResultSet rset = pstmt.executeQuery();

    if (rset.next()) {
      isValid = false;
    } else {
      isValid = true;
    }

    rset.close();
    pstmt.close();

    return isValid;
  }

  /**
   * Returns one map per person holding person_id, names, institution, country, email, status and
   * date_created, plus a "groups" map from each group name to "1" or "0". The query pivots
   * memberships: the outer join yields one row per membership, each group column is "1" on the row
   * naming that group and "0" otherwise, and max per person keeps "1" if any row matched. Example
   * with groups a, b, c and a person in a and b: a and b are "1", c is "0".
   */
  public List<Map<String, Object>> getUserAccessGroupMatrix(Connection conn) throws SQLException {
    String[] groups = getGroupNames(conn);
    if (groups == null) {
      groups = new String[0];
    }

    String[] selection = new String[]{
      "p.person_id",
      "max(lname) lname",
      "max(fname) fname",
      "max(institution) institution",
      "max(country) country",
      "max(email) email",
      "max(status) status",
      "max(date_created) date_created"
    };
    String[] colNames = new String[]{
      "person_id",
      "lname",
      "fname",
      "institution",
      "country",
      "email",
      "status",
      "date_created",
    };

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select ");
    // Despite its name, this is the index of the last entry. A comma follows every entry before
    // it, giving "p.person_id, max(lname) lname, ..., max(date_created) date_created".
    int nextToLast = selection.length - 1;

    for (int i = 0; i < selection.length; ++i) {
      sbuf.append(selection[i]);
      if (i < nextToLast) {
        sbuf.append(", ");
      }
    }
    sbuf.append(" ");

    for (int i = 0; i < groups.length; ++i) {
      sbuf.append(", ");
      sbuf.append("max( ");
      // H2 gets casewhen(condition, a, b) and other databases get the Oracle decode(expr, match,
      // a, b); both yield '1' when group_name equals the group. Group names are written into the
      // SQL text as literals and as quoted column aliases, and rows are later read back by the
      // same names.
      if (getDatabaseVendor(conn).equals("h2")) {
        sbuf.append("casewhen(group_name" + " = '");
        sbuf.append(groups[i]);
        sbuf.append("', '1', '0') \n");
      } else {
        sbuf.append("decode(group_name" + ", '");
        sbuf.append(groups[i]);
        sbuf.append("', '1', '0') \n");
      }

      sbuf.append(")");
      sbuf.append(" as ");
      sbuf.append("\"");
      sbuf.append(groups[i]);
      sbuf.append("\"");
      sbuf.append(" \n");
    }
    sbuf.append("from ");
    sbuf.append("account c, address d, person p, access_group_person l \n");
    // Each (+) makes the address, account and membership side optional, so persons without an
    // address, an account or any group still appear, with those columns null and every group "0".
    sbuf.append("where p.person_id = d.person_id (+)\n");
    sbuf.append("and p.person_id = c.person_id (+)\n");
    sbuf.append("and p.person_id = l.person_id (+) \n");
    sbuf.append("group by p.person_id \n");
    sbuf.append("order by lname, fname ");

    log.debug(sbuf);

    Statement stmt = conn.createStatement();
    ResultSet rset = stmt.executeQuery(sbuf.toString());

    List<Map<String, Object>> list = new ArrayList();


    while (rset.next()) {

      Map<String, Object> map = new HashMap();
      for (String colName : colNames) {
        // Column names containing "date" are read as timestamps; here that is only date_created.
        if (colName.indexOf("date") >= 0) {
          map.put(colName, rset.getTimestamp(colName));
        } else {
          map.put(colName, rset.getString(colName));
        }

      }
      Map<String, String> groupMembership = new HashMap();
      for (String group : groups) {
        String membership = rset.getString(group);
        groupMembership.put(group, membership);
      }
      map.put("groups", groupMembership);

      list.add(map);
    }
    rset.close();
    stmt.close();

    return list;
  }

  /**
   * Runs the same pivot query without date_created and returns a list of String arrays. The first
   * array is a header holding the seven column names followed by the group names. Each later array
   * holds one person's values in that same order, with group columns as "1" or "0".
   */
  public List getUserAccessGroupMatrixOrig(Connection conn) throws SQLException {
    String[] groups = getGroupNames(conn);

    String[] selection = new String[]{
      "p.person_id",
      "max(lname) lname",
      "max(fname) fname",
      "max(institution) institution",
      "max(country) country",
      "max(email) email",
      "max(status) status"
    };
    String[] colNames = new String[]{
      "person_id",
      "lname",
      "fname",
      "institution",
      "country",
      "email",
      "status"
    };

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select ");
    int nextToLast = selection.length - 1;

    for (int i = 0; i < selection.length; ++i) {
      sbuf.append(selection[i]);
      if (i < nextToLast) {
        sbuf.append(", ");
      }
    }
    sbuf.append(" ");

    for (int i = 0; i < groups.length; ++i) {
      sbuf.append(", ");
      sbuf.append("max( ");
      if (getDatabaseVendor(conn).equals("h2")) {
        sbuf.append("casewhen(group_name" + " = '");
        sbuf.append(groups[i]);
        sbuf.append("', '1', '0') \n");
      } else {
        sbuf.append("decode(group_name" + ", '");
        sbuf.append(groups[i]);
        sbuf.append("', '1', '0') \n");
      }

      sbuf.append(")");
      sbuf.append(" as ");
      sbuf.append("\"");
      sbuf.append(groups[i]);
      sbuf.append("\"");
      sbuf.append(" \n");
    }
    sbuf.append("from ");
    sbuf.append("account c, address d, person p, access_group_person l \n");
    sbuf.append("where p.person_id = d.person_id (+)\n");
    sbuf.append("and p.person_id = c.person_id (+)\n");
    sbuf.append("and p.person_id = l.person_id (+) \n");
    sbuf.append("group by p.person_id \n");
    sbuf.append("order by lname, fname ");

    log.debug(sbuf);

    Statement stmt = conn.createStatement();
    ResultSet rset = stmt.executeQuery(sbuf.toString());

    List list = new ArrayList();


    // Each record has room for the seven fixed columns plus one slot per group; with three groups
    // it has ten slots, with fixed values at 0 to 6 and groups at 7 to 9.
    int recSize = selection.length + groups.length;
    String[] rec = null;

    rec = new String[recSize];

    for (int i = 0; i < colNames.length; ++i) {
      rec[i] = colNames[i];
    }

    int i = 0;
    int j = colNames.length;

    while (i < groups.length) {
      rec[j] = groups[i];
      ++i;
      ++j;
    }
    list.add(rec);

    while (rset.next()) {
      rec = new String[recSize];
      for (i = 0; i < colNames.length; ++i) {
        rec[i] = rset.getString(colNames[i]);
      }
      i = 0;
      j = colNames.length;
      while (i < groups.length) {
        rec[j] = rset.getString(groups[i]);
        ++i;
        ++j;
      }

      list.add(rec);
    }
    rset.close();
    stmt.close();

    return list;
  }
  
  
  /**
   * Lists persons whose status is not DELETE, DENY, APPLY or SUSPEND, ordered by the sort columns.
   * sort is a comma-separated list of column names. Column names cannot be bound as parameters, so
   * each is checked case-insensitively against a fixed set, and any unknown one throws
   * IllegalArgumentException before SQL is built. Example: "lname,fname" gives "order by
   * lower(lname), lower(fname)"; "lname,salary" throws.
   */
  public Person[] getPeople(Connection conn, String sort) throws SQLException {
    log.debug("getPeople");
    
    if (sort == null) {
      sort = "";
    } 
    
    List<String> sorts = StringUtil.split(sort, ",");
    if (sorts == null) {
      sorts = new ArrayList<String>();
    }
    log.debug("sorts.size=" + sorts.size());
    
    String[] validSortComponents = {"person_id", "lname", "fname", "status", "institution", "email", "email1", "phone", "note", "role"};
    Set<String> validSorts = new HashSet<String>();
    
    validSorts.addAll(Arrays.asList(validSortComponents));
    
    // reject the request if any sort column is not an allowed one
    boolean allValid = true;
    // Every component is checked, and the flag stays false once any one fails, so the position of
    // a bad component does not matter.
    for (String sortComponent : sorts) {
      if (!validSorts.contains(sortComponent.toLowerCase())) {
        allValid = false;
      }
    }
    log.debug("allValid=" + allValid);
    if (!allValid) {
      throw new IllegalArgumentException("Invalid sort parameter");
    }
    
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select p.person_id, lname, fname, \n");
    sbuf.append("status, institution, email, \n");
    sbuf.append("email1, phone, note, role \n");
    sbuf.append("from ");
    sbuf.append("account c, address d, person p \n");
    sbuf.append("where p.person_id = d.person_id \n");
    sbuf.append("and p.person_id = c.person_id \n");
    sbuf.append("and c.status not in ('DELETE', 'DENY', 'APPLY', 'SUSPEND') \n");
    
    if (sorts.size()> 0) {
      sbuf.append("order by ");
      Iterator<String> iter = sorts.iterator();
      while (iter.hasNext()) {
        sbuf.append(" ");
        // Each accepted name is wrapped in lower(), so sorting is case-insensitive. The name is
        // appended as the caller spelled it, so "LNAME" passes the check and is used as
        // lower(LNAME).
        sbuf.append("lower(" + iter.next() + ")");
        if (iter.hasNext()) {
          sbuf.append(",");
        }
      }
    }
    
    log.debug(sbuf.toString());

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    ResultSet rset = pstmt.executeQuery();

    List list = new ArrayList();
    
    
    while (rset.next()) {
      Person person = new Person();
      Account account = new Account();
      Address address = new Address();

      person.setAccount(account);
      person.setAddress(address);

      account.setStatus(rset.getString("STATUS"));
      address.setEmail(rset.getString("EMAIL"));
      address.setEmail1(rset.getString("email1"));
      address.setPhone(rset.getString("phone"));
      address.setInstitution(rset.getString("INSTITUTION"));
      address.setRole(rset.getString("role"));
      address.setNote(rset.getString("note"));

      person.setPersonId(rset.getString("PERSON_ID"));
      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));

      list.add(person);
    }
    rset.close();
    pstmt.close();

    return (Person[]) list.toArray(new Person[0]);
  }

  /**
   * Runs the same query as getPeople, but sort is appended after "order by" as given, with no
   * lower() wrapping; sort must be a non-empty ORDER BY list.
   */
  public Person[] getPeoplex(Connection conn,  String sort) throws SQLException {
    log.debug("getPeople");

    StringBuffer sbuf = new StringBuffer();


    sbuf.append("select p.person_id, lname, fname, \n");
    sbuf.append("status, institution, email, \n");
    sbuf.append("email1, phone, note, role \n");
    sbuf.append("from ");
    sbuf.append("account c, address d, person p \n");
    sbuf.append("where p.person_id = d.person_id \n");
    sbuf.append("and p.person_id = c.person_id \n");
    sbuf.append("and c.status not in ('DELETE', 'DENY', 'APPLY', 'SUSPEND') \n");
    sbuf.append("order by ");
    sbuf.append(sort);

    Statement stmt = conn.createStatement();
    ResultSet rset = stmt.executeQuery(sbuf.toString());

    List list = new ArrayList();


    while (rset.next()) {
      Person person = new Person();
      Account account = new Account();
      Address address = new Address();

      person.setAccount(account);
      person.setAddress(address);

      account.setStatus(rset.getString("STATUS"));
      address.setEmail(rset.getString("EMAIL"));
      address.setEmail1(rset.getString("email1"));
      address.setPhone(rset.getString("phone"));
      address.setInstitution(rset.getString("INSTITUTION"));
      address.setRole(rset.getString("role"));
      address.setNote(rset.getString("note"));

      person.setPersonId(rset.getString("PERSON_ID"));
      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));

      list.add(person);
    }
    rset.close();
    stmt.close();

    return (Person[]) list.toArray(new Person[0]);
  }

  /**
   * Lists every person with both an account and an address, whatever the status, sorted by last
   * name, and returns null when there are none. The join links account to address directly, then
   * person to account.
   */
  public Person[] getUsers(Connection conn) throws SQLException {
    log.debug("getUsers");
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select p.person_id, lname, fname, \n");
    sbuf.append("user_id, status, institution, email, \n");
    sbuf.append("email1, phone \n");
    sbuf.append("from ");
    sbuf.append("account c, address d, person p \n");
    sbuf.append("where c.person_id = d.person_id \n");
    sbuf.append("and p.person_id = c.person_id \n");
    sbuf.append("order by p.lname");

    Statement stmt = conn.createStatement();
    ResultSet rset = stmt.executeQuery(sbuf.toString());

    Vector resultVect = new Vector();

    while (rset.next()) {
      Person person = new Person();
      Account account = new Account();
      Address address = new Address();
      person.setAccount(account);
      person.setAddress(address);

      account.setUserId(rset.getString("USER_ID"));
      account.setStatus(rset.getString("STATUS"));

      address.setEmail(rset.getString("EMAIL"));
      address.setEmail1(rset.getString("email1"));
      address.setPhone(rset.getString("phone"));
      address.setInstitution(rset.getString("INSTITUTION"));

      person.setPersonId(rset.getString("PERSON_ID"));
      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));

      resultVect.addElement(person);
    }
    rset.close();
    stmt.close();

    Person[] users = null;

    if ((resultVect != null) && (resultVect.size() > 0)) {
      users = new Person[resultVect.size()];
      resultVect.copyInto(users);
    }

    return users;
  }

  /**
   * Lists accounts with status APPLY, with creation date, email and institution, and returns null
   * when there are none.
   */
  public Person[] getApplicants(Connection conn) throws SQLException {
    log.debug("getApplicants");

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select p.person_id, lname, fname, \n");
    sbuf.append("user_id, status, institution, email, \n");
    sbuf.append("c.date_created \n");
    sbuf.append("from ");
    sbuf.append("account c, address d, person p \n");
    sbuf.append("where c.person_id = d.person_id \n");
    sbuf.append("and p.person_id = c.person_id \n");
    sbuf.append("and status='APPLY' \n");
    sbuf.append("order by p.lname");

    Statement stmt = conn.createStatement();
    ResultSet rset = stmt.executeQuery(sbuf.toString());

    Vector resultVect = new Vector();

    while (rset.next()) {
      Person person = new Person();
      Account account = new Account();
      Address address = new Address();
      person.setAccount(account);
      person.setAddress(address);

      account.setUserId(rset.getString("USER_ID"));
      account.setStatus(rset.getString("STATUS"));
      account.setDateCreated(rset.getTimestamp("date_created"));

      address.setEmail(rset.getString("EMAIL"));
      address.setInstitution(rset.getString("INSTITUTION"));

      person.setPersonId(rset.getString("PERSON_ID"));
      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));

      resultVect.addElement(person);
    }
    rset.close();
    stmt.close();

    Person[] applicants = null;

    if ((resultVect != null) && (resultVect.size() > 0)) {
      applicants = new Person[resultVect.size()];
      resultVect.copyInto(applicants);
    }

    return applicants;
  }

  /**
   * Reads the person's address into a new Address; with no row the Address is returned empty,
   * never null. Only line1 to line3 are read, as a three-entry array.
   */
  public static Address getAddress( Connection conn, Person person ) throws SQLException {
    log.debug("pm.getAddress");

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select institution, email, email1, \n");
    sbuf.append("phone, fax, role, note, \n");
    sbuf.append("line1, line2, line3, \n");
    sbuf.append("country, zip_postalcode, \n");
    sbuf.append("street, city, \n");
    sbuf.append("state_province \n");
    sbuf.append("from address \n");
    sbuf.append("where person_id = ? ");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());

    ResultSet rset = pstmt.executeQuery();

    Address address = new Address();


    String[] addressLines = null;

    if (rset.next()) {
      address.setInstitution(rset.getString("INSTITUTION"));
      address.setEmail(rset.getString("EMAIL"));
      address.setEmail1(rset.getString("EMAIL1"));
      address.setPhone(rset.getString("PHONE"));
      address.setFax(rset.getString("FAX"));
      address.setRole(rset.getString("role"));
      address.setNote(rset.getString("note"));

      addressLines = new String[3];

      addressLines[0] = rset.getString("LINE1");
      addressLines[1] = rset.getString("LINE2");
      addressLines[2] = rset.getString("LINE3");

      // If setAddressLines throws, the exception is logged and the remaining fields below are
      // still filled.
      try {
        address.setAddressLines(addressLines);
      } catch (TooManyAddressLinesException e) {
        log.debug(e);
      }

      address.setCountry(rset.getString("COUNTRY"));
      address.setZipPostalCode(rset.getString("ZIP_POSTALCODE"));
      address.setStreet(rset.getString("STREET"));
      address.setCity(rset.getString("CITY"));
      address.setStateProvince(rset.getString("STATE_PROVINCE"));
    }
    rset.close();
    pstmt.close();


    log.debug("about to return address");
    return address;
  }

  /**
   * Reads only the user id and both password columns, not the status, which is why setUserStatus
   * puts the status back after calling this. An unknown person gives an Account with null fields.
   */
  protected Account getAccount( Connection conn, Person person ) throws SQLException {
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select user_id, pwd, enc_pwd from account \n");
    sbuf.append("where person_id = ? ");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());

    ResultSet rset = pstmt.executeQuery();

    Account account = new Account();

    if (rset.next()) {
      account.setUserId(rset.getString(1));
      account.setPassword(rset.getString(2));
      account.setEncryptedPassword(rset.getString(3));
    }

    rset.close();
    pstmt.close();

    return account;
  }

  public void setPasswordFilename( String passwordFilename ) {
    this.passwordFilename = passwordFilename;
  }

  public String getPasswordFilename() {
    return passwordFilename;
  }

  public void setGroupFilename( String groupFilename ) {
    this.groupFilename = groupFilename;
  }

  public String getGroupFilename() {
    return groupFilename;
  }

  /**
   * Overwrites the password file with one "userid:enc_pwd" line per account regardless of status,
   * e.g. "jdoe:" followed by that account's stored digest. With no accounts the file holds a
   * single newline. The file name must have been set with setPasswordFilename.
   */
  protected void writePasswordFile(Connection conn) throws IOException, SQLException {
    log.debug("writePasswordFile");
    String filename = getPasswordFilename();
    PrintWriter out = new PrintWriter(new FileWriter(filename));

    log.debug("about to getAccounts");
    Account[] accounts = getAccounts(conn);

    if (accounts == null) {
      out.print("\n");
    } else {
      for (int i = 0; i < accounts.length; ++i) {
        out.print(accounts[i].getUserId());
        out.print(":");
        out.println(accounts[i].getEncryptedPassword());
      }
    }
    out.close();
  }

  /**
   * Overwrites the group file with one line per group of the form "name: user1 user2", listing
   * direct members' user ids, e.g. "admins: jdoe asmith". An empty group gives "admins:". With no
   * groups the file holds a single newline, and the file name comes from setGroupFilename.
   */
  protected void writeGroupAccessFile(Connection conn) throws IOException, SQLException {
    log.debug("writeGroupAccessFile");

    String filename = getGroupFilename();
    PrintWriter out = new PrintWriter(new FileWriter(filename));
    String[] groups = getGroupNames(conn);

    if (groups == null) {
      out.print("\n");
    } else {
      for (int i = 0; i < groups.length; ++i) {
        out.print(groups[i]);
        out.print(":");

        log.debug("about to get members of " + groups[i]);

        Account[] accounts = getAccountsInGroup(conn, new Group(groups[i]));

        log.debug("about to loop through members of " + groups[i]);

        if (accounts != null) {
          log.debug("numbers of members = " + accounts.length);
          for (int j = 0; j < accounts.length; ++j) {
            out.print(" ");
            out.print(accounts[j].getUserId());

          }
        }
        out.print("\n");
      }
    }
    out.close();
  }

  /**
   * Saves history with only status eligible and writes the Account's status to the account row. On
   * APPROVE it replaces the person's Account with a fresh read from the database, so it carries
   * the stored user id and passwords, then restores the status, which getAccount does not read.
   * The DELETE and SUSPEND branches do nothing further. The status must be non-null.
   */
  public void setUserStatus(Connection conn,  Person person, Trace trace) throws SQLException, IOException {
    log.debug("pm.setUserStatus");
    
    Account account = person.getAccount();
    Map eligibleFields = new HashMap();
    eligibleFields.put("status", "1");
    saveAccountChangeHistory(conn, person, account, eligibleFields, trace);
    
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("update account ");
    sbuf.append("set status = ? \n");
    sbuf.append("where ");
    sbuf.append("person_id = ? \n");

    log.debug(sbuf);

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getAccount().getStatus());
    pstmt.setString(2, person.getPersonId());

    pstmt.executeUpdate();
    pstmt.close();

    String status = person.getAccount().getStatus();
    log.debug("status_=" + status);

    if (status.equals("APPROVE")) {
      log.debug("about to addUserToAuthorizationStore");
      person.setAccount(getAccount(conn, person));
      person.getAccount().setStatus(status);
    } else {
      if (status.equals("DELETE")) {
      } else {
        if (status.equals("SUSPEND")) {
        }

      }
    }
    log.debug("bottom pm.setUserStatus");
  }

  /**
   * Performs the same history write, status update and APPROVE reload as setUserStatus.
   */
  public void setUserStatusx( Connection conn, Person person, Trace trace ) throws SQLException, IOException {
    log.debug("pm.setUserStatus");

    Account account = person.getAccount();
    Map eligibleFields = new HashMap();
    eligibleFields.put("status", "1");
    saveAccountChangeHistory(conn, person, account, eligibleFields, trace);


    StringBuffer sbuf = new StringBuffer();

    sbuf.append("update account ");
    sbuf.append("set status = ? ");
    sbuf.append("where ");
    sbuf.append("person_id = ?");
    log.debug(sbuf);

    PreparedStatement stmt = conn.prepareStatement(sbuf.toString());
    stmt.setString(1, person.getAccount().getStatus());
    stmt.setString(2, person.getPersonId());
    stmt.executeUpdate();
    stmt.close();

    String status = person.getAccount().getStatus();
    log.debug("status_=" + status);

    if (status.equals("APPROVE")) {
      log.debug("about to addUserToAuthorizationStore");
      person.setAccount(getAccount(conn, person));
      person.getAccount().setStatus(status);
    } else {
      if (status.equals("DELETE")) {
      } else {
        if (status.equals("SUSPEND")) {
        }

      }
    }
    log.debug("bottom pm.setUserStatus");
  }

  /**
   * A null group or blank name returns false without a query; otherwise the result is true when
   * access_group has that name.
   */
  public boolean groupExists(Connection conn, Group group) throws SQLException {
    log.debug("pm.groupExists");
    if ((group == null) || StringUtil.blank(group.getGroupName())) {
      return false;
    }

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select group_name from access_group \n");
    sbuf.append("where group_name = ?");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, group.getGroupName());

    ResultSet rset = pstmt.executeQuery();
    boolean exists = rset.next();
    rset.close();

    pstmt.close();
    return exists;
  }

  /**
   * Performs the same name check as groupExists, without the null and blank guards.
   */
  public boolean groupExistsx(Connection conn,  Group group) throws SQLException {
    log.debug("pm.groupExists");
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select group_name from access_group \n");
    sbuf.append("where group_name = ?");

    PreparedStatement stmt = conn.prepareStatement(sbuf.toString());
    stmt.setString(1, group.getGroupName());
    ResultSet rset = stmt.executeQuery();
    boolean exists = rset.next();

    rset.close();
    stmt.close();

    return exists;
  }

  /**
   * Returns the direct members of a group as Accounts holding user id and plain password;
   * subgroups are not followed. It returns null for a null or blank group and when the group has
   * no members. Persons without an account row are left out by the join.
   */
  public Account[] getAccountsInGroup(Connection conn,  Group group) throws SQLException {
    log.debug("pm.getAccountsInGroup");

    Account[] accounts = null;

    if ((group == null) || StringUtil.blank(group.getGroupName())) {
      return accounts;
    }
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select a.user_id, a.pwd \n");
    sbuf.append("from access_group_person g, account a \n");
    sbuf.append("where g.person_id = a.person_id \n");
    sbuf.append("and \n");
    sbuf.append("g.group_name= ? \n");

    log.debug(sbuf);

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, group.getGroupName());

    ResultSet rset = pstmt.executeQuery();

    Vector result = new Vector();

    log.debug("about to fetch results");

    while (rset.next()) {
      result.addElement(new Account(rset.getString("USER_ID"), rset.getString("PWD")));
    }
    log.debug("about to close resultset and statement");

    rset.close();
    pstmt.close();

    if (result.size() > 0) {
      accounts = new Account[result.size()];
      result.copyInto(accounts);
    }
    log.debug("about to return accounts");
    return accounts;
  }

  /**
   * Runs the same query as getAccountsInGroup, without the null and blank guards.
   */
  public Account[] getAccountsInGroupx( Connection conn, Group group ) throws SQLException {
    log.debug("pm.getAccountsInGroup");
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select a.user_id, a.pwd \n");
    sbuf.append("from access_group_person g, account a \n");
    sbuf.append("where g.person_id = a.person_id \n");
    sbuf.append("and \n");
    sbuf.append("g.group_name= ?");

    log.debug(sbuf);

    PreparedStatement stmt = conn.prepareStatement(sbuf.toString());
    stmt.setString(1, group.getGroupName());
    ResultSet rset = stmt.executeQuery();

    Vector result = new Vector();

    log.debug("about to fetch results");

    while (rset.next()) {
      result.addElement(new Account(rset.getString("USER_ID"), rset.getString("PWD")));
    }
    log.debug("about to close resultset and statement");

    rset.close();
    stmt.close();

    Account[] accounts = null;

    if (result.size() > 0) {
      accounts = new Account[result.size()];
      result.copyInto(accounts);
    }
    log.debug("about to return accounts");
    return accounts;
  }

  /**
   * Returns direct members sorted by last name and then first name, and also adds each one to the
   * Group passed in, so the Group is filled as a side effect. Returns null for a null or blank
   * group or when there are no members.
   */
  public Person[] getPeopleInGroup( Connection conn,  Group group ) throws SQLException {
    log.debug("pm.getPeopleInGroup.");

    Person[] persons = null;

    if ((group == null) || StringUtil.blank(group.getGroupName())) {
      return persons;

    }
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select g.person_id, p.lname, p.fname \n");
    sbuf.append("from access_group_person g, person p \n");
    sbuf.append("where g.person_id = p.person_id \n");
    sbuf.append("and \n");
    sbuf.append("g.group_name= ? \n");
    sbuf.append("order by p.lname, p.fname ");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, group.getGroupName());

    ResultSet rset = pstmt.executeQuery();

    Vector result = new Vector();

    log.debug("about to fetch results");

    while (rset.next()) {
      Person person = new Person(rset.getString("PERSON_ID"));
      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));

      log.debug(person.getLastName());
      result.addElement(person);
      group.addPerson(person);
    }
    rset.close();
    pstmt.close();

    log.debug("result.size = " + result.size());

    if (result.size() > 0) {
      persons = new Person[result.size()];
      result.copyInto(persons);
    }
    return persons;
  }

  /**
   * Works like getPeopleInGroup, including adding members to the Group, without the guards.
   */
  public Person[] getPeopleInGroupx( Connection conn,  Group group ) throws SQLException {
    log.debug("pm.getPeopleInGroup.");
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select g.person_id, p.lname, p.fname \n");
    sbuf.append("from access_group_person g, person p \n");
    sbuf.append("where g.person_id = p.person_id \n");
    sbuf.append("and \n");
    sbuf.append("g.group_name= ? \n");
    sbuf.append("order by p.lname, p.fname ");

    PreparedStatement stmt = conn.prepareStatement(sbuf.toString());
    stmt.setString(1, group.getGroupName());
    ResultSet rset = stmt.executeQuery();
    Vector result = new Vector();

    log.debug("about to fetch results");

    while (rset.next()) {
      Person person = new Person(rset.getString("PERSON_ID"));
      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));


      log.debug(person.getLastName());
      result.addElement(person);

      group.addPerson(person);
    }
    rset.close();
    stmt.close();

    Person[] persons = null;

    log.debug("result.size = " + result.size());

    if (result.size() > 0) {
      persons = new Person[result.size()];
      result.copyInto(persons);
    }
    return persons;
  }

  /**
   * Fills the group's persons through getPeopleInGroup's side effect and returns the same Group;
   * the returned array is not used.
   */
  public Group getGroup( Connection conn, Group group ) throws SQLException {
    log.debug("pm.getGroup");

    StringBuffer sbuf = new StringBuffer();

    Person[] persons = getPeopleInGroup(conn, group);

    log.debug("about to return from getGroup");
    return group;
  }

  /**
   * Returns the members of the group and of all its subgroups at any depth, each person once. The
   * subquery collects the group's own name, when it is in access_group, together with every
   * subgroup reached by walking access_group_subgroup with Oracle's connect by. Example: if A
   * lists B and B lists C, a query for A gathers the members of A, B and C. A cycle in the
   * subgroup table makes Oracle raise a CONNECT BY loop error. Returns an empty array, not null,
   * when nothing matches.
   */
  public Person[] getPeopleInGroupTraverse( Connection conn, Group group ) throws SQLException {
    log.debug("pm.getPeopleInGroupRecurse");

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select distinct a.person_id, p.lname, p.fname \n");
    sbuf.append("from access_group_person a, person p \n");
    sbuf.append("where \n");
    sbuf.append("a.person_id = p.person_id \n");
    sbuf.append("and \n");
    sbuf.append("group_name in  \n");

    sbuf.append("           ( select group_name   \n");
    sbuf.append("             from access_group \n");
    sbuf.append("             where group_name = ? \n");
    sbuf.append("                 union \n");
    sbuf.append("             select subgroup \n");
    sbuf.append("             from access_group_subgroup \n");
    sbuf.append("             start with group_name= ? \n");
    sbuf.append("             connect by prior subgroup=group_name \n");
    sbuf.append("            ) \n");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, group.getGroupName());
    pstmt.setString(2, group.getGroupName());

    ResultSet rset = pstmt.executeQuery();

    Collection people = new ArrayList();

    log.debug("about to fetch results");

    while (rset.next()) {
      Person person = new Person(rset.getString("PERSON_ID"));
      person.setLastName(rset.getString("LNAME"));
      person.setFirstName(rset.getString("FNAME"));

      people.add(person);
    }
    rset.close();
    pstmt.close();

    return (Person[]) people.toArray(new Person[0]);
  }

  /**
   * Inserts one membership row and then adds the person to the Group object so it matches the
   * database.
   */
  public void addPersonToGroup(Connection conn, Group group, Person person) throws SQLException {
    log.debug("pm.addPersonToGroup");

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("insert into access_group_person \n");
    sbuf.append("(group_name, person_id ) \n");
    sbuf.append("values \n");
    sbuf.append("(?, ?) ");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, group.getGroupName());
    pstmt.setString(2, person.getPersonId());

    pstmt.executeUpdate();
    pstmt.close();
    group.addPerson(person);
  }

  /**
   * If the name exists, the group's member list is replaced by the Group's persons. Otherwise only
   * the access_group row is inserted, and the Group's persons are not written in that call.
   */
  public void storeGroup(Connection conn, Group group) throws SQLException {
    log.debug("pm.storeGroup");
    if (groupExists(conn, group)) {
      updateGroup(conn, group);
    } else {
      addNewGroup(conn, group);
    }
  }

  /**
   * Inserts the group name. The statement gives no column list, so access_group must have exactly
   * one column. A null group or blank name is ignored.
   */
  public void addNewGroup(Connection conn, Group group) throws SQLException {
    log.debug("pm.addNewGroup");
    if ((group == null) || StringUtil.blank(group.getGroupName())) {
      log.debug("group is null or group name is blank");
      return;
    }

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("insert into access_group \n");
    sbuf.append("values ");
    sbuf.append("( ? ) ");

    log.debug(sbuf);

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, group.getGroupName());

    pstmt.executeUpdate();
    pstmt.close();

  }

  /**
   * Performs the same insert as addNewGroup, without the guard.
   */
  public void addNewGroupx( Connection conn, Group group ) throws SQLException {
    log.debug("pm.addNewGroup");
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("insert into access_group \n");
    sbuf.append("values ");
    sbuf.append("( ? )");

    log.debug(sbuf);

    PreparedStatement stmt = conn.prepareStatement(sbuf.toString());
    stmt.setString(1, group.getGroupName());
    stmt.executeUpdate();
    stmt.close();
  }

  /**
   * Updating a group rewrites its persons; subgroups are left as they are.
   */
  protected void updateGroup(Connection conn, Group group) throws SQLException {
    log.debug("pm.updateGroup");
    setGroupPersons(conn, group);
  }

  /**
   * Replaces a group's subgroups: deletes every row for the group, then inserts one row per
   * subgroup. With a null subgroup array the group ends with none. The delete and the inserts are
   * separate statements, so a failure partway leaves only the subgroups inserted so far unless the
   * caller rolls back.
   */
  protected void setGroupSubGroups(Connection conn, Group group) throws SQLException {
    log.debug("pm.setGroupSubGroups");

    // first delete all subgroups
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("delete from access_group_subgroup \n");
    sbuf.append("where group_name = ? ");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, group.getGroupName());
    pstmt.executeUpdate();
    pstmt.close();
    // then add back all subgroups

    sbuf = new StringBuffer();

    sbuf.append("insert into access_group_subgroup \n");
    sbuf.append("(group_name, subgroup ) \n");
    sbuf.append("values \n");
    sbuf.append("(?, ?) \n");

    Group[] groups = group.getSubGroups();

    if (groups != null) {

      pstmt = conn.prepareStatement(sbuf.toString());

      for (int i = 0; i < groups.length; ++i) {
        pstmt.setString(1, group.getGroupName());
        pstmt.setString(2, groups[i].getGroupName());
        pstmt.executeUpdate();
      }

      pstmt.close();
    }
  }

  /**
   * Replaces the group's members the same way: deletes all rows for the group name, then inserts
   * one row per entry of getPersons(), and each entry must be a Person.
   */
  protected void setGroupPersons(Connection conn, Group group) throws SQLException {
    log.debug("pm.setGroupPersons");

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("delete from access_group_person \n");
    sbuf.append("where group_name = ?");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, group.getGroupName());

    pstmt.executeUpdate();
    pstmt.close();

    sbuf = new StringBuffer();
    sbuf.append("insert into access_group_person \n");
    sbuf.append("(group_name, person_id) \n");
    sbuf.append("values \n");
    sbuf.append("(?, ?)");

    Object[] persons = group.getPersons();

    if (persons != null) {
      pstmt = conn.prepareStatement(sbuf.toString());
      for (int i = 0; i < persons.length; ++i) {
        pstmt.setString(1, group.getGroupName());
        pstmt.setString(2, ((Person) persons[i]).getPersonId());
        pstmt.executeUpdate();
      }

      pstmt.close();
    }
  }

  /**
   * True when the person is a direct member of the named group; subgroups are not followed. A null
   * person, blank id or blank group name gives false without a query.
   */
  public static boolean isMemberOf(Connection conn, Person person, String groupName) throws SQLException {
    if ((person == null) || Util.blank(person.getPersonId()) || Util.blank(groupName)) {
      return false;
    }
    
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select person_id from access_group_person \n");
    sbuf.append("where group_name = ? \n");
    sbuf.append("and person_id = ? ");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, groupName);
    pstmt.setString(2, person.getPersonId());

    ResultSet rset = pstmt.executeQuery();

    boolean isMember = false;

    if (rset.next()) {
      isMember = true;
    }
    rset.close();
    pstmt.close();

    return isMember;
  }

  /**
   * Returns the person's direct groups sorted by name, or null for a null person, a blank id or no
   * memberships.
   */
  public static Group[] getGroups(Connection conn, Person person) throws SQLException {

    StringBuffer sbuf = new StringBuffer();

    Group[] groups = null;
    
    if ((person == null) || StringUtil.blank(person.getPersonId())) {
      return groups;
    }
  
    sbuf.append("select group_name from access_group_person \n");
    sbuf.append("where person_id = ? \n");
    sbuf.append("order by group_name \n");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());

    ResultSet rset = pstmt.executeQuery();

    Vector resultVect = new Vector();

    while (rset.next()) {
      resultVect.addElement(new Group(rset.getString("GROUP_NAME")));
    }
    rset.close();
    pstmt.close();

  
    if (resultVect.size() > 0) {
      groups = new Group[resultVect.size()];
      resultVect.copyInto(groups);
    }
    return groups;
  }

  /**
   * Runs the same query as getGroups(conn, person), without the null or blank guard; person must
   * be non-null.
   */
  public static Group[] getGroupsx( Connection conn,  Person person ) throws SQLException {
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select group_name from access_group_person \n");
    sbuf.append("where person_id = ? \n");
    sbuf.append("order by group_name \n");

    PreparedStatement stmt = conn.prepareStatement(sbuf.toString());
    stmt.setString(1, person.getPersonId());
    ResultSet rset = stmt.executeQuery();

    Vector resultVect = new Vector();

    while (rset.next()) {
      resultVect.addElement(new Group(rset.getString("GROUP_NAME")));
    }
    rset.close();
    stmt.close();

    Group[] groups = null;

    if (resultVect.size() > 0) {
      groups = new Group[resultVect.size()];
      resultVect.copyInto(groups);
    }
    return groups;
  }

  /**
   * Maps each group name found in group_membership to whether the person belongs to it, in
   * group-name order (a LinkedHashMap behind the HashMap type). For each group, max over the rows
   * is "1" when any row carries the person's id. Example: rows (staff, p1) and (staff, p2) give
   * staff=true for p1 and staff=false for p3. Groups with no rows there do not appear, and
   * "public" is skipped.
   */
  public HashMap getPersonMembership(Connection conn, Person person) throws SQLException {
    log.debug("pm.getPersonMembership");
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select max(group_name), \n");
    if (getDatabaseVendor(conn).equals("h2")) {
      // casewhen is the H2 form and decode the Oracle form; both bind the person id as the single
      // parameter.
      sbuf.append("max( casewhen(person_id = ?, '1', '0')) \n");
    } else {
      sbuf.append("max( decode(person_id, ?, '1', '0')) \n");
    }

    sbuf.append("from group_membership \n");
    sbuf.append("group by group_name \n");
    sbuf.append("order by group_name ");
    log.debug(sbuf);

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());
    ResultSet rset = pstmt.executeQuery();

    HashMap membership = new LinkedHashMap();

    while (rset.next()) {
      String group = rset.getString(1);
      // The second column is "1" or "0" on every row, since both decode and casewhen fall back to
      // '0'.
      Boolean isMember = new Boolean(rset.getString(2).equals("1"));
      
      if (group.equals("public")) {
        continue;
      }
      membership.put(group, isMember);
    }
    rset.close();
    pstmt.close();

    log.debug("about to return from pm.getPersonMembership");
    return membership;
  }

  /**
   * True only when the person's account status is exactly "APPLY"; no account row gives false.
   */
  public boolean isNewRegistration(Connection conn, Person person) throws SQLException {
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select status from account \n");
    sbuf.append("where person_id = ? ");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());

    ResultSet rset = pstmt.executeQuery();

    String status = "";

    if (rset.next()) {
      status = rset.getString(1);
    }
    rset.close();
    pstmt.close();

    return status.equals("APPLY");
  }

  /**
   * Sets status and admin note for a person id. A blank id or status returns without change.
   * Otherwise it builds a Person and Account carrying only these values, so
   * saveAccountChangeHistory records both fields as eligible, and then updates the row. The trace
   * is required because the history row reads its date.
   */
  public static void setAccountStatus(Connection conn, String person_id, String status, String adminNote, Trace trace) throws SQLException, IOException {
    if (Util.blank(person_id)) {
      return;
    }
    if (Util.blank(status)) {
      return;
    }
    
    Person person = new Person(person_id);
    Account account = new Account();
    account.setStatus(status);
    account.setAdminNote(adminNote);
    
    Map eligibleFields = new HashMap();
    eligibleFields.put("status", "1");
    eligibleFields.put("admin_note", "1");
    
    saveAccountChangeHistory(conn, person, account, eligibleFields, trace);
    
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("update account \n");
    sbuf.append("set status = ?, \n");
    sbuf.append("admin_note = ? \n");
    sbuf.append("where person_id = ? \n");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, status);
    pstmt.setString(2, adminNote);
    pstmt.setString(3, person_id);
    pstmt.executeUpdate();
    pstmt.close();
  }
  
  
  /**
   * Makes the person's direct memberships equal the requested groups. Groups already held
   * (sameGroups) are kept, every other current membership is deleted, and requested groups not yet
   * held (addedGroups) are inserted. Example: member of a and b, request b and c: sameGroups={b},
   * addedGroups={c}, the delete removes a and the insert adds c. getPersonMembership omits
   * "public", so a requested "public" always lands in addedGroups and an existing public row is
   * deleted and inserted again.
   */
  public void setPersonMembership( Connection conn, Person person, String[] groups ) throws SQLException, IOException {
    // get current groups person is member of
    Map<String, Boolean> membership = getPersonMembership(conn, person);
    
    
    // determine difference between current groups person is member of and requested groups
    // requested groups the person already belongs to are listed in sameGroups
    // requested groups not in current groups are listed in addedGroups
    
    Set<String> addedGroups = new HashSet<String>();
    Set<String> sameGroups = new HashSet<String>();
    if (groups == null) {
      groups = new String[0];
    }
    
    if (groups.length > 0) {
      for (String group: groups) {
        Boolean belongs = membership.get(group);
        if ((belongs != null) && belongs.booleanValue() == true) {
          sameGroups.add(group);
        } else {
          addedGroups.add(group);
        }
      }
    }
    log.debug("addedGroups.size=" + addedGroups.size());
    log.debug("sameGroups.size=" + sameGroups.size());
   
    
    StringBuffer sbuf = new StringBuffer();
    if (groups != null) {
      log.debug("number of groups in membership will be " + groups.length);
    }

    sbuf.append("delete from access_group_person \n");
    sbuf.append("where person_id = ? \n");
    
    
    // One placeholder is written per kept group. With no kept groups the NOT IN clause is omitted
    // and every membership of the person is deleted, which is the result for an empty or null
    // request.
    if (sameGroups.size() > 0) {
      sbuf.append("and group_name not in \n");
      sbuf.append("( ");
      Iterator<String> iter = sameGroups.iterator();

      while (iter.hasNext()) {
        iter.next();
        sbuf.append("?");
        if ( iter.hasNext()) {
          sbuf.append(", ");
        }
      }
      sbuf.append(")");
    } 

   
    log.debug(sbuf);



    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());
    // Position 1 is the person id, so kept groups bind from 2; the set is iterated again
    // unchanged, so the order matches the placeholders written above.
    int pos = 1;
    for (String group : sameGroups) {
      ++pos;
      pstmt.setString(pos, group);
    }
    pstmt.executeUpdate();
    pstmt.close();
    
    // With nothing requested there is nothing to insert, so the method ends after the delete.
    if (groups.length == 0) {
      return;
    }

    sbuf = new StringBuffer();

    sbuf.append("insert into access_group_person \n");
    sbuf.append("(group_name, person_id )\n");
    sbuf.append("values \n");
    sbuf.append("(?, ? )");
    
    pstmt = conn.prepareStatement(sbuf.toString());

    for (String group : addedGroups) {
      log.debug("adding group=" + group);
      pstmt.setString(1, group);
      pstmt.setString(2, person.getPersonId());
      pstmt.executeUpdate();
    }

    pstmt.close();
  }

  /**
   * Variant of setPersonMembership. It deletes memberships whose group is not in the request,
   * keeping all requested ones, then inserts each requested group not reported as held. A null or
   * empty request deletes every membership.
   */
  public void setPersonMembershipx( Connection conn, Person person, String[] groups ) throws SQLException, IOException {
    // get current groups person is member of
    Map<String, Boolean> membership = getPersonMembership(conn, person);
    
    
    // requested groups not in current groups are listed in addedGroups
    
    Set<String> addedGroups = new HashSet<String>();

    if (groups != null) {
      for (String group: groups) {
        Boolean belongs = membership.get(group);
        if ((belongs == null) || belongs.booleanValue() == false) {
          addedGroups.add(group);
        }
      }
    }
    
   
    
    StringBuffer sbuf = new StringBuffer();
    if (groups != null) {
      log.debug("number of groups in membership will be " + groups.length);
    }

    sbuf.append("delete from access_group_person \n");
    sbuf.append("where person_id = ? \n");
    
    
    if ((groups != null)  && (groups.length > 0))  {
      sbuf.append("and group_name not in \n");
      sbuf.append("( ");
      for (int i = 0; i < groups.length; i++) {
        sbuf.append("?");
        if (i < groups.length - 1) {
          sbuf.append(", ");
        }

      }
      sbuf.append(")");
    }

   
    log.debug(sbuf);



    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getPersonId());
    if (groups != null) {
      for (int i = 0; i < groups.length; i++) {
        pstmt.setString(i + 2, groups[i]);
      }
    }
    pstmt.executeUpdate();
    pstmt.close();
    
    if ((groups == null)  || (groups.length == 0)) {
      return;
    }

    sbuf = new StringBuffer();

    sbuf.append("insert into access_group_person \n");
    sbuf.append("(group_name, person_id )\n");
    sbuf.append("values \n");
    sbuf.append("(?, ? )");
    
    pstmt = conn.prepareStatement(sbuf.toString());

    for (String group : addedGroups) {
      log.debug("adding group=" + group);
      pstmt.setString(1, group);
      pstmt.setString(2, person.getPersonId());
      pstmt.executeUpdate();
    }

    pstmt.close();
  }

  

  /**
   * Lists all group names in no specified order. Returns null, not an empty array, when there are
   * none, which getUserAccessGroupMatrix and writeGroupAccessFile check for.
   */
  public String[] getGroupNames(Connection conn) throws SQLException {
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select group_name from access_group \n");

    Statement stmt = conn.createStatement();
    ResultSet rset = stmt.executeQuery(sbuf.toString());

    Vector resultVect = new Vector();

    while (rset.next()) {
      resultVect.addElement(rset.getString("GROUP_NAME"));
    }
    rset.close();
    stmt.close();

    String[] groups = null;

    if (resultVect.size() > 0) {
      groups = new String[resultVect.size()];
      resultVect.copyInto(groups);
    }
    return groups;
  }

  /**
   * Lists all groups as Group objects sorted by name, and returns null when there are none.
   */
  public Group[] getGroups(Connection conn) throws SQLException {
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select group_name from access_group order by group_name \n");

    Statement stmt = conn.createStatement();
    ResultSet rset = stmt.executeQuery(sbuf.toString());

    Vector resultVect = new Vector();

    while (rset.next()) {
      resultVect.addElement(new Group(rset.getString("GROUP_NAME")));
    }
    rset.close();
    stmt.close();

    Group[] groups = null;

    if (resultVect.size() > 0) {
      groups = new Group[resultVect.size()];
      resultVect.copyInto(groups);
    }
    return groups;
  }

  /**
   * True when the person's account status equals "APPROVE", ignoring case. A null person is
   * replaced by one with an empty id, which is looked up like any other, and no account row gives
   * false.
   */
  public static boolean isApprovedAccount(Connection conn, Person person) throws SQLException {
    log.debug("pm.isApprovedAccount");

    if (person == null) {
      person = new Person();
      person.setPersonId("");
    }

    log.debug("personId=" + person.getPersonId());

    StringBuilder sb = new StringBuilder();

    sb.append("select status \n");
    sb.append("from account \n");
    sb.append("where person_id = ? \n");

    PreparedStatement pstmt = conn.prepareStatement(sb.toString());

    pstmt.setString(1, person.getPersonId());

    ResultSet rset = pstmt.executeQuery();

    String status = "";
    
    if (rset.next()) {
      status = Util.nvl(rset.getString(1));
    }

    rset.close();
    pstmt.close();

    boolean approved = false;
    
    log.debug("status=" + status);
    if (status.equalsIgnoreCase("APPROVE")) {
      approved = true;
    } else {
      approved = false;
    }
    return approved;
  }

  /**
   * Resolves a username to a fully loaded Person through getDetailPerson. A blank username returns
   * null. An unknown username returns a Person whose id is null, since getDetailPerson hands back
   * a blank-id Person unchanged.
   */
  public static Person getUserFromUsername( Connection conn, String username ) throws SQLException {
    log.debug("pm.getUserFromUsername");
    log.debug("username=");
    log.debug(username);

    if (Util.blank(username)) {
      return null;
    }

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select person_id \n");
    sbuf.append("from account \n");
    sbuf.append("where user_id = ? ");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, username);

    ResultSet rset = pstmt.executeQuery();

    String personId = null;

    if (rset.next()) {
      personId = rset.getString(1);
    }
    rset.close();
    pstmt.close();

    Person person = new Person();
    person.setPersonId(personId);

    return getDetailPerson(conn, person);
  }

  /**
   * Works like getUserFromUsername but finds the person by account.auth_token. A blank token gives
   * null, and an unknown token gives a Person with a null id.
   */
  public static Person getUserFromToken( Connection conn, String authToken ) throws SQLException {
    if (Util.blank(authToken)) {
      return null;
    }

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select person_id \n");
    sbuf.append("from account \n");
    sbuf.append("where auth_token = ? ");
    
    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, authToken);

    ResultSet rset = pstmt.executeQuery();

    String personId = null;

    if (rset.next()) {
      personId = rset.getString(1);
    }
    rset.close();
    pstmt.close();

    Person person = new Person();
    person.setPersonId(personId);

    return getDetailPerson(conn, person);
  }

 
  /**
   * Records the admin note change in history, then writes it; person.getAccount() must be
   * non-null, and other account fields are left alone.
   */
  public static void setAccountAdminNote(Connection conn, Person person, Trace trace) throws SQLException {
    log.debug("pm.setAccountAdminNote");
    Account account = person.getAccount();
    
    Map eligibleFields = new HashMap();
    eligibleFields.put("admin_note", "1");
    saveAccountChangeHistory(conn, person, account, eligibleFields, trace);
    
    
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("update account \n");
    sbuf.append("set admin_note = ? \n");
    sbuf.append("where person_id = ? \n");
    
    log.debug(sbuf);
    
    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, person.getAccount().getAdminNote());
    pstmt.setString(2, person.getPersonId());
    
    pstmt.executeUpdate();
    pstmt.close();
  }
  
  /**
   * The password is digested with encrypt and compared to enc_pwd, and the account must have
   * status APPROVE. A blank username or password, a wrong password or any other status gives null.
   */
  public static String getPersonIdFromUsernameAndPassword(Connection conn, String username, String password) throws SQLException, IOException {
    log.debug("pm.getPersonidFromUsernameAndPassword");

    StringBuffer sbuf = new StringBuffer();

    String personId = null;

    if (Util.blank(username) || Util.blank(password)) {
      return personId;
    }

    sbuf.append("select person_id \n");
    sbuf.append("from account \n");
    sbuf.append("where user_id= ? \n");
    sbuf.append("and enc_pwd = ? \n");
    sbuf.append("and status = 'APPROVE' \n");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, username);
    pstmt.setString(2, PersistenceManager.encrypt(password));

    ResultSet rset = pstmt.executeQuery();

    if (rset.next()) {
      personId = rset.getString(1);
    }
    rset.close();
    pstmt.close();

    return personId;
  }

  /**
   * Uses a threshold of exactly one day before now, at the same time of day, so a temporary
   * password whose account was last modified more than 24 hours ago is suspended.
   */
  public static List<Person> suspendAccountsWithTemporaryPasswords(Connection conn) throws SQLException, IOException {
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DATE, -1);
    
    Date yesterday = cal.getTime();
    
    return suspendAccountsWithTemporaryPasswords(conn, yesterday);
    
  }
  /**
   * Suspends approved accounts still using a temporary password set by someone else when the
   * account was last modified before thresholdDate, and returns the suspended persons. Candidates
   * not old enough are removed from the list. With no candidates an empty list is returned before
   * thresholdDate is checked, so a null threshold throws IllegalArgumentException only when there
   * is something to examine.
   */
  public static List<Person> suspendAccountsWithTemporaryPasswords(Connection conn, Date thresholdDate) throws SQLException, IOException {
    log.debug("suspendAccountsWithTemporaryPasswords, thresholdDate=" + thresholdDate);
    List<Person> persons = getPersonsWithTemporaryPasswords(conn);
    
    if ((persons == null) || (persons.size() == 0)) {
      return new ArrayList<Person>();
    }
    
    if (thresholdDate == null) {
      String message = "Need thresholdDate";
      log.debug(message);
      throw new IllegalArgumentException(message);
    }
    
    Iterator<Person> iter = persons.iterator();
    
    while (iter.hasNext()) {
      Person person = iter.next();
      
      if (person == null) {
        log.debug("person is null");
      }
      log.debug("person=" + person.getPersonId());
      Account account = person.getAccount();
      if (account == null) {
        log.debug("account is null");
      }
      // date_modified comes from getDetailPerson and must be non-null for the before() comparison.
      Date dateAccountModified = person.getAccount().getDateModified();
      log.debug("dateAccountModified=" + dateAccountModified);
      
      // The format gives the day, an abbreviated month name in the default locale and a four-digit
      // year.
      SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
      
      String dateStr = sdf.format(new Date());
      
      // The trace carries only a date, so the history rows for these suspensions have no host,
      // session or acting person.
      Trace trace = new Trace();
      trace.setDate(new Date());
      
      if (dateAccountModified.before(thresholdDate)) {
        String modDateStr = sdf.format(dateAccountModified);
        log.debug("suspending account for person_id=" + person.getPersonId());
        // The note reads "<today> - Temporary password set on <modification day> was not
        // changed.", with both days in the d MMM yyyy form.
        String adminNote = dateStr + " - Temporary password set on " + modDateStr + " was not changed.";
        setAccountStatus(conn, person.getPersonId(), "SUSPEND", adminNote, trace);
      } else {
        log.debug("not suspending account for person_id=" + person.getPersonId());
        // Removing through the iterator is what turns the candidate list into the list of
        // suspended persons.
        iter.remove();
      }
    }

  
    return persons;
  }
  
  
  /**
   * Finds approved accounts whose current plain password matches LIKE 'reset_%' and for which a
   * history row shows that password being set by a different person. In LIKE, "_" matches any one
   * character, so the pattern needs "reset" plus at least one more character: "reset_x" and
   * "resetX" match, "reset" does not. Each id is then loaded with getDetailPerson, and a person
   * with several matching history rows is listed once per row.
   */
  public static List<Person> getPersonsWithTemporaryPasswords(Connection conn) throws SQLException {
    log.debug("getAccountsWithTemporaryPasswords");
    String query =
            "select a.person_id, a.date_modified, a.user_modified \n" +
            "from account a, account_change_history c \n" +
            "where a.person_id = c.person_id  \n" +
            "and a.pwd like 'reset_%' \n" +
            "and a.status = 'APPROVE' \n" +
            "and a.pwd = c.pwd_is \n" +
            "and c.pwd_chg = '1' \n" +
            "and c.person_id_mod != c.person_id \n" +
            "order by date_modified \n";
    log.debug(query);

    PreparedStatement pstmt = conn.prepareStatement(query);
    ResultSet rset = pstmt.executeQuery();

    List<String> personIds = new ArrayList<String>();
    while (rset.next()) {
      personIds.add(rset.getString("person_id"));
    }
    rset.close();
    pstmt.close();
    
    List<Person> persons = new ArrayList<Person>();
    for (String personId: personIds) {
      persons.add(getDetailPerson(conn,  new Person(personId)));
    }
    
    return persons;
  }

  /**
   * True when the username and digested password match an account, whatever its status; blank
   * input gives false.
   */
  public static boolean checkUsernameAndPassword( Connection conn, String username, String password ) throws SQLException, IOException {
    StringBuffer sbuf = new StringBuffer();

    if (Util.blank(username) || Util.blank(password)) {
      return false;
    }

    sbuf.append("select person_id \n");
    sbuf.append("from account \n");
    sbuf.append("where user_id= ? \n");
    sbuf.append("and enc_pwd = ? \n");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    pstmt.setString(1, username);
    pstmt.setString(2, PersistenceManager.encrypt(password));

    ResultSet rset = pstmt.executeQuery();

    boolean ok = rset.next();
    rset.close();
    pstmt.close();

    return ok;
  }




  /**
   * Lists persistent_session rows joined to their login rows and person names, most recent access
   * first. The session id is the text of persistent_session.id after the first ';'; with no ';',
   * instr returns 0 and the whole id is used. access_time is read as minutes and multiplied by
   * 60,000 to get epoch milliseconds, so 10 becomes 600000.
   */
  public static List getCurrentSessions(Connection conn) throws SQLException {
    StringBuffer sbuf = new StringBuffer();

    sbuf.append("select l.person_id, l.session_id, l.host_ip, \n");
    sbuf.append("l.host_name, l.login_date, s.access_time, \n");
    sbuf.append("p.lname, p.fname \n");
    sbuf.append("from login l, persistent_session s, person p \n");
    sbuf.append("where substr(s.id, instr(s.id, ';', 1) + 1) = l.session_id \n");
    sbuf.append("and l.person_id = p.person_id \n");
    sbuf.append("order by s.access_time desc \n");

    Statement stmt = conn.createStatement();
    ResultSet rset = stmt.executeQuery(sbuf.toString());

    List list = new ArrayList();

    while (rset.next()) {
      Map map = new HashMap();

      map.put("person_id", rset.getString("person_id"));
      map.put("session_id", rset.getString("session_id"));
      map.put("host_ip", rset.getString("host_ip"));
      map.put("host_name", rset.getString("host_name"));
      map.put("login_date", rset.getTimestamp("login_date"));
      long mod_time = rset.getLong("access_time") * 60 * 1000;

      log.debug("mod_time=" + mod_time);
      map.put("mod_time", new Date(mod_time));
      map.put("lname", rset.getString("lname"));
      map.put("fname", rset.getString("fname"));

      list.add(map);
    }
    rset.close();
    stmt.close();

    return list;
  }

  /**
   * Records a successful login for the trace's person with the JVM's current time rather than the
   * trace date, plus session id, host address and host name. trace.getPerson() must be non-null.
   */
  public static void insertLogin(Connection conn, Trace trace) throws SQLException {
    log.debug("pm.insertLogin");
    java.util.Date date = new java.util.Date();

    StringBuffer sbuf = new StringBuffer();

    sbuf.append("insert into login \n");
    sbuf.append("(person_id, success, login_date, \n");
    sbuf.append("session_id, host_ip, host_name)\n");
    sbuf.append("values \n");
    sbuf.append("(?, ?, ?, ?, ?, ?) \n");

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());
    int pos = 0;

    ++pos;
    pstmt.setString(pos, trace.getPerson().getPersonId());
    ++pos;
    pstmt.setString(pos, "1");
    ++pos;
    pstmt.setTimestamp(pos, new Timestamp(date.getTime()));
    ++pos;
    pstmt.setString(pos, trace.getSessionId());
    ++pos;
    pstmt.setString(pos, trace.getHostAddr());
    ++pos;
    pstmt.setString(pos, trace.getHostName());

    pstmt.executeUpdate();
    pstmt.close();
  }

  /**
   * Maps each person id to the time of that person's latest successful login; persons without one
   * do not appear.
   */
  public static Map<String, Date> getLastSuccessfulLogin(Connection conn) throws SQLException {
    String query =
            "select person_id, max(login_date) as login_date \n" +
            "from login \n" +
            "where success = '1' \n" +
            "group by person_id \n";

    PreparedStatement pstmt = conn.prepareStatement(query);

    ResultSet rset = pstmt.executeQuery();

    Map<String, Date> loginDates = new HashMap<String, Date>();

    while (rset.next()) {
      String personId = rset.getString("person_id");
      Date loginDate = rset.getTimestamp("login_date");

      if (loginDate != null) {
        loginDates.put(personId, loginDate);
      }
    }
    rset.close();
    pstmt.close();

    return loginDates;
  }

  /**
   * Returns the latest successful login for one person, or null when there is none, since max over
   * no rows returns one row holding NULL.
   */
  public static Date getLastSuccessfulLogin(Connection conn,
          String personId) throws SQLException {
    String query =
            "select max(login_date) as login_date \n" +
            "from login \n" +
            "where person_id = ? \n" +
            "and success = '1' \n";


    PreparedStatement pstmt = conn.prepareStatement(query);
    pstmt.setString(1, personId);

    ResultSet rset = pstmt.executeQuery();

    Date loginDate = null;


    if (rset.next()) {
      loginDate = rset.getTimestamp("login_date");
    }
    rset.close();
    pstmt.close();

    return loginDate;
  }

  /**
   * Maps persons to the time someone else changed their password to a value matching 'reset_%'
   * that is still their current password. Rows where either password is NULL fail the != test and
   * are skipped. When one person has several such rows, whichever the result returns last wins,
   * and the query sets no order.
   */
  public static Map<String, Date> getPersonsWithResetPasswords(Connection conn) throws SQLException {
    String query =
            "select person_id, change_date \n" +
            "from account_change_history h \n" +
            "where person_id != person_id_mod \n" +
            "and pwd_was != pwd_is \n" +
            "and pwd_is like 'reset_%' \n" +
            "and pwd_is = (select pwd from account a \n" +
            "where a.person_id = h.person_id) \n";
    log.debug(query);

    PreparedStatement pstmt = conn.prepareStatement(query);
    ResultSet rset = pstmt.executeQuery();

    Map<String, Date> resetDates = new HashMap<String, Date>();
    while (rset.next()) {
      String personId = rset.getString("person_id");
      Date resetDate = rset.getTimestamp("change_date");

      if (resetDate != null) {
        resetDates.put(personId, resetDate);
      }
    }
    rset.close();
    pstmt.close();

    return resetDates;
  }

  /**
   * Lists approved persons who have an address, sorted case-insensitively by last name and then
   * first name. Email is set on the Person, and phone, institution and role go on a partial
   * Address.
   */
  public static List<Person> getPersons(Connection conn) throws SQLException {
    log.debug("pm.getPersons");

    StringBuffer sbuf = new StringBuffer();
    sbuf.append("select p.person_id, p.lname, p.fname, \n");
    sbuf.append("a.email, a.institution, a.phone, a.role \n");
    sbuf.append("from person p, address a, account c \n");
    sbuf.append("where p.person_id = a.person_id \n");
    sbuf.append("and p.person_id = c.person_id \n");
    sbuf.append("and c.status = 'APPROVE' \n");
    sbuf.append("order by lower(lname), lower(fname) \n");

    log.debug(sbuf);

    PreparedStatement pstmt = conn.prepareStatement(sbuf.toString());

    ResultSet rset = pstmt.executeQuery();
    List<Person> list = new ArrayList<Person>();
    while (rset.next()) {
      Person person = new Person(rset.getString("person_id"));
      person.setLastName(rset.getString("lname"));
      person.setFirstName(rset.getString("fname"));

      person.setEmail(rset.getString("email"));
      Address address = new Address();
      address.setPhone(rset.getString("phone"));
      address.setInstitution(rset.getString("institution"));
      address.setRole(rset.getString("role"));

      person.setAddress(address);
      list.add(person);
    }
    rset.close();
    pstmt.close();

    return list;
  }

  /**
   * Reads one line from standard input, encrypts it with cipherProcessEncode, prints the Base64
   * cipher text, then decrypts it again and prints the result. The key is the UTF-8 encoding of
   * the string literal, and the process exits with status 1 after printing.
   */
  public static void main( String[] args ) throws Exception {

    String str = "KEY_PLACEHOLDER1";
    byte[] keyBytes = str.getBytes("UTF8");

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    System.out.println("Enter text:");
    String text = in.readLine();
    System.out.println("original text=" + text);
    String cipherText = cipherProcessEncode(keyBytes, text);
    System.out.println("cipherText=" + cipherText);

    String clearText = cipherProcessDecode(keyBytes, cipherText);

    System.out.println("clearText=" + clearText);



    System.exit(1);
  }
}
