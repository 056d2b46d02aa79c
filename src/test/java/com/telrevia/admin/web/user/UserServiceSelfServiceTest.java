package com.telrevia.admin.web.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrevia.test.WebApp;
import com.telrevia.test.WebApp.Browser;

/** The jobs of user_admin that a person does for themself, and the phone-book searches. */
public class UserServiceSelfServiceTest {

    @BeforeClass
    public static void start() throws Exception {
	WebApp.start();
    }

    private static Browser loggedIn(String username) throws Exception {
	WebApp.addUser(username, "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	browser.login(username, "Right#Pass1", "/user_admin?cmd=navbar");
	return browser;
    }

    @Test
    public void registrationStoresAnApplicantAndQueuesTheNotice() throws Exception {
	Browser browser = new Browser();
	assertTrue(browser.get("/user_admin?cmd=request-new-registration")
	    .contains("name=\"cmd\" value=\"submit-new-registration\""));
	String[] form = { "cmd", "submit-new-registration", "user_id", "usregone", "pwd1", "New#Pass1", "pwd2",
	    "New#Pass1", "fname", "Ann", "lname", "Usregone", "institution", "Lab", "email", "ann@example.org",
	    "role", "Tester" };
	form[13] = "";
	form[7] = "Other#Pass1";
	String page = browser.post("/user_admin", form);
	assertTrue(page.contains("Missing Institution") && page.contains("don't match"));
	assertNull(WebApp.value("select person_id from account where user_id = 'usregone'"));
	form[13] = "Lab";
	form[7] = "New#Pass1";
	assertTrue(browser.post("/user_admin", form).contains("ann@example.org"));
	assertEquals("APPLY", WebApp.value("select status from account where person_id = 'usregone_ann'"));
	assertEquals("1", WebApp.value("select count(*) from account_change_history where person_id = 'usregone_ann'"));
	assertEquals("webadmin@localhost webadmin2@localhost", WebApp.value(
	    "select mail_to || ' ' || mail_cc from email_queue where person_id = 'usregone_ann'"));
    }

    @Test
    public void editProfileShowsAndUpdatesPersonAndAddress() throws Exception {
	Browser browser = loggedIn("usedit");
	assertTrue(browser.get("/user_admin?cmd=request-edit-profile").contains("value=\"usedit@example.org\""));
	String page = browser.post("/user_admin", "cmd", "submit-edit-profile", "person_id", "usedit", "fname", "Eve",
	    "lname", "Edited", "institution", "Other Lab", "email", "eve@example.org", "role", "Chief");
	assertTrue(page.contains("Contact information change completed"));
	assertEquals("Edited Eve", WebApp.value("select lname || ' ' || fname from person where person_id = 'usedit'"));
	assertEquals("Other Lab eve@example.org Chief", WebApp.value(
	    "select institution || ' ' || email || ' ' || role from address where person_id = 'usedit'"));
    }

    @Test
    public void passwordChangeStoresTheNewPasswordWithHistory() throws Exception {
	Browser browser = loggedIn("uspwd");
	assertTrue(browser.get("/user_admin?cmd=request-pwd-change").contains("name=\"pwd2\""));
	String page = browser.post("/user_admin", "cmd", "submit-pwd-change", "person_id", "uspwd", "pwd1",
	    "Next#Pass2", "pwd2", "Next#Pass2");
	assertTrue(page.contains("Password change completed"));
	assertEquals("Next#Pass2 " + PersistenceManager.encrypt("Next#Pass2"),
	    WebApp.value("select pwd || ' ' || enc_pwd from account where person_id = 'uspwd'"));
	assertEquals("Right#Pass1 Next#Pass2", WebApp.value(
	    "select pwd_was || ' ' || pwd_is from account_change_history where person_id = 'uspwd' and pwd_chg = '1'"));
    }

    @Test
    public void requiredPasswordChangeReturnsToTheLastLocation() throws Exception {
	Browser browser = loggedIn("usreq");
	WebApp.sql("update account set user_id = '<b>usreq</b>' where person_id = 'usreq'");
	String form = browser.get("/user_admin?cmd=request-required-pwd-change&last-location="
	    + WebApp.MOUNT + "/user_admin?cmd=profile-home");
	assertTrue(form.contains("submit-required-pwd-change") && form.contains("for &lt;b&gt;usreq&lt;/b&gt;."));
	String page = browser.post("/user_admin", "cmd", "submit-required-pwd-change", "person_id", "usreq", "pwd1",
	    "Next#Pass2", "pwd2", "Next#Pass2");
	assertTrue(browser.url.endsWith("/user_admin?cmd=profile-home"));
	assertTrue(page.contains("Profile Editor"));
	assertEquals(PersistenceManager.encrypt("Next#Pass2"),
	    WebApp.value("select enc_pwd from account where person_id = 'usreq'"));
    }

    @Test
    public void passwordResetStoresATemporaryPasswordAndShowsIt() throws Exception {
	Browser browser = loggedIn("usreset");
	String page = browser.get("/user_admin?cmd=request-pwd-reset");
	assertTrue(page.contains("Proceed with password reset"));
	page = browser.get("/" + page.substring(page.indexOf("<a href='") + 9, page.indexOf("'>Yes")));
	String pwd = WebApp.value("select pwd from account where person_id = 'usreset'");
	assertTrue(pwd.startsWith("reset_"));
	assertTrue(page.contains("has been reset to") && page.contains(pwd));
	Browser again = new Browser();
	again.login("usreset", pwd, "/user_admin?cmd=navbar");
	assertEquals(WebApp.base() + "/user_admin?cmd=navbar", again.url);
    }

    @Test
    public void usernameChangeTakesAFreeValidName() throws Exception {
	Browser browser = loggedIn("usname");
	WebApp.addUser("usname-taken", "Right#Pass1", "APPROVE");
	assertTrue(browser.get("/user_admin?cmd=request-username-change").contains("name=\"user_id\""));
	assertTrue(browser.post("/user_admin", "cmd", "submit-username-change", "person_id", "usname", "user_id",
	    "usname-taken").contains("is already taken"));
	assertTrue(browser.post("/user_admin", "cmd", "submit-username-change", "person_id", "usname", "user_id",
	    "u!x").contains("at least 4"));
	assertTrue(browser.post("/user_admin", "cmd", "submit-username-change", "person_id", "usname", "user_id",
	    "usname_new").contains("Username change completed"));
	assertEquals("usname_new", WebApp.value("select user_id from account where person_id = 'usname'"));
    }

    @Test
    public void profileHomeShowsTheOwnContactData() throws Exception {
	String page = loggedIn("ushome").get("/user_admin?cmd=profile-home");
	assertTrue(page.contains("Change Password") && page.contains("ushome@example.org"));
    }

    @Test
    public void accountExpiredAndNavbarPages() throws Exception {
	Browser browser = loggedIn("usexp");
	assertTrue(browser.get("/user_admin?cmd=account-expired").contains("every \n180 days"));
	assertEquals(200, browser.status);
	assertEquals("", browser.get("/user_admin?cmd=navbar").trim());
	assertEquals(200, browser.status);
    }

    @Test
    public void findPersonByNameEmailInstitutionOrPhone() throws Exception {
	WebApp.addUser("usfound", "Right#Pass1", "APPROVE");
	WebApp.sql("update address set institution = 'Quarklab', phone = '555-0199' where person_id = 'usfound'");
	WebApp.sql("update person set fname = '<b>Bo</b>' where person_id = 'usfound'");
	Browser browser = loggedIn("usfind");
	for (String search : new String[] { "lastusfound", "usfound@example", "quarklab", "0199" }) {
	    assertTrue(search, browser.get("/user_admin?cmd=find-person&search=" + search)
		.contains("&lt;b&gt;Bo&lt;/b&gt; Lastusfound"));
	}
	String page = browser.get("/user_admin?cmd=find-person&device=pda&search=quarklab");
	assertTrue(page.contains("&lt;b&gt;Bo&lt;/b&gt; Lastusfound") && page.contains("name='device' value='pda'"));
	assertTrue(browser.get("/user_admin?cmd=find-person&search=nosuchname").contains("no matches"));
    }

    @Test
    public void pdaPhonebookFindsPeople() throws Exception {
	WebApp.addUser("uspda", "Right#Pass1", "APPROVE");
	String page = loggedIn("uspdauser").get("/pda_phonebook?cmd=find-person&search=lastuspda");
	assertTrue(page.contains("Firstuspda Lastuspda") && page.contains("mailto:uspda@example.org"));
    }

    @Test
    public void phonelistGroupsByInstitution() throws Exception {
	WebApp.addUser("usphone", "Right#Pass1", "APPROVE");
	WebApp.sql("update address set institution = 'Zyxlab' where person_id = 'usphone'");
	String page = loggedIn("usphoner").get("/user_admin?cmd=phonelist");
	assertTrue(page.contains("<h4>Zyxlab</h4></td></tr>\n<tr>\n<td>Lastusphone, Firstusphone</td>"));
    }

    @Test
    public void phonelistVcardIsAVcardFile() throws Exception {
	WebApp.addUser("usvcard", "Right#Pass1", "APPROVE");
	Browser browser = loggedIn("usvcarder");
	String page = browser.get("/user_admin?cmd=phonelist-vcard");
	assertTrue(page.startsWith("BEGIN:VCARD") && page.contains("VERSION:3.0"));
	assertTrue(page.contains("FN:Firstusvcard Lastusvcard") && page.contains("N:Lastusvcard;Firstusvcard;;;"));
	assertTrue(page.contains("EMAIL;TYPE=INTERNET,PREF:usvcard@example.org"));
    }

    @Test
    public void passwordRules() throws Exception {
	Browser browser = loggedIn("usrules");
	String[][] cases = { { "Ab#1", "Ab#1", "at least 8 characters" },
	    { "Long#Pass1", "Long#Pass2", "don't match" }, { "alllowercase1", "alllowercase1", "three or more" },
	    { "Ctl#Pass1\u0007", "Ctl#Pass1\u0007", "unallowed characters" },
	    { "Right#Pass1", "Right#Pass1", "choose another password" } };
	for (String[] c : cases) {
	    assertTrue(c[2], browser.post("/user_admin", "cmd", "submit-pwd-change", "person_id", "usrules", "pwd1",
		c[0], "pwd2", c[1]).contains(c[2]));
	}
	assertEquals("Right#Pass1", WebApp.value("select pwd from account where person_id = 'usrules'"));
	browser.post("/user_admin", "cmd", "submit-pwd-change", "person_id", "usrules", "pwd1", "Next#Pass2", "pwd2",
	    "Next#Pass2");
	browser.post("/user_admin", "cmd", "submit-pwd-change", "person_id", "usrules", "pwd1", "Third#Pass3",
	    "pwd2", "Third#Pass3");
	assertTrue(browser.post("/user_admin", "cmd", "submit-pwd-change", "person_id", "usrules", "pwd1",
	    "Right#Pass1", "pwd2", "Right#Pass1").contains("choose another password"));
	assertTrue(browser.post("/user_admin", "cmd", "submit-pwd-change", "person_id", "usrules", "pwd1",
	    "no upper 8 here", "pwd2", "no upper 8 here").contains("Password change completed"));
    }
}
