/*
 * Keeps mailing-list membership in database tables and regenerates one flat address file per list
 * under the configured mailListOsPath directory. maillist holds list names, maillist_person holds
 * each person's membership with '1'/'0' flags for their email and email1 addresses, and
 * maillist_misc holds extra addresses or names of other lists that act as sublists. Reads return
 * arrays, lists or maps built from Oracle-syntax SQL. setPersonSubscriptions and
 * updateListFileForUser pass lists to writeListToFile, which expands sublists, rewrites every list
 * that includes the changed one and rebuilds the combined all-list file. Every method works on the
 * caller's Connection, and only setMiscAddresses commits.
 */
package com.telrevia.majordomo;

import com.telrevia.admin.web.user.Account;
import com.telrevia.admin.web.user.Address;
import com.telrevia.admin.web.user.Group;
import com.telrevia.admin.web.user.Person;
import com.telrevia.env.Env;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import schiff.html.Util;

/**
 * Instance methods take all their input as arguments and read no instance field, so a new instance
 * can serve a single call; the static methods need no instance at all.
 */
public class PersistenceManager {
    private String passwordFilename = null;
    private String groupFilename    = null;

    public static PrintWriter traceLog;
    /**
     * Read once when the class loads; every list file is created directly inside this directory,
     * and listFile resolves names against it.
     */
    public static String mailListOsPath = Env.getProperty("mailListOsPath");
    public static String sep             = File.separator;
    private static Logger log = Log.getLogger(PersistenceManager.class);


/**
 * Maps a list name to its file inside the list directory, creating the directory if needed. Both
 * paths are made absolute and normalized before comparing, so with a directory "lists" the name
 * "../x" resolves outside it and is rejected, and "" or "." resolves to the directory itself and
 * is rejected too.
 */
private static File listFile( String listname ) throws IOException
{
	Path base = Paths.get( mailListOsPath + sep ).toAbsolutePath().normalize();
	Path file = Paths.get( mailListOsPath + sep + listname ).toAbsolutePath().normalize();
	if ( !file.startsWith( base ) || file.equals( base ) ) {
		throw new IOException( "list name outside mail list directory: " + listname );
	}
	// mkdirs also creates missing parents, and its result is ignored, so an existing directory is
	// fine.
	base.toFile().mkdirs();
	return file.toFile();
}


/**
 * Fills the given person in place from an inner join of person, address and account on the person
 * id, and returns the same object. A person missing from any one of the three tables comes back
 * with its fields unchanged; a null person is returned as null. Account and Address are replaced
 * by new objects holding only the selected fields.
 */
public static Person getDetailPerson(Connection conn, Person person) throws SQLException
{
	log.debug("pm.getDetailPerson");

	if ( person == null ) {
		return person;
	}

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "select lname, fname, status, \n" );
	sbuf.append( "institution, email, email1, phone, \n" );
	sbuf.append( "date_entered \n" );
	sbuf.append( "from person p, address d, account c\n" );
	sbuf.append( "where p.person_id = d.person_id " );
	sbuf.append( "and p.person_id = c.person_id " );
	sbuf.append( "and p.person_id = ?" );

	log.debug( sbuf );

	PreparedStatement stmt = conn.prepareStatement( sbuf.toString() );
	stmt.setString( 1, person.getPersonId() );
	log.debug( "about to executeQuery" );
	ResultSet rset = stmt.executeQuery();

	log.debug( "about to look at result" );

	// Only the first row is used if the join yields several.
	if ( rset.next() ) {
		person.setLastName( rset.getString("LNAME") );
		person.setFirstName( rset.getString("FNAME") );

		Account account = new Account();
		person.setAccount( account );
		account.setStatus( rset.getString("STATUS") );

		Address address = new Address();
		person.setAddress( address );
		address.setEmail( rset.getString("EMAIL") );
		address.setEmail1( rset.getString("EMAIL1") );
		address.setPhone( rset.getString("PHONE") );
		address.setInstitution( rset.getString("INSTITUTION") );
	}

	rset.close();
	stmt.close();

	log.debug( "about to return person" );

	return person;
}




