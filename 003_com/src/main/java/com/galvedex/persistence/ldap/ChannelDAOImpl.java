/*
 * Mirrors Channel entries into an LDAP directory when push mode is enabled. create binds a new
 * entry, and delete removes it together with matching entries beneath it. Both first call
 * initLdapTemplate, so the template uses the current connection settings. The DN and attributes
 * come from the channel's directory name and the configured naming attribute and object classes.
 */
package com.galvedex.persistence.ldap;

import com.galvedex.model.Channel;
import com.galvedex.persistence.ChannelLdapDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.Configuration.Names;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.naming.Name;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.support.AbstractContextMapper;

public class ChannelDAOImpl extends GenericLdapDAOImpl implements ChannelLdapDAO {

	@Autowired
	private Configuration config;

	@Override
	public void create(Channel channel) {
		try {
			log.debug("In create channel in LDAP");
			// Returns without touching the directory when push mode is off.
			if (!isLdapPushEnabled())
				return;
			initLdapTemplate();
			Name dn = buildDn(channel);
			log.debug("Creating channel in LDAP: " + dn);
			ldapTemplate.bind(dn, null, buildAttributes(channel));
		} catch (Exception e) {
			log.error("error creating channel in LDAP", e);
			// Any failure in the try block, including one in initLdapTemplate, surfaces as an
			// LDAPException carrying the original cause.
			throw new LDAPException(e);
		}
	}

	@Override
	public void update(Channel channel) {
	}

	@Override
	public void delete(Channel channel) {
		try {
			if (!isLdapPushEnabled())
				return;
			initLdapTemplate();
			Name dn = buildDn(channel);
			log.debug("Deleting channel in LDAP: " + dn);

			String searchString = "(objectclass=" + config.getValue(Names.com_pelvaro_cpbm_directory_server_channel_class_type)
					+ ")";
			// Matching entries under the channel DN are unbound deepest first, after the search,
			// before the channel entry itself.
			List<?> found = ldapTemplate.search(buildDn(channel), searchString,
					new AbstractContextMapper() {
						public Object doMapFromContext(DirContextOperations ctx) {
							return ctx.getDn();
						}
					});
			Collections.sort(found, new Comparator<Object>() {
				public int compare(Object a, Object b) {
					// Orders by descending component count: comparing a 3-component DN a with a
					// 2-component DN b gives 2 - 3 = -1, so a comes first. LDAP refuses to delete
					// an entry that still has children.
					return ((Name) b).size() - ((Name) a).size();
				}
			});
			for (Object child : found) {
				// The subtree search also returns the channel entry itself when it matches the
				// filter. The size check skips it here, so it is unbound once, last.
				if (((Name) child).size() > dn.size()) {
					ldapTemplate.unbind((Name) child);
				}
			}
			ldapTemplate.unbind(dn);
		} catch (Exception e) {
			log.error("error deleting channel in LDAP", e);
			throw new LDAPException(e);
		}
	}

	private Name buildDn(Channel channel) {
		DistinguishedName dn = new DistinguishedName();
		// Gives a one-component DN, such as ou=Sales for identifier ou and directory name Sales,
		// relative to the base DN set in initLdapTemplate.
		dn.append(config.getValue(Names.com_pelvaro_cpbm_directory_server_channel_dn_identifier),
				channel.getNameInDirectoryServer());
		return dn;
	}

	private Attributes buildAttributes(Channel channel) {
		Attributes attrs = new BasicAttributes();
		BasicAttribute ocattr = new BasicAttribute("objectclass");
		// The class type setting may list several classes separated by semicolons;
		// top;organizationalUnit gives two objectclass values. The naming attribute is added as
		// well, since an entry must carry its own RDN value.
		String[] classType = config.getValue(Names.com_pelvaro_cpbm_directory_server_channel_class_type).split(";");
		for (String ct : classType)
			ocattr.add(ct);
		attrs.put(ocattr);
		attrs.put(config.getValue(Names.com_pelvaro_cpbm_directory_server_channel_dn_identifier),
				channel.getNameInDirectoryServer());
		return attrs;
	}
}
