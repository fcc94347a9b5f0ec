/*
 * Checks one tenant per call: process loads the tenant and its provisional statement, tests the
 * spend limit first and, if it is crossed, suspends the tenant and stops there. Otherwise the
 * account's final charges are compared with the tenant's budget, with alerts going to the owner,
 * and then each user's month-to-date spend in the statement is compared with that user's budget.
 * checkBudget records at most one alert event per holder per run and mails every subscriber whose
 * percentage is reached. Any failure is logged and rethrown as a SpendLimitProcessException.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.Event;
import com.galvedex.model.SpendAlertSubscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantChange;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.UserSpendSummary;
import com.galvedex.persistence.SpendAlertSubscriptionDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.EmailAlias;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.JobException;
import com.galvedex.service.exceptions.SpendLimitProcessException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Billing job that compares an active tenant's spend in its current (provisional) statement with
 * its spend limit and with the spend budgets of the tenant and its users. Crossing the spend limit
 * suspends the tenant (cause SPENDLIMIT_BREACHED); reaching the first or second budget alert
 * percentage records an alert event and warns the holder; reaching the percentage of a spend alert
 * subscription warns its subscriber.
 */
@Service("spendLimitService")
public class SpendLimitService implements BillingProcess {

	private Logger logger = Logger.getLogger(SpendLimitService.class);