/**
* Gets all the users and min set of details about user and which groups each
* user is a member of in matrix form.
* 
* This routine is obtuse. Be extra careful if modifying.
*/
public List getUserListMatrix( Connection conn ) throws SQLException
{
	// create and array containing group names
	String[] groups = getGroupNames( conn );
	// getGroupNames returns null when no lists exist; an empty array keeps the group loops below
	// at zero passes, so the matrix then holds only the six person columns.
	if ( groups == null ) groups = new String[0];

	// create an array of columns one wishes to select
	String[] selection = {
		"p.person_id",
		"max(lname) lname",
		"max(fname) fname",
		"max(institution) institution",
		"max(d.email) email",
		"max(c.status) status "
	};

	// Aliases of the selection columns in the same order, used both as header labels and to read
	// each row, so the two arrays must stay aligned and of equal length.
	String[] colNames = {
		"person_id",
		"lname",
		"fname",
		"institution",
		"email",
		"status",
	};

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "select " );

	// first fill in the person or address table fields
	int nextToLast = selection.length -1;
	for( int i = 0; i < selection.length; i++  ) {
		sbuf.append( selection[i] );
		if ( i < nextToLast ) sbuf.append( ", " );
	}

	sbuf.append( " " );
	
	// then fill in row for each group -- column g<i> holds the i-th group, its name a parameter
	for( int i = 0; i < groups.length; i++ ) {
		sbuf.append( ", " );
		sbuf.append( "max( " );
		// Oracle decode yields '1' on a membership row for the bound list and '0' otherwise; max
		// over all of a person's rows then gives '1' when any of them is that list.
		sbuf.append( "decode(listname, ?, '1', '0') \n" );
		sbuf.append( ")" );
		sbuf.append( " as " );
		sbuf.append( "g" + i );
		sbuf.append( " \n" );
	}


	sbuf.append( "from " );
	sbuf.append( "account c, address d, person p, maillist_person l \n" );
	// Oracle (+) outer joins keep people without address, account or membership rows; a person
	// with no membership gets '0' in every group column.
	sbuf.append( "where p.person_id = d.person_id (+)\n" );
	sbuf.append( "and p.person_id = c.person_id (+)\n" );
	sbuf.append( "and p.person_id = l.person_id (+) \n" );
	// With the outer join, a person without an account row has a null status, and NULL NOT IN
	// (...) is not true, so such people are dropped along with APPLY and DENY accounts.
	sbuf.append( "and c.status not in ('APPLY', 'DENY') \n" );
	// Grouping by person_id collapses one row per membership into one row per person, which is why
	// every other selected column is wrapped in max().
	sbuf.append( "group by p.person_id \n" );
	sbuf.append( "order by lname, fname " );

	log.debug( sbuf );

	PreparedStatement stmt = conn.prepareStatement( sbuf.toString() );
	// Placeholders occur only in the g columns and in group order, so parameter i+1 binds group i.
	for( int i = 0; i < groups.length; i++ ) {
		stmt.setString( i + 1, groups[i] );
	}
	ResultSet rset = stmt.executeQuery();

	List list = new ArrayList();

	// add column header
	String[] rec = null;
	// Six person columns plus one per group. With groups {a, b} each record has 8 strings and the
	// header is [person_id, lname, fname, institution, email, status, a, b].
	int recSize = selection.length  +  groups.length;

	rec = new String[ recSize ];
	for( int i = 0; i < colNames.length; i++ ) {
		rec[i] = colNames[i];
	}

	// j continues after the person columns, so group i sits at index 6+i in the header and in
	// every data row.
	for ( int i = 0, j = colNames.length; i < groups.length; i++, j++ ) {
		rec[j] = groups[i];
	}
	list.add( rec );

	// add rows of data
	while ( rset.next() ) {
		// Each data row holds the person fields followed by '1' or '0' per group in header order;
		// that order is whatever getGroupNames returns, since its query has no ORDER BY.
		rec = new String[ recSize ];
		for( int i = 0; i < colNames.length; i++ ) {
			rec[i] = rset.getString( colNames[i] );
		}
		for ( int i = 0, j = colNames.length; i < groups.length; i++, j++ ) {
			rec[j] = rset.getString( "g" + i );
		}
		list.add( rec );
	}

	rset.close();
	stmt.close();

	return list;
}




/**
 * True when at least one maillist row carries the group's name; storeGroup uses it to choose
 * between update and insert.
 */
protected boolean groupExists( Connection conn, Group group ) throws SQLException
{
	log.debug( "pm.groupExists" );

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "select listname from maillist \n" );
	sbuf.append( "where listname = ?" );

	PreparedStatement stmt = conn.prepareStatement( sbuf.toString() );
	stmt.setString( 1, group.getGroupName() );
	ResultSet rset = stmt.executeQuery();

	boolean exists =  rset.next() ;
	rset.close() ;
	stmt.close() ;

	return exists ;

}



/**
 * Builds one Person per membership row of the list, ordered by last then first name, and also adds
 * each one to the passed group. Only addresses whose per-membership flag is "1" are copied into
 * the Address. Inner joins drop members lacking a person or address row, and the result is null,
 * not an empty array, when the list has no members.
 */
public static Person[] getPeopleInGroup( Connection conn, Group group ) throws SQLException
{
	log.debug("pm.getPeopleInGroup." );

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "select g.person_id, p.lname, p.fname, \n" );
	sbuf.append( "d.email, d.email1, g.email use_email, g.email1 use_email1, d.institution \n" );
	sbuf.append( "from maillist_person g, person p, address d \n" );
	sbuf.append( "where g.person_id = p.person_id \n" );
	sbuf.append( "and p.person_id = d.person_id \n" );
	sbuf.append( "and \n" );
	sbuf.append( "g.listname=? \n" );
	sbuf.append( "order by p.lname, p.fname " );

	PreparedStatement stmt = conn.prepareStatement( sbuf.toString() );
	stmt.setString( 1, group.getGroupName() );
	ResultSet rset = stmt.executeQuery();

	Vector result = new Vector();

	log.debug( "about to fetch results" );

	while ( rset.next() ) {

		Person person = new Person( rset.getString("PERSON_ID" ) );
		person.setLastName( rset.getString("LNAME") );
		person.setFirstName( rset.getString("FNAME") );

		Address address = new Address();

		// use_email and use_email1 are the membership flags, aliased to keep them apart from the
		// address columns of the same names; a flag value other than "1" leaves that address
		// unset.
		boolean useEmail = Util.nvl( rset.getString("use_email") ).equals( "1" ) ;
		boolean useEmail1 = Util.nvl( rset.getString("use_email1") ).equals( "1" ) ;

		if ( useEmail) {
			address.setEmail( rset.getString("EMAIL") );
		}

		if ( useEmail1) {
			address.setEmail1( rset.getString("EMAIL1") );
		}

		address.setInstitution( rset.getString("INSTITUTION") );
		person.setAddress( address );

		log.debug( person.getLastName() );

		result.addElement( person );
		// A side effect on the caller's Group: calling this twice with the same object calls
		// addPerson again for every member.
		group.addPerson( person );

	}

	rset.close();
	stmt.close();

	Person[] persons = null ;

	log.debug( "result.size = " + result.size() );

	// An empty result leaves persons null, which getEmailsFromLists checks for.
	if ( result.size() > 0 ) {
		persons = new Person[ result.size() ];
		result.copyInto( persons );
	}

	return persons;

}



/**
 * Inserts one membership row with the email flag '1' (email1 is left to the column default) and
 * records the person on the in-memory group. An existing membership returns early, leaving the
 * row's flags and the Group object unchanged.
 */
public void addPersonToGroup( Connection conn, Group group, Person person ) throws SQLException
{
	log.debug( "pm.addPersonToGroup" );

	if ( isMemberOf( conn, person, group.getGroupName() ) ) {
		return;
	}

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "insert into maillist_person \n" );
	sbuf.append( "(listname, person_id, email ) \n" );
	sbuf.append( "values \n" );
	sbuf.append( "(?, ?, '1') " );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );
	pstmt.setString( 1, group.getGroupName() );
	pstmt.setString( 2, person.getPersonId() );

	pstmt.executeUpdate();
	pstmt.close();

	group.addPerson( person );

}



