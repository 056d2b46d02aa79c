/*
 * Runs a single-sign-on login exchange as a servlet: service accepts only HTTPS requests and hands
 * each one, by its cmd parameter, to a handler along with a pooled database connection.
 * Credentials are checked by posting them to the calling site's credentials-valid handler. On
 * success a random token is signed with an RSA private key, its record is written as a file named
 * by the token under user_auth, and the token is set in a cookie. Calling sites get a second,
 * single-use token and signature in a redirect, which they check with verify and redeem once
 * through get-person-id. In-memory state shared across requests holds failure times per username
 * and parameter maps waiting, under a random id, for submit-login.
 */
package com.telrevia.admin.web.user;

import com.telrevia.dbpool.DBPool;
import com.telrevia.env.Env;
import com.telrevia.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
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
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;
import org.bouncycastle.util.encoders.Base64;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import schiff.html.Util;

/**
 * Uses digital signatures to authenticate in a secure manner.
 */
public class SignedTokenService extends HttpServlet {

    /**
     * credentialsValid checks a password only while attempts.size() <= 5. With 5 failures
     * recorded, a sixth attempt is still checked; if it fails, the size becomes 6, which is more
     * than 5, and the suspension path runs.
     */
    private int MAX_ALLOWED_LOGIN_FAILURES = 5;
    /**
     * Set by init only when auth.persistence_dir is not blank after substitution; otherwise it
     * stays null.
     */
    private File persistenceDir;
    /**
     * Holds one file per token, read and written by the three AuthEntry methods. When it is null,
     * new File(null, name) resolves token files against the process working directory.
     */
    private File userDir;
    /**
     * Carries the long-lived login token. authenticate and logout read it; submitLogin and
     * returnFromAuthenticate set it with the secure flag.
     */
    protected String cookieName = "demo_session";
    /**
     * Host of the sign-on server, possibly followed by a port or path. It is the target of
     * server-to-server posts and the only host that isKnownHost accepts.
     */
    private String singleSignHost = "";
    /**
     * Username to failure times, kept in memory only, so a restart empties it. The map is
     * concurrent; the lists inside it are ArrayLists that credentialsValid and clearFailedLogins
     * change in place.
     */
    private Map<String, List<Date>> failedLogins = new ConcurrentHashMap<String, List<Date>>();
    /**
     * Id from getToken to a copy of a store-parameters request's parameters. submitLogin is the
     * only code that removes entries, and it does so when it consumes one.
     */
    private Map<String, Map<String, String[]>> storedParams = new ConcurrentHashMap<String, Map<String, String[]>>();
    private static Logger log = Log.getLogger(SignedTokenService.class);

    // initialize name of persistence directory
    @Override
    public void init(ServletConfig config) {
        // Registering BouncyCastle makes the provider name "BC" resolvable. sign and verify ask
        // for that provider by name, so Signature.getInstance would fail without this step.
        log.debug("about to Security.addProvider(bouncycastle");
        Security.addProvider(new BouncyCastleProvider());
        log.debug("added security provider");

        singleSignHost = Env.symbolicSubstitution(config.getInitParameter("auth.sso_host"));
        log.debug("singleSignHost=" + singleSignHost);

        String persistenceDirName = config.getInitParameter("auth.persistence_dir");
        log.debug("persistenceDirName before symbolic substitution=" + persistenceDirName);
        
        persistenceDirName = Env.symbolicSubstitution(persistenceDirName);
        log.debug("persistenceDirName=" + persistenceDirName);

        // Both directories are created if absent, so the file handlers can write token records
        // straight away.
        if (!StringUtil.blank(persistenceDirName)) {
            persistenceDir = new File(persistenceDirName);
            if (!persistenceDir.exists()) {
                persistenceDir.mkdirs();
            }
            userDir = new File(persistenceDir, "user_auth");
            if (!userDir.exists()) {
                userDir.mkdirs();
            }
        } else {
            log.debug("auth.persistence_dir is not defined");
        }
    }

    /**
     * Generates a token.
     *
     * @return token
     *
     */
    protected String getToken() {
        // The same call produces auth-entry file names and storedParams ids, so its text is used
        // directly as a file name.
        RandomGUID guid = new RandomGUID(true);
        return guid.toString();
    }

    /**
     * Returns a PrivateKey parsed from a PEM formatted property.
     *
     */
    protected PrivateKey getPrivateKey() throws Exception {
        log.debug("sts.getPrivateKey");
        // Reads the PEM text from the demo.key property and parses it again on every call; nothing
        // is cached between signatures.
        String privKeyPEM = Env.getProperty("demo.key");

        if (StringUtil.blank(privKeyPEM)) {
            String msg = "private key demo.key is blank";
            log.debug(msg);
            throw new Exception(msg);
        }

        log.debug("about to new StringReader(privKeyPEM)");
        StringReader reader = new StringReader(privKeyPEM);

        // The finder supplies a fixed password string, which PEMReader uses only when the key
        // block is encrypted.
        PEMReader pemReader = new PEMReader(reader, new PasswordFinder() {

            public char[] getPassword() {
                log.debug("getPassword");
                return "PEM_KEY_PASSWORD".toCharArray();
            }
        });

        // For a private key block PEMReader yields a KeyPair. Any other object type makes the cast
        // below throw ClassCastException, and a null result makes keypair.getPrivate throw
        // NullPointerException.
        Object obj = pemReader.readObject();
        if (obj != null){
        	log.debug(obj.getClass().getName());
        } else {
            log.debug("obj is null");
        }
        
        reader.close();

        KeyPair keypair = (KeyPair) obj;

        PrivateKey privateKey = keypair.getPrivate();
        if (privateKey == null) {
            String msg = "keypair.getPrivate returned null";
            log.debug(msg);
            throw new Exception(msg);
        }

        log.debug("algorithm=" + privateKey.getAlgorithm());
        log.debug("format=" + privateKey.getFormat());

        return privateKey;
    }

    /**
     * Return public key parsed from a PEM formatted X509 certificate.
     * 
     */
    protected PublicKey getPublicKey() throws Exception {
        // The certificate in demo.cert must hold the public half of demo.key; otherwise every
        // verify call returns false for signatures made by sign.
        String cert = Env.getProperty("demo.cert");

        if (StringUtil.blank(cert)) {
            String msg = "demo.cert certificate is empty";
            log.debug(msg);
            throw new Exception(msg);
        }

        StringReader strReader = new StringReader(cert);
        PEMReader pemReader = new PEMReader(strReader);
        // The cast requires the PEM text to hold an X.509 certificate.
        X509Certificate cer = (X509Certificate) pemReader.readObject();
        strReader.close();
        
        // print out useful information
        log.debug(cer.getSubjectX500Principal());

        return cer.getPublicKey();
    }

