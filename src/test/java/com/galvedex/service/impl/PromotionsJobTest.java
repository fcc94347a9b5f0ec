package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.PortalTest;
import com.galvedex.model.AccountType;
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
import com.galvedex.service.exceptions.TrialMaxAccountReachedException;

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
 * A campaign with a fixed amount and a token for a sign-up, a trial account registered with the
 * token, the amount discount on the trial's invoices, and the trial's expiry through the trial service's
 * own check; then the percent and non-promotional discounts, the promotion's end and the campaign's
 * limits.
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
		CampaignPromotion campaign = campaign(CampaignPromotion.DiscountType.FIXED_AMOUNT, null, -1, null);
		PromotionSignup signup = new PromotionSignup();
		signup.setEmail("j7" + suffix + "@example.com");
		PromotionToken token = promotionService.generatePromotionalToken(campaign.getCode(), signup);
		assertTrue(promotionService.validatePromotionalToken(token.getCode()));

		Tenant tenant = new Tenant();
		TrialAccount trial = inRequest(() -> registrationService.registerTrialAccount(token.getCode(),
				prepare(tenant, tenantService.getTrialAccountType()), owner(), null));
		assertEquals(TrialAccount.State.ACTIVE, trial.getState());
		assertEquals(DateUtils.addDays(new Date(), 30).getTime(), trial.getExpiryDate().getTime(), 60000);
		assertFalse(promotionService.validatePromotionalToken(token.getCode()));
		try {
			promotionService.createTenantPromotion(token.getCode(), new Tenant());
			fail("a used token is refused");
		} catch (TrialCodeInvalidException expected) {
		}

		// 30 off: the first invoice of 20 takes 20, the next only the 10 left
		assertDiscount("20", post(tenant, "20", 1));
		assertDiscount("10", post(tenant, "20", 1));
		assertEquals(0, BigDecimal.ZERO.compareTo(jdbc().queryForObject(
				"select unused_discount from tenant_promotions where tenant_id = ?", BigDecimal.class, tenant.getId())));

		// the expiry job: a week before the end (7 days counting today and the last) a warning, after it
		// the suspension
		investigateExpiry(trial, 6);
		assertEquals(Integer.valueOf(1), jdbc().queryForObject("select count(*) from events where message = "
				+ "'trial.expiry.warning' and target_id = ?", Integer.class, tenant.getId()));
		assertEquals(Integer.valueOf(TrialAccount.State.ACTIVE.ordinal()), jdbc().queryForObject(
				"select state from trial_accounts where id = ?", Integer.class, trial.getId()));
		investigateExpiry(trial, -1);
		assertEquals(Integer.valueOf(TrialAccount.State.SUSPENDED.ordinal()), jdbc().queryForObject(
				"select state from trial_accounts where id = ?", Integer.class, trial.getId()));
		assertEquals(Integer.valueOf(Tenant.State.SUSPENDED.ordinal()), jdbc().queryForObject(
				"select state from tenants where id = ?", Integer.class, tenant.getId()));
	}

	@Test
	public void percentOffThenTheTenantsOwnDiscountWhileThePromotionRuns() {
		actAsRoot();
		CampaignPromotion campaign = campaign(CampaignPromotion.DiscountType.PERCENTAGE, new BigDecimal("20"), -1, null);
		campaign.setDurationDays(5);
		promotionService.editCampaignPromotion(campaign, null, null);
		Tenant tenant = retailTenant(new BigDecimal("10"));
		promotionService.createTenantPromotion(campaign.getCode(), tenant);

		// 150: 20 percent off gives 30, then the tenant's 10 percent of the 120 left gives 12
		assertDiscount("42", post(tenant, "150", 3));
		// a service that runs past the promotion's end gets the tenant's own discount alone
		assertDiscount("15", post(tenant, "150", 10));
	}

	@Test
	public void campaignNotOpenFullOrUnknownIsRefused() {
		actAsRoot();
		CampaignPromotion future = campaign(CampaignPromotion.DiscountType.PERCENTAGE, BigDecimal.ONE, 1, null);
		assertFalse(promotionService.validatePromotionalToken(promotionService.generatePromotionalToken(future)
				.getCode()));
		try {
			promotionService.createTenantPromotion(future.getCode(), new Tenant());
			fail("a campaign not open yet is refused");
		} catch (TrialCodeInvalidException expected) {
		}
		try {
			promotionService.createTenantPromotion("J7NONE" + suffix, new Tenant());
			fail("an unknown code is refused");
		} catch (TrialCodeInvalidException expected) {
		}

		CampaignPromotion single = campaign(CampaignPromotion.DiscountType.PERCENTAGE, BigDecimal.ONE, -1, 1);
		promotionService.createTenantPromotion(single.getCode(), retailTenant(null));
		assertFalse(promotionService.isValidPromotion(single.getCode(), null));
		try {
			promotionService.createTenantPromotion(single.getCode(), new Tenant());
			fail("a campaign that reached its maximum of accounts is refused");
		} catch (TrialMaxAccountReachedException expected) {
		}
	}

	/**
	 * The batch scheduler's expiry job over the active trials (newest first), with the given trial's end
	 * moved to the given number of days from now.
	 */
	private void investigateExpiry(TrialAccount trial, int expiresInDays) {
		inRequest(() -> {
			for (TrialAccount account : trialService.getActiveTrials(1, 20)) {
				if (account.getId().equals(trial.getId())) {
					account.setExpiryDate(DateUtils.addDays(new Date(), expiresInDays));
					trialService.investigateTrialExpiry(account);
					return null;
				}
			}
			throw new AssertionError("the trial is not among the active ones");
		});
	}

	private final String suffix = Long.toString(System.nanoTime(), 36).toUpperCase();

	private int count;

	/**
	 * A campaign opening the given number of days from now, for 30 days a tenant, with 30 USD off where
	 * its type is a fixed amount.
	 */
	private CampaignPromotion campaign(CampaignPromotion.DiscountType type, BigDecimal percentOff, int opensInDays,
			Integer maxAccounts) {
		CampaignPromotion campaign = new CampaignPromotion();
		campaign.setCode("J7C" + suffix + (++count));
		campaign.setDiscountType(type);
		campaign.setPercentOff(percentOff);
		campaign.setStartDate(DateUtils.addDays(new Date(), opensInDays));
		campaign.setDurationDays(30);
		campaign.setMaxAccounts(maxAccounts);
		return promotionService.createCampaignPromotion(campaign, new ArrayList<String>(),
				type == CampaignPromotion.DiscountType.FIXED_AMOUNT ? Collections.singletonMap("USD",
						new BigDecimal("30")) : null);
	}

	private Tenant prepare(Tenant tenant, AccountType accountType) {
		tenant.setName("Promo " + suffix + (++count));
		tenant.setAccountType(accountType);
		tenant.setCurrency(currencyValueService.locateBYCurrencyCode("USD"));
		return tenant;
	}

	private User owner() {
		User owner = new User();
		owner.setUserName("j7" + suffix.toLowerCase() + (++count));
		owner.setFirstName("Promo");
		owner.setLastName("Owner");
		owner.setEmail(owner.getUsername() + "@example.com");
		owner.setClearPassword("Secret123!");
		owner.setLocale(Locale.US);
		return owner;
	}

	private Tenant retailTenant(BigDecimal discountPercent) {
		Tenant tenant = new Tenant();
		tenant.getTenantExtraInformation().setDiscountPercent(discountPercent);
		return inRequest(() -> {
			registrationService.registerTenant(prepare(tenant, registrationService.getDefaultSelfRegistrationAccounttype()),
					owner(), null, null);
			return tenant;
		});
	}

	/**
	 * Posts an invoice with one charge for a service from now for the given days, as the billing run
	 * does, and returns the discount the invoice row holds.
	 */
	private BigDecimal post(Tenant tenant, String charge, int days) {
		Long id = inRequest(() -> {
			AccountStatement statement = billingService.getOrCreateProvisionalAccountStatement(tenant);
			Invoice invoice = new Invoice(tenant, tenant.getOwner(), statement, new Date(), DateUtils.addDays(
					new Date(), days), Invoice.Type.Subscription, "Promo" + suffix + (++count));
			invoice.getInvoiceItems().add(new InvoiceItem(invoice, InvoiceItem.ChargeType.CHARGE, new BigDecimal(charge),
					invoice.getServiceStartDate(), invoice.getServiceEndDate()));
			billingAdminService.addProvisionalInvoice(invoice, statement);
			billingAdminService.postInvoice(tenant, invoice, statement, new Date(), "Promo");
			return invoice.getId();
		});
		return jdbc().queryForObject("select discount_amount from invoices where id = ?", BigDecimal.class, id);
	}

	private void assertDiscount(String expected, BigDecimal discount) {
		assertEquals(0, new BigDecimal(expected).compareTo(discount));
	}

	private JdbcTemplate jdbc() {
		return new JdbcTemplate(dataSource);
	}

	/**
	 * Runs one request of a page (or one step of the batch scheduler) in a session of its own.
	 */
	private <T> T inRequest(Callable<T> request) {
		return new TransactionTemplate(transactionManager).execute(status -> {
			try {
				return request.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