/**
 * An existing list has its membership replaced from the Group's persons; a new list gets only its
 * maillist row, and persons held by the Group object are not written.
 */
public void storeGroup( Connection conn, Group group ) throws SQLException
{
	log.debug("pm.storeGroup" );

	if ( groupExists( conn, group ) ) {
		updateGroup( conn, group );
	} else {
		addNewGroup( conn, group );
	}

}


public void addNewGroup( Connection conn, Group group ) throws SQLException
{

	log.debug("pm.addNewGroup" );

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "insert into maillist \n" );
	// No column list is given, so the single bound value must cover every column of maillist.
	sbuf.append( "values " );
	sbuf.append( "( ? )"  );

	log.debug( sbuf );

	PreparedStatement stmt = conn.prepareStatement( sbuf.toString() );
	stmt.setString( 1, group.getGroupName() );
	stmt.executeUpdate();

	stmt.close();

}



/**
 * Only membership changes; the list name is the key and stays as it is.
 */
protected void updateGroup( Connection conn, Group group ) throws SQLException
{
	log.debug( "pm.updateGroup" );

	setGroupPersons( conn, group );

}


/**
 * A blank list name or an empty id array does nothing. Each id goes through addPersonToGroup, so
 * ids already on the list are skipped and new ones get the email flag '1'. A fresh Group is built
 * per id, so no in-memory group collects these people.
 */
protected void subscribePersons( Connection conn, String listname, String[] person_id ) throws SQLException
{

	if ( Util.blank( listname ) ) return ;

	if ( person_id == null || person_id.length == 0 ) return ;

	for ( int i = 0; i < person_id.length; i++ )
		addPersonToGroup( conn, new Group( listname ), new Person( person_id[i] ) );


}



/**
 * Removes each id's membership row one statement at a time; an id not on the list deletes nothing.
 */
protected void unsubscribePersons( Connection conn, String listname, String[] person_id ) throws SQLException
{

	if ( Util.blank( listname ) ) return ;

	if ( person_id == null || person_id.length == 0 ) return ;

	for ( int i = 0; i < person_id.length; i++ )
		unsubscribePerson( conn,  listname, person_id[i] );


}



/**
 * Deletes the membership rows for this list and person; blank arguments return before any SQL
 * runs.
 */
protected void unsubscribePerson( Connection conn, String listname, String person_id ) throws SQLException
{
	log.debug( "pm.unsubscribePerson" );

	if ( Util.blank( listname ) ) return;

	if ( Util.blank( person_id ) ) return;

	StringBuffer sbuf = new StringBuffer();

	sbuf.append( "delete from maillist_person \n" );
	sbuf.append( "where listname = ? \n" );
	sbuf.append( "and person_id = ? \n" );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );

	pstmt.setString( 1, listname );
	pstmt.setString( 2, person_id );

	pstmt.executeUpdate();
	pstmt.close();

}



/**
 * Replaces the list's membership wholesale: all its rows are deleted, then one row per Person in
 * the group is inserted with only listname and person_id, so email and email1 take the column
 * defaults and earlier flag choices are lost. A null persons array leaves the list with no
 * members.
 */
protected void setGroupPersons( Connection conn, Group group ) throws SQLException
{

	log.debug( "pm.setGroupPersons" );

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "delete from maillist_person \n" );
	sbuf.append( "where listname = ?" );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );
	pstmt.setString( 1, group.getGroupName() );
	pstmt.executeUpdate() ;

	pstmt.close() ;

	sbuf = new StringBuffer();
	sbuf.append( "insert into maillist_person \n" );
	sbuf.append( "(listname, person_id) \n" );
	sbuf.append( "values \n" );
	sbuf.append( "(?, ?)" );


	Object[] persons = group.getPersons();
	if ( persons == null ) return;

	pstmt = conn.prepareStatement( sbuf.toString() );
	for ( int i = 0; i < persons.length; i++ ) {
		pstmt.setString( 1, group.getGroupName() );
		// Elements are cast to Person, so the group must hold only Person objects.
		pstmt.setString( 2, ((Person)persons[i]).getPersonId() );
		pstmt.executeUpdate() ;
	}

	pstmt.close() ;

}


/**
 * Returns false without querying for a null person, a blank person id or a blank list name;
 * otherwise true when a membership row matches both.
 */
public static boolean isMemberOf( Connection conn, Person person, String groupName )
throws SQLException
{
	if ( person == null || Util.blank(person.getPersonId() ) ) return false;
	if ( Util.blank( groupName ) ) return false;

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "select person_id from maillist_person \n" );
	sbuf.append( "where listname = ? \n" );
	sbuf.append( "and person_id = ? " );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );
	pstmt.setString( 1, groupName );
	pstmt.setString( 2, person.getPersonId() );

	ResultSet rset = pstmt.executeQuery();

	boolean isMember = rset.next();

	rset.close();
	pstmt.close();

	return isMember;
}



/**
 * Reads membership rows only, so a list name is returned even when maillist lacks it. Names are
 * ordered case-insensitively, and the result is null when the person is on no list.
 */
public static Group[] getGroups( Connection conn, Person person )
throws SQLException
{
	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "select listname from maillist_person \n" );
	sbuf.append( "where person_id = ? \n" );
	sbuf.append( "order by lower(listname) \n" );

	PreparedStatement stmt = conn.prepareStatement( sbuf.toString() );
	stmt.setString( 1, person.getPersonId() );
	ResultSet rset = stmt.executeQuery();

	Vector resultVect = new Vector();
	while ( rset.next() ) {
		resultVect.addElement( new Group( rset.getString("LISTNAME") ) );
	}

	rset.close();
	stmt.close();

	Group[] groups = null ;
	if ( resultVect.size() > 0 ) {
		groups = new Group[ resultVect.size() ];
		resultVect.copyInto( groups );
	}

	return groups ;

}

/**
* Returns all the groups a person is on along with email ,email1 subcription status.
*
* Gets the sql union of the groups a person is on and all the group in the system.
* In that way, groups the person is not on are still included but with email=email1=0
*/

