/*
 * Checks ReportService and HomeService on data each test writes itself. Rows go straight into the
 * portal schema through dataSource and the insert helper, and into the reports schema through
 * reportDataSource. Tenant, product and account names carry the run suffix, and dates fall in a
 * year picked before each test from the tenant ids. Reports are generated from the report classes,
 * and their data, unescaped, is compared as JSON text. Tests that change the dashboard stats
 * mapping in config restore it in a finally block.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.config.ConfigurationImpl;
import com.galvedex.model.HomeObject;
import com.galvedex.model.Report;
import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.portal.config.Configuration;
import com.galvedex.reports.CustomerRankReport;
import com.galvedex.reports.MonthlyProductBundleUsage;
import com.galvedex.reports.MonthlyProductUsage;
import com.galvedex.reports.NewRegistrationReport;
import com.galvedex.service.AccountTypeService;
import com.galvedex.service.HomeService;
import com.galvedex.service.ReportService;
import com.galvedex.service.SequenceService;
import com.galvedex.service.TenantService;
import com.galvedex.usage.model.UsageObject;
import com.galvedex.utils.CryptoUtils;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.mail.internet.MimeMultipart;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The report classes, custom and scheduled reports, report mail and the home dashboard, run
 * from the start's context on tenants whose statements and usage the test writes itself.
 */
public class ReportsJobTest extends PortalTest {

	@Autowired
	private ReportService reportService;
	@Autowired
	private HomeService homeService;
	@Autowired
	private TenantService tenantService;
	@Autowired
	private AccountTypeService accountTypeService;
	@Autowired
	private SequenceService sequenceService;
	@Autowired
	private Configuration config;
	/**
	 * Both data sources share the DataSource type, so each is injected by bean name: dataSource
	 * for the portal schema, reportDataSource for the reports schema.
	 */
	@Resource(name = "messageSource")
	private MessageSource messageSource;
	@Resource(name = "dataSource")
	private DataSource dataSource;
	@Resource(name = "reportDataSource")
	private DataSource reportDataSource;
	@Autowired
	private CustomizationResourceService customizationResourceService;

	/**
	 * Base-36 nanoTime suffix; JUnit 4 makes a new instance for each test method, so each test
	 * gets its own suffix.
	 */
	private final String run = Long.toString(System.nanoTime(), 36);
	/** A year of its own for each test, taken from the tenant ids, so rows of earlier runs never fall in it. */
	private int year;

	@Before
	public void chooseYear() {
		// MAX(id) % 7800 lies in 0 to 7799, so the year lies in 2100 to 9899; for example a
		// largest id of 12345 gives 4545 and the year 6645.
		year = 2100 + (int) (new JdbcTemplate(dataSource).queryForObject("SELECT MAX(id) FROM tenants", Long.class) % 7800);
	}

