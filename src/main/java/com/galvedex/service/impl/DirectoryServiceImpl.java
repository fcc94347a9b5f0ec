/*
 * Authenticates users against an LDAP directory and reads their profile attributes, reading every
 * server setting from Configuration on each call. getNewLdapContext opens a manager context from
 * the configured URL, authentication type and SSL flag. authenticateUser uses that context to find
 * the user's DN through the configured filter, then proves the password with a second bind as that
 * DN. getUserDetails uses the same manager context to run one search and translate configured
 * attribute names into fixed map keys. Search values go through escapeFilterValue before entering
 * a filter, and each method releases its context and enumeration through closeQuietly.
 */
package com.galvedex.service.impl;

import com.galvedex.internal.service.DirectoryService;
import com.galvedex.portal.config.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This Class implements the DirectoryService which Provides methods for authenticating user with ldap and to fetch user details from directory.
 */
@Service(value = "directoryService")
public class DirectoryServiceImpl implements DirectoryService {

    private Logger     log    = Logger.getLogger(DirectoryServiceImpl.class);

    @Autowired
    private Configuration config;


    /**
     * Returns null instead of throwing when the bind fails, so callers must check the result;
     * getUserDetails does this and reports invalid.connection. Only the none and simple types are
     * handled: any other value adds no SECURITY_AUTHENTICATION and no credentials. The SSL
     * protocol is requested only on the simple branch.
     */
    private InitialLdapContext getNewLdapContext() {
        String ipAddress = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_url);
        Hashtable<Object, Object> env = new Hashtable<Object, Object>();
        boolean useSSL = config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_directory_server_is_ssl_on);

        // Configure the directory context environment
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ipAddress);

        String securityAuthenticationType = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_security_authentication_type);
        // The comparison is case-sensitive, so "Simple" matches neither branch, and a missing
        // setting throws NullPointerException here.
        if (securityAuthenticationType.equals("none")) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else if (securityAuthenticationType.equals("simple")) {
            String ldapAdminUserDN = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_manager_dn);
            String ldapAdminPassword = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_manager_password);

            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, ldapAdminUserDN);
            env.put(Context.SECURITY_CREDENTIALS, ldapAdminPassword);

            if (useSSL) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
            }
        }
        InitialLdapContext ctxGC = null;
        try {
            // The LDAP context factory connects and binds when the context is built, so a wrong
            // URL or wrong manager credentials show up here as a NamingException.
            ctxGC = new InitialLdapContext(env, null);
            return ctxGC;
        } catch (NamingException ex) {
            // Only the message is logged; the stack trace is dropped.
            log.error(ex.getMessage());
            return null;
        }
    }

    // Closes the given enumeration and context, ignoring nulls and logging any close failure.
    private void closeQuietly(NamingEnumeration<?> answer, InitialLdapContext ctx) {
        try {
            if (answer != null) {
                answer.close();
            }
        } catch (NamingException ex) {
            log.debug(ex.getMessage());
        }
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException ex) {
            log.debug(ex.getMessage());
        }
    }

    // Escapes the characters that have a special meaning in an LDAP search filter (RFC 4515).
    private static String escapeFilterValue(String value) {
        // Null passes through unchanged instead of becoming an empty string.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Each special character becomes a backslash and its two hex digits, so "a*(b)" turns into
        // "a\2a\28b\29" and a user name cannot add wildcards or groups to the filter. Every other
        // character, including non-ASCII ones, is copied unchanged.
        for (char c : value.toCharArray()) {
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean authenticateUser(String userName, String password) {
        log.debug("### Entering authenticateUser Method ###");
        // Step one binds as the manager and searches for the user's entry; step two binds as that
        // entry with the given password.
        InitialLdapContext ctxGc = getNewLdapContext();
        String searchFilter = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_handle_to_match_in_ad);
        // {0} is the placeholder for the escaped user name, and String.replace substitutes every
        // occurrence, so a filter of (uid={0}) with user jo*e becomes (uid=jo\2ae).
        searchFilter = searchFilter.replace("{0}", escapeFilterValue(userName));
        SearchControls searchCtls = new SearchControls();
        // Subtree scope matches entries at any depth below the base DN, not only its direct
        // children.
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String searchBase = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_base_dn);
        String tobeAuthenticatedUserDn = null;
        NamingEnumeration<SearchResult> answer = null;
        try {
            answer = ctxGc.search(searchBase, searchFilter, searchCtls);
            // Only the first match is used, and any others are ignored; with no match the DN stays
            // null and the later check returns false.
            if (answer.hasMoreElements()) {
                SearchResult sr = answer.next();
                // getNameInNamespace gives the full DN, which the bind needs, rather than a name
                // relative to the search base.
                tobeAuthenticatedUserDn = sr.getNameInNamespace();
            }
        } catch (NamingException ex) {
            // A failed search counts as a failed login; the finally block still closes both the
            // enumeration and the manager context.
            return false;
        } finally {
            // The manager context is closed before the user bind, so at most one connection is
            // open at a time.
            closeQuietly(answer, ctxGc);
        }

        // The connection settings are read again so that the user bind goes to the same server the
        // manager used.
        String ipAddress = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_url);
        Hashtable<Object, Object> env = new Hashtable<Object, Object>();
        boolean useSSL = config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_directory_server_is_ssl_on);

        // Configure the directory context environment
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ipAddress);

        // The user's own bind is always simple, so the given password is checked whatever type is
        // configured for the manager context.
        // An unknown user or an empty password would otherwise end in an unauthenticated bind
        if (tobeAuthenticatedUserDn == null || password == null || password.isEmpty()) {
            return false;
        }
        String ldapAdminUserDN = tobeAuthenticatedUserDn;
        String ldapAdminPassword = password;

        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, ldapAdminUserDN);
        env.put(Context.SECURITY_CREDENTIALS, ldapAdminPassword);

        if (useSSL) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }
        log.debug("### Authenticating against old password in Directory Server. ###");
        try {
            // A bind that does not throw is taken as proof of the password. The context is closed
            // straight away.
            InitialLdapContext userCtx = new InitialLdapContext(env, null);
            closeQuietly(null, userCtx);
            log.debug("### Authenticated ###");
            return true;
        } catch (NamingException ex) {
            log.debug("### Authentication Failed. ###");
            return false;
        }
    }

    @Override
    public Map<String, String> getUserDetails(String searchVal, boolean useConfigSearchHandle) {
        // The map is never null. Callers tell the outcomes apart by the error key:
        // invalid.connection when no manager context could be opened, user.not.found when there
        // was no match or the search failed.
        HashMap<String, String> returnMap = new HashMap<String, String>();
        InitialLdapContext ctxGc = getNewLdapContext();
        if (ctxGc != null) {
            // These are the ten configured directory attribute names, one for each profile field.
            String returnedAtts[] = { config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_first_name_mapping),
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_last_name_mapping),
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_email_mapping),
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_company_name_mapping),
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_country_mapping),
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_state_mapping),
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_city_mapping),
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_street_address_1_mapping),
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_street_address_2_mapping),
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_postal_code_mapping) };

            // Unset or blank mappings are dropped so that the search does not request them. If all
            // are blank the array is empty, and JNDI then asks the server to return no attributes.
            ArrayList<String> filteredreturnedAttsList = new ArrayList<String>();
            for (String att : returnedAtts) {
                if (att != null && !att.equals("")) {
                    filteredreturnedAttsList.add(att);
                }
            }
            String[] filteredreturnedAtts = filteredreturnedAttsList.toArray(new String[filteredreturnedAttsList.size()]);
            // This is the reverse lookup from a directory attribute name to a fixed result key. If
            // two settings name the same attribute, the later put wins, so that attribute fills
            // only the key of the later field.
            HashMap<String, String> returnedAttrMap = new HashMap<String, String>();
            returnedAttrMap.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_first_name_mapping), "firstName");
            returnedAttrMap.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_last_name_mapping), "lastName");
            returnedAttrMap.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_email_mapping), "email");
            returnedAttrMap.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_company_name_mapping), "companyName");
            returnedAttrMap.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_country_mapping), "countryName");
            returnedAttrMap.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_state_mapping), "stateName");
            returnedAttrMap.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_city_mapping), "cityName");
            returnedAttrMap.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_street_address_1_mapping), "street1");
            returnedAttrMap.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_street_address_2_mapping), "street2");
            returnedAttrMap.put(config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_postal_code_mapping), "postalCode");
            // Removes the entries created by unset or blank mappings.
            returnedAttrMap.remove(null);
            returnedAttrMap.remove("");

            String searchFilter = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_handle_to_match_in_ad);
            // The configured filter is used only when the caller asks for it and it contains {0}.
            // Otherwise the value is matched against cn: for example, jdoe gives (cn=jdoe).
            if (useConfigSearchHandle && searchFilter.contains("{0}")) {
                searchFilter = searchFilter.replace("{0}", escapeFilterValue(searchVal));
            } else {
                searchFilter = "(cn=" + escapeFilterValue(searchVal) + ")";
            }

            SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtls.setReturningAttributes(filteredreturnedAtts);

            String searchBase = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_base_dn);

            NamingEnumeration<SearchResult> answer = null;
            try {
                answer = ctxGc.search(searchBase, searchFilter, searchCtls);
                // Only the first matching entry supplies the details.
                if (answer.hasMoreElements()) {
                    SearchResult sr = answer.next();
                    Attributes attrs = sr.getAttributes();
                    if (attrs != null) {
                        NamingEnumeration<?> ne = attrs.getAll();
                        while (ne.hasMore()) {
                            Attribute attr = (Attribute) ne.next();
                            // Attributes missing from the map are skipped. The HashMap lookup is
                            // case-sensitive, so the ID the server returns must equal the
                            // configured name exactly.
                            if (returnedAttrMap.get(attr.getID()) != null) {
                                // attr.get() yields only the first value of a multi-valued
                                // attribute, and the cast expects that value to be a String.
                                returnMap.put(returnedAttrMap.get(attr.getID()), (String) attr.get());
                            }
                        }
                        ne.close();
                    }
                } else {
                    returnMap.put("error", "user.not.found");

                }
            } catch (NamingException ex) {
                log.error(ex.getMessage());
                // A search exception is also reported as user.not.found, with the exception
                // message under error_details.
                returnMap.put("error_details", ex.getMessage());
                returnMap.put("error", "user.not.found");
            } finally {
                // Closes the outer enumeration and the context; the attribute enumeration has
                // already been closed inside the loop.
                closeQuietly(answer, ctxGc);
            }
        } else {
            returnMap.put("error", "invalid.connection");
        }
        return returnMap;
    }
}
