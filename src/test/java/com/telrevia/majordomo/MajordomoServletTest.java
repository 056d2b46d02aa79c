/*
 * Tests of the maillist_admin pages: each test seeds lists directly in the maillist,
 * maillist_person and maillist_misc tables, drives the pages through a logged-in Browser, then
 * checks both the HTML and the majordomo list files written under workDir/maillists. The admin
 * helper creates and logs in a member of the maillist_admin group, and list creates a list after
 * deleting any file of the same name and the team_all file, so file assertions see only what the
 * current run wrote. File and email-only output are compared as unordered sets of non-blank lines,
 * so order and line endings never affect a result.
 */
package com.telrevia.majordomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrevia.dbpool.DBPool;
import com.telrevia.test.WebApp;
import com.telrevia.test.WebApp.Browser;

/** The maillist_admin pages and the majordomo list files they write. */
public class MajordomoServletTest {

    @BeforeClass
    public static void start() throws Exception {
	WebApp.start();
    }

    /** A browser logged in as a new maillist_admin member. */
    private static Browser admin(String username) throws Exception {
	WebApp.addUser(username, "Right#Pass1", "APPROVE", "maillist_admin");
	Browser browser = new Browser();
	browser.login(username, "Right#Pass1", "/maillist_admin?cmd=home");
	return browser;
    }

    private static File file(String name) {
	// Files live under the directory named by the workDir system property; a missing property
	// leaves the path relative to the working directory.
	return new File(System.getProperty("workDir"), "maillists/" + name);
    }

    /** A list with the given members (email flag set) and extra addresses; no files of an earlier run. */
    private static void list(String name, String[] members, String... misc) throws Exception {
	// Removing earlier files stops a stale file from satisfying an assertion that the servlet
	// should have rewritten.
	file(name).delete();
	file("team_all").delete();
	WebApp.sql("insert into maillist values (?)", name);
	for (String member : members) {
	    // email '1' subscribes the person's primary address; the email1 column, as in the
	    // subscriptions test, covers the second address.
	    WebApp.sql("insert into maillist_person (listname, person_id, email) values (?, ?, '1')", name, member);
	}
	for (String address : misc) {
	    // A misc entry may be a plain address or the name of another list, which is then expanded
	    // as a sublist.
	    WebApp.sql("insert into maillist_misc (listname, email) values (?, ?)", name, address);
	}
    }

    private static Set<String> lines(String text) {
	// Splitting on \r?\n accepts both line endings; removing "" makes an empty file yield an empty
	// set, since "".split gives one empty element.
	Set<String> set = new HashSet<String>(Arrays.asList(text.trim().split("\r?\n")));
	set.remove("");
	return set;
    }

    private static Set<String> listFile(String name) throws Exception {
	// Reading fails with an exception when the file was never written, so every call also asserts
	// that the servlet produced the file.
	return lines(new String(Files.readAllBytes(file(name).toPath()), "UTF-8"));
    }

    private static Set<String> set(String... values) {
	return new HashSet<String>(Arrays.asList(values));
    }

    @Test
    public void homeLinksToThePagesWithTheMount() throws Exception {
	String page = admin("mlhome").get("/maillist_admin?cmd=home");
	assertTrue(page.contains("<a href='maillist_admin?cmd=view-users'>"));
	assertTrue(page.contains("last-location=" + WebApp.MOUNT + "/maillist_admin?cmd=home'"));
    }

    @Test
    public void viewUsersShowsPeopleByListButNotApplicants() throws Exception {
	Browser browser = admin("mlvu");
	WebApp.addUser("mlvuapply", "Right#Pass1", "APPLY");
	list("mlvu_list", new String[] {"mlvu", "mlvuapply"});
	// The apostrophe in this name must appear as &#39; in the page.
	list("mlvu_o'list", new String[] {"mlvu"});
	String page = browser.get("/maillist_admin?cmd=view-users");
	assertTrue(page.contains("<td>mlvu_list</td>"));
	assertTrue(page.contains("cmd=request-edit-person-subscriptions&person_id=mlvu'>Lastmlvu, Firstmlvu</a>"
	    + "</td><td>Lab</td><td>mlvu@example.org</td><td>APPROVE</td>"));
	// Everything up to the person's link is dropped and the rest is cut at the next <tr>, leaving
	// only that person's row, so both list names are checked as belonging to mlvu.
	String row = page.replaceAll("(?s).*person_id=mlvu'>", "").split("<tr>")[0];
	assertTrue(row.contains("<td>mlvu_list</td>") && row.contains("<td>mlvu_o&#39;list</td>"));
	// The APPLY account is subscribed to mlvu_list but must not be listed.
	assertFalse(page.contains("person_id=mlvuapply"));
    }