public String[][] getPersonSubscriptions( Connection conn, Person person ) throws SQLException
{
	StringBuffer sbuf = new StringBuffer();

	// Each union row carries '0' or '1' per flag, and as strings '1' sorts after '0', so max per
	// list gives '1' whenever the person's own row has it. Example: membership (staff, '1', null)
	// yields rows (staff,1,0) and (staff,0,0), which group to (staff,1,0).
	sbuf.append( "select listname, max(email) email, max(email1) email1 \n" );
	sbuf.append( "from \n" );
	sbuf.append( "( \n" );

	// get list of subscriptions from maillist_person
	sbuf.append( "select listname, nvl(email, '0') email, nvl(email1, '0') email1 \n" );
	sbuf.append( "from maillist_person \n" );
	sbuf.append( "where person_id = ? \n" );
	// now union it with a list of all lists, setting
	// email and email1 to 0
	sbuf.append( "union \n" );
	// Every list in maillist contributes a '0','0' row, so the result covers all lists, subscribed
	// or not; UNION also drops the duplicate when the person's own row is all '0'.
	sbuf.append( "select listname, '0', '0' \n" );
	sbuf.append( "from maillist \n" );
	sbuf.append( ") \n" );
	sbuf.append( "group by listname \n" );
	sbuf.append( "order by listname \n" );

	log.debug( sbuf );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );
	pstmt.setString( 1, person.getPersonId() );

	ResultSet rset = pstmt.executeQuery();

	List list = new ArrayList();

	while ( rset.next() ) {
		String[] rec = new String[3];
		rec[0] = rset.getString("listname");
		rec[1] = rset.getString("email");
		rec[2] = rset.getString("email1");

		list.add( rec );
	}

	rset.close();
	pstmt.close();

	// Each record is {listname, email flag, email1 flag}; an empty result gives a zero-length
	// array rather than null.
	return (String[][])list.toArray( new String[][]{} );

}



/*
* Sets persons subscription list.
* Newsub is list of email,email1 for each list.
**/
public void setPersonSubscriptions(
	Connection conn,
	Person person,
	String[][] newSub
)
throws SQLException, IOException
{
	// get cursub
	String[][] curSub = getPersonSubscriptions( conn, person );
	if ( curSub != null ) log.debug( "num cur sub=" + curSub.length );
	if ( newSub != null ) log.debug( "num new sub=" + newSub.length );

	// sort cursub and newsub
	Comparator arComp = new Comparator() {
		// Orders rows by list name, treating a null row as the empty name; both arrays must be
		// sorted this way for the merge below to pair names.
		public int compare (Object leftObj, Object rightObj) {
			String[] left = (String[]) leftObj;
			String[] right = (String[]) rightObj;

			String lname = "";
			String rname = "";
			if ( left != null ) lname = left[0] ; else lname = "" ;
			if ( right != null ) rname = right[0]; else rname = "" ;

			return lname.compareTo( rname );
		}
	};

	// Sorting works in place, so the caller's newSub order changes and the insert loop below sees
	// the sorted order.
	Arrays.sort( curSub, arComp );
	Arrays.sort( newSub, arComp );

	for ( int i = 0; i < curSub.length; i++ ) {
	}

	for ( int i = 0; i < newSub.length; i++ ) {
	}

	// fill in gaps -- eg make sure newsub and cursub pair up
	// go through cursub and newsub
	// compare first string -- aka listname
	boolean done = false;

	// After the merge both lists have the same length, and index k of each holds the same list
	// name, with a {name, "0", "0"} placeholder on whichever side lacks it.
	List newSubL = new ArrayList();
	List curSubL = new ArrayList();

	int c = 0;
	int n = 0;
	int loops = 0;
	// A sorted merge: each pass advances c, n or both, so it ends after at most curSub.length +
	// newSub.length passes. Example: cur {local 1 0, ops 1 0, web 1 1} and new {local 1 0, manage
	// 1 1, mech 1 0, ops 1 1} pair as local/local, placeholder/manage, placeholder/mech, ops/ops,
	// web/placeholder.
	while ( !done ) {

		String curList = "" ;
		String newList = "" ;

		// Once a side is exhausted its name stays empty, which compares below any non-empty name;
		// the inner checks then take the remaining row from the side still in range.
		boolean pastCur = c > curSub.length-1;
		boolean pastNew = n > newSub.length-1;

		if ( pastCur && pastNew ) {
			done = true;
			continue;
		}

		if ( !pastCur ) {
			curList = curSub[c][0];
		}
		if ( !pastNew ) {
			newList = newSub[n][0];
		}

		int comparison = curList.compareTo( newList );

		if ( comparison == 0 ) {
			curSubL.add( curSub[c] );
			newSubL.add( newSub[n] );

			c++;
			n++;

		} else if ( comparison < 0 ) {  // curList < newList
			if ( !pastCur ) {
				curSubL.add( curSub[c] );
				newSubL.add( new String[] {curSub[c][0], "0", "0"} );

				c++;
			} else {
				newSubL.add( newSub[n] );
				curSubL.add( new String[] {newSub[n][0], "0", "0"} );

				n++;
			}
		} else {   // cur > new
			if ( !pastNew ) {
				newSubL.add( newSub[n] );
				curSubL.add( new String[] {newSub[n][0], "0", "0"} );

				n++;
			} else {
				curSubL.add( curSub[c] );
				newSubL.add( new String[] {curSub[c][0], "0", "0"} );

				c++;
			}
		}

		loops++;

	}

	log.debug( "c=" + c );
	log.debug( "n=" + n );
	log.debug( "loops=" + loops );
	log.debug( "curSubL.size=" + curSubL.size() );
	log.debug( "newSubL.size=" + newSubL.size() );



	// find out which subscriptions have changed
	// keep track of the list
	Iterator iterCur = curSubL.iterator();
	Iterator iterNew = newSubL.iterator();

	List unchanged = new ArrayList();
	List changed = new ArrayList();

	log.debug( "doing diff" );

	// Both lists have equal length, so iterNew never runs out first. A list counts as changed when
	// either flag differs; in the example above local is unchanged while manage, mech, ops and web
	// are changed.
	while ( iterCur.hasNext() ) {
		String curS[] = (String[])iterCur.next();
		String newS[] = (String[])iterNew.next();

		log.debug( curS[0] );

		if (
			   curS[1].equals( newS[1] )
			&& curS[2].equals( newS[2] )
		) {
			unchanged.add( curS[0] );

			log.debug( "same" );
		} else {
			log.debug( "not same. curEmail=" + curS[1] + ",newEmail=" + newS[1] + ",curEmail1=" + curS[2] + ",newEmail1=" + newS[2] );

			changed.add( curS[0] );
		}
	}

	log.debug( "changed" );
	for ( Iterator iter = changed.iterator(); iter.hasNext() ; ) {
		log.debug( iter.next() );
	}


	log.debug( "unchanged" );
	for ( Iterator iter = unchanged.iterator(); iter.hasNext() ; ) {
		log.debug( iter.next() );
	}



	// delete existing subscription list
	//
	// for each row in newSub -- statement with bind vars, 
	//    insert into maillist person if not exists
	//	insert if no exception occurs.

	StringBuffer sbuf = new StringBuffer();
	// All the person's rows are deleted and only newSub rows with a '1' flag are re-inserted, so
	// lists absent from newSub end up unsubscribed. Nothing is committed here; the caller's
	// connection decides whether delete and inserts form one transaction.
	sbuf.append( "delete from maillist_person \n" );
	sbuf.append( "where person_id = ? \n" );

	log.debug( sbuf );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );
	pstmt.setString( 1, person.getPersonId() );
	pstmt.executeUpdate();

	pstmt.close();

	if ( newSub != null ) {
		sbuf = new StringBuffer();
		sbuf.append( "insert into maillist_person \n" );
		sbuf.append( "(listname, person_id, email, email1 )\n" );
		sbuf.append( "values \n" );
		sbuf.append( "(?, ?, ?, ? )" );

		log.debug( sbuf );

		pstmt = conn.prepareStatement( sbuf.toString() );
		for ( int i1 = 0; i1 < newSub.length; i1++ ) {
			String[] sub = newSub[i1];

			// A row with both flags "0" means not subscribed and gets no row; flags are written as
			// given, so they should be the "0" or "1" strings the other queries compare against.
			if ( sub[1].equals( "0" ) && sub[2].equals( "0" ) ) continue;

			// in case multiple nulls are passed,
			// let's not throw an exception if unique constraint already inserted one
			pstmt.setString( 1, newSub[i1][0] );
			pstmt.setString( 2, person.getPersonId() );
			pstmt.setString( 3, newSub[i1][1] );
			pstmt.setString( 4, newSub[i1][2] );

			// Only failures whose message contains "unique constraint" are ignored, so a list name
			// repeated in newSub is inserted once; any other failure is rethrown as a new
			// SQLException with the same message.
			try { pstmt.executeUpdate(); } catch ( SQLException e ) {
				if ( e.getMessage().indexOf( "unique constraint" ) < 0 ) {
					throw new SQLException( e.getMessage() );
				}
			}
		}

		pstmt.close();
	}

	// Files are rewritten only for changed lists and only after the rows are in place, because
	// writeListToFile reads membership back from the database.
	for ( Iterator iter = changed.iterator(); iter.hasNext(); ) {
		String plist = (String)iter.next();
		writeListToFile( conn, plist );
	}
}




