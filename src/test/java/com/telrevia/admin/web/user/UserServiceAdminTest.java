/*
 * Exercises the administrator's user_admin commands through one Browser that logs in as uaadmin
 * once in the class setup, and every test uses that session. Tests create people with
 * WebApp.addUser, change rows with WebApp.sql, run commands by GET through ua or by post, and read
 * results back with WebApp.value from tables such as account, access_group_person and email_queue.
 * One test registers a listener on the permission event source to count approval events and
 * removes it afterwards. The test that suspends accounts without token files sets the other
 * accounts it caught back to APPROVE.
 */
package com.telrevia.admin.web.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrevia.env.Env;
import com.telrevia.test.WebApp;
import com.telrevia.test.WebApp.Browser;

/** The administrator's user_admin commands, as the admin "uaadmin". */
public class UserServiceAdminTest {

    /**
     * Logged in once in the setup; tests that need a non-admin user make their own Browser.
     */
    private static Browser admin;

    @BeforeClass
    public static void start() throws Exception {
	WebApp.start();
	WebApp.addUser("uaadmin", "Admin#Pass1", "APPROVE", "admin");
	admin = new Browser();
	admin.login("uaadmin", "Admin#Pass1", "/user_admin?cmd=home");
    }

    /**
     * Reads one person's account status, passing the id as a bound parameter.
     */
    private static String status(String personId) throws Exception {
	return WebApp.value("select status from account where person_id = ?", personId);
    }

    /**
     * Runs a user_admin command by GET in the admin session; the query string is appended as
     * given.
     */
    private static String ua(String query) throws Exception {
	return admin.get("/user_admin?" + query);
    }

    @Test
    public void homeShowsTheAdminMenu() throws Exception {
	String page = ua("cmd=home");
	// The admin home page links to both view-users and request-import-person.
	assertTrue(page.contains("cmd=view-users") && page.contains("cmd=request-import-person"));
    }

    @Test
    public void viewApplicantsListsApplyAccounts() throws Exception {
	WebApp.addUser("uaappl", "Appl#Pass1", "APPLY");
	// An APPLY account appears among the applicants by the last name addUser gives it.
	assertTrue(ua("cmd=view-applicants").contains("Lastuaappl"));
    }

    @Test
    public void editPersonPermissionsPageAlsoForPersonWithoutAccount() throws Exception {
	WebApp.addUser("uapage", "Page#Pass1", "APPLY");
	// For an account in APPLY status, the permissions page carries the approve handler.
	assertTrue(ua("cmd=request-edit-person-permissions&person_id=uapage").contains("handleApprove()"));
	// A person with an address but no account row must still get a 200 page with the group
	// checkboxes.
	WebApp.sql("insert into person (person_id, lname, fname) values ('uanoacct', 'L', 'F')");
	WebApp.sql("insert into address (person_id, email) values ('uanoacct', 'uanoacct@example.org')");
	String page = ua("cmd=request-edit-person-permissions&person_id=uanoacct");
	assertEquals(200, admin.status);
	assertTrue(page.contains("name='groups'"));
    }

