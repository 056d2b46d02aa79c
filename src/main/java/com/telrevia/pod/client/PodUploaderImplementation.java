/*
 * Signs a user in to a web server over a shared HTTP client, reads that user's profile, and
 * uploads media and XML event files to it in two steps. The constructor builds one thread-safe
 * client with a proxy and https settings, and every later request goes through it, so the session
 * cookies that login sets serve later calls. login proves access by fetching a text file behind
 * the protected path. Each upload runs on its own thread: it checks the session and logs in again
 * if needed, posts a multipart form, pulls a pod id from the reply, and posts a confirmation with
 * that id. Results come back as transfer events, which are sent to the registered listeners and
 * stored on the returned PodUpload; a null listener makes the call block and retry.
 */
package com.telrevia.pod.client;

import com.telrevia.admin.web.user.Account;
import com.telrevia.admin.web.user.Address;
import com.telrevia.admin.web.user.Person;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.login.FailedLoginException;
import javax.security.sasl.AuthenticationException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.FormFields;
import net.htmlparser.jericho.Source;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PodUploaderImplementation implements PodUploader{

    /**
     * Shared by login, the ping helpers, getUserIdentity and every upload thread. It is built over
     * a thread-safe connection manager, so these calls can run at once.
     */
    HttpClient client;
    /**
     * Base address of the server with no trailing slash. Request paths such as /ping.txt,
     * /Nav/ping.txt, /auth-service, /user_admin and /pod are added straight onto it.
     */
    String url;
    /**
     * Saved by login so that getUserIdentity and background upload tasks can log in again with the
     * same values when the protected ping fails. It starts empty and becomes empty again whenever
     * login is given null.
     */
    String username = "";
    String password = "";
    /**
     * Listeners registered for uploads that are running. The set is changed and walked only inside
     * the synchronized add, remove and fire methods.
     */
    Set <HttpTransferEventListener> listeners;
    private static Logger log = Log.getLogger(PodUploaderImplementation.class);
    /**
     * Maps each asynchronous upload handle to its task so that abort(PodUpload) can find the task.
     * Synchronous uploads are never stored here.
     */
    private Map <PodUpload,UploadTask> uploads= new HashMap <PodUpload,UploadTask>();
    
	private TrustManager[] trustAllCerts = new TrustManager[] { 
		     new X509TrustManager() { 
		          public java.security.cert.X509Certificate[] getAcceptedIssuers() { 
		          	log.debug("TrustManager.getAcceptedIssuers");
		               return null; 
		          } 
		     public void checkClientTrusted( 
		          java.security.cert.X509Certificate[] certs, String authtype) {
		      	log.debug("TrustManager.checkClientTrusted");
		          } 
		     public void checkServerTrusted( 
		               java.security.cert.X509Certificate[] certs, String authType) {
		      	log.debug("TrustManager.checkServerTrusted");}} 
		    };
    
    /**
     * Builds an uploader with no proxy by passing null for the proxy to the two-argument
     * constructor.
     */
    public PodUploaderImplementation(String url){
    	this(url,null);
    }
    
    
    protected static boolean isLocalHost(String url){
    	
    	String host=null;
    	try{
    		URL u=new URL(url);
    		host=u.getHost();
    	}
    	catch(MalformedURLException e){
    		log.debug("Error constructing URL from url="+url,e);
    	}
    	boolean isLocalHost=false;
    	if(host!=null){
    		isLocalHost = host.equalsIgnoreCase("localhost");  		
    	}
    	return isLocalHost;
    }
    
    /**
     * Sets up the one HttpClient this object uses. It sets the user agent and an optional proxy,
     * then registers plain http on port 80 and https on port 443, with a socket factory chosen by
     * isLocalHost. An SSL setup failure is wrapped in IllegalArgumentException, so a bad setup
     * fails at construction time and not on the first request.
     */
    public PodUploaderImplementation(String url, String proxy){
    	System.out.println("PodUploaderImplementation constr "+ new Date());
    	log.debug("PodUploaderImplementation constr");
    	log.debug("url="+url+", proxy="+proxy);
    	
        // These parameters are shared by the connection manager and the client, so the user agent
        // and the default proxy route apply to every request.
        HttpParams params=new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, "POD-CLIENT/0.80");
        // A blank or whitespace-only proxy string means a direct connection. Any other value is
        // passed to HttpHost as a host name with no explicit port.
        if(proxy!=null && proxy.trim().length() > 0){
        	log.debug("setting proxy host to "+proxy);
        	HttpHost proxyHost=new HttpHost(proxy);
        	ConnRouteParams.setDefaultProxy(params, proxyHost);
        }
        else{
        	log.debug("no proxy");
        }
    	// Configs supported protocols
        SchemeRegistry supportedSchemes = new SchemeRegistry();

        // Register the "http" protocol scheme, it is required
        // by the default operator to look up socket factories.
        Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
        supportedSchemes.register(http);
	     
	    if(isLocalHost(url)){
	    	log.debug("url is localhost, will relax certificate requirements.");
	    	int defaultPort=443;
		     try{
		     	log.debug("about to SSLContext.getInstance");
		          SSLContext sc = SSLContext.getInstance("TLS"); 
		          log.debug("about to SecureRandom");
		          sc.init(null, trustAllCerts, new java.security.SecureRandom()); 
		          //Configs SSLSocketFactory
		          SSLSocketFactory socketFactory = new SSLSocketFactory(sc, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		          supportedSchemes.register(new Scheme("https", defaultPort, socketFactory));
		     }
		     catch ( NoSuchAlgorithmException e){
		     	throw new IllegalArgumentException("Error constructing SSL for url="+url+":"+e,e);
		     }
		     catch (KeyManagementException e){
		     	throw new IllegalArgumentException("Error constructing SSL for url="+url+":"+e,e);
		     }
	
	     }
	     else{
		     try{
		          SSLContext sc = SSLContext.getInstance("TLS"); 
		          // default trust managers: server certificates are verified
		          sc.init(null, null, new java.security.SecureRandom()); 
		          //Configs SSLSocketFactory
		          SSLSocketFactory socketFactory = new SSLSocketFactory(sc, SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		          supportedSchemes.register(new Scheme("https", 443, socketFactory));
		     }
		     catch ( NoSuchAlgorithmException e){
		     	throw new IllegalArgumentException("Error constructing SSL for url="+url+":"+e,e);
		     }
		     catch (KeyManagementException e){
		     	throw new IllegalArgumentException("Error constructing SSL for url="+url+":"+e,e);
		     }
	     }
    	 
    	 
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(supportedSchemes);

        log.debug("about to new HttpClient");
         // DefaultHttpClient keeps its own cookie store, which is what lets the session from login
         // carry over to the ping, profile and upload requests.
         client = new DefaultHttpClient(connectionManager, params);
        this.url=url;
        // The listener set is created last, so no listener can be added until the client is ready.
        listeners=new HashSet<HttpTransferEventListener>();
        System.out.println("bottom PodUploaderImplementation constr");
    }

    
    public void PodUploaderImplementation_orig(String url, String proxy){
    	System.out.println("PodUploaderImplementation constr "+ new Date());
    	log.debug("PodUploaderImplementation constr");
    	log.debug("url="+url+", proxy="+proxy);
    	
        HttpParams params=new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, "POD-CLIENT/0.80");
        if(proxy!=null && proxy.trim().length() > 0){
        	log.debug("setting proxy host to "+proxy);
        	HttpHost proxyHost=new HttpHost(proxy);
        	ConnRouteParams.setDefaultProxy(params, proxyHost);
        }
        else{
        	log.debug("no proxy");
        }
    	// Configs supported protocols
        SchemeRegistry supportedSchemes = new SchemeRegistry();

        // Register the "http" protocol scheme, it is required
        // by the default operator to look up socket factories.
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf,80));
	     
	    if(isLocalHost(url)){
	    	log.debug("url is localhost, will relax certificate requirements.");
	    	int defaultPort=443;
		     try{
		     	log.debug("about to SSLContext.getInstance");
		          SSLContext sc = SSLContext.getInstance("SSL"); 
		          log.debug("about to SecureRandom");
		          sc.init(null, trustAllCerts, new java.security.SecureRandom()); 
		          //Configs SSLSocketFactory
		          SSLSocketFactory socketFactory = new SSLSocketFactory(sc);
		          AllowAllHostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier();
		          socketFactory.setHostnameVerifier(hostnameVerifier);
		          supportedSchemes.register(new Scheme("https", socketFactory, defaultPort));
		     }
		     catch ( NoSuchAlgorithmException e){
		     	throw new IllegalArgumentException("Error constructing SSL for url="+url+":"+e,e);
		     }
		     catch (KeyManagementException e){
		     	throw new IllegalArgumentException("Error constructing SSL for url="+url+":"+e,e);
		     }
	
	     }
	     else{
		     SocketFactory sslSf = SSLSocketFactory.getSocketFactory();
		     supportedSchemes.register(new Scheme("https", sslSf, 443));
	     }
    	 
    	 
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(params, supportedSchemes);

        log.debug("about to new HttpClient");
         client = new DefaultHttpClient(connectionManager, params);
        this.url=url;
        listeners=new HashSet<HttpTransferEventListener>();
        System.out.println("bottom PodUploaderImplementation constr");
    }
    

	/**
	 * Reads the whole response body line by line with the platform default charset and joins the
	 * lines with the platform line separator. It returns null when the response has no entity, and
	 * callers treat that as a failed ping.
	 */
	private String getResponseContentAsString(HttpRequestBase request, HttpResponse response) throws IOException, RuntimeException{
		
	    HttpEntity entity = response.getEntity();
	    
	    String responseContent=null;
	    
	    if (entity != null) {
	    	StringWriter sw=new StringWriter();
	    	PrintWriter pw=new PrintWriter(sw);
	         InputStream instream = entity.getContent();
	         try {
	             BufferedReader reader =
	                 new BufferedReader(new InputStreamReader(instream));
	             String line = "";
	             // readLine drops the original line endings, so a body of "ping" with no newline
	             // comes back as "ping" plus a separator. The ping checks trim the result for this
	             // reason.
	             while ((line = reader.readLine()) != null) {
	            	 pw.println(line);
	             }
	         } catch (IOException ex) {
	             throw ex; // don't use abort()
	         } catch (RuntimeException ex) {
	             // On a runtime error the request is aborted, so its half-read connection is not
	             // given back to the pool for reuse. On an I/O error the exception is simply
	             // rethrown.
	             request.abort();
	             throw ex;
	         } finally {
	        	 // The finally block captures whatever was read before a failure and always closes
	        	 // the entity stream, which releases the connection for the next request.
	        	 pw.flush();
	        	 responseContent=sw.toString();
	        	 pw.close();
	             instream.close();
	         }
	     }	
	     return responseContent;
	}
	
    /**
     * Sends a GET through the shared client and returns the body text. The status code is only
     * logged, so a 404 page still comes back as content; callers decide success from the body.
     */
    private String getURLContent(String url) throws IOException{

        log.debug("getURLContent url="+url);
        
        HttpGet httpget = new HttpGet(url);
        
        HttpResponse response = client.execute(httpget);
        
        log.debug(response.getStatusLine());
        
        return getResponseContentAsString(httpget,response);
    }
    
    /**
     * Checks that the server can be reached without logging in. It returns 1 only when the trimmed
     * body of /ping.txt is exactly "ping" and -1 otherwise, including for an empty body.
     */
    private int publicPing()throws IOException{
    	    	
    	log.debug("public ping");
        String pingUrl=url+"/ping.txt";
        String response=getURLContent(pingUrl);
        log.debug("response="+response);
        // A missing entity gives null, and this turns it into a failure instead of a
        // NullPointerException.
        if(response==null)response="";
        boolean success=response.trim().equals("ping");
        log.debug("success="+success);
        return (success?1:-1);
    }
    
    /**
     * Uses the same test on a file under /Nav, which the server guards. A "ping" body means the
     * client's current cookies form a valid session, and a login page or any other body gives -1.
     */
    private int protectedPing()throws IOException{
    	
    	log.debug("protected ping");
        String pingUrl=url+"/Nav/ping.txt";
        String response=getURLContent(pingUrl);
        if(response==null)response="";
        boolean authenticated=response.trim().equals("ping");
        log.debug("authenticated="+authenticated);
        return (authenticated?1:-1);
    }

    /**
     * Logs in in four steps: a public ping to check the server can be reached, a protected ping
     * that returns early if already logged in, a form POST to the auth service, and a final
     * protected ping that decides success. Every failure, including an I/O error, reaches the
     * caller as FailedLoginException.
     */
    public void login(String username, String password) throws FailedLoginException{
    	
    	log.debug("login");
    	
        // Null credentials become empty strings, and the values are saved before any request. A
        // later re-login from an upload task therefore uses them even if this login fails.
        if(username==null)username="";
        if(password==null)password="";

        this.username=username;
        this.password=password;
        try{
            // A negative result means the body was not "ping". This is reported the same way as a
            // network error, as "Could not connect to server".
            if(publicPing()<0){
            	log.debug("public ping returned failure");
            	throw new FailedLoginException("Could not connect to server");
            }
        }
        catch(IOException e){
        	log.debug("public ping threw exception: "+e,e);
        	throw new FailedLoginException("Could not connect to server: "+e);
        }

        try{
            // Returning here skips the form POST completely, so calling login again while a
            // session is valid sends only two GETs.
            if(protectedPing()==1){
            	log.debug("protected ping returned successfully, already logged in.");
                return;
            }
        }
        catch(IOException e){
        	log.debug("protected ping threw exception: "+e,e);
        	throw new FailedLoginException("Could not connect to server: "+e);
        }

        // need to login
        
        String callbackUrl=url + "/Nav/ping.txt";
        log.debug("callbackUrl="+callbackUrl);
        
        // The login form goes to the auth service, and the protected ping address is sent as the
        // callback, so the server redirects back into the guarded area after it accepts the login.
        String targetUrl = url + "/auth-service";
        log.debug("targetUrl="+targetUrl);
        
        String mount = "";
        
		try{
	           // The mount is the path and query part of the base URL. For a base URL whose path
	           // is /app it is "/app", and for a URL with no path it is empty, in which case the
	           // mount field is left out of the form.
	           URL urlObj=new URL(url);
	           mount = urlObj.getFile();
	           log.debug("mount="+mount);
	     }
	    catch(MalformedURLException mue){
	    	log.debug(mue);
	    }
        
        try{
            HttpPost post=new HttpPost(targetUrl);
            
            List <NameValuePair> nvps = new ArrayList <NameValuePair>();
            // The form posts cmd, j_username, j_password and callback-url, plus mount only when it
            // is non-blank, encoded as UTF-8 form data.
            nvps.add(new BasicNameValuePair("cmd", "submit-login"));
            nvps.add(new BasicNameValuePair("j_username", username));
            nvps.add(new BasicNameValuePair("j_password", password));
            nvps.add(new BasicNameValuePair("callback-url", callbackUrl));
           if(mount!=null && mount.trim().length() > 0){
            	nvps.add(new BasicNameValuePair("mount", mount));
            }
            

            post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            
            HttpResponse response = client.execute(post);
            
            response.getEntity();
            
            int status = response.getStatusLine().getStatusCode();
            log.debug("status="+status);
            Header[] headers = response.getAllHeaders();
            for(Header header : headers){
            	log.debug("header: "+header.getName()+": "+header.getValue());
            }
            // The client may not follow redirects after a POST by itself, so the Location header
            // is read and, when it is non-blank, fetched below with a GET. This lets the server
            // finish the session setup.
            Header locationHeader=response.getFirstHeader("location");
            String redirectLocation="";
            if(locationHeader!=null){
            	redirectLocation=locationHeader.getValue();
            }
            log.debug("redirectLocation="+redirectLocation);
            
            // The POST body is read fully before the redirect GET is sent, so the pooled
            // connection is free for the next request.
            String responseContent=getResponseContentAsString(post,response);
            log.debug("responseContent="+responseContent);
            
            // The content of the redirect target is only logged. Whether the login worked is
            // decided by the protected ping that follows.
            if(redirectLocation!=null && redirectLocation.trim().length() > 0){
            	String redirectContent=getURLContent(redirectLocation);
            	log.debug("redirectContent="+redirectContent);
            }
        } 
        catch(Exception e){
        	log.error("Error attempting to login to "+url+": "+e.getMessage());
        	throw new FailedLoginException("Error attempting to login to "+url+": "+e.getMessage());
        }

        try{
            // This ping is the only real test of success: it must return exactly 1, or login
            // throws "Login Failed" wrapped by the catch below.
            if(protectedPing()!=1){
            	log.error("Protected ping was not successful. Login Failed.");
            	throw new FailedLoginException("Login Failed");
            }
        } 
        catch(Exception e){
        	log.error("Error attempting to login to "+url+": "+e.getMessage());
        	throw new FailedLoginException("Error attempting to login to "+url+": "+e.getMessage());
        }

    }


	/**
	 * Makes sure a session exists, logging in again with the saved credentials if the protected
	 * ping fails, then fetches the edit-profile page and builds a Person from its form. A login
	 * failure turns into AuthenticationException.
	 */
	public Person getUserIdentity() throws AuthenticationException, IOException{

		log.debug("getProfile");
		log.debug("about to protectedPing");
		int pingStatus=protectedPing();
		log.debug("pingStatus="+pingStatus);
		// Any result other than 1 starts a re-login. If login was never called, the saved
		// credentials are empty strings.
		if(pingStatus!=1){
			log.debug("pingStatus results in login call");
			try{
				login(username,password);
			}
			catch(FailedLoginException fle){
				log.debug("failed login: "+fle);
				throw new AuthenticationException(fle.getMessage());
			}
		}

		// The profile comes from an HTML edit form, not from a data API, so a change in the form's
		// field names on the server quietly leaves fields null.
		String targetUrl=url+"/user_admin?cmd=request-edit-profile";
		
		String response = getURLContent(targetUrl);
		
		log.debug(response);

		// The page is parsed as HTML with the Jericho parser, and its form fields are read by
		// name.
		Source source = new Source(response);

		FormFields formFields = source.getFormFields();

		String personId=null;
		// Only the first value of each field is used. A field that is missing or has no value
		// leaves the matching local as null, and that null is passed on to the Person.
		List values=formFields.getValues("person_id");
		if(values!=null && values.size()>0){
			personId=(String)values.get(0);	
		}
		String lname=null;
		values=formFields.getValues("lname");
		if(values!=null && values.size()>0){
			lname=(String)values.get(0);	
		}
		String fname=null;
		values=formFields.getValues("fname");
		if(values!=null && values.size()>0){
			fname=(String)values.get(0);	
		}
		String email=null;
		values=formFields.getValues("email");
		if(values!=null && values.size()>0){
			email=(String)values.get(0);	
		}
		String institution=null;
		values=formFields.getValues("institution");
		if(values!=null && values.size()>0){
			institution=(String)values.get(0);	
		}
		
		// The username is read from an attribute named "username" on the element whose id is
		// "username", not from a form field.
		Element userEl=source.getElementById("username");
		String username=userEl.getAttributeValue("username");
			
		// The result is a Person holding an Account with the username and an Address with the
		// email and institution.
		Person person=new Person();
		person.setPersonId(personId);
		person.setFirstName(fname);
		person.setLastName(lname);
		Account account=new Account();
		account.setUsername(username);
		person.setAccount(account);
		Address address=new Address();
		address.setEmail(email);
		address.setInstitution(institution);
		person.setAddress(address);

		return person;
	
	}

	/**
	 * The frame-capture file is sent as the image, so the multipart request carries the frame
	 * capture first and the movie second.
	 */
	public PodUpload uploadMovie(String title, String description, String thumbnailCaption, File movie, File frameCapture, File[] voevents, HttpTransferEventListener listener) throws AuthenticationException, IOException{
		return uploadPod(title, description, thumbnailCaption,movie,frameCapture,voevents,listener);
	}
	
	/**
	 * Passes no movie, so only the image is sent as media.
	 */
	public PodUpload uploadImage(String title, String description, String thumbnailCaption, File image, File[] voevents, HttpTransferEventListener listener) throws AuthenticationException, IOException{
		log.debug("uploadImage");
		return uploadPod(title, description, thumbnailCaption,null,image,voevents,listener);
	}

	/**
	 * Passes null for the title, description, caption and all media, so the request carries only
	 * the fixed fields and the voevent parts.
	 */
	public PodUpload uploadXml(File[] voevents, HttpTransferEventListener listener) throws AuthenticationException, IOException{
		log.debug("uploadImage");
		return uploadPod(null, null, null,null,null,voevents,listener);
	}

	/**
	 * Collects the non-null image and movie into an array, image first, so the order of the
	 * client_filename parts is fixed. With both null the array is empty, and only voevents are
	 * sent.
	 */
	private PodUpload uploadPod(String title, String description, String thumbnailCaption, File movie, File image, File[] voevents, HttpTransferEventListener listener) throws AuthenticationException, IOException{
		List <File> media=new ArrayList <File>();
		if(image!=null)media.add(image);
		if(movie!=null)media.add(movie);
		File[] mediaAr=media.toArray(new File[0]);
		return uploadPod(title, description, thumbnailCaption,mediaAr,voevents,listener);
	}

	/**
	 * Parses the server's HTML reply as XML and returns the text of the first div whose class is
	 * "error", or null when there is none. For a reply of "<html><body><div class='error'>Bad
	 * input</div></body></html>" it returns "Bad input".
	 */
	protected String getErrorMessage(String xml) throws IOException{
		
		log.debug("getErrorMessage xml="+xml);
		
		String errorMessage=null;
		
		try{
			
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // the server response is untrusted: no external entities or DTDs
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    // External parameter entities and external DTD loading are turned off along with
		    // general entities, so parsing never fetches other content.
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    factory.setExpandEntityReferences(false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(new InputSource(new StringReader(xml)));
		    log.debug("loaded voevent xml file, doc="+doc);
		    XPath xpath = XPathFactory.newInstance().newXPath();
		    // text() picks the first text node of the div. Markup inside the div ends the text, so
		    // only the text before the first nested tag is returned.
		    String expression = "//div[@class='error']/text()";
		    log.debug("expression="+expression);
		    NodeList nodes = (NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET);
		    if(nodes!=null){
		    	if(nodes.getLength()==0){
			    	log.debug("no error message found");
		    	}
		    	else{
		    		log.debug("nodes 0 = "+nodes.item(0));
		    		// Only the first matching node is used, even when the page holds several error
		    		// divs.
		    		errorMessage = nodes.item(0).getNodeValue();
		    	}
		    }
		    else{
		    	log.debug("no error message found");			    		    	
		    }

		}
		catch(ParserConfigurationException e){
			// Any parse failure, such as HTML that is not well-formed XML, is rethrown as
			// IOException. The upload code catches it and falls back to a generic message.
			log.debug(e);
			throw new IOException(e);
		}
		catch(XPathExpressionException e){
			log.debug(e);
			throw new IOException(e);
		}
		catch(SAXException e){
			log.debug(e);
			throw new IOException(e);
		}
		return errorMessage;
	}

	/**
	 * A null listener means the caller wants to block, so the upload runs synchronously with up to
	 * 5 attempts. With a listener it runs one background attempt and returns at once, and the
	 * result arrives through the listener.
	 */
	private PodUpload uploadPod(String title, String description, String thumbnailCaption, File[] media, File[] voevents, HttpTransferEventListener listener) throws AuthenticationException, IOException{

		PodUpload podUpload=null;
		if(listener==null){
			podUpload=uploadPodMultipleAttempt(title, description, thumbnailCaption, media, voevents, listener,5);		
		}
		else{
			podUpload=uploadPodSingleAttempt(title, description, thumbnailCaption, media, voevents, listener);
		}
		return podUpload;
	}
	
	/**
	 * Repeats synchronous single attempts while the last attempt failed with a message containing
	 * "Stream ended unexpectedly". With numAttempts 5, a stream error on each try gives five
	 * attempts, and the handle from the last one is returned.
	 */
	private PodUpload uploadPodMultipleAttempt(String title, String description, String thumbnailCaption, File[] media, File[] voevents, HttpTransferEventListener listener,int numAttempts) throws AuthenticationException, IOException{
		
		log.debug("uploadPodMultipleAttempt");
		
		boolean keepTrying=true;
		PodUpload podUpload=null;
		
		boolean testRetry=false;
		
		// The loop stops after the first attempt whose event is complete, stopped, or an error of
		// another kind. It also stops when the event is null, which happens when the one-hour join
		// ran out before the task finished.
		for(int i=0;i<numAttempts && keepTrying;i++){
			log.debug("Attempt number="+i);
			try{
				
				if(testRetry && i==0)	throw new IOException("Stream ended unexpectedly");
				
				podUpload=uploadPodSingleAttempt(title, description, thumbnailCaption, media, voevents, listener);
				// The attempt catches its failures and reports them in its event (status 32).
				HttpTransferEvent event=podUpload.getHttpTransferEvent();
				keepTrying=event!=null && event.getStatus()==HttpTransferEvent.ERROR && event.getMessage()!=null && event.getMessage().indexOf("Stream ended unexpectedly")>=0;
			}
			catch(IOException e){
				// An IOException is retried only for the same stream message. Any other
				// IOException stops the loop, and the handle from the previous attempt, which may
				// be null, is returned.
				if(e.getMessage()!=null && e.getMessage().indexOf("Stream ended unexpectedly")>=0){
					log.debug("Encountered a Stream ended unexpectedly error, will try again");
					keepTrying=true;
				}
				else{
					keepTrying=false;
				}
			}
		}
		// The handle returned belongs to the last attempt that completed, so any earlier failed
		// attempts are not visible to the caller.
		return podUpload;
	}

	/**
	 * Builds an UploadTask that does the whole two-step upload, runs it on a new thread, and
	 * returns a PodUpload that later holds the final event. Without a listener it waits up to an
	 * hour for the thread to finish; with a listener it stores the task for abort and returns at
	 * once.
	 */
	private PodUpload uploadPodSingleAttempt(String title, String description, String thumbnailCaption, File[] media, File[] voevents, HttpTransferEventListener listener) throws AuthenticationException, IOException{

		log.debug("uploadPodSingleAttempt");
		
		// This flag decides both whether the caller waits on the thread and whether the task is
		// stored in the uploads map.
		final boolean synchronous=(listener==null);
		
		// The listener is added before the thread starts, so it cannot miss the final event. The
		// task removes it again at the end of run.
		if(listener!=null)addHttpTransferEventListener(listener);

		// The handle is created before the task so that the task can copy its final event into it
		// through setHttpTransferEvent.
		final PodUpload upload=new PodUploadImplementation(this);

		// The anonymous task reads the outer method's parameters and the shared client. Its only
		// own state is the abort flag and the last event.
		UploadTask uploadTask = new UploadTask(){

			// Set by abort and checked at three points: before the ping, before the request is
			// built, and after the pod id is read but before the confirmation. A request that is
			// already being sent is not interrupted.
			private boolean abort=false;
	
			private HttpTransferEvent event;
			
			public void abort(){
				abort=true;
			}
			
			public HttpTransferEvent getHttpTransferEvent(){
				return event;
			}
			
			// Storing the event on the task also stores it on the handle, so asynchronous callers
			// can poll the handle without waiting on the thread.
			public void setHttpTransferEvent(HttpTransferEvent event){
				this.event=event;
				upload.setHttpTransferEvent(event);
			}
			
	
			// Does the upload in order: check the session, build and send the multipart form, read
			// the pod id from the reply, send the confirmation, and turn the reply into an event.
			// Every failure is caught at the bottom and turned into an event as well, so nothing
			// escapes the thread.
			public void run() {
				log.debug("UploadTask.run");
		
				try{
					
					
					// An abort requested before the thread began is noticed here. No request is
					// sent, and the event gets the stopped status.
					if(abort){
						throw new IOException("Abort called");
					}
					
					log.debug("about to protectedPing");
					// The same ping-then-login check as in getUserIdentity. It is needed because
					// the session may have expired between uploads on a long-lived uploader.
					int pingStatus=protectedPing();
					log.debug("pingStatus="+pingStatus);
					if(pingStatus!=1){
						log.debug("pingStatus results in login call");
						try{
							login(username,password);
						}
						catch(FailedLoginException fle){
							log.debug("failed login: "+fle);
							throw new AuthenticationException(fle.getMessage());
						}
					}
					
					// The same /pod URL is used for both the multipart submission and the
					// confirmation POST.
					String targetUrl=url+"/pod";
					log.debug("targetUrl="+targetUrl);
					
					if(abort){
						throw new IOException("Abort called");
					}

					log.debug("about to new PostMethod");
					HttpPost uploadPost = new HttpPost(targetUrl);
					log.debug("about to set curMethod");
				    // Fixed fields mark this as a new pod submission in the General category with
				    // HTML content. The pod-id is empty because the server assigns one in its
				    // reply.
				    MultipartEntity reqEntity = new MultipartEntity();
				    reqEntity.addPart("cmd", new StringBody("submit-new-pod"));
				    reqEntity.addPart("category", new StringBody("General"));
				    reqEntity.addPart("content-type", new StringBody("html"));
				    reqEntity.addPart("pod-id", new StringBody(""));
				    // Text fields are added only when they are not null, and they are encoded as
				    // UTF-8 so that characters outside ASCII survive. An empty string is still
				    // sent.
				    if(title!=null)reqEntity.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
				    if(description!=null)reqEntity.addPart("description", new StringBody(description, Charset.forName("UTF-8")));
				    if(thumbnailCaption!=null)reqEntity.addPart("thumbnail_caption", new StringBody(thumbnailCaption, Charset.forName("UTF-8")));
				    log.debug("about to build list of media files");
				    // Every media file must exist. A null entry or a missing file stops the upload
				    // with IllegalArgumentException, which the catch below turns into an error
				    // event before anything is sent.
				    if(media!=null){
					    for(File file:media){
					    	if(file==null){
					    		String message="File to upload is null";
					    		log.debug(message);
					    		throw new IllegalArgumentException(message);
					    	}
					    	if(!file.exists()){
					    		String message="file: "+file.getName()+" does not exist";
					    		log.debug(message);
					    		throw new IllegalArgumentException(message);
					    	}
					    	else{
					    		log.debug("file: "+file.getName()+" size="+file.length());
					    	}
					    	// wait, with a timeout, for a lock on the file
					    	
					    	log.debug("about to get FileChannel on file = "+file.getName());
					    	// The file is opened read-only, because a shared lock needs a channel
					    	// opened for reading.
					    	FileChannel channel=new RandomAccessFile(file,"r").getChannel();
					    	log.debug("about to try to obtain file lock in case file is still being written");
							boolean shared=true;
							FileLock lock=null;
							// Waits up to 120000 ms, trying every 2000 ms, so it makes at most 60
							// tries. If every try fails, elapsedTime reaches 120000, the loop
							// ends, and the timeout IOException below is thrown.
							long maxWaitTime=1000*60*2;
							long intervalTime=2000;
							long elapsedTime=0;
							while(lock==null && elapsedTime < maxWaitTime ){
								try{
									// The shared lock covers the whole file, so it cannot be
									// granted while another process holds an exclusive lock on any
									// part of it. tryLock returns null in that case, while a lock
									// held inside this JVM throws OverlappingFileLockException
									// instead; both are handled by waiting and trying again.
									lock=channel.tryLock(0, Long.MAX_VALUE, shared);
									if(lock==null){
										// another program holds an overlapping lock
										log.debug("Could not obtain lock on file="+file.getName()+", will wait "+intervalTime+"ms");
										Thread.sleep(intervalTime);
										elapsedTime += intervalTime;
									}
								}
								catch(OverlappingFileLockException e){
									log.debug("Could not obtain lock on file="+file.getName()+", will wait "+intervalTime+"ms");
									Thread.sleep(intervalTime);
									elapsedTime += intervalTime;
								}
							}
							if(elapsedTime>0){
								log.debug("Time waited for file lock="+elapsedTime+"ms");						
							}
							// These checks run in order: a timed-out wait reports the timeout, and
							// otherwise a null lock reports a plain failure.
							if(elapsedTime>=maxWaitTime){
								String message="Lock wait timeout on file="+file.getName()+", timeout="+maxWaitTime+"ms";
								log.debug(message);
								throw new IOException(message);									
							}
							if(lock==null){
								log.debug("lock is null");
								String message="Could not obtain lock on file="+file.getName();								
								log.debug(message);
								throw new IOException(message);									
							}
							else{
								log.debug("obtained lock");
								log.debug("lock.isValid="+lock.isValid());			
								log.debug("lock.isShared="+lock.isShared());	
								// The lock only proves that no writer holds the file at this
								// moment. It is released and the channel closed before the file is
								// attached, and the file is read again when the request is sent.
								lock.release();
								channel.close();
								log.debug("released lock");
							}
							// All media files share the part name client_filename, so the server
							// receives them as repeated values in the order of the media array.
							reqEntity.addPart("client_filename", new FileBody(file));
					    }
				    }
				    log.debug("about to build list of voevent files");
				    if(voevents!=null){
					    // Unlike media files, a voevent file that does not exist is only logged.
					    // It is still added as a voevent part, and no lock check is done.
					    for(File file:voevents){
					    	if(!file.exists()){
					    		log.debug("file: "+file.getName()+" does not exist");			    		
					    	}
					    	else{
					    		log.debug("file: "+file.getName()+" size="+file.length());						    		
					    	}
					    	reqEntity.addPart("voevent", new FileBody(file));
					    }
				    }
				    
				    uploadPost.setEntity(reqEntity);

				    log.debug("executing request " + uploadPost.getRequestLine());
				    
				    boolean testAbort=false;
				    
				    if(testAbort){
						ScheduledExecutorService scheduler = 
							Executors.newScheduledThreadPool(1);
						Runnable aborter = new Runnable() {
						   public void run() { 
							   log.debug("Test Code - about to abort uploadPost");
							   try{
							     uploadPost.abort(); 
							     log.debug("Test Code - aborted uploadPost");
							   }
							   catch(Exception e){
							     log.debug("Test Code - problem aborting uploadPost: " + e,e); 	
							   }
						   }
						 };
						long delay=4;
						log.debug("Test Code - will abort connection in "+delay+" seconds");
						scheduler.schedule(aborter, delay, TimeUnit.SECONDS);
				    }
				    log.debug("uploadPost.isAborted="+uploadPost.isAborted());

				    
				    log.debug("about to executeMethod on multipartrequest");
				    // This one blocking call sends the whole multipart body. The abort flag is not
				    // checked while it runs.
				    HttpResponse response = client.execute(uploadPost);
				    log.debug("did client.execute(uploadPost)");
				    
				    String responseContent=null;
				    HttpEntity resEntity = response.getEntity();
				    log.debug("multipart status="+response.getStatusLine().getStatusCode());
				    if (resEntity != null){
	                    log.debug("Response content length: " + resEntity.getContentLength());
	                    log.debug("Chunked?: " + resEntity.isChunked());
	                }
				    // The reply is read the same way as in getResponseContentAsString, with an
				    // abort on runtime errors, so the connection is free before the confirmation
				    // POST.
				    if(resEntity!=null){
					    StringWriter sw=new StringWriter();
					    PrintWriter pw=new PrintWriter(sw);
				         InputStream instream = resEntity.getContent();
				         try {
				             BufferedReader reader =
				                 new BufferedReader(new InputStreamReader(instream));
				             String line = "";
				             while ((line = reader.readLine()) != null) {
				            	 pw.println(line);
				             }
				         } catch (IOException ex) {
				        	 log.debug("Encountered IO error during upload phase "+ex+", will abort connection");
				             throw ex; // don't use abort()
				         } catch (RuntimeException ex) {
				        	 log.debug("Encountered Runtime error during upload phase "+ex+", will abort connection");
				             uploadPost.abort();
				             throw ex;
				         } finally {
				        	 pw.flush();
				        	 responseContent=sw.toString();
				        	 pw.close();
				        	 log.debug("End of upload phase, about to instream.close");
				             instream.close();
				         }
				    }
				    
				    // An empty pod id means the server did not accept the submission. The checks
				    // below turn that into an IOException carrying the server's error text when it
				    // can be found.
				    String podId="";
				    
				    log.debug("response from multipart submission="+responseContent);
				    
				    log.debug("about to parse response for pod id");
				    // Finds a form field named pod-id or pod_id, with single or double quotes,
				    // whose value follows after whitespace. For name="pod-id" value="42" it gives
				    // "42", and a value attribute placed before the name is not matched.
				    Pattern p=Pattern.compile("name=['\"]pod[-_]id['\"]\\s+value=['\"]([^'\"]+)['\"]");
				    Matcher m=p.matcher(responseContent);
				    if (m.find()) {
				       podId = m.group(1);
				    }         
				    log.debug("podId="+podId);             
				    
				    if(podId==null || podId.trim().length()==0){
				 	   log.debug("Failed to get pod id from server");
					   String errorMessage=null;
					   try{
					     // Throwable is caught here so that a failure to parse the error page
					     // never hides the original problem. In that case the generic message
					     // below is used.
					     errorMessage=getErrorMessage(responseContent);
					   }
					   catch(Throwable em){
						   log.debug("Error getting error message from server response: "+em,em);
					   }
					   if(errorMessage==null || errorMessage.trim().length()==0){
						   errorMessage="Failed to get pod id from server";
					   }
				 	   throw new IOException(errorMessage);
				    }
				    
				    // A reply can hold a pod id and still report invalid input. This phrase is
				    // checked after the id is found and turned into "Missing parameters".
				    String parameterErrorIndicationStr="The gallery input contains errors";
		           if(responseContent.indexOf(parameterErrorIndicationStr)>=0){
		          	 throw new IOException("Missing parameters");
		           }
		           
		           // This is the last abort check. Once the confirmation is sent, the upload can
		           // no longer be stopped.
		           if(abort){
						throw new IOException("Abort called");
					}

				    // The second step sends the pod id back with confirm=1. The server publishes
				    // the pod only after this POST.
				    HttpPost confirmationPost = new HttpPost(targetUrl);
				    List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				    nvps.add(new BasicNameValuePair("cmd","submit-new-pod"));
				    nvps.add(new BasicNameValuePair("confirm","1"));
				    nvps.add(new BasicNameValuePair("pod-id",podId));
				    confirmationPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				    
				    log.debug("about to executeMethod for new pod confirmation");
				    response = client.execute(confirmationPost);

				    resEntity = response.getEntity();
				    
				    responseContent=null;
				    
				    if (resEntity != null) {
				    	StringWriter sw=new StringWriter();
				    	PrintWriter pw=new PrintWriter(sw);
				         InputStream instream = resEntity.getContent();
				         try {
				             BufferedReader reader =
				                 new BufferedReader(new InputStreamReader(instream));
				             String line = "";
				             while ((line = reader.readLine()) != null) {
				            	 pw.println(line);
				             }
				         } catch (IOException ex) {
				        	 log.debug("Encountered IO error during confirmation phase: "+ex,ex);
				             throw ex; // don't use abort()
				         } catch (RuntimeException ex) {
				        	 log.debug("Encountered Runtime error during confirmation phase: "+ex,ex);
				             confirmationPost.abort();
				             throw ex;
				         } finally {
				        	 pw.flush();
				        	 responseContent=sw.toString();
				        	 pw.close();
				        	 log.debug("End of confirmation phase, will instream.close");
				             instream.close();
				         }
				     }
				     log.debug("confirmation response=");
				     log.debug(responseContent);

				     String confirmationStr="Thank you for the POD submission";
				     
				     boolean confirmed=false;
				     // Success depends only on the thank-you phrase appearing in the confirmation
				     // reply. The HTTP status is not checked.
				     if(responseContent.indexOf(confirmationStr)>=0){
				    	 confirmed=true;
				     }
				     
				     log.debug("confirmed="+confirmed);
				     
				     // The event carries the pod id even when confirmation fails, so a listener
				     // can tell which submission had the problem.
				     HttpTransferEvent evt=new HttpTransferEvent();
				     evt.setPodId(podId);
				     if(confirmed){
				    	 evt.setMessage("Upload complete");
				    	 evt.setStatus(HttpTransferEvent.COMPLETE);
				     }
				     else{
						   // Takes the text of an error div when it holds no nested tags. For <div
						   // class='error'>Quota exceeded</div> the message is "Server Error:
						   // Quota exceeded", and with no match the generic confirmation message
						   // is used.
						   Pattern ep=Pattern.compile("<div\\s*class\\s*=\\s*['\"]error['\"][^>]*>([^<]+)</div>");
						   Matcher em=ep.matcher(responseContent);
						   String serverErrorMessage="";
						   if (em.find()) {
							   serverErrorMessage = em.group(1);
						   }         
						   log.debug("serverErrorMessage="+serverErrorMessage);
						   if(serverErrorMessage!=null && serverErrorMessage.trim().length() > 0 ){
							   evt.setMessage("Server Error: "+serverErrorMessage);
						   }
						   else{
							   evt.setMessage("Upload problem. Unable to get server confirmation.");
						   }
				    	 evt.setStatus(HttpTransferEvent.ERROR);
				     }

				     // The event is sent to every listener registered at this moment, not only
				     // this upload's listener, and is then stored on the task and the handle.
				     fireHttpTransferEvent(evt);
				     setHttpTransferEvent(evt);
				     
				}
				catch(Throwable e){
					log.debug("Error in upload task: "+e,e);
					HttpTransferEvent evt=new HttpTransferEvent();
					// The aborted status 8 is chosen only when the throwable's message equals
					// "Abort called" exactly. Everything else becomes status 32.
					if(e.getMessage()!=null && e.getMessage().equals("Abort called")){
						evt.setMessage(e.getMessage());
						evt.setStatus(HttpTransferEvent.STOPPED);						
					}
					else{
						evt.setMessage("Error uploading files: "+e);
						evt.setStatus(HttpTransferEvent.ERROR);
					}
					fireHttpTransferEvent(evt);	
					setHttpTransferEvent(evt);
				}
				// Runs after both the success path and the failure path, so a listener never stays
				// registered after its upload ends.
				if(listener!=null)removeHttpTransferEventListener(listener);
				
			}
			
		};
		// Even synchronous uploads run on a separate thread, so they can use the same task code
		// and be bounded by the join timeout.
		Thread uploadThread=new Thread(uploadTask);
		
		log.debug("synchronous="+synchronous);
		// Only asynchronous uploads are stored for abort, and they are never removed from the map
		// here.
		if(!synchronous){
			log.debug("not synchronous");
			this.uploads.put(upload,uploadTask);
		}
		
		log.debug("about to uploadThread.start");
		uploadThread.start();
		log.debug("did uploadThread.start");
		
		
		if(synchronous){
			// The timeout is 3,600,000 ms, one hour. If the thread is still running after that,
			// the task's event is usually still null and is copied to the handle as null.
			long timeout=1000*60*60;
			try{
				log.debug("synchronous. about to uploadThread.join");
				uploadThread.join(timeout);
			}
			catch(InterruptedException ie){
				log.error(ie);
			}
			if(uploadTask==null)log.debug("synchronous. uploadTask is null");
			if(upload==null)log.debug("synchronous. upload is null");
			log.debug("synchronous. about to upload.setHttpTransferEvent");
			// The task already set this event on the handle when it finished. Copying it again
			// after the join makes sure the returned handle shows the task's final state.
			upload.setHttpTransferEvent(uploadTask.getHttpTransferEvent());			
		}
	
		log.debug("about to return upload");
		
		return upload;
	}
	
	/**
	 * Works only for handles returned by asynchronous uploads. For any other handle the map lookup
	 * gives null and nothing happens.
	 */
	public void abort(PodUpload upload){
		UploadTask task=uploads.get(upload);
		if(task!=null)task.abort();
	}
	
	
	/**
	 * The listener methods synchronize on this uploader, so registering or removing a listener
	 * cannot run at the same time as firing from another upload thread.
	 */
	private synchronized void addHttpTransferEventListener(HttpTransferEventListener listener){
		listeners.add(listener);
	}

	private synchronized void removeHttpTransferEventListener(HttpTransferEventListener listener){
		listeners.remove(listener);
	}

	/**
	 * Listener callbacks run on the upload thread while this uploader's lock is held, so a
	 * listener that blocks also holds up other uploads that want to fire or register.
	 */
	private synchronized void fireHttpTransferEvent(HttpTransferEvent evt){
		Iterator <HttpTransferEventListener> iter=listeners.iterator();
		while(iter.hasNext()){
			iter.next().dataTransferAcknowledged(evt);
		}
	}

	public static void main_x(String[] args) throws IOException{
		Log.initConsoleLogging();
		String xml="<html>\n<body> \nError: <div class='error'>Stream ended unexpectedly</div>\n</body>\n</html>\n";
		System.exit(0);
	}

	private static void mainxx(String[] args) throws Exception{
		
	   String response="Name: Jane Doe\n<BR>" +
	   		"\nInstitution: LMSSC<BR>" +
	   		"\nEmail: jdoe@mail.example<BR>" +
	   		"\nPhone: 555 010 0000<BR>" +
	   		"\n\nRole: web master emeritus<br>\n";
	   
		Pattern p=Pattern.compile("<br/?>",Pattern.CASE_INSENSITIVE);
		Matcher m=p.matcher(response);
		response=m.replaceAll("");

		String name=null;

		p=Pattern.compile("^Name:(.*)$",Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
		m=p.matcher(response);
		if (m.find()) {
			System.out.println("find");
		   name = m.group(1).trim();
		}
		System.out.println("name="+name);

		
	}
	
	private static void mainx(String[] args) throws Exception{
		
	   String response="<html>\n" +
	           		"<body>\n" +
	           		"<div class='error'>Error: Error while importing string XML: Importing attributes\n" +
	           		" failed (no lastid): Importing attributes failed</div>\n" +
	           		"</body>\n" +
	           		"</html>"; 
	   Pattern ep=Pattern.compile("<div\\s*class\\s*=\\s*['\"]error['\"][^>]*>([^<]+)</div>");
	   Matcher em=ep.matcher(response);
	   String serverErrorMessage="";
	   if (em.find()) {
		   serverErrorMessage = em.group(1);
	   }         
	   System.out.println("serverErrorMessage="+serverErrorMessage);


		
	}
	
    /**
     * Creates an uploader through its public one-argument constructor, then calls login and
     * getUserIdentity by reflection and logs the person id. Any failure, including a failed login
     * wrapped by reflection, is logged and not rethrown.
     */
    public static void main(String[] args) throws Exception {
    	
        Log.initConsoleLogging();

        // instantiate PodUploaderImplementation and call it through reflection
        try{
            
        	 String ssoUrl="https://pod.example/hpkb";
             log.debug("ssoUrl="+ssoUrl);
            
            
            Class clazz = Class.forName("com.telrevia.pod.client.PodUploaderImplementation");
            Object[] initArgs = { ssoUrl };
            log.debug("about to getConstructor");
            Constructor constr = clazz.getConstructor(String.class);
            Object obj = constr.newInstance(initArgs);
    

            Method loginMethod= clazz.getDeclaredMethod("login",String.class, String.class);
            
            String username="testuser";
            String password="?";
            

            log.debug("about to loginMethod.invoke");
            loginMethod.invoke(obj,username, password);
            

            Method userMethod= clazz.getDeclaredMethod("getUserIdentity");
            log.debug("about to userMethod.invoke");
            Person person=(Person)userMethod.invoke(obj);

            log.debug("personId="+person.getPersonId());
        }
        catch(Exception e){
        	log.debug("Error: "+e,e);
        }
		
    }
    

}
