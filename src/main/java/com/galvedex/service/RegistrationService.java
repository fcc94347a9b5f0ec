package com.galvedex.service;

import com.pelvaro.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.galvedex.model.AccountType;
import com.galvedex.model.Channel;
import com.galvedex.model.Tenant;
import com.galvedex.model.TrialAccount;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.TrialCodeInvalidException;

import java.util.List;

import org.springframework.validation.BindingResult;

/**
 * Methods related to Registration(Trial Account) functionalities
 * 
 */
public interface RegistrationService {

    /**
     * Registers trial account for the given tenant.
     * 
     * @param trialCode
     * @param tenant
     * @param user
     * @param channelParam
     * @return registered trial account
     * @throws ConnectorManagementServiceException
     * @throws TrialCodeInvalidException
     */
    TrialAccount registerTrialAccount(String trialCode, Tenant tenant, User user, String channelParam)
            throws TrialCodeInvalidException, ConnectorManagementServiceException;

    /**
     * Retrieves the default self-registration account type.
     * 
     * @return AccountType
     */
    AccountType getDefaultSelfRegistrationAccounttype();

    /**
     * list all account types which are marked self-Registration
     * 
     * @return the result
     */
    List<AccountType> getSelfRegistrationAccountTypes();

    /**
     * Get trial account type.
     */
    AccountType getTrialAccountType();

    /**
     * Retrieves the Channel by the given channel name.
     * 
     * @param channelName
     * @return Channel
     */
    Channel getChannelByName(String channelName);

    /**
     * Retrieves the Account Type by the given Account type id.
     * 
     * @param accountTierId
     * @return AccountType
     */
    AccountType getAccountTypeById(String accountTierId);

    /**
     * Register the given tenant.
     * 
     * @param tenant
     * @param user
     * @param channelParam
     * @param promoteCode
     * @throws ConnectorManagementServiceException
     */
    void registerTenant(Tenant tenant, User user, String channelParam, String promoteCode)
            throws ConnectorManagementServiceException;

    /**
     * Takes the com.pelvaro.cpbm.access Tenant and User types, not the com.galvedex.model types used
     * by the overload above, so overload resolution here depends on the declared types. It also
     * takes a BindingResult, so that validation problems can be attached to it for the caller. The
     * checked ConnectorManagementServiceException must still be handled by the caller.
     */
    void registerTenant(com.pelvaro.cpbm.access.Tenant tenant, com.pelvaro.cpbm.access.User user, String channelParam, String promoteCode, BindingResult results)
            throws ConnectorManagementServiceException;

    /**
     * Counterpart of registerTrialAccount for the access Tenant and User types. Unlike the
     * model-typed overload, it declares only ConnectorManagementServiceException and not
     * TrialCodeInvalidException, so code written against one form cannot rely on the other's
     * checked exceptions.
     */
    TrialAccount registerTrialAccount(String trialCode, com.pelvaro.cpbm.access.Tenant tenant, com.pelvaro.cpbm.access.User user,
                                      String channelParam) throws ConnectorManagementServiceException;
}
