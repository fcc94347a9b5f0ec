package com.galvedex.billing.job.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.billing.job.service.AccountBillingProcess;
import com.galvedex.component.taxation.policy.FlatTaxPolicy;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.TenantService;
import com.galvedex.stubs.payment.StandInPaymentGateway;
import com.galvedex.utils.CryptoUtils;
import com.galvedex.utils.DateUtils;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;

import java.util.Date;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A card-paying tenant whose statement period has ended and who has rated usage; the billing
 * run rates, updates and posts its statement (closing it out with the flat tax), runs the payment
 * through the stand-in gateway and then the post-payment checks: a tenant whose payment is declined
 * is suspended, one whose payment the gateway approves stays active.
 */
public class BillingRunJobTest extends PortalTest {

	@Autowired
	private AccountBillingProcess accountBillingProcess;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private BillingAdminService billingAdminService;

	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	@Autowired
	private DataSource dataSource;

	/**
	 * Root is set first because the connector services are called under the current security
	 * context; PortalTest clears it after each test.
	 */
	@Before
	public void enablePaymentGateway() throws Exception {
		actAsRoot();
		enableGateway(connectorManagementService, connectorConfigurationManager);
	}

	/** As the portal's admin page does: one instance of the payment gateway service, then enabled. */
	public static void enableGateway(ConnectorManagementService connectorManagementService,
			ConnectorConfigurationManager connectorConfigurationManager) throws Exception {
		Service service = null;
		for (int i = 0; i < 120 && service == null; i++) {
			for (Service registered : connectorConfigurationManager.getAllServices()) {
				if (StandInPaymentGateway.ADAPTER_REF.equals(registered.getAdapterRef())) {
					service = registered;
				}
			}
			// Sleeps 0 once the service is found, and the loop condition then ends the wait.
			Thread.sleep(service == null ? 500 : 0);
		}
		// The instance is added only when no payment gateway instance exists, so running this
		// before every test adds at most one; enabling runs each time.
		if (connectorManagementService.getServiceInstanceByCategory("PAYMENT_GATEWAY").isEmpty()) {
			ServiceInstance instance = new ServiceInstance();
			instance.setName("payments");
			instance.setCode("PAYMENTS");
			instance.setService(service);
			ServiceResponse response = new ServiceResponse();
			connectorManagementService.addInstance(instance, response, null);
			// The response's message becomes the failure text when the status is not SUCCESS.
			assertEquals(response.getMessage(), ServiceResponse.Status.SUCCESS, response.getStatus());
		}
		connectorManagementService.enableDisableOSS("PAYMENT_GATEWAY", true);
	}

	/**
	 * A new active card-paying (account type 10000) tenant in USD with its owner (mailed at its
	 * account id @example.com), written to the tables as registration leaves them, and its billing
	 * started as activation does.
	 */
	public static Tenant newTenant(DataSource dataSource, TenantService tenantService,
			BillingAdminService billingAdminService) throws Exception {
		String suffix = Long.toString(System.nanoTime()), uuid = UUID.randomUUID().toString();
		JdbcTemplate db = new JdbcTemplate(dataSource);
		// The extra information row goes in first so the tenant's subquery SELECT MAX(id) picks it
		// up; that holds only while no other row is added to the table in between. Its zero
		// discount is what statementTotalsCarryDiscountAndFlatTax raises to 10.
		db.update("INSERT INTO tenant_extra_information (discount_percent) VALUES (0)");
		db.update("INSERT INTO tenants (account_id, name, uuid, state, account_type, currency, source_channel_id, "
				+ "created_at, payment_alerts_counter, spend_budget, tenant_extra_information_id) VALUES "
				+ "(?, ?, ?, 1, 10000, 1, 1, ?, 0, 500, (SELECT MAX(id) FROM tenant_extra_information))", "b" + suffix,
				"Billed " + suffix, uuid, new Date());
		// The owner row is built by INSERT ... SELECT from the tenant just inserted, found by its
		// uuid, so it gets the tenant's id. Its address b<suffix>@example.com equals the account
		// id plus @example.com, which the spend-limit test waits for. The address is stored
		// encrypted with CryptoUtils under its key seed.
		db.update("INSERT INTO users (username, uuid, tenant_id, profile_id, enabled, email_verified, locked, trial, "
				+ "failed_login_attempts, spend_budget, first_name, last_name, locale, crypted_email) SELECT ?, ?, id, 3, 1, 1, "
				+ "0, 0, 0, 50, 'Bill', 'Payer', 'en_US', ? FROM tenants WHERE uuid = ?", "b" + suffix, UUID.randomUUID()
				.toString(), CryptoUtils.encrypt("b" + suffix + "@example.com", CryptoUtils.keyGenerationSeed), uuid);
		// Linked afterwards because the user row needs the tenant's id first.
		db.update("UPDATE tenants SET owner_id = (SELECT id FROM users WHERE username = ?) WHERE uuid = ?", "b" + suffix,
				uuid);
		// Read back through the service so the entity carries its owner; billing is then
		// initialized for the tenant before its owner.
		Tenant tenant = tenantService.get(uuid);
		billingAdminService.initialize(tenant);
		billingAdminService.initialize(tenant.getOwner());
		return tenant;
	}

