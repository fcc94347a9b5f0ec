/*
 * Runs a tenant's billing through three entry points, and each one delegates to named
 * BillingProcess beans in a fixed order. The first runs usage rating, statement update and
 * posting; the second runs payment; the third runs spend limit and then suspension. Each entry
 * point is transactional and passes the same tenant id to every step. A progress line is logged
 * after each step, so it appears only if that step returned without throwing.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.AccountBillingProcess;
import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.internal.service.EmailService;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ProfileService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.JobException;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation class for Account Billing Process integration
 */
@Service("accountBillingProcess")
public class AccountBillingProcessImpl implements AccountBillingProcess {

    /**
     * Logger for logging.
     */
    private Logger logger = Logger.getLogger(AccountBillingProcessImpl.class);
    
    /**
     * Configuration service instance.
     */
    @Autowired
    private Configuration config;    
    
    /**
     * TenantService instance.
     */
    @Autowired    
    private TenantService tenantService;
    
    @Autowired
    private UserService userService;
    
    @Autowired
    private ProfileService profileService;
    
    @Autowired
    private MessageSource messageSource;

    @Autowired
    private EmailService emailService;

    @Autowired
    private BillingAdminService billingAdminService;

    @Resource(name = "usageRatingService")
    private BillingProcess usageRatingService;

    @Resource(name = "accountStatementUpdate")
    private BillingProcess accountStatementUpdate;

    @Resource(name = "postAccountStatement")
    private BillingProcess postAccountStatement;

    @Resource(name = "spendLimitService")
    private BillingProcess spendLimitService;

    @Resource(name = "paymentRunService")
    private BillingProcess paymentRunService;

    @Resource(name = "accountSuspensionImpl")
    private BillingProcess accountSuspensionImpl;

	@Override
	@Transactional
	public void processAccountStatements(final String tenantId) throws JobException {
        usageRatingService.process(tenantId);
        logger.info("### in run of AccountBillingProcess .. finished usage rating for tenant " + tenantId);
        accountStatementUpdate.process(tenantId);
        logger.info("### in run of AccountBillingProcess .. finished account statement update for tenant "
                + tenantId);
        postAccountStatement.process(tenantId);
        logger.info("### in run of AccountBillingProcess .. finished account posting for tenant " + tenantId);
	}

	@Override
	@Transactional
	public void processPayment(final String tenantId) throws JobException {
        // Delegates to the paymentRunService bean, which wraps its own failures in
        // PaymentJobException.
        paymentRunService.process(tenantId);
        logger.info("### in run of AccountBillingProcess .. finished account payment process for tenant "
                + tenantId);
	}

	@Override
	@Transactional
	public void processPostPayment(final String tenantId) throws JobException {		
        // The spend limit step runs before the suspension step, and a failure in the spend limit
        // step stops suspension for this tenant.
        spendLimitService.process(tenantId);
        logger.info("### in run of AccountBillingProcess .. finished spend limit service for tenant "
                + tenantId);
        accountSuspensionImpl.process(tenantId);
        logger.info("### in run of AccountBillingProcess .. finished account suspension job for tenant "
                + tenantId);
	}
}
