/*
 * Registers new tenant accounts, optionally with a promotion code or a trial, and looks up the
 * account types and channels offered to self-registration. Every public registration entry point,
 * whether it takes model objects directly or the access-package wrappers unwrapped with
 * getObject(), funnels into the private three-argument registerTenant, which hands account
 * creation to tenantService.createAccount. Promotions and trials are attached afterwards, using
 * the same tenant object the caller passed. The registration entry points are @Transactional, so
 * account creation and the follow-up step run within one Spring transaction boundary opened here.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.core.workflow.service.BusinessTransactionService;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.AccountType;
import com.galvedex.model.Channel;
import com.galvedex.model.Tenant;
import com.galvedex.model.TrialAccount;
import com.galvedex.model.User;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.ServiceInstanceConfigurationDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.BeanValidatorService;
import com.galvedex.service.ChannelService;
import com.galvedex.service.PromotionService;
import com.galvedex.service.RegistrationService;
import com.galvedex.service.TenantService;
import com.galvedex.service.TrialService;
import com.galvedex.service.UserService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;

@Service("registrationService")
public class RegistrationServiceImpl implements RegistrationService {

    private static Logger logger = Logger.getLogger(RegistrationServiceImpl.class);

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private UserService userService;

    @Autowired
    private TrialService trialService;

    @Autowired
    protected ActorService actorService;

    @Autowired
    private ChannelService channelService;

    @Autowired
    protected ApplicationContext context;

    @Autowired
    protected Configuration config;

    @Autowired
    private AccountTypeDAO accountTypeDAO;

    @Autowired
    private ChannelDAO channelDAO;

    @Autowired
    private PromotionService promotionService;

    @Autowired
    private EventService eventService;

    @Autowired
    private ServiceInstanceConfigurationDAO serviceInstanceConfigurationDAO;

    @Autowired
    private BusinessTransactionService businessTransactionService;

    @Autowired
    private BeanValidatorService beanValidatorService;

    @Override
    @Transactional
    public void registerTenant(Tenant tenant, User owner, String channelParam, String promoteCode)
            throws ConnectorManagementServiceException {
        logger.debug("###Entering in registerTenant method.");
        registerTenant(tenant, owner, channelParam);

        // A null or empty code skips the promotion step. When a code is present, the promotion is
        // created only after the account, because it is attached to the tenant just registered.
        if (promoteCode != null && !promoteCode.isEmpty()) {
            promotionService.createTenantPromotion(promoteCode, tenant);
        }
        logger.debug("###Exiting registerTenant method.");
    }

    @Override
    @Transactional
    public void registerTenant(com.pelvaro.cpbm.access.Tenant tenant, com.pelvaro.cpbm.access.User owner, String channelParam,
            String promoteCode, BindingResult result) throws ConnectorManagementServiceException {
        logger.debug("###Entering in registerTenant method.");
        // Only the tenant wrapper is handed to the validator. Any errors stay in result for the
        // caller to show, and in that case no account or promotion is created.
        beanValidatorService.validate(tenant, result);
        if(result.hasErrors()){
            logger.debug("###beanValidatorService resulted errors.");
        }else{
            // The wrappers are unwrapped with getObject() so the same model-based path as the
            // other overload does the work.
            registerTenant(tenant.getObject(), owner.getObject(), channelParam);

            if (promoteCode != null && !promoteCode.isEmpty()) {
                promotionService.createTenantPromotion(promoteCode, tenant.getObject());
            }
        }
        logger.debug("###Exiting registerTenant method.");

    }

    private void registerTenant(Tenant tenant, User owner, String channelParam) throws ConnectorManagementServiceException {
        logger.debug("###Entering in registerTenant method.");
        // The tenant returned by createAccount replaces only this local reference. Callers keep
        // using the object they passed in, so the promotion and trial steps see whatever state
        // createAccount left on that object.
        tenant = tenantService.createAccount(tenant, owner, channelParam, null);

        logger.debug("###Exiting registerTenant method.");
    }

    @Override
    @Transactional
    public TrialAccount registerTrialAccount(String trialCode, Tenant tenant, User owner, String channelParam)
            throws ConnectorManagementServiceException {
        // The account is created first, then the trial is registered against that same tenant.
        // Unlike registerTenant, this path takes no promotion code.
        registerTenant(tenant, owner, channelParam);
        return trialService.registerTrialAccount(trialCode, tenant);
    }

    @Override
    @Transactional
    public TrialAccount registerTrialAccount(String trialCode, com.pelvaro.cpbm.access.Tenant tenant,
            com.pelvaro.cpbm.access.User owner, String channelParam) throws ConnectorManagementServiceException {
        // This is the wrapper-typed twin of the method above: both arguments are unwrapped before
        // the same two steps run.
        registerTenant(tenant.getObject(), owner.getObject(), channelParam);
        return trialService.registerTrialAccount(trialCode, tenant.getObject());
    }

    @Override
    @Transactional
    public AccountType getDefaultSelfRegistrationAccounttype() {
        return accountTypeDAO.getDefaultSelfRegistrationAccountType();
    }

    @Override
    @Transactional
    public List<AccountType> getSelfRegistrationAccountTypes() {
        return accountTypeDAO.getSelfRegistrationAccountTypes();
    }

    @Override
    public Channel getChannelByName(String name) {
        // A null name returns null without touching the DAO.
        if (name != null)
            return channelDAO.findByName(name);
        else
            return null;
    }

    @Override
    public AccountType getTrialAccountType() {
        return accountTypeDAO.getTrialAccountType();
    }

    @Override
    @Transactional
    public AccountType getAccountTypeById(String accountTypeId) {
        return accountTypeDAO.find(accountTypeId);
    }
}
