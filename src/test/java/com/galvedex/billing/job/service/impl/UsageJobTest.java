package com.galvedex.billing.job.service.impl;

import static org.junit.Assert.assertEquals;

import com.galvedex.PortalTest;
import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.billing.job.service.UsageBatchProcess;
import com.galvedex.event.MissingProductEvent;
import com.galvedex.internal.service.ConnectorRegisterService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Entitlement;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.RateCard;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Tenant;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.stubs.connector.StandInCloudConnector;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.impl.ConnectorsJobTest;
import com.galvedex.service.MediationStrategy;
import com.pelvaro.cpbm.platform.model.ProductUsageData;
import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.subscriber.AbstractTopicSubscriber;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Usage given to the stand-in connector's collector is collected, saved, mediated into product
 * usage by the mediation rules and written as user daily usage for two tenants, then rated against
 * the product's charge, free up to the entitlement of a bundle the tenant subscribes to; then the
 * mediation and rating rules the job rests on.
 */
public class UsageJobTest extends PortalTest {

	@Autowired
	private UsageBatchProcess usageBatchProcess;
	@Autowired
	private MediationStrategy mediationStrategy;
	@Autowired
	private CustomizationResourceService customizationResourceService;
	@Resource(name = "usageRatingService")
	private BillingProcess usageRatingService;
	@Autowired
	private ConnectorManagementService connectorManagementService;
	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;
	@Autowired
	private ConnectorRegisterService connectorRegisterService;
	@Autowired
	private TenantService tenantService;
	@Autowired
	private BillingAdminService billingAdminService;
	@Autowired
	private ProductBundleService productBundleService;
	@Autowired
	private ProductService productService;
	@Autowired
	private ChannelService channelService;
	@Autowired
	private CurrencyValueService currencyValueService;
	@Autowired
	private SubscriptionService subscriptionService;
	@Autowired
	private PlatformTransactionManager transactionManager;
	@Autowired
	private DataSource dataSource;

	private JdbcTemplate db;
	private String run;
	private ServiceInstance instance;
	/**
	 * Ids of the rows inserted before each test, used by the other inserts and by the assertions.
	 */
	private long channel, catalog, revision, product;

	@Before
	public void catalogWithProductAndRule() throws Exception {
		actAsRoot();
		db = new JdbcTemplate(dataSource);
		run = Long.toString(System.nanoTime());
		instance = ConnectorsJobTest.addInstance(connectorManagementService,
				ConnectorsJobTest.standInService(connectorConfigurationManager));
		long instanceId = db.queryForObject("SELECT id FROM service_instance WHERE uuid = ?", Long.class,
				instance.getUuid());
		// a channel whose catalog revision is tied to the price book's revision 1
		catalog = insert("catalogs", "code", "c" + run);
		channel = insert("channels", "code, name, uuid, catalog_id", "ch" + run, "Channel " + run,
				UUID.randomUUID().toString(), catalog);
		revision = insert("revisions", "revision_number, start_date, created_at, catalog_id", 1, "2020-01-01",
				"2020-01-01", catalog);
		insert("channel_reference_catalog_revisions", "channel_id, channel_revision_id, reference_catalog_revision_id",
				channel, revision, 1);
		// order is a reserved word in SQL, hence the backticks MariaDB needs around the column
		// name.
		long category = insert("categories", "name, `order`", "Compute " + run, 1);
		product = insert("products", "code, name, uom, is_replaced, category_id, service_instance_id, sort_order",
				"p" + run, "Product " + run, "Hours", 0, category, instanceId, 1);
		// The product's price per unit is 0.5 in the catalog's revision; the rating assertions
		// multiply by it.
		insert("product_charges", "product_id, catalog_id, revision_id, currency_value_id, price", product, catalog,
				revision, 1, "0.5");
		// Id of the RUNNING_VM usage type of the service the instance belongs to.
		long usageType = db.queryForObject("SELECT ut.id FROM service_usage_types ut JOIN service_instance si "
				+ "ON si.service_id = ut.service_id WHERE si.id = ? AND ut.usage_type_name = 'RUNNING_VM'", Long.class,
				instanceId);
		// COMBINE rule with conversion factor 24: raw 48 becomes 2 units, raw 24 becomes 1 and raw
		// 12 becomes 0.5, as the assertions expect.
		long rule = insert("mediation_rules", "product_id, service_instance_id, service_usage_type_id, revision_id, "
				+ "conversion_factor, monthly, operator", product, instanceId, usageType, 1, 24, 0, "COMBINE");
		// The newest templateId discriminator, since several may exist.
		long discriminator = db.queryForObject("SELECT MAX(id) FROM service_discriminators WHERE "
				+ "discriminator_name = 'templateId'", Long.class);
		// Only records whose templateId attribute equals centos match this rule; the ubuntu
		// records below do not.
		insert("mediation_rule_discriminators", "mediation_rule_id, service_discriminator_id, operator, "
				+ "discriminator_value", rule, discriminator, "EQUAL_TO", "centos");
	}

