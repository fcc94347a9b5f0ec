/*
 * Integration tests against the LDAP directory started with the test context on the configured
 * ldap.port. The helpers build entries from the top down: a channel first, then a tenant that
 * names it as source channel, then a user in that tenant with a clear password. A nanoTime suffix
 * keeps each run's names distinct. Lookups, updates and authentication then go through
 * DirectoryService. One test switches the stored authentication type and restores it in a finally
 * block, and one deletes a channel and checks the directory through a raw LdapTemplate lookup.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.PortalTest;
import com.galvedex.internal.service.DirectoryService;
import com.galvedex.model.Channel;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.ChannelLdapDAO;
import com.galvedex.persistence.TenantLdapDAO;
import com.galvedex.persistence.UserLdapDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ConfigurationService;

import java.util.Map;

import javax.annotation.Resource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.LdapTemplate;

/**
 * A channel, a tenant and a user written to the start's LDAP directory by the LDAP DAOs, found,
 * updated and authenticated through DirectoryService.
 */
public class DirectoryJobTest extends PortalTest {

	@Resource(name = "channelLdapDAO")
	private ChannelLdapDAO channelLdapDAO;

	@Resource(name = "tenantLdapDAO")
	private TenantLdapDAO tenantLdapDAO;

	@Resource(name = "userLdapDAO")
	private UserLdapDAO userLdapDAO;

	@Autowired
	private DirectoryService directoryService;

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private LdapTemplate ldapTemplate;

	/**
	 * Compared below with the stored directory URL, which must point at this port.
	 */
	@Value("${ldap.port}")
	private int ldapPort;

	/**
	 * The channel is created first, because the tenant entry is placed under it and refers to it
	 * as source channel.
	 */
	private Tenant createTenantInNewChannel(String suffix) {
		Channel channel = new Channel();
		channel.setName("ch" + suffix);
		channelLdapDAO.create(channel);
		Tenant tenant = new Tenant();
		tenant.setAccountId("a" + suffix);
		tenant.setSourceChannel(channel);
		tenantLdapDAO.create(tenant);
		return tenant;
	}

	private User createUserInNewTenant(String password) {
		// One suffix is shared by the channel, tenant, user name and email, so all of them stay
		// distinct across runs.
		String suffix = Long.toString(System.nanoTime());
		Tenant tenant = createTenantInNewChannel(suffix);
		User user = new User();
		user.setUserName("u" + suffix);
		user.setFirstName("Dora");
		user.setLastName("Directory");
		user.setEmail("u" + suffix + "@example.com");
		user.setTenant(tenant);
		user.setClearPassword(password);
		userLdapDAO.create(user);
		return user;
	}

	@Test
	public void userIsCreatedFoundUpdatedAndAuthenticated() {
		// the start has pointed the stored directory URL at the port of the settings
		assertEquals("ldap://127.0.0.1:" + ldapPort, configurationService.locateConfigurationByName(
				Configuration.Names.com_pelvaro_cpbm_directory_server_url).getValue());
		User user = createUserInNewTenant("first-secret");
		// The details come back as a map keyed by attribute names such as firstName, lastName and
		// email.
		Map<String, String> details = directoryService.getUserDetails(user.getUsername(), true);
		assertEquals("Dora", details.get("firstName"));
		assertEquals(user.getEmail(), details.get("email"));
		assertTrue(directoryService.authenticateUser(user.getUsername(), "first-secret"));

		user.setLastName("Renamed");
		user.setClearPassword("second-secret");
		// The update writes both the new last name and the new password, so afterwards the old
		// password must fail.
		userLdapDAO.update(user);
		assertEquals("Renamed", directoryService.getUserDetails(user.getUsername(), true).get("lastName"));
		assertTrue(directoryService.authenticateUser(user.getUsername(), "second-secret"));
		assertFalse(directoryService.authenticateUser(user.getUsername(), "first-secret"));
	}

	@Test
	public void unknownUserIsNotFoundNorAuthenticated() {
		String username = "nobody" + System.nanoTime();
		// An unknown user gives a map with an "error" entry rather than an exception.
		assertEquals("user.not.found", directoryService.getUserDetails(username, true).get("error"));
		assertFalse(directoryService.authenticateUser(username, "any-secret"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		User user = createUserInNewTenant("right-secret");
		assertFalse(directoryService.authenticateUser(user.getUsername(), "wrong-secret"));
		// An empty password is checked on its own, since an LDAP simple bind with an empty
		// password can count as an anonymous bind rather than a failed one.
		assertFalse(directoryService.authenticateUser(user.getUsername(), ""));
	}

	@Test
	public void wrongPasswordIsRefusedWhenTheDirectoryIsSearchedAnonymously() {
		User user = createUserInNewTenant("right-secret");
		com.galvedex.model.Configuration type = configurationService.locateConfigurationByName(
				Configuration.Names.com_pelvaro_cpbm_directory_server_security_authentication_type);
		String before = type.getValue();
		// Switches the stored authentication type to "none"; the finally block puts the previous
		// value back so later tests see the original setting.
		configurationService.update(type.getId(), "none");
		try {
			assertFalse(directoryService.authenticateUser(user.getUsername(), "wrong-secret"));
			assertTrue(directoryService.authenticateUser(user.getUsername(), "right-secret"));
		} finally {
			configurationService.update(type.getId(), before);
		}
	}

	@Test
	public void channelWithATenantUnderItIsDeleted() {
		// The channel is taken from a newly made tenant, so it has an entry under it when it is
		// deleted.
		Channel channel = createTenantInNewChannel(Long.toString(System.nanoTime())).getSourceChannel();

		channelLdapDAO.delete(channel);
		try {
			// Looks up the entry by its ou relative to the template's base; NameNotFoundException
			// shows that it was removed.
			ldapTemplate.lookup("ou=" + channel.getName());
			fail("the channel entry is still in the directory");
		} catch (NameNotFoundException expected) {
			// gone, with the tenant entry under it
		}
	}
}
