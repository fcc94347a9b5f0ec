/*
 * Drives subscriptions end to end through the portal's Spring context, with setup and service
 * calls each wrapped in its own transaction by inSession and outcomes mostly read back by direct
 * SQL through JdbcTemplate. The helpers must run in order: bundleInNewChannel first creates a
 * bundle and a channel for it, tenantOf then points a new tenant at that channel by looking up the
 * bundle's catalog, and subscribe, preAuthorised and provisionAndActivate move a subscription
 * forward one step each. Tests that act for someone first call actAsRoot, and the connector is
 * found by the new service instance's uuid so provisioned resources can be read back by handle.
 * The last tests check the state-change and discriminator rules with little or no setup.
 */
package com.galvedex.internal.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.PortalTest;
import com.galvedex.billing.job.service.impl.BillingRunJobTest;
import com.galvedex.event.SubscriptionChangeEvent;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Channel;
import com.galvedex.model.Entitlement;
import com.galvedex.model.Product;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.ProductCharge;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.RateCard;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceResourceType;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.SubscriptionHandler;
import com.galvedex.service.TenantService;
import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.CloudServiceException;
import com.galvedex.service.exceptions.SubscriptionStateChangeFailedException;
import com.galvedex.stubs.connector.StandInCloudConnector;
import com.galvedex.stubs.payment.StandInPaymentGateway;
import com.galvedex.utils.CryptoUtils;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.impl.ConnectorsJobTest;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.subscriber.AbstractTopicSubscriber;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A tenant whose account type requires pre-authorisation subscribes to a bundle of the stand-in
 * cloud's virtual machines; the subscription is pre-authorised through the stand-in payment gateway
 * (declined, then approved), provisioned through the stand-in connector, activated with its invoice
 * paid, reconfigured and terminated; a resource whose usage no longer fits its bundle moves to a
 * utility subscription. Then the rules the job rests on: the allowed state changes and the bundle
 * match by discriminators.
 */
public class SubscriptionsJobTest extends PortalTest {

	@Autowired
	private SubscriptionService subscriptionService;

	@Autowired
	private ProductBundleService productBundleService;

	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	/**
	 * Backs inSession; a callback that returns normally is committed, so the JDBC reads that
	 * follow each call see its rows.
	 */
	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private BillingAdminService billingAdminService;

	/**
	 * Used for the direct SQL reads and writes that go around the services: states, handle and
	 * invoice counts, the tenant's account type and inserted users.
	 */
	@Autowired
	private DataSource dataSource;

	@Autowired
	private SubscriptionHandler subscriptionHandler;

	@Autowired
	private ProductService productService;

	@Autowired
	private ChannelService channelService;

	@Autowired
	private CurrencyValueService currencyValueService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private CustomizationResourceService customizationResourceService;

	/**
	 * Runs the callback in a transaction of the injected manager and returns its result; an
	 * unchecked exception from the callback rolls back and propagates, which is why the helpers
	 * rethrow checked exceptions as IllegalStateException.
	 */
	private <T> T inSession(TransactionCallback<T> callback) {
		return new TransactionTemplate(transactionManager).execute(callback);
	}

	/**
	 * Reads the stored state column rather than an entity, so it shows what was committed;
	 * queryForObject throws when no row, or more than one, has the uuid.
	 */
	private String state(String uuid) {
		return new JdbcTemplate(dataSource).queryForObject("select state from subscriptions where uuid = ?",
				String.class, uuid);
	}

