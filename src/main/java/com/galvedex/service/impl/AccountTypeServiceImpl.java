/*
 * Manages account types through the DAO. It builds paged, searchable HQL listings and counts, and
 * keeps the default-registered flag on a single type when one is updated. It also checks a type's
 * user limit and adds missing credit exposure entries for each active currency. listAccountTypes
 * and count build the same name filter, so a page and its total match the same rows.
 */
package com.galvedex.service.impl;

import com.galvedex.model.AccountType;
import com.galvedex.model.AccountTypeCreditExposure;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.User;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.AccountTypeService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.UserLimitServiceException;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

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
	
	@Autowired
	private CurrencyValueService currencyValueService;
	
	private static Logger logger = Logger.getLogger(AccountTypeServiceImpl.class);

	@SuppressWarnings("unchecked")
	@Transactional
	@Deprecated
	public List<AccountType> getAccountTypes() {
		return accountTypeDAO.getAllAccountTypes();
	}

	@SuppressWarnings("unchecked")
	@Transactional
	public List<AccountType> listAccountTypes(int page, final int perPage, final String q, final String orderBy,
			final boolean isAscending) {
		SearchParams params = new SearchParams();
		String query = "FROM AccountType at";

		if (StringUtils.isNotBlank(q)) {
			// escape quotes so the search text stays inside the string literal
			query = query + " where at.name LIKE '%" + StringUtils.replace(q, "'", "''") + "%'";
		}
		// only plain property names may be appended to the query
		if (StringUtils.isNotBlank(orderBy) && orderBy.matches("[\\w.,]+")) {
			query = query + " ORDER BY " + orderBy;

			if (isAscending) {
				query += " ASC";
			} else {
				query += " DESC";
			}
		}
		// Pages are 1-based: page 3 with perPage 20 gives offset 40 and at most 20 rows, while a
		// page or perPage below 1 leaves paging unset.
		if (page >= 1 && perPage >= 1) {
			int offset = (page - 1) * perPage;
			params.setStart(offset);
			params.setMaxResults(perPage);
		}
		return accountTypeDAO.findByQuery(query, null, params);
	}

	@Transactional
	public int count(final String q) {
		String query = "SELECT COUNT(*) FROM AccountType at";
		if (StringUtils.isNotBlank(q)) {
			// escape quotes so the search text stays inside the string literal
			query = query + " where at.name LIKE '%" + StringUtils.replace(q, "'", "''") + "%'";
		}
		// The DAO's count is narrowed to int.
		return (int) accountTypeDAO.findCountByQuery(query, null);
	}

	@Transactional
	public AccountType locateAccountTypeById(String id) {
		// The id must be a decimal number; other text makes parseLong throw NumberFormatException.
		return accountTypeDAO.resurrect(Long.parseLong(id));
	}

	@Transactional
	public AccountType locateAccountTypeName(String name) {
		return accountTypeDAO.getAccountTypeByName(name);
	}

	@Transactional
	public void update(AccountType accountType) {
		// Only a change of the default-registered flag compared with the stored row triggers the
		// extra work. When another type holds the flag, it is cleared on that type through a
		// nested update before this type is merged, so turning the flag on here takes it away from
		// the previous holder.
		AccountType oldAccType = locateAccountTypeById(accountType.getId().toString());
		if (oldAccType.isDefaultRegistered() != accountType.isDefaultRegistered()) {
			AccountType defRegAccType = locateDefaultRegisteredAccountType();
			if (defRegAccType != null) {
				if (!defRegAccType.getId().equals(accountType.getId())) {
					defRegAccType.setDefaultRegistered(false);
					update(defRegAccType);
				}
			}
		}
		accountTypeDAO.merge(accountType);
	}

	@Transactional
	public AccountType locateDefaultRegisteredAccountType() {
		return accountTypeDAO.getDefaultRegistrationAccountType();
	}

	public void validateUserLimit(AccountType accountType) throws UserLimitServiceException {
		logger.debug("###Entering in AccountTypeService.updateUserLimit(Tenant tenant, Long userLimit) method.");
		int maxUsers = accountType.getMaxUsers().intValue();
		// Accepts -1 or 1 through 99999999: for example 0 or -5 throw, while -1 and 500 pass. The
		// error text uses the locale of the system tenant's owner.
		if (maxUsers == 0 || maxUsers < -1 || maxUsers > 99999999) {
			throw new UserLimitServiceException(messageSource.getMessage(
					"js.errors.accounttype.maxuser.valueerror",
					null, tenantService.getSystemTenant().getOwner().getLocale()));
		}
		logger.debug("###Exiting in AccountTypeService.updateUserLimit(Tenant tenant, Long userLimit) method.");
	}

	/**
	 * Returns nothing and changes accountType in place. For each active currency that has no
	 * matching exposure (compared with equals), it appends a new exposure, so active USD and EUR
	 * with only a USD entry add just EUR.
	 */
	public void getAccountTypeCreditExposureList(AccountType accountType, User user) {
		List<CurrencyValue> activeCurrencies = currencyValueService.listActiveCurrencies();
		List<AccountTypeCreditExposure> creditExposureList = accountType.getAccountTypeCreditExposureList();
		for(CurrencyValue cv:activeCurrencies){
			boolean isExists = false;
			for(AccountTypeCreditExposure creditExposure: creditExposureList){
				if(creditExposure.getCurrencyValue().equals(cv)){
					isExists = true;
					break;
				}
			}
			if(!isExists){
				AccountTypeCreditExposure atce = new AccountTypeCreditExposure(accountType, cv, user);
				accountType.getAccountTypeCreditExposureList().add(atce);
			}
		}
	}
}
