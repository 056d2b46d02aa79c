/*
 * Tests that drive the app's LDAP phone-directory sync over HTTP and then read the resulting
 * entries straight from an in-memory UnboundID directory. The class setup starts the shared web
 * app, the directory and a second web context mounted at /ldapsite, which is built while the
 * ldapHost property is set. The /Phone/Ldap/User path writes under the phonedir.example suffix,
 * while profile edits and sync-all through the second context write under example. Each test seeds
 * its rows with WebApp.sql, makes one or more requests and then checks attributes through the
 * person helper.
 */
package com.telrevia.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telrevia.test.WebApp;
import com.telrevia.test.WebApp.Browser;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

import ldapstub.PhoneDirectory;

/** The phone-book jobs against the stand-in directory on 127.0.0.1:389 (ldap.example etc. through stubs/hosts). */
public class LdapPhoneTest {

    /**
     * Shared by every test and shut down once after the class.
     */
    private static InMemoryDirectoryServer directory;
    private static String ldapSite;

    @BeforeClass
    public static void start() throws Exception {
	WebApp.start();
	directory = PhoneDirectory.start();
	// UserService reads ldapHost when it is made: a second context of the app syncs, the shared one not
	System.setProperty("ldapHost", "ldap.example");
	// The finally clears the property even when adding the context throws, so the value cannot
	// reach anything else this JVM builds later.
	try {
	    WebApp.addHandler(WebApp.webApp("/ldapsite", "stubs/webapp/override-web.xml"));
	} finally {
	    System.clearProperty("ldapHost");
	}
	// An absolute URL is needed because Browser paths such as "/user_admin" resolve to the shared
	// context, which does not sync.
	ldapSite = "https://localhost:" + WebApp.httpsPort() + "/ldapsite";
    }

    @AfterClass
    public static void stop() {
	directory.shutDown(true);
    }

    /**
     * The rdn must arrive already escaped; "uid=ldp\\,one" with suffix phonedir.example gives
     * uid=ldp\,one,ou=people,ou=dept,o=phonedir.example. The result is null when no such entry
     * exists, which the tests use to assert removal.
     */
    private static Entry person(String rdn, String suffix) throws Exception {
	return directory.getEntry(rdn + ",ou=people,ou=dept,o=" + suffix);
    }

    @Test
    public void ldapPhoneAddsModifiesAndRemovesTheEntryOfAnIdWithAComma() throws Exception {
	// One id containing a comma is taken through add, modify and remove, so the DN escaping is
	// used on every operation.
	WebApp.sql("insert into person (person_id, lname, fname) values ('ldp,one', 'Lovelace', 'Ada')");
	// a cleared phone, as the profile form stores it
	WebApp.sql("insert into address (person_id, email, phone, fax) values ('ldp,one', 'ada@example.org', ?, '555-0109')",
	    "");
	Browser browser = new Browser();
	assertTrue(browser.get("/Phone/Ldap/User/ldp,one").contains("Ada Lovelace added"));
	Entry entry = person("uid=ldp\\,one", "phonedir.example");
	assertEquals("555-0109", entry.getAttributeValue("facsimileTelephoneNumber"));
	assertEquals("ada@example.org", entry.getAttributeValue("mail"));
	// The empty phone string must leave no telephoneNumber attribute at all, rather than an empty
	// value.
	assertNull(entry.getAttribute("telephoneNumber"));

	// Setting fax to null must drop facsimileTelephoneNumber on the modify pass.
	WebApp.sql("update address set fax = null, institution = 'Analytical' where person_id = 'ldp,one'");
	assertTrue(browser.get("/Phone/Ldap/User/ldp,one").contains("Ada Lovelace modified"));
	entry = person("uid=ldp\\,one", "phonedir.example");
	assertEquals("Analytical", entry.getAttributeValue("o"));
	assertNull(entry.getAttribute("facsimileTelephoneNumber"));

	// With the address row gone, the next request removes the entry even though the person row
	// remains.
	WebApp.sql("delete from address where person_id = 'ldp,one'");
	assertTrue(browser.get("/Phone/Ldap/User/ldp,one").contains("ldp,one removed"));
	assertNull(person("uid=ldp\\,one", "phonedir.example"));
    }

