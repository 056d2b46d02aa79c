/*
 * Serves the web-account pages of the admin site. Each request to service borrows a pooled
 * database connection and lets the two self-registration commands through without a login. Every
 * other request needs getUser to find a Person; dispatchCommand then picks a handler from the cmd
 * parameter or from the first extra path node. Most handlers follow one pattern: resolve the
 * acting user, check admin membership or self-access, read posted data through cgiMarshal, call
 * pm, commit on the shared connection, and then write HTML or answer with a 302 Location header.
 * Changes to group membership or account status are announced to listeners registered through the
 * UserPermissionEventSource interface, which init publishes under an Env name. Mail is handed to
 * mailbox.enqueue together with the handler's connection before that handler commits, and any
 * exception escaping a handler is caught in service, which rolls back and answers 500.
 */
package com.telrevia.admin.web.user;

import com.telrevia.dbpool.DBPool;
import com.telrevia.env.Env;
import com.telrevia.html.ui.HTMLHidden;
import com.telrevia.html.ui.HTMLSelect;
import com.telrevia.html.ui.HTMLText;
import com.telrevia.html.ui.XSSFilter;
import com.telrevia.html.ui.XSSFilterImpl;
import com.telrevia.ldap.LdapPhoneBinder;
import com.telrevia.util.DateParser;
import com.telrevia.util.MailBox;
import com.telrevia.util.MailMessage;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mnich.RandomGUID;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;
import org.bouncycastle.util.encoders.Base64;

import schiff.html.HTMLTemplate;
import schiff.html.Util;
import schiff.util.General;

/**
 * Servlet for web user accounts: registration, profile and password editing,
 * permission group membership and administrative account views.
 */