	/**
	 * Turns spend over budget into a percentage in checkBudget.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	@Autowired
	private TenantService tenantService;

	@Autowired
	private BillingAdminService billingAdminService;

	@Autowired
	private SpendAlertSubscriptionDAO spendAlertSubscriptionDAO;

	@Autowired
	private EventService eventService;

	@Autowired
	private EmailService emailService;

	@Autowired
	private Configuration config;

	@Override
	public void process(String tenantId) throws JobException {
		Tenant tenant = tenantService.get(tenantId);
		// Only an active account spends; one that is new, locked, suspended or terminated is left alone.
		if (tenant == null || tenant.getState() != Tenant.State.ACTIVE) {
			// An unknown tenant id gives a null tenant and is skipped silently, like a non-active
			// one.
			return;
		}
		try {
			AccountStatement accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
			// Missing charges count as zero, so the comparisons below need no null checks.
			BigDecimal spend = valueOf(accountStatement.getFinalCharges());
			logger.debug("###### Spend limit check for tenant " + tenant.getAccountId() + ", spend " + spend);

			BigDecimal spendLimit = tenant.getSpendLimit();
			// A null, zero or negative limit means no limit; reaching the limit exactly counts as
			// crossing it, e.g. spend 500 with limit 500 suspends.
			if (spendLimit != null && spendLimit.signum() > 0 && spend.compareTo(spendLimit) >= 0) {
				suspend(tenant, spend, spendLimit);
				// A suspended tenant gets no budget alerts in the same run.
				return;
			}

			checkBudget(tenant, tenant.getSpendBudget(), spend, tenant.getOwner(), Event.Scope.ACCOUNT);
			List<UserSpendSummary> userSpendSummaries = accountStatement.getUserSpendSummary();
			if (userSpendSummaries != null) {
				for (UserSpendSummary userSpendSummary : userSpendSummaries) {
					User user = userSpendSummary.getUser();
					if (user != null) {
						// Summaries without a user are skipped; a user's spend is month-to-date,
						// not the account's final charges.
						checkBudget(user, user.getSpendBudget(), valueOf(userSpendSummary.getSpendToMonth()), user,
								Event.Scope.USER);
					}
				}
			}
		} catch (Exception e) {
			// Whatever step fails ends this tenant's checks; events recorded and mails sent before
			// it stay.
			logger.error("Error occurred during spend limit process for the account : " + tenant.getAccountId(), e);
			throw new SpendLimitProcessException("Error occurred during spend limit process for tenant "
					+ tenant.getAccountId(), e);
		}
	}

	private void suspend(Tenant tenant, BigDecimal spend, BigDecimal spendLimit) throws Exception {
		logger.debug("### Spend limit " + spendLimit + " crossed, suspending the account " + tenant.getName());
		tenantService.changeState(tenant.getUuid(), "SUSPENDED", TenantChange.StateChangeCause.SPENDLIMIT_BREACHED
				.toString(), "Suspended the account through Spend Limit Job: spend limit crossed");
		// The event is recorded after the state change, so a failed change leaves no breach event.
		createEvent(tenant, "spend.limit.breached", Event.Scope.ACCOUNT, Event.Severity.CRITICAL);

		Map<String, Object> model = model(tenant.getOwner(), tenant, spend, spendLimit);
		// Only the suspension templates get the tenant itself besides the shared keys.
		model.put("tenant", tenant);
		emailService.sendSupportEmail(EmailService.EmailTemplate.CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED, model,
				tenant.getOwner());
		emailService.notify(EmailService.EmailTemplate.CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION,
				config.getEmailAlias(EmailAlias.BILLING_UPDATE), model);
	}

	/**
	 * Percentages are of the holder's budget; a holder without a positive budget is skipped.
	 */
	private void checkBudget(AccountHolder accountHolder, BigDecimal budget, BigDecimal spend, User recipient,
			Event.Scope scope) {
		if (budget == null || budget.signum() <= 0) {
			return;
		}
		// Rounded to two places, e.g. spend 450 on budget 600 gives 45000 / 600 = 75.00.
		BigDecimal percentage = spend.multiply(HUNDRED).divide(budget, 2, RoundingMode.HALF_UP);
		// Thresholds are whole percentages read from the configuration on each call.
		int firstAlert = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendBudget_firstAlert);
		int secondAlert = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendBudget_secondAlert);

		// The second threshold is tested first so a spend past both raises only the critical
		// alert, e.g. 95.00 with thresholds 75 and 90 gives the second alert alone.
		if (percentage.compareTo(new BigDecimal(secondAlert)) >= 0) {
			createEvent(accountHolder, "spend.budget.second.alert", scope, Event.Severity.CRITICAL);
			sendBudgetWarning(recipient, accountHolder, spend, budget, percentage);
		} else if (percentage.compareTo(new BigDecimal(firstAlert)) >= 0) {
			createEvent(accountHolder, "spend.budget.first.alert", scope, Event.Severity.ALERT);
			sendBudgetWarning(recipient, accountHolder, spend, budget, percentage);
		}

		// Subscriptions are checked whether or not an alert fired above; a subscription lacking a
		// percentage or a user is ignored.
		for (SpendAlertSubscription subscription : spendAlertSubscriptionDAO.findByAccountHolder(accountHolder)) {
			if (subscription.getPercentage() != null && subscription.getUser() != null
					&& percentage.compareTo(subscription.getPercentage()) >= 0) {
				Map<String, Object> model = model(subscription.getUser(), accountHolder, spend, budget);
				// The mail shows the subscription's threshold, not the actual percentage reached.
				model.put("percentage", subscription.getPercentage());
				emailService.sendSupportEmail(EmailService.EmailTemplate.SPEND_BUDGET_WARNING, model,
						subscription.getUser());
			}
		}
	}

	private void sendBudgetWarning(User recipient, AccountHolder accountHolder, BigDecimal spend, BigDecimal budget,
			BigDecimal percentage) {
		// An owner-less tenant still gets the alert event, only the mail is skipped.
		if (recipient == null) {
			return;
		}
		Map<String, Object> model = model(recipient, accountHolder, spend, budget);
		model.put("percentage", percentage);
		emailService.sendSupportEmail(EmailService.EmailTemplate.SPEND_BUDGET_WARNING, model, recipient);
	}

	/**
	 * The "limit" key holds the spend limit for suspension mails and the budget for budget mails.
	 */
	private Map<String, Object> model(User user, AccountHolder accountHolder, BigDecimal spend, BigDecimal limit) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("user", user);
		model.put("accountHolder", accountHolder);
		model.put("spend", spend);
		model.put("limit", limit);
		return model;
	}

	private void createEvent(AccountHolder accountHolder, String message, Event.Scope scope, Event.Severity severity) {
		Event alert = new Event(new Date(), message, accountHolder.getAccontHolderName(), accountHolder,
				Event.Source.PORTAL, scope, Event.Category.ACCOUNT, severity, true);
		// The event is built with the holder's name and the PORTAL source and ACCOUNT category for
		// every alert.
		eventService.createEvent(alert, false);
	}

	private BigDecimal valueOf(BigDecimal amount) {
		// Maps a null amount to zero and returns any other amount unchanged.
		return amount == null ? BigDecimal.ZERO : amount;
	}
}
