/*
 * Drives the second web app, mounted at /remote, through its auth-service commands over HTTPS,
 * using Browser clients whose final URL and cookies the tests inspect. The class setup starts the
 * shared WebApp and adds the /remote handler, and the static remote URL marks that this is done.
 * Helpers log in at /remote, build URLs under a host name the service should reject, fetch a
 * one-time token and signature from the first site, and store login parameters for a later submit
 * by id. All tests share the database and the token folder on disk, so each test adds its own user
 * names.
 */
package com.telrevia.admin.web.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrevia.test.WebApp;
import com.telrevia.test.WebApp.Browser;

/**
 * The second site /remote, whose auth-service is SignedTokenServiceRemote (stubs/webapp/remote-web.xml),
 * logging in at the first site (auth.sso_host).
 */
public class SignedTokenServiceRemoteTest {

    /**
     * Base URL of the /remote app; it stays null until the first setup, and once set it tells a
     * later setup that the handler is already registered.
     */
    private static String remote;

    @BeforeClass
    public static synchronized void start() throws Exception {
	WebApp.start();
	// Registers the /remote handler only once; a repeated setup in the same JVM finds remote
	// already set and skips this step.
	if (remote == null) {
	    WebApp.addHandler(WebApp.webApp("/remote", "stubs/webapp/remote-web.xml"));
	    remote = "https://localhost:" + WebApp.httpsPort() + "/remote";
	}
    }

    /**
     * Posts the login form straight to /remote's auth-service, with mount /remote and a callback
     * under /remote; the returned page is the one the request ends on, and browser.url then shows
     * where that is.
     */
    private static String login(Browser browser, String username, String password, String callbackPath)
	    throws Exception {
	return browser.post(remote + "/auth-service", "cmd", "submit-login", "j_username", username, "j_password",
	    password, "callback-url", remote + callbackPath, "mount", "/remote");
    }

    /** A URL of the second site under another host name (stubs/hosts), which the token service must not trust. */
    private static String otherHost(String path) {
	return "https://pod.example:" + WebApp.httpsPort() + "/remote" + path;
    }

    /** A one-time token and its signature that the first site hands out for a user logged in there. */
    private static String[] oneTimeToken(String username) throws Exception {
	Browser browser = new Browser();
	browser.login(username, "Right#Pass1", "/user_admin?cmd=profile-home");
	// After logging in at the first site, asks its authenticate command for a callback to the
	// first site's base under another mount; the service redirects there with token and signature
	// in the query.
	browser.get("/auth-service?cmd=authenticate&mount=/elsewhere&callback-url="
	    + URLEncoder.encode(WebApp.base(), "UTF-8"));
	String url = browser.url;
	// Each regex keeps the value after &token= or &signature= up to the next &, which is then
	// URL-decoded; if a parameter were missing, replaceAll would return the whole URL unchanged
	// rather than an empty string.
	return new String[] { URLDecoder.decode(url.replaceAll(".*&token=([^&]*).*", "$1"), "UTF-8"),
	    URLDecoder.decode(url.replaceAll(".*&signature=([^&]*).*", "$1"), "UTF-8") };
    }