	/**
	 * Moves the tenant's first statement to a period that began the given days ago and ended
	 * yesterday, and gives its owner rated usage of yesterday worth the given amount.
	 */
	public static void periodEndedWithUsage(DataSource dataSource, Tenant tenant, int daysAgo, String spend) {
		JdbcTemplate db = new JdbcTemplate(dataSource);
		// Truncated to midnight. With daysAgo 35 the period runs from 35 days before today's
		// midnight to one second before it, which is the end of yesterday.
		Date today = DateUtils.truncate(new Date());
		db.update("UPDATE account_statements SET billing_period_start_date = ?, billing_period_end_date = ? "
				+ "WHERE tenant_id = ?", org.apache.commons.lang.time.DateUtils.addDays(today, -daysAgo), org.apache.commons.lang.time.DateUtils.addSeconds(today, -1), tenant.getId());
		// The product code p plus the tenant uuid gives one product per tenant and lets the next
		// line find its id.
		db.update("INSERT INTO products (code, name, uom, is_replaced) VALUES (?, ?, 'Hours', 0)", "p" + tenant.getUuid(),
				"Product " + tenant.getName());
		Long product = db.queryForObject("SELECT id FROM products WHERE code = ?", Long.class, "p" + tenant.getUuid());
		// One row dated yesterday, inside that period: usage 1, daily and period spend both the
		// given amount, rated 1, updated_in_account_statement 0, and the same period start as the
		// statement.
		db.update("INSERT INTO user_daily_usage (tenant_id, user_id, product_id, usage_date, daily_usage, "
				+ "billing_period_usage, daily_spend, billing_period_spend, rated, updated_in_account_statement, "
				+ "billing_period_start_date) VALUES (?, ?, ?, ?, 1, 1, ?, ?, 1, 0, ?)", tenant.getId(),
				tenant.getOwner().getId(), product, org.apache.commons.lang.time.DateUtils.addDays(today, -1), spend, spend,
				org.apache.commons.lang.time.DateUtils.addDays(today, -daysAgo));
	}

	private String state(Tenant tenant) {
		// The state column holds the enum's ordinal; indexing Tenant.State.values() turns it into
		// the name the tests compare.
		return Tenant.State.values()[new JdbcTemplate(dataSource).queryForObject("SELECT state FROM tenants WHERE id = ?",
				Integer.class, tenant.getId())].name();
	}

	private void billingRun(Tenant tenant) throws Exception {
		// The billing run's three steps in order: statements, then payment, then post-payment
		// checks.
		accountBillingProcess.processAccountStatements(tenant.getUuid());
		accountBillingProcess.processPayment(tenant.getUuid());
		accountBillingProcess.processPostPayment(tenant.getUuid());
	}

	@Test
	public void declinedTenantIsSuspendedAndPaidOneStaysActive() throws Exception {
		Tenant unpaid = newTenant(dataSource, tenantService, billingAdminService);
		Tenant paid = newTenant(dataSource, tenantService, billingAdminService);
		StandInPaymentGateway.approve(paid, true);
		// 35 days due: past restriction (30 + 3 attempts) and suspension (+1), short of termination (+3)
		periodEndedWithUsage(dataSource, unpaid, 35, "12.50");
		periodEndedWithUsage(dataSource, paid, 35, "12.50");

		billingRun(unpaid);
		billingRun(paid);

		JdbcTemplate db = new JdbcTemplate(dataSource);
		String posted = "SELECT final_charges FROM account_statements WHERE tenant_id = ? AND state = 'POSTED'";
		// The posted statement's final charges equal the 12.50 of usage. compareTo, unlike equals,
		// ignores scale.
		assertEquals(0, db.queryForObject(posted, java.math.BigDecimal.class, unpaid.getId()).compareTo(
				new java.math.BigDecimal("12.50")));
		// queryForObject needs exactly one row, so this also checks that each tenant has a single
		// payment transaction.
		assertEquals("ERRORED", db.queryForObject("SELECT state FROM payment_transactions WHERE tenant_id = ?",
				String.class, unpaid.getId()));
		assertEquals("SUSPENDED", state(unpaid));
		assertEquals("COMPLETED", db.queryForObject("SELECT state FROM payment_transactions WHERE tenant_id = ?",
				String.class, paid.getId()));
		assertEquals("ACTIVE", state(paid));
	}

