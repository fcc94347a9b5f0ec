package com.galvedex.persistence;

import com.galvedex.model.AccountType;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * 
 * Contains DB related methods for AccountType entity.
 * 
 */

public interface AccountTypeDAO extends GenericDAO<AccountType> {

    /**
     * Returns the single account type used for trial registrations.
     */
    public AccountType getTrialAccountType();

    /**
     * Returns the account type used for on-demand post-paid registrations.
     */
    public AccountType getOnDemandPostPaidAccountType();
    
	/**
	 * Returns the TRIAL, ON_DEMAND_POST_PAID , MANUAL_POST_PAID Account Type in the DB and null if not available.
	 * 
	 * @return List of AccountType of the system
	 */

    public List<AccountType> getSelfRegistrationAccountTypes();

    /**
     * This will return the DEFAULT self registration AccountType which will be set by sys admin from adminPortal
     * 
     * @return AccountType
     */
    public AccountType getDefaultSelfRegistrationAccountType();
        
	/**
	 * Returns the TRIAL, ON_DEMAND_POST_PAID , MANUAL_POST_PAID Account Type in the DB and null if not available.
	 * 
	 * @param searchParam
	 * @return List of AccountType of the system
	 */

    public List<AccountType> getSelfRegistrationAccountTypes(SearchParams searchParam);

	/**
	 * Returns AccountType with selected as true if it exists in the DB and null if not available.
	 * 
	 * @return AccountType
	 */
	public AccountType getDefaultRegistrationAccountType();
	
	/**
     * Returns all AccountTypes
     * 
     * @return list of AccountTypes
     */
    public List<AccountType> getAllAccountTypes();

    /**
     * Returns all AccountTypes with the support of search filter support 
     * 
     * @param searchParam - search filters parameters for applying at DB query level
     * @return list of AccountTypes
     */
    public List<AccountType> getAllAccountTypes(SearchParams searchParam);
    
    /**
     * Return the AccountType with name
     * 
     * @param name
     * @return AccountType
     */
    public AccountType getAccountTypeByName(String name);
    
    /**
     * Returns All Manual Account Types including Notional
     * 
     * @return List of AccountType
     */
    public List<AccountType> getManualRegistrationAccountTypes();
    
    
    /**
     * Returns All Manual Account Types including Notional
     * 
     * @param searchParam
     * @return List of AccountType
     */
    public List<AccountType> getManualRegistrationAccountTypes(SearchParams searchParam);

    /**
     * Returns the account types that use notional billing, filtered and paged by the search
     * parameters.
     */
    public List<AccountType> getNotionalBillingAccountTypes(SearchParams searchParam);
    
}
