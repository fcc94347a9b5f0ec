package com.galvedex.service.impl;

import com.galvedex.internal.service.DirectoryService;
import com.galvedex.portal.config.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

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
 * @see com.galvedex.internal.service.DirectoryService
 *
 */
@Service("directoryService")
public class DirectoryServiceImpl implements DirectoryService {

    private Logger log = Logger.getLogger(DirectoryServiceImpl.class);

    @Autowired
    private Configuration config;

    /**
     * 
     * @return LdapContext for directory server connection
     */
    private InitialLdapContext getNewLdapContext() {
        String ipAddress = config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_url);


        Hashtable<Object, Object> env = new Hashtable<Object, Object>();

        boolean useSSL = false;

        env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(javax.naming.Context.PROVIDER_URL, ipAddress);

        String securityAuthenticationType =
                config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_security_authentication_type);
        if (securityAuthenticationType.equals("none")) {
            env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "none");
        } else if (securityAuthenticationType.equals("simple")) {
            // In simple authentication, the manager DN and password are taken from the configuration
            String ldapAdminUserDN =
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_manager_dn);

            String ldapAdminPassword =
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_manager_password);

            env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");
            env.put(javax.naming.Context.SECURITY_PRINCIPAL, ldapAdminUserDN);
            env.put(javax.naming.Context.SECURITY_CREDENTIALS, ldapAdminPassword);

            if (useSSL) {
                env.put(javax.naming.Context.SECURITY_PROTOCOL, "ssl");
            }
        }

        InitialLdapContext ctxGC = null;
        try {
            ctxGC =
                    new InitialLdapContext(env, null);
        } catch (NamingException ex) {
            log.error(ex.getMessage());
        }
        return ctxGC;
    }

    public boolean authenticateUser(String userName, String password) {
        return false;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private static String escapeLdapFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\u0000':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    @Override
    public Map<String, String> getUserDetails(String searchVal, boolean useConfigSearchHandle) {
        HashMap<String, String> returnMap = new HashMap<String, String>();

        InitialLdapContext ctxGc = getNewLdapContext();

        if (ctxGc != null) {
            String[] returnedAtts =
                    {config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_first_name_mapping),
                            config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_last_name_mapping),
                            config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_email_mapping),
                            config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_company_name_mapping),
                            config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_country_mapping),
                            config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_state_mapping),
                            config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_city_mapping),
                            config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_street_address_1_mapping),
                            config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_street_address_2_mapping),
                            config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_user_postal_code_mapping)};

            ArrayList<String> filteredreturnedAttsList = new ArrayList<String>();

            for (String att : returnedAtts) {
                if (att != null && !att.equals(""))
                    filteredreturnedAttsList.add(att);
            }
            String[] filteredreturnedAtts =
                    filteredreturnedAttsList.toArray(new String[filteredreturnedAttsList.size()]);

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

            // Some attributes may not be specified in the admin console
            returnedAttrMap.remove(null);
            returnedAttrMap.remove("");

            String searchFilter =
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_handle_to_match_in_ad);

            String escapedSearchVal = escapeLdapFilterValue(searchVal);
            if (useConfigSearchHandle && searchFilter.contains("{0}"))
                searchFilter = searchFilter.replace("{0}", escapedSearchVal);
            else
                searchFilter = "(cn=" + escapedSearchVal + ")";

            SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtls.setReturningAttributes(filteredreturnedAtts);

            String searchBase =
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_directory_server_base_dn);

            NamingEnumeration<SearchResult> answer = null;
            try {

                // Search for objects using the filter
                answer =
                        ctxGc.search(searchBase, searchFilter, searchCtls);

                // Only the first search result is used
                if (answer.hasMoreElements()) {
                    SearchResult sr = answer.next();
                    Attributes attrs = sr.getAttributes();

                    if (attrs != null) {
                        NamingEnumeration<?> ne = attrs.getAll();
                        while (ne.hasMore()) {
                            Attribute attr = (Attribute) ne.next();

                            if (returnedAttrMap.get(attr.getID()) != null)
                                returnMap.put(returnedAttrMap.get(attr.getID()), (String) attr.get());
                        }

                        ne.close();
                    }
                } else
                    returnMap.put("error", "user.not.found");

            } catch (NamingException ex) {
                log.error(ex.getMessage());
                returnMap.put("error_details", ex.getMessage());

                returnMap.put("error", "user.not.found");
            } finally {
                if (answer != null) {
                    try {
                        answer.close();
                    } catch (NamingException ex) {
                        log.error(ex.getMessage());
                    }
                }
                try {
                    ctxGc.close();
                } catch (NamingException ex) {
                    log.error(ex.getMessage());
                }
            }
        } else {
            returnMap.put("error", "invalid.connection");
        }
        return returnMap;
    }

}
