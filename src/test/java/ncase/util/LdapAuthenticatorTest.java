/*
 * Checks LdapAuthenticator against an in-memory LDAP directory that is started once for the class
 * on a free port. The directory holds one user in one group. An interceptor turns a bind by
 * principal name into a bind by the user's DN, so the authenticator can log in as user@domain. The
 * tests cover a valid login in the group, a wrong password, a group the user is not in, and the
 * group name that getUserGroup reports.
 */
package ncase.util;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * LDAP login with a group check against an in-memory directory laid out as Active Directory
 * has it: users bind with their user principal name and carry memberOf.
 */
public class LdapAuthenticatorTest {

	private static InMemoryDirectoryServer ldap;
	private static String url;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=example");
		// With no schema the server accepts entries and attributes, such as memberOf, that no
		// standard schema defines.
		config.setSchema(null);
		// Port 0 lets the system pick a free port, which getListenPort reads back below.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		// as Active Directory does, a bind names the user by the principal name
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				SimpleBindRequest r = request.getRequest();
				// Only this one principal name is rewritten; any other bind DN is passed on
				// unchanged.
				if ("jdoe@corp.example".equals(r.getBindDN()))
					request.setRequest(new SimpleBindRequest("CN=John Doe,CN=Users,DC=corp,DC=example",
							r.getPassword().getValue()));
			}
		});
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: DC=corp,DC=example", "objectClass: domain", "dc: corp");
		ldap.add("dn: CN=Users,DC=corp,DC=example", "objectClass: container", "cn: Users");
		ldap.add("dn: CN=Radiologists,CN=Users,DC=corp,DC=example", "objectClass: group",
				"name: Radiologists", "distinguishedName: CN=Radiologists,CN=Users,DC=corp,DC=example");
		ldap.add("dn: CN=John Doe,CN=Users,DC=corp,DC=example", "objectClass: person",
				"userPrincipalName: jdoe@corp.example", "userPassword: secret",
				"distinguishedName: CN=John Doe,CN=Users,DC=corp,DC=example",
				"memberOf: CN=Radiologists,CN=Users,DC=corp,DC=example");
		ldap.startListening();
		// The URL carries the chosen port and is shared by every test through this static field.
		url = "ldap://127.0.0.1:" + ldap.getListenPort();
	}

	@AfterClass
	public static void stopDirectory() {
		// Passing true closes open client connections as well as the listener.
		ldap.shutDown(true);
	}

	@Test
	public void memberOfTheGroupLogsIn() {
		assertTrue(LdapAuthenticator.isValidUser(url, "corp.example", "jdoe", "secret", "Radiologists"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		assertFalse(LdapAuthenticator.isValidUser(url, "corp.example", "jdoe", "wrong", "Radiologists"));
		// The error string is read after the call, so it reflects this failed bind.
		assertTrue(LdapAuthenticator.getErrString().startsWith("authentication error"));
	}

	@Test
	public void userOutsideTheGroupIsRefused() {
		assertFalse(LdapAuthenticator.isValidUser(url, "corp.example", "jdoe", "secret", "Cardiologists"));
		assertEquals("User not in authorised group", LdapAuthenticator.getErrString());
	}

	@Test
	public void adminGroupWinsAfterTheDefaultGroup() throws Exception {
		// Adds two more memberOf values to the shared user; the change persists for any test in
		// this class that runs after it.
		ldap.modify("dn: CN=John Doe,CN=Users,DC=corp,DC=example", "changetype: modify", "add: memberOf",
				"memberOf: CN=App_JalteTia,CN=Users,DC=corp,DC=example",
				"memberOf: CN=App_JalteTia_Admin,CN=Users,DC=corp,DC=example");
		// With both the plain and the admin application group present, the result is admin.
		assertEquals("admin", LdapAuthenticator.getUserGroup(url, "corp.example", "jdoe", "secret"));
	}
}
