/*
 * Charges a tenant's single posted account statement. It first checks the tenant's state, payment
 * attempts and extra information, then reads the statement's amount to be settled. Through
 * BillingService it records either a notional payment or an automatic one. Failures inside the
 * outer try, including a null tenant, end as PaymentJobException, but a failure of the tenant
 * lookup itself propagates unwrapped.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.JobException;
import com.galvedex.service.exceptions.PaymentJobException;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** paymentRunService Job to charge the due amount of the posted account statement. 
 * This process can make auto payment and notional payment. 
 * Both payment modes are configured at the account level.
 */
@Service("paymentRunService")
public class PaymentRunService implements BillingProcess {

	private Logger logger = Logger.getLogger(PaymentRunService.class);

	/**
	 * Descriptions passed with each recorded payment, one for each payment kind.
	 */
	private static final String MAKING_PAYMENT = "Making Auto Payment";
	private static final String MAKING_NOTIONAL_PAYMENT = "Making Notional payment";
	
	@Autowired
	private Configuration config;
	
	@Autowired
	private BillingService billingService;
	
	@Autowired
    private TenantService tenantService;

	/** processPayment for the given tenant
	 * 
	 */
	@Override
	public void process(final String tenantId) throws JobException {
		Tenant tenant = tenantService.get(tenantId);
		try {
			logger.debug("###### Payment Run for tenant " + tenant.getAccountId());
			// The inner state == ACTIVE test can never hold once state != ACTIVE is true. So the
			// account is skipped when it is not active and its payment alerts have reached the
			// configured maximum, or when it has no extra information. With a maximum of 3, a
			// non-active tenant at 3 alerts is skipped, one at 2 is charged, and an active tenant
			// is charged whatever its counter.
			if (tenant.getState() != Tenant.State.ACTIVE && (tenant
						.getState() == Tenant.State.ACTIVE || tenant
						.getPaymentAlertsCounter() >= config
								.getIntValue(Configuration.Names.com_pelvaro_cpbm_accountManagement_thresholds_maxPaymentAttempts))
					|| tenant.getTenantExtraInformation() == null) {
				logger.debug("This account is in " + tenant.getState()
						+ " state and " + tenant.getPaymentAlertsCounter()
						+ " trials already happened");
			} else {
				try {				   
				       List<AccountStatement> accountStatements = billingService.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, 1, false, null, null);
				       // Proceeds only when exactly one posted statement comes back. An empty
				       // result is just logged, while more than one is treated as a system error.
				       if (accountStatements != null && CollectionUtils.isNotEmpty(accountStatements) && accountStatements.size() == 1) {
				             AccountStatement accountStatement = accountStatements.get(0);				             				         				             				             
				             BigDecimal dueAmount = accountStatement.getAmountToBeSettled();
				             // Notional billing is checked first and records the due amount
				             // whatever its sign. Auto pay charges only a due amount above zero,
				             // so an auto-pay account with a zero balance is skipped.
				             if (tenant.getAccountType().isNotionalBilling()) {
				                    logger.debug("notional billing enabled");
				                    billingService.addPaymentOrCredit(tenant, dueAmount , SalesLedgerRecord.Type.NOTIONAL, MAKING_NOTIONAL_PAYMENT,
				                                  null);
				              } else if (tenant.getAccountType().isAutoPayRequired() && dueAmount.compareTo(BigDecimal.ZERO) > 0) {
				                    logger.debug("auto pay enabled");				                   
				                    billingService.addPaymentOrCredit(tenant, dueAmount, SalesLedgerRecord.Type.AUTO , MAKING_PAYMENT, null);
				              } else {
				                    logger.debug("This account neither auto pay nor notional billing enabled or due invoice is zero");
				              }
				        } else {
				              if (accountStatements.size() > 1) {
				                     logger.error("Skipping this account for payment run. Possible cause: Due to some system error more than one posted accountStatements are found");
				                     // The catch just below catches this exception and wraps it
				                     // again in PaymentJobException, and the outer catch wraps
				                     // that one once more.
				                     throw new PaymentJobException("Skipping this account for payment run. Possible causes: " +
						                    		 						"Due to some system error more than one posted accountStatements are found." + 
						                    		 						" Admin intervention required");
				              } else {				                    
				            	  logger.debug("Skipping this account for payment run. Possible causes: 1) All the account statements are settled. 2) There are no posted account statements");				            	 
				              }
				        }
				} catch (Exception e) {
					logger.error(
							"Error occurred while charging payments for tenant "
									+ tenant.getAccountId(), e);
					throw new PaymentJobException("Error occurred during processing Payment for tenant ", e);
				}
			}
		} catch (Exception ex) {
			logger.error("Error occurred during Payment ", ex);
			throw new PaymentJobException("Error occurred during Payment ", ex);
		}
	}
}
