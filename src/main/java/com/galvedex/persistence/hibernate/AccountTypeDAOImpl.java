/*
 * Resolves AccountType records by flag or by name through the inherited criteria helpers.
 * Single-result getters build a fresh map and call findDistinctByCriteria. The list getters come
 * in pairs: the no-argument form passes null SearchParams to its overload, which sends them with a
 * one-entry condition map to findByCriteria. Condition keys are property names, some with an "_eq"
 * suffix, and are passed on unchanged for the inherited code to interpret.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.AccountType;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("accountTypeDAO")
public class AccountTypeDAOImpl extends GenericHibernateDAO<AccountType> implements AccountTypeDAO {
	@Override
    public AccountType getTrialAccountType() {
    	Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("trial_eq", true);
		return findDistinctByCriteria(conditions);
    }

    @Override
    public AccountType getAccountTypeByName(String accountTypeName) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("name", accountTypeName);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public AccountType getOnDemandPostPaidAccountType() {
        Map<String, Object> conditions = new HashMap<String, Object>();
        // Both flags sit in one map, so only an account type with paymentInfoRequired and
        // extendCredit both true qualifies; one with just one of them set is not returned.
        conditions.put("paymentInfoRequired_eq", true);
        conditions.put("extendCredit_eq", true);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public AccountType getDefaultRegistrationAccountType() {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("defaultRegistered_eq", true);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public AccountType getDefaultSelfRegistrationAccountType() {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("defaultSelfRegistered_eq", true);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<AccountType> getAllAccountTypes() {
        // Null params means no paging or ordering is chosen here; whatever applies then comes from
        // the inherited findAll.
        return getAllAccountTypes(null);
    }

    @Override
    public List<AccountType> getAllAccountTypes(SearchParams params) {
        return findAll(params);
    }

    @Override
    public List<AccountType> getManualRegistrationAccountTypes() {
        return getManualRegistrationAccountTypes(null);
    }

    @Override
    public List<AccountType> getManualRegistrationAccountTypes(SearchParams params) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        // Unlike the single-result getters, this key has no "_eq" suffix, yet it is still a plain
        // property name mapped to true.
        conditions.put("manualRegistrationAllowed", true);
        return findByCriteria(params, conditions);
    }

    @Override
    public List<AccountType> getSelfRegistrationAccountTypes() {
        return getSelfRegistrationAccountTypes(null);
    }

    @Override
    public List<AccountType> getSelfRegistrationAccountTypes(SearchParams params) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("selfRegistrationAllowed", true);
        return findByCriteria(params, conditions);
    }

    @Override
    public List<AccountType> getNotionalBillingAccountTypes(SearchParams params) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("notionalBilling", true);
        return findByCriteria(params, conditions);
    }
}