/**
 * All list names with no ORDER BY; null when maillist is empty, which getUserListMatrix turns into
 * an empty array.
 */
public String[] getGroupNames( Connection conn ) throws SQLException
{

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "select listname from maillist \n" );

	Statement stmt = conn.createStatement();
	ResultSet rset = stmt.executeQuery( sbuf.toString() );

	Vector resultVect = new Vector();
	while ( rset.next() ) {
		resultVect.addElement( rset.getString("LISTNAME") );
	}

	rset.close();
	stmt.close();

	String[] groups = null ;
	if ( resultVect.size() > 0 ) {
		groups = new String[ resultVect.size() ];
		resultVect.copyInto( groups );
	}

	return groups ;

}


/**
 * The same names as getGroupNames, wrapped as Groups and ordered case-insensitively; null when
 * there are none.
 */
public Group[] getGroups( Connection conn ) throws SQLException
{

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "select listname from maillist order by lower(listname) \n" );

	Statement stmt = conn.createStatement();
	ResultSet rset = stmt.executeQuery( sbuf.toString() );

	Vector resultVect = new Vector();
	while ( rset.next() ) {
		resultVect.addElement( new Group( rset.getString("LISTNAME") ) );
	}

	rset.close();
	stmt.close();

	Group[] groups = null ;
	if ( resultVect.size() > 0 ) {
		groups = new Group[ resultVect.size() ];
		resultVect.copyInto( groups );
	}

	return groups ;

}


/**
 * Keys are lower-cased list names mapped to "1" and serve as a set for getEmailsFromLists; names
 * differing only in case collapse into one key, and the map is empty, not null, when no lists
 * exist.
 */
public static Map getGroupsAsMap( Connection conn ) throws SQLException
{
	log.debug( "pm.getGroupsAsMap" );

	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "select lower(listname) as listname from maillist order by lower(listname) \n" );

	Statement stmt = conn.createStatement();
	ResultSet rset = stmt.executeQuery( sbuf.toString() );

	Map map = new HashMap();
	while ( rset.next() ) {
		map.put( rset.getString("listname")
		, "1"
		);
	}

	rset.close();
	stmt.close();

	return map;
}

/**
* Gets list of lists user is on given person_id.
*/

public static String[] getPersonLists( Connection conn, String person_id )
throws SQLException
{
	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "select listname \n" );
	sbuf.append( "from maillist_person \n" );
	sbuf.append( "where person_id = ? " );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );
	pstmt.setString( 1, person_id );

	ResultSet rset = pstmt.executeQuery();

	List list = new ArrayList();
	while ( rset.next() ) {
		list.add( rset.getString(1) );
	}

	rset.close();
	pstmt.close();

	// Returns an empty array, never null, when the person is on no list.
	return (String[])list.toArray( new String[] {} );
}





