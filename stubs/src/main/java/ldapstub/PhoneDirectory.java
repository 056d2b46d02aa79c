/*
 * Stand-in for the two LDAP phone directories the code binds into (ldap.example and
 * ldap.phonedir.example, reached through stubs/hosts): the UnboundID LDAP SDK's in-memory directory
 * server with the standard schema, both suffixes with their ou=dept and ou=people entries, and the
 * bind credentials written in LdapPhoneBinder and LdapPhone.
 */
package ldapstub;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class PhoneDirectory {

    /** Starts the directory on 127.0.0.1:389. */
    public static InMemoryDirectoryServer start() throws Exception {
	InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=example", "o=phonedir.example");
	config.addAdditionalBindCredentials("cn=root, o=example", "<password>");
	config.addAdditionalBindCredentials("cn=root, o=phonedir.example", "PASSWORD_PLACEHOLDER");
	config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"),
	    389, null));
	InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
	for (String suffix : new String[] { "example", "phonedir.example" }) {
	    server.add("dn: o=" + suffix, "objectClass: organization", "o: " + suffix);
	    server.add("dn: ou=dept,o=" + suffix, "objectClass: organizationalUnit", "ou: dept");
	    server.add("dn: ou=people,ou=dept,o=" + suffix, "objectClass: organizationalUnit", "ou: people");
	}
	server.startListening();
	return server;
    }

    public static void main(String[] args) throws Exception {
	start();
	System.out.println("LDAP directory on 127.0.0.1:389 (o=example, o=phonedir.example)");
	Thread.currentThread().join();
    }
}