	@Test
	public void usageOfTwoTenantsMediatedWrittenAndRated() throws Exception {
		long[] a = tenantWithUser("a"), b = tenantWithUser("b");
		StandInCloudConnector connector = StandInCloudConnector.INSTANCES.get(instance.getUuid());
		// Three records: tenant a with 48 centos, tenant b with 24 centos and 10 ubuntu.
		connector.addUsage(usage(a, 48, "centos"));
		connector.addUsage(usage(b, 24, "centos"));
		connector.addUsage(usage(b, 10, "ubuntu"));

		// Collects the MissingProductEvent the batch publishes, so the test can wait for it with a
		// timeout.
		final BlockingQueue<MissingProductEvent> missing = new LinkedBlockingQueue<MissingProductEvent>();
		TopicSubscriber registered = customizationResourceService.getTopicSubscriberService();
		// The registered topic subscriber is swapped for one that only queues missing-product
		// events. It is put back in finally so later tests get it again.
		customizationResourceService.setTopicSubscriberService(new AbstractTopicSubscriber() {
			@Override
			public void receive(MissingProductEvent event) {
				missing.add(event);
			}
		});
		try {
			// preProcess, then the batch from a null marker, then postProcess.
			usageBatchProcess.preProcess();
			usageBatchProcess.processUsageBatch(connector.getUsageCollector(), null, new Date(), instance.getUuid());
			usageBatchProcess.postProcess();
			// the ubuntu record matched no rule: its id is published
			Long ubuntu = db.queryForObject("SELECT MAX(id) FROM usage_data WHERE user_id = ?", Long.class, b[1]);
			// poll waits up to 10 s; the event's usageIds must be exactly the ubuntu record's id.
			assertEquals(Collections.singleton(ubuntu),
					ReflectionTestUtils.getField(missing.poll(10, TimeUnit.SECONDS), "usageIds"));
		} finally {
			customizationResourceService.setTopicSubscriberService(registered);
		}

		// After the three records the instance's stored marker is 3; passing it back below makes
		// the collector continue from there.
		assertEquals("3", db.queryForObject("SELECT usage_marker FROM service_instance WHERE uuid = ?", String.class,
				instance.getUuid()));
		// Tenant a: 48 / 24 = 2. Tenant b: 24 / 24 = 1, with the ubuntu record adding nothing.
		assertEquals(0, new BigDecimal(2).compareTo(dailyUsage(a)));
		assertEquals(0, BigDecimal.ONE.compareTo(dailyUsage(b)));
		// a later batch of the same day, from the marker on, adds to the day's row
		connector.addUsage(usage(a, 12, "centos"));
		usageBatchProcess.processUsageBatch(connector.getUsageCollector(), "3", new Date(), instance.getUuid());
		// The same day's row grows from 2 to 2 + 12 / 24 = 2.5 instead of a second row being
		// added; dailyUsage would fail on two rows.
		assertEquals(0, new BigDecimal("2.5").compareTo(dailyUsage(a)));

		rate(a);
		// 2.5 units at 0.5 each give 1.25 for the billing period.
		assertEquals(0, new BigDecimal("1.25").compareTo(db.queryForObject("SELECT billing_period_spend FROM "
				+ "user_daily_usage WHERE user_id = ? AND rated = 1", BigDecimal.class, a[1])));
	}

