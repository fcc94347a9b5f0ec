package com.galvedex.internal.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.PortalTest;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.ProvisioningConstraint;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Subscription;
import com.galvedex.model.User;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.SubscriptionHandler;
import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.StatementAlreadyProvisionedException;
import com.galvedex.service.exceptions.SubscriptionStateChangeFailedException;
import com.galvedex.stubs.connector.StandInCloudConnector;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.impl.ConnectorsJobTest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * J8: a subscription to the stand-in cloud's virtual machines is created, pre-authorised,
 * provisioned through the stand-in connector, activated, reconfigured and terminated; then the
 * rules the job rests on: the allowed state changes and the bundle match by discriminators.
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

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private BillingAdminService billingAdminService;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private SubscriptionHandler subscriptionHandler;

	private <T> T inSession(TransactionCallback<T> callback) {
		return new TransactionTemplate(transactionManager).execute(callback);
	}

	private String state(String uuid) {
		return new JdbcTemplate(dataSource).queryForObject("select state from subscriptions where uuid = ?",
				String.class, uuid);
	}

	@Test
	public void subscriptionProvisionedActivatedReconfiguredTerminated() throws Exception {
		final User root = actAsRoot();
		final ServiceInstance instance = ConnectorsJobTest.addInstance(connectorManagementService,
				ConnectorsJobTest.standInService(connectorConfigurationManager));
		final StandInCloudConnector connector = StandInCloudConnector.INSTANCES.get(instance.getUuid());
		try {
			// the account's billing, as its activation starts it
			billingAdminService.initialize(root.getTenant());
		} catch (StatementAlreadyProvisionedException alreadyStarted) {
		}

		final Subscription created = inSession(new TransactionCallback<Subscription>() {
			@Override
			public Subscription doInTransaction(TransactionStatus status) {
				Map<String, String> attributes = new HashMap<String, String>();
				attributes.put("templateId", "centos");
				Subscription subscription = subscriptionService.createSubscription(root, null, instance.getUuid(),
						"VirtualMachine", true, false, null, attributes);
				subscriptionService.preAuthSubscription(subscription);
				return subscription;
			}
		});
		assertEquals("NEW", state(created.getUuid()));

		final String handle = inSession(new TransactionCallback<String>() {
			@Override
			public String doInTransaction(TransactionStatus status) {
				Subscription subscription = subscriptionService.get(created.getUuid());
				try {
					String handle = subscriptionService.provisionResource(subscription);
					subscriptionService.validateAndUpdateStates(subscription);
					return handle;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		assertEquals("centos", connector.getResource(handle).get("templateId"));
		assertEquals("ACTIVE", state(created.getUuid()));

		inSession(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus status) {
				try {
					subscriptionService.provisionOrReconfigureSubscription(
							(citrix.cpbm.access.Subscription) citrix.cpbm.access.proxy.CustomProxy
									.newInstance(subscriptionService.get(created.getUuid())),
							null, false, null, null, null, null, null, root,
							Collections.singletonMap("serviceOfferingId", "large"), null);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return null;
			}
		});
		assertEquals("large", connector.getResource(handle).get("serviceOfferingId"));

		inSession(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus status) {
				subscriptionService.terminateSubscription(subscriptionService.get(created.getUuid()), true);
				return null;
			}
		});
		assertEquals("EXPIRED", state(created.getUuid()));
		assertNull(connector.getResource(handle));
	}

	@Test
	public void onlyNewSubscriptionCanBeCanceledAndEndedOnesNotForced() throws Exception {
		final User root = actAsRoot();
		final ServiceInstance instance = ConnectorsJobTest.addInstance(connectorManagementService,
				ConnectorsJobTest.standInService(connectorConfigurationManager));
		Subscription subscription = inSession(new TransactionCallback<Subscription>() {
			@Override
			public Subscription doInTransaction(TransactionStatus status) {
				return subscriptionService.createSubscription(root, null, instance.getUuid(), "VirtualMachine", false,
						false, null, null);
			}
		});
		subscriptionService.cancelSubscription(subscription);
		assertEquals("CANCELED", state(subscription.getUuid()));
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
		final String resource = "unknown-" + System.nanoTime();
		String configuration = inSession(new TransactionCallback<String>() {
			@Override
			public String doInTransaction(TransactionStatus status) {
				UsageData usage = new UsageData();
				usage.setUserId(root.getId());
				usage.setServiceInstanceUuid(instance.getUuid());
				usage.setType("RUNNING_VM");
				usage.setResourceType("VirtualMachine");
				usage.setResourceHandle(resource);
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
		assertTrue(productBundleService.isValidBundleForGivenDiscriminators(Arrays.asList(includesCentos, excludesLarge), usage));
		usage.put("templateId", "ubuntu");
		assertFalse(productBundleService.isValidBundleForGivenDiscriminators(Arrays.asList(includesCentos, excludesLarge), usage));
		usage.put("templateId", "centos");
		usage.put("serviceOfferingId", "large");
		assertFalse(productBundleService.isValidBundleForGivenDiscriminators(Arrays.asList(includesCentos, excludesLarge), usage));
		usage.put("serviceOfferingId", null);
		assertTrue(productBundleService.isValidBundleForGivenDiscriminators(Arrays.asList(includesCentos, excludesLarge), usage));
	}
}