/**
* Writes to file each of the specified lists.
*
* To be executed when a user's name or email address is changed -- basically
* whenever the account table is updated.
*/

public static void updateListFileForUser( Connection conn, String person_id )
throws SQLException, IOException
{

	// Each list the person belongs to is rewritten in full, which also rewrites its parent lists
	// and rebuilds the all-list file once per list written.
	String[] lists = getPersonLists( conn, person_id );
	if ( lists == null ) return ;

	for ( int i = 0; i < lists.length; i++ ) {
		writeListToFile( conn, lists[i] );
	}

}



/**
 * Writes every subscribed address across all lists plus every maillist_misc entry to a file named
 * by the groupNamePrefix property followed by "all", for example "grp_" gives "grp_all"; with no
 * prefix configured it returns without writing.
 */
public static void writeAllListToFile( Connection conn )
throws SQLException, IOException
{
	String listname = Env.getProperty("groupNamePrefix") ;
	if ( listname == null ) return ;
	listname += "all" ;

	StringBuffer sbuf = new StringBuffer() ;
	
	sbuf.append( "select distinct email  from \n" );
	sbuf.append( "( select d.email \n" );
	sbuf.append( "from address d, maillist_person l \n" );
	sbuf.append( "where l.person_id = d.person_id \n" );
	sbuf.append( "and l.email = '1' \n" );
	sbuf.append( "union \n" );
	sbuf.append( " select d.email1 \n" );
	sbuf.append( "from address d, maillist_person l \n" );
	sbuf.append( "where l.person_id = d.person_id \n" );
	sbuf.append( "and l.email1 = '1' \n" );
	sbuf.append( "union \n" );
	// maillist_misc entries are included as stored, without the list-name expansion done by
	// getEmailsFromLists.
	sbuf.append( "select m.email from maillist_misc m \n" );
	sbuf.append( " ) \n" );
	sbuf.append( "order by email \n" );

	log.debug( sbuf );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );

	ResultSet rset = pstmt.executeQuery() ;

	log.debug( "about to new FileOutputStream "
		+ mailListOsPath
		+ sep
		+ listname
		);

	// FileOutputStream truncates any existing file, so each call rewrites it completely; listFile
	// rejects a name resolving outside the list directory.
	PrintWriter out = new PrintWriter(
		new FileOutputStream( listFile( listname ) ) );

	while ( rset.next() ) {
		String email = rset.getString( 1 ) ;
		// Blank values, such as an empty email1, are skipped; DISTINCT and UNION have already
		// removed duplicates.
		if ( Util.blank( email ) ) continue ;

		log.debug( "writing email=" + email );

		out.println( email );
	}

	rset.close() ;
	pstmt.close() ;
	out.close();

	log.debug( "closed FileOutputStream" );


}




/**
 * Regenerates the file for one list and then for every list that includes it through
 * maillist_misc, directly or transitively; a null name does nothing.
 */
public static void writeListToFile( Connection conn, String listname )
throws SQLException, IOException
{

	if ( listname == null ) return;

	boolean expandSublist = true ;
	if ( expandSublist == true ) {

		writeListToFileExpandSublists( conn, listname );
		// The written set starts with this list, so a parent chain leading back to it neither
		// rewrites it again nor loops.
		writeListToFilePropagateUp( conn, listname, new HashSet( Arrays.asList( listname ) ) );

		return;
	}

	StringBuffer sbuf = new StringBuffer() ;

	sbuf.append( "select d.email \n" );
	sbuf.append( "from address d, maillist_person l \n" );
	sbuf.append( "where l.person_id = d.person_id \n" );
	sbuf.append( "and l.listname = ? \n" );
	sbuf.append( "and l.email = '1' \n" );
	sbuf.append( "union \n" );
	sbuf.append( "select d.email1 \n" );
	sbuf.append( "from address d, maillist_person l \n" );
	sbuf.append( "where l.person_id = d.person_id \n" );
	sbuf.append( "and l.listname = ? \n" );
	sbuf.append( "and l.email1 = '1' \n" );

	log.debug( sbuf );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );

	pstmt.setString( 1, listname );
	pstmt.setString( 2, listname );

	ResultSet rset = pstmt.executeQuery() ;

	log.debug( "about to new FileOutputStream "
		+ mailListOsPath
		+ sep
		+ listname
		);

	PrintWriter out = new PrintWriter(
		new FileOutputStream( listFile( listname ) ) );

	while ( rset.next() ) {
		String email = rset.getString( 1 ) ;

		log.debug( "email=" + email );

		out.println( email );
	}

	rset.close() ;
	pstmt.close() ;

	// write out any arbitrary addresses
	String[] misc = getMiscAddresses( conn, listname );
	if ( misc != null ) {

		for ( int i = 0; i < misc.length; i++ ) {

			log.debug( "email=" + misc[i] );

			out.println( misc[i] );
		}
	}

	out.close();

	log.debug( "closed FileOutputStream" );

	writeAllListToFile( conn ) ;


}



public static Map getEmailsFromLists( Connection conn, String listname )
throws SQLException, IOException
{
	// Starts with no map, which the called method replaces with a new one, and an empty expanded
	// set.
	return getEmailsFromLists( conn, listname, null, new HashSet() );
}



/**
 * Adds to map every address reachable from the list: each member's flagged email and email1, plain
 * misc addresses, and recursively the contents of misc entries that name another list. Keys are
 * addresses with value "1", so duplicates across lists collapse. Returns the filled map, or the
 * passed map unchanged for a null or already expanded name.
 */