    @Test
    public void approvalRules() throws Exception {
	// Events land in this list; the listener is removed in finally, so it is not left on the
	// shared source after this test.
	final List<UserPermissionEvent> events = new ArrayList<UserPermissionEvent>();
	UserPermissionEventListener listener = new UserPermissionEventListener() {
	    public void onEvent(UserPermissionEvent event) {
		events.add(event);
	    }
	};
	UserPermissionEventSource source = (UserPermissionEventSource) Env.lookup("user.permission.event-source");
	source.registerListener(listener);
	try {
	    WebApp.addUser("uaok", "Okay#Pass1", "APPLY");
	    String[] approve = { "cmd", "submit-edit-person-permissions", "person_id", "uaok", "status", "APPLY",
		"disposition", "APPROVE" };
	    // Approving without any group is refused and leaves the status at APPLY.
	    assertTrue(admin.post("/user_admin", approve).contains("at least one group"));
	    assertEquals("APPLY", status("uaok"));
	    String[] withGroup = { "groups", "doc_originator" };
	    String[] note = { "admin_note", "approved by A" };
	    // With a group and a note the approval goes through: status, note, group row, one queued
	    // email to the person's address, and an event for the person.
	    admin.post("/user_admin", concat(concat(approve, withGroup), note));
	    assertEquals("APPROVE", status("uaok"));
	    assertEquals("approved by A", WebApp.value("select admin_note from account where person_id = 'uaok'"));
	    assertEquals("doc_originator", WebApp.value("select group_name from access_group_person where person_id = 'uaok'"));
	    assertEquals("uaok@example.org", WebApp.value("select mail_to from email_queue where person_id = 'uaok'"));
	    assertEquals("uaok", events.get(0).getPerson().getPersonId());

	    // A later edit of an approved person with another group gives a second event, and the
	    // group read back is the new one.
	    admin.post("/user_admin", "cmd", "submit-edit-person-permissions", "person_id", "uaok", "status", "APPROVE",
		"groups", "maillist_admin");
	    assertEquals("maillist_admin", WebApp.value("select group_name from access_group_person where person_id = 'uaok'"));
	    assertEquals(2, events.size());

	    WebApp.addUser("uano", "Nope#Pass1", "APPLY");
	    String[] deny = { "cmd", "submit-edit-person-permissions", "person_id", "uano", "status", "APPLY",
		"disposition", "DENY", "admin_note", "unknown" };
	    // Denying while a group is chosen is refused with a message; denying without groups sets
	    // DENY, keeps the note and queues no email.
	    assertTrue(admin.post("/user_admin", concat(deny, withGroup)).contains("was denied, yet"));
	    admin.post("/user_admin", deny);
	    assertEquals("DENY", status("uano"));
	    assertEquals("unknown", WebApp.value("select admin_note from account where person_id = 'uano'"));
	    assertEquals("0", WebApp.value("select count(*) from email_queue where person_id = 'uano'"));
	} finally {
	    source.unregisterListener(listener);
	}
    }

    /**
     * Joins two name-value arrays into a new one, a first and then b, so a post can take extra
     * pairs; for example, 8 and 2 entries give 10.
     */
    private static String[] concat(String[] a, String[] b) {
	String[] all = new String[a.length + b.length];
	System.arraycopy(a, 0, all, 0, a.length);
	System.arraycopy(b, 0, all, a.length, b.length);
	return all;
    }

    @Test
    public void adminPagesShowMarkupInANameAsText() throws Exception {
	WebApp.addUser("uabold", "Bold#Pass1", "APPLY", "doc_originator");
	// A first name holding HTML tags must come out escaped on each of the three admin pages; the
	// command is passed as the assertion message, so a failure names the page.
	WebApp.sql("update person set fname = '<b>Bo</b>' where person_id = 'uabold'");
	for (String cmd : new String[] { "request-edit-status", "request-pwd-reset",
	    "view-permission-group&group=doc_originator" }) {
	    assertTrue(cmd, ua("cmd=" + cmd + "&person_id=uabold").contains("&lt;b&gt;Bo&lt;/b&gt;"));
	}
    }

    @Test
    public void requestEditStatusThenSetUserStatus() throws Exception {
	WebApp.addUser("uastat", "Stat#Pass1", "APPROVE");
	// The status page offers SUSPEND; set-user-status answers OK and stores it.
	assertTrue(ua("cmd=request-edit-status&person_id=uastat").contains("value='SUSPEND'"));
	assertEquals("OK", admin.post("/user_admin", "cmd", "set-user-status", "person_id", "uastat", "status", "SUSPEND").trim());
	assertEquals("SUSPEND", status("uastat"));
    }

    @Test
    public void setAccountStatusStoresStatusAndNote() throws Exception {
	WebApp.addUser("uaacct", "Acct#Pass1", "APPROVE");
	// set-account-status stores status and note, then redirects to the person's permissions page.
	ua("cmd=set-account-status&person_id=uaacct&account_status=DELETE&admin_note=left");
	assertTrue(admin.url.contains("cmd=request-edit-person-permissions&person_id=uaacct"));
	assertEquals("DELETE", status("uaacct"));
	assertEquals("left", WebApp.value("select admin_note from account where person_id = 'uaacct'"));
    }

