/*
 * Shared base for the LDAP DAOs, holding the write switch, logger and template that subclasses
 * check and use before changing directory entries.
 */
package com.galvedex.persistence.ldap;

import com.galvedex.portal.config.Configuration;

import org.apache.log4j.Logger;
import org.springframework.ldap.core.LdapTemplate;

public abstract class GenericLdapDAOImpl {

    protected boolean enabled;
    protected final Logger log = Logger.getLogger("com.galvedex.persistence.ldap");
    protected LdapTemplate ldapTemplate;

    public void setConfiguration(Configuration config) {
        // Writes are enabled only when the directory service flag is on and the directory mode is
        // exactly "push"; before this setter runs, enabled stays false.
        enabled = config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_portal_directory_service_enabled)
                && config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_mode).equals("push");
    }

    public void setLdapTemplate(LdapTemplate ldapTemplate) {
        this.ldapTemplate = ldapTemplate;
    }

}
