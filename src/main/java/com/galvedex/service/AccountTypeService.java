/*
 * Declares reads and updates of account types, a user-limit check that reports a breach through
 * UserLimitServiceException, and paged, searchable listing whose list and count methods both need
 * ROLE_ACCOUNT_CRUD.
 */
package com.galvedex.service;

import com.galvedex.model.AccountType;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.UserLimitServiceException;

import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

public interface AccountTypeService {
	List<AccountType> getAccountTypes();

	void update(AccountType accountType);

	AccountType locateAccountTypeById(String id);

	AccountType locateAccountTypeName(String name);

	AccountType locateDefaultRegisteredAccountType();

	/**
	 * Returns nothing, so the checked exception is the only way a breached limit reaches the
	 * caller.
	 */
	void validateUserLimit(AccountType accountType)
			throws UserLimitServiceException;

	@PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
	List<AccountType> listAccountTypes(int firstResult, int maxResults,
			String q, String sortField, boolean isAscending);

	/**
	 * Pairs with listAccountTypes: both take the search text and are guarded by the same role.
	 */
	@PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
	int count(String query);

	/**
	 * Returns void despite its get name, so callers see only its side effects.
	 */
	void getAccountTypeCreditExposureList(AccountType accountType, User user);

}