    @Test
    public void newPersonRegularDirectoryAndSandbox() throws Exception {
	String form = ua("cmd=request-new-person");
	// The send_email_to_approvers field must come after the opening FORM tag, so it lies inside
	// the form.
	assertTrue(form.indexOf("<FORM") < form.indexOf("send_email_to_approvers"));
	String[] person = { "cmd", "submit-new-person", "fname", "Ua", "institution", "Lab", "email", "ua@example.org" };
	// Passwords that differ are refused with don't match.
	assertTrue(admin.post("/user_admin", concat(person, new String[] { "lname", "Uanewbad", "user_id", "uanewbad",
	    "pwd1", "Good#Pass1", "pwd2", "Other#Pass2" })).contains("don't match"));

	admin.post("/user_admin", concat(person, new String[] { "lname", "Uanewreg", "user_id", "uanewreg", "pwd1",
	    "Good#Pass1", "pwd2", "Good#Pass1", "send_email_to_approvers", "1" }));
	// The expected person id is the last and first name in lower case, joined by an underscore:
	// Uanewreg and Ua give uanewreg_ua.
	assertEquals("APPROVE", status("uanewreg_ua"));
	assertEquals("1", WebApp.value("select count(*) from email_queue where person_id = 'uanewreg_ua'"));

	admin.post("/user_admin", concat(person, new String[] { "lname", "Uanewdir", "account-type", "directory" }));
	// A directory account, sent with no user id or password, gets status DIRECTORY and a stored
	// password longer than 8 characters.
	assertEquals("DIRECTORY", status("uanewdir_ua"));
	assertTrue(WebApp.value("select pwd from account where person_id = 'uanewdir_ua'").length() > 8);

	admin.post("/user_admin", concat(person, new String[] { "lname", "Uanewsbx", "user_id", "uanewsbx",
	    "account-type", "sandbox", "pwd1", "Good#Pass1", "pwd2", "Good#Pass1" }));
	// A sandbox account is approved into doc_sandbox and queues no email.
	assertEquals("APPROVE", status("uanewsbx_ua"));
	assertEquals("doc_sandbox", WebApp.value("select group_name from access_group_person where person_id = 'uanewsbx_ua'"));
	assertEquals("0", WebApp.value("select count(*) from email_queue where person_id = 'uanewsbx_ua'"));
    }

    @Test
    public void permissionGroupsCreateListAndShow() throws Exception {
	assertTrue(ua("cmd=request-create-permission-group").contains("submit-new-permission-group"));
	// Group names are compared without regard to case: after UaTeam is created, uateam counts as
	// existing, and the list links to group=uateam.
	assertEquals("OK", admin.post("/user_admin", "cmd", "submit-new-permission-group", "group", "UaTeam").trim());
	assertTrue(admin.post("/user_admin", "cmd", "submit-new-permission-group", "group", "uateam").contains("already exists"));
	WebApp.addUser("uamember", "Memb#Pass1", "APPROVE", "uateam");
	assertTrue(ua("cmd=view-permission-groups").contains("group=uateam"));
	assertTrue(ua("cmd=view-permission-group&group=uateam").contains("Lastuamember"));
    }

    @Test
    public void viewUsersWithAndWithoutDocuments() throws Exception {
	WebApp.addUser("uanogroup", "Nogr#Pass1", "APPROVE");
	WebApp.addUser("uaapplying", "Appl#Pass1", "APPLY");
	// smith_jane may see seven documents of stubs/.../com/telrevia/doc/documents.txt
	WebApp.addUser("smith_jane", "Jane#Pass1", "APPROVE");
	String page = ua("cmd=view-users");
	assertTrue(page.contains("Lastuanogroup"));
	// With documents shown, a user's titles are joined by commas and the list is cut with ...
	// followed by a link.
	assertTrue(page.contains("Site survey, Power budget") && page.contains("Calibration report...<a href"));
	// show-docs=0 leaves out document titles; show-approve-only=1 drops APPLY accounts.
	page = ua("cmd=view-users&show-docs=0");
	assertTrue(page.contains("Lastuaapplying") && !page.contains("Site survey"));
	page = ua("cmd=view-users&show-approve-only=1");
	assertTrue(page.contains("Lastuanogroup") && !page.contains("Lastuaapplying"));
    }

    @Test
    public void viewPersonShowsThePerson() throws Exception {
	// The person page shows first and last name as its heading.
	assertTrue(ua("cmd=view-person&person_id=uaadmin").contains("<h3>Firstuaadmin Lastuaadmin</h3>"));
    }

    @Test
    public void bulkAndSessionCommandsNeedAnAdmin() throws Exception {
	WebApp.addUser("uaplain", "Plain#Pass1", "APPROVE");
	Browser plain = new Browser();
	plain.login("uaplain", "Plain#Pass1", "/user_admin?cmd=profile-home");
	// Each of these commands answers a plain approved user with a page that starts with permission
	// denied; the command is the assertion message.
	for (String cmd : new String[] { "suspend-accounts-using-auth-persistence", "update-all-encrypted-passwords",
	    "sync-all-ldap", "current-sessions", "view-most-recent-login-from-auth-persistence" }) {
	    assertTrue(cmd, plain.get("/user_admin?cmd=" + cmd).startsWith("permission denied."));
	}
    }