    @Test
    public void loginWithRightPasswordPutsThePersonInTheSessionAndWrongPasswordShowsTheErrorPage()
	    throws Exception {
	WebApp.addUser("remright", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	// The page carries the last name that WebApp.addUser gave the user, and the browser ends on
	// the callback, so the session holds the person.
	assertTrue(login(browser, "remright", "Right#Pass1", "/user_admin?cmd=profile-home").contains("Lastremright"));
	assertEquals(remote + "/user_admin?cmd=profile-home", browser.url);

	// A fresh browser with a wrong password lands on request-login with error=1 and gets no
	// session, so the protected page shows the password field again.
	Browser stranger = new Browser();
	String page = login(stranger, "remright", "wrong", "/user_admin?cmd=profile-home");
	assertTrue(stranger.url.startsWith(remote + "/auth-service?cmd=request-login&error=1"));
	assertTrue(page.contains("Login failed"));
	assertTrue(stranger.get(remote + "/user_admin?cmd=profile-home").contains("j_password"));
    }

    @Test
    public void requestLoginShowsLoginOrErrorPage() throws Exception {
	Browser browser = new Browser();
	// With no further parameters, the login page carries the mount /remote as a form value.
	assertTrue(browser.get(remote + "/auth-service?cmd=request-login").contains("value=\"/remote\""));
	assertTrue(browser.get(remote + "/auth-service?cmd=request-login&error=1").contains("Login failed"));
    }

    @Test
    public void credentialsValidAnswersThePersonIdOfTheFirstSite() throws Exception {
	WebApp.addUser("remcred", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	// credentials-valid answers the first site's person id for a correct password and an empty
	// body for a wrong one.
	assertEquals("remcred", browser.post(remote + "/auth-service", "cmd", "credentials-valid", "username",
	    "remcred", "password", "Right#Pass1").trim());
	assertEquals("", browser.post(remote + "/auth-service", "cmd", "credentials-valid", "username", "remcred",
	    "password", "bad").trim());
    }

    @Test
    public void authenticateWithTokenCookieReturnsToARelativeCallback() throws Exception {
	WebApp.addUser("remauth", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	// Logs in first so that the token cookie exists; this callback is only a landing page.
	login(browser, "remauth", "Right#Pass1", "/auth-service?cmd=request-login");
	// The relative callback is resolved against /remote, as the expected URL shows.
	browser.get(remote + "/auth-service?cmd=authenticate&mount=/remote&callback-url="
	    + URLEncoder.encode("auth-service?cmd=view-failed-logins", "UTF-8"));
	assertEquals(remote + "/auth-service?cmd=view-failed-logins", browser.url);
	// A callback under the other host name is refused: the browser ends on
	// return-from-authenticate, which shows invalid token.
	String page = browser.get(remote + "/auth-service?cmd=authenticate&mount=/remote&callback-url="
	    + URLEncoder.encode(otherHost("/user_admin?cmd=home"), "UTF-8"));
	assertTrue(browser.url.startsWith(remote + "/auth-service?cmd=return-from-authenticate"));
	assertTrue(page.contains("invalid token"));

	// A browser without a token cookie is sent to request-login and shown the password field.
	Browser stranger = new Browser();
	page = stranger.get(remote + "/auth-service?cmd=authenticate&mount=/remote&callback-url="
	    + URLEncoder.encode(remote + "/user_admin?cmd=home", "UTF-8"));
	assertTrue(stranger.url.startsWith(remote + "/auth-service?cmd=request-login"));
	assertTrue(page.contains("j_password"));
    }

    @Test
    public void returnFromAuthenticateTakesThePersonThatTheFirstSiteConfirms() throws Exception {
	WebApp.addUser("remreturn", "Right#Pass1", "APPROVE");
	new Browser().post(remote + "/auth-service", "cmd", "credentials-valid", "username", "remreturn",
	    "password", "Right#Pass1");
	String[] token = oneTimeToken("remreturn");
	Browser browser = new Browser();
	// A fresh token and signature from the first site log the person in at /remote and lead to the
	// callback page.
	String page = browser.post(remote + "/auth-service", "cmd", "return-from-authenticate", "token", token[0],
	    "signature", token[1], "callback-url", remote + "/user_admin?cmd=profile-home");
	assertEquals(remote + "/user_admin?cmd=profile-home", browser.url);
	assertTrue(page.contains("Lastremreturn"));

	// The same token used a second time gives no session, so the profile page falls back to the
	// login form.
	Browser again = new Browser();
	again.post(remote + "/auth-service", "cmd", "return-from-authenticate", "token", token[0], "signature",
	    token[1], "callback-url", remote + "/user_admin?cmd=profile-home");
	assertTrue(again.get(remote + "/user_admin?cmd=profile-home").contains("j_password"));
	// A wrong signature on the used token shows the invalid token page.
	assertTrue(again.post(remote + "/auth-service", "cmd", "return-from-authenticate", "token", token[0],
	    "signature", "AAAA", "callback-url", remote).contains("invalid token"));

	// A new token is fetched because the one above is spent; with a callback under the other host
	// it is refused and no demo_session cookie is set.
	token = oneTimeToken("remreturn");
	Browser third = new Browser();
	assertTrue(third.post(remote + "/auth-service", "cmd", "return-from-authenticate", "token", token[0],
	    "signature", token[1], "callback-url", otherHost("/user_admin?cmd=profile-home")).contains("invalid token"));
	assertNull(third.cookie("demo_session"));
    }

    @Test
    public void verifyAndGetPersonIdOfATokenThatIsGoodOnce() throws Exception {
	WebApp.addUser("remtoken", "Right#Pass1", "APPROVE");
	String[] token = oneTimeToken("remtoken");
	Browser service = new Browser();
	// verify checks a token against its signature and answers true or false as plain text; a
	// different token with the same signature gives false.
	assertEquals("true", service.post(remote + "/auth-service", "cmd", "verify", "token", token[0], "signature",
	    token[1]));
	assertEquals("false", service.post(remote + "/auth-service", "cmd", "verify", "token", "other", "signature",
	    token[1]));
	// get-person-id answers the person for a token the first time and an empty body the second
	// time, so the token works only once.
	assertEquals("remtoken", service.post(remote + "/auth-service", "cmd", "get-person-id", "token", token[0]).trim());
	assertEquals("", service.post(remote + "/auth-service", "cmd", "get-person-id", "token", token[0]).trim());
    }

    @Test
    public void logoutEndsTheSessionAndLogoutSsoDeletesTheTokenFile() throws Exception {
	WebApp.addUser("remout", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	login(browser, "remout", "Right#Pass1", "/user_admin?cmd=profile-home");
	// Logout ends the /remote session and redirects to a page ending in /Nav/.
	browser.get(remote + "/auth-service?cmd=logout");
	assertTrue(browser.url.endsWith("/Nav/"));
	assertTrue(browser.get(remote + "/user_admin?cmd=profile-home").contains("j_password"));

	String token = oneTimeToken("remout")[0];
	// The first site keeps each token as a file named after the token in
	// workDir/auth_persistence/user_auth; logout-sso at /remote answers ok and removes that file.
	File file = new File(System.getProperty("workDir"), "auth_persistence/user_auth/" + token);
	assertTrue(file.isFile());
	assertEquals("ok", new Browser().post(remote + "/auth-service", "cmd", "logout-sso", "token", token).trim());
	assertFalse(file.exists());
    }

    @Test
    public void logoutSsoAndLogoutDeleteOnlyTokenFilesOfTheTokenFolder() throws Exception {
	File folder = new File(System.getProperty("workDir"), "auth_persistence/user_auth");
	File outside = new File(folder.getParentFile(), "remoutside");
	outside.createNewFile();
	// A token that climbs out of the token folder still gets ok, but the file beside the folder
	// must remain.
	assertEquals("ok", new Browser().post(remote + "/auth-service", "cmd", "logout-sso", "token", "../remoutside")
	    .trim());
	assertTrue(outside.exists());

	// Empties the token folder, then checks that a logout without any token keeps the folder
	// itself.
	for (File file : folder.listFiles()) {
	    file.delete();
	}
	new Browser().get(remote + "/auth-service?cmd=logout");
	assertTrue(folder.isDirectory());
    }

    @Test
    public void storeParametersAnswersAnId() throws Exception {
	String id = new Browser().post(remote + "/auth-service", "cmd", "store-parameters", "username", "x").trim();
	// The id is 36 characters of upper-case hex digits and dashes, the length of a UUID in text
	// form.
	assertTrue(id.matches("[0-9A-F-]{36}"));
    }

    /** The path that submits a login whose parameters were stored as another site stores them. */
    private static String storedLogin(String username, String callbackUrl) throws Exception {
	// Stores username, password and callback under an id; the returned path submits the login
	// using only that call-id.
	String id = new Browser().post(remote + "/auth-service", "cmd", "store-parameters", "username", username,
	    "password", "Right#Pass1", "callback-url", callbackUrl).trim();
	return remote + "/auth-service?cmd=submit-login&mount=/remote&call-id=" + id;
    }

    @Test
    public void storedLoginWithCallbackOnAnotherHostFails() throws Exception {
	WebApp.addUser("remstored", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	// A stored callback under the other host name makes the login fail with the error page.
	String page = browser.get(storedLogin("remstored", otherHost("/user_admin?cmd=profile-home")));
	assertTrue(browser.url.startsWith(remote + "/auth-service?cmd=request-login&error=1"));
	assertTrue(page.contains("Login failed"));
    }

    @Test
    public void storedLoginWithCallbackWithoutHostFailsOnce() throws Exception {
	WebApp.addUser("remnohost", "Right#Pass1", "APPROVE");
	Browser browser = new Browser();
	// A callback without scheme and host fails the first time; submitting the same id again gets
	// an empty page.
	String login = storedLogin("remnohost", "user_admin?cmd=profile-home");
	assertTrue(browser.get(login).contains("Login failed"));
	assertEquals("", browser.get(login).trim());
    }

    @Test
    public void failedLoginsAreShownAndClearedForAnAdministrator() throws Exception {
	WebApp.addUser("remfailadmin", "Right#Pass1", "APPROVE", "admin");
	Browser browser = new Browser();
	// Two failed logins for an unknown name are recorded. Before the admin logs in,
	// view-all-failed-logins does not list them and clear-failed-logins leaves the count alone;
	// after the admin logs in, the count reads 2, and clearing it sets it to 0.
	login(browser, "remnobody", "bad", "/user_admin?cmd=home");
	login(browser, "remnobody", "bad", "/user_admin?cmd=home");
	assertFalse(browser.get(remote + "/auth-service?cmd=view-all-failed-logins").contains("remnobody"));
	browser.get(remote + "/auth-service?cmd=clear-failed-logins&username=remnobody");
	login(browser, "remfailadmin", "Right#Pass1", "/user_admin?cmd=home");
	assertTrue(browser.get(remote + "/auth-service?cmd=view-failed-logins&username=remnobody")
	    .contains("num failed attempts=2"));
	assertTrue(browser.get(remote + "/auth-service?cmd=view-all-failed-logins").contains("remnobody"));
	browser.get(remote + "/auth-service?cmd=clear-failed-logins&username=remnobody");
	assertTrue(browser.get(remote + "/auth-service?cmd=view-failed-logins&username=remnobody")
	    .contains("num failed attempts=0"));
    }
}