    /**
     * Returns a digital signature for value returned by getToken
     *
     * @param message Value that will be signed.
     * @return The digital signature for the message parameter.
     */
    protected byte[] sign(String message) throws Exception {
        log.debug("about to Signature.getInstance");
        // verify uses the same algorithm, provider and default-charset byte conversion, and both
        // sides must match for a signature to check out.
        String algorithm = "SHA1withRSA";
        log.debug("algorithm=" + algorithm);
        String provider = "BC";
        log.debug("provider=" + provider);

        Signature sig = null;

        // Each failing step is logged and rethrown wrapped in a plain Exception, so callers see a
        // single exception type whatever the cause.
        try {
            sig = Signature.getInstance(algorithm, provider);
        } catch (Exception e) {
            log.debug("Error getting instance of algorithm: " + e, e);
            throw new Exception(e);
        }

        if (sig == null) {
            String msg = "Signature is null";
            log.debug(msg);
            throw new Exception(msg);
        }

        log.debug("about to getPrivateKey()");
        PrivateKey pk = null;

        try {
            pk = getPrivateKey();
        } catch (Exception e) {
            log.debug("Error getting private key: " + e, e);
            throw new Exception(e);
        }

        if (pk == null) {
            String msg = "PrivateKey is null";
            log.debug(msg);
            throw new Exception(msg);
        }

        log.debug("about to sig.initSign");
        try {
            sig.initSign(pk);
        } catch (Exception e) {
            log.debug("Error at sig.initSign(pk): " + e, e);
            throw new Exception(e);
        }

        log.debug("about to sig.update");
        try {
            // getBytes uses the platform default charset; verify converts the token the same way,
            // so signer and verifier must share that setting.
            sig.update(message.getBytes());
        } catch (Exception e) {
            log.debug("Error at sig.update(): " + e, e);
            throw new Exception(e);
        }

        log.debug("about to sig.sign");
        byte[] signature = null;
        // A failure here is only logged; signature stays null and the check below turns it into an
        // exception.
        try {
            signature = sig.sign();
        } catch (Exception e) {
            log.debug("Error signing signature: " + e, e);
        }

        if (signature == null) {
            String msg = "signature is null";
            throw new Exception(msg);
        }

        log.debug("about to return signature");
        return signature;
    }

    /**
     * The base64 text is what gets stored in auth records and sent in redirect URLs; verify
     * decodes it back to bytes.
     */
    protected String getTokenSignature(String token) throws Exception {
        return base64Encode(sign(token));
    }


    /**
     * Returns a base64 encoded string from an array of bytes.
     *
     */
    public static String base64Encode(byte[] byteAr) {
        // Base64.encode returns ASCII bytes, so the default-charset String conversion keeps the
        // text unchanged.
        return new String(Base64.encode(byteAr));
    }

    /**
     * Returns an array of bytes from a base64 encoded string.
     */
    public static byte[] base64Decode(String encodedString) throws IOException {
        return Base64.decode(encodedString);
    }

    /**
     * Writes the record to a file named by its own token field, replacing any existing file.
     * getPersonId depends on that replacement to mark a token expired. A blank token writes
     * nothing and reports nothing.
     */
    protected void storeAuthEntry(Map<String, String> map) throws IOException {
        String token = map.get("token");
        if (StringUtil.blank(token)) {
            return;
        }

        // Callers pass maps whose token came from getToken or from a record that getAuthEntry read
        // back.
        File file = new File(userDir, token);
        PrintWriter out = new PrintWriter(new FileWriter(file));
        new TokenSerializer().serialize(out, map);
        out.close();
    }

    /**
     * Returns null only for a blank token. If parsing throws IOException, for example when no file
     * exists, the exception is logged and an empty map is returned, so callers find no signature
     * or status.
     */
    protected Map<String, String> getAuthEntry(String token) throws IOException {
        if (StringUtil.blank(token)) {
            return null;
        }

        // only the last path element, so a token cannot point outside userDir
        File file = new File(userDir, new File(token).getName());
        Map<String, String> map = new HashMap<String, String>();
        try {
            map = new TokenParser().parse(file);
        } catch (IOException ioe) {
            log.debug(ioe);
        }
        return map;
    }

    protected void deleteAuthEntry(String token) {
        if (StringUtil.blank(token)) {
            return;
        }

        // only the last path element, so a token cannot point outside userDir
        File file = new File(userDir, new File(token).getName());
        // The boolean result of delete is ignored, so deleting a token that has no file is not an
        // error.
        file.delete();
    }

    protected void requestLogin(HttpServletRequest req, HttpServletResponse res, Connection conn)
            throws IOException, ServletException {
        log.debug("requestLogin");

        String callbackUrl = StringUtil.nvl(req.getParameter("callback-url"));

        res.setContentType("text/html");

        String page = null;
        // submitLogin adds error=1 when the credentials check fails, which switches the include to
        // the error page.
        boolean incorrectLogin = StringUtil.nvl(req.getParameter("error")).equals("1");
        if (!incorrectLogin) {
            page = "/login.jsp";
        } else {
            page = "/login-error.jsp";
        }
        RequestDispatcher rd = req.getRequestDispatcher(page);
        // include runs the JSP inside this response, so the content type set above stays in
        // effect.
        rd.include(req, res);

    }

    /**
     * Returns the first cookie with a matching name, or null when the request has no cookies or
     * none match.
     */
    protected Cookie getCookie(HttpServletRequest req, String name) {
        log.debug("getCookie");
        Cookie[] cookies = req.getCookies();
        if (cookies == null) {
            log.debug("no cookies");
            return null;
        }

        for (int i=0; i<cookies.length; i++) {
            log.debug(cookies[i].getName());
            if (cookies[i].getName().equals(name)) {
                return cookies[i];
            }
        }
        return null;
    }

    // true when host, as host[:port], is the host of ssoHost (auth.sso_host), whose sites take part in its logins
    static boolean isKnownHost(String ssoHost, String host) {
        String ssoHostName = StringUtil.nvl(ssoHost).replaceFirst("[:/].*", "");
        return host.matches("(?i)" + Pattern.quote(ssoHostName) + "(:\\d+)?");
    }

