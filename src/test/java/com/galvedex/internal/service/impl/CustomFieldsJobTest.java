/*
 * Writes custom fields through CustomProxy wrappers on a tenant, a user and a new subscription,
 * saves them through their services, and reads them back through fresh proxies. A second test
 * checks how an encrypted field is stored in the custom_fields table. Proxies are built from
 * entities whose stored fields customFieldService has loaded, so each read-back reflects what was
 * saved. The setup waits until CustomProxy knows the prefix for Subscription, and fails if it
 * never appears.
 */
package com.galvedex.internal.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.pelvaro.cpbm.access.proxy.CustomProxy;

import com.galvedex.PortalTest;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Customizable;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.TenantService;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.impl.ConnectorsJobTest;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * Custom fields written through CustomProxy on a tenant, a user and a subscription are stored
 * by the services that save them and read back through a new proxy; then the rule: an encrypted
 * custom field is stored encrypted, also when its value changes, and read back plain.
 */
public class CustomFieldsJobTest extends PortalTest {

	@Autowired
	private CustomFieldService customFieldService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private SubscriptionService subscriptionService;

	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	@Autowired
	private DataSource dataSource;

	/** The customization bundle, bootstrapped on its own thread, gives the custom field prefixes. */
	@Before
	public void customizationBootstrapped() throws Exception {
		// Polls every 500 ms for up to 120 tries, about 60 seconds, before giving up.
		for (int i = 0; i < 120 && CustomProxy.getCustomFieldPrefix(Subscription.class) == null; i++) {
			Thread.sleep(500);
		}
		assertNotNull("the customization bundle was not bootstrapped", CustomProxy.getCustomFieldPrefix(Subscription.class));
	}

	/** A proxy on the entity with its stored custom fields, as a page gets it. */
	private Object proxy(Customizable entity) {
		// The entity's stored custom fields are filled in first, so the proxy's getters return
		// saved values.
		return CustomProxy.newInstance(customFieldService.populateCustomFields(entity));
	}

	private com.pelvaro.cpbm.access.User rootUser() {
		// Loads the user anew on every call, so a read after a save sees the stored state rather
		// than the object just edited.
		return (com.pelvaro.cpbm.access.User) proxy(userService.getUserByParam("id", actAsRoot().getId(), false));
	}

	@Test
	public void customFieldsOfTenantUserAndSubscription() throws Exception {
		// A value unique to the run, so a field left by an earlier run cannot pass the check.
		String suffix = String.valueOf(System.nanoTime());
		User root = actAsRoot();
		com.pelvaro.cpbm.access.Tenant tenant = (com.pelvaro.cpbm.access.Tenant) proxy(tenantService.get(root.getTenant().getUuid()));
		tenant.setTaxId("TAX" + suffix);
		tenantService.update(tenant, new BeanPropertyBindingResult(tenant, "tenant"));

		com.pelvaro.cpbm.access.User user = rootUser();
		user.setEmployeeId("E" + suffix);
		userService.save(user, new BeanPropertyBindingResult(user, "user"));

		ServiceInstance instance = ConnectorsJobTest.addInstance(connectorManagementService,
				ConnectorsJobTest.standInService(connectorConfigurationManager));
		// The purchase order travels on a proxy of an unsaved Subscription, which is passed to
		// createSubscription with the instance and the type name.
		com.pelvaro.cpbm.access.Subscription order = (com.pelvaro.cpbm.access.Subscription) CustomProxy.newInstance(new Subscription());
		order.setPurchaseOrder("PO" + suffix);
		Subscription created = subscriptionService.createSubscription(root, null, instance.getUuid(), "VirtualMachine",
				false, false, order, null);

		// Fetched again rather than reusing the edited objects, so the values checked are the
		// stored ones.
		Tenant storedTenant = tenantService.get(root.getTenant().getUuid());
		assertEquals("TAX" + suffix, ((com.pelvaro.cpbm.access.Tenant) proxy(storedTenant)).getTaxId());
		assertEquals("E" + suffix, rootUser().getEmployeeId());
		Subscription storedSubscription = subscriptionService.get(created.getUuid());
		assertEquals("PO" + suffix, ((com.pelvaro.cpbm.access.Subscription) proxy(storedSubscription)).getPurchaseOrder());
	}

	@Test
	public void encryptedCustomFieldStoredEncryptedReadPlain() {
		// Two values in turn: the first sets the field and the second changes it, so both a new
		// value and a changed value are checked.
		for (String value : new String[] { "E1-" + System.nanoTime(), "E2-" + System.nanoTime() }) {
			com.pelvaro.cpbm.access.User user = rootUser();
			user.setEmployeeId(value);
			userService.save(user, new BeanPropertyBindingResult(user, "user"));

			// Reads the raw column by field name, type and user id, to see what is stored rather
			// than what the proxy returns.
			String stored = new JdbcTemplate(dataSource).queryForObject(
					"select value from custom_fields where name = 'user.EmployeeId' and customizable_type = 'User'"
							+ " and customizable_id = ?", String.class, user.getObject().getId());
			// The stored text must not contain the plain value.
			assertFalse(stored.contains(value));
			assertEquals(value, rootUser().getEmployeeId());
		}
	}
}