	@Test
	public void excludeRuleGivesNegativeUsageAndNotEqualDiscriminatorSkipsItsValue() throws Exception {
		// A second product in the same category and instance, priced 1 and sorted after the first.
		long excluded = insert("products", "code, name, uom, is_replaced, category_id, service_instance_id, sort_order",
				"q" + run, "Excluded " + run, "Hours", 0, db.queryForObject("SELECT category_id FROM products WHERE id = ?",
						Long.class, product), db.queryForObject("SELECT service_instance_id FROM products WHERE id = ?",
						Long.class, product), 2);
		insert("product_charges", "product_id, catalog_id, revision_id, currency_value_id, price", excluded, catalog,
				revision, 1, "1");
		// An EXCLUDE rule for it on the same instance and usage type, with conversion factor 1.
		long rule = insert("mediation_rules", "product_id, service_instance_id, service_usage_type_id, revision_id, "
				+ "conversion_factor, monthly, operator", excluded, db.queryForObject("SELECT service_instance_id FROM "
				+ "mediation_rules WHERE product_id = ?", Long.class, product), db.queryForObject("SELECT "
				+ "service_usage_type_id FROM mediation_rules WHERE product_id = ?", Long.class, product), 1, 1, 0, "EXCLUDE");
		// NOT_EQUAL_TO centos: the ubuntu record matches this rule and the centos one does not.
		insert("mediation_rule_discriminators", "mediation_rule_id, service_discriminator_id, operator, "
				+ "discriminator_value", rule, db.queryForObject("SELECT MAX(id) FROM service_discriminators WHERE "
				+ "discriminator_name = 'templateId'", Long.class), "NOT_EQUAL_TO", "centos");
		final long[] a = tenantWithUser("x");
		// mediate runs inside a transaction and returns the product usage keyed by each input
		// record.
		Map<UsageData, List<ProductUsageData>> mediated = inSession(
				new TransactionCallback<Map<UsageData, List<ProductUsageData>>>() {
					@Override
					public Map<UsageData, List<ProductUsageData>> doInTransaction(TransactionStatus status) {
						return mediationStrategy.mediate(Arrays.asList(usage(a, 48, "centos"), usage(a, 10, "ubuntu")));
					}
				});
		Iterator<List<ProductUsageData>> products = mediated.values().iterator();
		// Reads centos first and ubuntu second, so the map must iterate in the order the records
		// were given.
		List<ProductUsageData> centos = products.next(), ubuntu = products.next();
		assertEquals(1, centos.size());
		assertEquals(Long.valueOf(product), centos.get(0).getProductId());
		// 48 / 24 = 2 from the COMBINE rule.
		assertEquals(2.0, centos.get(0).getDailyUsage(), 0);
		assertEquals(1, ubuntu.size());
		assertEquals(Long.valueOf(excluded), ubuntu.get(0).getProductId());
		// EXCLUDE gives the raw 10 at factor 1 as negative usage, -10.
		assertEquals(-10.0, ubuntu.get(0).getDailyUsage(), 0);
	}

