package com.galvedex.persistence.ldap;

import com.galvedex.model.Tenant;
import com.galvedex.persistence.TenantLdapDAO;

import javax.naming.Name;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.support.AbstractContextMapper;

/**
 * Tenant LDAP persistence class to store/update/remove tenants in an LDAP based authentication
 * environment.
 */
public class TenantDAOImpl extends GenericLdapDAOImpl implements TenantLdapDAO {

    /**
     * Creates this tenant in LDAP.
     * 
     * @param tenant
     *            the tenant to create
     */
    @Override
    public void create(Tenant tenant) {
        if (!enabled) {
            return;
        }

        Name dn = buildDn(tenant);
        log.debug("Creating tenant in LDAP: " + dn);
        ldapTemplate.bind(dn, null, buildAttributes(tenant));
    }

    @Override
    public void update(Tenant tenant) {
        if (!enabled) {
            return;
        }

        Name dn = buildDn(tenant);
        log.debug("Updating tenant in LDAP: " + dn);
        // The attributes are replaced in place, so entries beneath the tenant stay untouched.
        Attributes attrs = buildAttributes(tenant);
        ldapTemplate.modifyAttributes(dn, new ModificationItem[] {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrs.get("objectclass")),
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrs.get("ou")) });
    }

    @Override
    public void delete(Tenant tenant) {
        if (!enabled) {
            return;
        }
        // Deleting Tenant on LDAP
        Name dn = buildDn(tenant);
        log.debug("Deleting tenant in LDAP: " + dn);
        // Account entries (users) under the tenant are unbound during the search. The tenant entry
        // is removed only after that, since a non-leaf entry cannot be unbound.
        ldapTemplate.search(buildDn(tenant), "(objectclass=account)", new AbstractContextMapper() {

            public Object doMapFromContext(DirContextOperations ctx) {
                ldapTemplate.unbind(ctx.getDn());
                return ctx.getDn();
            }
        });
        ldapTemplate.unbind(dn);

    }

    /**
     * LDAP distinguished name for this tenant.
     * 
     * @param tenant
     *            the tenant containing the attrs used to build the Name
     * @return the Name
     */
    private Name buildDn(Tenant tenant) {
        // A tenant with no source channel is placed under "CloudPortal". UserDAOImpl uses the same
        // default, so users land under their tenant's entry.
        String channelName = "CloudPortal";
        if (tenant.getSourceChannel() != null) {
            channelName = tenant.getSourceChannel().getName();
        }

        return buildDn(channelName, tenant.getAccountId());
    }

    /**
     * LDAP distinguished name for this tenant.
     * 
     * @param channelName
     *            the channel name
     * @param accountId
     *            the account id
     * @return the Name
     */
    private Name buildDn(String channelName, String accountId) {
        // Each append adds a less significant component. Channel "web" and account "A1" give
        // "ou=A1,ou=web".
        DistinguishedName dn = new DistinguishedName();
        dn.append("ou", channelName);
        dn.append("ou", accountId);
        return dn;
    }

    /**
     * LDAP attributes for this tenant.
     * 
     * @param tenant
     *            the tenant containing the attrs used to build the attrs
     * @return the attrs
     */
    private Attributes buildAttributes(Tenant tenant) {
        Attributes attrs = new BasicAttributes();
        BasicAttribute ocattr = new BasicAttribute("objectclass");
        ocattr.add("top");
        ocattr.add("organizationalUnit");
        attrs.put(ocattr);
        // The ou attribute must equal the last RDN value, which is the account id.
        attrs.put("ou", tenant.getAccountId());
        return attrs;
    }

}