    // true when callbackUrl is a path on this site or an http(s) URL on the host of ssoHost
    static boolean isKnownCallback(String ssoHost, String callbackUrl) {
        try {
            // Without an authority, only a scheme-less reference such as "/home" passes, while
            // "mailto:x" fails. With one, the scheme must be http or https and the raw authority
            // must pass isKnownHost. Unparseable text is rejected.
            URI uri = new URI(callbackUrl);
            return uri.getRawAuthority() == null ? uri.getScheme() == null
                : String.valueOf(uri.getScheme()).matches("(?i)https?") && isKnownHost(ssoHost, uri.getRawAuthority());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    protected void authenticate(HttpServletRequest req, HttpServletResponse res, Connection conn) throws
            IOException, SQLException {

        log.debug("SignedTokenService.authenticate");

        // Reads the long-lived token from the cookie and takes the signature from the stored
        // record, not from the request.
        Cookie cookie = getCookie(req, cookieName);

        String token = "";
        String signature = "";

        if (cookie != null) {
            token = cookie.getValue();
        }

        // A blank token gives a null map; a token without a file gives an empty map. In both cases
        // signature stays blank and credentialsValid ends up false without calling verify.
        Map<String, String> map = getAuthEntry(token);
        if (map != null) {
            signature = map.get("signature");
        }

        String callbackUrl = StringUtil.nvl(req.getParameter("callback-url"));
        log.debug("callbackUrl=" + callbackUrl);

        // Makes mount start with a slash: "admin" becomes "/admin", "/admin" is kept, and blank
        // stays blank, so it can be put between host and "/auth-service".
        String mount = StringUtil.nvl(req.getParameter("mount"));
        if (!StringUtil.blank(mount)) {
            if (mount.indexOf("/") != 0) {
                mount = "/" + mount;
            }
        }
        log.debug("mount=" + mount);

        String location = "";
        boolean credentialsValid = false;;

        try {
            log.debug("about to verify token and signature if they're not blank");
            // Short-circuiting keeps verify from running on blank input. Exceptions from verify,
            // such as a missing certificate, become IOException, and service answers them with
            // 500.
            credentialsValid = !StringUtil.blank(token) && !StringUtil.blank(signature) &&
                  verify(token, signature);

        } catch (Exception e) {
            log.debug(e);
            throw new IOException(e.getMessage());
        }
        log.debug("credentialsValid=" + credentialsValid);

        String callingSite = "";

        if (!credentialsValid) {
            String urlStr = callbackUrl;
            Pattern httpPattern = Pattern.compile("(http|https)://([^/?&]+)");
            Matcher m = httpPattern.matcher(urlStr);
            if (m.find() && isKnownHost(singleSignHost, m.group(2))) {
                String matchedString = m.group(2);
                callingSite = matchedString + mount;
                location = "https://" + matchedString + mount + "/auth-service?cmd=request-login";
            }  else {
                // When the callback host is unknown or absent, the redirect stays relative to this
                // servlet's own path.
                location = "auth-service?cmd=request-login";
            }
            if (!StringUtil.blank(callbackUrl)) {
                // The callback URL travels as an encoded parameter so request-login can carry it
                // forward to the login form.
                location += "&callback-url=" + URLEncoder.encode(callbackUrl);
            }

        } else {

            String urlStr = callbackUrl;
            Pattern httpPattern = Pattern.compile("(http|https)://([^/?&]+)");
            Matcher m = httpPattern.matcher(urlStr);
            if (m.find() && isKnownHost(singleSignHost, m.group(2))) {
                String matchedString = m.group(2);
                log.debug("matchedString=" + matchedString);
                callingSite = matchedString + mount;
                location = "https://" + matchedString + mount + "/auth-service?cmd=return-from-authenticate";
            } else {
                location = "auth-service?cmd=return-from-authenticate";
            }

            location += "&callback-url=" + URLEncoder.encode(callbackUrl);
        }
        log.debug("callingSite=" + callingSite);

        boolean locationHasQueryString = location.indexOf("?") > 0;
        if (locationHasQueryString) {
            location = location + "&";
        }  else {
             location = location + "?";
        }

        if (credentialsValid) {
            log.debug("about to getToken");
            //we need to create/store a new one-time token
            String singleUseToken = getToken();
            String singleUseSignature = null;

            try {
                log.debug("about to getTokenSignature");
                singleUseSignature = getTokenSignature(singleUseToken);
            } catch (Exception e) {
                throw new IOException("Error getting token signature: " + e.getMessage());
            }


            // store the one-time token and signature with the personId
            // and the calling site.
            Map<String, String> oneTimeMap = new HashMap<String, String>();
            log.debug("about to put a map into userMap keyed on token");
            // map is non-null here, because credentialsValid being true required a non-blank
            // signature read from it.
            String personId = StringUtil.nvl(map.get("person-id"));
            log.debug("personId=" + personId);
            oneTimeMap.put("person-id", personId);
            oneTimeMap.put("signature", singleUseSignature);
            oneTimeMap.put("token", singleUseToken);
            oneTimeMap.put("status", "good");
            // Records the calling site as host plus mount, or blank when the callback host was not
            // accepted.
            oneTimeMap.put("site", StringUtil.nvl(callingSite));

            DateTime dt = new DateTime();
            DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
            // ISODateTimeFormat.dateTime prints the full ISO-8601 form with milliseconds and zone
            // offset, which main also parses back.
            String dateStr = fmt.print(dt);

            oneTimeMap.put("date-created", dateStr);

            log.debug("about to storeAuthEntry");
            storeAuthEntry(oneTimeMap);
            if (singleUseToken == null) {
                log.debug("singleUseToken is null");
            }
            if (singleUseSignature == null) {
                log.debug("singleUseSignatore is null");
            }

            log.debug("about to set location using single use token and signature");
            location = location + "&token=" + URLEncoder.encode(singleUseToken) +
                "&signature=" + URLEncoder.encode(singleUseSignature);
        }

        log.debug("location=" + location);
        // The status and header are set directly instead of calling sendRedirect, so relative
        // locations are sent exactly as built.
        res.setStatus(302);
        res.setHeader("Location", location);
    }

    protected void clearFailedLogins(HttpServletRequest req, HttpServletResponse res, Connection conn)
    throws IOException, SQLException {
        log.debug("clearFailedLogins");

        res.setContentType("text/html");
        String username = StringUtil.nvl(req.getParameter("username"));
        // Prints this username's failure times and then empties the shared list in place. The map
        // entry stays, so view-all-failed-logins still lists the user with 0, and credentialsValid
        // sees size 0 on the next attempt.
        List<Date> attempts = failedLogins.get(username);
        if (attempts == null) {
            attempts = new ArrayList<Date>();
        }

        PrintWriter out = res.getWriter();
        out.println("<html>");
        out.println("<body>");
        out.println("num failed attempts=" + attempts.size());
        out.println("<br/>");
        out.println("<br/>");
        for (Date date : attempts) {
            out.println(date);
            out.println("<br/>");
        }
        attempts.clear();
        out.println("<br/>");
        out.println("<br/>");
        out.println("<b>Cleared</b>");
        out.println("</body>");
        out.println("</html>");
    }

    // escapes text for output inside HTML
    private static String escapeHtml(String text) {
        // Replaces the five characters that are special in HTML text and attributes;
        // viewAllFailedLogins uses it for the link text.
        StringBuilder buf = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    protected void viewAllFailedLogins(HttpServletRequest req, HttpServletResponse res, Connection conn)
    throws IOException, SQLException {
        log.debug("viewAllFailedLogins");

        res.setContentType("text/html");

        PrintWriter out = res.getWriter();
        out.println("<html>");
        out.println("<body>");

        if (failedLogins == null || failedLogins.size() == 0) {
            out.println("no failed logins");

        } else {
            out.println("<table>");
            // Iterating a ConcurrentHashMap does not throw ConcurrentModificationException while
            // other requests add usernames; entries added during the loop may or may not appear.
            Iterator iter = failedLogins.entrySet().iterator();
            while (iter.hasNext()) {
                out.println("<tr>");
                Map.Entry entry = (Map.Entry) iter.next();
                String username = (String)entry.getKey();

                out.print("<td>");
                // The username is URL-encoded inside the href and HTML-escaped as the visible
                // text. The link leads to clear-failed-logins, which service allows only for admin
                // members.
                out.print("<a href='" + Env.getProperty("mount") + "/auth-service?cmd=clear-failed-logins&username=");
                out.print(URLEncoder.encode(username));
                out.print("'>");
                out.print(escapeHtml(username));
                out.print("</a>");
                out.print("</td>");

                List<Date> attempts = (List<Date>)entry.getValue();
                if (attempts == null) {
                    attempts = new ArrayList<Date>();
                }

                out.print("<td>");
                out.print(attempts.size());
                out.print("</td>");
                out.print("<td>");

                for (Date date : attempts) {
                    // Each failure time prints in Date.toString form.
                    out.println(date);
                    out.println("<br/>");
                }
                out.print("</td>");
                out.println("</tr>");
            }
            out.println("</table>");
        }
        out.println("</body>");
        out.println("</html>");
    }

    protected void viewFailedLogins(HttpServletRequest req, HttpServletResponse res, Connection conn)
    throws IOException, SQLException {
        log.debug("viewFailedLogins");

        res.setContentType("text/html");
        String username = StringUtil.nvl(req.getParameter("username"));
        // Read-only version of clearFailedLogins: an unknown username shows zero attempts, and the
        // list is left unchanged.
        List<Date> attempts = failedLogins.get(username);
        if (attempts == null) {
            attempts = new ArrayList<Date>();
        }

        PrintWriter out = res.getWriter();
        out.println("<html>");
        out.println("<body>");
        out.println("num failed attempts=" + attempts.size());
        out.println("<br/>");
        out.println("<br/>");
        for (Date date : attempts) {
            out.println(date);
            out.println("<br/>");
        }
        out.println("</body>");
        out.println("</html>");
    }
    /**
     * Server-side check posted by submitLogin. The body is the person id on success and blank
     * otherwise, and callServicePost trims that body before using it.
     */
    protected void credentialsValid(HttpServletRequest req, HttpServletResponse res, Connection conn)
            throws IOException, SQLException {

        log.debug("SignedTokenService.credentialsValid");

        String username = StringUtil.nvl(req.getParameter("username"));
        String password = StringUtil.nvl(req.getParameter("password"));

        log.debug("username=" + username);

        // Every username tried gets an entry, including ones with no account, and the same list
        // object is changed below.
        List<Date> attempts = failedLogins.get(username);
        if (attempts == null) {
            attempts = new ArrayList<Date>();
            failedLogins.put(username, attempts);
        }

        String personId = "";
        if (attempts.size() <= MAX_ALLOWED_LOGIN_FAILURES) {
            log.debug("about to getPersonIdFromUsernamdAndPassword");
            personId = StringUtil.nvl(PersistenceManager.getPersonIdFromUsernameAndPassword(conn, username, password));

            // A blank person id counts as a failure and is timestamped.
            if (StringUtil.blank(personId)) {
                attempts.add(new Date());

                if (attempts.size() > MAX_ALLOWED_LOGIN_FAILURES) {
                    Person dbPerson = PersistenceManager.getUserFromUsername(conn, username);
                    if (dbPerson != null && !StringUtil.blank(dbPerson.getPersonId())) {
                        boolean approvedAccount = PersistenceManager.isApprovedAccount(conn,
                                dbPerson);
                        // Only approved accounts are suspended. After suspension the list is
                        // cleared, so later attempts are checked again. A username that is not
                        // approved keeps 6 failures, which fails the <= 5 gate and gets blank
                        // replies without a lookup.
                        if (approvedAccount) {
                            //this person had a chance and failed a number of times.
                            //don't allow them to login without admin interaction.
                            Trace trace = new Trace();
                            trace.setDate(new Date());
                            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
                            String dateStr = sdf.format(new Date());
                            String adminNote = dateStr + " Automatic suspension. Number of failed logins exceeded " +
                            MAX_ALLOWED_LOGIN_FAILURES;
                            log.debug("about to user.pm.setAccountStatus to SUSPEND");
                            PersistenceManager.setAccountStatus(conn, dbPerson.getPersonId(), "SUSPEND",
                                    adminNote, trace);
                            // The status change is committed here. An exception later in the
                            // request goes to service's rollback, which then cannot undo this
                            // change.
                            conn.commit();
                            attempts.clear();
                        }
                    }
                }
            } else {
                // A successful login resets the counter, so only consecutive failures count toward
                // suspension.
                attempts.clear();
            }
        }

        log.debug("personId=" + personId);

        PrintWriter out = res.getWriter();
        out.println(personId);
    }

    /**
     * Appends parameters as a query string, with "?" before the first and "&" before the rest;
     * values are URL-encoded and names are not. Caught errors are logged and the method returns an
     * empty string.
     */
    protected String callServiceGet(String url, Map paramMap) {
        log.debug("callServiceGet");
        if (paramMap == null) {
            paramMap = new HashMap(); //so we can safely call .entrySet below
        }

        String response = null;
        try {
            log.debug("about to SSLContext.getInstance");
            // Passing null key and trust managers makes the context use the platform default ones.
            SSLContext sc = SSLContext.getInstance("SSL");
            log.debug("about to SecureRandom");
            sc.init(null, null, new java.security.SecureRandom());
            log.debug("about to getSocketFactory");
            SSLSocketFactory sslFactory = sc.getSocketFactory();

            StringBuffer uBuf = new StringBuffer();
            uBuf.append(url);
            boolean first = true;
            Iterator iter = paramMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String name = (String)entry.getKey();
                String value = (String)entry.getValue();
                if (first) {
                    uBuf.append("?");
                    first = false;
                } else {
                    uBuf.append("&");
                }
                uBuf.append(name);
                uBuf.append("=");
                uBuf.append(URLEncoder.encode(value));
            }
            String urlStr = uBuf.toString();
            log.debug("url=" + urlStr);

            // The casts require an https URL. An http URL throws ClassCastException, which this
            // method does not catch, so the exception reaches its caller.
            URLConnection urlCon = new URL(urlStr).openConnection();
            ((HttpsURLConnection)urlCon).setRequestMethod("GET");
            ((HttpsURLConnection)urlCon).setSSLSocketFactory(sslFactory);
            urlCon.setDoOutput(true);
            urlCon.setUseCaches(false);
            urlCon.setAllowUserInteraction(false);

            log.debug("about to new HttpResponseReader");

            BufferedReader in = new BufferedReader(new
                    InputStreamReader(urlCon.getInputStream()));

            boolean errorResponse = false;
            StringBuffer responseBuf = new StringBuffer();
            // Response lines are joined without separators. The loop condition stops reading at
            // the first line that starts with "Error: ", so that line and any after it are
            // dropped.
            while (!errorResponse && (response = in.readLine()) != null) {
                if (response.indexOf("Error: ") == 0) {
                    errorResponse = true;
                    continue; //skip this line and read the next one
                }
                responseBuf.append(response);
            }
            in.close();
            response=responseBuf.toString();

        } catch (MalformedURLException e) {
            log.debug(e);
        } catch (IOException ioe) {
            log.debug(ioe);
        } catch (NoSuchAlgorithmException nsa) {
            log.debug(nsa);
        } catch (KeyManagementException kme) {
            log.debug(kme);
        }
        log.debug("callservice response=:" + response + ":");
        // Any failure leaves the result as an empty string; callers treat a blank result as
        // failure.
        response = StringUtil.nvl(response).trim();
        return response;
    }

    /**
     * Sends the parameters as a form body. A null url throws MalformedURLException and a null
     * value throws from URLEncoder, and both are caught here, giving an empty result.
     */
    protected String callServicePost(String url, Map paramMap) {
        log.debug("callServicePost");
        if (paramMap == null) {
            paramMap = new HashMap(); //so we can safely call .entrySet below
        }

        String response = null;
        try {
            log.debug("about to SSLContext.getInstance");
            SSLContext sc = SSLContext.getInstance("SSL");
            log.debug("about to SecureRandom");
            sc.init(null, null, new java.security.SecureRandom());
            log.debug("about to getSocketFactory");
            SSLSocketFactory sslFactory = sc.getSocketFactory();

            StringBuffer uBuf = new StringBuffer();
            uBuf.append(url);
            String urlStr = uBuf.toString();
            log.debug("url=" + urlStr);

            URLConnection urlCon = new URL(urlStr).openConnection();
            log.debug("did openConnection");
            ((HttpsURLConnection)urlCon).setRequestMethod("POST");
            ((HttpsURLConnection)urlCon).setSSLSocketFactory(sslFactory);
            urlCon.setDoOutput(true);
            urlCon.setDoInput(true);
            urlCon.setUseCaches(false);
            urlCon.setAllowUserInteraction(false);

            log.debug("about to urlCon.getOutputStream");
            // The connection has not been sent yet; getOutputStream starts the request body.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(urlCon.getOutputStream()));
            boolean first = true;
            Iterator iter = paramMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String name = (String)entry.getKey();
                String value = (String)entry.getValue();
                if (first) {
                    first = false;
                } else {
                    out.print("&");
                }
                out.print(name);
                out.print("=");
                out.print(URLEncoder.encode(value));
            }
            // Closing the writer flushes the body. That has to happen before getInputStream, which
            // completes the request and reads the reply.
            out.close();

            log.debug("about to new HttpResponseReader");

            BufferedReader in = new BufferedReader(new
                    InputStreamReader(urlCon.getInputStream()));

            boolean errorResponse = false;
            StringBuffer responseBuf = new StringBuffer();
            while (!errorResponse && (response = in.readLine()) != null) {
                if (response.indexOf("Error: ") == 0) {
                    errorResponse = true;
                    continue; //skip this line and read the next one
                }
                responseBuf.append(response);
            }
            in.close();
            response=responseBuf.toString();

        } catch (MalformedURLException e) {
            log.debug(e);
        } catch (IOException ioe) {
            log.debug(ioe);
        } catch (NoSuchAlgorithmException nsa) {
            log.debug(nsa);
        } catch (KeyManagementException kme) {
            log.debug(kme);
        } catch (Exception e) {
            log.debug(e);
        }
        log.debug("callservice response=:" + response + ":");
        response = StringUtil.nvl(response).trim();
        return response;
    }

    protected void storeParameters(HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        log.debug("SignedTokenService.storeParameters");

        // The container's client-certificate attribute is only logged and does not affect whether
        // parameters are stored.
        Object obj = req.getAttribute("javax.servlet.request.X509Certificate");
        if (obj == null) {
            log.debug("no client certificate");
        } else {
            log.debug("client cert=" + obj);
        }

        // The source of this request is not authenticated: without client side
        // certificates there is no way to know the caller is from a trusted source.

        Map<String, String[]> map = new HashMap<String, String[]>(req.getParameterMap());

        String id = getToken();

        storedParams.put(id, map);

        PrintWriter out = res.getWriter();
        log.debug("about to return id for stored parameters");

        // The id is the whole response body. submitLogin reads it through callServicePost and
        // sends it back as call-id.
        out.println(id);
    }

    protected void logoutSSO(HttpServletRequest req, HttpServletResponse res, Connection conn)
            throws IOException, SQLException {
        log.debug("SignTokenService.logoutSSO");
        // Posted by logout on another site; it removes this server's record for the same token.
        String token = StringUtil.nvl(req.getParameter("token"));

        log.debug("about to deleteAuthEntry");
        deleteAuthEntry(token);
        log.debug("did deleteAuthEntry");

        PrintWriter out = res.getWriter();
        out.println("ok");
    }

    protected void logout(HttpServletRequest req, HttpServletResponse res, Connection conn)
            throws IOException, SQLException {
        log.debug("SignTokenService.logout");

        // The token is kept after the cookies expire, so that logout-sso can delete the sign-on
        // server's copy of the record.
        Cookie cookie = getCookie(req, cookieName);

        String token = "";
        if (cookie != null) {
            token = cookie.getValue();
        }

        log.debug("about to deleteAuthEntry");
        deleteAuthEntry(token);
        log.debug("did deleteAuthEntry");

        // the user is no longer logged in: expire the cookies,
        // invalidate the session and log out from the sso server.
        Cookie[] cookies= req.getCookies();
        // Request cookies carry only name and value, so the expired copies are sent back with the
        // response's default path and domain and a max age of zero.
        if (cookies != null)
            for (int i=0; i<cookies.length; i++) {
                cookies[i].setMaxAge(0);
                res.addCookie(cookies[i]);
            }

        // getSession() creates a session if none exists, then invalidates it, so any session the
        // request had is gone.
        req.getSession().invalidate();

        Map paramMap = new HashMap();
        paramMap.put("cmd", "logout-sso");
        paramMap.put("token", token);

        String url = "https://" + singleSignHost + "/auth-service";
        log.debug("about to callServicePost with cmd=store-parameters");
        // The reply is only logged; the redirect to /Nav/ happens whatever the sign-on server
        // answers.
        String response = callServicePost(url, paramMap);
        log.debug("returned from callServicePost");
        log.debug("response=" + response);

        res.setStatus(302);
        String location = "";

        location = "/Nav/";
        log.debug("about to redirect to : " + location);

        res.setHeader("Location", location);
    }

    protected Trace getTrace(Connection conn, HttpServletRequest req) throws SQLException {
        log.debug("getTrace");
        // Records the caller's host, address, session id and current time; getSession() creates a
        // session if needed.
        Trace trace = new Trace();
        trace.setHostName(req.getRemoteHost());
        trace.setHostAddr(req.getRemoteAddr());
        trace.setSessionId(req.getSession().getId());
        trace.setDate(new Date());
        return trace;
    }

    /**
     * Runs in two passes. Without call-id, the credentials are posted to the sign-on host's
     * store-parameters and the browser is redirected there. With call-id, the stored parameters
     * are taken back and checked against the calling site's credentials-valid. On success the
     * method sets the long-lived cookie and the session user, then redirects to the calling site's
     * return-from-authenticate with a single-use token.
     */
    protected void submitLogin(HttpServletRequest req, HttpServletResponse res, Connection conn)
            throws IOException, SQLException {

        log.debug("SignedTokenService.submitLogin");

        // Form fields j_username and j_password take priority; the plain names are used only when
        // those are blank.
        String username = StringUtil.nvl(req.getParameter("j_username"));
        String password = StringUtil.nvl(req.getParameter("j_password"));

        if (StringUtil.blank(username)) {
            username = StringUtil.nvl(req.getParameter("username"));
        }
        if (StringUtil.blank(password)) {
            password = StringUtil.nvl(req.getParameter("password"));
        }

        log.debug("username=" + username);
        if (password.length() > 0) {
        }

        String mount = StringUtil.nvl(req.getParameter("mount"));
        if (!StringUtil.blank(mount)) {
            if (mount.indexOf("/") != 0) {
                mount = "/" + mount;
            }
        }
        log.debug("mount=" + mount);

        String callbackUrl = StringUtil.nvl(req.getParameter("callback-url"));
        if (callbackUrl.indexOf("http") != 0) {
            String urlStr = req.getRequestURL().toString();
            Pattern httpPattern = Pattern.compile("(http|https)://([^/?&]+)");
            Matcher m = httpPattern.matcher(urlStr);
            if (m.find()) {
                String matchedString = m.group();
                log.debug("matchedString=" + matchedString);
                callbackUrl = matchedString + callbackUrl;
            }
        }

        log.debug("callbackUrl=" + callbackUrl);

        String callId = StringUtil.nvl(req.getParameter("call-id"));

        log.debug("callId=" + callId);

        if (StringUtil.blank(callId)) {
            log.debug("callId is blank, will redirect");
            //if we get here then we need to store params and reply to user with a re-direct.

            Map paramMap = new HashMap();
            paramMap.put("cmd", "store-parameters");
            paramMap.put("username", username);
            paramMap.put("password", password);
            paramMap.put("callback-url", callbackUrl);

            String url = "https://" + singleSignHost + "/auth-service";
            log.debug("about to callServicePost with cmd=store-parameters");
            // callId is the body returned by store-parameters, or blank if the post failed.
            callId = callServicePost(url, paramMap);
            log.debug("returned from callServicePost");
            String location = "";

            location = "https://" + singleSignHost + "/auth-service?cmd=submit-login";

            location = location + "&call-id=" + URLEncoder.encode(callId);

            if (!StringUtil.blank(mount)) {
                location = location + "&mount=" + URLEncoder.encode(mount);
            }

            log.debug("about to redirect to location=" + location);

            res.setStatus(302);
            res.setHeader("Location", location);
            return;
        }

        log.debug("callid is not blank, will retrieve username and callbackUrl from storedParams");

        // remove lets each call-id be used once. An unknown id returns with no body and no
        // redirect.
        Map<String, String[]> params = storedParams.remove(callId);
        if (params == null) {
            log.debug("no stored params for callId=" + callId + ", returning.");
            return;
        }

        String[] strAr = params.get("username");
        // Only single-valued stored parameters replace the values taken from this request; missing
        // or multi-valued ones leave those values in place.
        if (strAr != null && strAr.length == 1) {
            username = strAr[0];
        }

        strAr = params.get("password");
        if (strAr != null && strAr.length == 1) {
            password = strAr[0];
        }

        strAr = params.get("callback-url");
        if (strAr != null && strAr.length == 1) {
            callbackUrl = strAr[0];
        }

        log.debug("username stored for callId=" + username);

        String loginCheckUrl = null;
        log.debug("about to extract base from callbackUrl");
        log.debug("callbackUrl=" + callbackUrl);
        String urlStr = callbackUrl;
        Pattern httpPattern = Pattern.compile("(http|https)://([^/?&]+)");
        Matcher m = httpPattern.matcher(urlStr);

        String originatingHost = "";

        // loginCheckUrl stays null unless the callback host passes isKnownHost. A null URL makes
        // callServicePost return blank, so the login counts as failed.
        if (m.find() && isKnownHost(singleSignHost, m.group(2))) {
            String matchedString = m.group(2);
            log.debug("matchedString=" + matchedString);

            originatingHost = matchedString;
            loginCheckUrl = "https://" + matchedString + mount + "/auth-service";
        }

        Map paramMap = new HashMap();
        paramMap.put("cmd", "credentials-valid");
        paramMap.put("username", username);
        paramMap.put("password", password);
        String personId = "";
        log.debug("about to callService with cmd=credentials-valid with url=" + loginCheckUrl);
        personId = callServicePost(loginCheckUrl, paramMap);

        boolean credentialsValid = !StringUtil.blank(personId);
        log.debug("credentialsValid=" + credentialsValid);

        String token = "";
        String signature = "";

        if (credentialsValid) {
            log.debug("about to getToken");
            // This long-lived token goes into the cookie set below; its record has no site field.
            token = getToken();

            try {
                log.debug("about to getTokenSignature");
                signature = getTokenSignature(token);
            } catch (Exception e) {
                throw new IOException("Error getting token signature: " + e.getMessage());
            }


            Map<String, String> map = new HashMap<String, String>();
            log.debug("about to put a map into userMap keyed on token");
            log.debug("personId=" + personId);

            map.put("person-id", personId);
            map.put("signature", signature);
            map.put("token", token);
            map.put("status", "good");

            DateTime dt = new DateTime();
            DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
            String dateStr = fmt.print(dt);

            map.put("date-created", dateStr);

            log.debug("about to storeAuthEntry");
            storeAuthEntry(map);

            log.debug("about to remove callId from storedParams. callId=" + callId);
            // remove call-id from storedParams 
            storedParams.remove(callId);
        }

        String location = "";

        if (credentialsValid) {

            // A valid login implies the known-host branch ran, so originatingHost is not blank
            // here.
            String callingSite = originatingHost + mount;
            log.debug("callingSite=" + callingSite);

            location = "https://" + originatingHost + mount + "/auth-service?cmd=return-from-authenticate";

            // location already contains "?", so this appends "&", and callback-url is then added
            // without an ampersand of its own.
            boolean locationHasQueryString = location.indexOf("?") > 0;
            if (locationHasQueryString) {
                location = location + "&";
            }  else {
                 location = location + "?";
            }

            log.debug("about to getToken");
            //we need to create/store a new one-time token
            String singleUseToken = getToken();
            String singleUseSignature = null;

            try {
                log.debug("about to getTokenSignature");
                singleUseSignature = getTokenSignature(singleUseToken);
            } catch (Exception e) {
                throw new IOException("Error getting token signature: " + e.getMessage());
            }


            // store the one-time token and signature with the personId
            // and the calling site.
            Map<String, String> oneTimeMap = new HashMap<String, String>();
            log.debug("about to put a map into userMap keyed on token");
            log.debug("personId=" + personId);
            oneTimeMap.put("person-id", personId);
            oneTimeMap.put("signature", singleUseSignature);
            oneTimeMap.put("token", singleUseToken);
            oneTimeMap.put("status", "good");
            oneTimeMap.put("site", StringUtil.nvl(callingSite));

            DateTime dt = new DateTime();
            DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
            String dateStr = fmt.print(dt);

            oneTimeMap.put("date-created", dateStr);

            log.debug("about to storeAuthEntry");
            storeAuthEntry(oneTimeMap);

            location += "callback-url=" + URLEncoder.encode(callbackUrl);

            location = location + "&token=" + URLEncoder.encode(singleUseToken) +
                "&signature=" + URLEncoder.encode(singleUseSignature);

            // The secure flag limits the cookie to HTTPS, which matches service refusing plain
            // requests.
            Cookie cookie = new Cookie(cookieName, token);
            cookie.setSecure(true);
            res.addCookie(cookie);

            log.debug("about to pm.getUserFromUsername");
            Person person = PersistenceManager.getUserFromUsername(conn, username);

            HttpSession session = req.getSession(true);
            log.debug("SignedTokenService.submitLogin about to session.setAttribute(user) for person="
                    + person.getPersonId());
            session.setAttribute("user", person);
            session.setAttribute("submitted-login-locally", "1");

            // record the login when the account is approved
            if (!Util.blank(person.getPersonId()) && person.getAccount().getStatus().equals("APPROVE")) {
                log.debug("about to getTrace");
                Trace trace = getTrace(conn, req);
                log.debug("did getTrace");

                trace.setPerson(person);
                log.debug("about to pm.insertLogin");
                try {
                    PersistenceManager.insertLogin(conn, trace);
                    conn.commit();
                } catch (Exception e) {
                    //this is not really a fatal error
                    log.debug("Error inserting login", e);
                }
                log.debug("committed pm.insertLogin");
            }

        } else {
            location = (StringUtil.blank(originatingHost) ? "" : "https://" + originatingHost + mount + "/")
                + "auth-service?cmd=request-login&error=1";

            boolean locationHasQueryString = location.indexOf("?") > 0;
            if (locationHasQueryString) {
                location = location + "&";
            } else {
                location = location + "?";
            }

            location = location + "callback-url=" + URLEncoder.encode(callbackUrl);
        }

        log.debug("about to redirect to location=" + location);

        res.setStatus(302);
        res.setHeader("Location", location);
    }

    /**
     * Verifies that the digital signature base64 encoded string representation
     * is valid for a specified token.
     *
     * @throws Exception If there is a general error verifying the token and signature.
     */
    protected boolean verify(String token, String signatureStr) throws Exception {
        // Returns false when the signature does not match the token. Exceptions from decoding,
        // from the provider or from loading the certificate propagate to the caller.
        log.debug("verify token, signature");
        String algorithm = "SHA1withRSA";
        String provider = "BC";
        byte[] signature = base64Decode(signatureStr);

        Signature sig = Signature.getInstance(algorithm, provider);
        PublicKey publicKey = getPublicKey();
        sig.initVerify(publicKey);
        sig.update(token.getBytes());

        return sig.verify(signature);
    }

    protected void verify(HttpServletRequest req, HttpServletResponse res, Connection conn)
            throws IOException {
        log.debug("verify req, res");

        // Writes "true" or "false" as plain text; exceptions become IOException, which service
        // answers with 500.
        String token = StringUtil.nvl(req.getParameter("token"));
        String signatureStr = StringUtil.nvl(req.getParameter("signature"));

        try {
            boolean verified = verify(token, signatureStr);
            res.setContentType("text/plain");

            PrintWriter out = res.getWriter();
            out.print(verified);
            return;
        } catch (Exception e) {
            throw new IOException("Error in verify: " + e.getMessage());
        }
    }

    protected void getPersonId(HttpServletRequest req, HttpServletResponse res,
            Connection conn) throws IOException {
        log.debug("getPersonId");
        // Redeems a single-use token. A good record returns its person id once and is rewritten as
        // expired, so a second call with the same token returns blank. A missing record gives an
        // empty map, blank status and a blank answer.
        String token = StringUtil.nvl(req.getParameter("token"));

        Map<String, String> map = getAuthEntry(token);
        if (map == null) {
            map = new HashMap<String, String>();
        }

        String status = StringUtil.nvl(map.get("status"));

        log.debug("stored status=" + status);

        String personId = StringUtil.nvl(map.get("person-id"));
        log.debug("personId=" + personId);

        if (!status.equals("good")) {
            log.debug("status is not good, setting personId to blank");
            personId = "";
        } else {
            map.put("status", "expired");
            log.debug("status is good, about to set status as expired so token cannot be reused.");
            // storeAuthEntry names the file by the record's own token field, so this rewrite
            // replaces the file that was just read.
            storeAuthEntry(map);
        }

        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        out.println(personId);

    }

    protected void returnFromAuthenticate(HttpServletRequest req, HttpServletResponse res,
            Connection conn) throws IOException {
        log.debug("returnFromAuthenticate");

        String callbackUrl = StringUtil.nvl(req.getParameter("callback-url"));
        log.debug("callbackUrl=" + callbackUrl);

        // The single-use token and its signature arrive from authenticate or submitLogin on the
        // sign-on server. Only the signature is checked here, against demo.cert.
        String token = StringUtil.nvl(req.getParameter("token"));
        String signature = StringUtil.nvl(req.getParameter("signature"));

        boolean credentialsValid = false;
        try {
            log.debug("about to verify token and signature if they're not blank");
            credentialsValid = !StringUtil.blank(token) && !StringUtil.blank(signature) &&
                  verify(token, signature);

        } catch (Exception e) {
            log.debug(e);
            throw new IOException(e.getMessage());
        }

        log.debug("SignedTokenService.returnFromAuthenticate, credentialsValid=" + credentialsValid);
        // Both the signature and the callback URL must pass. On success the token becomes this
        // site's cookie and the browser goes to the callback; otherwise the body is "invalid
        // token" with the default status.
        if (credentialsValid && isKnownCallback(singleSignHost, callbackUrl)) {
            String location = callbackUrl;
            log.debug("location=" + location);
            log.debug("SignedTokenSerivce.returnFromAuthenticate, about to add cookie");
            Cookie cookie = new Cookie(cookieName, token);
            cookie.setSecure(true);
            res.addCookie(cookie);
            res.setStatus(302);
            res.setHeader("Location", location);
            return;
        } else {
            PrintWriter out = res.getWriter();
            out.println("invalid token");
            return;
        }
    }

    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        log.debug("SignedTokenService.service");

        PrintWriter out = res.getWriter();

        // Plain HTTP requests get a text reply and never reach a handler or the database.
        if (!req.isSecure()) {
            out.println("need secure http");
            return;
        }

        Connection connection = null;
        try {

            connection = DBPool.getConnection();
            // A null connection is only logged, and handlers receive null.
            if (connection == null) {
                log.debug("connection is null");
            }

            String cmd = StringUtil.nvl(req.getParameter("cmd"));
            log.debug("cmd=" + cmd);

            if (cmd.equals("authenticate")) {
                authenticate(req, res, connection);
            } else if (cmd.equals("request-login")) {
                requestLogin(req, res, connection);
            } else if (cmd.equals("submit-login")) {
                submitLogin(req, res, connection);
            } else if (cmd.equals("logout")) {
                logout(req, res, connection);
            } else if (cmd.equals("logout-sso")) {
                logoutSSO(req, res, connection);
            }  else if (cmd.equals("verify")) {
                verify(req, res, connection);
            } else if (cmd.equals("get-person-id")) {
                getPersonId(req, res, connection);
            } else if (cmd.equals("return-from-authenticate")) {
                returnFromAuthenticate(req, res, connection);
            } else if (cmd.equals("credentials-valid")) {
                credentialsValid(req, res, connection);
            } else if (cmd.equals("store-parameters")) {
                storeParameters(req, res);
            } else if (cmd.matches("(view|view-all|clear)-failed-logins")
                    && !UserService.isMemberOf(connection, UserService.getSessionUser(req), "admin")) {
                out.println("permission denied.");
            } else if (cmd.equals("view-failed-logins")) {
                viewFailedLogins(req, res, connection);
            } else if (cmd.equals("view-all-failed-logins")) {
                viewAllFailedLogins(req, res, connection);
            } else if (cmd.equals("clear-failed-logins")) {
                clearFailedLogins(req, res, connection);
            } else {
                out.println("token service command not recognized.");
            }

        } catch (Exception e) {
            log.debug("Error in SignedTokenService", e);
            try {
                log.debug("will try to rollback connection");
                if (connection != null) {
                    connection.rollback();
                } else {
                    log.debug("conn is null, will not rollback.");
                }
            } catch (SQLException err) {
                log.debug("Error trying to rollback:" + err);
            }

            res.sendError(500);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                } else {
                    log.debug("conn is null, will not close.");
                }
            } catch (SQLException sqle) {
                // A failure to close the connection surfaces as IOException from service.
                throw new IOException(sqle.getMessage());
            }
        }
    }

    public static void main(String[] args) {

        // Runs only when the class is launched directly. It checks that copying a raw map into a
        // typed map keeps the String arrays readable, and that the ISO date format used for
        // date-created parses back.
        Map bmap = new HashMap();
        bmap.put("one", new String[]{"1"});
        bmap.put("two", new String[]{"2"});
        Map<String, String[]> gmap = new HashMap<String, String[]>(bmap);
        String[] oneAr = gmap.get("one");
        System.out.println("one=" + oneAr[0]);

        DateTime dt = new DateTime();
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
        String str = fmt.print(dt);
        System.out.println(str);

        DateTime pdt = fmt.parseDateTime(str);
        System.out.println(pdt);

    }

}