	/** The spend of the current statement crosses the spend limit: suspended, the owner and the admin mailed. */
	@Test
	public void tenantPastItsSpendLimitIsSuspendedAndMailed() throws Exception {
		Tenant tenant = newTenant(dataSource, tenantService, billingAdminService);
		JdbcTemplate db = new JdbcTemplate(dataSource);
		// A spend limit of 10 is set under final charges of 12.50, and only the post-payment step
		// runs.
		db.update("UPDATE tenants SET spend_limit = 10 WHERE id = ?", tenant.getId());
		db.update("UPDATE account_statements SET final_charges = 12.50 WHERE tenant_id = ?", tenant.getId());

		accountBillingProcess.processPostPayment(tenant.getUuid());

		assertEquals("SUSPENDED", state(tenant));
		// mailTo waits up to ten seconds for the mail and throws AssertionError if it never
		// arrives.
		assertTrue(mailTo(tenant.getAccountId() + "@example.com", "Your account is suspended").getContent().toString()
				.contains("Account " + tenant.getAccountId() + " is suspended"));
		// Asserts only that the admin's mail arrives.
		mailTo("admin@portal.local", "An account is suspended");
	}

	/** A 10% account discount and a 10% flat tax on 7.25 of usage, each rounded half up to cents. */
	@Test
	public void statementTotalsCarryDiscountAndFlatTax() throws Exception {
		Tenant tenant = newTenant(dataSource, tenantService, billingAdminService);
		periodEndedWithUsage(dataSource, tenant, 10, "7.25");
		JdbcTemplate db = new JdbcTemplate(dataSource);
		db.update("UPDATE tenant_extra_information SET discount_percent = 10 WHERE id = (SELECT "
				+ "tenant_extra_information_id FROM tenants WHERE id = ?)", tenant.getId());
		// The percent in FlatTaxPolicy is static, so setting it through a new instance changes it
		// for every user of the class. The old value is restored in finally even when processing
		// throws.
		String rate = FlatTaxPolicy.flatTaxPercent;
		new FlatTaxPolicy().setFlatTaxPercent("10");
		try {
			accountBillingProcess.processAccountStatements(tenant.getUuid());
		} finally {
			new FlatTaxPolicy().setFlatTaxPercent(rate);
		}
		// discount 0.725 -> 0.73, subtotal 6.52, tax 0.652 -> 0.65, total 7.17
		java.util.Map<String, Object> invoice = db.queryForMap("SELECT amount, discount_amount, tax_amount FROM invoices "
				+ "WHERE tenant_id = ? AND type = 'CloseOut'", tenant.getId());
		java.util.Map<String, Object> statement = db.queryForMap("SELECT final_charges, discounts, taxes, "
				+ "utility_charges FROM account_statements WHERE tenant_id = ? AND state = 'POSTED'", tenant.getId());
		// The close-out invoice and the posted statement must agree on total, discount and tax.
		assertAmount("7.17", invoice.get("amount"));
		assertAmount("0.73", invoice.get("discount_amount"));
		assertAmount("0.65", invoice.get("tax_amount"));
		assertAmount("7.17", statement.get("final_charges"));
		assertAmount("0.73", statement.get("discounts"));
		assertAmount("0.65", statement.get("taxes"));
		// Utility charges keep the usage's 7.25 before discount and tax.
		assertAmount("7.25", statement.get("utility_charges"));
	}

	private static void assertAmount(String expected, Object actual) {
		// compareTo ignores scale, so 7.17 matches a stored 7.1700; the message shows both sides.
		assertEquals(expected + " <> " + actual, 0, new java.math.BigDecimal(expected).compareTo((java.math.BigDecimal) actual));
	}

	/**
	 * SuspendAccountJob's bands for a declined card tenant (grace 30 + 3 attempts = 33, suspension
	 * +1, termination +3): days due past each band's edge move it one step further.
	 */
	@Test
	public void suspensionBandsByDaysDue() throws Exception {
		int[] days = { 33, 34, 36, 37 };
		String[] expected = { "ACTIVE", "LOCKED", "SUSPENDED", "TERMINATED" };
		for (int i = 0; i < days.length; i++) {
			// Each band gets its own tenant, since a billing run changes the tenant's state.
			Tenant tenant = newTenant(dataSource, tenantService, billingAdminService);
			periodEndedWithUsage(dataSource, tenant, days[i], "3.00");
			billingRun(tenant);
			assertEquals(days[i] + " days due", expected[i], state(tenant));
		}
	}
}