	@Test
	public void unlimitedUsageIsFreeAndDailySpendIsCappedByTheDaysUsage() throws Exception {
		long[] a = tenantWithUser("r");
		// The period start of the tenant's latest statement, so the rows fall into the period
		// being rated.
		Date start = db.queryForObject("SELECT MAX(billing_period_start_date) FROM account_statements WHERE tenant_id = ?",
				Date.class, a[0]);
		String columns = "tenant_id, user_id, product_id, subscription_id, usage_date, billing_period_start_date, "
				+ "daily_usage, billing_period_usage, rated, updated_in_account_statement";
		// Two unrated rows that are alike (day 5, period 12), except that this one has
		// subscription 1 and the next has none.
		long unlimited = insert("user_daily_usage", columns, a[0], a[1], product, 1, new Date(), start, 5, 12, 0, 0);
		long charged = insert("user_daily_usage", columns, a[0], a[1], product, null, new Date(), start, 5, 12, 0, 0);
		rate(a);
		Map<String, Object> free = db.queryForMap("SELECT * FROM user_daily_usage WHERE id = ?", unlimited);
		// The subscribed row is marked with free_usage -1 and costs nothing.
		assertEquals(0, new BigDecimal(-1).compareTo((BigDecimal) free.get("free_usage")));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) free.get("billing_period_spend")));
		Map<String, Object> paid = db.queryForMap("SELECT * FROM user_daily_usage WHERE id = ?", charged);
		// Period spend is 12 × 0.5 = 6, while daily spend takes the day's 5 × 0.5 = 2.5.
		assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) paid.get("billing_period_spend")));
		assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) paid.get("daily_spend")));
		assertEquals(1, ((Number) paid.get("rated")).intValue());
	}

	@Test
	public void bundleEntitlementMakesIncludedUnitsFreeAndTheRestIsCharged() throws Exception {
		final long[] a = tenantWithUser("e");
		// A bundle whose entitlement includes 2 units of the product.
		final ProductBundle bundle = bundleInChannelEntitling(2);
		inSession(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus status) {
				// The owner subscribes and the subscription is activated in one transaction,
				// before any usage is collected.
				subscriptionService.handleSubscriptionActivation(subscriptionService.createSubscription(
						userService.getUserByParam("id", a[1], false), bundle, null, null, false, false, null));
				return null;
			}
		});
		StandInCloudConnector connector = StandInCloudConnector.INSTANCES.get(instance.getUuid());
		// 72 / 24 = 3 units.
		connector.addUsage(usage(a, 72, "centos"));
		usageBatchProcess.processUsageBatch(connector.getUsageCollector(), null, new Date(), instance.getUuid());
		rate(a);
		// 3 units used, 2 included by the bundle, 1 charged at the product's 0.5
		Map<String, Object> rated = db.queryForMap("SELECT * FROM user_daily_usage WHERE user_id = ?", a[1]);
		assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) rated.get("free_usage")));
		assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) rated.get("billing_period_spend")));
		assertEquals(0, new BigDecimal("0.5").compareTo((BigDecimal) rated.get("daily_spend")));
	}

	/** A published bundle, offered in the test's channel, whose current entitlement includes units of the product. */
	private ProductBundle bundleInChannelEntitling(int units) {
		// A published MONTHLY bundle priced 10 in USD. It is created first so the entitlement and
		// the catalog row can refer to its id.
		ProductBundle bundle = new ProductBundle();
		bundle.setPublish(true);
		RateCard rateCard = new RateCard();
		rateCard.setChargeType(productBundleService.getChargeRecurrencyFrequencyByName("MONTHLY"));
		bundle.setRateCard(rateCard);
		RateCardCharge charge = new RateCardCharge();
		charge.setCurrencyValue(currencyValueService.locateBYCurrencyCode("USD"));
		charge.setPrice(BigDecimal.TEN);
		bundle = productBundleService.createBundle(bundle, "Bundle " + run, "Hours included", "b" + run, null,
				Arrays.asList(charge), null);
		Entitlement entitlement = new Entitlement();
		entitlement.setProductBundle(bundle);
		entitlement.setProduct(productService.locateProductById(Long.toString(product)));
		entitlement.setIncludedUnits(units);
		// The entitlement is tied to the channel service's current revision.
		entitlement.setRevision(channelService.getCurrentRevision(null));
		productBundleService.save(entitlement);
		// Offers the bundle in the test's catalog from the same revision, then prices it for the
		// test's channel.
		insert("catalog_product_bundles", "catalog_id, product_bundle_id, revision_id, start_date", catalog,
				bundle.getId(), revision, "2020-01-01");
		productBundleService.updatePriceForBundle(bundle, channelService.getChannelById(Long.toString(channel)),
				charge.getCurrencyValue(), BigDecimal.TEN, null, false);
		return bundle;
	}

	/** Rates the tenant's unrated usage, in one transaction as AccountBillingProcess runs it. */
	private void rate(long[] tenantAndUser) {
		// The rating service takes the tenant's uuid, so it is looked up from the id.
		final String tenantUuid = db.queryForObject("SELECT uuid FROM tenants WHERE id = ?", String.class,
				tenantAndUser[0]);
		inSession(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus status) {
				usageRatingService.process(tenantUuid);
				return null;
			}
		});
	}

	private BigDecimal dailyUsage(long[] tenantAndUser) {
		// queryForObject needs exactly one row per user and product, which also checks that a
		// day's usage stays in one row.
		return db.queryForObject("SELECT daily_usage FROM user_daily_usage WHERE user_id = ? AND product_id = ?",
				BigDecimal.class, tenantAndUser[1], product);
	}

	private UsageData usage(long[] tenantAndUser, int raw, String template) {
		UsageData usage = new UsageData();
		// The reference id is unique to each call; the templateId attribute is what the
		// discriminators compare.
		usage.setReferenceId("r" + System.nanoTime());
		usage.setTenantId(tenantAndUser[0]);
		usage.setUserId(tenantAndUser[1]);
		usage.setServiceInstanceUuid(instance.getUuid());
		usage.setType("RUNNING_VM");
		usage.setResourceType("VirtualMachine");
		usage.setRawNumber(new BigDecimal(raw));
		usage.setUsageDate(new Date());
		usage.getAttributes().add(new UsageAttribute("templateId", template));
		return usage;
	}

	/** A retail tenant in the test's channel, its owner, its first statement and its account on the instance. */
	private long[] tenantWithUser(String name) throws Exception {
		// The tenant row goes in first, in the test's channel. The user needs its id, and owner_id
		// is set once the user exists.
		long tenant = insert("tenants", "account_id, name, uuid, state, account_type, currency, source_channel_id, "
				+ "created_at, payment_alerts_counter", name + run, "Tenant " + name + " " + run,
				UUID.randomUUID().toString(), 1, 2, 1, channel, new Date(), 0);
		long user = insert("users", "username, uuid, tenant_id, profile_id, enabled, email_verified, locked, trial, "
				+ "failed_login_attempts, locale, time_zone, created_at", name + run, UUID.randomUUID().toString(),
				tenant, 3, 1, 1, 0, 0, 0, "en_US", "UTC", new Date());
		db.update("UPDATE tenants SET owner_id = ? WHERE id = ?", user, tenant);
		// The tenant is read back through the service, and billing is initialized for the tenant,
		// then the owner. The tenant's account is then enabled on the instance with no properties,
		// in a transaction.
		final Tenant stored = tenantService.getTenantByParam("id", Long.toString(tenant), false);
		billingAdminService.initialize(stored);
		billingAdminService.initialize(stored.getOwner());
		inSession(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction(TransactionStatus status) {
				return connectorRegisterService.enableService(tenantService.getTenantByParam("id",
						stored.getId().toString(), false), instance.getUuid(), new HashMap<String, String>());
			}
		});
		return new long[] { tenant, user };
	}

	private <T> T inSession(TransactionCallback<T> callback) {
		// A new TransactionTemplate on each call: it commits when the callback returns and rolls
		// back when the callback throws a runtime exception.
		return new TransactionTemplate(transactionManager).execute(callback);
	}

	private long insert(String table, String columns, Object... values) {
		// One placeholder per value: three values give ?,?,?.
		String marks = String.join(",", Collections.nCopies(values.length, "?"));
		db.update("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
		// The new row's id is taken as the table's MAX(id), which holds only while nothing else
		// inserts into that table at the same time.
		return db.queryForObject("SELECT MAX(id) FROM " + table, Long.class);
	}
}
