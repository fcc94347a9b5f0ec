/*
 * Mirrors Tenant accounts into the LDAP directory when push mode is enabled, each as an entry
 * nested under its source channel's entry. create binds a new entry, update rewrites the mapped
 * attributes of the existing one, and delete removes the entry together with matching entries
 * beneath it. Each of the three calls initLdapTemplate first. mapToContext sets the object classes
 * and account attribute for both create and update.
 */
package com.galvedex.persistence.ldap;

import com.galvedex.model.Tenant;
import com.galvedex.persistence.TenantLdapDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.Configuration.Names;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.naming.Name;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.support.AbstractContextMapper;

public class TenantDAOImpl extends GenericLdapDAOImpl implements TenantLdapDAO {

	@Autowired
	private Configuration config;

	@Override
	public void create(Tenant tenant) {
		if (!isLdapPushEnabled())
			return;
		initLdapTemplate();
		Name dn = buildDn(tenant);
		DirContextAdapter context = new DirContextAdapter(dn);
		mapToContext(tenant, context);
		log.debug("Creating tenant in LDAP: " + dn);
		try {
			// Only the bind is wrapped, so a failure in initLdapTemplate or while building the DN
			// propagates without LDAPException.
			ldapTemplate.bind(context);
		} catch (Exception e) {
			log.error("Error creating tenant in LDAP", e);
			throw new LDAPException(e);
		}
	}

	@Override
	public void update(Tenant tenant) {
		if (!isLdapPushEnabled())
			return;
		initLdapTemplate();
		Name dn = buildDn(tenant);
		// The entry must already exist: the lookup throws when the tenant DN is absent, and with
		// no try block that error is not wrapped in LDAPException.
		DirContextOperations context = ldapTemplate.lookupContext(dn);
		mapToContext(tenant, context);
		log.debug("Updating tenant in LDAP: " + dn);
		// The attributes are changed in place, so entries beneath the tenant stay untouched.
		ldapTemplate.modifyAttributes(context);
	}

	@Override
	public void delete(Tenant tenant) {
		try {
			if (!isLdapPushEnabled())
				return;
			initLdapTemplate();
			Name dn = buildDn(tenant);
			log.debug("Deleting tenant in LDAP: " + dn);
	 		// The filter uses the account class type, so the tenant entry itself matches too. The
	 		// size check below skips it so that it is unbound last.
	 		String searchString = "(objectclass=" + config.getValue(Names.com_pelvaro_cpbm_directory_server_account_class_type) + ")";

	 		// Matching entries under the tenant DN are unbound deepest first, after the search, before
	 		// the tenant entry itself.
	 		List<?> found = ldapTemplate.search(buildDn(tenant), searchString, new AbstractContextMapper() {
		            public Object doMapFromContext(DirContextOperations ctx) {
		                return ctx.getDn();
		            }
			});
			Collections.sort(found, new Comparator<Object>() {
				public int compare(Object a, Object b) {
					// Deepest first: comparing a 3-component DN a with a 2-component DN b returns
					// -1, placing a ahead.
					return ((Name) b).size() - ((Name) a).size();
				}
			});
			for (Object child : found) {
				if (((Name) child).size() > dn.size()) {
					ldapTemplate.unbind((Name) child);
				}
			}
			ldapTemplate.unbind(dn);
		} catch (Exception e) {
			log.error("Error deleting tenant in LDAP", e);
			throw new LDAPException(e);
		}
	}

	private Name buildDn(Tenant tenant) {
		// A tenant without a source channel is filed under the CloudPortal channel name.
		String channelName = "CloudPortal";
		if(tenant.getSourceChannel() != null)
			channelName = tenant.getSourceChannel().getNameInDirectoryServer();
		return buildDn(channelName, tenant.getAccountId());
	}

	private Name buildDn(String channelName, String accountId) {
		DistinguishedName dn = new DistinguishedName();
		// The channel component uses the same setting as ChannelDAOImpl, and append adds the
		// account component below it. The tenant DN therefore has two components and sits directly
		// beneath that channel's entry.
		dn.append(config.getValue(Names.com_pelvaro_cpbm_directory_server_channel_dn_identifier), channelName);
		dn.append(config.getValue(Names.com_pelvaro_cpbm_directory_server_account_dn_identifier), accountId);
		return dn;
	}

	private void mapToContext(Tenant tenant, DirContextOperations context) {
		context.setAttributeValues("objectclass",
				config.getValue(Names.com_pelvaro_cpbm_directory_server_account_class_type).split(";"));
		// The account id is both the RDN value and this attribute's value, keeping the entry
		// consistent with its DN.
		context.setAttributeValue(config.getValue(Names.com_pelvaro_cpbm_directory_server_account_dn_identifier), tenant.getAccountId());
	}
}
