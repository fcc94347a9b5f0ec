/*
 * Drives the lifecycle of trial accounts. Registration links a tenant to a promotion from a trial
 * code and saves a TrialAccount whose expiry is that promotion's end date; paging lists trials
 * that are neither expired nor converted. suspend and terminate change the tenant's state through
 * TenantService before setting the trial's own state. investigateTrialExpiry runs once per
 * account: it sends expiry warnings on configured day counts, suspends trials that have run out,
 * and repeats suspension notices for a window after expiry. Notifications go out as a PortalEvent
 * on the inherited application context and as an alert Event stored through EventService.
 */
package com.galvedex.service.impl;

import com.galvedex.event.PortalEvent;
import com.galvedex.event.TrialExpiryWarning;
import com.galvedex.event.TrialSuspended;
import com.galvedex.event.listeners.EventQueue;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantPromotion;
import com.galvedex.model.TrialAccount;
import com.galvedex.persistence.TrialAccountDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.PromotionService;
import com.galvedex.service.TenantService;
import com.galvedex.service.TrialService;
import com.galvedex.service.exceptions.TrialCodeInvalidException;
import com.galvedex.service.exceptions.TrialMaxAccountReachedException;
import com.galvedex.utils.DateUtils;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("trialService")
public class TrialServiceImpl extends AbstractService implements TrialService {

	private static Logger logger = Logger.getLogger(TrialServiceImpl.class);

	@Autowired
	private TrialAccountDAO trialAccountDAO;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private PromotionService promotionService;

    
    @Autowired
    private EventQueue eventQueue;

    @Autowired
    private EventService eventService;

    /**
     * Register a new trial account for the tenant. It creates a tenant
     * promotion link between the tenant and promotion for the given trialCode.
     * 
     * @param trialCode
     * @param tenant
     */

    @Override
    @Transactional
	public TrialAccount registerTrialAccount(String trialCode, Tenant tenant)
			throws TrialCodeInvalidException,
			TrialMaxAccountReachedException {

        logger.debug("###Entering in registerTrialAccount method.");

		// The promotion is created first because the trial's expiry is copied from its end date,
		// so any exception here stops registration before a TrialAccount is built.
		TenantPromotion tenantDiscount = promotionService
				.createTenantPromotion(trialCode, tenant);

		Date expireDate = tenantDiscount.getEndDate();
		
		TrialAccount account = new TrialAccount();
		account.setExpiryDate(expireDate);
		
		// The spend limit comes from the account type's credit exposure limit for the tenant's
		// currency code, and is set only when both the currency and its code are present;
		// otherwise the tenant's existing spend limit stays as it was. The tenant object is
		// changed in place and is not saved separately here.
		if(tenant.getCurrency() != null && tenant.getCurrency().getCurrencyCode() != null) {
		    tenant.setSpendLimit(tenant.getAccountType().getLimitCreditExposure(tenant.getCurrency().getCurrencyCode()));
		}
		account.setTenant(tenant);
		trialAccountDAO.save(account);

		logger.debug("###registering trial account with tenant name as :"
				+ tenant.getName());

        logger.debug("###Exiting registerTrialAccount method.");

		return account;
	}

    @Transactional 
    public void save(TrialAccount account) 
    {
        trialAccountDAO.save(account);
    }    
    

    @Transactional
	public List<TrialAccount> getActiveTrials(int page, int perPage) {

        logger.debug("###Entering in getActiveTrials method.");

		SearchParams params = new SearchParams();
		// Pages are 1-based: page 3 with perPage 20 gives offset 40, and page 1 gives 0.
		int offset = (page - 1) * perPage;
		params.setStart(offset);
		params.setMaxResults(perPage);
		// States are compared by ordinal, so which rows match depends on the constant order of
		// TrialAccount.State; reordering the enum changes the result of this query.
		String query = "from TrialAccount where state != "
				+ TrialAccount.State.EXPIRED.ordinal()
				+ " and state != "
				+ TrialAccount.State.CONVERTED.ordinal();

        logger.debug("###Exiting getActiveTrials method.");

		return trialAccountDAO.findByQuery(query, null, params);
	}


    @Transactional
    public void terminate(TrialAccount account, String memo)
    {
        // The tenant becomes TERMINATED while the trial is recorded as EXPIRED. No DAO call
        // follows, so the new trial state is stored only if the account is managed by the current
        // persistence context or the caller saves it.
        tenantService.changeState(account.getTenant().getUuid(), "TERMINATED", null,  memo);
        account.setState(TrialAccount.State.EXPIRED);
        account.setLastChange(new Date());

	}

