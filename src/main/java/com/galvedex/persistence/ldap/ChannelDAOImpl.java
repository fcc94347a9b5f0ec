package com.galvedex.persistence.ldap;

import com.galvedex.model.Channel;
import com.galvedex.persistence.ChannelLdapDAO;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.naming.Name;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.support.AbstractContextMapper;

/**
 * Channel LDAP persistence class to store/remove channels in an LDAP based authentication
 * environment.
 */
public class ChannelDAOImpl extends GenericLdapDAOImpl implements ChannelLdapDAO {

    /**
     * Creates this channel in LDAP.
     * 
     * @param channel
     *            the channel to create
     */
    @Override
    public void create(Channel channel) {
        log.debug("In create channel in LDAP");
        // Nothing is written unless the directory service is enabled in push mode.
        if (!enabled) {
            return;
        }

        // The DN has a single component, ou=<channel name>, for example "ou=web". The template
        // resolves it relative to its base.
        Name dn = buildDn(channel);
        log.debug("Creating channel in LDAP: " + dn);
        // A null object is bound, so the new entry carries only the attributes built below.
        ldapTemplate.bind(dn, null, buildAttributes(channel));
    }

    /**
     * Updates this channel in LDAP. Not supported.
     * 
     * @param channel
     *            the channel to update
     */
    @Override
    public void update(Channel channel) {

    }

    /**
     * Removes this channel from LDAP.
     * 
     * @param channel
     *            the channel which will be deleted
     */
    @Override
    public void delete(Channel channel) {
        if (!enabled) {
            return;
        }
        // Deleting Channel on LDAP
        Name dn = buildDn(channel);
        log.debug("Deleting channel in LDAP: " + dn);
        // An LDAP entry that still has children cannot be unbound. Organizational units found
        // under the channel are therefore unbound deepest first, after the search, before the
        // channel entry itself is removed.
        List<?> found = ldapTemplate.search(buildDn(channel), "(objectclass=organizationalUnit)",
                new AbstractContextMapper() {

                    public Object doMapFromContext(DirContextOperations ctx) {
                        return ctx.getDn();
                    }
                });
        Collections.sort(found, new Comparator<Object>() {
            public int compare(Object a, Object b) {
                return ((Name) b).size() - ((Name) a).size();
            }
        });
        for (Object child : found) {
            if (((Name) child).size() > dn.size()) {
                ldapTemplate.unbind((Name) child);
            }
        }
        ldapTemplate.unbind(dn);
    }

    /**
     * LDAP distinguished name for this channel.
     * 
     * @param channel
     *            the channel containing the attrs used to build the Name
     * @return the Name (the channel is an organizational unit)
     */
    private Name buildDn(Channel channel) {

        DistinguishedName dn = new DistinguishedName();
        dn.append("ou", channel.getName());
        return dn;
    }

    /**
     * LDAP attributes for this channel.
     * 
     * @param channel
     *            the channel containing the attrs used to build the attrs
     * @return the attrs
     */
    private Attributes buildAttributes(Channel channel) {
        Attributes attrs = new BasicAttributes();
        BasicAttribute ocattr = new BasicAttribute("objectclass");
        ocattr.add("top");
        ocattr.add("organizationalUnit");
        attrs.put(ocattr);
        attrs.put("ou", channel.getName());
        return attrs;
    }

}