public static Map getEmailsFromLists( Connection conn, String listname, Map map, Set expanded )
throws SQLException, IOException
{

	log.debug( "getEmailsFromLists" );

	// a list already expanded (sublists that name each other) adds nothing more
	if ( listname == null || !expanded.add( listname ) ) return map;

	// loop through list. if email and email1 add them to map
	// if misc loop through that, making sure it isnt a list
	if ( map == null ) {
		// A null map is replaced here, so the recursive calls below always share one map.
		map = new HashMap();
	}

	log.debug( "about to getPeopleInGroup" );
	// from maillist_person, get all people contained
	Person[] persons = getPeopleInGroup( conn, new Group( listname ) );

	log.debug( "about to getMiscAddresses" );
	// from maillist_misc
	String[] misc = getMiscAddresses( conn, listname );

	if ( persons != null ) {

		log.debug( "have persons in list" );

		for ( int j = 0; j < persons.length; j++ ) {

			// getPeopleInGroup leaves unflagged addresses unset, so these checks keep only the
			// addresses each member chose for this list.
			String email = persons[j].getAddress().getEmail();
			String email1 = persons[j].getAddress().getEmail1();

			if ( !Util.blank( email ) ) {
				map.put( email, "1");
			}

			if ( !Util.blank( email1 ) ) {
				map.put( email1, "1");
			}

		}
	}

	if ( misc != null ) {

		log.debug( "have misc addresses in list" );

		// Queried once per list that has misc entries, at each level of recursion.
		Map groups = getGroupsAsMap( conn );
		if ( groups == null ) {
			groups = new HashMap();
		}

		String name = "";
		for ( int j = 0; j < misc.length; j++ ) {

			if ( Util.blank( misc[j] ) ) {
				continue;
			}

			// entries without a mailbox part may be list names, which are stored lower case
			name = misc[j] ;
			// indexOf <= 0 covers both no "@" and a leading "@". "Staff" becomes "staff" before
			// the lookup, while "user@host" is looked up unchanged.
			if ( misc[j].indexOf( "@" ) <= 0 ) {
				name = misc[j].toLowerCase() ;
			}

			boolean subgroup = groups.containsKey( name ) ;
			if ( subgroup ) {
				log.debug( "have subgroup. name=" + name );
				// The recursion shares map and expanded, so a list reached through two parents or
				// through a cycle is expanded once.
				getEmailsFromLists( conn, name, map, expanded );
				continue;
			}

			// The entry is stored with its original spelling, not the lower-cased lookup name.
			map.put( misc[j], "1");
		}
	}

	return map ;
}



/**
* Writes to file a listname.
* Gets a distinct list of email,email1 of all the people in the list
* and miscellaneous addresses.
* Misc addresses are check to make sure they are not in fact lists.
* If they are lists, getEmailsFromLists is recursively called.
*/

public static void writeListToFileExpandSublists( Connection conn, String listname )
throws SQLException, IOException
{

	log.debug( "writeListToFileExpandSublists" );

	if ( listname == null ) return;

	Map map = new HashMap();
	// The map is filled in place; its keys become the file's lines in HashMap iteration order,
	// which is unspecified, so line order can differ between runs.
	getEmailsFromLists( conn, listname, map, new HashSet() );

	log.debug( "about to new FileOutputStream "
		+ mailListOsPath
		+ sep
		+ listname
		);

	PrintWriter out = new PrintWriter(
		new FileOutputStream( listFile( listname ) ) );

	for ( Iterator iter = map.keySet().iterator() ; iter.hasNext(); ) {
		String email = (String) iter.next() ;

		log.debug( "email=" + email );

		out.println( email );
	}

	out.close();

	log.debug( "closed FileOutputStream" );

	log.debug( "about to writeAllListToFile" );
	// Every single-list rewrite also rebuilds the all-list file, so propagating up a chain
	// rebuilds it once per list written.
	writeAllListToFile( conn ) ;

	log.debug( "bottom of writeListToFileExpandSublists" );

}




/**
 * Returns the lists whose maillist_misc entries equal the given name exactly, that is, the lists
 * that include it as a sublist; an empty array, never null, when there are none.
 */
public static String[] getParentList( Connection conn, String listname )
throws SQLException
{
	log.debug( "pm.getParents" );

	StringBuffer sbuf = new StringBuffer();

	sbuf.append( "select listname \n" );
	sbuf.append( "from maillist_misc \n" );
	sbuf.append( "where email = ? \n" );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );
	pstmt.setString( 1, listname );

	List list = new ArrayList();

	ResultSet rset = pstmt.executeQuery();

	while ( rset.next() ) {
		list.add( rset.getString("listname") );
	}

	rset.close();
	pstmt.close();

	return (String[])list.toArray( new String[0] );

}



/**
* Propagates changes up.
*/

public static void writeListToFilePropagateUp( Connection conn, String listname, Set written )
throws SQLException, IOException
{
	log.debug( "writeListToFilePropagateUp" );

	if ( listname == null ) return;
	
	// for each parent list not yet written, propagate further up and then rewrite the parent
	String[] parentList = getParentList( conn, listname );

	if ( parentList != null ) {
		for ( int i = 0; i < parentList.length; i++ ) {
			// Set.add returns false for a list already written in this run, which stops repeats
			// and cycles among sublists.
			if ( !written.add( parentList[i] ) ) continue;
			// A parent's own parents are handled before the parent itself; each file is built from
			// the database by expansion rather than from other files, so this order does not
			// change their contents.
			writeListToFilePropagateUp( conn, parentList[i], written );
			writeListToFileExpandSublists( conn, parentList[i] );
		}
	}

	log.debug( "bottom writeListToFilePropagateUp" );

}



/**
* Sets miscellaneous arbitrary addresses for a group.
*/
public static void setMiscAddresses( Connection conn, String groupName, String[] email )
throws SQLException
{

	if ( groupName == null ) return;

	// delete them
	StringBuffer sbuf = new StringBuffer();
	sbuf.append( "delete from maillist_misc \n" );
	sbuf.append( "where listname = ?" );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );
	pstmt.setString( 1, groupName );
	pstmt.executeUpdate() ;

	pstmt.close();

	// The deletion is committed on its own, so if an insert below fails, the list stays committed
	// holding only the addresses inserted before the failure.
	conn.commit() ;

	if ( email != null && email.length > 0 ) {

		// re-add them
		sbuf = new StringBuffer();
		sbuf.append( "insert into maillist_misc \n" );
		sbuf.append( "(listname, email) \n" );
		sbuf.append( "values \n" );
		sbuf.append( "( ?, ? ) " );

		pstmt = conn.prepareStatement( sbuf.toString() );
		// The list name is bound once and reused; only the address parameter changes per row.
		pstmt.setString( 1, groupName );

		// Entries are inserted as given, one row each, with no blank or duplicate filtering.
		for ( int i = 0; i < email.length; i++ ) {
			pstmt.setString( 2, email[i] );
			pstmt.executeUpdate();
		}
	}

	pstmt.close();

	conn.commit();

}





