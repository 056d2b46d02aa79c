/*
 * Starts a single Jetty server, configured from stubs/jetty/jetty.xml with the app under
 * src/main/webapp mounted at MOUNT, and gives tests the tools around it. start picks free ports
 * and publishes them as system properties before the XML configuration is applied; later calls
 * only return the base URL. Tests add rows with sql and addUser, which go through DBPool, and
 * drive pages with Browser, an HTTP client that keeps cookies between its requests.
 */
package com.telrevia.test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

import com.telrevia.admin.web.user.PersistenceManager;
import com.telrevia.dbpool.DBPool;

/**
 * The web app as `mvn jetty:run` starts it (the real web.xml, the stand-ins' override descriptor,
 * stubs/jetty/jetty.xml), once for all tests, on free ports with an in-memory database.
 */
public class WebApp {

    /**
     * Context path of the app; base() and the login post both build on it.
     */
    public static final String MOUNT = "/admin";

    /**
     * Null until the first start, and httpsPort is 0 until then.
     */
    private static Server server;
    private static int httpsPort;

    /**
     * Synchronized so that concurrent callers share one server; each call after the first only
     * returns base().
     */
    public static synchronized String start() throws Exception {
	if (server == null) {
	    // The HTTPS port is kept in a field for base(); the HTTP port is only published as a
	    // system property.
	    httpsPort = freePort();
	    System.setProperty("httpsPort", String.valueOf(httpsPort));
	    System.setProperty("httpPort", String.valueOf(freePort()));
	    System.setProperty("mount", MOUNT);
	    server = new Server();
	    // Applied after the system properties above are set, so property references in the XML see
	    // the chosen ports and mount.
	    new XmlConfiguration(Resource.newResource(new File("stubs/jetty/jetty.xml"))).configure(server);
	    // A HandlerCollection rather than a single handler, because addHandler casts to it to add
	    // more handlers later.
	    HandlerCollection handlers = new HandlerCollection();
	    handlers.addHandler(webApp(MOUNT, "stubs/webapp/override-web.xml"));
	    server.setHandler(handlers);
	    server.start();
	}
	return base();
    }

