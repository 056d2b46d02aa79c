/*
 * Runs a single sign-on token service as a servlet, choosing a handler from the "cmd" request
 * parameter and refusing any request that is not secure. Tokens come from RandomGUID, are signed
 * with SHA1withRSA using the private key in the "demo.key" property, and are checked against the
 * public key of the "demo.cert" certificate. Each auth entry (token, signature, person id, status,
 * site, creation date) is a file named after its token under userDir, which init sets up. A login
 * crosses two hosts: submitLogin posts the credentials to the sign-on host and redirects there
 * with a call id; that host asks the originating site's credentials-valid, issues a cookie token
 * and a single-use token, and redirects to return-from-authenticate, which verifies the signature
 * and redeems the single-use token through get-person-id. Three in-memory maps hold failed logins,
 * stored parameters and cached Person objects across requests.
 */
package com.telrevia.admin.web.user;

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
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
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
 * One servlet instance serves requests on many threads, so the three shared maps below are
 * ConcurrentHashMaps; their contents last only as long as this instance.
 */
public class SignedTokenServiceRemote  extends HttpServlet {
	
   	/**
   	 * credentialsValid checks the password while the failure list holds at most this many entries.
   	 * With 5, the checks run at sizes 0 through 5, so six failed lookups are made before later
   	 * attempts are refused without calling getPerson.
   	 */
   	private int MAX_ALLOWED_LOGIN_FAILURES=5;
	/**
	 * Stays null when "auth.persistence_dir" is blank.
	 */
	private File persistenceDir;
	/**
	 * Holds one file per token. When userDir is null, new File(null, name) resolves the name
	 * against the working directory.
	 */
	private File userDir;
	/**
	 * Name of the cookie that carries the long-lived token. submitLogin sets it on the sign-on
	 * host and returnFromAuthenticate sets it on the calling site.
	 */
	protected String cookieName = "demo_session";
	private String singleSignHost = "";
	/**
	 * Keyed by username. Each list holds the times of failed checks since the last success or
	 * clear. Blank usernames get an entry too, because parameters are passed through nvl.
	 */
	private Map<String, List<Date>> failedLogins = new ConcurrentHashMap();  
	/**
	 * Keyed by the id that storeParameters returns. submitLogin removes the entry, so each call id
	 * can be redeemed once.
	 */
	private	Map<String, Map<String, String[]>> storedParams = new ConcurrentHashMap();
	/**
	 * Keyed by person id. credentialsValid fills it after a successful check, and
	 * returnFromAuthenticate reads it on the same instance to find the session user.
	 */
	private	Map<String, Person> personDetailMap = new ConcurrentHashMap();

    private static Logger log=Log.getLogger(SignedTokenService.class);

    public void init(ServletConfig config) {

    		// Registers the BouncyCastle provider, because sign and verify ask for provider "BC"
    		// and PEMReader parses the key and certificate.
    		Security.addProvider(new BouncyCastleProvider());

    		singleSignHost = Env.symbolicSubstitution(config.getInitParameter("auth.sso_host"));
    		log.debug("singleSignHost=" + singleSignHost);

			String persistenceDirName = config.getInitParameter("auth.persistence_dir");
			persistenceDirName = Env.symbolicSubstitution(persistenceDirName);
			log.debug("persistenceDirName=" + persistenceDirName);
			// Both directories are created on demand with mkdirs. Its return value is not checked,
			// so a directory that cannot be created only shows up later as an IOException in
			// storeAuthEntry.
			if (!StringUtil.blank(persistenceDirName)) {
				// use persistence_dir to store auth entries.
				persistenceDir = new File(persistenceDirName);
				if (!persistenceDir.exists()) {  
					persistenceDir.mkdirs();
				}
				// Auth entries live in the "user_auth" subfolder, apart from anything else in the
				// persistence directory.
				userDir = new File(persistenceDir, "user_auth");
				if (!userDir.exists()) {    	
					userDir.mkdirs();
				}
			}
			else {
				log.debug("auth.persistence_dir is not defined");
			}
    }
    
    protected String getToken() {
    		// Each call returns a fresh value. It serves as the auth-entry file name, as the
    		// storedParams key and as the message that gets signed.
    		RandomGUID guid = new RandomGUID(false);
    		return guid.toString();
    }
    
