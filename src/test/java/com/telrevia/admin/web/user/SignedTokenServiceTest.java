/*
 * Drives the main app's auth-service and user_admin pages over HTTPS with Browser clients,
 * covering login, token issue and use, logout, stored login parameters, failed-login records and
 * the refusal of plain HTTP. After a login the demo_session cookie holds the token, and a file of
 * the same name in workDir/auth_persistence/user_auth stores it; tests read that file to get the
 * signature and check that it is deleted. URLs under another host name serve as callbacks the
 * service must reject. Users, database and token folder are shared by all tests, so each test adds
 * its own users.
 */
package com.telrevia.admin.web.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrevia.test.WebApp;
import com.telrevia.test.WebApp.Browser;

public class SignedTokenServiceTest {

    @BeforeClass
    public static void start() throws Exception {
	WebApp.start();
    }

    private static File tokenFile(String token) {
	// Token files sit in one folder under workDir, named by the token itself; an empty token gives
	// the folder.
	return new File(System.getProperty("workDir"), "auth_persistence/user_auth/" + token);
    }

    /** A URL of this app under another host name (stubs/hosts), which the token service must not trust. */
    private static String otherHost(String path) {
	return "https://pod.example:" + WebApp.httpsPort() + WebApp.MOUNT + path;
    }

    @Test
    public void loginWithRightPasswordReachesThePageAndWrongPasswordTheErrorPage() throws Exception {
	// The user is an admin, so the home page shows Permission Groups.
	WebApp.addUser("stsright", "Right#Pass1", "APPROVE", "admin");
	Browser browser = new Browser();
	String page = browser.login("stsright", "Right#Pass1", "/user_admin?cmd=home");
	assertTrue(browser.url.endsWith("/user_admin?cmd=home"));
	assertTrue(page.contains("Permission Groups"));
	// The cookie value is the token: the login writes a file of that name and one row in the login
	// table.
	assertTrue(tokenFile(browser.cookie("demo_session")).isFile());
	assertEquals("1", WebApp.value("select count(*) from login where person_id = 'stsright'"));

	Browser stranger = new Browser();
	// A wrong password goes to request-login with error=1 and the failure page.
	page = stranger.login("stsright", "wrong", "/user_admin?cmd=home");
	assertTrue(stranger.url.contains("cmd=request-login&error=1"));
	assertTrue(page.contains("Login failed"));
    }

    @Test
    public void sixWrongPasswordsSuspendTheAccount() throws Exception {
	WebApp.addUser("stssix", "Right#Pass1", "APPROVE");
	WebApp.addUser("stssixadmin", "Right#Pass1", "APPROVE", "admin");
	Browser browser = new Browser();
	for (int i = 0; i < 6; i++) {
	    browser.login("stssix", "wrong", "/user_admin?cmd=home");
	}
	// After six wrong passwords the account status is SUSPEND, read once the admin is logged in,
	// and the user's failed-login count reads 0 again.
	browser.login("stssixadmin", "Right#Pass1", "/user_admin?cmd=home");
	assertEquals("SUSPEND", WebApp.value("select status from account where person_id = 'stssix'"));
	assertTrue(browser.get("/auth-service?cmd=view-failed-logins&username=stssix").contains("num failed attempts=0"));
    }