    @Test
    public void viewListsLinksEachList() throws Exception {
	Browser browser = admin("mlvl");
	list("mlvl_list", new String[0]);
	assertTrue(browser.get("/maillist_admin?cmd=view-lists")
	    .contains("<A HREF='" + WebApp.MOUNT + "/maillist_admin?cmd=view-list&group=mlvl_list'>mlvl_list</A>"));
    }

    @Test
    public void viewListShowsMembersAndExtraAddressesAndExports() throws Exception {
	Browser browser = admin("mldl");
	WebApp.addUser("mldlsub", "Right#Pass1", "APPROVE");
	list("mldl_sub", new String[] {"mldlsub"});
	list("mldl_list", new String[] {"mldl"}, "extra@mldl.org", "mldl_sub");
	String page = browser.get("/maillist_admin?cmd=view-list&group=mldl_list");
	assertTrue(page.contains("name='remove_person_id' value='mldl'"));
	assertTrue(page.contains("Lastmldl, Firstmldl"));
	assertTrue(page.contains("mldl@example.org"));
	// The textarea shows misc entries verbatim, including the sublist name.
	assertTrue(page.contains("extra@mldl.org\nmldl_sub\n</textarea>"));
	// email_only output expands the mldl_sub sublist to its member's address instead of printing
	// the list name.
	assertEquals(set("mldl@example.org", "extra@mldl.org", "mldlsub@example.org"),
	    lines(browser.get("/maillist_admin?cmd=view-list&group=mldl_list&email_only=1")));
    }

    @Test
    public void editPersonSubscriptionsRewritesRowsAndChangedListFiles() throws Exception {
	Browser browser = admin("mlps");
	WebApp.sql("update address set email1 = 'second@mlps.org' where person_id = 'mlps'");
	list("mlps_a", new String[] {"mlps"});
	list("mlps_b", new String[0]);
	String page = browser.get("/maillist_admin?cmd=request-edit-person-subscriptions&person_id=mlps");
	// Checkbox names take the form listname:column, one per address column of the person.
	assertTrue(page.contains("name=\"mlps_a:email\"  checked >"));
	assertTrue(page.contains("name=\"mlps_b:email1\" >"));
	// Only mlps_b boxes are posted, so the mlps_a subscription is dropped and its rows are
	// replaced.
	browser.post("/maillist_admin", "cmd", "submit-edit-person-subscriptions", "person_id", "mlps",
	    "mlps_b:email", "on", "mlps_b:email1", "on");
	assertTrue(browser.url.endsWith("/maillist_admin?cmd=request-edit-person-subscriptions&person_id=mlps"));
	assertEquals("mlps_b:1:1", WebApp.value("select listname || ':' || email || ':' || email1"
	    + " from maillist_person where person_id = 'mlps'"));
	assertEquals("1", WebApp.value("select count(*) from maillist_person where person_id = 'mlps'"));
	// The mlps_a file is rewritten empty because that list changed.
	assertEquals(set(), listFile("mlps_a"));
	assertEquals(set("mlps@example.org", "second@mlps.org"), listFile("mlps_b"));
    }

    @Test
    public void editPersonSubscriptionsPageEscapesTheIdAndListNames() throws Exception {
	Browser browser = admin("mlpe");
	WebApp.addUser("<b>mlpe</b>", "Right#Pass1", "APPROVE");
	list("<b>mlpe_a</b>", new String[0]);
	String page = browser.get("/maillist_admin?cmd=request-edit-person-subscriptions&person_id=%3Cb%3Emlpe%3C/b%3E");
	assertTrue(page.contains("name=\"person_id\" value=\"&lt;b&gt;mlpe&lt;/b&gt;\">"));
	assertTrue(page.contains("<TD>&lt;b&gt;mlpe_a&lt;/b&gt;</TD><TD><INPUT type=\"checkbox\" name=\"&lt;b&gt;mlpe_a&lt;/b&gt;:email\" >"));
    }

    @Test
    public void createListRegistersTheListOnceInLowerCase() throws Exception {
	Browser browser = admin("mlcl");
	assertTrue(browser.get("/maillist_admin?cmd=request-create-list")
	    .contains("<input type='hidden' name='cmd' value='submit-create-list'>"));
	// The name is stored in lower case, so "MLCL_New" becomes mlcl_new and a second submission of
	// it is refused.
	assertTrue(browser.post("/maillist_admin", "cmd", "submit-create-list", "group", "MLCL_New").startsWith("OK"));
	assertEquals("1", WebApp.value("select count(*) from maillist where listname = 'mlcl_new'"));
	assertTrue(browser.post("/maillist_admin", "cmd", "submit-create-list", "group", "mlcl_new")
	    .startsWith("mlcl_new already exists."));
	// The first post creates the list; the second must echo the existing name escaped.
	browser.post("/maillist_admin", "cmd", "submit-create-list", "group", "<b>mlcl</b>");
	assertTrue(browser.post("/maillist_admin", "cmd", "submit-create-list", "group", "<b>mlcl</b>")
	    .startsWith("&lt;b&gt;mlcl&lt;/b&gt; already exists."));
    }