	/**
	 * The PEM text is parsed again on every call, so a changed "demo.key" property takes effect on
	 * the next signature. The parsed object is cast to KeyPair. If the PEM holds some other object
	 * the cast throws ClassCastException, and if nothing is parsed the getPrivate call throws
	 * NullPointerException.
	 */
	protected PrivateKey getPrivateKey() throws Exception {
		log.debug("sts.getPrivateKey");
		String privKeyPEM = Env.getProperty("demo.key");
		if (StringUtil.blank(privKeyPEM)) {
			String msg = "private key demo.key is blank";
			log.debug(msg);
			throw new Exception(msg);
		}
		log.debug("about to new StringReader(privKeyPEM)");
		StringReader reader = new StringReader(privKeyPEM);

		// The PasswordFinder supplies the passphrase when the PEM block is encrypted. It returns a
		// fixed value.
		PEMReader pemReader = new PEMReader(reader, new PasswordFinder() {
            @Override
            public char[] getPassword() {
            		SignedTokenServiceRemote.log.debug("getPassword");
                return "key-password-placeholder".toCharArray();
            }
        });
		// readObject returns one object per call. Only the first PEM block in the property is
		// used.
		Object obj = pemReader.readObject();
		if (obj != null) {
			log.debug(obj.getClass().getName());
		}
		else {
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
	 * The certificate is read from the "demo.cert" property on every verify call, and only its
	 * public key is returned. If the PEM does not hold an X509Certificate, the cast fails. If
	 * nothing is parsed, the getSubjectX500Principal call throws NullPointerException.
	 */
	protected PublicKey getPublicKey() throws Exception {
		String cert = Env.getProperty("demo.cert");
		if (StringUtil.blank(cert)) {
			String msg = "demo.cert certificate is empty";
			log.debug(msg);
			throw new Exception(msg);
		}

		StringReader strReader = new StringReader(cert);
		PEMReader pemReader = new PEMReader(strReader);
		X509Certificate cer = (X509Certificate) pemReader.readObject();
		strReader.close();
		log.debug(cer.getSubjectX500Principal());

		return cer.getPublicKey();
	}
	
	/**
	 * Each step, from getting the Signature instance through initSign and update, is wrapped so
	 * that the failing step is logged before the exception is rethrown. An exception inside
	 * sig.sign() is only logged, and it comes out as the "signature is null" exception below.
	 */
	protected byte[] sign(String message) throws Exception {

		log.debug("about to Signature.getInstance");   

		String algorithm = "SHA1withRSA";
		log.debug("algorithm=" + algorithm);
		String provider = "BC";
		log.debug("provider=" + provider);
				      
		Signature sig=null;

		try { // Get instance of Signature object.
			sig = Signature.getInstance(algorithm, provider);
		}
		catch (Exception e) {
			log.debug("Error getting instance of algorithm: " + e, e);
			throw new Exception(e);
		}

		if (sig == null) {
			String msg = "Signature is null";
			log.debug(msg);
			throw new Exception(msg);
		}
 
		log.debug("about to getPrivateKey()");   

		PrivateKey pk=null;
  
		try {
			pk = getPrivateKey();
		}
		catch (Exception e) {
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
		}
		catch (Exception e) {
			log.debug("Error at sig.initSign(pk): " + e, e);
			throw new Exception(e);
		}
      
      log.debug("about to sig.update");   

      try {
    	  	// getBytes() uses the platform's default charset. verify hashes the token the same
    	  	// way, so the signing host and the verifying host must agree on that charset for any
    	  	// token that is not plain ASCII.
    	  	sig.update(message.getBytes());
      }
      catch (Exception e) {
			log.debug("Error at sig.update(): " + e, e);
			throw new Exception(e);
      }
		
      log.debug("about to sig.sign");   
      
      byte[] signature=null;
      try {
    	  	signature = sig.sign();
      }
      catch (Exception e) {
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
	 * Returns the Base64 text that is stored under "signature" and sent in redirect URLs. verify
	 * decodes it back to bytes.
	 */
	protected String getTokenSignature(String token) throws Exception {
		return base64Encode(sign(token));
	}

	public static String base64Encode(byte[] byteAr) {

		// Base64.encode returns ASCII bytes. new String decodes them with the default charset,
		// which maps ASCII bytes to the same characters.
		return new String(Base64.encode(byteAr));
	}

	public static byte[] base64Decode(String encodedString) throws IOException {
		return Base64.decode(encodedString);
	}
	
	
	/**
	 * The file name is the "token" value inside the map, so rewriting an entry read back from disk
	 * replaces that same file. A blank token stores nothing and gives no error. FileWriter
	 * truncates any existing file, and getPersonId depends on that when it marks a token expired.
	 */
	protected void storeAuthEntry(Map<String,String> map) throws IOException {
		
		String token = map.get("token");
		if (StringUtil.blank(token)) 	return;
		
		File file = new File(userDir, token);

		PrintWriter out = new PrintWriter(new FileWriter(file));
			
		// The serialized form must match what TokenParser reads back in getAuthEntry.
		new TokenSerializer().serialize(out, map);
		out.close();
	}
	
	/**
	 * A blank token returns null. A missing or unreadable file is only logged and returns an empty
	 * map, so callers must handle both null and a map without keys.
	 */
	protected Map<String,String> getAuthEntry(String token) throws IOException {		

		if (StringUtil.blank(token)) 	return null;

		// only the last path element, so a token cannot point outside userDir
		File file = new File(userDir, new File(token).getName());

		// If parsing throws, this empty map is what the method returns.
		Map<String,String> map = new HashMap<String,String>();
		try {
			map = new TokenParser().parse(file);
		} catch (IOException ioe) {
			log.debug(ioe);
		}

		return map;
	}
	
	/**
	 * A file that does not exist is ignored, and the result of delete is not checked. Logging out
	 * a token twice gives the same outcome as logging it out once.
	 */
	protected void deleteAuthEntry(String token) {
		if (StringUtil.blank(token)) 	return;

		// only the last path element, so a token cannot point outside userDir
		File file = new File(userDir, new File(token).getName());
		file.delete();
	}
	
    /**
     * The page is included, not forwarded, so the JSP output is written into this response after
     * the content type is set. The parameter error=1 chooses the error page, which submitLogin
     * requests after a failed check.
     */
    protected void requestLogin (
            HttpServletRequest req,
            HttpServletResponse res
    )
            throws IOException, ServletException
    {
            log.debug("requestLogin");

            String callbackUrl = StringUtil.nvl(req.getParameter("callback-url"));
            res.setContentType("text/html");

            String page=null;
            boolean incorrectLogin = StringUtil.nvl(req.getParameter("error")).equals("1");
            if (!incorrectLogin) {
            	page = "/login.jsp";
            }
            else {
            	page = "/login-error.jsp";
            }
            RequestDispatcher rd = req.getRequestDispatcher(page);
            rd.include(req, res);
    }     
    
    /**
     * Returns the first cookie with a matching name, or null when there is no match or the request
     * has no cookies.
     */
    protected Cookie getCookie(HttpServletRequest req, String name) {
    		
    		log.debug("getCookie");
    		
	    	Cookie[] cookies = req.getCookies(); 
	    	if (cookies == null) {
	    		log.debug("no cookies");
	    		return null;
	    	}
	    	for (int i=0; i<cookies.length; i++) {
	    		Cookie cookie = cookies[i];
	    		log.debug("cookie name=" + cookie.getName());
	    		if (cookie.getName().equals(name)) {
	    			return cookie;
	    		}
	    	}
	    	return null;	
    }
    

    /**
     * Handles a visit from a calling site. The long-lived token comes from the cookie, and its
     * signature comes from the stored auth entry, not from the request. If the pair verifies, the
     * browser is sent to the caller's return-from-authenticate with a new single-use token. If
     * not, it goes to the caller's request-login page. Either way the result is a 302 redirect.
     */
    protected void authenticate (
            HttpServletRequest req,
            HttpServletResponse res
    )
            throws IOException, SQLException
    {
            log.debug("SignedTokenServiceRemote.authenticate");
            
            Cookie cookie = getCookie(req, cookieName);

            String token = "";
            String signature = "";
            if (cookie != null) {
            		token = cookie.getValue();
            }
           	log.debug("token from cookie blank=" + StringUtil.blank(token));
           	
            // With no cookie the token is "", and getAuthEntry returns null, so the signature
            // stays blank.
            Map<String, String> map = getAuthEntry(token);
            if (map != null) {
		        signature = map.get("signature");
		}
	    String callbackUrl = StringUtil.nvl(req.getParameter("callback-url"));
	    log.debug("callbackUrl=" + callbackUrl);
	    
	    String mount = StringUtil.nvl(req.getParameter("mount"));
	    // Normalises the mount to a leading slash: "app" becomes "/app", "/app" is unchanged, and
	    // a blank mount stays "".
	    if (!StringUtil.blank(mount) && mount.indexOf("/") != 0) {
	    		mount = "/" + mount;
	    }
	    log.debug("mount=" + mount);
	    
	    String location = "";
            boolean credentialsValid=false;
            try {
            		log.debug("about to verify token and signature if they're not blank");
            		// The check short-circuits, so verify (and its certificate read) runs only
            		// when both token and signature are non-blank. A non-blank signature also
            		// proves that map is not null, which the valid branch depends on when it calls
            		// map.get.
            		credentialsValid = !StringUtil.blank(token) && !StringUtil.blank(signature) && verify(token, signature);            		            		
            }
            catch (Exception e) {
            		log.debug(e);
            		throw new IOException(e.getMessage());
            }
    		
            log.debug("credentialsValid=" + credentialsValid);
            String callingSite = "";
            
            if (!credentialsValid) {
		    String urlStr = callbackUrl;
		    Pattern httpPattern = Pattern.compile("(http|https)://([^/?&]+)");
		    Matcher m = httpPattern.matcher(urlStr);
		    // An absolute URL is built only when a scheme and host are found and isKnownHost
		    // accepts that host. Otherwise the relative "auth-service?..." resolves against the
		    // URL of the current request.
		    if (m.find() && SignedTokenService.isKnownHost(singleSignHost, m.group(2))) {
		            String matchedString = m.group(2);
		            callingSite = matchedString + mount;
		            location = "https://" + matchedString + mount + "/auth-service?cmd=request-login";
		    }
		    else {
		            location = "auth-service?cmd=request-login";
		    }
		    if (!StringUtil.blank(callbackUrl)) {
		    	// The single-argument URLEncoder.encode uses the platform default encoding. The
		    	// callback is added only when one was given.
		    	location = location + "&callback-url=" + URLEncoder.encode(callbackUrl);
		    }
            }
            else {
            	
            	String urlStr = callbackUrl;
		    Pattern httpPattern = Pattern.compile("(http|https)://([^/?&]+)");
		    Matcher m = httpPattern.matcher(urlStr);
		    if (m.find() && SignedTokenService.isKnownHost(singleSignHost, m.group(2))) {
		            String matchedString = m.group(2);
		            log.debug("matchedString=" + matchedString);
		            callingSite = matchedString + mount;
		            location = "https://" + matchedString + mount + "/auth-service?cmd=return-from-authenticate";
		    }
		    else {
		            location = "auth-service?cmd=return-from-authenticate";
		    }
		    
		    // In the valid branch the callback is added even when it is blank, which gives
		    // "callback-url=".
		    location = location + "&callback-url=" + URLEncoder.encode(callbackUrl);

            }
            
            log.debug("callingSite=" + callingSite);

    	    // Every location built above already contains "?", so "&" is the separator that gets
    	    // added.
    	    boolean locationHasQueryString = location.indexOf("?") > 0;
    	    if (locationHasQueryString)
		    location = location + "&";
    	    else
            	    location = location + "?";
            
            
            if (credentialsValid) {
            		log.debug("about to getToken");
            		// This is a second token, different from the cookie token. It is meant to be
            		// redeemed once through get-person-id by the calling site.
            		String singleUseToken = getToken();

            		String singleUseSignature = null;
            		try {
            			log.debug("about to getTokenSignature");
            			singleUseSignature = getTokenSignature(singleUseToken);
            		}
            		catch (Exception e) {
					throw new IOException("Error getting token signature: " + e.getMessage());
				}
            		
        	    	Map<String, String> oneTimeMap = new HashMap<String, String>();
        	    	
		        log.debug("about to put a map into userMap keyed on token");

		        // The person id is copied from the long-lived entry into the single-use entry, so
		        // redeeming the single-use token gives the same person.
		        String personId = StringUtil.nvl(map.get("person-id"));  // from long-lasting credentials.
		        log.debug("personId=" + personId);
		        log.debug("single use token blank=" + StringUtil.blank(singleUseToken));
		        log.debug("single use signature blank=" + StringUtil.blank(singleUseSignature));
		        
		    	oneTimeMap.put("person-id", personId);  
		    	oneTimeMap.put("signature", singleUseSignature);
		    	oneTimeMap.put("token", singleUseToken);
		    	oneTimeMap.put("status", "good");
		    	// callingSite is the matched host plus mount, for example "shop.example/app". It
		    	// is "" when the callback host was not accepted.
		    	oneTimeMap.put("site", StringUtil.nvl(callingSite)); // so we don't accept repeat requests from another site.
		    	
		        // The creation time is stored as ISO-8601 text with milliseconds and the time-zone
		        // offset.
		        DateTime dt = new DateTime();
		        DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
		        String dateStr = fmt.print(dt);
                oneTimeMap.put("date-created", dateStr);

		    	log.debug("about to storeAuthEntry");
		    	// The entry is written before the redirect goes out, so it already exists when the
		    	// calling site calls get-person-id.
		    	storeAuthEntry(oneTimeMap);
                        if (singleUseToken==null) {
			    	log.debug("singleUseToken is null");
                        }
                        if (singleUseSignature==null) {
			    	log.debug("singleUseSignatore is null");
                        }
			    	log.debug("about to set location using single use token and signature");
                        // URL-encoding matters here because Base64 signatures can contain "+", "/"
                        // and "=".
                        location = location + "&token=" + URLEncoder.encode(singleUseToken) + "&signature=" + URLEncoder.encode(singleUseSignature);
            }     		

            log.debug("location=" + location);
            
            res.setStatus(302);
            res.setHeader("Location", location);
    }
    

    /**
     * Prints the recorded failure times for one username, then empties that list in place. Because
     * the list is the one held in failedLogins, the lockout count for that user drops to zero. For
     * an unknown username a temporary list is cleared and the map is not changed.
     */
    protected void clearFailedLogins (
            HttpServletRequest req,
            HttpServletResponse res
    )
            throws IOException, SQLException
    {
            log.debug("clearFailedLogins");
	    res.setContentType("text/html");
	    
	    String username = StringUtil.nvl(req.getParameter("username"));

	    List<Date> attempts = failedLogins.get(username);
	    if (attempts == null) {
	    		attempts=new ArrayList<Date>();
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
    

    /**
     * Lists every username that has an entry, with its failure count and times. Each name links to
     * clear-failed-logins under the "mount" property. Usernames are URL-encoded inside the link
     * and HTML-escaped in the visible text, because they come straight from request parameters.
     */
    protected void viewAllFailedLogins (
            HttpServletRequest req,
            HttpServletResponse res
    )
            throws IOException, SQLException
    {
            log.debug("viewAllFailedLogins");
	    res.setContentType("text/html");

	    PrintWriter out = res.getWriter();
	    out.println("<html>");
	    out.println("<body>");
	    if (failedLogins == null || failedLogins.size() == 0) {
		    out.println("no failed logins");
	    }
	    else {
	    
		    out.println("<table>");
		    Iterator iter = failedLogins.entrySet().iterator();
		    while (iter.hasNext()) {
		    		out.println("<tr>");
		    		Map.Entry entry = (Map.Entry) iter.next();
		    		String username = (String) entry.getKey();
		    		out.print("<td>"); 
		    		// Every request to credentialsValid creates an entry, even a successful one,
		    		// so rows with a count of 0 are expected here.
		    		out.print("<a href='" + Env.getProperty("mount") + "/auth-service?cmd=clear-failed-logins&username=");
		    		out.print(URLEncoder.encode(username));
		    		out.print("'>");
		    		out.print(escapeHtml(username));
		    		out.print("</a>");
		    		out.print("</td>");
				
				List<Date> attempts = (List<Date>)entry.getValue();
				if (attempts == null) {
			    		attempts=new ArrayList<Date>();
			    }
				
				out.print("<td>"); 
			    	out.print(attempts.size());
			    	out.print("</td>");

				out.print("<td>"); 
			    for (Date date : attempts) {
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

    // Escapes characters that have a special meaning in html text.
    private static String escapeHtml(String str) {
    		// Escapes the five characters with markup meaning, for example "a<b&'c" becomes
    		// "a&lt;b&amp;&#39;c". Every other character is copied unchanged.
    		StringBuilder buf = new StringBuilder();
    		for (int i=0; i<str.length(); i++) {
    			char c = str.charAt(i);
    			if (c == '<') {
    				buf.append("&lt;");
    			}
    			else if (c == '>') {
    				buf.append("&gt;");
    			}
    			else if (c == '&') {
    				buf.append("&amp;");
    			}
    			else if (c == '"') {
    				buf.append("&quot;");
    			}
    			else if (c == '\'') {
    				buf.append("&#39;");
    			}
    			else {
    				buf.append(c);
    			}
    		}
    		return buf.toString();
    }
    

    /**
     * Read-only form of clearFailedLogins. An unknown username shows a count of 0 and leaves
     * failedLogins unchanged.
     */
    protected void viewFailedLogins (
            HttpServletRequest req,
            HttpServletResponse res
    )
            throws IOException, SQLException
    {
            log.debug("viewFailedLogins");
	    res.setContentType("text/html");
	    
	    String username = StringUtil.nvl(req.getParameter("username"));

	    List<Date> attempts = failedLogins.get(username);
	    if (attempts == null) {
	    		attempts=new ArrayList<Date>();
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
	 * 
	 * @param
	 * 	username	login id
	 * 	password	password
	 * 
	 * @return the Person from the uploader client, or null if the lookup fails.
	 * 
	 */
	protected Person getPerson(String username, String password) {

		// Any exception, whether from the class lookup, reflection or the invoked login and
		// getUserIdentity, is logged and leads to a null return. Callers treat null as "no such
		// person".
		Person person = null;
		try {
			String ssoUrl =  "https://" + singleSignHost;
			log.debug("ssoUrl=" + ssoUrl);
			Class clazz = Class.forName("com.telrevia.pod.client.PodUploaderImplementation"); 
			Class[] constrAr = new Class[1];
			constrAr[0] = String.class;

			Object[] initArgs = new Object[1];
			initArgs[0] = ssoUrl;

			log.debug("about to getConstructor");
			Constructor constr = clazz.getConstructor(constrAr);
			Object obj = constr.newInstance(initArgs);

			Class[] loginClassAr = new Class[2];
			loginClassAr[0] = String.class;
			loginClassAr[1] = String.class;
			
			// getDeclaredMethod finds only methods declared directly on that class, not inherited
			// ones. login must run before getUserIdentity on the same instance.
			Method loginMethod = clazz.getDeclaredMethod("login", loginClassAr);
			Object[] loginArgs = new Object[2];
			loginArgs[0] = username;
			loginArgs[1] = password;
			log.debug("about to loginMethod.invoke");
			loginMethod.invoke(obj, loginArgs);
	
			
			Method userMethod = clazz.getDeclaredMethod("getUserIdentity");
			log.debug("about to userMethod.invoke");
			person = (Person) userMethod.invoke(obj);
		}
		catch (Exception e) {
			log.debug("Error calling PodUploader: " + e, e);
		}
		return person;
	}
	
    /**
     * Answers the credentials-valid command that submitLogin on the sign-on host posts to this
     * site. The response body is the person id, or an empty line when the check fails or the user
     * is locked out.
     */
    protected void credentialsValid (
            HttpServletRequest req,
            HttpServletResponse res
    )
            throws IOException, SQLException
    {
            log.debug("SignedTokenServiceRemote.credentialsValid");

            String username = StringUtil.nvl(req.getParameter("username"));
            String password = StringUtil.nvl(req.getParameter("password"));
            log.debug("username=" + username);

            // The list is put into the map on first sight, so later failures added to it are
            // counted by the other failed-login commands too.
            List<Date> attempts = failedLogins.get(username);
            if (attempts == null) {
            	attempts=new ArrayList<Date>();
            	failedLogins.put(username, attempts);
            }

            String personId="";
            // Once the list holds more than the maximum, no check is made and the response is
            // blank until an admin clears the list or a success resets it.
            if (attempts.size()<=MAX_ALLOWED_LOGIN_FAILURES) {
            
                    log.debug("about to getPerson(username, password)");
            		Person person = getPerson(username, password);
            		if (person == null) {
            			log.debug("person returned from getPerson is null, creating a new Person");
            			// Substituting an empty Person sends a failed lookup down the
            			// blank-person-id path below, where it is counted as a failure.
            			person = new Person();
            		}
            		
            		personId = StringUtil.nvl(person.getPersonId());

					if (StringUtil.blank(personId)) {
					log.debug("personId is blank");
                        
						attempts.add(new Date());
						if (attempts.size()>MAX_ALLOWED_LOGIN_FAILURES) {
							// see if we should suspend account.
							Person dbPerson = person;
							if (dbPerson != null && !StringUtil.blank(dbPerson.getPersonId())) {
								boolean approvedAccount = true;

								if (approvedAccount) {
			                        Trace trace = new Trace();
			                        trace.setDate(new Date());
			                        
			                        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
									String dateStr = sdf.format(new Date());
			                        //set the note to include today's date
			                        String adminNote = dateStr + " Automatic suspension. Number of failed logins exceeded " + MAX_ALLOWED_LOGIN_FAILURES;
			                        log.debug("about to user.pm.setAccountStatus to SUSPEND");
			                        attempts.clear();
								}
							}
						}
					}
					else {
						// A successful check clears the failure history and caches the Person so
						// returnFromAuthenticate can put it into the session.
						attempts.clear();
						log.debug("putting person_id=" + person.getPersonId() + " into personDetailMap");
						personDetailMap.put(person.getPersonId(), person);
					}
            }
            
            log.debug("personId=" + personId);
            PrintWriter out = res.getWriter();
            // println adds a line break. callServicePost joins the lines and trims the result, so
            // the caller receives just the id.
            out.println(personId);
    }
    

    /**
     * Appends the parameters as a query string, for example {cmd=x} gives url + "?cmd=x", and
     * reads the reply over HTTPS. The SSLContext is built with default key and trust managers. The
     * URL must be https, because the HttpsURLConnection cast is not caught here. Network and SSL
     * errors are logged, and the method then returns "".
     */
    protected String callServiceGet (String url, Map paramMap) {

        log.debug("callServiceGet");
        
        if (paramMap == null) {
        		paramMap = new HashMap<String, String>();
        }

    		String response=null;

    		try {                              

    			log.debug("about to SSLContext.getInstance");
    			SSLContext sc = SSLContext.getInstance("SSL");
    			log.debug("about to SecureRandom");
    			sc.init(null, null, new SecureRandom());
    			log.debug("about to getSocketFactory");
    			SSLSocketFactory sslFactory = sc.getSocketFactory();
    			
    			StringBuffer uBuf = new StringBuffer();
    			uBuf.append(url);
    			boolean first=true;
    			Iterator iter = paramMap.entrySet().iterator();
    			while (iter.hasNext()) {
    				Map.Entry entry = (Map.Entry) iter.next();
    				String name = (String) entry.getKey();
    				String value = (String) entry.getValue();
    				if (first) {
    					uBuf.append("?");
    					first=false;
    				}
    				else {
    					uBuf.append("&");
    				}
    				uBuf.append(name);
    				uBuf.append("=");
    				uBuf.append(URLEncoder.encode(value));
    			}
    			String urlStr = uBuf.toString();
    			
    			log.debug("url=" + urlStr);
    			
    			URLConnection urlCon = new URL(urlStr).openConnection();
    			
    			((HttpsURLConnection) urlCon).setRequestMethod("GET");
    			((HttpsURLConnection) urlCon).setSSLSocketFactory(sslFactory);
    			urlCon.setDoOutput(true);
    			urlCon.setUseCaches (false);
    			urlCon.setAllowUserInteraction (false);

    			log.debug("about to new HttpResponseReader");
    			BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
    			boolean errorResponse=false;
    			StringBuffer responseBuf=new StringBuffer();
    			// Reply lines are joined with no separator, and reading stops at the first line
    			// that starts with "Error: ". That line and everything after it are dropped. For
    			// example "12\n34" gives "1234", and "ok\nError: x\nmore" gives "ok".
    			while (!errorResponse&&(response = in.readLine ()) != null) {
    				if (response.indexOf("Error: ") == 0) {
    					errorResponse=true;
    					continue;
    				}
    				responseBuf.append(response);
    			}

    			in.close ();
    			response = responseBuf.toString();

    		} catch (MalformedURLException e) {
    			log.debug(e);
    		}  catch (IOException ioe) {
    			log.debug(ioe);
    		} catch (NoSuchAlgorithmException nsa) {
    			log.debug(nsa);
    		} catch (KeyManagementException kme) {
    			log.debug(kme);
    		}
    	
    		log.debug("callservice response=:" + response + ":");
    		// A null response, left when reading never started, becomes "". The trim removes the
    		// line break that println-style replies add.
    		response = StringUtil.nvl(response).trim();
    		return response;
    }

    /**
     * Works like callServiceGet, but the parameters go in the request body as name=value pairs
     * joined by "&". Their order follows HashMap iteration. This method also catches every other
     * Exception, so a null URL or an http URL returns "" instead of throwing.
     */
    protected String callServicePost (String url, Map paramMap) {

        log.debug("callServicePost");
        
        if (paramMap == null) {
        		paramMap = new HashMap<String, String>();
        }

    		String response=null;

    		try {                              

    			log.debug("about to SSLContext.getInstance");
    			SSLContext sc = SSLContext.getInstance("SSL");
    			log.debug("about to SecureRandom");
    			sc.init(null, null, new SecureRandom());
    			
    			log.debug("about to getSocketFactory");
    			SSLSocketFactory sslFactory = sc.getSocketFactory();
    			
    			StringBuffer uBuf = new StringBuffer();
    			uBuf.append(url);
    			
    			String urlStr = uBuf.toString();
    			
    			log.debug("url=" + urlStr);
    			
    			log.debug("about to new URL().openConnection");
    			URLConnection urlCon = new URL(urlStr).openConnection();
    			log.debug("did openConnection");
    			
    			((HttpsURLConnection) urlCon).setRequestMethod("POST");
    			((HttpsURLConnection) urlCon).setSSLSocketFactory(sslFactory);
    			urlCon.setDoOutput(true);
    			urlCon.setDoInput(true);
    			urlCon.setUseCaches (false);
    			urlCon.setAllowUserInteraction (false);
    			
    			log.debug("about to urlCon.getOutputStream");
    			PrintWriter out = new PrintWriter (new OutputStreamWriter (urlCon.getOutputStream ()));
    			
    			boolean first=true;
    			Iterator iter = paramMap.entrySet().iterator();
    			while (iter.hasNext()) {
    				Map.Entry entry = (Map.Entry) iter.next();
    				String name = (String) entry.getKey();
    				String value = (String) entry.getValue();
    				if (first) {
    					first=false;
    				}
    				else {
    					out.print("&");
    				}
    				out.print(name);
    				out.print("=");
    				out.print(URLEncoder.encode(value));
    			}
    			// The body must be closed before getInputStream, which sends the request and waits
    			// for the reply.
    			out.close();
    			
    			log.debug("about to new HttpResponseReader");
    			BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
    			boolean errorResponse=false;
    			StringBuffer responseBuf=new StringBuffer();
    			while (!errorResponse&&(response = in.readLine ()) != null) {
    				if (response.indexOf("Error: ") == 0) {
    					errorResponse=true;
    					continue;
    				}
    				responseBuf.append(response);
    			}

    			in.close ();
    			response = responseBuf.toString();

    		} catch (MalformedURLException e) {
    			log.debug(e);
    		}  catch (IOException ioe) {
    			log.debug(ioe);
    		} catch (NoSuchAlgorithmException nsa) {
    			log.debug(nsa);
    		} catch (KeyManagementException kme) {
    			log.debug(kme);
    		}  catch (Exception e) {
    			log.debug(e);
    		}
    	
    		log.debug("callservice response=:" + response + ":");
    		response = StringUtil.nvl(response).trim();
    		return response;
    }

	/**
	 * Runs on the sign-on host. It saves the caller's parameters, which include the username and
	 * password, under a new id and writes that id as the response. submitLogin later uses the id
	 * as "call-id".
	 */
	protected void storeParameters(HttpServletRequest req, HttpServletResponse res) throws IOException {
		log.debug("SignedTokenServiceRemote.storeParameters");
		
        // The client certificate attribute is only logged. It has no effect on whether the
        // parameters are stored.
        Object obj = req.getAttribute("javax.servlet.request.X509Certificate");

        if (obj == null) {
        		log.debug("no client certificate");
        }
        else {
        		log.debug("client cert=" + obj);
        }

		// The container's parameter map is copied, because a request object is only valid during
		// its own service call and this entry outlives it.
		Map<String,String[]> map = new HashMap(req.getParameterMap());
		
		String id = getToken();

		storedParams.put(id, map);

    	PrintWriter out = res.getWriter();
	    log.debug("about to return id for stored parameters");
    	out.println(id);
	}
    
    	/**
    	 * Removes token entry on the server.
    	 * 
    	 * @param req
    	 * @param res
    	 * @throws IOException
    	 * @throws SQLException
    	 */
    	protected void logoutSSO(HttpServletRequest req, HttpServletResponse res) throws IOException, SQLException {
    		// Deletes the entry for the token parameter. It always answers "ok", even for a blank
    		// or unknown token, and logout does not examine the answer in any case.
    		log.debug("SignTokenService.logoutSSO");
    		
    		String token = StringUtil.nvl(req.getParameter("token"));
    		log.debug("token blank=" + StringUtil.blank(token));
    		
            log.debug("about to deleteAuthEntry");
    		deleteAuthEntry(token);
            log.debug("did deleteAuthEntry");
    		PrintWriter out = res.getWriter();
    		out.println("ok");
    	}
    
    	/**
    	 * Logs out on this host and then on the sign-on host. It deletes the cookie token's entry,
    	 * returns every received cookie with max age 0, invalidates the session, posts logout-sso
    	 * for the same token, and redirects to "/Nav/".
    	 */
    	protected void logout(HttpServletRequest req, HttpServletResponse res) throws IOException, SQLException {
    		log.debug("SignTokenService.logout");
    		    		
    		Cookie cookie = getCookie(req, cookieName);

    		String token = "";
    		if (cookie != null) {
    			token = cookie.getValue();
    		}
    		log.debug("token blank=" + StringUtil.blank(token));
            	log.debug("about to deleteAuthEntry");
    			deleteAuthEntry(token);
            	log.debug("did deleteAuthEntry");

    	    	Cookie[] cookies = req.getCookies();
    	        if (cookies != null) {
    	        	for (int i=0; i<cookies.length; i++) {
    	        		// Returning a cookie with max age 0 asks the browser to delete it. The
    	        		// copies come from the request, which carries no path or domain, so the
    	        		// browser matches them by name on the default path.
    	        		cookies[i].setMaxAge(0);
    	        		res.addCookie(cookies[i]);
    	        	}
    	        }
    		// getSession() creates a session if none exists, so invalidate always has a session to
    		// act on.
    		req.getSession().invalidate();

    		Map paramMap = new HashMap();
			paramMap.put("cmd", "logout-sso");
			paramMap.put("token", token);
			
    		String url = "https://" + singleSignHost + "/auth-service";
            log.debug("about to callServicePost with cmd=store-parameters");
    		String response = callServicePost(url, paramMap);
            log.debug("returned from callServicePost");
    		log.debug("response=" + response);
    		
    		res.setStatus(302);
    		String location = "";
    		location = "/Nav/";
    		log.debug("about to redirect to : " + location);
    		res.setHeader("Location", location);
    	}
    	
        
        /**
         * Fills a Trace from the caller's remote host and address, the session id (getSession
         * creates a session if needed) and the current time.
         */
        protected Trace getTrace(HttpServletRequest req) throws SQLException {
        	
        		log.debug("getTrace");
            Trace trace= new Trace();
            trace.setHostName(req.getRemoteHost());
            trace.setHostAddr(req.getRemoteAddr());
        	trace.setSessionId(req.getSession().getId());
            trace.setDate(new Date());
            return trace;
        }


	/*
	 * Request parameters:
	 *   j_username	string	login name
	 *   j_password	string	password
	 *   mount	string	mount point path placed before "/auth-service".
	 *   callback-url	string	The url to redirect to once user is authenticated.
	 *   call-id	string	id of the parameters stored on the single sign-on host.
	 */
    	protected void submitLogin(HttpServletRequest req, HttpServletResponse res) throws IOException, SQLException {
    		// Runs twice in one login, once on each host. Without a call id it runs on the site
    		// where the form was posted and hands the credentials to the sign-on host. With a call
    		// id it runs on the sign-on host, checks the credentials with the originating site and
    		// issues the tokens.
    		log.debug("SignedTokenServiceRemote.submitLogin");

    		// The "j_" form names take priority, and the plain names are used only when they are
    		// blank.
    		String username = StringUtil.nvl(req.getParameter("j_username"));
    		String password = StringUtil.nvl(req.getParameter("j_password"));
    		if (StringUtil.blank(username)) {
    			// fall back to the plain parameter name.
    			username = StringUtil.nvl(req.getParameter("username"));
    		}
    		if (StringUtil.blank(password)) {
    			// fall back to the plain parameter name.
    			password = StringUtil.nvl(req.getParameter("password"));
    		}

    		
    		log.debug("username=" + username);
    		if (password.length() > 0) {
    		}

    	    String mount = StringUtil.nvl(req.getParameter("mount"));
    	    if (!StringUtil.blank(mount) && mount.indexOf("/") != 0) {
    	    		mount = "/" + mount;
    	    }
    	    log.debug("mount=" + mount);		
    	    
    	    String callbackUrl = StringUtil.nvl(req.getParameter("callback-url"));
    	    if (callbackUrl.indexOf("http") != 0) {
    	    	// relative callback, build full callback from this call.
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

    	    // get the call-id
    	    String callId = StringUtil.nvl(req.getParameter("call-id"));
    	    log.debug("callId=" + callId);
    	    
    	    Map paramMap;
    	    String url;
    	    // First pass: post the credentials to the sign-on host's store-parameters and redirect
    	    // the browser there with the returned id. If that post fails, the id is "" and the
    	    // redirect carries an empty call-id.
    	    if (StringUtil.blank(callId)) {
    	    		log.debug("callId is blank, will redirect");
    	    		paramMap = new HashMap();
				paramMap.put("cmd", "store-parameters");
				
				paramMap.put("username", username);
				paramMap.put("password", password);
				paramMap.put("callback-url", callbackUrl);
				
	    		url = "https://" + singleSignHost + "/auth-service";
    	    		
	            log.debug("about to callServicePost with cmd=store-parameters");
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
    	    // Second pass: remove makes the call id single use. An unknown or already used id ends
    	    // the request with an empty response and no redirect.
    	    Map<String, String[]> params =  (Map) storedParams.remove(callId);
    	    if (params == null) {
    	    		log.debug("no stored params for callId=" + callId + ", returning.");
    	    		return;
    	    }
    	    String[] strAr = params.get("username");
    	    // Only parameters with exactly one value override what this request supplied.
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
    		// The originating host comes from the stored callback URL. If it is not found or not
    		// accepted by isKnownHost, loginCheckUrl stays null, the post below returns "", and
    		// the login is treated as failed.
    		if (m.find() && SignedTokenService.isKnownHost(singleSignHost, m.group(2))) {
    		    String matchedString = m.group(2);
        		log.debug("matchedString=" + matchedString);
        		originatingHost = matchedString;
    		    loginCheckUrl = "https://" + matchedString  + mount + "/auth-service";
    		}
    	    
    		paramMap = new HashMap();
			paramMap.put("cmd", "credentials-valid");
			paramMap.put("username", username);
			paramMap.put("password", password);
			String personId="";
    		log.debug("about to callService with cmd=credentials-valid with url=" + loginCheckUrl);
			// The originating site answers with its credentialsValid handler, so its own failure
			// counter and person cache apply. A non-blank answer counts as valid credentials.
			personId = callServicePost(loginCheckUrl, paramMap);

			boolean credentialsValid = !StringUtil.blank(personId);
    		
			log.debug("credentialsValid=" + credentialsValid);
    		String token = "";
    		String signature = "";
			// The long-lived token is stored on this host and becomes the cookie that authenticate
			// later reads to skip the login form.
			if (credentialsValid) {
				
			    log.debug("about to getToken");
			    token = getToken();
	
			    try {
			    		log.debug("about to getTokenSignature");
			    		signature = getTokenSignature(token);
			    }
			    catch (Exception e) {
					throw new IOException("Error getting token signature: " + e.getMessage());
				}
	
			    Map<String, String> map = new HashMap<String, String>();
	
			    log.debug("about to put a map into userMap keyed on token");
	
			    log.debug("personId=" + personId);
			    log.debug("token blank=" + StringUtil.blank(token));
			    log.debug("signature blank=" + StringUtil.blank(signature));
	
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
			    storedParams.remove(callId);
			}
			
		    String location = "";
			if (credentialsValid) {

				// Recorded as the "site" of the single-use entry, for example "shop.example" +
				// "/app".
				String callingSite = originatingHost + mount;
				log.debug("callingSite=" + callingSite);
				
				location = "https://" + originatingHost + mount + "/auth-service?cmd=return-from-authenticate";
				
    			// The location always contains "?" at this point, so "&" is added and
    			// "callback-url=" follows directly.
    			boolean locationHasQueryString = location.indexOf("?") > 0;
			    if (locationHasQueryString) {
			    	location = location + "&";
			    }
			    else {
		            	location = location + "?";
			    }
		
			    log.debug("about to getToken");
			    String singleUseToken = getToken();
	
			    String singleUseSignature = null;
			    try {
			    		log.debug("about to getTokenSignature");
			    		singleUseSignature = getTokenSignature(singleUseToken);
			    }
			    catch (Exception e) {
					throw new IOException("Error getting token signature: " + e.getMessage());
				}
	
			    Map<String, String> oneTimeMap = new HashMap<String, String>();
	
			    log.debug("about to put a map into userMap keyed on token");
	
			    log.debug("personId=" + personId);
			    log.debug("single use token blank=" + StringUtil.blank(singleUseToken));
			    log.debug("single use signature blank=" + StringUtil.blank(singleUseSignature));
	
	
			    oneTimeMap.put("person-id", personId);  
			    oneTimeMap.put("signature", singleUseSignature);
			    oneTimeMap.put("token", singleUseToken);
			    oneTimeMap.put("status", "good");
			    oneTimeMap.put("site", StringUtil.nvl(callingSite)); // so we don't accept repeat requests from another site.
	
			    DateTime dt = new DateTime();
			    DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
			    String dateStr = fmt.print(dt);
			    oneTimeMap.put("date-created", dateStr);
	
			    log.debug("about to storeAuthEntry");
			    // The single-use entry must exist before the browser reaches
			    // return-from-authenticate, because that handler redeems it at once through
			    // checkToken.
			    storeAuthEntry(oneTimeMap);
			    	
			    location = location + "callback-url=" + URLEncoder.encode(callbackUrl);
			    location = location + "&token=" + URLEncoder.encode(singleUseToken) + "&signature=" + URLEncoder.encode(singleUseSignature);

				// Add cookie to browser so it can recognize user next time.
			    Cookie cookie = new Cookie(cookieName, token);
			    cookie.setSecure(true);
		    	    	
			    log.debug("about to add cookie representing token");
			    res.addCookie(cookie);
			    
				
			    log.debug("about to getPerson");
				// The local getPerson result becomes this host's session user. It is looked up
				// separately from the originating site's check and can be null.
				Person person = getPerson(username, password);
				if (person == null) {
					log.debug("getPerson returned null person");
				}
				else {
					log.debug("getPerson returned person with personId=" + person.getPersonId());
				}
				
				HttpSession session = req.getSession(true);
				log.debug("SignedTokenServiceRemote.submitLogin about to session.setAttribute(user) for person=" + personId);
				log.debug("for session id=" + req.getSession().getId());
	    	    	session.setAttribute("user", person);
	    	    	session.setAttribute("submitted-login-locally", "1");
				
	    	    	if (person != null && !Util.blank(person.getPersonId())) {
	    	    	}
			}
			else {

				location = (StringUtil.blank(originatingHost) ? "" : "https://" + originatingHost  + mount + "/")
					+ "auth-service?cmd=request-login&error=1";

    			boolean locationHasQueryString = location.indexOf("?") > 0;
			    if (locationHasQueryString) {
			    	location = location + "&";
			    }
			    else {
		            	location = location + "?";
			    }
			    
			    location = location + "callback-url=" + URLEncoder.encode(callbackUrl);

			}
    		
    		log.debug("about to redirect to location=" + location);
    		res.setStatus(302);
    		res.setHeader("Location", location);
    	}


	/**
	 * Returns false when the signature does not match. It throws when the Base64 is malformed, the
	 * certificate cannot be read or the provider is missing. The token bytes are taken with the
	 * default charset, the same way sign takes them.
	 */
	protected boolean verify(String token, String signatureStr) throws Exception {
      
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
    

	/**
	 * Writes "true" or "false" as plain text. Any failure becomes an IOException, and service
	 * answers it with a 500.
	 */
	protected void verify(HttpServletRequest req, HttpServletResponse res) throws IOException {
      
		log.debug("verify req, res");
		String token = StringUtil.nvl(req.getParameter("token"));
		String signatureStr = StringUtil.nvl(req.getParameter("signature"));
		
		try {
			boolean verified = verify(token, signatureStr);

			res.setContentType("text/plain");
			PrintWriter out = res.getWriter();
			out.print(verified);
			return;
		}
		catch (Exception e) {
			throw new IOException("Error in verify: " + e.getMessage());
		}
		 	   
	}
    
    
	/**
	 * Redeems a single-use token. If the entry's status is "good", the person id is returned and
	 * the entry is rewritten with status "expired". A second call with the same token, an unknown
	 * token or a blank token writes an empty line.
	 */
	protected void getPersonId(HttpServletRequest req, HttpServletResponse res) throws IOException {
      
		log.debug("getPersonId");
		String token = StringUtil.nvl(req.getParameter("token"));

		Map<String, String> map = getAuthEntry(token);			
		if (map == null) {
		  	map = new HashMap<String, String>();
		}

		String status = StringUtil.nvl(map.get("status"));
		log.debug("stored status=" + status);
		String personId = StringUtil.nvl(map.get("person-id"));  // from long-lasting credentials.
		log.debug("personId=" + personId);

		if (!status.equals("good")) {
			log.debug("status is not good, setting personId to blank");
			personId="";
		}
		else {
			// The rewrite goes through storeAuthEntry, which finds the file by the "token" stored
			// inside the entry. The expired status therefore replaces the same file.
			map.put("status", "expired");
			log.debug("status is good, about to set status as expired so token cannot be reused.");
			storeAuthEntry(map);
		}

		res.setContentType("text/plain");
		PrintWriter out = res.getWriter();
		out.println(personId);
	}
    

	/**
	 * Asks the sign-on host's get-person-id for the person behind a single-use token, using the
	 * same line handling as callServicePost. Because that call marks the entry expired, each token
	 * can be resolved to an id only once. The trimmed reply is returned, and it is blank when the
	 * token is unknown or already used.
	 */
	protected String checkToken(String token) throws Exception {
      
		log.debug("checkToken");
		String response=null;

		try {                              

			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());

			SSLSocketFactory sslFactory = sc.getSocketFactory();
			StringBuffer uBuf = new StringBuffer();

			uBuf.append("https://");
			uBuf.append(singleSignHost);
			uBuf.append("/auth-service?cmd=get-person-id&token=");
			uBuf.append(URLEncoder.encode(token));

			String urlStr = uBuf.toString();
			URLConnection urlCon = new URL(urlStr).openConnection();

			((HttpsURLConnection) urlCon).setRequestMethod("GET");

			((HttpsURLConnection) urlCon).setSSLSocketFactory(sslFactory);
			urlCon.setDoOutput(true);
			urlCon.setUseCaches (false);
			urlCon.setAllowUserInteraction (false);

			BufferedReader in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
			boolean errorResponse=false;
			StringBuffer responseBuf=new StringBuffer();
			while (!errorResponse&&(response = in.readLine ()) != null) {
				if (response.indexOf("Error: ") == 0) {
					errorResponse=true;
					continue;
				}
				responseBuf.append(response);
			}

			in.close ();
			response = responseBuf.toString();

		} catch (MalformedURLException e) {/* ignore */
		}  catch (IOException ioe) { /* ignore */
		} catch (NoSuchAlgorithmException nsa) { /* ignore */
		} catch (KeyManagementException kme) { /* ignore */
		}

		response = response.trim();
		
		String personId = response;
		
		boolean validToken=false;
		if (!Util.blank(response)) {
			validToken=true;
		}
		else {
			validToken=false;
		}
		return personId;	    
	}

	/**
	 * Runs on the calling site after the sign-on host redirects back. The signature is checked
	 * locally with the certificate, and the callback must pass isKnownCallback. The token is then
	 * redeemed at the sign-on host, and the cached Person for the returned id becomes the session
	 * user. Otherwise the response is the text "invalid token".
	 */
	protected void returnFromAuthenticate(HttpServletRequest req, HttpServletResponse res) throws IOException {
		log.debug("returnFromAuthenticate");

	    String callbackUrl = StringUtil.nvl(req.getParameter("callback-url"));
	    log.debug("callbackUrl=" + callbackUrl);
	    
		String token = StringUtil.nvl(req.getParameter("token"));
		String signature = StringUtil.nvl(req.getParameter("signature"));
		
		log.debug("token blank=" + StringUtil.blank(token));
		log.debug("signature blank=" + StringUtil.blank(signature));
		
        boolean credentialsValid=false;
        try {
        		log.debug("about to verify token and signature if they're not blank");
        		// verify runs only when both values are non-blank. An exception from it becomes an
        		// IOException and then a 500 response.
        		credentialsValid = !StringUtil.blank(token) && !StringUtil.blank(signature) && verify(token, signature);
        }
        catch (Exception e) {
        		log.debug(e);
        		throw new IOException(e.getMessage());
        }
	    
		log.debug("SignedTokenServiceRemote.returnFromAuthenticate, credentialsValid=" + credentialsValid);
		
        if (credentialsValid && SignedTokenService.isKnownCallback(singleSignHost, callbackUrl)) {
        		try {
        			// also test against authentication server to make sure that isn't faked.
			    	String personId = checkToken(token);
			    	log.debug("personId returned from checkToken=" + personId);
			    	if (!StringUtil.blank(personId)) {
			    		// The cache is filled only by credentialsValid on this same servlet
			    		// instance, so after a restart the lookup returns null.
			    		Person person = personDetailMap.get(personId);
			    		if (person == null) {
					    log.debug("person returned from personDetailMap for personId=" + personId + " is null");
			    		}
					else if (StringUtil.blank(person.getPersonId())) {
					    log.debug("person returned from personDetailMap for personId=" + personId + " has blank personId");
					}
			    		
			    		if (person != null && StringUtil.blank(person.getPersonId())) {
			    		}
					log.debug("about to session.setAttribute(user, person)");
					log.debug("for session id=" + req.getSession().getId());
			    		// If person is null, setAttribute with a null value acts like
			    		// removeAttribute under the servlet API, which clears any earlier "user".
			    		req.getSession(true).setAttribute("user",  person);
			    	}
        		}
        		catch (Exception e) {
        			// A failure in checkToken is only logged. The cookie and redirect below still
        			// go out, and the session user is left unchanged.
        			log.debug("Error calling checkToken: " + e);
        		}
        		
        		String location = callbackUrl;
        		log.debug("redirect location=" + location);
        		
        		log.debug("SignedTokenServceRemote.returnFromAuthenticate, about to add cookie with token value, name=" + cookieName);
				// The cookie stores the single-use token on this site under cookieName.
				Cookie cookie = new Cookie(cookieName, token);
			    cookie.setSecure(true);
			    res.addCookie(cookie);
			    
	    	    res.setStatus(302);
	    	    res.setHeader("Location", location);
        }
        else {
        		PrintWriter out = res.getWriter();
        		out.println("invalid token");
        }
	}    


	/**
	 * Dispatches on "cmd". The writer is fetched before the secure check, and the handlers that
	 * call getWriter receive the same writer. Any exception from a handler is logged and answered
	 * with a 500.
	 */
	public void service (HttpServletRequest req, HttpServletResponse res) throws IOException {

	    log.debug("SignedTokenServiceRemote.service");
	    
	    PrintWriter out = res.getWriter();
	    // isSecure reflects the connection this container received, for example HTTPS.
	    if (!req.isSecure()) {
	    	out.println("need secure http");
	    	return;
	    }

	    try {

		      String cmd = StringUtil.nvl(req.getParameter("cmd"));
		      log.debug("cmd=" + cmd);

		      if (cmd.equals("authenticate")) {
		    	  	// typically called internally
		    	  	authenticate(req, res);
		      }
		      else if (cmd.equals("request-login")) {
		    	  	requestLogin(req, res);
		      }
		      else if (cmd.equals("submit-login")) {
		    	    	submitLogin(req, res);
		      }
		      else if (cmd.equals("logout")) {
		  	    	logout(req, res);
		      }
		      else if (cmd.equals("logout-sso")) {
		  	    	logoutSSO(req, res);
		      }
		      else if (cmd.equals("verify")) {
		    	  	// typically called internally
		    	  	verify(req, res);
		      }
		      else if (cmd.equals("get-person-id")) {
		    	  	// typically called internally
		    	  	getPersonId(req, res);
		      }
		      
		      else if (cmd.equals("return-from-authenticate")) {  // called by user site as a return call
		    	  	returnFromAuthenticate(req, res);
		      }
		      else if (cmd.equals("credentials-valid")) {
		    	  	// called from same host as this service
		    	  	credentialsValid(req, res);
		      }
		      else if (cmd.equals("store-parameters")) {
		    	  	// called from same host as the site we're servicing. Used by a remote service during an authentication challenge.
		    	  	storeParameters(req, res);
		      }
    		  else if (cmd.matches("(view|view-all|clear)-failed-logins")
    				  && !UserService.isMemberOf(UserService.getSessionUser(req), "admin")) {
    			  		out.println("permission denied.");
		      }
    		  else if (cmd.equals("view-failed-logins")) {
	    	  		viewFailedLogins(req, res);
		      }
    		  else if (cmd.equals("view-all-failed-logins")) {
	    	  		viewAllFailedLogins(req, res);
		      }
    		  else if (cmd.equals("clear-failed-logins")) {
	    	  		clearFailedLogins(req, res);
		      }
		      else {
		    	    	// An empty or unknown command writes this text with status 200.
		    	    	out.println("token service command not recognized.");
		      }

	    } catch (Exception e) {
	    		log.debug("Error in SignedTokenServiceRemote", e);
			res.sendError(500);
	    }
	    
	}

	/**
	 * For testing
	 */
	public static void main_x(String[] args) {
		// A raw map of String arrays is copied into a typed HashMap, the same way storeParameters
		// copies the parameter map.
		Map bmap = new HashMap();
		bmap.put("one", new String[] {"1"});
		bmap.put("two", new String[] {"2"});
		
		Map<String, String[]>gmap = (Map) new HashMap<String, String[]>(bmap);
		String[] oneAr= gmap.get("one");
		System.out.println("one=" + oneAr[0]);
		
		// Shows that the ISO format used for "date-created" can be parsed back with the same
		// formatter.
		DateTime dt = new DateTime();
		DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
		String str = fmt.print(dt);
		System.out.println(str);
		
		DateTime pdt = fmt.parseDateTime(str);
		System.out.println(pdt);
	}
	
	/**
	 * For testing
	 */
	public static void main(String[] args) throws Exception {
		// Sends log output to the console, because no servlet container sets up logging here.
		Log.initConsoleLogging();
		URI uri = new URI("https://sso.example:8443/auth-service");
		
		// For this URI the host is "sso.example", the port is 8443 and the scheme is "https".
		log.debug("host=" + uri.getHost());
		log.debug("port=" + uri.getPort());
		log.debug("scheme=" + uri.getScheme());
		
		
		Map paramMap = new HashMap();		
		paramMap.put("cmd", "logout-sso");
		String token="abc123";
		paramMap.put("token", token);
		
		// This local value shadows the field. The URL is built from it, and the instance below
		// never runs init.
		String singleSignHost = "sso.example:8443";
		String url = "https://" + singleSignHost + "/auth-service";

        log.debug("about to callServicePost with cmd=store-parameters");
    	SignedTokenServiceRemote service = new SignedTokenServiceRemote();
        log.debug("about to service.callServicePost");
		// callServicePost catches every exception, so when the host cannot be reached this prints
		// an empty response instead of failing.
		String response = service.callServicePost(url, paramMap);
		log.debug("response=" + response);
	}
}