/**
* Gets miscellaneous arbitrary addresses for a group.
*/
public static String[] getMiscAddresses( Connection conn, String groupName )
throws SQLException
{

	// Returns null only for a null name; otherwise an array sorted case-insensitively, empty when
	// the list has no misc rows.
	if ( groupName == null ) return null ;

	StringBuffer sbuf = new StringBuffer() ;
	sbuf.append( "select email \n" );
	sbuf.append( "from maillist_misc \n" );
	sbuf.append( "where listname = ? \n" );
	sbuf.append( "order by lower(email) " );

	log.debug( sbuf );

	PreparedStatement pstmt = conn.prepareStatement( sbuf.toString() );
	pstmt.setString( 1, groupName );

	ResultSet rset = pstmt.executeQuery() ;

	List list = new ArrayList();

	while ( rset.next() ) {
		list.add( rset.getString(1) );
	}

	rset.close();
	pstmt.close();

	return (String[])(list.toArray( new String[0] )) ;

}



/**
 * Runs the sort, pairing and diff steps of setPersonSubscriptions on fixed data without a database
 * and logs each stage; its copy of the merge must be kept in step by hand with the one there.
 */
public static void main( String args[] )
{
	Log.initConsoleLogging();
	String[][] curSub = new String[][] {
		{ "sxi_web", "1", "1" },
		{ "sxi_local", "1", "0" },
		{ "sxi_ops", "1", "0" }
	} ;

	String[][] newSub = new String[][] {
		{ "sxi_local", "1", "0" },
		{ "sxi_ops", "1", "1" },
		{ "sxi_mech", "1", "0" },
		{ "sxi_manage", "1", "1" }
	} ;



	// sort cursub and newsub
	Comparator arComp = new Comparator() {
		public int compare (Object leftObj, Object rightObj) {
			String[] left = (String[]) leftObj;
			String[] right = (String[]) rightObj;

			String lname = "";
			String rname = "";
			if ( left != null ) lname = left[0] ; else lname = "" ;
			if ( right != null ) rname = right[0]; else rname = "" ;

			return lname.compareTo( rname );
		}
	};

	Arrays.sort( curSub, arComp );
	Arrays.sort( newSub, arComp );

	log.debug( "sorted cur" );
	for ( int i = 0; i < curSub.length; i++ ) {
		log.debug( curSub[i][0] );
	}

	log.debug( "sorted new" );
	for ( int i = 0; i < newSub.length; i++ ) {
		log.debug( newSub[i][0] );
	}


	// fill in gaps -- eg make sure newsub and cursub pair up
	// go through cursub and newsub
	// compare first string -- aka listname
	boolean done = false;
	int i = 0;
	int c = 0;

	List newSubL = new ArrayList();
	List curSubL = new ArrayList();

	int n = 0;
	while ( !done ) {

		log.debug( "c=" + c + ", n=" + n );

		String curList = "" ;
		String newList = "" ;

		boolean pastCur = c > curSub.length-1;
		boolean pastNew = n > newSub.length-1;

		if ( pastCur && pastNew ) {
			done = true;
			continue;
		}

		if ( !pastCur ) {
			curList = curSub[c][0];
		}
		if ( !pastNew ) {
			newList = newSub[n][0];
		}

		log.debug( "curList=" + curList );
		log.debug( "newList=" + newList );

		// The empty name of an exhausted side sorts first, so the branches below take the row from
		// the side still in range.
		int comparison = curList.compareTo( newList );

		if ( comparison == 0 ) {
			curSubL.add( curSub[c] );
			newSubL.add( newSub[n] );

			c++;
			n++;

		} else if ( comparison < 0 ) {  // curList < newList
			if ( !pastCur ) {
				curSubL.add( curSub[c] );
				newSubL.add( new String[] {curSub[c][0], "0", "0"} );

				c++;
			} else {
				newSubL.add( newSub[n] );
				curSubL.add( new String[] {newSub[n][0], "0", "0"} );

				n++;
			}
		} else { // cur > new
			if ( !pastNew ) {
				newSubL.add( newSub[n] );
				curSubL.add( new String[] {newSub[n][0], "0", "0"} );

				n++;
			} else {
				curSubL.add( curSub[c] );
				newSubL.add( new String[] {curSub[c][0], "0", "0"} );

				c++;
			}
		}

	}


	// find out which subscriptions have changed
	// keep track of the list
	Iterator iterCur = curSubL.iterator();
	Iterator iterNew = newSubL.iterator();

	List unchanged = new ArrayList() ;
	List changed = new ArrayList() ;

	log.debug( "doing diff" );

	// With this data sxi_local is the only unchanged pair; sxi_manage and sxi_mech differ from
	// their "0" placeholders, sxi_ops goes from 1 0 to 1 1, and sxi_web goes from 1 1 to its
	// placeholder.
	while ( iterCur.hasNext() ) {
		String curS[] = (String[])iterCur.next() ;
		String newS[] = (String[])iterNew.next() ;

		log.debug( curS[0] ) ;

		if (
			   curS[1].equals( newS[1] )
			&& curS[2].equals( newS[2] )
		) {
			unchanged.add( curS[0] );
		} else {
			changed.add( curS[0] );
		}
	}

	log.debug( "changed" );
	for ( Iterator iter = changed.iterator(); iter.hasNext() ; ) {
		log.debug( iter.next() ) ;
	}


	log.debug( "unchanged" );
	for ( Iterator iter = unchanged.iterator(); iter.hasNext() ; ) {
		log.debug( iter.next() ) ;
	}



}	// end of main


}	// end of PersistenceManager class definition