	/**
	 * A published bundle of the stand-in cloud's virtual machines (10.00 monthly, 5.00 once, an
	 * entitlement, only the centos template) in a new channel whose price book, like the reference
	 * one, is in effect from now.
	 */
	private ProductBundle bundleInNewChannel(final User root, final ServiceInstance instance) {
		// One transaction covers the whole setup, so the bundle, product, entitlement and channel
		// are created and linked in the same session.
		return inSession(new TransactionCallback<ProductBundle>() {
			@Override
			public ProductBundle doInTransaction(TransactionStatus status) {
				// Base 36 of nanoTime keeps names and codes unique across runs on the same
				// database; for example 1000000 becomes "lfls".
				String suffix = Long.toString(System.nanoTime(), 36);
				ProductBundle bundle = new ProductBundle();
				bundle.setPublish(true);
				bundle.setServiceInstanceId(connectorConfigurationManager.getInstance(instance.getUuid()));
				// Each pass overwrites the previous one, so the bundle ends with the last resource
				// type the service lists.
				for (ServiceResourceType type : bundle.getServiceInstanceId().getService().getServiceResourceTypes()) {
					bundle.setResourceType(type);
				}
				RateCard rateCard = new RateCard();
				// The monthly charge type makes the 10.00 charge below recur each month.
				rateCard.setChargeType(productBundleService.getChargeRecurrencyFrequencyByName("MONTHLY"));
				bundle.setRateCard(rateCard);
				// Only centos is included for Template, so the subscription made with centos fits
				// and usage reporting ubuntu later does not.
				ProvisioningConstraint centos = constraint("Template", "centos",
						ProvisioningConstraint.AssociationType.INCLUDES);
				// The first charge list holds the recurring 10.00 and the second the one-time
				// 5.00; together they make the 15.00 the first test expects on the activation
				// invoice.
				bundle = productBundleService.createBundle(bundle, "VM " + suffix, "A centos server", "vm" + suffix,
						Arrays.asList(centos), Arrays.asList(usd("10.00")), Arrays.asList(usd("5.00")));
				Product product = new Product();
				product.setCode("vmh" + suffix);
				// Takes the first category returned, so at least one category must exist or get(0)
				// throws.
				product.setCategory(productService.getAllCategories().get(0));
				ProductCharge productCharge = new ProductCharge();
				productCharge.setCurrencyValue(currencyValueService.locateBYCurrencyCode("USD"));
				productCharge.setPrice(new BigDecimal("0.10"));
				Entitlement entitlement = new Entitlement();
				entitlement.setProductBundle(bundle);
				entitlement.setProduct(productService.createProduct(product, "VM hours " + suffix, null,
						Arrays.asList(productCharge), false, null, null));
				// The bundle includes 100 units of the hourly product priced at 0.10 each.
				entitlement.setIncludedUnits(100);
				productBundleService.createEntitlement(entitlement);
				// One second in the past, so a revision dated now is already in effect when a
				// subscription is made right after.
				Date now = new Date(System.currentTimeMillis() - 1000);
				// With a null channel the reference price book is dated here; the new channel is
				// dated only after the bundle is added to it, so the dated revision already
				// contains the bundle.
				channelService.setRevisionDate(now, null);

				Channel channel = newChannel(root, suffix, "USD");
				productBundleService.addBundleToChannel(channel, bundle);
				channelService.setRevisionDate(now, channel);
				return bundle;
			}
		});
	}

	/**
	 * BigDecimal built from the string keeps its scale, so "10.00" stays 10.00 with two decimals.
	 */
	private RateCardCharge usd(String price) {
		RateCardCharge charge = new RateCardCharge();
		charge.setCurrencyValue(currencyValueService.locateBYCurrencyCode("USD"));
		charge.setPrice(new BigDecimal(price));
		return charge;
	}

	/** A new active tenant of the given account type, on the channel that offers the bundle. */
	private Tenant tenantOf(String accountType, ProductBundle bundle) throws Exception {
		// The factory call takes neither account type nor channel, so both are set afterwards by
		// SQL on the new tenant's row.
		Tenant tenant = BillingRunJobTest.newTenant(dataSource, tenantService, billingAdminService);
		// The subquery finds the channel whose catalog holds the bundle; if the bundle sat in more
		// than one catalog it would return several rows and the update would fail.
		new JdbcTemplate(dataSource).update("UPDATE tenants SET account_type = ?, source_channel_id = (SELECT c.id FROM "
				+ "channels c JOIN catalog_product_bundles b ON b.catalog_id = c.catalog_id WHERE b.product_bundle_id = ?) "
				+ "WHERE id = ?", accountType, bundle.getId(), tenant.getId());
		return tenant;
	}

	/** The tenant's owner subscribes to the bundle, with the centos template. */
	private Subscription subscribe(final Tenant tenant, final ProductBundle bundle) {
		// Tenant and bundle are reloaded inside the transaction so the service works on entities
		// of the current session, not the objects passed in; the Template map meets the bundle's
		// centos constraint.
		return inSession(new TransactionCallback<Subscription>() {
			@Override
			public Subscription doInTransaction(TransactionStatus status) {
				return subscriptionService.createSubscription(tenantService.get(tenant.getUuid()).getOwner(),
						productBundleService.locateProductBundleById(bundle.getId().toString()), null, null, true, false,
						null, Collections.singletonMap("Template", "centos"));
			}
		});
	}