    @Test
    public void ldapPhoneShowsANameWithMarkupAsText() throws Exception {
	WebApp.sql("insert into person (person_id, lname, fname) values ('ldpbo', 'Diddley', '<b>Bo</b>')");
	WebApp.sql("insert into address (person_id) values ('ldpbo')");
	Browser browser = new Browser();
	assertTrue(browser.get("/Phone/Ldap/User/ldpbo").contains("&lt;b&gt;Bo&lt;/b&gt; Diddley added"));
	// The entry now exists, so the same request reports a modify instead of an add.
	assertTrue(browser.get("/Phone/Ldap/User/ldpbo").contains("&lt;b&gt;Bo&lt;/b&gt; Diddley modified"));
    }

    /** The directory's open connections: established sockets on local port 389 (0185 in hex). */
    private static long directoryConnections() throws IOException {
	long count = 0;
	// Both IPv4 and IPv6 tables are read; this needs Linux /proc.
	for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
	    count += Files.readAllLines(Paths.get(table)).stream().filter(l -> l.matches("\\s*\\d+: \\S+:0185 \\S+ 01 .*")).count();
	return count;
    }

    @Test
    public void ldapPhoneClosesItsDirectoryConnection() throws Exception {
	WebApp.sql("insert into person (person_id, lname, fname) values ('ldpconn', 'Turing', 'Alan')");
	WebApp.sql("insert into address (person_id) values ('ldpconn')");
	long before = directoryConnections();
	Browser browser = new Browser();
	for (int i = 0; i < 3; i++)
	    browser.get("/Phone/Ldap/User/ldpconn");
	// If each request left its connection open, the count would rise by three.
	assertEquals(before, directoryConnections());
    }

    private static String editProfile(String institution, String phone) throws IOException {
	// No login is made; the auth_token must match the value the test writes into the account row.
	return new Browser().post(ldapSite + "/user_admin", "cmd", "submit-edit-profile", "auth_token", "ldpedit-token",
	    "person_id", "ldpedit", "lname", "Hopper", "fname", "Grace", "institution", institution, "email",
	    "grace@example.org", "role", "Admiral", "phone", phone);
    }

    @Test
    public void editProfileSyncsThePersonAgainWhenAFieldIsCleared() throws Exception {
	WebApp.addUser("ldpedit", "Right#Pass1", "APPROVE");
	WebApp.sql("update account set auth_token = 'ldpedit-token' where person_id = 'ldpedit'");
	assertTrue(editProfile("Navy", "555-0201").contains("Contact information change completed"));
	Entry entry = person("uid=ldpedit", "example");
	assertEquals("Grace Hopper", entry.getAttributeValue("cn"));
	assertEquals("555-0201", entry.getAttributeValue("telephoneNumber"));

	// The cleared phone must remove the attribute, not leave the old number behind.
	editProfile("Yale", "");
	entry = person("uid=ldpedit", "example");
	assertEquals("Yale", entry.getAttributeValue("o"));
	assertNull(entry.getAttribute("telephoneNumber"));
    }

    @Test
    public void syncAllRebuildsTheDirectoryFromApprovedAndDirectoryAccounts() throws Exception {
	WebApp.addUser("ldsapprove", "Right#Pass1", "APPROVE", "admin");
	WebApp.addUser("ldsdir", "Right#Pass1", "DIRECTORY");
	WebApp.addUser("ldsapply", "Right#Pass1", "APPLY");
	// uid ignores case: the second of these two is bound over the first one's entry
	WebApp.addUser("LDSCASE", "Right#Pass1", "APPROVE");
	WebApp.addUser("ldscase", "Right#Pass1", "APPROVE");
	directory.add("dn: uid=ldsstale,ou=people,ou=dept,o=example", "objectClass: inetOrgPerson", "uid: ldsstale",
	    "cn: Stale", "sn: Stale");
	Browser browser = new Browser();
	browser.login("ldsapprove", "Right#Pass1", "/user_admin?cmd=profile-home");
	// The whole response body is "ok" when the sync finishes.
	assertEquals("ok", browser.get("/user_admin?cmd=sync-all-ldap").trim());
	assertNotNull(person("uid=ldsapprove", "example"));
	assertNotNull(person("uid=ldsdir", "example"));
	assertNotNull(person("uid=ldscase", "example"));
	// APPLY accounts are skipped, while APPROVE and DIRECTORY accounts are written.
	assertNull(person("uid=ldsapply", "example"));
	// Entries with no matching account are deleted, so the sync rebuilds the tree rather than only
	// adding to it.
	assertNull(person("uid=ldsstale", "example"));
    }
}
