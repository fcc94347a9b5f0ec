package com.pelvaro.cpbm.core.workflow.service;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;

import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Business transaction service API.
 */
public interface BusinessTransactionService {
	/**
	 * Locate an existing business transaction for an id. 
	 * @param uuid The identifier for the business transaction.
	 * @return An existing business transaction.
	 * @throws NoSuchBusinessTransactionException
	 */
	BusinessTransaction locate(Long uuid) throws NoSuchBusinessTransactionException;

	/**
	 * Saves the modified business transaction. 
	 * @param businessTransaction that has been modified
	 * @return Saved business transaction.
	 */
	BusinessTransaction save(BusinessTransaction businessTransaction);
	
	/**
	 * Triggers the business transaction.
	 * @param businessTransaction The business transaction to trigger.
	 * @return The triggered business transaction.
	 */
	BusinessTransaction trigger(BusinessTransaction businessTransaction);
	
	/**
	 * Update the business transaction. 
	 * @param businessTransaction The business transaction to update.
	 */
	void update(BusinessTransaction businessTransaction);
	
	/**
	 * Completes the business transaction.
	 * @param businessTransaction that has been modified to completing.
	 */
	void complete(BusinessTransaction businessTransaction);


	/**
	 * Get business transaction
	 * @param uuid
	 */
	BusinessTransaction getBusinessTransaction(String uuid);
	
	/**
	 * List business transactions   
	 * @param tenant
	 * @param startIndex
	 * @param pageSize
	 */
	@PreAuthorize("hasPermission(#tenant,'read')")
	List<BusinessTransaction> getAllBusinessTransactions(Tenant tenant, Integer startIndex, Integer pageSize);
	
	/**
	 * Remotely terminate all the business transactions for a tenant.
	 * @param tenant
	 */
	@PreAuthorize(value = "hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_CRUD')")
	void terminate(Tenant tenant);
	
	/**
     * Remotely terminate business transactions for a subscription
     * @param subscription
     */
	@PreAuthorize(value = "hasPermission(#subscription.user,'write') "
			+ "or hasPermission(#subscription.tenant,'write') " +
              		"or hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_CRUD')")
	void terminate(Subscription subscription);
	
	/**
	 * Filters by the given states and scope and pages by startIndex and pageSize; the caller needs
	 * read permission on the tenant.
	 */
	@PreAuthorize(value = "hasPermission(#tenant,'read')")
	List<BusinessTransaction> getBusinessTransactions(Tenant tenant, BusinessTransaction.State[] states
			,BusinessTransaction.Scope scope, Integer startIndex, Integer pageSize);
	
	/**
	 * Checks read permission on the subscription's user only, while terminate(Subscription) also
	 * accepts write on the tenant or an account management role.
	 */
	@PreAuthorize(value = "hasPermission(#subscription.user,'read')")
	String getWorkflowUuid(Subscription subscription);

	/**
	 * Returns list of business transactions for given tenant id.
	 * 
	 * @param tenantId
	 * @param type
	 *            {@link BusinessTransaction.Type}
	 * @param states
	 * @param startIndex
	 * @param pageSize
	 */
	List<BusinessTransaction> getBusinessTransactions(Long tenantId, BusinessTransaction.Type type,
			BusinessTransaction.State[] states, int startIndex, int pageSize);
	
	Map<String, Object> getModelAttributesForDetails(BusinessTransaction businessTransaction);
}