	/** Pre-authorises the subscription as the subscribe page does; returns whether it passed. */
	private boolean preAuthorised(final Subscription created) {
		// A CloudServiceException counts as a decline and yields false; being caught, it does not
		// roll back, so the CANCELED state the service set is committed and can be read
		// afterwards.
		return inSession(new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction(TransactionStatus status) {
				try {
					subscriptionService.preAuthSubscription(subscriptionService.get(created.getUuid()));
					return true;
				} catch (CloudServiceException declined) {
					return false;
				}
			}
		});
	}

	/** Provisions the subscription's resource and activates it; returns the resource's handle. */
	private String provisionAndActivate(final Subscription created) {
		return inSession(new TransactionCallback<String>() {
			@Override
			public String doInTransaction(TransactionStatus status) {
				Subscription subscription = subscriptionService.get(created.getUuid());
				// provisionResource returns the handle under which the connector keeps the
				// resource, and validateAndUpdateStates then brings the subscription to ACTIVE;
				// checked exceptions are rethrown unchecked so the transaction rolls back and the
				// test fails.
				try {
					String handle = subscriptionService.provisionResource(subscription);
					subscriptionService.validateAndUpdateStates(subscription);
					return handle;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/**
	 * Counts the subscription's handles flagged active; the tests expect zero after termination
	 * and after the resource moves to another subscription.
	 */
	private int activeHandles(String uuid) {
		return new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM subscription_handles h JOIN "
				+ "subscriptions s ON h.subscription_id = s.id WHERE s.uuid = ? AND h.active = 1", Integer.class, uuid);
	}

	@Test
	public void bundleSubscriptionPreAuthorisedProvisionedActivatedReconfiguredTerminated() throws Exception {
		final User root = actAsRoot();
		// The payment gateway is enabled before anything is subscribed, so pre-authorisation has a
		// gateway to go through.
		BillingRunJobTest.enableGateway(connectorManagementService, connectorConfigurationManager);
		final ServiceInstance instance = ConnectorsJobTest.addInstance(connectorManagementService,
				ConnectorsJobTest.standInService(connectorConfigurationManager));
		// The connector for the new instance, looked up by its uuid, lets the test read each
		// provisioned resource by handle.
		StandInCloudConnector connector = StandInCloudConnector.INSTANCES.get(instance.getUuid());
		ProductBundle bundle = bundleInNewChannel(root, instance);
		Tenant tenant = tenantOf("15000", bundle);
		JdbcTemplate db = new JdbcTemplate(dataSource);

		// No approval has been given for this tenant yet, so the first pre-authorisation is
		// declined and its errored transaction is the first of the four payment rows checked
		// below.
		Subscription declined = subscribe(tenant, bundle);
		assertFalse(preAuthorised(declined));
		assertEquals("CANCELED", state(declined.getUuid()));

		// Approval is given for the tenant before a second subscription is made; the declined one
		// stays canceled and is not retried.
		StandInPaymentGateway.approve(tenant, true);
		final Subscription created = subscribe(tenant, bundle);
		assertTrue(preAuthorised(created));
		// A pre-authorised subscription stays NEW until it is provisioned and activated.
		assertEquals("NEW", state(created.getUuid()));

		final String handle = provisionAndActivate(created);
		// The Template value given at subscription reaches the resource the connector holds.
		assertEquals("centos", connector.getResource(handle).get("Template"));
		assertEquals("ACTIVE", state(created.getUuid()));
		// activation posts the invoice (15.00: the month from today and the one-time charge) and pays it
		// instead of the pre-authorisation, which is cancelled
		assertEquals(Integer.valueOf(1), db.queryForObject("SELECT COUNT(*) FROM invoices i JOIN subscriptions s ON "
				+ "i.subscription_id = s.id WHERE s.uuid = ? AND i.type = 'Subscription' AND i.state = 'Posted' AND "
				+ "i.amount = 15 AND i.amount_due = 0", Integer.class, created.getUuid()));
		// Payment transactions in id order: the declined pre-authorisation, the approved one, its
		// cancellation at activation, and the authorisation that pays the invoice.
		assertEquals(Arrays.asList("AUTHORIZATION ERRORED", "AUTHORIZATION COMPLETED", "CANCEL_AUTHORIZATION COMPLETED",
				"AUTHORIZATION COMPLETED"), db.queryForList("SELECT CONCAT(type, ' ', state) FROM payment_transactions "
				+ "WHERE tenant_id = ? ORDER BY id", String.class, tenant.getId()));

		inSession(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus status) {
				// The subscription is wrapped by CustomProxy and cast to the access-layer
				// Subscription type for the call; only ServiceOffering changes, and root is passed
				// as the acting user.
				try {
					subscriptionService.provisionOrReconfigureSubscription(
							(com.pelvaro.cpbm.access.Subscription) com.pelvaro.cpbm.access.proxy.CustomProxy
									.newInstance(subscriptionService.get(created.getUuid())),
							null, false, null, null, null, null, null, root,
							Collections.singletonMap("ServiceOffering", "large"), null);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return null;
			}
		});
		// The new offering is read from the same handle, so reconfiguring changed the existing
		// resource rather than provisioning another.
		assertEquals("large", connector.getResource(handle).get("ServiceOffering"));

		inSession(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus status) {
				// Terminated with the flag set to true; afterwards the subscription is EXPIRED and
				// the connector no longer has the resource.
				subscriptionService.terminateSubscription(subscriptionService.get(created.getUuid()), true);
				return null;
			}
		});
		assertEquals("EXPIRED", state(created.getUuid()));
		assertNull(connector.getResource(handle));
		// removed IS NULL counts only renewal invoices that are not soft-deleted, so one that
		// termination marked removed does not count.
		assertEquals(Integer.valueOf(0), db.queryForObject("SELECT COUNT(*) FROM invoices i JOIN subscriptions s ON "
				+ "i.subscription_id = s.id WHERE s.uuid = ? AND i.type = 'Renewal' AND i.removed IS NULL", Integer.class,
				created.getUuid()));
		assertEquals(0, activeHandles(created.getUuid()));
	}

	@Test
	public void resourceChangedOutOfItsBundleMovesToAUtilitySubscription() throws Exception {
		User root = actAsRoot();
		final ServiceInstance instance = ConnectorsJobTest.addInstance(connectorManagementService,
				ConnectorsJobTest.standInService(connectorConfigurationManager));
		ProductBundle bundle = bundleInNewChannel(root, instance);
		// The account type here differs from the 15000 of the first test, and no pre-authorisation
		// step is taken before provisioning.
		final Tenant tenant = tenantOf("10000", bundle);
		// The subscription holds centos; the usage below reports ubuntu for the same handle, which
		// no longer meets the bundle's constraint.
		final Subscription subscription = subscribe(tenant, bundle);
		final String handle = provisionAndActivate(subscription);
		// the statement's period began yesterday, so the mapping of yesterday's usage looks at it
		new JdbcTemplate(dataSource).update("UPDATE account_statements SET billing_period_start_date = "
				+ "DATE_SUB(billing_period_start_date, INTERVAL 1 DAY) WHERE tenant_id = ?", tenant.getId());

		// The replacement subscriber fills this queue; poll waits up to ten seconds and returns
		// null on timeout, and reading a field of null then fails the test.
		final BlockingQueue<SubscriptionChangeEvent> changes = new LinkedBlockingQueue<SubscriptionChangeEvent>();
		// The registered subscriber is kept so the finally block can restore it; the context is
		// shared by all tests, so leaving the replacement in place would send later events to this
		// queue.
		TopicSubscriber registered = customizationResourceService.getTopicSubscriberService();
		customizationResourceService.setTopicSubscriberService(new AbstractTopicSubscriber() {
			@Override
			public void receive(SubscriptionChangeEvent event) {
				changes.add(event);
			}
		});
		try {
			Long utilityId = inSession(new TransactionCallback<Long>() {
				@Override
				public Long doInTransaction(TransactionStatus status) {
					UsageData usage = new UsageData();
					// The usage is reported under the tenant owner's id, for the handle of the
					// provisioned resource.
					usage.setUserId(tenantService.get(tenant.getUuid()).getOwner().getId());
					usage.setServiceInstanceUuid(instance.getUuid());
					usage.setType("RUNNING_VM");
					usage.setResourceType("VirtualMachine");
					usage.setResourceHandle(handle);
					usage.getAttributes().add(new UsageAttribute("Template", "ubuntu"));
					// preProcess, map and postProcess are called in this order on one batch,
					// inside the transaction that the lookup below also uses.
					subscriptionHandler.preProcess();
					subscriptionHandler.map(Collections.singletonList(usage));
					subscriptionHandler.postProcess();
					// The lookup by handle now finds a subscription with no bundle, and its
					// configuration still holds centos from the original subscription, not the
					// ubuntu of the usage.
					Subscription utility = subscriptionService.locateSubscriptionByResourceHandle(handle,
							instance.getUuid(), "VirtualMachine");
					assertNull(utility.getProductBundle());
					assertEquals(Subscription.State.ACTIVE, utility.getState());
					assertEquals("centos", JSONObject.fromObject(utility.getConfigurationData()).getString("Template"));
					return utility.getId();
				}
			});
			SubscriptionChangeEvent change = changes.poll(10, TimeUnit.SECONDS);
			// The event links the old bundle subscription to the new utility one; its fields are
			// read by reflection.
			assertEquals(subscription.getId(), ReflectionTestUtils.getField(change, "oldSubscriptionId"));
			assertEquals(utilityId, ReflectionTestUtils.getField(change, "newSubscriptionId"));
		} finally {
			customizationResourceService.setTopicSubscriberService(registered);
		}
		// The old subscription keeps the ACTIVE state but has no active handle, since its resource
		// now belongs to the utility subscription.
		assertEquals(0, activeHandles(subscription.getUuid()));
		assertEquals("ACTIVE", state(subscription.getUuid()));
	}

	@Test
	public void onlyNewSubscriptionCanBeCanceledAndEndedOnesNotForced() throws Exception {
		final User root = actAsRoot();
		final ServiceInstance instance = ConnectorsJobTest.addInstance(connectorManagementService,
				ConnectorsJobTest.standInService(connectorConfigurationManager));
		Subscription subscription = inSession(new TransactionCallback<Subscription>() {
			@Override
			public Subscription doInTransaction(TransactionStatus status) {
				// With no bundle, only an instance uuid and a resource type, the subscription is
				// tied to no bundle; it starts in a state that cancel accepts.
				return subscriptionService.createSubscription(root, null, instance.getUuid(), "VirtualMachine", false,
						false, null, null);
			}
		});
		// Called outside inSession with the subscription returned from the transaction; the first
		// cancel moves it to CANCELED.
		subscriptionService.cancelSubscription(subscription);
		assertEquals("CANCELED", state(subscription.getUuid()));
		// A second cancel and a forced cancel both throw SubscriptionStateChangeFailedException
		// once it is canceled; the empty catches are the expected path.
		try {
			subscriptionService.cancelSubscription(subscription);
			fail("a canceled subscription was canceled again");
		} catch (SubscriptionStateChangeFailedException expected) {
		}
		try {
			subscriptionService.forceCancelSubscription(subscription);
			fail("a canceled subscription was force-canceled");
		} catch (SubscriptionStateChangeFailedException expected) {
		}
	}

	@Test
	public void usageOfUnknownResourceGetsActiveUtilitySubscription() throws Exception {
		final User root = actAsRoot();
		final ServiceInstance instance = ConnectorsJobTest.addInstance(connectorManagementService,
				ConnectorsJobTest.standInService(connectorConfigurationManager));
		// nanoTime makes a handle that no existing subscription holds.
		final String resource = "unknown-" + System.nanoTime();
		String configuration = inSession(new TransactionCallback<String>() {
			@Override
			public String doInTransaction(TransactionStatus status) {
				UsageData usage = new UsageData();
				// Usage comes under root's id for a resource no subscription covers, so mapping it
				// has to create a subscription for it.
				usage.setUserId(root.getId());
				usage.setServiceInstanceUuid(instance.getUuid());
				usage.setType("RUNNING_VM");
				usage.setResourceType("VirtualMachine");
				usage.setResourceHandle(resource);
				// The attribute is named templateId here rather than Template, and the
				// configuration keeps the same name, as the check after the transaction shows.
				usage.getAttributes().add(new UsageAttribute("templateId", "centos"));
				subscriptionHandler.preProcess();
				subscriptionHandler.map(Collections.singletonList(usage));
				subscriptionHandler.postProcess();
				Subscription utility = subscriptionService.locateSubscriptionByResourceHandle(resource,
						instance.getUuid(), "VirtualMachine");
				assertEquals(Subscription.State.ACTIVE, utility.getState());
				return utility.getConfigurationData();
			}
		});
		assertEquals("centos", JSONObject.fromObject(configuration).getString("templateId"));
	}

	/** A new user of the tenant, who is not its owner; returns the user's uuid. */
	private String userOf(Tenant tenant) {
		// Name and uuid are fresh each call, so several users can be added to the same tenant.
		String name = "u" + System.nanoTime(), uuid = UUID.randomUUID().toString();
		// The row is inserted by SQL with the user enabled, verified and unlocked, profile 4 and a
		// spend budget of 50; the email is encrypted with the same seed that UserDAOImpl uses for
		// email lookups.
		new JdbcTemplate(dataSource).update("INSERT INTO users (username, uuid, tenant_id, profile_id, enabled, "
				+ "email_verified, locked, trial, failed_login_attempts, spend_budget, first_name, last_name, locale, "
				+ "crypted_email) VALUES (?, ?, ?, 4, 1, 1, 0, 0, 0, 50, 'Uma', 'User', 'en_US', ?)", name, uuid,
				tenant.getId(), CryptoUtils.encrypt(name + "@example.com", CryptoUtils.keyGenerationSeed));
		return uuid;
	}

	@Test
	public void userFilterDoesNotShowAnotherUsersSubscriptionsToAUser() throws Exception {
		actAsRoot();
		final ServiceInstance instance = ConnectorsJobTest.addInstance(connectorManagementService,
				ConnectorsJobTest.standInService(connectorConfigurationManager));
		final Tenant tenant = BillingRunJobTest.newTenant(dataSource, tenantService, billingAdminService);
		final String owner = tenant.getOwner().getUuid();
		final String user = userOf(tenant);
		inSession(new TransactionCallback<Subscription>() {
			@Override
			public Subscription doInTransaction(TransactionStatus status) {
				return subscriptionService.createSubscription(userService.get(owner), null, instance.getUuid(),
						"VirtualMachine", false, false, null, null);
			}
		});
		// As root the owner's filter finds the one subscription just created; the tenant is new,
		// so it has no others.
		assertEquals(1, subscriptionService.count(null, null, owner, null));

		// the user, not the tenant's owner, asks for the owner's subscriptions
		int[] seen = inSession(new TransactionCallback<int[]>() {
			@Override
			public int[] doInTransaction(TransactionStatus status) {
				// actAs runs inside the transaction, so both calls see the plain user as caller;
				// forgetUser clears the context after the test.
				actAs(userService.get(user));
				// List and count are both asked, so a filter applied to only one of them would
				// still be caught.
				return new int[] { subscriptionService.list(null, null, owner, null, 1, 10, null, false).size(),
						subscriptionService.count(null, null, owner, null) };
			}
		});
		assertEquals(0, seen[0]);
		assertEquals(0, seen[1]);
	}

	private ProvisioningConstraint constraint(String name, String value, ProvisioningConstraint.AssociationType type) {
		ProvisioningConstraint constraint = new ProvisioningConstraint();
		constraint.setComponentName(name);
		constraint.setValue(value);
		constraint.setAssociation(type);
		return constraint;
	}

	@Test
	public void bundleMatchesDiscriminatorsItIncludesAndNoneItExcludes() {
		ProvisioningConstraint includesCentos = constraint("templateId", "centos",
				ProvisioningConstraint.AssociationType.INCLUDES);
		ProvisioningConstraint excludesLarge = constraint("serviceOfferingId", "large",
				ProvisioningConstraint.AssociationType.EXCLUDES);
		Map<String, String> usage = new HashMap<String, String>();
		usage.put("templateId", "centos");
		usage.put("serviceOfferingId", "small");
		// centos is included and small is not the excluded large, so the bundle matches.
		assertTrue(productBundleService.isValidBundleForGivenDiscriminators(Arrays.asList(includesCentos, excludesLarge), usage));
		usage.put("templateId", "ubuntu");
		// ubuntu is not among the included templates, so it fails although the offering is fine.
		assertFalse(productBundleService.isValidBundleForGivenDiscriminators(Arrays.asList(includesCentos, excludesLarge), usage));
		usage.put("templateId", "centos");
		usage.put("serviceOfferingId", "large");
		// large is the excluded offering, so it fails although the template is included.
		assertFalse(productBundleService.isValidBundleForGivenDiscriminators(Arrays.asList(includesCentos, excludesLarge), usage));
		usage.put("serviceOfferingId", null);
		// A null offering is not the excluded large and the template is still included, so it
		// matches again.
		assertTrue(productBundleService.isValidBundleForGivenDiscriminators(Arrays.asList(includesCentos, excludesLarge), usage));
	}
}
