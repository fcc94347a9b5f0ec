/*
 * Serves account types from AccountTypeDAO: paged listing, counting, lookups by id, by name or by
 * the default registration flag, and merging changes. listAccountTypes and count build HQL text
 * with the same optional name filter, so a page and its total agree when given the same q. An
 * order-by is appended only when isPropertyPath accepts it, so only dotted identifier paths reach
 * the query text. validateUserLimit checks an account type's max-users value and reports a failure
 * with a message in the system tenant owner's locale.
 */
package com.galvedex.service.impl;

import com.galvedex.model.AccountType;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.AccountTypeService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.UserLimitServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation providing access to static model objects.
 *
 */

@Service("accountTypeService")
public class AccountTypeServiceImpl implements AccountTypeService {

    @Autowired
    private AccountTypeDAO accountTypeDAO;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private UserService userService;

    @Resource(name = "messageSource")
    protected MessageSource messageSource;

    private static Logger logger = Logger.getLogger(AccountTypeServiceImpl.class);

    @Deprecated
    @Transactional	
    public List<AccountType> getAccountTypes() {
        List<AccountType> accountTypesList = accountTypeDAO.getAllAccountTypes();
        return accountTypesList;
    }

    @Transactional	
    public List<AccountType> listAccountTypes(int page, int perPage, String q, String orderBy,
            boolean isAscending) {

        // The search parameters stay at their defaults unless both page and perPage are at least
        // 1.
        SearchParams params = new SearchParams();

        String query = "FROM AccountType at";
        Map<String, Object> parameters = null;
        // The search text is bound as parameter q inside % wildcards, so "gold" matches any name
        // containing "gold". A blank or null q leaves parameters null and the query unfiltered.
        if (StringUtils.isNotBlank(q)) {
            query += " where at.name LIKE :q";
            parameters = new HashMap<String, Object>();
            parameters.put("q", "%" + q + "%");
        }

        // The order-by is trimmed and appended only if it is a dotted identifier path such as
        // "at.name". Text like "name desc" is ignored, and the results come in the DAO's default
        // order.
        if (StringUtils.isNotBlank(orderBy) && isPropertyPath(orderBy.trim())) {
            query += " ORDER BY " + orderBy.trim();
            if (isAscending) {
                query += " ASC";
            } else {
                query += " DESC";
            }
        }
        // Pages are 1-based: page 3 with perPage 20 gives offset 40 and at most 20 rows. A value
        // below 1 in either argument turns paging off.
        if (page >= 1 && perPage >= 1) {
            int offset = (page - 1) * perPage;
            params.setStart(offset);
            params.setMaxResults(perPage);
        }

        return accountTypeDAO.findByQuery(query, parameters, params);
    }

    /**
     * Accepts only dot-separated Java identifiers. The limit of -1 keeps trailing empty segments,
     * so "at.", ".name" and "a..b" all fail the empty-segment check.
     */
    private static boolean isPropertyPath(String path) {
        for (String segment : path.split("\\.", -1)) {
            if (segment.isEmpty() || !Character.isJavaIdentifierStart(segment.charAt(0))) {
                return false;
            }
            for (int i = 1; i < segment.length(); i++) {
                if (!Character.isJavaIdentifierPart(segment.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Transactional	
    public int count(String q) {

        // Must keep the same where clause as listAccountTypes so the count matches the listed
        // rows. It has no ordering or paging.
        String query = "SELECT COUNT(*) FROM AccountType at";
        Map<String, Object> parameters = null;

        if (StringUtils.isNotBlank(q)) {
            query += " where at.name LIKE :q";
            parameters = new HashMap<String, Object>();
            parameters.put("q", "%" + q + "%");
        }

        // The DAO's count is narrowed to int by the cast.
        return (int) accountTypeDAO.findCountByQuery(query, parameters);
    }

    @Transactional	
    public AccountType locateAccountTypeById(String id) {
        // The id must be decimal text; Long.parseLong throws NumberFormatException for null or
        // non-numeric input.
        return accountTypeDAO.resurrect(Long.parseLong(id));
    }

    @Transactional	
    public AccountType locateAccountTypeName(String name) {
        return accountTypeDAO.getAccountTypeByName(name);
    }

    @Transactional	
    public void update(AccountType accountType) {
        accountTypeDAO.merge(accountType);
    }

    @Transactional	
    public AccountType locateDefaultRegisteredAccountType() {
        return accountTypeDAO.getDefaultRegistrationAccountType();
    }

    @Override
    public void validateUserLimit(AccountType accountType) throws UserLimitServiceException {
        logger.debug("###Entering in AccountTypeService.updateUserLimit(Tenant tenant, Long userLimit) method.");
        int maxUsers = accountType.getMaxUsers().intValue();
        // Accepted values are -1 and 1 through 99999999. Zero, anything below -1, and anything
        // above 99999999 are rejected; for example, -1 passes and -2 fails.
        if (0 == maxUsers || -1 > maxUsers || 99999999 < maxUsers) {
            // The message locale comes from the system tenant's owner, not from the current user.
            throw new UserLimitServiceException(messageSource.getMessage("js.errors.accounttype.maxuser.valueerror",
                    null, tenantService.getSystemTenant().getOwner().getLocale()));
        }
        logger.debug("###Exiting in AccountTypeService.updateUserLimit(Tenant tenant, Long userLimit) method.");
    }

}
