package com.galvedex.persistence.ldap;

import com.galvedex.model.User;
import com.galvedex.persistence.UserLdapDAO;

import javax.naming.Name;

import org.apache.commons.lang.StringUtils;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;

/**
 * User LDAP persistence class to store/update/remove users in an LDAP based authentication
 * environment.
 */
public class UserDAOImpl extends GenericLdapDAOImpl implements UserLdapDAO {

    /**
     * This stores the template exactly as the inherited setter does.
     */
    @Override
    public void setLdapTemplate(LdapTemplate ldapTemplate) {
        this.ldapTemplate = ldapTemplate;
    }

    /**
     * Creates this user in LDAP.
     * 
     * @param user
     *            the user to create
     */
    @Override
    public void create(User user) {
        if (!enabled) {
            return;
        }

        Name dn = buildDn(user);
        log.debug("Creating user in LDAP: " + dn);
        // A new DirContextAdapter holds the DN and the mapped attributes, and bind() creates the
        // entry from it.
        DirContextAdapter context = new DirContextAdapter(dn);
        mapToContext(user, context);
        ldapTemplate.bind(context);
    }

    /**
     * Updates User on the LDAP server.
     * 
     * @param user
     *            the user to update
     */
    @Override
    public void update(User user) {
        // The password stored on the user is used. If it is null or empty, the userPassword
        // attribute is left untouched.
        update(user, user.getLdapPassword());
    }

    /**
     * Updates password for user on the LDAP server.
     * 
     * @param user
     *            the user to update
     * @param ldapPassword
     *            the new ldap password
     */
    @Override
    public void update(User user, String ldapPassword) {
        if (!enabled) {
            return;
        }

        Name dn = buildDn(user);
        log.debug("Updating user in LDAP: " + dn);
        // The entry must already exist. modifyAttributes sends only the attributes changed on the
        // looked-up context.
        DirContextOperations context = ldapTemplate.lookupContext(dn);
        mapToContext(user, ldapPassword, context);
        ldapTemplate.modifyAttributes(context);
    }

    /**
     * Removes this user from LDAP.
     * 
     * @param user
     *            the user which will be deleted
     */
    @Override
    public void delete(User user) {
        if (!enabled) {
            return;
        }

        // Every "_<id>_" is removed from the username before the DN is built. For example, user id
        // 42 with username "bob_42_" gives "uid=bob".
        Name dn = buildDnForDeletion(user);
        log.debug("Deleting user in LDAP: " + dn);
        ldapTemplate.unbind(dn);
    }

    /**
     * LDAP distinguished name for this user.
     * 
     * @param user
     *            the user containing the attrs used to build the Name
     * @return the Name
     */
    private Name buildDn(User user) {
        // getTenant() must not return null, or building the DN fails.
        String channelName = "CloudPortal";
        if (user.getTenant().getSourceChannel() != null) {
            channelName = user.getTenant().getSourceChannel().getName();
        }

        return buildDn(channelName, user.getUsername(), user.getTenant().getAccountId());
    }

    /**
     * LDAP distinguished name for a deleted user, with the "_<id>_" marker stripped from the
     * username.
     */
    private Name buildDnForDeletion(User user) {
        String channelName = "CloudPortal";
        if (user.getTenant().getSourceChannel() != null) {
            channelName = user.getTenant().getSourceChannel().getName();
        }
        String deletedUsername = StringUtils.remove(user.getUsername(), "_" + user.getId() + "_");
        return buildDn(channelName, deletedUsername, user.getTenant().getAccountId());
    }

    /**
     * LDAP distinguished name for this user.
     * 
     * @param channelName
     *            the channel name
     * @param username
     *            the username
     * @param accountId
     *            the account id
     * @return the Name
     */
    private Name buildDn(String channelName, String username, String accountId) {
        // Channel "web", account "A1" and user "bob" give "uid=bob,ou=A1,ou=web". This sits under
        // the tenant entry created by TenantDAOImpl.
        DistinguishedName dn = new DistinguishedName();
        dn.append("ou", channelName);
        dn.append("ou", accountId);
        dn.append("uid", username);
        return dn;
    }

    /**
     * Add attributes of the user.
     * 
     * @param user
     *            the user
     * @param context
     *            the context
     */
    private void mapToContext(User user, DirContextOperations context) {
        mapToContext(user, user.getLdapPassword(), context);
    }

    /**
     * Map to context.
     * 
     * @param user
     *            the user
     * @param ldapPassword
     *            the ldap password
     * @param context
     *            the context
     */
    private void mapToContext(User user, String ldapPassword, DirContextOperations context) {
        // Object classes, uid, email, givenName and sn are always set, on both create and update.
        context.setAttributeValues("objectclass", new String[]{"account", "extensibleObject"});
        context.setAttributeValue("uid", user.getUsername());
        context.setAttributeValue("email", user.getEmail());
        context.setAttributeValue("givenName", user.getFirstName());
        context.setAttributeValue("sn", user.getLastName());
        // Phone and title are set only when non-empty. On update, an emptied value therefore
        // leaves whatever the entry already holds.
        if ((user.getPhone() != null) && (user.getPhone().length() > 0)) {
            context.setAttributeValue("telephoneNumber", user.getPhone());
        }
        if ((user.getTitle() != null) && (user.getTitle().length() > 0)) {
            context.setAttributeValue("title", user.getTitle());
        }
        // A null or empty password is never written. On create the entry gets no userPassword, and
        // on update the existing one stays.
        if ((ldapPassword != null) && (ldapPassword.length() > 0)) {
            context.setAttributeValue("userPassword", ldapPassword);
        }
    }
}
