/*
 * Checks user credentials against an LDAP directory by attempting a simple bind through JNDI. The
 * setters supply the search base, server URL and port, and these must be set before authenticate
 * or getContext is called, because getContext builds the bind name from the base and the provider
 * URL from url and port. authenticate treats a successful bind as proof of the password and closes
 * the context at once. getUser does not query the directory and returns a user element from the
 * application.
 */
package at.grid.cms.user;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

public class LDAPAuthentication implements AuthenticationModule {

	/**
	 * the LDAP search base.
	 */
	private String base = null;

	/**
	 * server URL.
	 */
	private String url = null;

	/**
	 * the ldap service port.
	 */
	private String port = "389";

	/**
	 * Splits name into a two-character surname prefix and a given-name prefix, so "abcd" gives
	 * sn=ab* and givenName=cd*; a name shorter than two characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private List findUsersByAccountName(CmsUser user, String password,
			String name) throws NamingException {
		List<String> users = new ArrayList<String>();

		String surname = name.substring(0, 2) + "*";
		String firstName = name.substring(2) + "*";

		String filter = "(&(objectClass=user)(sn=" + surname + ")(givenName="
				+ firstName + "))";

		SearchControls controls = new SearchControls();

		controls
				.setReturningAttributes(new String[] { "sn", "givenName",
						"sAMAccountName" });
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		Hashtable env = new Hashtable(11);
		String username = "uid=" + user.getUsername() + "," + this.base;

		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, this.url);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, username);
		env.put(Context.SECURITY_CREDENTIALS, password);

		// Binds as the given CMS user, and each search hit is then stored as its toString text.
		LdapContext ldapContext = new InitialLdapContext(env, null);

		NamingEnumeration answer = ldapContext.search(this.base, filter,
				controls);
		while (answer.hasMoreElements()) {
			users.add(answer.nextElement().toString());
		}
		return users;
	}

	@Override
	public boolean authenticate(CmsApplication app, String username,
			String password) {
		// an empty password would result in an unauthenticated bind
		if (password == null || password.isEmpty()) {
			return false;
		}
		// AuthenticationException is caught before its superclass NamingException, so rejected
		// credentials return false without logging, while other directory errors are logged.
		try {
			DirContext context = this.getContext(username, password);
			try {
				// The context only shows that the bind worked, so a failure while closing it does
				// not change the result.
				context.close();
			} catch (NamingException closeEx) {
			}
			return true;
		} catch (AuthenticationException ex) {
		} catch (NamingException ex) {
			app.getLogger().log(Level.WARNING,
					"A problem occured during LDAP authentication", ex);
		}

		return false;
	}

	public DirContext getContext(String principal, String password)
			throws NamingException {
		Hashtable env = new Hashtable(11);
		// Rdn.escapeValue escapes DN special characters, so a principal like "a,b" becomes "a\,b"
		// and stays one uid value.
		String username = "uid=" + Rdn.escapeValue(principal) + "," + this.base;

		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, this.url + ":" + this.port);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, username);
		env.put(Context.SECURITY_CREDENTIALS, password);

		return new InitialDirContext(env);
	}

	@Override
	public CmsUser getUser(CmsApplication app, String username) {
		// The username is not used; the result is whatever app.createElement returns for type
		// "user" with the admin user.
		return (CmsUser) app.createElement("user", app.getAdminUser());
	}

	/**
	 * the LDAP server base.
	 * 
	 * @param base
	 *            the base to search in.
	 */
	public void setBase(String base) {
		this.base = base;

	}

	/**
	 * the ldap server port used by the service.
	 * 
	 * @param port
	 *            the port to connect.
	 */
	public void setPort(String port) {
		this.port = port;

	}

	/**
	 * the server URL of the LDAP service to connect to.
	 * 
	 * @param url
	 *            the URL of the LDAP service.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
