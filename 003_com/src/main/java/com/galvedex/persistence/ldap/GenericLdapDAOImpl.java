/*
 * Base for the LDAP writers: holds the shared LdapTemplate and, in initLdapTemplate, reconfigures
 * its context source from the directory settings (URL, base DN, manager credentials,
 * authentication type and SSL). Subclasses check isLdapPushEnabled and then call initLdapTemplate
 * before each directory operation. setLdapTemplate must have run before that, because
 * initLdapTemplate dereferences the template.
 */
package com.galvedex.persistence.ldap;

import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.Configuration.Names;

import java.util.Hashtable;

import javax.naming.Context;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;

public abstract class GenericLdapDAOImpl {

	@Autowired
	private Configuration config;
	protected boolean enabled;
	protected final Logger log = Logger.getLogger("com.galvedex.persistence.ldap");
	protected LdapTemplate ldapTemplate;

	public void setConfiguration(Configuration config) {
		// Push counts as on only when the directory service flag is true and the mode is exactly
		// push.
		this.enabled = config.getBooleanValue(Names.com_pelvaro_cpbm_portal_directory_service_enabled)
				&& config.getValue(Names.com_pelvaro_cpbm_directory_mode).equals("push");
	}

	public void setLdapTemplate(LdapTemplate ldapTemplate) {
		this.ldapTemplate = ldapTemplate;
	}

	public void initLdapTemplate() {
		String url = config.getValue(Names.com_pelvaro_cpbm_directory_server_url);
		String baseDn = config.getValue(Names.com_pelvaro_cpbm_directory_server_base_dn);
		String userDn = config.getValue(Names.com_pelvaro_cpbm_directory_server_manager_dn);
		String password = config.getValue(Names.com_pelvaro_cpbm_directory_server_manager_password);

		// These JNDI settings become the context source's base environment properties. Caching of
		// environment properties is switched off, so the new URL, base and credentials apply to
		// the next connection. The context source is cast to LdapContextSource, so a template
		// built on another ContextSource type fails with ClassCastException.
		Hashtable<Object, Object> env = new Hashtable<Object, Object>();
		boolean useSSL = config.getBooleanValue(Names.com_pelvaro_cpbm_directory_server_is_ssl_on);

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		String securityAuthenticationType = config.getValue(Names.com_pelvaro_cpbm_directory_server_security_authentication_type);
		// Only none and simple are recognised; any other value leaves SECURITY_AUTHENTICATION
		// unset, and SSL is requested only under simple.
		if (securityAuthenticationType.equals("none"))
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		else if (securityAuthenticationType.equals("simple")) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, userDn); // specify the userDn to
															// be used to get
															// access rights
			env.put(Context.SECURITY_CREDENTIALS, password); // specify
																// password to
																// authenticate
																// userDn
			if (useSSL)
				env.put(Context.SECURITY_PROTOCOL, "ssl"); // set communication
															// between LDAP and
															// client server to
															// be SSL protocol
		}

		((LdapContextSource) ldapTemplate.getContextSource()).setCacheEnvironmentProperties(false);
		((LdapContextSource) ldapTemplate.getContextSource()).setUrl(url + "/");
		((LdapContextSource) ldapTemplate.getContextSource()).setBase(baseDn);
		((LdapContextSource) ldapTemplate.getContextSource()).setUserDn(userDn);
		((LdapContextSource) ldapTemplate.getContextSource()).setPassword(password);
		((LdapContextSource) ldapTemplate.getContextSource()).setBaseEnvironmentProperties(env);
	}

	/**
	 * Reads both settings on every call, so a configuration change applies to the next write.
	 */
	public boolean isLdapPushEnabled() {
		return config.getBooleanValue(Names.com_pelvaro_cpbm_portal_directory_service_enabled)
				&& config.getValue(Names.com_pelvaro_cpbm_directory_mode).equals("push");
	}
}