    /** The app at a context path, with an override descriptor, JSP included. */
    public static WebAppContext webApp(String contextPath, String overrideDescriptor) {
	WebAppContext context = new WebAppContext("src/main/webapp", contextPath);
	context.addOverrideDescriptor(overrideDescriptor);
	// Parent-first loading makes classes on the test classpath win over the app's own copies, so
	// the app and these helpers can use the same loaded classes, such as DBPool.
	context.setParentLoaderPriority(true);
	// These three settings set up Jasper for JSP: the starter bean runs the registered initializer
	// when the context starts, and the instance manager is found under its class name.
	context.setAttribute("org.eclipse.jetty.containerInitializers",
	    Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
	context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
	context.addBean(new ServletContainerInitializersStarter(context), true);
	return context;
    }

    public static void addHandler(Handler handler) throws Exception {
	((HandlerCollection) server.getHandler()).addHandler(handler);
	handler.start();
    }

    public static String base() {
	// Built from the field on every call, so before start the port part is 0.
	return "https://localhost:" + httpsPort + MOUNT;
    }

    public static int httpsPort() {
	return httpsPort;
    }

    private static int freePort() throws IOException {
	// Port 0 makes the operating system choose a free port; the socket is closed again so Jetty
	// can bind that number later.
	ServerSocket socket = new ServerSocket(0);
	int port = socket.getLocalPort();
	socket.close();
	return port;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... values) throws SQLException {
	PreparedStatement ps = conn.prepareStatement(sql);
	// JDBC parameters are numbered from 1, so values[0] binds to the first placeholder.
	for (int i = 0; i < values.length; i++) {
	    ps.setObject(i + 1, values[i]);
	}
	return ps;
    }

    /** Runs one statement and commits. */
    public static int sql(String sql, Object... values) throws SQLException {
	Connection conn = DBPool.getConnection();
	try {
	    PreparedStatement ps = prepare(conn, sql, values);
	    int count = ps.executeUpdate();
	    // The explicit commit makes the change visible to the web app's own connections before
	    // this method returns.
	    conn.commit();
	    return count;
	} finally {
	    // Closes the connection even when execute or commit throws.
	    conn.close();
	}
    }

    /** The first column of the first row, or null. */
    public static String value(String sql, Object... values) throws SQLException {
	Connection conn = DBPool.getConnection();
	try {
	    PreparedStatement ps = prepare(conn, sql, values);
	    ResultSet rs = ps.executeQuery();
	    // Only the first row is read, and getString turns any column type into text; an empty
	    // result gives null.
	    return rs.next() ? rs.getString(1) : null;
	} finally {
	    conn.close();
	}
    }

    /** Stores a person with an account in the given status and groups; the person id is the user name. */
    public static String addUser(String username, String password, String status, String... groups)
	    throws Exception {
	// The inserts are committed one by one, so if a later one fails, the earlier rows remain.
	// sysdate is SQL that the in-memory database has to accept.
	sql("insert into person (person_id, lname, fname) values (?, ?, ?)", username, "Last" + username,
	    "First" + username);
	sql("insert into address (person_id, email, institution, phone, date_entered) values (?, ?, ?, ?, sysdate)",
	    username, username + "@example.org", "Lab", "555-0100");
	// The account stores both the plain password and PersistenceManager.encrypt of it, with the
	// user name as user_id.
	sql("insert into account (person_id, user_id, pwd, enc_pwd, status, date_created, date_modified)"
	    + " values (?, ?, ?, ?, ?, sysdate, sysdate)", username, username, password,
	    PersistenceManager.encrypt(password), status);
	// With no groups given, the user belongs to none.
	for (String group : groups) {
	    sql("insert into access_group_person (group_name, person_id) values (?, ?)", group, username);
	}
	return username;
    }

    /** A browser: keeps cookies and follows redirects. */
    public static class Browser {
	/**
	 * Each Browser has its own context and cookie store, so two Browsers act as two separate
	 * sessions.
	 */
	private final CloseableHttpClient client;
	private final HttpClientContext context = HttpClientContext.create();
	/**
	 * Both fields are overwritten by every send: status is the final response's code, and url is
	 * the last redirect target, or the request URL if there was none.
	 */
	public int status;
	public String url;

	public Browser() {
	    context.setCookieStore(new BasicCookieStore());
	    // useSystemProperties makes the client read JSSE and proxy settings from system
	    // properties; LaxRedirectStrategy follows redirects after POST as well as GET.
	    client = HttpClients.custom().useSystemProperties().setRedirectStrategy(new LaxRedirectStrategy())
		.build();
	}

	/** GET of a path under the mount, or of a full URL. */
	public String get(String path) throws IOException {
	    // A path starting with http is taken as a full URL; anything else is appended to base(),
	    // so /login becomes base() followed by /login.
	    return send(new HttpGet(path.startsWith("http") ? path : base() + path));
	}

	/** POST of name, value pairs to a path under the mount. */
	public String post(String path, String... pairs) throws IOException {
	    HttpPost post = new HttpPost(path.startsWith("http") ? path : base() + path);
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	    // pairs must alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
	    // when the last name has no value.
	    for (int i = 0; i < pairs.length; i += 2) {
		params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
	    }
	    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
	    return send(post);
	}

	private String send(HttpUriRequest request) throws IOException {
	    HttpResponse response = client.execute(request, context);
	    status = response.getStatusLine().getStatusCode();
	    // The last recorded redirect location is the final page reached; with none recorded, url
	    // is the request's own URI.
	    List<java.net.URI> redirects = context.getRedirectLocations();
	    url = redirects == null || redirects.isEmpty() ? request.getURI().toString()
		: redirects.get(redirects.size() - 1).toString();
	    // A response without an entity yields empty text; otherwise the body is read as UTF-8,
	    // which also consumes it.
	    return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	public String cookie(String name) {
	    // Looks through every cookie in the store regardless of domain or path; the first with a
	    // matching name wins, and null means none matched.
	    for (org.apache.http.cookie.Cookie c : context.getCookieStore().getCookies()) {
		if (c.getName().equals(name)) {
		    return c.getValue();
		}
	    }
	    return null;
	}

	/** Logs in through the login form's post, ending at callbackPath. */
	public String login(String username, String password, String callbackPath) throws IOException {
	    // Posts straight to auth-service with cmd submit-login, as the login form does.
	    // callback-url is made absolute from base(), and the redirects that follow leave the
	    // Browser at that page, whose body is returned.
	    return post("/auth-service", "cmd", "submit-login", "j_username", username, "j_password", password,
		"callback-url", base() + callbackPath, "mount", MOUNT);
	}
    }
}