    @Test
    public void miscAddressesSetExtrasRemoveAndSubscribeMembers() throws Exception {
	Browser browser = admin("mlma");
	WebApp.addUser("mlmaold", "Right#Pass1", "APPROVE");
	WebApp.addUser("mlmanew", "Right#Pass1", "APPROVE");
	list("mlma_list", new String[] {"mlmaold"}, "gone@mlma.org");
	// Addresses are split on commas and newlines; removal and subscription happen in the same
	// post, and an empty subscribe_search redirects to the list view instead of showing search
	// results.
	browser.post("/maillist_admin", "cmd", "submit-misc-addresses", "listname", "mlma_list",
	    "miscAddresses", "one@mlma.org, two@mlma.org\n", "remove_person_id", "mlmaold",
	    "subscribe_person_id", "mlmanew", "subscribe_search", "");
	assertTrue(browser.url.endsWith("/maillist_admin?cmd=view-list&group=mlma_list"));
	assertEquals("mlmanew", WebApp.value("select person_id from maillist_person where listname = 'mlma_list'"));
	assertEquals("2", WebApp.value("select count(*) from maillist_misc where listname = 'mlma_list'"));
	assertEquals(set("mlmanew@example.org", "one@mlma.org", "two@mlma.org"), listFile("mlma_list"));
    }

    @Test
    public void miscAddressesSearchOffersPeopleToSubscribe() throws Exception {
	Browser browser = admin("mlse");
	WebApp.addUser("mlseone", "Right#Pass1", "APPROVE");
	WebApp.addUser("mlsetwoa", "Right#Pass1", "APPROVE");
	WebApp.addUser("mlsetwob", "Right#Pass1", "APPROVE");
	list("mlse_list", new String[] {"mlse"}, "keep@mlse.org");
	WebApp.sql("update person set lname = '<b>Bo</b>' where person_id in ('mlseone', 'mlsetwoa')");
	// One search string holds several terms: an exact address is offered checked, a name fragment
	// matching two people is offered unchecked, a current member is shown without a checkbox, and
	// a term with no match is echoed back.
	String page = browser.post("/maillist_admin", "cmd", "submit-misc-addresses", "listname", "mlse_list",
	    "do_not_change_misc_address", "1", "subscribe_search", "mlseone@example.org, mlsetwo mlse@example.org, zzmlsenone");
	assertTrue(page.contains("name='subscribe_person_id' value='mlseone' checked>"));
	assertTrue(page.contains("name='subscribe_person_id' value='mlsetwoa'>"));
	assertTrue(page.contains("name='subscribe_person_id' value='mlsetwob'>"));
	assertTrue(page.contains("<td>&nbsp;</td><td>Lastmlse, Firstmlse</td>"));
	assertTrue(page.contains("checked></td><td>&lt;b&gt;Bo&lt;/b&gt;, Firstmlseone</td>"));
	assertTrue(page.contains("'mlsetwoa'></td><td>&lt;b&gt;Bo&lt;/b&gt;, Firstmlsetwoa</td>"));
	assertTrue(page.contains("<td>zzmlsenone</td>"));
	// A search alone must leave the list file unchanged.
	assertEquals(set("mlse@example.org", "keep@mlse.org"), listFile("mlse_list"));

	browser.post("/maillist_admin", "cmd", "submit-misc-addresses", "listname", "mlse_list",
	    "do_not_change_misc_address", "1", "subscribe_person_id", "mlseone");
	assertEquals(set("mlse@example.org", "mlseone@example.org", "keep@mlse.org"), listFile("mlse_list"));
    }

    @Test
    public void miscAddressesReportAFailedSave() throws Exception {
	Browser browser = admin("mlfa");
	list("mlfa_list", new String[0]);
	// The delete stays uncommitted on this separate connection, so its row locks make the
	// servlet's save of the same list fail; the rollback in finally releases them and restores the
	// rows.
	Connection lock = DBPool.getConnection();
	try {
	    lock.createStatement().executeUpdate("delete from maillist_misc where listname = 'mlfa_list'");
	    assertTrue(browser.post("/maillist_admin", "cmd", "submit-misc-addresses", "listname", "mlfa_list",
		"miscAddresses", "a@mlfa.org").startsWith("error saving list changes."));
	} finally {
	    lock.rollback();
	    lock.close();
	}
    }