	@Test
	public void reportsDashboardAndMail() throws Exception {
		actAsRoot();
		JdbcTemplate portal = new JdbcTemplate(dataSource);
		Date march = date(year, 3, 10);
		// Both tenants are registered on March 10; the second argument is the currency id stored
		// on the tenant.
		long usd = tenant("usd", 1, march), eur = tenant("eur", 2, march);
		statement(usd, date(year, 3, 1), "100");
		statement(eur, date(year, 3, 1), "200");
		long product = product();
		long bundle = insert("product_bundles", "code, name, publish, utility", "b" + run, "Bundle " + run, 1, 0);
		long sub = insert("subscriptions", "uuid, tenant_id, product_bundle_id, state", UUID.randomUUID().toString(),
				usd, bundle, "ACTIVE");
		// A daily spend of 7 for the usd tenant, tied to the product and, through the
		// subscription, to the bundle.
		insert("user_daily_usage", "tenant_id, product_id, subscription_id, daily_spend, billing_period_start_date",
				usd, product, sub, 7, date(year, 3, 1));

		Map<String, Object> month = params("month", 3, "year", year);
		String rank = data(reportService.generateReport(new CustomerRankReport(month, reportDataSource, config, Locale.US,
				messageSource)));
		// The eur tenant's 200 statement appears as 180.00000000 and is listed before usd's 100,
		// the higher value first.
		assertTrue(rank.contains("\"categories\":[\"Tenant eur " + run + "\",\"Tenant usd " + run + "\"]"));
		assertTrue(rank.contains("\"series\":[{\"data\":[\"180.00000000\",\"100.00000000\"]}]"));
		// The Fusion form of the same report gives label and value pairs, again starting with the
		// eur tenant.
		assertTrue(data(reportService.generateFusionReport(new CustomerRankReport(month, reportDataSource, config, Locale.US,
				messageSource))).startsWith("[{\"label\":\"Tenant eur " + run + "\",\"value\":\"180.00000000\"}"));
		// The single usage row of 7 shows under the product name here and under the bundle name in
		// the bundle report.
		assertTrue(data(reportService.generateReport(new MonthlyProductUsage(month, reportDataSource, config, Locale.US,
				messageSource))).contains("{\"data\":\"7.00000000\",\"productname\":\"Product " + run + "\"}"));
		assertTrue(data(reportService.generateReport(new MonthlyProductBundleUsage(month, reportDataSource, config,
				Locale.US, messageSource))).contains("{\"data\":\"7.00000000\",\"productname\":\"Bundle " + run + "\"}"));
		// Dates are passed as MM/dd/yyyy strings; a one-day range on March 10 catches both
		// tenants, which the helper's account type places under Retail.
		Report registrations = reportService.generateReport(new NewRegistrationReport(params("startDate", "03/10/" + year,
				"endDate", "03/10/" + year), dataSource, accountTypeService.getAccountTypes(), Locale.US, messageSource));
		// The report data is passed as the failure message, so a failing check prints what came
		// back.
		assertTrue(data(registrations), data(registrations).contains("\"categories\":[\"Mar 10\"]"));
		assertTrue(data(registrations).contains("{\"data\":[\"2\"],\"name\":\"Retail\"}"));

		// the tenant's own charts and dashboard: this period's statement and usage, and the one before
		Date today = new Date(), periodStart = DateUtils.truncate(today, Calendar.MONTH);
		// A statement of 20 for the previous month and a provisional one of 30.456 for the current
		// month.
		statement(usd, DateUtils.addMonths(periodStart, -1), "20");
		portal.update("UPDATE account_statements SET state = 'PROVISIONAL' WHERE id = ?", statement(usd, periodStart, "30.456"));
		// A user with spend_budget 50 is made the tenant's owner; the email is stored encrypted,
		// and the mail checks later use its plain form.
		long owner = insert("users", "username, uuid, tenant_id, profile_id, enabled, email_verified, locked, trial, "
				+ "failed_login_attempts, spend_budget, crypted_email", "owner" + run, UUID.randomUUID().toString(), usd, 3, 1,
				1, 0, 0, 0, 50, CryptoUtils.encrypt("owner" + run + "@portal.local", CryptoUtils.keyGenerationSeed));
		portal.update("UPDATE tenants SET owner_id = ? WHERE id = ?", owner, usd);
		Tenant tenant = tenantService.getTenantByParam("id", Long.toString(usd), false);
		User user = userService.getUserByParam("id", Long.toString(owner), false);
		HashMap<String, Object> budget = (HashMap<String, Object>) reportService.getChartData(user, "tenant", Locale.US).get(
				"spendvsbudget");
		// 30.456 comes back as the float 30.46, two decimals. The spend limit is 500, the tenant's
		// spend_budget from the helper, not the owner's 50.
		assertEquals(30.46f, budget.get("currTotal"));
		assertEquals(20f, budget.get("prevTotal"));
		assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) budget.get("spendLimit")));

		insert("user_daily_usage", "tenant_id, user_id, product_id, billing_period_usage, billing_period_start_date, "
				+ "billing_period_end_date", usd, owner, product, 3, periodStart, DateUtils.addMonths(periodStart, 1));
		// The usage row for the current period makes the product the only category of the
		// spend-by-type chart.
		HashMap<String, Object> byType = reportService.getSpendVsTypeData(user, "tenant", Locale.US);
		assertEquals(Collections.singletonList("Product " + run), byType.get("categories"));
		assertEquals(3.6f, byType.get("max"));

		JdbcTemplate reports = new JdbcTemplate(reportDataSource);
		// tenant_usage lives in the reports schema; its usage_units value "u" plus run is what the
		// custom report file is checked for below.
		reports.update("INSERT INTO tenant_usage (tenant_id, product_id, usage_to_date, usage_units, billing_period_start_date, "
				+ "billing_period_end_date) VALUES (?,?,?,?,?,?)", usd, product, "12.5", "u" + run, periodStart,
				DateUtils.addMonths(periodStart, 1));
		// The mapping points the "compute" stat at the product code "p" plus run. The original is
		// restored in finally so the other tests keep the configured mapping.
		Map<String, String> mapping = config.getDashboardStatsMapping();
		((ConfigurationImpl) config).setDashboardStatsMapping(Collections.singletonMap("compute", "p" + run));
		try {
			HomeObject home = homeService.getHomeObject(tenant, user, today);
			// Usage is shown with four decimals, and the unit is the product's uom, Hours, not the
			// row's usage_units.
			assertEquals("12.5000", home.getAreaStatMap().get("compute").getUsage());
			assertEquals("Hours", home.getAreaStatMap().get("compute").getUsageUnit());
		} finally {
			((ConfigurationImpl) config).setDashboardStatsMapping(mapping);
		}

		// a scheduled custom report of a reports-schema table, and the mail of a report to the user
		reports.update("INSERT INTO scheduled_custom_reports (frequency) VALUES (?)", "monthly");
		// The new row's id is taken as the largest id; the service call below must return this row
		// first.
		long id = reports.queryForObject("SELECT MAX(id) FROM scheduled_custom_reports", Long.class);
		ScheduledCustomReports scheduled = reportService.getScheduledCustomReports("monthly", 1, 1).get(0);
		assertEquals(Long.valueOf(id), scheduled.getId());
		StringBuffer subject = new StringBuffer();
		// The StringBuffer receives the mail subject, and the returned string is the path of the
		// written file.
		String file = reportService.generateCustomReport(scheduled, "tenant_usage", sequenceService, subject, null,
				Calendar.getInstance(), null, null);
		assertTrue(subject.toString().startsWith("tenant_usage report #"));
		assertTrue(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8").contains(",u" + run));

		// the report mailed to the user with its link, and the custom report to an address as a file
		UsersJobTest.topicSubscriber(customizationResourceService);
		// The link is given as /customerRank, and the mail body carries it as
		// /reports/customerRank.
		reportService.sendReportEmail(user, "/customerRank", "Customer Rank");
		reportService.sendReportAsEmail("reports@portal.local", new String[] { "reports" + run + "@portal.local" },
				subject.toString(), "", new File(file));
		assertTrue(mailTo("owner" + run + "@portal.local", "Your report").getContent().toString()
				.contains("/reports/customerRank"));
		// The custom report mail is multipart; body part 1 holds the attached file, which carries
		// the same usage row.
		MimeMultipart custom = (MimeMultipart) mailTo("reports" + run + "@portal.local", "Your report").getContent();
		assertTrue(IOUtils.toString(custom.getBodyPart(1).getInputStream(), "UTF-8").contains(",u" + run));
		// Exactly one report.sent event names the owner's username as its argument.
		assertEquals(Integer.valueOf(1), portal.queryForObject("SELECT COUNT(*) FROM events WHERE message = 'report.sent' "
				+ "AND message_arguments = ?", Integer.class, "owner" + run));
	}

	@Test
	public void aMonthWithNoDataGivesEmptyCharts() {
		// April of the chosen year has no rows, so both reports come back with empty categories
		// and data arrays rather than failing.
		String rank = data(reportService.generateReport(new CustomerRankReport(params("month", 4, "year", year),
				reportDataSource, config, Locale.US, messageSource)));
		assertTrue(rank, rank.contains("\"categories\":[]") && rank.contains("\"series\":[{\"data\":[]}]"));
		String registrations = data(reportService.generateReport(new NewRegistrationReport(params("startDate", "04/01/"
				+ year, "endDate", "04/30/" + year), dataSource, accountTypeService.getAccountTypes(), Locale.US, messageSource)));
		assertTrue(registrations, registrations.contains("\"categories\":[]")
				&& registrations.contains("{\"data\":[],\"name\":\"Retail\"}"));
	}

	@Test
	public void deprecatedConstructorsTitleTheirChartsAsTheOthersDo() {
		Map<String, Object> month = params("month", 4, "year", year), days = params("startDate", "04/01/" + year,
				"endDate", "04/30/" + year);
		// The shorter constructors take no locale or MessageSource; their titles must match those
		// built with the default locale.
		Locale locale = Locale.getDefault();
		assertEquals(reportService.generateReport(new CustomerRankReport(month, reportDataSource, config, locale,
				messageSource)).getTitle(), reportService.generateReport(new CustomerRankReport(month, reportDataSource,
				config)).getTitle());
		assertEquals(reportService.generateReport(new MonthlyProductUsage(month, reportDataSource, config, locale,
				messageSource)).getTitle(), reportService.generateReport(new MonthlyProductUsage(month, reportDataSource,
				config)).getTitle());
		assertEquals(reportService.generateReport(new MonthlyProductBundleUsage(month, reportDataSource, config, locale,
				messageSource)).getTitle(), reportService.generateReport(new MonthlyProductBundleUsage(month,
				reportDataSource, config)).getTitle());
		assertEquals(reportService.generateReport(new NewRegistrationReport(days, dataSource, accountTypeService
				.getAccountTypes(), locale, messageSource)).getTitle(), reportService.generateReport(
				new NewRegistrationReport(days, dataSource, accountTypeService.getAccountTypes())).getTitle());
	}

	@Test
	public void productUsageCountsOnlyTheAskedMonth() {
		long tenant = tenant("usage", 1, date(year, 3, 1)), product = product();
		// Spends of 7 in March and 5 in April for one product.
		insert("user_daily_usage", "tenant_id, product_id, daily_spend, billing_period_start_date", tenant, product, 7,
				date(year, 3, 1));
		insert("user_daily_usage", "tenant_id, product_id, daily_spend, billing_period_start_date", tenant, product, 5,
				date(year, 4, 1));
		assertTrue(productUsage(3).contains("{\"data\":\"7.00000000\",\"productname\":\"Product " + run + "\"}"));
		// For May the product is still listed, at zero, and April's 5 is not counted in it.
		assertTrue(productUsage(5).contains("{\"data\":\"0.00000000\",\"productname\":\"Product " + run + "\"}"));
	}

	@Test
	public void registrationsAreCountedPerDayWithTheWholeEndDay() {
		// Creation times around June 11: one second before midnight, midnight, 23:00 and the next
		// midnight. With an end date of 06/11, the 23:00 tenant still counts and the June 12 one
		// does not.
		tenant("late", 1, DateUtils.addSeconds(date(year, 6, 11), -1));
		tenant("first", 1, date(year, 6, 11));
		long corporate = tenant("corporate", 1, DateUtils.addHours(date(year, 6, 11), 23));
		// Account type 3 moves this tenant from the Retail series into the Corporate one.
		new JdbcTemplate(dataSource).update("UPDATE tenants SET account_type = 3 WHERE id = ?", corporate);
		tenant("after", 1, date(year, 6, 12));
		String registrations = data(reportService.generateReport(new NewRegistrationReport(params("startDate", "06/10/"
				+ year, "endDate", "06/11/" + year), dataSource, accountTypeService.getAccountTypes(), Locale.US, messageSource)));
		assertTrue(registrations, registrations.contains("\"categories\":[\"Jun 10\",\"Jun 11\"]"));
		// Jun 10 holds the tenant made one second before midnight, and Jun 11 the midnight one;
		// Corporate has only its 23:00 tenant on Jun 11.
		assertTrue(registrations.contains("{\"data\":[\"1\",\"1\"],\"name\":\"Retail\"}"));
		assertTrue(registrations.contains("{\"data\":[\"0\",\"1\"],\"name\":\"Corporate\"}"));
	}

	@Test
	public void aUserDashboardShowsTheUsageAndSpendOfTheDaysPeriod() throws Exception {
		actAsRoot();
		long tenant = tenant("home", 1, new Date()), product = product();
		long user = insert("users", "username, uuid, tenant_id, profile_id, enabled, email_verified, locked, trial, "
				+ "failed_login_attempts", "user" + run, UUID.randomUUID().toString(), tenant, 4, 1, 1, 0, 0, 0);
		Date start = date(year, 3, 1), end = DateUtils.addMonths(start, 1);
		JdbcTemplate reports = new JdbcTemplate(reportDataSource);
		String usage = "INSERT INTO user_usage (user_id, tenant_id, product_id, usage_to_date, spend_to_date, "
				+ "billing_period_start_date, billing_period_end_date) VALUES (?,?,?,?,?,?,?)";
		// Two billing periods: March with usage 2 and spend 3, and April with 100 and 100.
		reports.update(usage, user, tenant, product, 2, 3, start, end);
		reports.update(usage, user, tenant, product, 100, 100, end, DateUtils.addMonths(end, 1));
		Map<String, String> mapping = config.getDashboardStatsMapping();
		((ConfigurationImpl) config).setDashboardStatsMapping(Collections.singletonMap("compute", "p" + run));
		try {
			HomeObject home = homeService.getHomeObject(tenantService.getTenantByParam("id", Long.toString(tenant), false),
					userService.getUserByParam("id", Long.toString(user), false), date(year, 3, 20));
			assertEquals("2.0000", home.getAreaStatMap().get("compute").getUsage());
			assertEquals("3.0000", home.getSpendSummary());
		} finally {
			((ConfigurationImpl) config).setDashboardStatsMapping(mapping);
		}
	}

	@Test
	public void aCustomReportWithFixedDatesCoversTheWholeEndDay() {
		ScheduledCustomReports scheduled = new ScheduledCustomReports();
		scheduled.setFrequency("daily");
		StringBuffer subject = new StringBuffer();
		// A format and fixed start and end strings are given instead of a Calendar; the subject
		// then ends with that date range.
		assertNotNull(reportService.generateCustomReport(scheduled, "user_usage", sequenceService, subject, "yyyy-MM-dd",
				null, year + "-03-01", year + "-03-31"));
		assertTrue(subject.toString(), subject.toString().endsWith(": " + year + "-03-01 - " + year + "-03-31"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aCustomReportOfNoReportsTableIsRefused() {
		ScheduledCustomReports scheduled = new ScheduledCustomReports();
		scheduled.setFrequency("daily");
		// tenants is a portal table, not a reports one, and the service refuses it with
		// IllegalArgumentException.
		reportService.generateCustomReport(scheduled, "tenants", sequenceService, new StringBuffer(), null, null, null,
				null);
	}

	@Test
	public void partnerUsageOfTheMonthIsSummedByInstance() {
		actAsRoot();
		long tenant = tenant("partner", 1, new Date()), project = insert("projects", "name", "Project " + run);
		JdbcTemplate reports = new JdbcTemplate(reportDataSource);
		reports.update("INSERT INTO billing_rate_plan_charge_names (rate_plan_charge) VALUES (?)", "Hours " + run);
		long rpc = reports.queryForObject("SELECT MAX(id) FROM billing_rate_plan_charge_names", Long.class);
		String usage = "INSERT INTO usage_portal (tenant_id, project_id, vm_instance_id, rpc_id, raw_usage, start_date, "
				+ "end_date) VALUES (?,?,?,?,?,?,?)";
		// Two rows of raw usage 2 and 3 for one vm instance, both dated now so they fall in the
		// current month.
		reports.update(usage, tenant, project, "vm" + run, rpc, 2, new Date(), new Date());
		reports.update(usage, tenant, project, "vm" + run, rpc, 3, new Date(), new Date());
		List<UsageObject> usages = reportService.getMonthlyUsageReportForPartner(
				tenantService.getTenantByParam("id", Long.toString(tenant), false));
		// The rows are summed into one entry named after the vm instance id, with a usage of 5.
		assertEquals(1, usages.size());
		assertEquals("vm" + run, usages.get(0).getProductName());
		assertEquals(0, new BigDecimal(5).compareTo(new BigDecimal(usages.get(0).getCurrentUsage())));
	}

	private String productUsage(int month) {
		return data(reportService.generateReport(new MonthlyProductUsage(params("month", month, "year", year),
				reportDataSource, config, Locale.US, messageSource)));
	}

	/**
	 * Fails on a null report, then turns JavaScript escapes such as \" back into plain characters
	 * so the JSON fragments can be matched as text.
	 */
	private String data(Report report) {
		assertNotNull(report);
		return StringEscapeUtils.unescapeJavaScript(report.getData());
	}

	/**
	 * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException at i +
	 * 1, and a key that is not a String throws ClassCastException.
	 */
	private static Map<String, Object> params(Object... keysAndValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	private static Date date(int year, int month, int day) {
		// clear() zeroes the time fields, so the result is local midnight; month is 1-based and
		// turned into Calendar's 0-based month, so date(2105, 3, 10) is March 10, 2105 at 00:00.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day);
		return cal.getTime();
	}

	private long tenant(String name, long currency, Date createdAt) {
		// Every tenant gets account type 2, source channel 1 and spend_budget 500; that budget is
		// the spend limit the dashboard shows.
		return insert("tenants", "account_id, name, uuid, state, account_type, currency, source_channel_id, created_at, "
				+ "payment_alerts_counter, spend_budget", name + run, "Tenant " + name + " " + run,
				UUID.randomUUID().toString(), 1, 2, currency, 1, createdAt, 0, 500);
	}

	private long statement(long tenant, Date start, String finalCharges) {
		// The period ends one second before the next month starts; March 1 gives March 31,
		// 23:59:59.
		return insert("account_statements", "uuid, tenant_id, billing_period_start_date, billing_period_end_date, "
				+ "final_charges, renewal_charges, state, settled, due_invoices_paid", UUID.randomUUID().toString(), tenant,
				start, DateUtils.addSeconds(DateUtils.addMonths(start, 1), -1), finalCharges, 0, "POSTED", 0, 0);
	}

	private long product() {
		// The code is "p" plus run, the same for every call in one test, and the dashboard mapping
		// in config uses it to find this product.
		return insert("products", "code, name, uom, is_replaced", "p" + run, "Product " + run, "Hours", 0);
	}

	private long insert(String table, String columns, Object... values) {
		JdbcTemplate portal = new JdbcTemplate(dataSource);
		// One placeholder per value, so columns must list exactly as many names as there are
		// values.
		String marks = String.join(",", Collections.nCopies(values.length, "?"));
		portal.update("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
		// The new row's id is read back as the table's largest id, which assumes ids only grow and
		// nothing else inserts into the table at the same time.
		return portal.queryForObject("SELECT MAX(id) FROM " + table, Long.class);
	}
}