public class UserService extends HttpServlet implements
		UserPermissionEventSource {

	/**
	 * Supplies the Person, Account, Address, Group and group-name array that handlers read from
	 * each request; one instance is created in the constructor and used by every request thread.
	 */
	private CGIMarshal cgiMarshal;

	private PersistenceManager pm;

	/**
	 * Queue handle obtained once in the constructor. sendNoticeToAdministrator, sendApproval and
	 * sendDenial give it a MailMessage together with the handler's connection, and the handlers
	 * commit after enqueuing.
	 */
	private MailBox mailbox;

	public static PrintWriter traceLog;

	protected HTMLTemplate homeTemplate;

	protected HTMLTemplate countryTemplate;

	protected HTMLTemplate searchProjectTemplate;

	protected String footerTemplate;

	protected String headerTemplate = "";

	protected static String genericTopBanner;

	protected static String bottomBanner;

	/**
	 * Minimum user id length. It is public, static and not final, so a change anywhere alters
	 * every later check and the number quoted in the messages built by checkNewPersonInput,
	 * validateUsername and checkNewRegistrationInput.
	 */
	public static int MIN_USERNAME = 4;

	/**
	 * Minimum password length checked by checkEditRegistrationInput, checkNewPersonInput and
	 * validatePassword. The value is also spliced into their error messages, so the default gives
	 * 'Password must be at least 8 characters.'
	 */
	public static int MIN_PASSWORD = 8;

	/**
	 * Fixed at construction from the mount property plus the admin user path; later changes to the
	 * property do not reach it.
	 */
	private String servletPath = Env.getProperty("mount") + "/Admin/User";

	private String ldapUrl = "/Phone/Ldap/User";

	/**
	 * Decided once in the constructor from whether the ldapHost property is non-blank.
	 * submitEditProfile reads it to decide whether to push a saved profile to the LDAP binder.
	 */
	private boolean useLdapServer = false;

	private static Logger log = Log.getLogger(UserService.class);

	/**
	 * Registered permission listeners. The copy-on-write list lets fireEventListeners iterate over
	 * a snapshot, so a listener that registers or unregisters during an event does not cause a
	 * ConcurrentModificationException.
	 */
	private List<UserPermissionEventListener> listeners = new CopyOnWriteArrayList();

	/**
	 * Builds the helpers shared by all requests. A failure here, including one from
	 * MailBox.getInstance, propagates out of the constructor and no servlet instance is created.
	 */
	public UserService() throws SQLException, Exception {
		cgiMarshal = new CGIMarshal();
		pm = new PersistenceManager();
		mailbox = MailBox.getInstance("email_queue", "email_seq",
				"mail.example");
		if (!Util.blank(Env.getProperty("ldapHost"))) {
			useLdapServer = true;
		}
	}

	/**
	 * Installs the BouncyCastle provider before any request can reach decrypt, which asks the JCE
	 * for provider BC by name and fails without it. Security.addProvider changes nothing and
	 * returns -1 when a provider of that name is already installed. The servlet is then published
	 * under user.permission.event-source so other components can look it up and register
	 * listeners; a NamingException from the bind is only logged, and the servlet runs without that
	 * registration.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Security.addProvider(new BouncyCastleProvider());
		try {
			log.debug("about to Env.bind(user.permission.event-source");
			Env.bind("user.permission.event-source", this);
			log.debug("did Env.bind(user.permission.event-source");
		} catch (NamingException e) {
			log
					.debug("Error calling Env.bind(user.permission.event-source)"
							+ e, e);
		}
	}

	/**
	 * Adds the listener unless an equal one is already registered, so registering twice still
	 * yields a single onEvent call per event.
	 */
	public void registerListener(UserPermissionEventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes the listener if present; unregistering an unknown listener does nothing.
	 */
	public void unregisterListener(UserPermissionEventListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Calls every registered listener in registration order on the caller's thread. An exception
	 * from one listener propagates to the caller and skips the remaining listeners. The callers in
	 * this class fire only after their commit, so the change is already saved by then.
	 */
	public void fireEventListeners(UserPermissionEvent event) {
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			UserPermissionEventListener listener = (UserPermissionEventListener) iter
					.next();
			listener.onEvent(event);
		}
	}

	/**
	 * Turns each plus sign into %20. URLEncoder.encode writes a space as a plus and a literal plus
	 * as %2B, so after encoding only spaces are affected: person id 'a b' encodes to 'a+b' and
	 * leaves here as 'a%20b'. Null, and text without a plus, are returned unchanged.
	 */
	protected String urlReencodeSpace(String text) {
		if (text == null) {
			return text;
		}
		Perl5Util regex = new Perl5Util();
		if (regex.match("/\\+/", text)) {
			return regex.substitute("s/\\+/%20/g", text);
		}
		return text;
	}

	/**
	 * Replaces every literal plus with %2B. findPerson applies it, then urlEncodeEqualSign, before
	 * URLEncoder.encode. Null, and text without a plus, are returned unchanged.
	 */
	protected String urlEncodePlusSign(String text) {
		if (text == null) {
			return text;
		}
		Perl5Util regex = new Perl5Util();
		if (regex.match("/\\+/", text)) {
			return regex.substitute("s/\\+/%2B/g", text);
		}
		return text;
	}

	/**
	 * Replaces every equals sign with %3D; null, and text without one, are returned unchanged.
	 */
	protected String urlEncodeEqualSign(String text) {
		if (text == null) {
			return text;
		}
		Perl5Util regex = new Perl5Util();
		if (regex.match("/=/", text)) {
			return regex.substitute("s/=/%3D/g", text);
		}
		return text;
	}

	/**
	 * Inverse of urlEncodePlusSign: every %2B becomes a plus. The match is case-sensitive, so a
	 * lowercase %2b is left alone.
	 */
	protected String urlDecodePlusSign(String text) {
		if (text == null) {
			return text;
		}
		Perl5Util regex = new Perl5Util();
		if (regex.match("/%2B/", text)) {
			return regex.substitute("s/%2B/\\+/g", text);
		}
		return text;
	}

	/**
	 * Inverse of urlEncodeEqualSign: every %3D becomes an equals sign. A lowercase %3d is left
	 * alone, and null passes through.
	 */
	protected String urlDecodeEqualSign(String text) {
		if (text == null) {
			return text;
		}
		Perl5Util regex = new Perl5Util();
		if (regex.match("/%3D/", text)) {
			return regex.substitute("s/%3D/=/g", text);
		}
		return text;
	}

	/**
	 * Returns the value of the first cookie whose name matches exactly. It returns null when the
	 * request has no cookies or none matches; getUser(HttpServletRequest) uses it for its cookie
	 * check.
	 */
	public static String getCookie(HttpServletRequest req, String name) {
		Cookie[] cookies = req.getCookies();
		if (cookies == null) {
			return null;
		}
		for (int i = 0; i < cookies.length; i++) {
			if (cookies[i].getName().equals(name)) {
				return cookies[i].getValue();
			}
		}
		return null;
	}

	/**
	 * Shows a confirmation page before a password reset. A blank person_id targets the caller's
	 * own account; any other id is allowed only for admin group members or when it is the caller's
	 * own id, and everyone else gets a plain permission-denied text. The Yes link carries the
	 * chosen id to submit-pwd-reset, which repeats the same check because that link can be
	 * requested directly.
	 */
	protected void requestPasswordReset(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws IOException,
			SQLException {
		XSSFilter xssFilter = new XSSFilterImpl();
		log.debug("requestPasswordReset");
		String person_id = req.getParameter("person_id");
		Person user = getUser(conn, req);
		if (Util.blank(person_id)) {
			person_id = user.getPersonId();
		} else {
			if (!isMemberOf(conn, user, "admin")
					&& !person_id.equals(user.getPersonId())) {
				PrintWriter out = res.getWriter();
				out.println("permission denied");
				out.println("<!-- requestPasswordChange -->");
				return;
			}
		}
		Person person = pm.getDetailPerson(conn, new Person(person_id));
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<body>");
		out.println("Proceed with password reset for ");
		// Names go through xssFilter.filter before they are written into the page.
		out.print(xssFilter.filter(person.getFirstName()));
		out.print(" ");
		out.print(xssFilter.filter(person.getLastName()));
		out.println("?");
		out.println("<br/>");
		out.println("<br/>");
		// The id is URL-encoded for the query string. The link leads to submit-pwd-reset, which
		// generates the new password without asking again.
		out.print("<a href='user_admin?cmd=submit-pwd-reset&person_id=");
		out.print(URLEncoder.encode(person_id));
		out.print("'>");
		out.print("Yes");
		out.print("</a>");
		out.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		out.print("<a href='javascript:history.back()'>No</a>");
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * Replaces the target account's password with a freshly generated temporary one and returns
	 * the reset text in the response body as plain text; nothing is handed to mailbox here. Access
	 * follows the same rule as requestPasswordReset: a blank id means self, any other id needs
	 * admin membership or must be the caller's own.
	 */
	protected void submitPasswordReset(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws IOException,
			SQLException {
		log.debug("submitPasswordReset");
		String person_id = req.getParameter("person_id");
		Person user = getUser(conn, req);
		if (Util.blank(person_id)) {
			person_id = user.getPersonId();
		} else {
			if (!isMemberOf(conn, user, "admin")
					&& !person_id.equals(user.getPersonId())) {
				PrintWriter out = res.getWriter();
				out.println("permission denied");
				out.println("<!-- requestPasswordChange -->");
				return;
			}
		}
		Person person = pm.getDetailPerson(conn, new Person(person_id));
		// The trace records the acting user rather than the account being reset, together with the
		// remote host, address, session id and time.
		Trace trace = new Trace();
		trace.setPerson(user);
		trace.setHostName(req.getRemoteHost());
		trace.setHostAddr(req.getRemoteAddr());
		trace.setSessionId(req.getSession().getId());
		trace.setDate(new Date());
		// With these arguments the result is 'reset_' followed by 8 random characters, 14
		// characters in all.
		String newPassword = generateTemporaryPassword("reset_", 8);
		Account account = person.getAccount();
		account.setPassword(newPassword);
		pm.updateAccount(conn, person, account, trace);
		// Committed before any output, so the new password is stored even if writing the response
		// fails.
		conn.commit();
		res.setContentType("text/plain");
		PrintWriter out = res.getWriter();
		// The body is read back from person.getAccount() after the new password was set on the
		// account taken from it.
		out.print(getPasswordResetEmailBody(person.getAccount()));
	}

	/**
	 * Builds the reset message from the project name, the account's user id and its password, each
	 * on its own line, followed by getPasswordResetPhrase. The password is whatever the account
	 * holds at call time; in submitPasswordReset that is the new temporary one.
	 */
	protected String getPasswordResetEmailBody(Account account) {
		StringBuilder sb = new StringBuilder();
		sb.append("Your ");
		sb.append(Env.getProperty("projectName"));
		sb.append(" account has been reset to \n");
		sb.append("\n");
		sb.append(account.getUserId());
		sb.append("\n");
		sb.append(account.getPassword());
		sb.append("\n");
		sb.append("\n");
		sb.append(getPasswordResetPhrase());
		return sb.toString();
	}

	/**
	 * Instructions for replacing the temporary password, pointing at the Nav page under the
	 * httpsBaseUrl property and wrapped in angle brackets.
	 */
	protected String getPasswordResetPhrase() {
		StringBuilder sb = new StringBuilder();
		sb.append("Please change your temporary password when you login.\n");
		sb.append("\n");
		sb.append("When you've logged into <");
		sb.append(Env.getProperty("httpsBaseUrl"));
		sb.append("/Nav/");
		sb.append(">, click on \"My Profile\", then \"Change Password\".\n");
		return sb.toString();
	}

	/**
	 * Convenience form using the reset defaults: prefix 'reset_' and 8 random characters.
	 */
	protected String generateTemporaryPassword() {
		return generateTemporaryPassword("reset_", 8);
	}

	/**
	 * Draws length characters independently from a fixed alphabet using SecureRandom and prepends
	 * prefix. nextInt(alphabet.length()) yields an index from zero up to one less than the
	 * alphabet length, so every character comes from the alphabet. A length of zero or less
	 * returns just the prefix.
	 */
	protected String generateTemporaryPassword(String prefix, int length) {
		String alphabet = new String(
				"QAabcLdUK2eHfJTP8XhFj6DkNm9nB5pGYVrs3CtSMZwWx4yE7zR");
		StringBuffer sb = new StringBuffer();
		Random rand = new SecureRandom();
		for (int i = 1; i <= length; i++) {
			int index = rand.nextInt(alphabet.length());
			sb.append(alphabet.charAt(index));
		}
		String word = new String(prefix + sb.toString());
		return word;
	}

	/**
	 * Saves an admin's edits from the permission page built by requestEditPersonMembership. For an
	 * account whose posted status is APPLY, the hidden disposition field decides the outcome:
	 * APPROVE requires at least one group and mails the applicant, while DENY requires no groups
	 * and sends nothing. Valid input replaces the group membership, commits, fires a
	 * UserPermissionEvent and redirects back to the permission page. Invalid input only prints the
	 * error, and no pm call has been made by then.
	 */
	protected void submitEditPersonMembership(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws IOException, SQLException {

		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- submitEditPersonMembership -->");
			return;
		}
		Trace trace = new Trace();
		trace.setPerson(user);
		trace.setHostName(req.getRemoteHost());
		trace.setHostAddr(req.getRemoteAddr());
		trace.setSessionId(req.getSession().getId());
		trace.setDate(new Date());

		// The account comes from request fields, so its status is the hidden status value the form
		// carried, not a fresh database read.
		Person person = cgiMarshal.getPerson(req);
		Account account = cgiMarshal.getAccount(req);
		person.setAccount(account);
		String[] groups = cgiMarshal.getPersonMembership(req);

		boolean validInput = true;
		String errorMsg = "";
		// getStatus must not be null here. Only APPLY accounts go through the disposition branch;
		// any other status goes straight to the membership update below.
		if (account.getStatus().equals("APPLY")) {
			String disposition = req.getParameter("disposition");
			if (disposition == null) {
				disposition = "";
			}
			// The status is overwritten with the disposition before setUserStatus, so the stored
			// status becomes APPROVE or DENY. A missing disposition becomes empty and falls into
			// the invalid branch.
			account.setStatus(disposition);
			if (disposition.equals("APPROVE")) {
				if ((groups == null) || (groups.length < 1)) {
					validInput = false;
					errorMsg = "Need to specify at least one group for user.";
				} else {
					// Order matters here: the admin note and status are saved first, then
					// getDetailPerson refills the person, so that sendApproval has the stored
					// address to mail to.
					pm.setAccountAdminNote(connection, person, trace);
					pm.setUserStatus(connection, person, trace);
					pm.getDetailPerson(connection, person);
					sendApproval(connection, person);
				}
			} else if (disposition.equals("DENY")) {
				if ((groups != null) && (groups.length > 0)) {
					validInput = false;
					errorMsg = "New registration was denied, yet user was requested to be placed in at least one group. ";
				} else {
					pm.setUserStatus(connection, person, trace);
					pm.setAccountAdminNote(connection, person, trace);
					pm.getDetailPerson(connection, person);
				}
			} else {
				validInput = false;
				errorMsg = "Invalid disposition for new registration.";
			}
		}

		PrintWriter out = res.getWriter();
		if (validInput) {
			// For a DENY, groups is null or empty at this point and is passed on as it is.
			pm.setPersonMembership(connection, person, groups);
			// One commit covers the status, the admin note, the queued approval mail and the
			// membership change.
			connection.commit();
			UserPermissionEvent event = new UserPermissionEvent();
			event.setPerson(person);
			event.setSource(this);
			event.setDate(new Date());
			log.debug("about to fireEventListeners");
			// Listeners run after the commit, so they see the saved state.
			fireEventListeners(event);
			log.debug("did fireEventListeners");
			// Redirects by hand with a 302 status and a Location built from the mount property.
			// The person id is URL-encoded, with spaces sent as %20.
			res.setStatus(302);
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(Env.getProperty("mount"));
			sbuf
					.append("/user_admin?cmd=request-edit-person-permissions&person_id=");
			sbuf.append(urlReencodeSpace(URLEncoder.encode(person
					.getPersonId())));
			res.setHeader("Location", sbuf.toString());
		} else {
			out.println(errorMsg);
		}
	}

	/**
	 * Admin-only handler for the status form on the permission page. It saves account_status and
	 * admin_note for person_id and commits. It then reloads the person, so the UserPermissionEvent
	 * carries the committed state, and redirects back to the permission page.
	 */
	protected void setAccountStatus(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws IOException,
			SQLException {
		Person user = getUser(conn, req);
		if (!isMemberOf(conn, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- setAccountStatus -->");
			return;
		}
		String personId = Util.nvl(req.getParameter("person_id"));
		String status = Util.nvl(req.getParameter("account_status"));
		String adminNote = Util.nvl(req.getParameter("admin_note"));
		Trace trace = new Trace();
		trace.setPerson(user);
		trace.setHostName(req.getRemoteHost());
		trace.setHostAddr(req.getRemoteAddr());
		trace.setSessionId(req.getSession().getId());
		trace.setDate(new Date());
		pm.setAccountStatus(conn, personId, status, adminNote, trace);
		conn.commit();

		UserPermissionEvent event = new UserPermissionEvent();
		Person person = pm.getDetailPerson(conn, new Person(personId));
		event.setPerson(person);
		event.setSource(this);
		event.setDate(new Date());
		log.debug("about to fireEventListeners");
		fireEventListeners(event);
		log.debug("did fireEventListeners");
		res.setStatus(302);
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(Env.getProperty("mount"));
		sbuf
				.append("/user_admin?cmd=request-edit-person-permissions&person_id=");
		sbuf.append(urlReencodeSpace(URLEncoder.encode(personId)));
		res.setHeader("Location", sbuf.toString());

	}

	/**
	 * Renders the admin permission page for one person: contact details, status controls, links to
	 * the other per-person commands and a form of group checkboxes. Accounts in APPLY get Approve
	 * and Deny buttons, driven by two script functions that set the hidden disposition field
	 * before submitting. Other accounts get a status select form and a plain save button. The
	 * forms post to submitEditPersonMembership and setAccountStatus.
	 */
	protected void requestEditPersonMembership(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws IOException, SQLException {
		XSSFilter xssFilter = new XSSFilterImpl();
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- requestEditPersonMembership -->");
			return;
		}

		Person person = cgiMarshal.getPerson(req);
		pm.getDetailPerson(connection, person);
		// The map's keys are group names and its values are Booleans telling whether the person is
		// in that group. Rows follow the map's iteration order.
		HashMap groups = pm.getPersonMembership(connection, person);
		Iterator iter = groups.entrySet().iterator();

		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<HEAD>\n");
		// A person without an account gets a placeholder whose status is empty. The status
		// comparisons below then work, and neither the APPLY nor the APPROVE sections are shown.
		if (person.getAccount() == null) {
			person.setAccount(new Account());
			person.getAccount().setStatus("");
		}
		// The script functions are emitted only for APPLY accounts, matching the Approve and Deny
		// buttons emitted further down.
		if (person.getAccount().getStatus().equals("APPLY")) {
			out.println("<SCRIPT LANGUAGE=\"JavaScript\"> ");
			out.println("function handleApprove()");
			out.println("{");
			out.print("   document.forms[\"main\"].disposition.value = ");
			out.println(" \"APPROVE\"; ");
			out.println("   document.forms[\"main\"].submit(); ");
			out.println("}");
			out.println("function handleDeny()");
			out.println("{");
			out.print("   document.forms[\"main\"].disposition.value = ");
			out.println(" \"DENY\"; ");
			out.println("   document.forms[\"main\"].submit(); ");
			out.println("}");
			out.println("</SCRIPT>");
		}
		out.println("</HEAD>\n");
		out.println("<BODY bgcolor=\"white\">");
		out
				.println("<center><h4>Web Permission Group Membership</h4></center>");
		out.print("Name: ");
		out.print(xssFilter.filter(person.getFirstName()));
		out.print(" ");
		out.println(xssFilter.filter(person.getLastName()));
		out.println("<BR>");
		out.print("Institution: ");
		out.print(xssFilter.filter(person.getAddress().getInstitution()));
		out.println("<BR>");
		out.print("Email: ");
		out.print(xssFilter.filter(person.getAddress().getEmail()));
		out.println("<BR>");
		out.print("Phone: ");
		if (person.getAddress().getPhone() != null) {
			out.print(xssFilter.filter(person.getAddress().getPhone()));
		}
		out.println("<BR>");
		Account account = person.getAccount();

		out.print("Status: ");
		out.print(xssFilter.filter(person.getAccount().getStatus()));
		// The status form is offered only when the account is not in APPLY, because applications
		// are settled through the disposition buttons instead. It submits by GET to
		// set-account-status.
		if (!person.getAccount().getStatus().equalsIgnoreCase("APPLY")) {
			out
					.println("<form name='status_form' action='user_admin' method='get'>");
			out.print("<input type='hidden' name='person_id' value='");
			out.print(person.getPersonId());
			out.print("'>");
			out
					.print("<input type='hidden' name='cmd' value='set-account-status'>");
			// The statuses an admin can choose; setSelectedText marks the current one.
			String[] statusOptions = { "APPROVE", "DELETE", "DENY",
					"DIRECTORY", "SUSPEND" };
			HTMLSelect statusSelect = new HTMLSelect("account_status",
					statusOptions, false);
			statusSelect.setSelectedText(person.getAccount().getStatus());
			out.println(statusSelect);
			out.print("<br>");
			out.print("Administrative Note");
			out.print("<br>");
			out.print("<textarea name='admin_note' cols='60' rows='4'>");
			out.print(Util.nvl(account.getAdminNote()));
			out.print("</textarea>");
			out.print("<br>");
			out
					.print("<input type='submit' name='set_status' value='Save Note and Status'>");
			out.println("</form>");
		}
		out.println("<BR>");
		// The username line appears only for approved accounts.
		if (person.getAccount().getStatus().equalsIgnoreCase("APPROVE")) {
			out.print("Username: ");
			out.print(xssFilter.filter(person.getAccount().getUsername()));
			out.println("<br>");
		}
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm");
		if (account.getDateCreated() != null) {
			out.print("Creation Date: ");
			out.print(sdf.format(account.getDateCreated()));
			out.print("<br>");
		}
		Person creator = account.getCreator();
		if (creator != null && !Util.blank(creator.getLastName())) {
			out.print("Created By: ");
			out.print(xssFilter.filter(creator.getFirstName()));
			out.print(" ");
			out.print(xssFilter.filter(creator.getLastName()));
			out.print("<br>");
		}

		out.println("<BR>");
		out.print("<a href='");
		out.print("user_admin?cmd=request-edit-profile");
		out.print("&person_id=");
		out.print(urlReencodeSpace(URLEncoder.encode(person.getPersonId())));
		out.println("'>Edit Contact Information</a>");
		out.println("<BR>");
		out.print("<a href='");
		out.print("user_admin?cmd=request-pwd-change");
		out.print("&person_id=");
		out.print(urlReencodeSpace(URLEncoder.encode(person.getPersonId())));
		out.println("'>Change Password</a>");
		out.println("<BR>");
		out.print("<a href='");
		out.print("user_admin?cmd=request-pwd-reset");
		out.print("&person_id=");
		out.print(urlReencodeSpace(URLEncoder.encode(person.getPersonId())));
		out.println("'>Password Reset</a>");
		out.println("<BR>");
		out.print("<a href='");
		out.print("user_admin?cmd=request-username-change");
		out.print("&person_id=");
		out.print(urlReencodeSpace(URLEncoder.encode(person.getPersonId())));
		out.println("'>Change Username</a>");
		out.println("<BR>");

		// The photo upload link is shown only when the user.photos_id property is set.
		String userPhotosId = Util.nvl(Env.getProperty("user.photos_id"));
		if (!Util.blank(userPhotosId)) {
			out
					.print("<a href='/PhotoLib?cmd=request_append_single_photo&collection-id=");
			out.print(userPhotosId);
			out.print("&title=");
			String title = person.getLastName() + ", "
					+ person.getFirstName();
			out.print(URLEncoder.encode(title));
			out.print("&description=");
			out.print(title);
			out.print("&hide-photographer=1&hide-org=1&hide-location=1");
			out.print("'>");
			out.print("Upload Photograph");
			out.print("</a>");
			out.print("<br>");
		}

		out.print("<a href='");
		out.print("user_admin?cmd=export-person");
		out.print("&person_id=");
		out.print(urlReencodeSpace(URLEncoder.encode(person.getPersonId())));
		out.println("'>Export Account</a>");
		out.println("<BR>");
		out.print("<a href='");
		out.print("maillist_admin");
		out.print("?cmd=request-edit-person-subscriptions");
		out.print("&person_id=");
		out.print(urlReencodeSpace(URLEncoder.encode(person.getPersonId())));
		out.println("'>Mail Lists</a>");
		out.println("<BR>");

		out.print("<FORM name='main' method='post' ");
		out.print("action='");
		out.print("user_admin");
		out.print("'>");
		out.print("<INPUT type=\"hidden\" name=\"cmd\" ");
		out.println("value=\"submit-edit-person-permissions\" >");
		// The current status travels back in a hidden field. submitEditPersonMembership reads it
		// through cgiMarshal to decide whether the disposition rules apply.
		out.print("<INPUT type=\"hidden\" name=\"status\" ");
		out.print("value=\"");
		out.print(person.getAccount().getStatus());
		out.println("\" >");
		out.print("<INPUT type=\"hidden\" name=\"disposition\" ");
		out.println("value=\"\" >");
		out.print("<INPUT type=\"hidden\" name=\"person_id\" ");
		out.print("value=\"");
		out.print(person.getPersonId());
		out.println("\">");
		out.println("<TABLE border='0' cellpadding='3' cellspacing='0'>\n");
		int i = 0;
		boolean isEven = false;
		while (iter.hasNext()) {
			// Rows alternate shading starting with the first: index 0 is shaded, 1 is plain and 2
			// is shaded again.
			isEven = i % 2 == 0;
			Map.Entry e = (Map.Entry) iter.next();
			out.println("<TR>");
			if (isEven) {
				out.print("<td bgcolor='#f8f3ea'>");
			} else {
				out.print("<TD>");
			}
			out.print(((String) e.getKey()).toLowerCase());
			out.print("</TD>");

			if (isEven) {
				out.print("<td bgcolor='#f8f3ea' align='left'>");
			} else {
				out.print("<TD align='left'>");
			}
			out.print("<input type='checkbox' name='groups' ");

			out.print("value='");
			// Group names are lowercased both for display and as the checkbox value, so the posted
			// groups arrive in lowercase.
			out.print(((String) e.getKey()).toLowerCase());
			out.print("' ");
			// A box is checked when the map value is true. Browsers do not post unchecked boxes,
			// so groups holds only the names left checked.
			if ((((Boolean) e.getValue()).booleanValue()) == true) {
				out.print(" checked ");
			}
			out.println(">");
			out.print("</TD>");
			out.println("</TR>");
			i++;
		}
		out.print("<TR><TD colspan=\"2\" align=\"center\">");

		// For APPLY accounts the admin note textarea sits inside the main form, so it is posted
		// together with the disposition. The buttons call the script functions rather than
		// submitting directly.
		if (person.getAccount().getStatus().equals("APPLY")) {
			out.print("<br>");
			out.print("Administrative Note");
			out.print("<br>");
			out.print("<textarea name='admin_note' cols='60' rows='4'>");
			out.print(Util.nvl(account.getAdminNote()));
			out.print("</textarea>");
			out.print("<br>");
			out.print("<INPUT type=\"button\" value=\"Approve\" ");
			out.print("onClick=\"handleApprove()\" >");

			out.println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");

			out.print("<INPUT type=\"button\" value=\"Deny\" ");
			out.print("onClick=\"handleDeny()\" >");
		} else {
			out
					.print("<INPUT type=\"submit\" value=\"Save Permission Group Assignments\">");
		}
		out.println("</TD></TR>");
		out.println("</TABLE>");
		out.println("</FORM>");

		out.println("<br><br>");
		out.print("<a href='");
		out.print("user_admin");
		out.print("?cmd=request-new-person");
		out.print("'>");
		out.print("Add New Person");
		out.println("</a>");

		out.println("</BODY>");
		out.println("</HTML>");
	}

	/**
	 * Answers an unauthenticated request by including the login JSP in the current response.
	 */
	protected void askForPassword(HttpServletRequest req,
			HttpServletResponse res) throws IOException, ServletException {
		log.debug("UserService.askForPassword");
		res.setContentType("text/html");
		RequestDispatcher rd = req.getRequestDispatcher("/login.jsp");
		rd.include(req, res);
	}

	/**
	 * Shows the password change form through PasswordChangeUI, for the caller or for the requested
	 * person_id. Another person's id is accepted only for admins.
	 */
	protected void requestPasswordChange(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws IOException,
			SQLException {
		String person_id = req.getParameter("person_id");
		Person user = getUser(conn, req);
		if (Util.blank(person_id)) {
			person_id = user.getPersonId();
		} else {
			if (!isMemberOf(conn, user, "admin")
					&& !person_id.equals(user.getPersonId())) {
				PrintWriter out = res.getWriter();
				out.println("permission denied");
				out.println("<!-- requestPasswordChange -->");
				return;
			}
		}
		Person person = pm.getDetailPerson(conn, new Person(person_id));
		PrintWriter out = res.getWriter();
		out.print(PasswordChangeUI.display(person));
	}

	/**
	 * Static page telling the user the password has expired. It quotes the project name and, as
	 * the number of days, the user.account_age_suspend property.
	 */
	protected void accountExpired(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws IOException,
			SQLException {
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<body bgcolor='white'>");
		out.print("<h4>");
		out.println("Your password has expired. ");
		out.print("</h4>");
		out.print("Users must change their \n");
		out.print(Env.getProperty("projectName"));
		out.print(" passwords every \n");
		out.print(Env.getProperty("user.account_age_suspend"));
		out.print(" days. ");
		out.print("<br><br>");
		out.print("Contact \n");
		out
				.println("Pat Sample <a href='mailto:psample@site.example'>psample@site.example</a>");
		out.print(" to request account re-activation. ");
		out.print("</body>");
		out.println("</html>");
	}

	/**
	 * Works like requestPasswordChange, but first stores the last-location parameter in the
	 * session under last-loc. submitRequiredPasswordChange later sends the user back there.
	 */
	protected void requestRequiredPasswordChange(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws IOException,
			SQLException {
		String person_id = req.getParameter("person_id");
		Person user = getUser(conn, req);
		if (Util.blank(person_id)) {
			person_id = user.getPersonId();
		} else {
			if (!isMemberOf(conn, user, "admin")
					&& !person_id.equals(user.getPersonId())) {
				PrintWriter out = res.getWriter();
				out.println("permission denied");
				out
						.println("<!-- requestRequiredPasswordChange -->");
				return;
			}
		}
		// Stored even when the parameter is absent; setting a null attribute removes any earlier
		// value.
		req.getSession().setAttribute("last-loc", req.getParameter("last-location"));
		Person person = pm.getDetailPerson(conn, new Person(person_id));
		PrintWriter out = res.getWriter();
		out.print(RequiredPasswordChangeUI.display(person));
	}

	/**
	 * Saves a required password change. The target id comes from the posted form and must match
	 * the caller unless the caller is an admin. All problems found by validatePassword are
	 * reported together. On success the user is redirected to the stored last-loc or, when none is
	 * stored, to /Nav/.
	 */
	protected void submitRequiredPasswordChange(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws SQLException,
			IOException {
		Person person = cgiMarshal.getPerson(req);
		Person user = getUser(conn, req);
		if (!isMemberOf(conn, user, "admin")
				&& !person.getPersonId().equals(user.getPersonId())) {
			PrintWriter out = res.getWriter();
			out.println("permission denied");
			out
					.println("<!-- submitRequiredPasswordChange -->");
			return;
		}
		Address address = cgiMarshal.getAddress(req);
		Trace trace = new Trace();
		trace.setPerson(user);
		trace.setHostName(req.getRemoteHost());
		trace.setHostAddr(req.getRemoteAddr());
		trace.setSessionId(req.getSession().getId());
		trace.setDate(new Date());
		Account account = cgiMarshal.getAccount(req);
		List errorList = validatePassword(req, res, conn, account, person,
				address);
		if (errorList.size() > 0) {
			PrintWriter out = res.getWriter();
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println("The account edit form contains the following errors:");
			out.println("<br><br>");
			Iterator iter = errorList.iterator();
			while (iter.hasNext()) {
				out.println(iter.next());
				out.println("<br>");
			}
			out.println("<BR><BR>");
			out.println("<A HREF='javascript:history.back()'>Return To Form</A>");
			out.println("</BODY>");
			out.println("</HTML>");
			return;
		}
		// The stored username is copied into the posted account, so the password form cannot
		// change the username.
		Account wasAccount = pm.getAccount(conn, person);
		account.setUsername(wasAccount.getUsername());
		boolean accountOK = pm.updateAccount(conn, person, account, trace);
		// Committed whatever updateAccount reported; a false result only changes the message
		// shown.
		conn.commit();
		PrintWriter out = res.getWriter();
		if (accountOK) {
			String location = Util.nvl((String) req.getSession().getAttribute(
					"last-loc"));
			if (!Util.blank(location)) {
				res.setStatus(302);
				res.setHeader("Location", location);
			} else {
				res.setStatus(302);
				res.setHeader("Location", "/Nav/");
			}
		} else {
			out.println("No profile changes were made.");
		}
	}

	/**
	 * Saves a voluntary password change with the same access rule and validation as
	 * submitRequiredPasswordChange, then shows a confirmation page instead of redirecting.
	 */
	protected void submitPasswordChange(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws SQLException,
			IOException {
		Person person = cgiMarshal.getPerson(req);
		Person user = getUser(conn, req);
		if (!isMemberOf(conn, user, "admin")
				&& !person.getPersonId().equals(user.getPersonId())) {
			PrintWriter out = res.getWriter();
			out.println("permission denied");
			out.println("<!-- submitPasswordChange -->");
			return;
		}
		// asAdmin only decides where the Profile Page link points: the admin permission page for
		// the person, or the caller's own profile home.
		boolean asAdmin = false;
		if (isMemberOf(conn, user, "admin") && !Util.blank(person.getPersonId())) {
			asAdmin = true;
		}

		Address address = cgiMarshal.getAddress(req);
		Trace trace = new Trace();
		trace.setPerson(user);
		trace.setHostName(req.getRemoteHost());
		trace.setHostAddr(req.getRemoteAddr());
		trace.setSessionId(req.getSession().getId());
		trace.setDate(new Date());
		Account account = cgiMarshal.getAccount(req);
		List errorList = validatePassword(req, res, conn, account, person,
				address);
		if (errorList.size() > 0) {
			PrintWriter out = res.getWriter();
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println("The account edit form contains the following errors:");
			out.println("<br><br>");
			Iterator iter = errorList.iterator();
			while (iter.hasNext()) {
				out.println(iter.next());
				out.println("<br>");
			}
			out.println("<BR><BR>");
			out.println("<A HREF='javascript:history.back()'>Return To Form</A>");
			out.println("</BODY>");
			out.println("</HTML>");
			return;
		}
		Account wasAccount = pm.getAccount(conn, person);
		account.setUsername(wasAccount.getUsername());
		boolean accountOK = pm.updateAccount(conn, person, account, trace);
		conn.commit();
		PrintWriter out = res.getWriter();
		if (accountOK) {
			String location = Util.nvl((String) req.getSession().getAttribute(
					"last-loc"));
			out.println("<html>");
			out.println("<body bgcolor='white'>");
			out.println("Password change completed.<br><br>");
			if (asAdmin) {
				out
						.print("<a href='user_admin?cmd=request-edit-person-permissions&person_id=");
				out.print(person.getPersonId());
				out.print("'>Profile Page</a>");
			} else {
				out
						.println("<a href='user_admin?cmd=profile-home'>Profile Page</a>");
			}
			out.println("</body>");
			out.println("</html>");
		} else {
			out.println("No profile changes were made.");
		}
	}

	/**
	 * Shows the username change form. A blank id means self; any other id needs admin membership
	 * or must be the caller's own.
	 */
	protected void requestUsernameChange(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws IOException,
			SQLException {
		String person_id = req.getParameter("person_id");
		Person user = getUser(conn, req);
		if (Util.blank(person_id)) {
			person_id = user.getPersonId();
		} else {
			if (!isMemberOf(conn, user, "admin")
					&& !person_id.equals(user.getPersonId())) {
				PrintWriter out = res.getWriter();
				out.println("permission denied");
				out.println("<!-- requestUsernameChange -->");
				return;
			}
		}
		Person person = pm.getDetailPerson(conn, new Person(person_id));
		PrintWriter out = res.getWriter();
		out.print(UsernameChangeUI.display(person));
	}

	/**
	 * Saves a username change. validateUsername checks length, characters and uniqueness, and the
	 * stored password is copied into the posted account so that only the username changes.
	 */
	protected void submitUsernameChange(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws SQLException,
			IOException {
		Person person = cgiMarshal.getPerson(req);
		Person user = getUser(conn, req);
		if (!isMemberOf(conn, user, "admin")
				&& !person.getPersonId().equals(user.getPersonId())) {
			PrintWriter out = res.getWriter();
			out.println("permission denied");
			out
					.println("<!-- submitUsernameChange -->");
			return;
		}
		boolean asAdmin = false;
		if (isMemberOf(conn, user, "admin") && !Util.blank(person.getPersonId())) {
			asAdmin = true;
		}

		Address address = cgiMarshal.getAddress(req);
		Trace trace = new Trace();
		trace.setPerson(user);
		trace.setHostName(req.getRemoteHost());
		trace.setHostAddr(req.getRemoteAddr());
		trace.setSessionId(req.getSession().getId());
		trace.setDate(new Date());
		Account account = cgiMarshal.getAccount(req);
		List errorList = validateUsername(req, res, conn, account, person,
				address);
		if (errorList.size() > 0) {
			PrintWriter out = res.getWriter();
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println("The account edit form contains the following errors:");
			out.println("<br><br>");
			Iterator iter = errorList.iterator();
			while (iter.hasNext()) {
				out.println(iter.next());
				out.println("<br>");
			}
			out.println("<BR><BR>");
			out.println("<A HREF='javascript:history.back()'>Return To Form</A>");
			out.println("</BODY>");
			out.println("</HTML>");
			return;
		}
		Account wasAccount = pm.getAccount(conn, person);
		account.setPassword(wasAccount.getPassword());
		boolean accountOK = pm.updateAccount(conn, person, account, trace);
		conn.commit();
		PrintWriter out = res.getWriter();
		if (accountOK) {
			String location = Util.nvl((String) req.getSession().getAttribute(
					"last-loc"));
			out.println("<html>");
			out.println("<body bgcolor='white'>");
			out.println("Username change completed.<br><br>");
			if (asAdmin) {
				out
						.print("<a href='user_admin?cmd=request-edit-person-permissions&person_id=");
				out.print(person.getPersonId());
				out.print("'>Profile Page</a>");
			} else {
				out
						.println("<a href='user_admin?cmd=profile-home'>Profile Page</a>");
			}
			out.println("</body>");
			out.println("</html>");
		} else {
			out.println("No profile changes were made.");
		}
	}

	/**
	 * Shows the contact editor, loading the person's account and address explicitly before handing
	 * the person to ProfileEditUI.
	 */
	protected void requestEditProfile(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws IOException,
			SQLException {
		String person_id = req.getParameter("person_id");
		Person user = getUser(conn, req);
		if (Util.blank(person_id)) {
			person_id = user.getPersonId();
		} else {
			if (!isMemberOf(conn, user, "admin")
					&& !person_id.equals(user.getPersonId())) {
				PrintWriter out = res.getWriter();
				out.println("permission denied");
				out.println("<!-- requestEditProfile -->");
				return;
			}
		}
		Person person = pm.getDetailPerson(conn, new Person(person_id));
		Account account = pm.getAccount(conn, person);
		person.setAccount(account);
		Address address = pm.getAddress(conn, person);
		person.setAddress(address);
		PrintWriter out = res.getWriter();
		out.print(ProfileEditUI.display(person));
	}

	/**
	 * Writes the person's export, produced by ExportRegistrationUI, inside a textarea so it can be
	 * copied. The usual rule applies: self, or any person for admins.
	 */
	protected void exportPerson(HttpServletRequest req, HttpServletResponse res,
			Connection conn) throws IOException, SQLException, Exception {
		String person_id = req.getParameter("person_id");
		Person user = getUser(conn, req);
		if (Util.blank(person_id)) {
			person_id = user.getPersonId();
		} else {
			if (!isMemberOf(conn, user, "admin")
					&& !person_id.equals(user.getPersonId())) {
				PrintWriter out = res.getWriter();
				out.println("permission denied");
				out.println("<!-- exportPerson -->");
				return;
			}
		}
		Person person = pm.getDetailPerson(conn, new Person(person_id));
		Address address = pm.getAddress(conn, person);
		person.setAddress(address);
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<form>");
		out.print("<textarea cols='70' rows='70'>");

		ExportRegistrationUI ui = new ExportRegistrationUI(person);
		ui.display(out);

		out.print("</textarea>");
		out.print("</form>");
		out.print("</html>");
	}

	/**
	 * Admin-only form for pasting an exported person; it posts the pasted text as person-import to
	 * submit-import-person.
	 */
	protected void requestImportPerson(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- requestImportPerson -->");
			return;
		}
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<body bgcolor='white'>");
		out.print("Import Person");
		out.print("<br>");
		out.println("<form name='main' action='user_admin' method='post'>");
		out.print("<input type='hidden' name='cmd' value='submit-import-person'>");
		out.print("<input type='submit' name='submit' value='Submit'>");
		out.print("&nbsp;&nbsp;&nbsp;");
		out
				.print("<input type='button' name='cancel' value='Cancel' onclick='javascript:history.back()'>");
		out.print("<br/>");
		// The approver notice checkbox is checked by default and posts 1 when left on, which is
		// the only value submitImportPerson treats as yes.
		out
				.print("<input type='checkbox' name='send_email_to_approvers' value='1' checked='yes'/>");
		out.print(" Send automated registration request message to approvers");
		out.println("<br/>");
		out.print("<textarea name='person-import' cols='70' rows='60'>");

		out.print("</textarea>");
		out.print("</form>");
		out.print("</body>");
		out.println("</html>");
	}

	/**
	 * Reads the PEM text stored in the demo.key property and parses it with BouncyCastle's
	 * PEMReader, which gets a fixed passphrase through PasswordFinder for encrypted PEM blocks.
	 * The parsed object must be a KeyPair, otherwise the cast throws ClassCastException; only the
	 * private half is returned.
	 */
	protected PrivateKey getPrivateKey() throws java.lang.Exception {
		String privKeyPEM = Env.getProperty("demo.key");
		StringReader reader = new StringReader(privKeyPEM);
		PEMReader pemReader = new PEMReader(reader, new PasswordFinder() {
			public char[] getPassword() {
				return "PEM_PASSPHRASE_PLACEHOLDER".toCharArray();
			}
		});
		Object obj = pemReader.readObject();
		reader.close();
		KeyPair keypair = (KeyPair) obj;
		PrivateKey privateKey = keypair.getPrivate();
		return privateKey;
	}

	/**
	 * Thin wrapper around BouncyCastle's Base64 decoder; decrypt uses it on the imported password
	 * text.
	 */
	public static byte[] base64Decode(String encodedString) throws IOException {
		return Base64.decode(encodedString);
	}

	/**
	 * Reverses RSA encryption of imported passwords. The input is Base64 text, decrypted with the
	 * key from getPrivateKey through the BC provider installed in init, and the resulting bytes
	 * are read as UTF-8. A new Cipher and a freshly parsed key are built on every call.
	 */
	public String decrypt(String inputStr) throws java.lang.Exception {
		// Decrypt the cipher text using the key.
		String provider = "BC";
		String algorithm = "RSA";
		Cipher cipher = Cipher.getInstance(algorithm, provider);
		Key key = getPrivateKey();
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] inputBytes = base64Decode(inputStr);
		byte[] outBytes = cipher.doFinal(inputBytes);
		return new String(outBytes, "UTF8");
	}

	/**
	 * Admin-only import of a person from pasted XML. The parsed map is read by keys such as
	 * person-id, email and address-line0 to address-line4 to fill a new Person, Address and
	 * Account, and the password field arrives encrypted and is decrypted here. If the username is
	 * free, the person is added and committed, approvers are optionally notified and the browser
	 * is redirected; otherwise an 'already taken' page is shown. Parse or decrypt failures
	 * propagate to service, which rolls back and answers 500.
	 */
	protected void submitImportPerson(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException, Exception {
		log.debug("submitImportPerson v1.0");

		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- submitImportPerson -->");
			return;
		}
		String xml = Util.nvl(req.getParameter("person-import"));

		log.debug("about to parse person xml");
		Map map = (new PersonXMLParser()).parse(xml);
		log.debug("did parse person xml");

		log.debug("about to new person");
		Person person = new Person();
		person.setPersonId((String) map.get("person-id"));
		person.setLastName((String) map.get("last-name"));
		person.setFirstName((String) map.get("first-name"));

		log.debug("about to new address");
		Address address = new Address();
		address.setInstitution((String) map.get("institution"));
		address.setPhone((String) map.get("phone"));
		address.setFax((String) map.get("fax"));
		address.setEmail((String) map.get("email"));
		address.setEmail1((String) map.get("email1"));
		address.setCity((String) map.get("city"));
		address.setStateProvince((String) map.get("state-province"));
		address.setZipPostalCode((String) map.get("zip-postalcode"));
		address.setCountry((String) map.get("country"));
		// Exactly five address lines are read, address-line0 through address-line4, each passed
		// through Util.nvl.
		String[] addrLines = new String[5];
		addrLines[0] = Util.nvl((String) map.get("address-line0"));
		addrLines[1] = Util.nvl((String) map.get("address-line1"));
		addrLines[2] = Util.nvl((String) map.get("address-line2"));
		addrLines[3] = Util.nvl((String) map.get("address-line3"));
		addrLines[4] = Util.nvl((String) map.get("address-line4"));
		address.setAddressLines(addrLines);
		address.setRole((String) map.get("role"));
		address.setNote((String) map.get("note"));

		log.debug("about to new account");
		Account account = new Account();
		account.setUsername((String) map.get("username"));
		String encryptedPassword = Util.nvl((String) map.get("password"));
		log.debug("about to decrypt password");
		String password = decrypt(encryptedPassword);
		log.debug("decrypted password");
		account.setPassword(password);
		boolean test = false;
		if (test) {
			PrintWriter out = res.getWriter();
			out.println(password);
			return;
		}

		person.setAddress(address);
		person.setAccount(account);

		PrintWriter out = res.getWriter();
		// A blank imported username is replaced with a random GUID string, so the exists check
		// below always has a username to test.
		if (Util.blank(account.getUsername())) {
			account.setUsername((new RandomGUID(false)).toString());
		}
		Trace trace = new Trace();
		trace.setPerson(getUser(connection, req));
		trace.setHostName(req.getRemoteHost());
		trace.setHostAddr(req.getRemoteAddr());
		trace.setSessionId(req.getSession().getId());
		trace.setDate(new Date());
		String check = "ok";
		if (!(check.equals("ok"))) {
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println(check);
			out.println("<BR><BR>");
			out.println("<A HREF='javascript:history.back()'>Return To Form</A>");
			out.println("</BODY>");
			out.println("</HTML>");
			return;
		}
		// pm.exists receives the account whose username was settled above; when it answers true,
		// nothing is written.
		if (!(pm.exists(connection, account))) {
			log.debug("service, about to pm.addPerson");
			pm.addPerson(connection, person, trace);
			log.debug("about to commit");
			// The person is committed before the optional notice, so a failure while queuing mail
			// cannot undo the import.
			connection.commit();
			// Only the exact value 1 from the checkbox counts as a request to notify.
			boolean sendNotice = Util.nvl(
					req.getParameter("send_email_to_approvers")).equals("1");
			if (sendNotice) {
				sendNoticeToAdministrator(connection, person);
				connection.commit();
			}
			StringBuffer lbuf = new StringBuffer();
			String mount = Env.getProperty("mount");
			lbuf.append(Util.nvl(mount));
			lbuf
					.append("/user_admin?cmd=request-edit-person-permissions&person_id=");
			lbuf.append(urlReencodeSpace(URLEncoder.encode(person
					.getPersonId())));
			// A last-location parameter overrides the default redirect to the new person's
			// permission page.
			String lastLocation = Util.nvl(req.getParameter("last-location"));
			res.setStatus(302);
			if (Util.blank(lastLocation)) {
				res.setHeader("Location", lbuf.toString());
			} else {
				res.setHeader("Location", lastLocation);
			}
		} else {
			log.debug("user id already exists");
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println(account.getUserId() + " is already taken");
			out.println("<BR><BR>");
			out.println("<A HREF='javascript:history.back()'>Return To Form</A>");
			out.println("</BODY>");
			out.println("</HTML>");
		}
	}

	/**
	 * Saves contact details from the profile editor. The posted person id must match the caller
	 * unless the caller is an admin, and validateProfileEdit lists every missing required field at
	 * once. After the address and person updates are committed, the mail list file is regenerated
	 * when either email changed. The person is pushed to LDAP when useLdapServer is set and both
	 * updates succeeded.
	 */
	protected void submitEditProfile(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws SQLException,
			IOException {
		Person person = cgiMarshal.getPerson(req);
		Person user = getUser(conn, req);
		if (!isMemberOf(conn, user, "admin")
				&& !person.getPersonId().equals(user.getPersonId())) {
			PrintWriter out = res.getWriter();
			out.println("permission denied");
			out.println("<!-- submitEditProfile -->");
			return;
		}
		boolean asAdmin = false;
		if (isMemberOf(conn, user, "admin") && !Util.blank(person.getPersonId())) {
			asAdmin = true;
		}
		Address address = cgiMarshal.getAddress(req);
		Trace trace = new Trace();
		trace.setPerson(user);
		trace.setHostName(req.getRemoteHost());
		trace.setHostAddr(req.getRemoteAddr());
		trace.setSessionId(req.getSession().getId());
		trace.setDate(new Date());
		List errorList = validateProfileEdit(req, res, person, address);
		if (errorList.size() > 0) {
			PrintWriter out = res.getWriter();
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println("The registration form contains the following errors:");
			out.println("<br><br>");
			Iterator iter = errorList.iterator();
			while (iter.hasNext()) {
				out.println(iter.next());
				out.println("<br>");
			}
			out.println("<BR><BR>");
			out.println("<A HREF='javascript:history.back()'>Return To Form</A>");
			out.println("</BODY>");
			out.println("</HTML>");
			return;
		}

		// Read before the update so the old emails can be compared with the new ones afterwards.
		Address curAddress = pm.getAddress(conn, person);
		boolean addressOk = pm.updateAddress(conn, person, address, trace);
		boolean personOk = pm.updatePerson(conn, person);
		// One commit covers both updates, whatever their boolean results.
		conn.commit();

		// when the user email changed, update the mail list file
		if ((!Util.nvl(curAddress.getEmail()).equals(address.getEmail()))
				|| (!Util.nvl(curAddress.getEmail1()).equals(address
						.getEmail1()))) {
			// The stored values pass through Util.nvl while the new ones are compared as posted. A
			// change in either the primary or the second email triggers the list file update,
			// which runs after the commit.
			com.telrevia.majordomo.PersistenceManager
					.updateListFileForUser(conn, person.getPersonId());
		}

		PrintWriter out = res.getWriter();
		boolean ok = addressOk && personOk;
		if (ok) {
			out.println("<html>");
			out.println("<body bgcolor='white'>");
			out.println("Contact information change completed.<br><br>");
			if (asAdmin) {
				out
						.print("<a href='user_admin?cmd=request-edit-person-permissions&person_id=");
				out.print(person.getPersonId());
				out.print("'>Profile Page</a>");
			} else {
				out
						.println("<a href='user_admin?cmd=profile-home'>Profile Page</a>");
			}
			out.println("</body>");
			out.println("</html>");
			// The LDAP sync runs after the confirmation has been written, and only when both
			// updates reported success.
			if (useLdapServer) {
				LdapPhoneBinder ldap = new LdapPhoneBinder();
				ldap.syncPerson(person.getPersonId());
			}
		} else {
			out.println("No profile changes were made.");
		}
	}

	/**
	 * Queues a registration notice to the address in webAdminEmail1, copied to webAdminEmail2 when
	 * that property is set, listing name, institution, email and role. The person must already
	 * carry an Address, and the caller commits afterwards.
	 */
	protected void sendNoticeToAdministrator(Connection connection,
			Person person) throws SQLException {
		log.debug("sendNoticeToAdministrator");
		MailMessage msg = new MailMessage();
		msg.setTo(Env.getProperty("webAdminEmail1"));
		msg.setSubject(Env.getProperty("projectName") + " Registration");
		if (!Util.blank(Env.getProperty("webAdminEmail2"))) {
			msg.setCC(Env.getProperty("webAdminEmail2"));
		}
		msg.setFrom(Env.getProperty("webAdminEmail1"));
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(Env.getProperty("projectName")
				+ " Web Registration Request\n\n");
		sbuf.append("Name: ");
		sbuf.append(person.getFirstName());
		sbuf.append(" ");
		sbuf.append(person.getLastName());
		sbuf.append("\n");
		sbuf.append("Institution: ");
		sbuf.append(person.getAddress().getInstitution());
		sbuf.append("\n");
		sbuf.append("Email: ");
		sbuf.append(person.getAddress().getEmail());
		sbuf.append("\n");
		sbuf.append("Role: ");
		sbuf.append(Util.nvl(person.getAddress().getRole()));
		msg.setBody(sbuf.toString());
		msg.setPersonId(person.getPersonId());
		mailbox.enqueue(connection, msg);
	}

	/**
	 * Creates a person from the admin new-person form. With both password fields blank the entry
	 * becomes a DIRECTORY record with a random GUID as its password; otherwise it is APPROVE.
	 * Sandbox accounts must supply both passwords and are placed in the doc_sandbox group.
	 * Directory entries need only an approved creator, while every other type needs admin. Once
	 * checkNewPersonInput passes and the username is free, the person is added and committed and
	 * the browser is redirected.
	 */
	protected void submitNewPerson(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		Person user = getUser(connection, req);
		PrintWriter out = res.getWriter();
		Account account = cgiMarshal.getAccount(req);
		// A blank username is replaced with a random GUID before any check, so the exists test
		// below always has a username.
		if (Util.blank(account.getUsername())) {
			account.setUsername((new RandomGUID(false)).toString());
		}
		String acctType = Util.nvl(req.getParameter("account-type"));
		// Sandbox requests stop here unless both password fields are filled, which also keeps them
		// out of the DIRECTORY branch below.
		if (acctType.equals("sandbox")) {
			if (Util.blank(req.getParameter("pwd1"))
					|| Util.blank(req.getParameter("pwd2"))) {
				out.println("missing passwords");
				return;
			}
		}
		String accountType = "";
		// Status rule: both passwords blank gives DIRECTORY, anything else gives APPROVE. For
		// example, pwd1 filled and pwd2 blank still gives APPROVE.
		if (Util.blank(req.getParameter("pwd1"))
				&& Util.blank(req.getParameter("pwd2"))) {
			accountType = "DIRECTORY";
			account.setStatus("DIRECTORY");
			account.setPassword((new RandomGUID(false)).toString());
		} else {
			accountType = "APPROVE";
			account.setStatus("APPROVE");
		}
		if (acctType.equals("sandbox")) {
			account.setStatus("APPROVE");
		}

		// directory entries only require the creator to have an approved account
		if (acctType.equals("directory")) {
			if (!pm.isApprovedAccount(connection, user)) {
				out.println("permission denied.");
				out.println("<!-- submitNewPerson -->");
				out.println("<!-- acctType=" + acctType
						+ ". not in admin or maillist_admin. -->");
				return;
			}
		} else {
			// Every other account type, including sandbox and regular, requires the admin group.
			if (!isMemberOf(connection, user, "admin")) {
				out.println("permission denied.");
				out.println("<!-- submitNewPerson -->");
				out.println("<!-- acctType=" + acctType
						+ ". not in admin. -->");
				return;
			}
		}
		Person person = cgiMarshal.getPerson(req);
		Address address = cgiMarshal.getAddress(req);
		Trace trace = new Trace();
		trace.setPerson(getUser(connection, req));
		trace.setHostName(req.getRemoteHost());
		trace.setHostAddr(req.getRemoteAddr());
		trace.setSessionId(req.getSession().getId());
		trace.setDate(new Date());
		// Returns the message of the first failing rule, or ok. On failure the creator sees that
		// message with a back link, and nothing has been written.
		String check = checkNewPersonInput(req, res, account, person, address);
		if (!(check.equals("ok"))) {
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println(check);
			out.println("<BR><BR>");
			out.println("<A HREF='javascript:history.back()'>Return To Form</A>");
			out.println("</BODY>");
			out.println("</HTML>");
			return;
		}
		person.setAccount(account);
		person.setAddress(address);
		if (!(pm.exists(connection, account))) {
			pm.addPerson(connection, person, trace);
			if (acctType.equals("sandbox")) {
				String lastLocation = Util.nvl(req
						.getParameter("last-location"));
				String doc_id = "";
				if (!Util.blank(lastLocation)) {
					// The document id is whatever follows the last equals sign in last-location:
					// '/doc?cmd=vdoc&doc_id=42' gives '42'. No equals sign, or one at index 0,
					// leaves it empty.
					int index = lastLocation.lastIndexOf("=");
					if (index > 0) {
						doc_id = lastLocation.substring(index + 1);
					}
				}
				// The membership is written before the commit below, so the person and the sandbox
				// group assignment are committed together.
				pm.setPersonMembership(connection, person,
						new String[] { "doc_sandbox" });
				if (!Util.blank(doc_id)) {
					List persons = new ArrayList();
					persons.add(person.getPersonId());
				}
			}
			connection.commit();
			boolean sendNotice = Util.nvl(
					req.getParameter("send_email_to_approvers")).equals("1");
			// The notice mail is queued after the first commit and committed separately.
			if (sendNotice) {
				sendNoticeToAdministrator(connection, person);
				connection.commit();
			}
			StringBuffer lbuf = new StringBuffer();
			lbuf.append(Env.getProperty("mount"));
			lbuf
					.append("/user_admin?cmd=request-edit-person-permissions&person_id=");
			lbuf.append(urlReencodeSpace(URLEncoder.encode(person
					.getPersonId())));
			String lastLocation = Util.nvl(req.getParameter("last-location"));
			res.setStatus(302);
			if (Util.blank(lastLocation)) {
				res.setHeader("Location", lbuf.toString());
			} else {
				res.setHeader("Location", lastLocation);
			}
		} else {
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println(account.getUserId() + " is already taken");
			out.println("<BR><BR>");
			out.println("<A HREF='javascript:history.back()'>Return To Form</A>");
			out.println("</BODY>");
			out.println("</HTML>");
		}
	}

	/**
	 * Handles the public self-registration form, which service lets through without a login.
	 * checkNewRegistrationInput reports every problem at once. If the username is free, the person
	 * is added and committed, a notice is always queued for the administrators and committed, and
	 * the applicant is told where the decision will be mailed.
	 */
	protected void submitNewRegistration(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		PrintWriter out = res.getWriter();
		Account account = cgiMarshal.getAccount(req);
		Person person = cgiMarshal.getPerson(req);
		Address address = cgiMarshal.getAddress(req);
		List errorList = checkNewRegistrationInput(req, res, account, person,
				address);
		if (errorList.size() > 0) {
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println("The registration form contains the following errors:");
			out.println("<br><br>");
			Iterator iter = errorList.iterator();
			while (iter.hasNext()) {
				out.println(iter.next());
				out.println("<br>");
			}
			out.println("<BR><BR>");
			out.println("<A HREF='javascript:history.back()'>Return To Form</A>");
			out.println("</BODY>");
			out.println("</HTML>");
			return;
		}
		person.setAccount(account);
		person.setAddress(address);
		if (!(pm.exists(connection, account))) {
			Trace trace = new Trace();
			// getUser can return null for a self-registration with no logged-in user; that null is
			// what the trace then records as its person.
			trace.setPerson(getUser(connection, req));
			trace.setHostName(req.getRemoteHost());
			trace.setHostAddr(req.getRemoteAddr());
			trace.setSessionId(req.getSession().getId());
			trace.setDate(new Date());
			pm.addPerson(connection, person, trace);
			// The person is committed before the notice is queued, so a mail failure cannot undo
			// the registration.
			connection.commit();
			sendNoticeToAdministrator(connection, person);
			connection.commit();
			out.println("The disposition of your request will be emailed to: "
					+ address.getEmail() + " within 1 business day.");
		} else {
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println(account.getUserId() + " is already taken");
			out.println("<BR><BR>");
			out.println("<A HREF='javascript:history.back()'>Return To Form</A>");
			out.println("</BODY>");
			out.println("</HTML>");
		}
	}

	/**
	 * Accepts a string and returns true if it contains only normal characters
	 * (no ISO control or undefined characters). For a stricter version, see
	 * UserService.onlyLettersAndDigits
	 */
	public boolean checkPasswordCharacters(String text) {
		// Checks each char position. codePointAt joins a surrogate pair into one code point at the
		// high surrogate, and the loop still visits the low surrogate on its own. Any ISO control
		// character, such as a tab or a newline, or any unassigned code point fails the whole
		// string; an empty string passes.
		boolean pass = true;
		for (int i = 0; i < text.length(); i++) {
			int codePoint = text.codePointAt(i);
			if (Character.isISOControl(codePoint)) {
				pass = false;
			}
			if (!Character.isDefined(codePoint)) {
				pass = false;
			}
		}
		return pass;
	}

	/**
	 * Accepts a string and returns true if it contains characters from three or
	 * more of the following four groups: (lowercase letter, uppercase letter,
	 * digit, symbols)
	 */
	public static boolean checkPasswordNonLowerCaseCharacters(String text) {
		// Records which of four classes occur: lowercase, uppercase, decimal digit and everything
		// else. Spaces, punctuation and letters that are neither lower nor upper case all count as
		// other. Passing needs at least three classes: 'abc123' has two and fails, 'abc123!' has
		// three and passes, and an empty string has none and fails. Each character's class is
		// logged at debug level.
		boolean pass = true;
		int lowerCount = 0;
		int upperCount = 0;
		int digitCount = 0;
		int otherCount = 0;
		int hasLower = 0;
		int hasUpper = 0;
		int hasDigit = 0;
		int hasOther = 0;
		for (int i = 0; i < text.length(); i++) {
			int codePoint = text.codePointAt(i);
			if (Character.getType(codePoint) == Character.LOWERCASE_LETTER) {
				log.debug("lowercase");
				lowerCount++;
				hasLower = 1;
			} else if (Character.getType(codePoint) == Character.UPPERCASE_LETTER) {
				log.debug("uppercase");
				upperCount++;
				hasUpper = 1;
			} else if (Character.getType(codePoint) == Character.DECIMAL_DIGIT_NUMBER) {
				log.debug("digit");
				digitCount++;
				hasDigit = 1;
			} else if (Character.getType(codePoint) == Character.SPACE_SEPARATOR) {
				log.debug("space");
				otherCount++;
				hasOther = 1;
			} else {
				log.debug("type=" + Character.getType(codePoint));
				otherCount++;
				hasOther = 1;
			}
		}
		int total = hasLower + hasUpper + hasDigit + hasOther;
		pass = total >= 3;
		return pass;
	}

	/**
	 * Accept a string and returns true if it contains only letters or digits
	 * (with the hyphen and underscore allowed)
	 */
	protected boolean onlyLettersAndDigits(String text) {
		// check for letters, digits, hyphen and underscore
		char[] chars = text.toCharArray();
		// Scans UTF-16 chars, so any Unicode letter or digit passes, not only ASCII; hyphen and
		// underscore are the only other characters allowed. An empty string passes, and callers
		// check the length separately.
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isLetterOrDigit(chars[i])
					&& (chars[i] != '-')
					&& (chars[i] != '_')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks edited registration input, returning ok or an error message.
	 */
	protected String checkEditRegistrationInput(HttpServletRequest req,
			HttpServletResponse res, Account account, Person person,
			Address address) {
		// Rules are checked in order and the first failure's message is returned, so later
		// problems stay unreported until it is fixed. The name, institution and email getters must
		// not return null, since length is called on their results.
		if (person.getLastName().length() == 0) {
			return "Please fill in all fields.";
		}
		if (person.getFirstName().length() == 0) {
			return "Please fill in all fields.";
		}
		if (address.getInstitution().length() == 0) {
			return "Please fill in all fields.";
		}
		if (address.getEmail().length() == 0) {
			return "Please fill in all fields.";
		}

		// Password rules: at least MIN_PASSWORD characters, both fields equal, and no control or
		// unassigned characters. With the default, a 7-character password fails with the length
		// message even if the two fields also differ.
		String pwd1 = Util.nvl(req.getParameter("pwd1"));
		String pwd2 = Util.nvl(req.getParameter("pwd2"));
		if (pwd1.length() < MIN_PASSWORD) {
			return "Password must be at least " + MIN_PASSWORD + " characters.";
		}
		if (!pwd1.equals(pwd2)) {
			return "Password fields don't match.";
		}
		if (!checkPasswordCharacters(pwd1)) {
			return "Password contains unallowed characters.";
		}
		return "ok";
	}

	/**
	 * Checks input to the new person form, returning ok or error message.
	 */
	protected String checkNewPersonInput(HttpServletRequest req,
			HttpServletResponse res, Account account, Person person,
			Address address) {
		// Same first-failure style as checkEditRegistrationInput for the four required fields.
		if (person.getLastName().length() == 0) {
			return "Please fill in all fields.";
		}
		if (person.getFirstName().length() == 0) {
			return "Please fill in all fields.";
		}
		if (address.getInstitution().length() == 0) {
			return "Please fill in all fields.";
		}
		if (address.getEmail().length() == 0) {
			return "Please fill in all fields.";
		}
		// The password and user id checks run only when the account has no password yet;
		// submitNewPerson has already given DIRECTORY entries a GUID password.
		if (Util.blank(account.getPassword())) {
			String pwd1 = Util.nvl(req.getParameter("pwd1"));
			String pwd2 = Util.nvl(req.getParameter("pwd2"));
			if (pwd1.length() < MIN_PASSWORD) {
				return "Password must be at least  " + MIN_PASSWORD
						+ "  characters.";
			}
			if (account.getUserId().length() < MIN_USERNAME) {
				return "User Id must be at least  "
						+ MIN_USERNAME
						+ "  characters, and "
						+ " consist only of letters and digits.";
			}
			if (!pwd1.equals(pwd2)) {
				return "Password fields don't match.";
			}
		}
		return "ok";
	}

	/**
	 * Used to edit user passwords.
	 */
	protected List validatePassword(HttpServletRequest req,
			HttpServletResponse res, Connection conn, Account account,
			Person person, Address address) throws SQLException {
		// Collects every password problem rather than stopping at the first, so one weak and
		// mismatched password can yield several messages.
		List errorList = new ArrayList();
		String pwd1 = Util.nvl(req.getParameter("pwd1"));
		String pwd2 = Util.nvl(req.getParameter("pwd2"));
		if (pwd1.length() < MIN_PASSWORD) {
			errorList.add("Password must be at least " + MIN_PASSWORD
					+ " characters.");
		}
		if (!pwd1.equals(pwd2)) {
			errorList.add("Password fields don't match.");
		}
		if (!checkPasswordCharacters(pwd1)) {
			errorList.add("Password contains unallowed characters.");
		}
		// The character-class rule from checkPasswordNonLowerCaseCharacters applies here, but not
		// in checkEditRegistrationInput.
		if (!checkPasswordNonLowerCaseCharacters(pwd1)) {
			errorList
					.add("Password must contain at least one character from three or more of these groups:  lowercase letter, uppercase letter, digit, symbols");
		}
		// The person is attached to the account before the history lookups, which receive only the
		// account.
		account.setPerson(person);
		// The repeat check reaches the database only when the person has an id and the
		// user.noPasswordRepeats property is exactly 1. The password is then refused when
		// pm.passwordInHistory or pm.isCurrentPassword answers true.
		if ((person != null) && !Util.blank(person.getPersonId())) {
			boolean noPasswordRepeats = Util.nvl(
					Env.getProperty("user.noPasswordRepeats")).equals("1");
			if (noPasswordRepeats
					&& (pm.passwordInHistory(conn, account) || pm
							.isCurrentPassword(conn, account))) {
				errorList.add("Please choose another password");
			}
		}
		return errorList;
	}

	/**
	 * Checks user id legality.
	 */
	protected List validateUsername(HttpServletRequest req,
			HttpServletResponse res, Connection conn, Account account,
			Person person, Address address) throws SQLException {
		// Returns every user id problem. A short id with a disallowed character, such as 'a!',
		// gets the same message twice, once for each rule.
		List errorList = new ArrayList();
		account.setPerson(person);
		if (account.getUserId().length() < MIN_USERNAME) {
			errorList.add("User Id must be at least " + MIN_USERNAME
					+ " characters, and " + " consist only of letters and digits.");
		}
		if (!onlyLettersAndDigits(account.getUserId())) {
			errorList.add("User Id must be at least " + MIN_USERNAME
					+ " characters, and " + " consist only of letters and digits.");
		}
		account.setPerson(person);
		// Uniqueness is decided by pm.isValidUsernameUpdate with the person attached, and a false
		// answer adds the 'already taken' message.
		boolean unique = pm.isValidUsernameUpdate(conn, account);
		if (!unique) {
			errorList.add("User Id " + account.getUserId()
					+ " is already taken.");
		}
		return errorList;
	}

	/**
	 * Checks registrant input and returns a list of error messages (if any).
	 */
	protected List checkNewRegistrationInput(HttpServletRequest req,
			HttpServletResponse res, Account account, Person person,
			Address address) {
		// Lists every missing field, then appends the messages from validatePassword and the user
		// id rules.
		List errorList = new ArrayList();
		if (Util.blank(person.getLastName())) {
			errorList.add("Missing Last Name");
		}
		if (Util.blank(person.getFirstName())) {
			errorList.add("Missing First Name");
		}
		if (Util.blank(address.getInstitution())) {
			errorList.add("Missing Institution");
		}
		if (Util.blank(address.getEmail())) {
			errorList.add("Missing Email");
		}
		if (Util.blank(address.getRole())) {
			errorList.add("Missing Role");
		}
		// validatePassword gets a null connection; its database lookups run only if the person
		// already has an id and the no-repeats property is 1. An SQLException is only logged, and
		// any password messages from that call are lost.
		try {
			List passwordErrors = validatePassword(req, res, null, account,
					person, address);
			errorList.addAll(passwordErrors);
		} catch (SQLException e) {
			log.debug(e);
		}
		if (account.getUserId().length() < MIN_USERNAME) {
			errorList.add("User Id must be at least " + MIN_USERNAME
					+ " characters, and " + " consist only of letters and digits.");
		}
		if (!onlyLettersAndDigits(account.getUserId())) {
			errorList.add("User Id must be at least " + MIN_USERNAME
					+ " characters, and " + " consist only of letters and digits.");
		}
		return errorList;
	}

	/**
	 * validate profile edit
	 */
	protected List validateProfileEdit(HttpServletRequest req,
			HttpServletResponse res, Person person, Address address) {
		// Checks only that last name, first name, institution, email and role are present,
		// reporting each one that is missing.
		List errorList = new ArrayList();
		if (Util.blank(person.getLastName())) {
			errorList.add("Missing Last Name");
		}
		if (Util.blank(person.getFirstName())) {
			errorList.add("Missing First Name");
		}
		if (Util.blank(address.getInstitution())) {
			errorList.add("Missing Institution");
		}
		if (Util.blank(address.getEmail())) {
			errorList.add("Missing Email");
		}
		if (Util.blank(address.getRole())) {
			errorList.add("Missing Role");
		}
		return errorList;
	}

	/**
	 * Doubles each single quote ( ' ) and returns the new string.
	 */
	protected String escapeSingleQuote(String text) {
		// 39 is the character code of the single quote. The string is rebuilt only when it
		// contains one; otherwise the same string comes back.
		int singleQuote = 39;
		if (text.indexOf(singleQuote) >= 0) {
			String[] strAr = General.split(text, "'");
			text = General.joinArray(strAr, "''");
		}
		return text;
	}

	/**
	 * Display person name, phone, email, role, and note in an html report.
	 */
	protected void phonelist(HttpServletRequest req, HttpServletResponse res,
			Connection connection) throws SQLException, IOException {
		// Phone list for any logged-in user with a person id. The people come from pm.getPeople
		// with the ordering string 'institution, lname', and a heading row is printed whenever a
		// person's institution differs, ignoring case, from the previous person's.
		XSSFilter xssFilter = new XSSFilterImpl();
		Person user = getUser(connection, req);
		if ((user != null) && !Util.blank(user.getPersonId())) {
			Person[] people = pm.getPeople(connection,
					"institution, lname");
			PrintWriter out = res.getWriter();
			out.println("<HTML>");
			out.println("<BODY bgcolor='white'>");
			out.println("<table>");
			out.println("<tr>");
			out.print("<td>");
			out.print("Name");
			out.print("</td>");
			out.print("<td>");
			out.print("Phone");
			out.print("</td>");
			out.print("<td>");
			out.print("Email");
			out.print("</td>");
			out.print("<td>");
			out.print("Role");
			out.println("</td>");

			out.print("<td>");
			out.print("Note");
			out.println("</td>");

			out.println("</tr>");
			// A sentinel value not expected to match any real institution, so the first person
			// always starts a heading.
			String prevCompany = "xoxoxoxxo";
			for (int i = 0; i < people.length; i++) {
				Address address = people[i].getAddress();
				String curCompany = address.getInstitution();
				log.debug("company=" + curCompany + ", lname="
						+ people[i].getLastName());
				if (!(curCompany.equalsIgnoreCase(prevCompany))) {
					prevCompany = curCompany;
					out.println("<tr>");
					out.print("<td colspan='4' align='left'>");
					out.print("<h4>");
					out.print(xssFilter.filter(curCompany));
					out.print("</h4>");
					out.print("</td>");
					out.println("</tr>");
				}
				out.println("<tr>");
				out.print("<td>");
				out.print(xssFilter.filter(people[i].getLastName()));
				out.print(", ");
				out.print(xssFilter
						.filter(people[i].getFirstName()));
				out.print("</td>");
				out.print("<td>");
				out.print(xssFilter.filter(Util.nvl(address.getPhone())));
				out.print("</td>");
				out.print("<td>");
				out.print(xssFilter.filter(Util.nvl(address.getEmail())));
				out.print("</td>");
				out.print("<td>");
				out.print(xssFilter.filter(Util.nvl(address.getRole())));
				out.print("</td>");
				out.print("<td>");
				out.print(xssFilter.filter(Util.nvl(address.getNote())));
				out.print("</td>");
				out.println("</tr>");
			}
			out.println("</table>");
			out.println("</BODY>");
			out.println("</HTML>");
		} else {
			PrintWriter out = res.getWriter();
			out.println("permission denied");
			out.println("<!-- phonelist -->");
		}
	}

	/**
	 * Escapes ',' and \n as recommended by the vCard standard
	 */
	protected static String vcardEscape(String text) {
		// The replacement strings put a literal backslash before each comma and turn each newline
		// into a backslash followed by n, so 'a,b' becomes 'a\,b'. Semicolons and backslashes are
		// left as they are.
		text = text.replaceAll("\n", "\\\\n");
		return text.replaceAll(",", "\\\\,");
	}

	/**
	 * Sends a vCard list of people to the user's browser. When the person
	 * clicks on the document, the file should be imported into their address
	 * book or phone client.
	 */
	protected void phonelistVcard(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		// Writes one vCard 3.0 record per person as an attachment named team_phonelist.vcf. Access
		// needs only a logged-in user with a person id.
		Person user = getUser(connection, req);
		if ((user != null) && !Util.blank(user.getPersonId())) {
			Person[] people = pm.getPeople(connection,
					"institution, lname");
			PrintWriter out = res.getWriter();
			// Set here because dispatchCommand skips its HTML content type for this one command.
			res.setContentType("text/x-vcard");
			res.setHeader("Content-Disposition",
					"attachment; filename=\"team_phonelist.vcf\"");
			for (int i = 0; i < people.length; i++) {
				out.println("BEGIN:VCARD");
				out.println("VERSION:3.0");

				Address address = people[i].getAddress();
				out.print("FN:");
				out.print(vcardEscape(Util.nvl(people[i].getFirstName())));
				out.print(" ");
				out.print(vcardEscape(Util.nvl(people[i].getLastName())));
				out.println();
				// The N property gives the family and given names followed by empty
				// additional-name, prefix and suffix fields, the order the vCard standard uses.
				out.print("N:");
				out.print(vcardEscape(Util.nvl(people[i].getLastName())));
				out.print(";");
				out.print(vcardEscape(Util.nvl(people[i].getFirstName())));
				out.print(";");
				out.print(";");
				out.print(";");
				out.println();
				out.print("TEL;TYPE=WORK,VOICE:");
				out.print(vcardEscape(Util.nvl(address.getPhone())));
				out.println();
				out.print("EMAIL;TYPE=INTERNET,PREF:");
				out.print(vcardEscape(Util.nvl(address.getEmail())));
				out.println();
				out.print("NOTE:");
				out.print(vcardEscape(Util.nvl(address.getNote())));

				out.println();
				out.println("END:VCARD");
			}
		} else {
			PrintWriter out = res.getWriter();
			out.println("permission denied");
			out.println("<!-- phonelist -->");
		}
	}

	/**
	 * Looks up the document search service published under doc.service.search. A NamingException
	 * becomes an IOException; a null result is returned as it is, and getDocumentSearchMethod then
	 * returns null.
	 */
	protected Object getDocumentSearchObject() throws IOException {
		Object searcher = null;
		try {
			searcher = Env.lookup("doc.service.search");
		} catch (NamingException e) {
			log
					.debug("Error looking up doc.service.search to get SearchEngine: "
							+ e, e);
			throw new IOException(
					"Error looking up doc.service.search to get SearchEngine: "
							+ e, e);
		}
		if (searcher == null) {
			log.debug("searcher is null from lookup");
		}
		return searcher;
	}

	/**
	 * Finds searchDocument on the SearchEngine interface by reflection, matching the interface by
	 * its fully qualified name, so no compile-time reference to it is needed. Only interfaces the
	 * runtime class declares directly are examined, because getInterfaces does not return those of
	 * superclasses. Methods are matched by name only, and if several share it the last one in
	 * getDeclaredMethods order wins. Returns null when the searcher, the interface or the method
	 * is missing.
	 */
	protected Method getDocumentSearchMethod(Object searcher)
			throws IOException {
		if (searcher == null) {
			log.debug("searcher is null, returning null");
			return null;
		}
		Class clazz = searcher.getClass();
		log.debug("searcher class=" + clazz.getName());
		Class[] iclasses = clazz.getInterfaces();
		if (iclasses == null) {
			iclasses = new Class[0];
		}
		log.debug("number of interfaces=" + iclasses.length);
		Class searchClass = null;
		for (Class iclass : iclasses) {
			log.debug("interface=" + iclass.getName());
			if (iclass.getName().equals("com.telrevia.doc.SearchEngine")) {
				searchClass = iclass;
			}
		}
		if (searchClass == null) {
			log.debug("searchClass is null, returning null");
			return null;
		}

		Method[] methods = searchClass.getDeclaredMethods();
		if (methods == null) {
			methods = new Method[0];
		}
		log.debug("number of methods=" + methods.length);
		Method searchMethod = null;
		for (Method method : methods) {
			log.debug("method name=" + method.getName());
			if (method.getName().equals("searchDocument")) {
				searchMethod = method;
			}
		}

		if (searchMethod == null) {
			log.debug("searchMethod is null");
		} else {
			log.debug("returning searchMethod=" + searchMethod.getName());
		}
		return searchMethod;
	}

	/**
	 * Same lookup as getDocumentSearchMethod, but for the method named quickSearch.
	 */
	protected Method getDocumentSearchMethodOrig(Object searcher)
			throws IOException {
		if (searcher == null) {
			log.debug("searcher is null, returning null");
			return null;
		}
		Class clazz = searcher.getClass();
		log.debug("searcher class=" + clazz.getName());
		Class[] iclasses = clazz.getInterfaces();
		if (iclasses == null) {
			iclasses = new Class[0];
		}
		log.debug("number of interfaces=" + iclasses.length);

		Class searchClass = null;
		for (Class iclass : iclasses) {
			log.debug("interface=" + iclass.getName());
			if (iclass.getName().equals("com.telrevia.doc.SearchEngine")) {
				searchClass = iclass;
			}
		}
		if (searchClass == null) {
			log.debug("searchClass is null, returning null");
			return null;
		}

		Method[] methods = searchClass.getDeclaredMethods();
		if (methods == null) {
			methods = new Method[0];
		}
		log.debug("number of methods=" + methods.length);
		Method searchMethod = null;
		for (Method method : methods) {
			log.debug("method name=" + method.getName());
			if (method.getName().equals("quickSearch")) {
				searchMethod = method;
			}
		}
		if (searchMethod == null) {
			log.debug("searchMethod is null");
		} else {
			log.debug("returning searchMethod=" + searchMethod.getName());
		}
		return searchMethod;
	}

	/**
	 * Calls the reflected method with eight arguments in a fixed order: connection, empty search
	 * text, person id, rows 0 to 6, currentVersionOnly false, noContentSearch true and sort
	 * proj_num, with the ints and booleans boxed. Any failure comes back as an IOException,
	 * including a null method, whose invoke call throws NullPointerException.
	 */
	protected List getDocumentsVisibleToUser(Connection conn,
			Object searchObject, Method searchMethod, String personId)
			throws IOException {
		String searchStr = "";
		boolean currentVersionOnly = false;
		boolean noContentSearch = true;
		String sort = "proj_num";
		int startrow = 0;
		int endrow = 6;
		List documents = new ArrayList();
		log.debug("about to get documents for personId=" + personId);
		try {
			documents = (List) searchMethod.invoke(searchObject, conn,
					searchStr, personId, startrow, endrow, currentVersionOnly,
					noContentSearch, sort);
		} catch (Exception e) {
			log.debug("Error at searchMethod.invoke", e);
			throw new IOException(e);
		}
		return documents;
	}

	/**
	 * For a search method with ten parameters (connection, search text, sort, direction, start and
	 * end rows, three flags and person id) that returns an Object array. The documents are taken
	 * from the array's first element, and a null array yields null.
	 */
	protected List<Map> getDocumentsVisibleToUserOrig(Connection conn,
			Object searchObject, Method searchMethod, String personId)
			throws IOException {
		String searchStr = "";
		boolean currentVersionOnly = false;
		boolean noContentSearch = true;
		boolean pageResults = false;
		String sort = "proj_num";
		String sortdir = "asc";
		int startrow = 0;
		int endrow = 0;
		Object[] objAr = null;
		log.debug("about to get documents for personId=" + personId);
		try {
			objAr = (Object[]) searchMethod.invoke(searchObject, conn,
					searchStr, sort, sortdir, startrow, endrow,
					currentVersionOnly, noContentSearch, pageResults, personId);
		} catch (Exception e) {
			log.debug("Error at searchMethod.invoke", e);
			throw new IOException(e);
		}
		log.debug("did searchMethod.invoke");
		List<Map> list = null;
		if (objAr != null) {
			list = (List) objAr[0];
		}
		return list;
	}

	/**
	 * Admin matrix of all people with status, creation, last-login and reset dates, a Restricted
	 * column and one column per permission group. The Restricted cell lists documents visible to
	 * approved people who belong to no group, fetched through the reflected search method.
	 * show-approve-only set to 1 hides every other status, and show-docs set to 0 skips the
	 * document lookup.
	 */
	protected void viewUsers(HttpServletRequest req, HttpServletResponse res,
			Connection connection) throws SQLException, IOException {
		Person user = getUser(connection, req);
		XSSFilter xssFilter = new XSSFilterImpl();
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- viewUsers -->");
			return;
		}
		log.debug("about to pm.getUserAccessGroupMatrix");
		// Each row map carries person_id, lname, fname, institution, country, email, status,
		// date_created and a groups map from group name to a membership flag.
		List<Map<String, Object>> list = pm.getUserAccessGroupMatrix(connection);
		log.debug("about to pm.getLastSuccessfulLogin");
		Map<String, Date> lastLogins = pm.getLastSuccessfulLogin(connection);
		log.debug("about to pm.getPersonsWithResetPasswords");
		Map<String, Date> loginResetDates = pm
				.getPersonsWithResetPasswords(connection);
		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<head>");
		out.println("<script src=\"js/sorttable_date.js\"></script>");
		out.println("<style type='text/css'>");
		out.println(" table.user_list  { ");
		out.println("empty-cells:show;");
		out.println("border-collapse: collapse;");
		out.println("border:1px black solid;");
		out.println("border-spacing:0px");
		out.println("font-size:90%");
		out.println("}");
		out.println();
		out.println(" table.user_list tr.deleted  { ");
		out.println("color:gray;");
		out.println("}");
		out.println();
		out.println(" table.user_list td  { ");
		out.println("border:1px black solid;");
		out.println("}");
		out.println();
		out.println(" table.user_list td.date  { ");
		out.println("white-space:nowrap;");
		out.println("text-align:right;");
		out.println("}");
		out.println();
		out.println("</style>");
		out.println("</head>");
		out.println("<BODY bgcolor='white'>");
		out.println("<center><H3>");
		out.println(Env.getProperty("projectName"));
		out.println(" Web User - Permission Group Matrix</H3></center>");
		out
				.print("Person must have an account status of APPROVE for assigned permission groups to take effect.");
		out.println("<br>");
		out
				.print("DIRECTORY status is for mailing list subscriptions (and eventually phone list).");
		out.println("<br>");
		out
				.println("To temporarily disable a user's login privileges, change their status from APPROVE to SUSPEND.");
		out.println("<br>");

		out.println("<table class='user_list sortable'>");
		// A null group list becomes empty, which leaves only the nine fixed columns.
		String[] groups = pm.getGroupNames(connection);
		if (groups == null) {
			groups = new String[0];
		}
		out.print("<tr>");
		out.print("<td>");
		out.print("Name");
		out.print("</td>");
		out.print("<td>");
		out.print("Institution");
		out.print("</td>");
		out.print("<td>");
		out.print("Country");
		out.print("</td>");
		out.print("<td>");
		out.print("Email");
		out.print("</td>");
		out.print("<td>");
		out.print("Status");
		out.print("</td>");
		out.print("<td>");
		out.print("Created");
		out.print("</td>");
		out.print("<td>");
		out.print("Last Login");
		out.print("</td>");
		out.print("<td>");
		out.print("Login Reset");
		out.print("</td>");
		out.print("<td>");
		out.print("Restricted");
		out.print("</td>");

		for (String group : groups) {
			out.print("<td>");
			out.print(group);
			out.print("</td>");
		}
		out.print("</tr>");

		// Resolved once for the whole page. When the service or the method is missing this yields
		// null, and the first row that needs documents makes getDocumentsVisibleToUser throw.
		Object searchObject = getDocumentSearchObject();
		Method searchMethod = getDocumentSearchMethod(searchObject);

		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
		boolean showApproveOnly = Util.nvl(req.getParameter("show-approve-only"))
				.equals("1");
		for (Map map : list) {

			String status = Util.nvl((String) map.get("status"));
			if (showApproveOnly && !status.equals("APPROVE")) {
				continue;
			}

			// Denied, deleted and suspended accounts get the deleted row class, which the page's
			// style shows in gray.
			if (status.equals("DENY") || status.equals("DELETE")
					|| status.equals("SUSPEND")) {
				out.println("<tr class='deleted'>");
			} else {
				out.println("<tr>");
			}

			out.print("<td nowrap>");
			out.print("<a href='");
			out.print("user_admin");
			out.print("?cmd=request-edit-person-permissions");
			out.print("&person_id=");

			String personId = Util.nvl((String) map.get("person_id"));
			String lname = Util.nvl((String) map.get("lname"));
			String fname = Util.nvl((String) map.get("fname"));
			String institution = Util.nvl((String) map.get("institution"));
			String country = Util.nvl((String) map.get("country"));
			String email = Util.nvl((String) map.get("email"));

			out.print(urlReencodeSpace(URLEncoder.encode(xssFilter
					.filter(personId))));
			out.print("'>");
			out.print(xssFilter.filter(lname));
			out.print(", ");
			out.print(xssFilter.filter(fname));
			out.print("</a>");
			out.print("</td>");

			out.print("<td>");
			out.print(xssFilter.filter(institution));
			out.print("</td>");

			out.print("<td>");
			out.print(xssFilter.filter(country));
			out.print("</td>");

			out.print("<td>");
			out.print(xssFilter.filter(email));
			out.print("</td>");

			out.print("<td>");
			out.print(xssFilter.filter(status));
			out.print("</td>");

			out.print("<td class='date'>");
			Date createDate = (Date) map.get("date_created");
			if (createDate != null) {
				out.print(sdf.format(createDate));
			}
			out.print("</td>");

			out.print("<td class='date'>");
			Date lastLogin = lastLogins.get(personId);
			if (lastLogin != null) {
				out.print(sdf.format(lastLogin));
			}
			out.print("</td>");

			out.print("<td class='date'>");
			Date loginReset = loginResetDates.get(personId);
			if (loginReset != null) {
				out.print(sdf.format(loginReset));
			}
			out.print("</td>");

			out.print("<td>");
			// A person counts as restricted when no group carries the flag 1.
			boolean hasSomeGroupPermission = false;
			Map<String, String> groupMembership = (Map<String, String>) map
					.get("groups");
			for (String group : groups) {
				String membership = Util.nvl(groupMembership.get(group));
				if (membership.equals("1")) {
					hasSomeGroupPermission = true;
				}
			}
			// null indicates request parameter wasn't passed
			boolean showDocs = !Util.nvl(req.getParameter("show-docs")).equals(
					"0");
			// Documents are fetched only for approved people with no group, one search for each
			// such row.
			if (showDocs && !hasSomeGroupPermission
					&& Util.nvl(status).equals("APPROVE")) {
				List docs = getDocumentsVisibleToUser(connection, searchObject,
						searchMethod, personId);
				if (docs == null) {
					docs = new ArrayList();
				}
				// count is raised after each document is printed. Once it exceeds 5, that is after
				// the sixth document, an ellipsis and a 'more' link to the full document search
				// are added and the loop ends.
				int count = 0;
				Iterator docIter = docs.iterator();
				while (docIter.hasNext()) {
					Object doc = docIter.next();
					out.print(doc);
					if (++count > 5) {
						out.print("...");
						out.print("<a href='doc?cmd=submit-search&quickSearch=%2Bpermission.person.list%3D");
						out.print(URLEncoder.encode(personId));
						out.print("'>");
						out.print("more");
						out.print("</a>");
						break;
					}
					if (docIter.hasNext()) {
						out.print(", ");
					}
				}
			}
			out.println("</td>");

			// A group cell shows the group name only when the flag is 1, in the same order as the
			// header.
			for (String group : groups) {
				out.print("<td>");
				String membership = Util.nvl(groupMembership.get(group));
				if (membership.equals("1")) {
					out.print(group);
				}
				out.print("</td>");
			}
		}
		out.println("</table>");
		out.println("<br>");

		out.println("</BODY>");
		out.println("</HTML>");

	}

	/**
	 * Builds the same matrix from rows of strings, where the first row holds the column names and
	 * is skipped in the body. Columns 0 to 6 are person id, last name, first name, institution,
	 * country, email and status; every column from 7 on is a group, flagged 1 for members. This
	 * layout has no Created column.
	 */
	protected void viewUsersOrig(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		Person user = getUser(connection, req);
		XSSFilter xssFilter = new XSSFilterImpl();
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- viewUsers -->");
			return;
		}
		List list = pm.getUserAccessGroupMatrixOrig(connection);
		// lastLogins<String (person_id), Date>
		Map<String, Date> lastLogins = pm.getLastSuccessfulLogin(connection);
		Map<String, Date> loginResetDates = pm
				.getPersonsWithResetPasswords(connection);
		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<head>");
		out.println("<style type='text/css'>");
		out.println(" table.user_list  { ");
		out.println("empty-cells:show;");
		out.println("border-collapse: collapse;");
		out.println("border:1px black solid;");
		out.println("border-spacing:0px");
		out.println("font-size:90%");
		out.println("}");
		out.println();
		out.println(" table.user_list tr.deleted  { ");
		out.println("color:gray;");
		out.println("}");
		out.println();
		out.println(" table.user_list td  { ");
		out.println("border:1px black solid;");
		out.println("}");
		out.println();
		out.println("</style>");
		out.println("</head>");
		out.println("<BODY bgcolor='white'>");
		out.println("<center><H3>");
		out.println(Env.getProperty("projectName"));
		out.println(" Web User - Permission Group Matrix</H3></center>");
		out
				.print("Person must have an account status of APPROVE for assigned permission groups to take effect.");
		out.println("<br>");
		out
				.print("DIRECTORY status is for mailing list subscriptions (and eventually phone list).");
		out.println("<br>");
		out
				.println("To temporarily disable a user's login privileges, change their status from APPROVE to SUSPEND.");
		out.println("<br>");
		out.println("<table class='user_list'>");
		// The header row fixes the group names: with 10 columns, NUM of 7 leaves 3 groups, copied
		// from columns 7 to 9.
		String[] colHeads = (String[]) list.get(0);
		int NUM = 7;
		int numGroups = colHeads.length - NUM;
		String[] groups = new String[numGroups];
		for (int i = 0, j = NUM; i < numGroups; i++, j++) {
			groups[i] = colHeads[j];
		}
		int numNonGroupColumns = 8;
		out.print("<tr>");
		out.print("<td>");
		out.print("Name");
		out.print("</td>");
		out.print("<td>");
		out.print("Institution");
		out.print("</td>");
		out.print("<td>");
		out.print("Country");
		out.print("</td>");
		out.print("<td>");
		out.print("Email");
		out.print("</td>");
		out.print("<td>");
		out.print("Status");
		out.print("</td>");
		out.print("<td>");
		out.print("Last Login");
		out.print("</td>");
		out.print("<td>");
		out.print("Login Reset");
		out.print("</td>");
		out.print("<td>");
		out.print("Restricted");
		out.print("</td>");

		for (int i = 0; i < groups.length; i++) {
			out.print("<td>");
			out.print(groups[i]);
			out.print("</td>");
		}
		out.print("</tr>");

		// note: the first row is the header row
		boolean firstRow = true;
		String[] rec = null;
		Object searchObject = getDocumentSearchObject();
		Method searchMethod = getDocumentSearchMethod(searchObject);

		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");

		boolean showApproveOnly = Util.nvl(req.getParameter("show-approve-only"))
				.equals("1");

		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			rec = (String[]) iter.next();
			if (firstRow) {
				firstRow = false;
				continue;
			}

			// Status is column 6; the same filter and row class rules as in viewUsers apply.
			String status = Util.nvl(rec[6]);
			if (showApproveOnly && !status.equals("APPROVE")) {
				continue;
			}

			if (status.equals("DENY") || status.equals("DELETE")
					|| status.equals("SUSPEND")) {
				out.println("<tr class='deleted'>");
			} else {
				out.println("<tr>");
			}

			out.print("<td nowrap>");
			out.print("<a href='");
			out.print("user_admin");
			out.print("?cmd=request-edit-person-permissions");
			out.print("&person_id=");

			String personId = rec[0];

			out.print(urlReencodeSpace(URLEncoder.encode(xssFilter
					.filter(rec[0]))));
			out.print("'>");
			out.print(xssFilter.filter(Util.nvl(rec[1])));
			out.print(", ");
			out.print(xssFilter.filter(Util.nvl(rec[2])));
			out.print("</a>");
			out.print("</td>");
			out.print("<td>");
			out.print(xssFilter.filter(Util.nvl(rec[3])));
			out.print("</td>");
			out.print("<td>");
			out.print(xssFilter.filter(Util.nvl(rec[4])));
			out.print("</td>");
			out.print("<td>");
			out.print(xssFilter.filter(Util.nvl(rec[5])));
			out.print("</td>");
			out.print("<td>");
			out.print(xssFilter.filter(Util.nvl(rec[6])));
			out.print("</td>");

			out.print("<td class='date'>");
			Date lastLogin = lastLogins.get(personId);
			if (lastLogin != null) {
				out.print(sdf.format(lastLogin));
			}
			out.print("</td>");

			out.print("<td class='date'>");
			Date loginReset = loginResetDates.get(personId);
			if (loginReset != null) {
				out.print(sdf.format(loginReset));
			}
			out.print("</td>");

			out.print("<td>");
			boolean hasSomeGroupPermission = false;
			for (int i = NUM, j = 0; i < rec.length; i++, j++) {
				if (rec[i].equals("1")) {
					hasSomeGroupPermission = true;
				}
			}
			// null indicates request parameter wasn't passed
			boolean showDocs = !Util.nvl(req.getParameter("show-docs")).equals(
					"0");
			if (showDocs && !hasSomeGroupPermission
					&& Util.nvl(status).equals("APPROVE")) {
				// Each document map supplies doc_id for the link and proj_num for the link text.
				// As in viewUsers, output stops after the sixth entry with a trailing '... more'.
				List<Map> docs = getDocumentsVisibleToUser(connection,
						searchObject, searchMethod, personId);
				if (docs == null) {
					docs = new ArrayList();
				}
				int count = 0;
				Iterator<Map> docIter = docs.iterator();
				while (docIter.hasNext()) {
					Map map = docIter.next();
					out.print("<a href=\"");
					out.print(Env.getProperty("mount"));
					out.print("/doc?cmd=vdoc&doc_id=");
					out.print(map.get("doc_id"));
					out.print("\">");
					out.print(map.get("proj_num"));
					out.print("</a>");
					if (++count > 5) {
						out.print("... more");
						break;
					}
					if (docIter.hasNext()) {
						out.print(", ");
					}
				}
			}
			out.println("</td>");

			// Group column j matches record column NUM plus j. Non-members get a non-breaking
			// space so the cell keeps its border.
			for (int i = NUM, j = 0; i < rec.length; i++, j++) {
				out.print("<td>");
				if (rec[i].equals("1")) {
					out.print(groups[j]);
				} else {
					out.print("&nbsp;");
				}
				out.print("</td>");
			}
		}
		out.println("</table>");
		out.println("<br>");

		out.println("</BODY>");
		out.println("</HTML>");

	}

	/**
	 * Admin list of applicants, each linking to the permission page where the application is
	 * approved or denied. A null array gives a single 'No Applicants' row; an empty array gives
	 * only the header.
	 */
	protected void viewApplicants(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		XSSFilter xssFilter = new XSSFilterImpl();
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- viewApplicants -->");
			return;
		}
		Person[] applicants = pm.getApplicants(connection);
		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<BODY bgcolor='white'>");
		out.println("<center><H3>");
		out.println(Env.getProperty("projectName"));
		out.println(" Web Applicants</H3></center>");
		out.println("<TABLE border=1>");
		out.println("<TR>");
		out.print("<TH bgcolor='yellow'>");
		out.print("Name");
		out.println("</TH>");
		out.print("<TH bgcolor='yellow'>");
		out.print("User Name");
		out.println("</TH>");
		out.print("<TH bgcolor='yellow'>");
		out.print("Status");
		out.println("</TH>");
		out.print("<TH bgcolor='yellow'>");
		out.print("Date");
		out.println("</TH>");
		out.print("<TH bgcolor='yellow'>");
		out.print("Institution");
		out.println("</TH>");
		out.print("<TH bgcolor='yellow'>");
		out.print("Email");
		out.println("</TH>");
		out.println("</TR>");
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm");
		if (applicants != null) {
			for (int i = 0; i < applicants.length; i++) {
				out.println("<TR>");
				out.print("<TD>");
				out.print("<A HREF='");
				out.print("user_admin");
				out.print("?cmd=request-edit-person-permissions");
				out.print("&person_id=");
				out.print(URLEncoder.encode(applicants[i].getPersonId()));
				out.print("'>");
				out.print(xssFilter.filter(applicants[i].getLastName()));
				out.print(", ");
				out.print(xssFilter.filter(applicants[i].getFirstName()));
				out.println("</A>");
				out.print("</TD>");
				out.print("<TD>");
				out.print(xssFilter.filter(applicants[i].getAccount()
						.getUserId()));
				out.println("</TD>");
				out.print("<TD>");
				out.print(xssFilter.filter(applicants[i].getAccount()
						.getStatus()));
				out.print("</TD>");
				out.print("<td>");
				out
						.print(sdf.format(applicants[i].getAccount()
								.getDateCreated()));
				out.print("</td>");
				out.print("<TD>");
				out.print(xssFilter.filter(applicants[i].getAddress()
						.getInstitution()));
				out.print("</TD>");
				out.print("<TD>");
				out.print(xssFilter.filter(applicants[i].getAddress()
						.getEmail()));
				out.print("</TD>");
				out.println("</TR>");
			}
		} else {
			out.println("<TR>");
			out.println("<TD colspan=5>No Applicants</TD>");
			out.println("</TR>");
		}
		out.println("</TABLE>");

		out.println("<br><br><br>");
		out.println("</BODY>");
		out.println("</HTML>");
	}

	/**
	 * Queues the denial message to the person's email, copied to and sent from webAdminEmail1. The
	 * person must carry an Address, and the caller commits afterwards.
	 */
	protected void sendDenial(Connection connection, Person person)
			throws SQLException {
		log.debug("sendDenial");
		MailMessage msg = new MailMessage();
		msg.setTo(person.getAddress().getEmail());
		msg.setSubject(Env.getProperty("projectName") + " Registration");
		msg.setCC(Env.getProperty("webAdminEmail1"));
		msg.setFrom(Env.getProperty("webAdminEmail1"));
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("We were unable to verify your need to access \n");
		sbuf.append("the " + Env.getProperty("projectName")
				+ " web site. If you believe this is \n");
		sbuf.append("an error, please email ");
		sbuf.append(Env.getProperty("webAdminEmail1"));
		sbuf.append(" with your \n");
		sbuf.append(Env.getProperty("projectName")
				+ " affiliation and role, and reason for accessing \n");
		sbuf.append("this web site. Thankyou. \n");
		msg.setBody(sbuf.toString());
		msg.setPersonId(person.getPersonId());
		mailbox.enqueue(connection, msg);
	}

	/**
	 * Queues the approval message with the httpBaseUrl link to the person's email, copied to
	 * webAdminEmail1. submitEditPersonMembership calls it after reloading the person and commits
	 * afterwards.
	 */
	protected void sendApproval(Connection connection, Person person)
			throws SQLException {
		log.debug("sendApproval");
		MailMessage msg = new MailMessage();
		msg.setTo(person.getAddress().getEmail());
		msg.setSubject(Env.getProperty("projectName") + " Registration");
		msg.setCC(Env.getProperty("webAdminEmail1"));
		msg.setFrom(Env.getProperty("webAdminEmail1"));
		StringBuffer sbuf = new StringBuffer();
		sbuf
				.append("Your " + Env.getProperty("projectName")
						+ " registration has been approved.\n\n");
		sbuf.append(Env.getProperty("httpBaseUrl"));
		sbuf.append("\n");
		msg.setBody(sbuf.toString());
		msg.setPersonId(person.getPersonId());
		mailbox.enqueue(connection, msg);
	}

	/**
	 * Admin form for changing a person's status with four radio buttons, the current status
	 * preselected. It posts cmd set-user-status with the person id.
	 */
	protected void requestPersonChangeOfStatus(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		XSSFilter xssFilter = new XSSFilterImpl();
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- requestPersonChangeOfStatus -->");
			return;
		}
		Person person = cgiMarshal.getPerson(req);
		pm.getDetailPerson(connection, person);

		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<BODY bgcolor='white'>");
		out.println("<H3>" + Env.getProperty("projectName")
				+ " Web User Change Of Status</H3>");
		out.print("Name: ");
		out.print(xssFilter.filter(person.getFirstName()));
		out.print(" ");
		out.println(xssFilter.filter(person.getLastName()));
		out.println("<BR>");
		out.print("Institution: ");
		out.print(xssFilter.filter(person.getAddress().getInstitution()));
		out.println("<BR>");
		out.print("Email: ");
		out.print(xssFilter.filter(person.getAddress().getEmail()));
		out.println("<BR>");
		out.print("Phone: ");
		if (person.getAddress().getPhone() != null) {
			out.print(xssFilter.filter(person.getAddress().getPhone()));
		}
		out.println("<BR>");
		out.print("Status: ");
		out.print(person.getAccount().getStatus());
		out.println("<BR>");

		out.println("<FORM name='main' method='post' ");
		out.print("action='");
		out.print("user_admin");
		out.print("'>");
		out.println(new HTMLHidden("cmd", "set-user-status"));
		out.println(new HTMLHidden("person_id", person.getPersonId()));

		String status = person.getAccount().getStatus();
		// Exactly one radio is checked when the status is DENY, APPROVE, SUSPEND or DELETE. Any
		// other status, such as APPLY, leaves all four unchecked.
		out.print("deny<INPUT type='radio' name='status' value='DENY' ");
		if (status.equals("DENY")) {
			out.print(" checked ");
		}
		out.println(">");

		out.print("approve<INPUT type='radio' name='status' value='APPROVE' ");
		if (status.equals("APPROVE")) {
			out.print(" checked ");
		}
		out.println(">");

		out.print("suspend<INPUT type='radio' name='status' value='SUSPEND' ");
		if (status.equals("SUSPEND")) {
			out.print(" checked ");
		}
		out.println(">");

		out.print("delete<INPUT type='radio' name='status' value='DELETE' ");
		if (status.equals("DELETE")) {
			out.print(" checked ");
		}
		out.println(">");
		out.println("<BR>");
		out.println("<INPUT type='submit' value='Submit'>");
		out.println("<BR>");
		out.println("approve and deny will send email notification to user.");
		out.println("</FORM>");

		out.println("</BODY>");
		out.println("</HTML>");
	}

	/**
	 * Loads the stored account and overwrites only its status with the posted one before saving,
	 * so other posted account fields are ignored. Answers OK after committing.
	 */
	protected void setUserStatus(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- setUserStatus -->");
			return;
		}
		Trace trace = new Trace();
		trace.setPerson(user);
		trace.setHostName(req.getRemoteHost());
		trace.setHostAddr(req.getRemoteAddr());
		trace.setSessionId(req.getSession().getId());
		trace.setDate(new Date());

		Person person = cgiMarshal.getPerson(req);
		Account account = cgiMarshal.getAccount(req);
		account.getStatus();
		person.setAccount(pm.getAccount(connection, person));
		person.getAccount().setStatus(account.getStatus());
		pm.setUserStatus(connection, person, trace);
		pm.getDetailPerson(connection, person);
		connection.commit();
		PrintWriter out = res.getWriter();
		out.println("OK");
	}

	/**
	 * Admin list of permission groups, each linking to view-permission-group; the group named
	 * public is left out.
	 */
	protected void viewGroups(HttpServletRequest req, HttpServletResponse res,
			Connection connection) throws SQLException, IOException {
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- viewGroups -->");
			return;
		}
		Group[] groups = pm.getGroups(connection);
		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<BODY bgcolor='white'>");
		out.println("<center><H3>");
		out.println(Env.getProperty("projectName"));
		out.println(" Web Permission Groups</H3></center>");
		out
				.println("Click on permission group to display a list of assigned users.");
		out.println("<br>");

		if (groups != null) {
			for (int i = 0; i < groups.length; i++) {
				if (!groups[i].getGroupName().equals("public")) {
					out.print("<A HREF='");
					out.print("user_admin");
					out.print("?cmd=view-permission-group");
					out.print("&group=");
					out.print(groups[i].getGroupName());
					out.print("'>");
					out.print(groups[i].getGroupName());
					out.print("</A>");
					out.println("<BR>");
				}
			}
		}

		out.println("<br><br><br><br>");
		out.println("</BODY>");
		out.println("</HTML>");

	}

	/**
	 * Admin form that posts a new group name to submit-new-permission-group.
	 */
	protected void requestCreateGroup(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- requestCreateGroup -->");
			return;
		}
		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<BODY bgcolor='white'>");
		out.println("<CENTER><H4>Create New ");
		out.println(Env.getProperty("projectName"));
		out.println(" Access Group</H4></CENTER>");

		out.print("<FORM name='main' method='post' ");
		out.print("action='");
		out.print("user_admin");
		out.print("'>");
		out.println(new HTMLHidden("cmd", "submit-new-permission-group"));
		out.print("Group Name ");
		out.println(new HTMLText("group", "", 35));
		out.println("<BR><BR>");
		out.println("<INPUT type='submit' value='Submit'>");
		out.println("</FORM>");

		out.println("</BODY>");
		out.println("</HTML>");
	}

	/**
	 * Creates a group unless it already exists. The name is lowercased first, so 'Editors' and
	 * 'editors' are the same group.
	 */
	protected void submitNewGroup(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- submitNewGroup -->");
			return;
		}
		Group group = cgiMarshal.getGroup(req);
		PrintWriter out = res.getWriter();
		group.setGroupName(group.getGroupName().toLowerCase());
		if (pm.groupExists(connection, group)) {
			out.println(group.getGroupName() + " already exists.");
		} else {
			pm.storeGroup(connection, group);
			out.println("OK");
		}
		// Commits in both cases; when the group already existed, nothing was written here.
		connection.commit();
	}

	/**
	 * Admin list of everyone pm.getPeopleInGroupTraverse returns for the posted group, one line
	 * each with id and name.
	 */
	protected void viewGroupPeopleTraverse(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		XSSFilter xssFilter = new XSSFilterImpl();
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- viewGroupPeopleTraverse -->");
			return;
		}

		Group group = cgiMarshal.getGroup(req);
		Person[] persons = pm
				.getPeopleInGroupTraverse(connection, group);
		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<BODY bgcolor='white'>");
		out.print("Group: ");
		out.println(group.getGroupName());
		out.println("<BR>");
		if (persons != null) {
			for (int i = 0; i < persons.length; i++) {
				out.print(persons[i].getPersonId());
				out.print(", ");
				out.print(xssFilter.filter(persons[i].getLastName()));
				out.print(", ");
				out.print(xssFilter.filter(persons[i].getFirstName()));
				out.println("<BR>");
			}
		}

		out.println("</BODY>");
		out.println("</HTML>");

	}

	/**
	 * Admin list of one person's group names. The name line is taken from the posted person, not
	 * from the database.
	 */
	protected void viewPersonsGroups(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- viewPersonsGroups -->");
			return;
		}
		Person person = cgiMarshal.getPerson(req);
		Group[] groups = pm.getGroups(connection, person);
		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<BODY bgcolor='white'>");
		out.print(person.getFirstName());
		out.println(person.getLastName());
		out.println("<BR>");
		if (groups != null) {
			for (int i = 0; i < groups.length; i++) {
				out.print(groups[i].getGroupName());
				out.println("<BR>");
			}
		}

		out.println("</BODY>");
		out.println("</HTML>");

	}

	/**
	 * Admin page for one group. The persons are read from the group object after pm.getGroup has
	 * been called with it, and each entry is cast to Person and linked to its permission page.
	 */
	protected void viewDetailGroup(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		XSSFilter xssFilter = new XSSFilterImpl();
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- viewDetailGroup -->");
			return;
		}
		Group group = cgiMarshal.getGroup(req);
		pm.getGroup(connection, group);

		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println("<BODY bgcolor='white'>");
		out.print("<center><h3>");
		out.print(Env.getProperty("projectName"));
		out.println(" Web Group: ");
		out.print(group.getGroupName());
		out.println("</h3></center>");

		Object[] persons = group.getPersons();
		if (persons != null) {
			for (int i = 0; i < persons.length; i++) {
				out.print("<A HREF='");
				out.print("user_admin");
				out.print("?cmd=request-edit-person-permissions");
				out.print("&person_id=");
				out.print(URLEncoder.encode(((Person) persons[i]).getPersonId()));
				out.print("'>");
				out.print(xssFilter.filter(((Person) persons[i]).getLastName()));
				out.print(", ");
				out.print(xssFilter.filter(((Person) persons[i]).getFirstName()));
				out.println("</A><BR>");
			}
		}
		out.println("<br><br><br><br>");
		out.println("</BODY>");
		out.println("</HTML>");
	}

	/**
	 * Writes only an empty line.
	 */
	protected void navbar(HttpServletRequest req, HttpServletResponse res,
			Connection connection) throws SQLException, IOException {
		PrintWriter out = res.getWriter();
		StringBuffer sbuf = new StringBuffer();
		out.println(sbuf.toString());
	}

	/**
	 * Admin table of current sessions showing name, login time, last access and host. Rows appear
	 * in the order pm.getCurrentSessions returns them.
	 */
	protected void currentSessions(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws IOException,
			ServletException, SQLException {
		XSSFilter xssFilter = new XSSFilterImpl();
		Person user = getUser(conn, req);
		if (!isMemberOf(conn, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- currentSessions -->");
			return;
		}
		List list = pm.getCurrentSessions(conn);
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<body bgcolor='white'>");
		out
				.println("<table border='1' cellpadding='3' cellspacing='0'>");
		out
				.println("<caption>Current Sessions (sorted by most recent access)</caption>");
		// Both date columns are formatted to the second.
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
		out.println("<tr>");
		out.print("<td class='tabhead'>");
		out.print("Name");
		out.print("</td>");
		out.print("<td class='tabhead'>");
		out.print("Login Time");
		out.print("</td>");
		out.print("<td class='tabhead'>");
		out.print("Last Access");
		out.print("</td>");
		out.print("<td class='tabhead'>");
		out.print("Host");
		out.print("</td>");
		out.println("</tr>");
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			Map map = (Map) iter.next();
			out.println("<tr>");
			out.print("<td>");
			out.print(xssFilter.filter((String) map.get("lname")));
			out.print(", ");
			out.print(xssFilter.filter((String) map.get("fname")));
			out.print("</td>");
			out.print("<td>");
			out.print(sdf.format((Date) map.get("login_date")));
			out.print("</td>");
			out.print("<td>");
			out.print(sdf.format((Date) map.get("mod_time")));
			out.print("</td>");
			out.print("<td>");
			out.print(xssFilter.filter((String) map.get("host_name")));
			out.print("</td>");
			out.println("</tr>");
		}
		out.println("</table>");
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * Search box for any logged-in user. A search starting with a one-letter prefix and a space
	 * redirects to another application's search: d documents, p photos, r requirements, a action
	 * items, c calendar, m rooms. The prefix t, or no prefix, searches people, and the results
	 * page uses a compact layout when device is pda.
	 */
	protected void findPerson(HttpServletRequest req, HttpServletResponse res,
			Connection conn) throws IOException, ServletException, SQLException {

		XSSFilter xssFilter = new XSSFilterImpl();
		Person user = getUser(conn, req);
		if ((user != null) && !Util.blank(user.getPersonId())) {
			String search = Util.nvl(req.getParameter("search"));
			String searchStr = search;
			// The prefix must be at position 0 and followed by a space, so 'd' alone or 'dx' is
			// searched as a name.
			if (searchStr.indexOf("d ") == 0) {
				searchStr = searchStr.substring(2);
				// jump to document search screen
				res.setStatus(302);
				StringBuffer sbuf = new StringBuffer();
				sbuf.append(Env.getProperty("mount"));
				sbuf.append("/doc?cmd=submit-search&quickSearch=");
				// The remaining text is escaped for plus and equals and then URL-encoded, so those
				// escapes are encoded a second time: 'a+b' becomes 'a%2Bb' and then 'a%252Bb'.
				sbuf.append(URLEncoder.encode(urlEncodeEqualSign(urlEncodePlusSign(searchStr))));
				res.setHeader("Location", sbuf.toString());
				return;

			}
			if (searchStr.indexOf("p ") == 0) {
				searchStr = searchStr.substring(2);
				// jump to photo search screen
				res.setStatus(302);
				StringBuffer sbuf = new StringBuffer();
				sbuf.append(Env.getProperty("mount"));
				sbuf.append("/PhotoLib?cmd=quick_search&collection_only=1&search=");
				sbuf.append(URLEncoder.encode(urlEncodeEqualSign(urlEncodePlusSign(searchStr))));
				res.setHeader("Location", sbuf.toString());
				return;
			}
			if (searchStr.indexOf("r ") == 0) {
				searchStr = searchStr.substring(2);
				// jump to requirement search screen
				res.setStatus(302);
				StringBuffer sbuf = new StringBuffer();
				sbuf.append(Env.getProperty("mount"));
				sbuf.append("/TandC/ReqDB/searchRequirements?search=");
				sbuf.append(URLEncoder.encode(urlEncodeEqualSign(urlEncodePlusSign(searchStr))));
				res.setHeader("Location", sbuf.toString());
				return;
			}
			if (searchStr.indexOf("a ") == 0) {
				searchStr = searchStr.substring(2);
				// jump to action item search screen
				res.setStatus(302);
				StringBuffer sbuf = new StringBuffer();
				sbuf.append(Env.getProperty("mount"));
				sbuf.append("/TandC/DAI/submitSearch?title_description=");
				sbuf.append(URLEncoder.encode(urlEncodeEqualSign(urlEncodePlusSign(searchStr))));
				res.setHeader("Location", sbuf.toString());
				return;
			}
			if (searchStr.indexOf("c ") == 0) {
				searchStr = searchStr.substring(2);
				// jump to calendar search screen
				res.setStatus(302);
				StringBuffer sbuf = new StringBuffer();
				sbuf.append(Env.getProperty("mount"));
				sbuf.append("/PM/Cal/cal?cmd=select&title_description=");
				sbuf.append(URLEncoder.encode(urlEncodeEqualSign(urlEncodePlusSign(searchStr))));
				res.setHeader("Location", sbuf.toString());
				return;
			}
			if (searchStr.indexOf("m ") == 0) {
				searchStr = searchStr.substring(2);
				res.setStatus(302);
				StringBuffer sbuf = new StringBuffer();
				sbuf.append(Env.getProperty("mount"));
				sbuf.append("/room/room-service?cmd=quicksearch&searchstr=");
				sbuf.append(URLEncoder.encode(urlEncodeEqualSign(urlEncodePlusSign(searchStr))));
				res.setHeader("Location", sbuf.toString());
				return;
			}
			// Only this prefix updates search, the value passed to pm.findPerson: 't smith'
			// searches for 'smith', and an unprefixed search is passed on unchanged.
			if (searchStr.indexOf("t ") == 0) {
				searchStr = searchStr.substring(2);
				search = searchStr;
			}
			String device = Util.nvl(req.getParameter("device"));
			Person[] persons = pm.findPerson(conn, search);
			PrintWriter out = res.getWriter();
			// The PDA layout leaves out institution, role and note and links to the PDA team page.
			if (device.equals("pda")) {
				out.println("<html>");
				out.println("<body bgcolor='white'>");

				out.print("<a href='");
				out.print(Env.getProperty("mount"));
				out.print("/Nav/pda.jsp'>Team Page</a>");
				out.print("<br>");

				out.println("<form name='search' action='user_admin' "
						+ "method='get'>");
				out
						.println("   <input type='hidden' name='cmd' value='find-person'>");
				out
						.println("   <input type='hidden' name='device' value='pda'>");
				out.println("\t<input type='text' name='search' size='10' />");
				out.println("\t<input type='submit' value='Go' />");
				out.println("\t\t</form>");
				if ((persons != null) && (persons.length > 0)) {
					for (int i = 0; i < persons.length; i++) {
						out.print(xssFilter.filter(persons[i].getFirstName()));
						out.print(" ");
						out.print(xssFilter.filter(persons[i].getLastName()));
						out.print("<br>");
						if (!Util.blank(persons[i].getAddress().getEmail())) {
							out.print("<a href='mailto:");
							out.print(xssFilter.filter(persons[i].getAddress().getEmail()));
							out.print("'>");
							out.print(xssFilter.filter(persons[i].getAddress().getEmail()));
							out.print("</a>");
							out.println("<br>");
						}
						if (!Util.blank(persons[i].getAddress().getPhone())) {
							out.print(xssFilter.filter(persons[i].getAddress().getPhone()));
							out.println("<br>");
						}
						out.println("<br>");
					}
				} else {
					out.println("no matches");
				}
				out.println("</body>");
				out.println("</html>");
			}

			else {
				out.println("<html>");
				out.println("<body bgcolor='white'>");

				out.print("<a href='");
				out.print(Env.getProperty("mount"));
				out.print("/Nav/'>Team Page</a>");
				out.print("<br>");

				out.println("<form name='search' action='user_admin' "
						+ "method='get'>");
				out
						.println("   <input type='hidden' name='cmd' value='find-person'>");
				out.println("\t<input type='text' name='search' size='25' />");
				out.println("\t<input type='submit' value='Search' />");
				out.println("\t\t</form>");
				if ((persons != null) && (persons.length > 0)) {
					for (int i = 0; i < persons.length; i++) {
						out.print(xssFilter.filter(persons[i].getFirstName()));
						out.print(" ");
						out.print(xssFilter.filter(persons[i].getLastName()));
						out.print("<br>");
						if (!Util.blank(persons[i].getAddress()
								.getInstitution())) {
							out.print(xssFilter.filter(persons[i].getAddress().getInstitution()));
							out.print("<br>");
						}
						if (!Util.blank(persons[i].getAddress().getEmail())) {
							out.print("<a href='mailto:");
							out.print(xssFilter.filter(persons[i].getAddress().getEmail()));
							out.print("'>");
							out.print(xssFilter.filter(persons[i].getAddress().getEmail()));
							out.print("</a>");
							out.println("<br>");
						}
						if (!Util.blank(persons[i].getAddress().getPhone())) {
							out.print(xssFilter.filter(persons[i].getAddress().getPhone()));
							out.println("<br>");
						}
						if (!Util.blank(persons[i].getAddress().getRole())) {
							out.print(xssFilter.filter(persons[i].getAddress().getRole()));
							out.println("<br>");
						}
						if (!Util.blank(persons[i].getAddress().getNote())) {
							out.print(xssFilter.filter(persons[i].getAddress().getNote()));
							out.println("<br>");
						}
						out.println("<br>");
					}
				} else {
					out.println("no matches");
				}
				out.println("</body>");
				out.println("</html>");
			}

		} else {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- findPerson -->");
			return;
		}
	}

	/**
	 * Admin view of one person, rendered by the viewPerson JSP with the loaded Person in the
	 * person request attribute.
	 */
	protected void viewPerson(HttpServletRequest req, HttpServletResponse res,
			Connection conn) throws IOException, ServletException, SQLException {
		Person user = getUser(conn, req);
		if (!isMemberOf(conn, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- viewPerson -->");
			return;
		}
		Person person = pm.getDetailPerson(conn, new Person(Util.nvl(req
				.getParameter("person_id"))));
		RequestDispatcher rd = req.getRequestDispatcher("/WEB-INF/jsp/viewPerson.jsp");
		req.setAttribute("person", person);
		rd.include(req, res);
	}

	/**
	 * Returns the blank self-registration form; service lets this command through without a login.
	 */
	protected void requestNewRegistration(HttpServletRequest req,
			HttpServletResponse res, Connection connection) throws IOException {
		PrintWriter out = res.getWriter();
		out.println(RegistrationUI.displayNew());
	}

	/**
	 * Shows the new-person form for the account-type parameter, which defaults to regular. Access
	 * depends on the type: sandbox needs doc_originator or admin, directory needs any approved
	 * account, and every other type needs admin or maillist_admin. last-location is carried into
	 * the form so that submitNewPerson can redirect back.
	 */
	protected void requestNewPerson(HttpServletRequest req,
			HttpServletResponse res, Connection connection) throws IOException,
			SQLException {
		Person user = getUser(connection, req);
		PrintWriter out = res.getWriter();
		String referer = req.getHeader("Referer");
		String lastLoc = Util.nvl(req.getParameter("last-location"));
		// Without an explicit last-location, one is built from this servlet's request URI plus the
		// referer's query string. A referer ending in '?cmd=home' gives the request URI followed
		// by '?cmd=home'; a referer without a query adds nothing.
		if (Util.blank(lastLoc) && !Util.blank(referer)) {
			String requestURI = req.getRequestURI();
			// a referer without a query string contributes nothing
			int queryIndex = referer.indexOf("?");
			String refererQueryStr = queryIndex >= 0 ? referer
					.substring(queryIndex) : "";
			lastLoc = requestURI + refererQueryStr;
		}
		String accountType = Util.nvl(req.getParameter("account-type"));
		if (Util.blank(accountType)) {
			accountType = "regular";
		}
		String formLength = Util.nvl(req.getParameter("form-length"));
		Map options = new HashMap();
		options.put("form-length", formLength);
		boolean isAdmin = isMemberOf(connection, user, "admin");
		boolean isMailListAdmin = isMemberOf(connection, user,
				"maillist_admin");
		if (accountType.equals("sandbox")) {
			if (!isMemberOf(connection, user, "doc_originator")
					&& !isAdmin) {
				out.println("insufficient privileges");
				return;
			} else {
				// Sandbox forms are built without the form-length options.
				out.println(PersonEditUI.displayNew(accountType, lastLoc));
				return;
			}
		} else if (accountType.equals("directory")) {
			if (!pm.isApprovedAccount(connection, user)) {
				out.println("insufficient privileges");
				return;
			}
		} else {
			if (!(isAdmin || isMailListAdmin)) {
				out.println("insufficient privileges");
				return;
			}
		}
		out.println(PersonEditUI.displayNew(accountType, lastLoc, options));
	}

	/**
	 * Delegates to PersistenceManager.isMemberOf on the caller's connection, which stays open.
	 */
	public static boolean isMemberOf(Connection conn, Person person,
			String groupName) throws SQLException {
		return PersistenceManager.isMemberOf(conn, person, groupName);
	}

	/**
	 * For callers without a connection: borrows one from DBPool and closes it in finally. An
	 * SQLException from the lookup becomes an IllegalStateException; a failure while closing is
	 * only logged.
	 */
	public static boolean isMemberOf(Person person, String groupName) {
		Connection connection = null;
		boolean isMember = false;
		try {
			connection = DBPool.getConnection();
			isMember = PersistenceManager.isMemberOf(connection, person, groupName);
		} catch (SQLException e) {
			log.debug(e);
			throw new IllegalStateException("UserService.isMemberOf: " + e, e);
		}
		finally {
			try {
				if (connection != null)  {
					connection.close();
				}
			} catch (SQLException sqle) {
				log.debug(sqle);
			}
		}
		return isMember;

	}
	
	/**
	 * Returns the Person stored in the session under user. When there is none, it looks one up
	 * from the auth_token parameter and caches it in the session only if its person id is
	 * non-blank. The result can be null or a Person with a blank id, and this method checks
	 * neither group membership nor account status. A session is created when none exists.
	 */
	public static Person getUser(Connection conn, HttpServletRequest req)
	throws SQLException {
	HttpSession session = req.getSession(true);
	Person person = (Person) session.getAttribute("user");
	if (person == null) {
		// try to get user from auth token
		if ((person == null) || Util.blank(person.getPersonId())) {
			String authToken = Util.nvl(req.getParameter("auth_token"));
			person = PersistenceManager.getUserFromToken(conn, authToken);
		}
		if ((person != null) && !Util.blank(person.getPersonId())) {
			// Person is set as a session attribute; someone else will have
			// to check to see that Person is valid.
			session.setAttribute("user", person);
		}
	}
	return person;
}	
	/**
	 * Returns the Person in session, or null if there is no Person in session.
	 * This method performs no authorization checks.
	 */
	public static Person getSessionUser(HttpServletRequest req) {
		// getSession(true) creates a session when none exists, so calling this has that side
		// effect.
		HttpSession session = req.getSession(true);
		Person person = (Person) session.getAttribute("user");
		return person;
	}

	/**
	 * Returns a Person associated with this HttpServletRequest, taken from the
	 * session or looked up by the remote user name.
	 */
	public static Person getUser(HttpServletRequest req) {
		// Looks in the session first, then falls back to the container's remote user name and
		// stores the Person found in the session. This happens only when the request has no value
		// for the Apache_XXX cookie; otherwise null is returned. An SQLException is logged and
		// null is returned, and any borrowed connection is closed in finally.
		Connection connection = null;
		Person person = null;
		try {
			String cookieName = "Apache_XXX";
			String session_id = UserService.getCookie(req, cookieName);
			if (Util.blank(session_id)) {
				HttpSession session = req.getSession(true);
				log.debug("UserService.getUser req.isSecure="
								+ req.isSecure());
				log.debug("UserService.getUser sessionId="
								+ session.getId());
				person = (Person) session.getAttribute("user");
				if (person == null) {
					log
							.debug("UserService.getUser, person is null from session attribute");
					String username = req.getRemoteUser();
					if (username != null) {
						connection = DBPool.getConnection();
						person = PersistenceManager.getUserFromUsername(connection, username);
						log
								.debug("UserService.getUser, about to session.setAttribute('user', person), for username="
										+ username);
						session.setAttribute("user", person);
					} else {
						log
								.debug("UserService.getUser, username from req.getRemoteUser is null, so cannot session set user attribute");
					}
				}
			}
		} catch (SQLException e) {
			log.debug("Error in UserService.getUser: " + e, e);
		} finally {
			try {
				if (connection != null)
					connection.close();
			} catch (SQLException sqle) {
				System.err.println(sqle.getMessage());
			}
		}
		return person;
	}

	/**
	 * Suspends approved accounts that have no recorded login in the auth
	 * persistence files, using PersistenceManager.setAccountStatus.
	 */
	protected void suspendAccountsUsingAuthPersistence(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		log.debug("suspendAccountsUsingAuthPersistence");
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- suspendAccountsUsingAuthPersistence -->");
			return;
		}
		// Login dates come from the files under the auth.persistence_dir property plus /user_auth,
		// keyed by person id.
		FindLastLoginFromAuthPersistence finder = new FindLastLoginFromAuthPersistence();
		String authDirName = Env.getProperty("auth.persistence_dir") + "/user_auth";
		Map<String, Date> mostRecentLogins = finder
				.getMostRecentLoginDate(authDirName);
		log.debug("mostRecentLogins.size=" + mostRecentLogins.size());
		Person[] persons = pm.getUsers(connection);
		SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
		Date today = new Date();
		String todayStr = sdf.format(today);
		PrintWriter out = res.getWriter();
		res.setContentType("text/plain");
		for (Person person : persons) {
			// Only APPROVE accounts are considered, and only those without an entry in the login
			// map are suspended; any recorded date keeps the account, however old it is.
			if (person.getAccount().getStatus().equals("APPROVE")) {
				Date lastLogin = mostRecentLogins.get(person.getPersonId());
				if (lastLogin == null) {
					// The trace carries only the time, with no acting user or host.
					Trace trace = new Trace();
					trace.setDate(new Date());
					// The admin note starts with today's date in 'd MMM yyyy' form, followed by
					// the reason.
					String adminNote = todayStr
							+ " Automatic suspension. No recorded last login";
					out.println("about to suspend " + person.getPersonId());
					log
							.debug("about to user.pm.setAccountStatus to SUSPEND for person_id="
									+ person.getPersonId());
					PersistenceManager.setAccountStatus(
							connection, person.getPersonId(), "SUSPEND", adminNote, trace);
				} else {
					out.println("have login date for " + person.getPersonId());
					log.debug("have login date for person_id="
							+ person.getPersonId());
				}
			}
		}
		out.println("done");
		// A single commit after the loop, once the text report has been written.
		connection.commit();
	}
	
	/**
	 * Admin action that hands a threshold date to
	 * PersistenceManager.suspendAccountsWithTemporaryPasswords and lists the people it returns.
	 * The date parameter is parsed by DateParser; when it is absent or DateParser returns null,
	 * the threshold is this time yesterday.
	 */
	protected void suspendAccountsWithTempPasswords(HttpServletRequest req,
			HttpServletResponse res, Connection connection)
			throws SQLException, IOException {
		XSSFilter xssFilter = new XSSFilterImpl();
		log.debug("suspendAccountsWithTempPasswords");
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- home -->");
			return;
		}
		String dateStr = Util.nvl(req.getParameter("date"));
		Date thresholdDate = null;
		if (!Util.blank(dateStr)) {
			thresholdDate = DateParser.parse(dateStr);
		}
		if (thresholdDate == null) {
			// Calendar.add with -1 days keeps the current time of day, so the threshold is one
			// calendar day before now in local time.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -1);
			Date yesterday = cal.getTime();
			thresholdDate = yesterday;
		}
		log.debug("thresholdDate=" + thresholdDate);
		List<Person> persons = PersistenceManager
				.suspendAccountsWithTemporaryPasswords(connection,
						thresholdDate);
		if (persons == null) {
			persons = new ArrayList<Person>();
		}
		PrintWriter out = res.getWriter();
		res.setContentType("text/html");
		out.println("<html>");
		out.println("<body>");
		out.println("The following accounts were suspended");
		out.println("<br/><br/>");
		for (Person person : persons) {
			out.print(xssFilter.filter(person.getLastName()));
			out.print(", ");
			out.print(xssFilter.filter(person.getFirstName()));
			out.println("<br/>");
		}
		out.println("</body>");
		out.println("</html>");
		// The commit comes after the page has been written.
		connection.commit();
	}	
	
	/**
	 * Admin text report of the login map read from the auth persistence files. It prints one
	 * 'personId yyyyMMdd' line per entry, in the map's iteration order, and skips blank ids and
	 * null dates.
	 */
	protected void getMostRecentLoginDateFromAuthPersistence(
			HttpServletRequest req, HttpServletResponse res,
			Connection connection) throws SQLException, IOException {
		log.debug("getMostRecentLoginDateFromAuthPersistence");
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- getMostRecentLoginDateFromAuthPersistence -->");
			return;
		}
		FindLastLoginFromAuthPersistence finder = new FindLastLoginFromAuthPersistence();
		String authDirName = Env.getProperty("auth.persistence_dir") + "/user_auth";
		Map<String, Date> mostRecentLogins = finder
				.getMostRecentLoginDate(authDirName);
		log.debug("mostRecentLogins.size=" + mostRecentLogins.size());
		res.setContentType("text/plain");
		PrintWriter out = res.getWriter();
		out.println("Most Recent Logins \n\n");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Iterator<Map.Entry<String, Date>> iter = mostRecentLogins.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Date> entry = iter.next();
			String personId = entry.getKey();
			Date loginDate = entry.getValue();
			if (Util.blank(personId)) {
				log.debug("personId is blank, skipping");
				continue;
			}
			if (loginDate == null) {
				log.debug("loginDate for " + "personId=" + personId
						+ " is null, skipping");
				continue;
			}
			out.print(personId);
			out.print(" ");
			out.println(sdf.format(loginDate));
		}
	}

	/**
	 * Admin menu page linking to the main account commands.
	 */
	protected void home(HttpServletRequest req, HttpServletResponse res,
			Connection connection) throws SQLException, IOException {
		Person user = getUser(connection, req);
		if (!isMemberOf(connection, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- home -->");
			return;
		}
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("<html>\n");
		sbuf.append("<body bgcolor='white'>\n");
		sbuf.append("<center><h3>");
		sbuf.append(Env.getProperty("projectName"));
		sbuf.append(" Web Accounts</h3></center>\n");
		sbuf.append("<br><br><br>\n");
		sbuf
				.append("<a href='user_admin?cmd=view-users'>People</a><br><br>\n");
		sbuf
				.append("<a href='user_admin?cmd=view-applicants'>Applicants</a><br><br>\n");
		sbuf
				.append("<a href='user_admin?cmd=request-new-person'>Create Account or Directory Entry</a><br><br>\n");
		sbuf
				.append("<a href='user_admin?cmd=request-import-person'>Import Account</a><br><br>\n");
		sbuf
				.append("<a href='user_admin?cmd=view-permission-groups'>Permission Groups</a><br><br>\n");
		sbuf
				.append("<a href='user_admin?cmd=request-create-permission-group'>Create Permission Group</a><br><br>\n");
		sbuf
				.append("<a href='user_admin?cmd=current-sessions'>Current Sessions</a><br><br>\n");

		sbuf.append("<br><br><br><br>\n");
		sbuf.append("</body>\n");
		sbuf.append("</html>\n");
		PrintWriter out = res.getWriter();
		out.println(sbuf.toString());
	}

	/**
	 * Profile page for the logged-in user, with links to the password change and contact editing
	 * pages and a summary of contact details. A user with a blank person id is refused; otherwise
	 * the person is reloaded through pm.getDetailPerson together with the address.
	 */
	protected void profileHome(HttpServletRequest req, HttpServletResponse res,
			Connection conn) throws SQLException, IOException {
		log.debug("UserService.profileHome");
		XSSFilter xssFilter = new XSSFilterImpl();
		Person user = getUser(conn, req);
		if (Util.blank(user.getPersonId())) {
			log.debug("permission denied");
			PrintWriter out = res.getWriter();
			out.println("permission denied");
			out.println("<!-- profileHome -->");
			return;
		}
		log.debug("person=" + user.getPersonId());
		Person person = pm.getDetailPerson(conn, user);
		Address address = pm.getAddress(conn, person);
		person.setAddress(address);

		PrintWriter out = res.getWriter();
		out.print("<html>\n");
		out.print("<body bgcolor='white'>\n");
		out.print("<center><h3>");
		out.print(Env.getProperty("projectName"));
		out.print(" Profile Editor</h3></center>\n");
		out.print("<br><br><br>\n");
		out.print("<a href='user_admin?cmd=request-pwd-change'>"
				+ "Change Password</a>" + "<br><br>\n");
		out.print("<a href='user_admin?cmd=request-edit-profile'>"
				+ "Edit Contact Information</a>" + "<br><br>\n");
		// The photo link appears only when the user.photos_id property is set.
		String userPhotosId = Util.nvl(Env.getProperty("user.photos_id"));
		if (!Util.blank(userPhotosId)) {
			out
					.print("<a href='/PhotoLib?cmd=request_append_single_photo&collection-id=");
			out.print(userPhotosId);
			out.print("&title=");
			String title = person.getLastName() + ", "
					+ person.getFirstName();
			out.print(URLEncoder.encode(title));
			out.print("&description=");
			out.print(title);
			out.print("&hide-photographer=1&hide-org=1&hide-location=1");
			out.print("'>");
			out.print("Upload Photograph");
			out.print("</a>");
			out.print("<br><br>");
		}
		out.print("Name: ");
		out.print(xssFilter.filter(Util.nvl(person.getFirstName())));
		out.print(" ");
		out.println(xssFilter.filter(Util.nvl(person.getLastName())));
		out.println("<BR>");
		out.print("Institution: ");
		out.print(xssFilter
				.filter(Util.nvl(person.getAddress().getInstitution())));
		out.println("<BR>");
		out.print("Email: ");
		out.print(xssFilter.filter(Util.nvl(person.getAddress().getEmail())));
		out.println("<BR>");
		if (!Util.blank(person.getAddress().getEmail1())) {
			out.print("Second Email: ");
			out.print(xssFilter.filter(person.getAddress().getEmail1()));
			out.println("<br>");
		}
		out.print("Phone: ");
		if (person.getAddress().getPhone() != null) {
			out.print(xssFilter.filter(person.getAddress().getPhone()));
		}
		out.println("<BR>");
		if (!Util.blank(person.getAddress().getRole())) {
			out.print("Role: ");
			out.print(xssFilter.filter(person.getAddress().getRole()));
			out.println("<br>");
		}
		if (!Util.blank(person.getAddress().getNote())) {
			out.print("Note: ");
			out.print(xssFilter.filter(person.getAddress().getNote()));
			out.println("<br>");
		}
		out.print("</body>\n");
		out.print("</html>\n");
	}

	/**
	 * Admin action that rebuilds all LDAP entries. Any exception becomes a ServletException
	 * carrying only the message, and service then answers 500.
	 */
	protected void syncAllLdap(HttpServletRequest req, HttpServletResponse res,
			Connection conn) throws IOException, SQLException, ServletException {
		Person user = getUser(conn, req);
		if (!isMemberOf(conn, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- syncAllLdap -->");
			return;
		}
		try {
			LdapPhoneBinder ldap = new LdapPhoneBinder();
			ldap.syncAll(conn);
		} catch (Exception e) {
			throw new ServletException(e.getMessage());
		}
		PrintWriter out = res.getWriter();
		out.println("ok");
	}

	/**
	 * Admin action that passes the connection to pm.updateAllEncryptedPasswords. A failure becomes
	 * a ServletException carrying only the message; the commit happens only after success and
	 * after ok has been written.
	 */
	protected void updateAllEncryptedPasswords(HttpServletRequest req,
			HttpServletResponse res, Connection conn) throws IOException,
			SQLException, ServletException {
		Person user = getUser(conn, req);
		if (!isMemberOf(conn, user, "admin")) {
			PrintWriter out = res.getWriter();
			out.println("permission denied.");
			out.println("<!-- updateAllEncryptedPasswords -->");
			return;
		}
		try {
			pm.updateAllEncryptedPasswords(conn);
		} catch (Exception e) {
			throw new ServletException(e.getMessage());
		}
		PrintWriter out = res.getWriter();
		out.println("ok");
		conn.commit();
	}

	/**
	 * Routes a request to its handler. The command comes from the cmd parameter or, when that is
	 * absent, from the first node of the extra path; an unknown or empty command writes nothing.
	 */
	protected void dispatchCommand(HttpServletRequest req,
			HttpServletResponse res, Connection connection) throws IOException,
			SQLException, ServletException, Exception {
		PrintWriter out = res.getWriter();

		String cmd = req.getParameter("cmd");
		if (cmd == null) {
			cmd = extraPathNode(0, req);
		}
		if (cmd == null) {
			cmd = "";
		}
		// Every command gets an HTML content type except the vCard export, which sets its own.
		if (!cmd.equals("phonelist-vcard")) {
			res.setContentType("text/html");
		}

		// The two registration commands sit in a separate chain. Neither name matches anything in
		// the chain that follows, so exactly one handler runs for a known command.
		if (cmd.equals("request-new-registration")) {
			requestNewRegistration(req, res, connection);
		} else if (cmd.equals("submit-new-registration")) {
			submitNewRegistration(req, res, connection);
		}
		if (cmd.equals("request-new-person")) {
			requestNewPerson(req, res, connection);
		} else if (cmd.equals("submit-new-person")) {
			submitNewPerson(req, res, connection);
		} else if (cmd.equals("request-edit-profile")) {
			requestEditProfile(req, res, connection);
		} else if (cmd.equals("submit-edit-profile")) {
			submitEditProfile(req, res, connection);
		} else if (cmd.equals("export-person")) {
			exportPerson(req, res, connection);
		} else if (cmd.equals("request-import-person")) {
			requestImportPerson(req, res, connection);
		} else if (cmd.equals("submit-import-person")) {
			submitImportPerson(req, res, connection);
		} else if (cmd.equals("view-applicants")) {
			viewApplicants(req, res, connection);
		} else if (cmd.equals("request-edit-status")) {
			requestPersonChangeOfStatus(req, res, connection);
		} else if (cmd.equals("view-person")) {
			viewPerson(req, res, connection);
		} else if (cmd.equals("find-person")) {
			findPerson(req, res, connection);
		} else if (cmd.equals("set-user-status")) {
			setUserStatus(req, res, connection);
		} else if (cmd.equals("set-account-status")) {
			setAccountStatus(req, res, connection);
		} else if (cmd.equals("view-users")) {
			viewUsers(req, res, connection);
		} else if (cmd.equals("view-permission-groups")) {
			viewGroups(req, res, connection);
		} else if (cmd.equals("request-create-permission-group")) {
			requestCreateGroup(req, res, connection);
		} else if (cmd.equals("submit-new-permission-group")) {
			submitNewGroup(req, res, connection);
		} else if (cmd.equals("view-permission-group")) {
			viewDetailGroup(req, res, connection);
		} else if (cmd.equals("viewGroupPeopleTraverse")) {
			viewGroupPeopleTraverse(req, res, connection);
		} else if (cmd.equals("request-edit-person-permissions")) {
			requestEditPersonMembership(req, res, connection);
		} else if (cmd.equals("submit-edit-person-permissions")) {
			submitEditPersonMembership(req, res, connection);
		} else if (cmd.equals("request-required-pwd-change")) {
			requestRequiredPasswordChange(req, res, connection);
		} else if (cmd.equals("submit-required-pwd-change")) {
			submitRequiredPasswordChange(req, res, connection);
		} else if (cmd.equals("request-pwd-change")) {
			requestPasswordChange(req, res, connection);
		} else if (cmd.equals("submit-pwd-change")) {
			submitPasswordChange(req, res, connection);
		} else if (cmd.equals("request-pwd-reset")) {
			requestPasswordReset(req, res, connection);
		} else if (cmd.equals("submit-pwd-reset")) {
			submitPasswordReset(req, res, connection);
		} else if (cmd.equals("request-username-change")) {
			requestUsernameChange(req, res, connection);
		} else if (cmd.equals("submit-username-change")) {
			submitUsernameChange(req, res, connection);
		} else if (cmd.equals("account-expired")) {
			accountExpired(req, res, connection);
		} else if (cmd.equals("phonelist")) {
			phonelist(req, res, connection);
		} else if (cmd.equals("phonelist-vcard")) {
			phonelistVcard(req, res, connection);
		} else if (cmd.equals("current-sessions")) {
			currentSessions(req, res, connection);
		} else if (cmd.equals("home")) {
			home(req, res, connection);
		} else if (cmd.equals("profile-home")) {
			profileHome(req, res, connection);
		} else if (cmd.equals("navbar")) {
			navbar(req, res, connection);
		} else if (cmd.equals("sync-all-ldap")) {
			syncAllLdap(req, res, connection);
		} else if (cmd.equals("update-all-encrypted-passwords")) {
			updateAllEncryptedPasswords(req, res, connection);
		}
		// View most recent login dates from auth persistence files
		else if (cmd.equals("view-most-recent-login-from-auth-persistence")) {
			getMostRecentLoginDateFromAuthPersistence(req, res, connection);
		}
		// Suspend accounts using login dates from the
		// auth persistence files
		else if (cmd.equals("suspend-accounts-using-auth-persistence")) {
			suspendAccountsUsingAuthPersistence(req, res, connection);
		}
		// Suspend accounts that have a temporary password
		else if (cmd.equals("suspend-accounts-with-temp-passwords")) {
			suspendAccountsWithTempPasswords(req, res, connection);
		}
	}

	/**
	 * True for the two self-registration commands, which lets service run them without a logged-in
	 * user. The command is resolved the same way dispatchCommand resolves it.
	 */
	protected boolean registration(HttpServletRequest req,
			HttpServletResponse res) {
		String cmd = req.getParameter("cmd");
		if (cmd == null) {
			cmd = extraPathNode(0, req);
		}
		if (cmd == null) {
			cmd = "";
		}
		return cmd.equals("submit-new-registration")
				|| cmd.equals("request-new-registration");
	}

	/**
	 * Returns segment nodeNum of the extra path, or null on any failure, such as a missing path
	 * info or an index past the last segment. A leading slash is dropped, and a trailing slash
	 * only when it is the only one left: '/home/' gives 'home' as node 0.
	 */
	public static String extraPathNode(int nodeNum, HttpServletRequest req) {
		String node = null;
		try {
			String extraPath = req.getPathInfo();
			String query = req.getQueryString();
			if (extraPath.indexOf("/") == 0) {
				extraPath = extraPath.substring(1);
			}
			if (extraPath.indexOf("/") == (extraPath.length() - 1)) {
				extraPath = extraPath.substring(0, extraPath.length() - 1);
			}
			String[] nodes = General.split(extraPath, "/");
			node = nodes[nodeNum];
			return node;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Entry point for every HTTP method. The registration commands, and any request for which
	 * getUser finds a Person, are dispatched; all others are shown the login page.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws IOException {
		PrintWriter out = res.getWriter();
		Connection connection = null;
		try {
			connection = DBPool.getConnection();
			if (registration(req, res)
					|| (getUser(connection, req) != null)) {
				dispatchCommand(req, res, connection);
			} else {
				log.debug("about to askForPassword and return");
				askForPassword(req, res);
				return;
			}
		} catch (Exception e) {
			// Any Exception from a handler rolls back the connection and answers 500; a failure of
			// the rollback itself is ignored.
			String msg = "Error in UserService.service: " + e;
			log.debug(msg, e);
			try {
				if (connection != null)
					connection.rollback();
			} catch (SQLException err) {
			}
			res.sendError(500);
		}
		catch (Throwable t) {
			// Throwables that are not exceptions also answer 500, but without a rollback.
			String msg = "Error in UserService.service: " + t;
			log.debug(msg, t);
			res.sendError(500);
		}
		finally {
			// The pooled connection is closed on every path, and a failure while closing is
			// rethrown as an IOException.
			try {
				if (connection != null)
					connection.close();
			} catch (SQLException sqle) {
				throw new IOException(sqle.getMessage());
			}
		}
	}

	/**
	 * Console check of the character-class rule on a sample that mixes uppercase letters, digits
	 * and symbols. That is three classes, so the logged result is true.
	 */
	public static void mainx(String[] args) {
		Log.initConsoleLogging();
		String pwd = "ML#90-=~";
		log.debug("pwd=" + pwd);
		boolean checkResult = checkPasswordNonLowerCaseCharacters(pwd);
		log.debug("checkResult=" + checkResult);

	}
}