    @Test
    public void listFilesExpandSublistsAndRewriteParentsAndTheAllFile() throws Exception {
	Browser browser = admin("mlfi");
	WebApp.addUser("mlfisub", "Right#Pass1", "APPROVE");
	// The lists form a chain top, parent, child, linked only through misc entries.
	list("mlfi_top", new String[0], "mlfi_parent");
	list("mlfi_parent", new String[] {"mlfi"}, "mlfi_child", "p@mlfi.org");
	list("mlfi_child", new String[0]);
	// Changing the child must also rewrite every list that includes it, directly or through
	// another list, and the team_all file.
	browser.post("/maillist_admin", "cmd", "submit-misc-addresses", "listname", "mlfi_child",
	    "miscAddresses", "c@mlfi.org", "subscribe_person_id", "mlfisub");
	assertEquals(set("mlfisub@example.org", "c@mlfi.org"), listFile("mlfi_child"));
	Set<String> parent = set("mlfi@example.org", "p@mlfi.org", "mlfisub@example.org", "c@mlfi.org");
	assertEquals(parent, listFile("mlfi_parent"));
	assertEquals(parent, listFile("mlfi_top"));
	assertTrue(listFile("team_all").containsAll(
	    set("mlfi@example.org", "p@mlfi.org", "mlfisub@example.org", "c@mlfi.org", "mlfi_child")));
    }

    @Test
    public void listsNamingEachOtherAsSublistsHoldBothListsAddresses() throws Exception {
	Browser browser = admin("mlcy");
	list("mlcy_a", new String[] {"mlcy"});
	// The two lists name each other, so expansion has to stop on the cycle and still give both
	// files the union of both lists.
	list("mlcy_b", new String[0], "b@mlcy.org", "mlcy_a");
	browser.post("/maillist_admin", "cmd", "submit-misc-addresses", "listname", "mlcy_a",
	    "miscAddresses", "a@mlcy.org\nmlcy_b");
	Set<String> both = set("mlcy@example.org", "a@mlcy.org", "b@mlcy.org");
	assertEquals(both, listFile("mlcy_a"));
	assertEquals(both, listFile("mlcy_b"));
	assertEquals(both, lines(browser.get("/maillist_admin?cmd=view-list&group=mlcy_b&email_only=1")));
    }

    @Test
    public void editProfileWithNewEmailRewritesThePersonsListFiles() throws Exception {
	Browser browser = admin("mlep");
	WebApp.addUser("mlepother", "Right#Pass1", "APPROVE");
	list("mlep_list", new String[] {"mlep", "mlepother"});
	// A profile edit through user_admin also rewrites the files of every list the person belongs
	// to, with the new address.
	assertTrue(browser.post("/user_admin", "cmd", "submit-edit-profile", "person_id", "mlep", "lname", "Lastmlep",
	    "fname", "Firstmlep", "institution", "Lab", "email", "new@mlep.org", "role", "tester")
	    .contains("Contact information change completed."));
	assertEquals("new@mlep.org", WebApp.value("select email from address where person_id = 'mlep'"));
	assertEquals(set("new@mlep.org", "mlepother@example.org"), listFile("mlep_list"));
    }

    @Test
    public void fileLoggingTakesABareFileName() throws Exception {
	File file = new File("mltest.log");
	Log.initFileLogging(file.getName());
	// delete returns true only if initFileLogging created the file in the working directory under
	// the bare name.
	assertTrue(file.delete());
    }

    @Test
    public void pagesDenyLoggedInUsersOutsideTheGroups() throws Exception {
	WebApp.addUser("mlno", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	browser.login("mlno", "Right#Pass1", "/maillist_admin?cmd=home");
	assertTrue(browser.get("/maillist_admin?cmd=view-users").startsWith("permission denied."));
	assertTrue(browser.get("/maillist_admin?cmd=view-lists").startsWith("permission denied."));
	assertTrue(browser.get("/maillist_admin?cmd=view-list&group=x").startsWith("permission denied."));
	assertTrue(browser.get("/maillist_admin?cmd=request-edit-person-subscriptions&person_id=mlno")
	    .startsWith("insufficient privileges"));
	// An unknown command is echoed after the fixed prefix.
	assertTrue(browser.get("/maillist_admin?cmd=nothing").startsWith("command not recognized:nothing"));
	list("mlno_list", new String[0], "keep@mlno.org");
	// This post is not checked directly; the row count below shows it created no subscription.
	browser.post("/maillist_admin", "cmd", "submit-edit-person-subscriptions", "person_id", "mlno",
	    "mlno_list:email", "on");
	assertTrue(browser.post("/maillist_admin", "cmd", "submit-misc-addresses", "listname", "mlno_list",
	    "miscAddresses", "new@mlno.org", "subscribe_person_id", "mlno").startsWith("permission denied."));
	assertEquals("0", WebApp.value("select count(*) from maillist_person where listname = 'mlno_list'"));
	// The denied post kept the existing misc address instead of replacing it.
	assertEquals("keep@mlno.org", WebApp.value("select email from maillist_misc where listname = 'mlno_list'"));
    }
}
