/*
 * Declares operations on business transactions. They can be looked up by numeric id or string key,
 * saved, triggered, updated and completed, listed page by page for a tenant or a subscription, and
 * used to build detail-view attributes; a tenant or subscription can also be terminated. The
 * @PreAuthorize expressions are Spring Security method-security rules, checked against the
 * argument named in each expression before the call proceeds.
 */
package com.pelvaro.cpbm.core.workflow.service;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;

import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;

public interface BusinessTransactionService {

    /**
     * The only lookup that declares a checked exception; getBusinessTransaction takes a string key
     * and declares none.
     */
    public BusinessTransaction locate(Long id) throws NoSuchBusinessTransactionException;

    public BusinessTransaction save(BusinessTransaction transaction);

    public void trigger(BusinessTransaction transaction);

    public void update(BusinessTransaction transaction);

    public void complete(BusinessTransaction transaction);

    public BusinessTransaction getBusinessTransaction(String bUuid);

    @PreAuthorize("hasPermission(#tenant,'read')")
    public List<BusinessTransaction> getAllBusinessTransactions(Tenant tenant, Integer index, Integer maxResult);

    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_CRUD')")
    public void terminate(Tenant tenant);

    /**
     * The tenant overload needs one of the two account roles; this one also admits a caller with
     * write permission on the subscription's user.
     */
    @PreAuthorize("hasPermission(#subscription.user,'write') or hasAnyRole('ROLE_ACCOUNT_MGMT', 'ROLE_ACCOUNT_CRUD')")
    public void terminate(Subscription subscription);

    @PreAuthorize("hasPermission(#tenant,'read')")
    public List<BusinessTransaction> getBusinessTransactions(Tenant tenant, BusinessTransaction.State[] states, BusinessTransaction.Scope scope, Integer firstResult,
            Integer maxResults);

    @PreAuthorize("hasPermission(#subscription.user,'read')")
    public String getWorkflowUuid(Subscription subscription);

    public List<BusinessTransaction> getBusinessTransactions(Long subscriptionId, BusinessTransaction.Type type, BusinessTransaction.State[] states,
            int firstResult, int maxResults);

    public Map<String, Object> getModelAttributesForDetails(BusinessTransaction bt);
}