    @Test
    public void userServicePageWithoutSessionShowsLoginPage() throws Exception {
	WebApp.addUser("stsgate", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	// Without a session the profile page is the login form, whose hidden value points back to that
	// very page for after login.
	String page = browser.get("/user_admin?cmd=profile-home");
	assertTrue(page.contains("j_password"));
	assertTrue(page.contains("value=\"" + WebApp.base() + "/user_admin?cmd=profile-home\""));
	browser.login("stsgate", "Right#Pass1", "/user_admin?cmd=profile-home");
	assertFalse(browser.get("/user_admin?cmd=profile-home").contains("j_password"));
    }

    @Test
    public void requestLoginShowsLoginOrErrorPage() throws Exception {
	Browser browser = new Browser();
	// Without error=1 the page holds the username field; with it, the failure text.
	assertTrue(browser.get("/auth-service?cmd=request-login").contains("name=\"j_username\""));
	assertTrue(browser.get("/auth-service?cmd=request-login&error=1").contains("Login failed"));
    }

    @Test
    public void authenticateWithTokenCookieReturnsWithOneTimeToken() throws Exception {
	WebApp.addUser("stsauth", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	// Logging in sets the token cookie that authenticate reads.
	browser.login("stsauth", "Right#Pass1", "/user_admin?cmd=profile-home");
	// With a callback on this app, authenticate sends the browser on to it.
	browser.get("/auth-service?cmd=authenticate&mount=" + WebApp.MOUNT + "&callback-url="
	    + java.net.URLEncoder.encode(WebApp.base() + "/auth-service?cmd=view-failed-logins", "UTF-8"));
	assertTrue(browser.url.endsWith("/auth-service?cmd=view-failed-logins"));
	// A callback under the other host name ends on return-from-authenticate with invalid token.
	String page = browser.get("/auth-service?cmd=authenticate&mount=" + WebApp.MOUNT + "&callback-url="
	    + java.net.URLEncoder.encode(otherHost("/user_admin?cmd=home"), "UTF-8"));
	assertTrue(browser.url.startsWith(WebApp.base() + "/auth-service?cmd=return-from-authenticate"));
	assertTrue(page.contains("invalid token"));

	Browser stranger = new Browser();
	// A browser without the cookie is shown the login form.
	page = stranger.get("/auth-service?cmd=authenticate&mount=" + WebApp.MOUNT + "&callback-url="
	    + java.net.URLEncoder.encode(WebApp.base() + "/user_admin?cmd=home", "UTF-8"));
	assertTrue(stranger.url.contains("cmd=request-login"));
	assertTrue(page.contains("j_password"));
    }

    @Test
    public void verifyAndGetPersonIdOfATokenThatIsGoodOnce() throws Exception {
	WebApp.addUser("ststoken", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	browser.login("ststoken", "Right#Pass1", "/user_admin?cmd=profile-home");
	String token = browser.cookie("demo_session");
	// Reads the token file as ISO-8859-1 and takes the text inside the CDATA section of its
	// signature element; (?s) lets .* span line breaks.
	String entry = new String(java.nio.file.Files.readAllBytes(tokenFile(token).toPath()), "ISO-8859-1");
	String signature = entry.replaceAll("(?s).*<signature><!\\[CDATA\\[(.*?)\\]\\]>.*", "$1");

	Browser service = new Browser();
	// verify answers true only for the matching token, as plain text.
	assertEquals("true", service.post("/auth-service", "cmd", "verify", "token", token, "signature", signature));
	assertEquals("false", service.post("/auth-service", "cmd", "verify", "token", "other", "signature", signature));
	// get-person-id answers the person once and an empty body afterwards.
	assertEquals("ststoken", service.post("/auth-service", "cmd", "get-person-id", "token", token).trim());
	assertEquals("", service.post("/auth-service", "cmd", "get-person-id", "token", token).trim());

	Browser other = new Browser();
	// return-from-authenticate still accepts the token after get-person-id, and sets that same
	// token as the new browser's cookie.
	other.post("/auth-service", "cmd", "return-from-authenticate", "token", token, "signature", signature,
	    "callback-url", WebApp.base() + "/auth-service?cmd=view-all-failed-logins");
	assertTrue(other.url.endsWith("cmd=view-all-failed-logins"));
	assertEquals(token, other.cookie("demo_session"));
	// A wrong signature shows invalid token.
	assertTrue(other.post("/auth-service", "cmd", "return-from-authenticate", "token", token, "signature",
	    "AAAA", "callback-url", WebApp.base()).contains("invalid token"));
	Browser third = new Browser();
	// A callback under the other host is refused and sets no cookie.
	assertTrue(third.post("/auth-service", "cmd", "return-from-authenticate", "token", token, "signature",
	    signature, "callback-url", otherHost("/user_admin?cmd=home")).contains("invalid token"));
	assertNull(third.cookie("demo_session"));
    }

    @Test
    public void logoutDeletesTokenAndEndsSession() throws Exception {
	WebApp.addUser("stsout", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	browser.login("stsout", "Right#Pass1", "/user_admin?cmd=profile-home");
	// The file is looked up while the session exists, so that logout can be seen to delete it.
	File file = tokenFile(browser.cookie("demo_session"));
	assertTrue(file.isFile());
	// Logout ends on /Nav/, deletes the token file and ends the session.
	browser.get("/auth-service?cmd=logout");
	assertTrue(browser.url.endsWith("/Nav/"));
	assertFalse(file.exists());
	assertTrue(browser.get("/user_admin?cmd=profile-home").contains("j_password"));
    }

    @Test
    public void logoutWithoutTokenKeepsTheEmptyTokenFolder() throws Exception {
	// tokenFile of the empty string is the folder itself; after emptying it, a logout without a
	// token must leave the folder in place.
	File folder = tokenFile("");
	for (File file : folder.listFiles()) {
	    file.delete();
	}
	new Browser().get("/auth-service?cmd=logout");
	assertTrue(folder.isDirectory());
    }

    @Test
    public void logoutSsoDeletesTheTokenFile() throws Exception {
	WebApp.addUser("stssso", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	browser.login("stssso", "Right#Pass1", "/user_admin?cmd=profile-home");
	String token = browser.cookie("demo_session");
	// A browser without a session can call logout-sso with the token; it answers ok and the file
	// is gone.
	assertEquals("ok", new Browser().post("/auth-service", "cmd", "logout-sso", "token", token).trim());
	assertFalse(tokenFile(token).exists());
    }

    @Test
    public void storeParametersAnswersAnId() throws Exception {
	String id = new Browser().post("/auth-service", "cmd", "store-parameters", "username", "x").trim();
	// The id is 36 characters of upper-case hex digits and dashes, the length of a UUID in text
	// form.
	assertTrue(id.matches("[0-9A-F-]{36}"));
    }

    /** The path that submits a login whose parameters were stored as another site stores them. */
    private static String storedLogin(String username, String callbackUrl) throws Exception {
	// Stores username, password and callback under an id; the returned path submits the login
	// using only that call-id.
	String id = new Browser().post("/auth-service", "cmd", "store-parameters", "username", username, "password",
	    "Right#Pass1", "callback-url", callbackUrl).trim();
	return "/auth-service?cmd=submit-login&mount=" + WebApp.MOUNT + "&call-id=" + id;
    }

    @Test
    public void storedLoginWithCallbackOnAnotherHostFails() throws Exception {
	WebApp.addUser("stsstored", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	// A stored callback under the other host name makes the login fail.
	String page = browser.get(storedLogin("stsstored", otherHost("/user_admin?cmd=profile-home")));
	assertTrue(browser.url.startsWith(WebApp.base() + "/auth-service?cmd=request-login&error=1"));
	assertTrue(page.contains("Login failed"));
    }

    @Test
    public void storedLoginWithCallbackWithoutHostFailsOnce() throws Exception {
	WebApp.addUser("stsnohost", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	// A callback without scheme and host fails the first time; the same id a second time gets an
	// empty page.
	String login = storedLogin("stsnohost", "user_admin?cmd=profile-home");
	assertTrue(browser.get(login).contains("Login failed"));
	assertEquals("", browser.get(login).trim());
    }

    @Test
    public void credentialsValidAnswersThePersonId() throws Exception {
	WebApp.addUser("stscred", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	// credentials-valid answers the person id for a correct password and an empty body for a wrong
	// one.
	assertEquals("stscred", browser.post("/auth-service", "cmd", "credentials-valid", "username", "stscred",
	    "password", "Right#Pass1").trim());
	assertEquals("", browser.post("/auth-service", "cmd", "credentials-valid", "username", "stscred",
	    "password", "bad").trim());
    }

    @Test
    public void failedLoginsAreShownAndClearedForAnAdministrator() throws Exception {
	WebApp.addUser("stsfailadmin", "Right#Pass1", "APPROVE", "admin");
	Browser browser = new Browser();
	// Two failed logins for an unknown name; the view and clear commands take effect only once the
	// admin is logged in, first showing 2 attempts and, after clearing, 0.
	browser.login("stsnobody", "bad", "/user_admin?cmd=home");
	browser.login("stsnobody", "bad", "/user_admin?cmd=home");
	assertFalse(browser.get("/auth-service?cmd=view-all-failed-logins").contains("stsnobody"));
	browser.get("/auth-service?cmd=clear-failed-logins&username=stsnobody");
	browser.login("stsfailadmin", "Right#Pass1", "/user_admin?cmd=home");
	assertTrue(browser.get("/auth-service?cmd=view-failed-logins&username=stsnobody")
	    .contains("num failed attempts=2"));
	assertTrue(browser.get("/auth-service?cmd=view-all-failed-logins").contains("stsnobody"));
	browser.get("/auth-service?cmd=clear-failed-logins&username=stsnobody");
	assertTrue(browser.get("/auth-service?cmd=view-failed-logins&username=stsnobody")
	    .contains("num failed attempts=0"));
    }

    @Test
    public void plainHttpIsRefused() throws Exception {
	assertNotNull(WebApp.base());
	// The same app on the plain http port, taken from the httpPort system property, answers with
	// need secure http instead of the login page.
	String page = new Browser().get("http://localhost:" + System.getProperty("httpPort") + WebApp.MOUNT
	    + "/auth-service?cmd=request-login");
	assertTrue(page.contains("need secure http"));
    }
}