    @Transactional
	public void suspend(TrialAccount account, String memo) {

        logger.debug("###Entering in suspend method.");

		// The tenant state changes first, then the trial is marked SUSPENDED, stamped and merged.
		// The TrialSuspended event and the alert are published only after these updates.
		tenantService.changeState(account.getTenant().getUuid(), "SUSPENDED",
				null, memo);

		account.setState(TrialAccount.State.SUSPENDED);
		account.setLastChange(new Date());
		trialAccountDAO.merge(account);

        context.publishEvent(new PortalEvent(actorService.getActor(),
				actorService.getActor(), new TrialSuspended(account.getId())));

		String message = "trial.suspended";

		Tenant accountHolder = account.getTenant();
		// This alert's argument is the tenant's account id, whereas the suspension alerts sent by
		// the expiry job use the owner's username.
		String messageArguments = accountHolder.getAccountId();

		Event alert = new Event(new Date(), message, messageArguments,
				accountHolder, Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT,
				Event.Severity.ALERT, true);
        eventService.createEvent(alert,false);

        logger.debug("###Exiting suspend method.");

	}

    @Transactional
	public TrialAccount locate(Long id) {
		return trialAccountDAO.find(id);
	}

    @Transactional
	public void investigateTrialExpiry(TrialAccount account) throws Exception {

        logger.debug("### TE10 : Starting Trial Expiry Job:");
        logger.debug("### TE20 : checking trial expiry for " + account.getTenant().getAccountId());

        // Trials that are converted, suspended or expired, or that have no expiry date, never
        // reach the warning and auto-suspend branch; for these, the only possible action is
        // announcing suspension again.
        if (account.getState() == TrialAccount.State.CONVERTED
                || account.getState() == TrialAccount.State.SUSPENDED
                || account.getState() == TrialAccount.State.EXPIRED
                || account.getExpiryDate() == null) {

            if (account.getExpiryDate() != null) {

                int days = DateUtils.getDaysBetweenDatesInclusive(new Date(),
                        account.getExpiryDate());
                int daysAfterExpiry = DateUtils.getDaysBetweenDatesInclusive(
                        account.getExpiryDate(), new Date());
                // While the expiry is past and daysAfterExpiry is within the configured
                // termination threshold, every run publishes another TrialSuspended event and
                // alert. With a threshold of 5, the notice repeats on each run in that window, and
                // CONVERTED accounts whose expiry has passed get it too.
                if (days <= 0
                        && daysAfterExpiry <= config
                                .getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_trial_termination_threshold)) {

                    context.publishEvent(new PortalEvent(actorService.getActor(), actorService.getActor(),
                                    new TrialSuspended(account.getId())));

                    String message = "trial.suspended";

                    Tenant accountHolder = account.getTenant();
                    String messageArguments = accountHolder.getOwner().getUsername();

                    Event alert = new Event(new Date(), message, messageArguments, accountHolder,
                            Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.ALERT, true);
                    eventService.createEvent(alert, false);
                }
            }
        } else {
            /*
             * send a warning when the days left match one of the configured
             * warning thresholds, otherwise suspend the trial once it has expired
             */

            if(account.getExpiryDate() != null) {
                int days = DateUtils.getDaysBetweenDatesInclusive(new Date(),
                        account.getExpiryDate());
                // Warnings fire only when days exactly equals one of the three configured values.
                // With a first warning of 7, a days value of 8 or 6 sends nothing, so a run missed
                // on the matching day means no warning for that threshold.
                if (days == config
                        .getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_trial_expiry_first_warning)
                        || days == config
                                .getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_trial_expiry_second_warning)
                        || days == config
                                .getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_trial_expiry_final_warning)) {

                    context.publishEvent(new PortalEvent(actorService.getActor(), actorService.getActor(), new TrialExpiryWarning(account.getId())));

                    String message = "trial.expiry.warning";

                    Tenant accountHolder = account.getTenant();
                    String messageArguments = accountHolder.getOwner().getUsername();

                    Event alert = new Event(new Date(), message, messageArguments, accountHolder,
                            Event.Source.PORTAL, Event.Scope.ACCOUNT, Event.Category.ACCOUNT, Event.Severity.ALERT, true);
                    eventService.createEvent(alert, false);

                    logger.debug("### TE30 : Warning trial expiry for " + account.getTenant().getAccountId());

                } else if (days <= 0 && account.getState() != TrialAccount.State.SUSPENDED
                        && account.getState() != TrialAccount.State.EXPIRED) {
                    logger.debug("### TE50 : Suspending expired trial for " + account.getTenant().getAccountId());
                    // Because this is an internal call, it does not pass through the Spring proxy;
                    // suspend's @Transactional adds nothing and its work joins this method's
                    // transaction.
                    suspend(account, "Automatic suspension, trial expired");
                    logger.debug("### TE60 : suspended trial account " + account.getTenant().getAccountId());
                }
            }
        }
    }

}
