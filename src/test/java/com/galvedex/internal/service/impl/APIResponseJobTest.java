/*
 * Renders the system tenant and two system users through the JSON and XML response generators and
 * checks the fields each output carries. It then adds a service instance and checks that the API
 * registry resolves its endpoint handle in both directions. The rendering runs inside one
 * transaction and returns plain strings, so parsing and assertions happen after the transaction
 * ends. In JSON a nested object such as the owner appears in full only when it is named for
 * expansion. The XML output names nothing, so it carries just the owner's uuid and username.
 */
package com.galvedex.internal.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.internal.service.APIResponseGeneratorService;
import com.galvedex.model.Tenant;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.User;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.service.APIRegistryService;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.impl.ConnectorsJobTest;

import java.util.Arrays;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The system tenant and its users rendered as JSON and XML by the properties the model
 * mapping names; nested objects in their minimal form unless expanded. A new instance of the
 * stand-in cloud has its API handles in the registry.
 */
public class APIResponseJobTest extends PortalTest {

	/**
	 * Two beans of the same interface are told apart by name.
	 */
	@Resource(name = "jsonApiResponseGeneratorService")
	private APIResponseGeneratorService json;

	@Resource(name = "xmlApiResponseGeneratorService")
	private APIResponseGeneratorService xml;

	@Autowired
	private TenantDAO tenantDAO;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private APIRegistryService apiRegistryService;

	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	@Test
	public void tenantAndUsersRenderAsJsonAndXml() {
		// The tenant's owner and other linked objects are read while mapping, which needs an open
		// transaction.
		String[] out = new TransactionTemplate(transactionManager).execute(new TransactionCallback<String[]>() {
			public String[] doInTransaction(TransactionStatus status) {
				Tenant system = tenantDAO.find("1");
				User root = system.getOwner();
				User portal = userService.getSystemUser(com.galvedex.service.UserService.Handle.PORTAL);
				// The first output names "owner" for expansion, the second maps a list of users,
				// and the third maps the tenant to XML.
				return new String[] { json.mapObject(system, Tenant.class.getName(), -1, "owner"),
						json.mapObject(Arrays.asList(root, portal), User.class.getName(), 2),
						xml.mapObject(system, Tenant.class.getName(), -1) };
			}
		});
		JSONObject tenant = JSONObject.fromObject(out[0]).getJSONObject("tenant");
		assertEquals("00000000", tenant.getString("accountId"));
		assertEquals("ACTIVE", tenant.getString("state"));
		assertEquals("SYSTEM", tenant.getJSONObject("accountType").getString("name"));
		// Present only because "owner" was expanded.
		assertEquals("Root", tenant.getJSONObject("owner").getString("firstName"));

		JSONObject users = JSONObject.fromObject(out[1]);
		// The list output wraps the users with a count, here 2, in the order the list was given.
		assertEquals(2, users.getInt("count"));
		JSONArray list = users.getJSONArray("users");
		assertEquals("root", list.getJSONObject(0).getString("username"));
		assertEquals("portal", list.getJSONObject(1).getString("username"));

		// Passing out[2] as the message shows the whole XML if the fragment is missing.
		assertTrue(out[2], out[2].contains("<tenant><uuid>00000000-0000-0000-0000-000000000000</uuid><name>System</name>"
				+ "<accountId>00000000</accountId><state>ACTIVE</state><accountType><name>SYSTEM</name></accountType>"
				+ "<owner><uuid>00000000-0000-0000-0000-0000000000a1</uuid><username>root</username></owner></tenant>"));
	}

	@Test
	public void newCloudInstanceHasItsApiHandlesRegistered() throws Exception {
		actAsRoot();
		// adding the instance registers the handles its connector gives
		ServiceInstance instance = ConnectorsJobTest.addInstance(connectorManagementService,
				ConnectorsJobTest.standInService(connectorConfigurationManager));
		// The first configuration value of the new instance is taken as its endpoint.
		String endpoint = instance.getServiceInstanceConfig().iterator().next().getValue();
		assertEquals(endpoint, apiRegistryService.getAPIHandleByName("endpoint", instance.getUuid()).getHandle());
		// Resolving the handle back must land on the same instance.
		assertEquals(instance.getUuid(), apiRegistryService.getAPIHandleByHandle(endpoint).getServiceInstance().getUuid());
	}
}