    @Test
    public void currentSessionsJoinsLoginsWithSessions() throws Exception {
	// current-sessions joins the admin's login row with a persistent_session row whose id is host;
	// followed by the session id, and whose access time is the current time in minutes since the
	// epoch.
	String sessionId = WebApp.value("select session_id from login where person_id = 'uaadmin'");
	WebApp.sql("insert into persistent_session (id, access_time) values (?, ?)", "host;" + sessionId,
	    System.currentTimeMillis() / 60000);
	assertTrue(ua("cmd=current-sessions").contains("Lastuaadmin, Firstuaadmin"));
    }

    @Test
    public void exportedPersonImportsAgain() throws Exception {
	WebApp.addUser("uaexp", "Expo#Pass1", "APPROVE");
	WebApp.sql("update address set line1 = 'One', line2 = 'Two', line3 = 'Three' where person_id = 'uaexp'");
	String page = ua("cmd=export-person&person_id=uaexp");
	// Cuts the registration XML out of the export page's textarea, renames the person id and
	// imports it again.
	String xml = page.substring(page.indexOf("<registration>"), page.indexOf("</textarea>"));
	assertTrue(ua("cmd=request-import-person").contains("person-import"));
	admin.post("/user_admin", "cmd", "submit-import-person", "person-import", xml.replace("uaexp", "uaimp"),
	    "send_email_to_approvers", "1");
	assertTrue(admin.url.contains("person_id=uaimp"));
	// The pwd column holds the same password text as the exported person, line3 comes back, and
	// line4 stays blank.
	assertEquals("Expo#Pass1", WebApp.value("select pwd from account where user_id = 'uaimp'"));
	assertEquals("1", WebApp.value("select count(*) from email_queue where person_id = 'uaimp'"));
	assertEquals("Three", WebApp.value("select line3 from address where person_id = 'uaimp'"));
	assertTrue(schiff.html.Util.blank(WebApp.value("select line4 from address where person_id = 'uaimp'")));
    }

    @Test
    public void updateAllEncryptedPasswords() throws Exception {
	WebApp.addUser("uaenc", "Encr#Pass1", "APPROVE");
	// Spoils enc_pwd; the bulk command answers ok and stores PersistenceManager.encrypt of the
	// password again.
	WebApp.sql("update account set enc_pwd = 'stale' where person_id = 'uaenc'");
	assertEquals("ok", ua("cmd=update-all-encrypted-passwords").trim());
	assertEquals(PersistenceManager.encrypt("Encr#Pass1"), WebApp.value("select enc_pwd from account where person_id = 'uaenc'"));
    }

    @Test
    public void suspendAccountsWithTempPasswords() throws Exception {
	WebApp.addUser("uatemp", "Temp#Pass1", "APPROVE");
	// After a password reset, with date_modified backdated to before the date parameter, the
	// command lists the user and suspends the account.
	ua("cmd=submit-pwd-reset&person_id=uatemp");
	WebApp.sql("update account set date_modified = date '1999-01-01' where person_id = 'uatemp'");
	assertTrue(ua("cmd=suspend-accounts-with-temp-passwords&date=2000-01-01").contains("Lastuatemp"));
	assertEquals("SUSPEND", status("uatemp"));
    }

    @Test
    public void mostRecentLoginFromAuthPersistence() throws Exception {
	// The admin logged in today during setup, so its latest login reads as the user id followed by
	// the date in yyyyMMdd form.
	String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
	assertTrue(ua("cmd=view-most-recent-login-from-auth-persistence").contains("uaadmin " + today));
    }

    @Test
    public void suspendAccountsUsingAuthPersistence() throws Exception {
	WebApp.addUser("uanologin", "Nolo#Pass1", "APPROVE");
	String page = ua("cmd=suspend-accounts-using-auth-persistence");
	// the command suspends every approved account without a token file: give the other tests' back
	WebApp.sql("update account set status = 'APPROVE' where person_id <> 'uanologin'"
	    + " and admin_note like '%Automatic suspension. No recorded last login'");
	// The page reports the suspension of the user without a token file and a login date for the
	// admin, whose token file exists from setup.
	assertTrue(page.contains("about to suspend uanologin") && page.contains("have login date for uaadmin"));
	assertEquals("SUSPEND", status("uanologin"));
    }
}
