/*
 * Moves an overdue account through restriction (LOCKED), suspension and termination, and emails
 * the customer and the billing alias along the way. process measures dueDays from the billing
 * period start of an unsettled posted statement. For auto-pay accounts it adds the configured
 * maximum payment attempts to the grace period. It derives three thresholds from that grace period
 * and switches on the tenant's current state, making at most one state change per run. Both notify
 * methods do nothing when sendmail is false. Any exception raised after the tenant is loaded is
 * logged and swallowed, so the caller never sees it.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.internal.service.EmailService;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantChange;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.EmailAlias;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.JobException;
import com.galvedex.service.exceptions.SuspendAccountException;
import com.galvedex.service.exceptions.TenantStateChangeFailedException;
import com.galvedex.utils.DateUtils;
import com.galvedex.utils.URL;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.LocaleUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("accountSuspensionImpl")
public class SuspendAccountJob implements BillingProcess {
	@Autowired
	private BillingAdminService billingAdminService;
	
	@Autowired
	private TenantService tenantService;
	
	/**
	 * Replaceable through setLogger.
	 */
	private Logger logger = Logger.getLogger(SuspendAccountJob.class);
	
	@Autowired
	private Configuration config;
	
	@Autowired
	private EmailService emailService;
	
	@Resource(name="messageSource")
	private MessageSource messageSource;
	
	public void setSendmail(boolean sendmail) {
		this.sendmail = sendmail;
	}
	
	/**
	 * Defaults to true; setting it false turns notifyCustomer and notifyServiceProvider into
	 * no-ops while state changes still happen.
	 */
	private boolean sendmail = true;

	public void setConfig(Configuration config) {
		this.config = config;
	}

	public final void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}

	public final void setEmailService(EmailService emailService) {
		this.emailService = emailService;
	}

	public final void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void process(String tenantParam) throws JobException {
		Tenant tenant = tenantService.get(tenantParam);
		
		try {

			// A grace period of -1 on the account type disables the whole job for that tenant.
			int gracePeriod = tenant.getAccountType().getAccountRestrictionGracePeriod();

			if (gracePeriod == -1) {
				return;
			}
            AccountStatement FirstUnsettledPostedAccountStatement = null;
            // Fetches posted statements filtered as not settled (false), with every other filter
            // left null.
            List<AccountStatement> accountStatements = billingAdminService.getAccountStatements(tenant,AccountStatement.State.POSTED,null,null, new Boolean(false),null,null);
            if(accountStatements.size() > 0){
            	// The last element of the returned list is the statement whose billing period
            	// start drives the overdue count.
            	FirstUnsettledPostedAccountStatement=accountStatements.get(accountStatements.size()-1);
            }else{
            	return;// NO unsettled account statement is available
            }
    		// dueDays is the helper's inclusive day count between today truncated to midnight and
    		// the period start, minus one; a helper result of 1 gives 0, which returns just below.
    		int dueDays =  DateUtils.getDifferenceInDaysInclusive(DateUtils.truncate(new Date()),FirstUnsettledPostedAccountStatement.getBillingPeriodStartDate())-1;
			
    		// Zero or negative means nothing is overdue yet, so no notification or state change
    		// happens.
    		if(dueDays <= 0){
    		   return;
    		}
    		logger.debug("###### Handle payment failure case due days: "+dueDays+" for the account : " + tenant.getAccountId());
    		
			// For auto-pay accounts, every threshold below shifts later by the payment attempt
			// count; for example, grace 5 plus 3 attempts gives a restriction threshold of 8.
			if (tenant.getAccountType().isAutoPayRequired()) {
				
				int paymentFailureThreshold = config
				.getIntValue(Configuration.Names.com_pelvaro_cpbm_accountManagement_thresholds_maxPaymentAttempts);
				// increase the total grace period for receiving payments.
				gracePeriod = gracePeriod + paymentFailureThreshold;
				
				// Payment-failure emails here go out only for ACTIVE tenants.
				if (tenant.getState() == Tenant.State.ACTIVE) {
					if(tenant.getPaymentAlertsCounter() > 0 ){
						logger.debug("###### Handle payment failure case for tenant : " + tenant.getName());
						// Customer and provider are emailed only when alerts exceed the attempt
						// threshold and the account is still inside the extended grace period;
						// past that point the state switch below takes over.
						if(tenant.getPaymentAlertsCounter() > paymentFailureThreshold && dueDays <= gracePeriod ){
							notifyCustomer(tenant,gracePeriod);
							notifyServiceProvider(tenant,
									messageSource.getMessage("email.paymentfailed.title",
											null, 
											null,
											LocaleUtils.toLocale(config
											.getDefaultLocale())), 
											messageSource.getMessage("email.paymentfailed.body",
											null, 
											null,
											LocaleUtils.toLocale(config
											.getDefaultLocale())));
						}					
					}else if(dueDays > gracePeriod){
						// issue a call to service provider if there are no payment failures atleast inform service provider for manual interference.
						logger.debug("### No payment failure records but still invoice is due.");
						// Titles and bodies are resolved in the configured default locale, as in
						// every provider notification in this method.
						notifyServiceProvider(tenant,
								messageSource.getMessage("email.paymentanomaly.title",
										null, 
										null,
										LocaleUtils.toLocale(config
										.getDefaultLocale())), 
										messageSource.getMessage("email.paymentanomaly.body",
										null, 
										null,
										LocaleUtils.toLocale(config
										.getDefaultLocale())));
					}
			    }
			} 
			
			// For example, grace 8, a configured suspension threshold of 10 and a termination
			// threshold of 30 mean lock after day 8, suspend after day 18 and terminate after day
			// 38.
			int restrictionThreshold = gracePeriod;
			int suspensionThreshold = gracePeriod
					+ config
							.getIntValue(Configuration.Names.com_pelvaro_cpbm_accountManagement_thresholds_paymentFailure_suspensionThreshold);
			int terminationThreshold = gracePeriod
					+ config
							.getIntValue(Configuration.Names.com_pelvaro_cpbm_accountManagement_thresholds_paymentFailure_terminationThreshold);


			// Within each state the most severe threshold is checked first, so an ACTIVE account
			// past the termination threshold goes straight to TERMINATED without passing through
			// LOCKED or SUSPENDED.
			switch (tenant.getState()) {
			case ACTIVE:
				if(dueDays > terminationThreshold)
				{
					logger.debug("### Handle payment failure: Terminating the account " + tenant.getName());
					try
					{
						// A failed state change is wrapped in SuspendAccountException, which the
						// outer catch logs; the notification after it is then skipped.
						tenantService.changeState(tenant.getUuid(),"TERMINATED",TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(),
								"Terminated the account through Account Suspension Job ");
					}
					catch(TenantStateChangeFailedException eStateFailed)
					{	              
						throw new SuspendAccountException(eStateFailed);
					}
					
					// The provider is told only after changeState returns normally.
					notifyServiceProvider(
							tenant,
							messageSource
									.getMessage(
											"email.subject.account.terminated.due.to.paymentfailure",
											new String[] { tenant.getName() },
											null,
											LocaleUtils.toLocale(config
													.getDefaultLocale())),
							messageSource.getMessage("email.paymentfailed.body",null,null,
									LocaleUtils.toLocale(config
													.getDefaultLocale())));

				}
				else if (dueDays > suspensionThreshold ) {
					logger.debug("### Handle payment failure: Suspending the account " + tenant.getName());
					try
					{
						tenantService.changeState(tenant.getUuid(),"SUSPENDED",TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(),
								"Suspended the account through Account Suspension  Job");
					}
					catch(TenantStateChangeFailedException eStateFailed)
					{	              
						throw new SuspendAccountException(eStateFailed);
					}
					
					notifyServiceProvider(
							tenant,
							messageSource
									.getMessage(
											"email.subject.account.suspended.due.to.paymentfailure",
											new String[] { tenant.getName() },
											null,
											LocaleUtils.toLocale(config
													.getDefaultLocale())),
							messageSource.getMessage("email.paymentfailed.body",null,null,
							LocaleUtils.toLocale(config
										.getDefaultLocale())));
				} else	if(dueDays > restrictionThreshold ){
					logger.debug("### Handle payment failure: Restricting the account " + tenant.getName());
					try
					{
						tenantService.changeState(tenant.getUuid(),"LOCKED",TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(),
								"Restricted the account through Account Suspension Job");
					}
					catch(TenantStateChangeFailedException eStateFailed)
					{	              
						throw new SuspendAccountException(eStateFailed);
					}

					notifyServiceProvider(
							tenant,
							messageSource.getMessage("email.subject.account.lock.due.to.paymentfailure",
									new String[] { tenant.getName() },
									null,
									LocaleUtils.toLocale(config
											.getDefaultLocale())),
							messageSource.getMessage("email.paymentfailed.body",null,null,
									LocaleUtils.toLocale(config
											.getDefaultLocale())));
							
				}
				
				break;
				
				
			// A LOCKED account can only move on to SUSPENDED or TERMINATED; between the
			// restriction and suspension thresholds it stays as it is.
			case LOCKED:
	
				if (dueDays > terminationThreshold) {
					logger.debug("### Handle payment failure: Terminating the account " + tenant.getName());
					try
					{
						tenantService.changeState(tenant.getUuid(),"TERMINATED",TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(),
								"Terminated the account through Account Suspension Job ");
					}
					catch(TenantStateChangeFailedException eStateFailed)
					{	              
						throw new SuspendAccountException(eStateFailed);
					}
					
					notifyServiceProvider(
							tenant,
							messageSource
									.getMessage(
											"email.subject.account.terminated.due.to.paymentfailure",
											new String[] { tenant.getName() },
											null,
											LocaleUtils.toLocale(config
													.getDefaultLocale())),
							messageSource.getMessage("email.paymentfailed.body",null,null,
									LocaleUtils.toLocale(config
													.getDefaultLocale())));


				} else if (dueDays > suspensionThreshold ) {
					logger.debug("### Handle payment failure: Suspending the account " + tenant.getName());
					try
					{
						tenantService.changeState(tenant.getUuid(),"SUSPENDED",TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(),
								"Suspended the account through Account Suspension  Job");
					}
					catch(TenantStateChangeFailedException eStateFailed)
					{	              
						throw new SuspendAccountException(eStateFailed);
					}

					notifyServiceProvider(
							tenant,
							messageSource
									.getMessage(
											"email.subject.account.suspended.due.to.paymentfailure",
											new String[] { tenant.getName() },
											null,
											LocaleUtils.toLocale(config
													.getDefaultLocale())),
							messageSource.getMessage("email.paymentfailed.body",null,null,
								LocaleUtils.toLocale(config
										.getDefaultLocale())));
				}
				break;
	
			// A SUSPENDED account can only move on to TERMINATED.
			case SUSPENDED:

				if (dueDays > terminationThreshold) {
					logger.debug("### Handle payment failure: Terminating the account " + tenant.getName());
					try
					{
						tenantService.changeState(tenant.getUuid(),"TERMINATED",TenantChange.StateChangeCause.PAYMENT_FAILURE.toString(),
								"Terminated the account through Account Suspension Job");
					}
					catch(TenantStateChangeFailedException eStateFailed)
					{
						throw new SuspendAccountException(eStateFailed);
					}

					notifyServiceProvider(
							tenant,
							messageSource
									.getMessage(
											"email.subject.account.terminated.due.to.paymentfailure",
											new String[] { tenant.getName() },
											null,
											LocaleUtils.toLocale(config
													.getDefaultLocale())),
							messageSource.getMessage("email.paymentfailed.body",null,null,
									LocaleUtils.toLocale(config
													.getDefaultLocale())));

				}
				break;
	
			// Any other state, such as TERMINATED, is left untouched.
			default:
				break;
			}
		} catch (Exception e ) {
		    // Logged and swallowed, so one failing tenant never surfaces as a JobException to the
		    // caller.
		    logger.error("Error occurred during Account Suspension Job for the account : " + tenant.getName(), e);
		}

	}

	/**
	 * Emails the owner with the PAYMENT_FAILED template. The model carries a billing page link
	 * built from the public host settings and restricteddays set to the passed period. It also
	 * sets suspendeddays to that period plus the configured suspension threshold, which matches
	 * the suspension threshold computed in process when given the extended grace period.
	 */
	private void notifyCustomer(Tenant tenant,int restrictionPeriod ) {
		//send the payment failure email to customer
		if(!sendmail)
			return;
		
		Map<String, Object> model = new HashMap<String, Object>();
		User user = tenant.getOwner();
		model.put("user", user);
		model.put("tenant", tenant);
		URL url = new URL(config.getPublicHost(),
				config.getPublicPort(), config.getContextPath(),
				"/portal/billing", config.isSecure());
		model.put("updateBillingLink", url.toString());
		model.put("restricteddays", restrictionPeriod);
		model.put("suspendeddays",restrictionPeriod
				+ config
						.getIntValue(Configuration.Names.com_pelvaro_cpbm_accountManagement_thresholds_paymentFailure_suspensionThreshold));

		emailService.sendSupportEmail(
				EmailService.EmailTemplate.PAYMENT_FAILED, model, user);
	}

	public void setBillingAdminService(BillingAdminService billingAdminService) {
		this.billingAdminService = billingAdminService;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Sends the given subject and body to the billing update alias, with the owner and tenant
	 * included in the model.
	 */
	private void notifyServiceProvider(Tenant tenant, String title, String body) {
		//send the notification email to the service provider's billing alias
		if(!sendmail)
			return;
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("user",tenant.getOwner());
		model.put("tenant", tenant);
		model.put("body", body);
		model.put("subject", title);

		emailService.notify(EmailService.EmailTemplate.PAYMENT_FAILED_NOTIFY,
				config.getEmailAlias(EmailAlias.BILLING_UPDATE), model);
	}
}
