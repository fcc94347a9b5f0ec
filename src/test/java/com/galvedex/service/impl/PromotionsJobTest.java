package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.PortalTest;
import com.galvedex.model.CampaignPromotion;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.PromotionSignup;
import com.galvedex.model.PromotionToken;
import com.galvedex.model.Tenant;
import com.galvedex.model.TrialAccount;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.PromotionService;
import com.galvedex.service.RegistrationService;
import com.galvedex.service.TenantService;
import com.galvedex.service.TrialService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.TrialCodeInvalidException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * J7: a campaign with a fixed amount and a token for a sign-up, a trial account registered with the
 * token, the amount discount on the trial's invoice, and the trial's expiry through the trial service's
 * own check.
 */
public class PromotionsJobTest extends PortalTest {

	@Autowired
	private PromotionService promotionService;

	@Autowired
	private RegistrationService registrationService;

	@Autowired
	private TrialService trialService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private BillingService billingService;

	@Autowired
	private BillingAdminService billingAdminService;

	@Autowired
	private CurrencyValueService currencyValueService;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Test
	public void trialFromTokenToExpiry() throws Exception {
		actAsRoot();
		final String suffix = Long.toString(System.nanoTime(), 36).toUpperCase();
		CampaignPromotion campaign = new CampaignPromotion();
		campaign.setCode("J7C" + suffix);
		campaign.setDiscountType(CampaignPromotion.DiscountType.FIXED_AMOUNT);
		campaign.setStartDate(DateUtils.addDays(new Date(), -1));
		campaign.setDurationDays(30);
		promotionService.createCampaignPromotion(campaign, new ArrayList<String>(),
				Collections.singletonMap("USD", new BigDecimal("30")));
		PromotionSignup signup = new PromotionSignup();
		signup.setEmail("j7" + suffix + "@example.com");
		final PromotionToken token = promotionService.generatePromotionalToken(campaign.getCode(), signup);
		assertTrue(promotionService.validatePromotionalToken(token.getCode()));

		final Tenant tenant = new Tenant();
		final TrialAccount trial = inRequest(() -> {
			tenant.setName("J7 trial " + suffix);
			tenant.setAccountType(tenantService.getTrialAccountType());
			tenant.setCurrency(currencyValueService.locateBYCurrencyCode("USD"));
			User owner = new User();
			owner.setUserName("j7" + suffix.toLowerCase());
			owner.setFirstName("Trial");
			owner.setLastName("Owner");
			owner.setEmail(signup.getEmail());
			owner.setClearPassword("Secret123!");
			owner.setLocale(Locale.US);
			return registrationService.registerTrialAccount(token.getCode(), tenant, owner, null);
		});
		assertEquals(TrialAccount.State.ACTIVE, trial.getState());
		assertEquals(DateUtils.addDays(new Date(), 30).getTime(), trial.getExpiryDate().getTime(), 60000);
		assertFalse(promotionService.validatePromotionalToken(token.getCode()));
		try {
			promotionService.createTenantPromotion(token.getCode(), new Tenant());
			fail("a used token is refused");
		} catch (TrialCodeInvalidException expected) {
		}

		Invoice invoice = inRequest(() -> {
			AccountStatement statement = billingService.getOrCreateProvisionalAccountStatement(tenant);
			Invoice posted = new Invoice(tenant, tenant.getOwner(), statement, new Date(),
					DateUtils.addDays(new Date(), 1), Invoice.Type.Subscription, "J7" + suffix);
			posted.getInvoiceItems().add(new InvoiceItem(posted, InvoiceItem.ChargeType.CHARGE, new BigDecimal("20"),
					posted.getServiceStartDate(), posted.getServiceEndDate()));
			billingAdminService.addProvisionalInvoice(posted, statement);
			billingAdminService.postInvoice(tenant, posted, statement, new Date(), "J7");
			return posted;
		});
		assertEquals(0, new BigDecimal("20").compareTo(invoice.getDiscountAmount()));
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		assertEquals(0, new BigDecimal("10").compareTo(jdbc.queryForObject(
				"select unused_discount from tenant_promotions where tenant_id = ?", BigDecimal.class, tenant.getId())));

		inRequest(() -> {
			TrialAccount expired = trialService.locate(trial.getId());
			expired.setExpiryDate(DateUtils.addDays(new Date(), -1));
			trialService.investigateTrialExpiry(expired);
			return null;
		});
		assertEquals(Integer.valueOf(TrialAccount.State.SUSPENDED.ordinal()), jdbc.queryForObject(
				"select state from trial_accounts where id = ?", Integer.class, trial.getId()));
		assertEquals(Integer.valueOf(Tenant.State.SUSPENDED.ordinal()), jdbc.queryForObject(
				"select state from tenants where id = ?", Integer.class, tenant.getId()));
	}

	/**
	 * Runs one request of a page (or one step of the batch scheduler) in a session of its own.
	 */
	private <T> T inRequest(Callable<T> request) {
		return new TransactionTemplate(transactionManager).execute(status -> {
			try {
				return request.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
