package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.event.UserActivateEmail;
import com.galvedex.event.UserDeactivateEmail;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.subscriber.AbstractTopicSubscriber;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.service.AuthorityService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.UserAlertPreferencesService;
import com.galvedex.service.exceptions.TenantMaxUserLimitExhaustedException;

import java.util.Collections;
import java.util.List;


import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * J2: users of a tenant created, changed, enabled and disabled from the start's context.
 */
public class UsersJobTest extends TenantTestBase {

	@Autowired
	private ProfileService profileService;

	@Autowired
	private AuthorityService authorityService;

	@Autowired
	private UserAlertPreferencesService userAlertPreferencesService;

	@Autowired
	private CustomizationResourceService customizationResourceService;

	private User createUser(Tenant tenant) {
		User user = newUser("usr");
		tx.execute(s -> {
			userService.createUserInTenant(user, tenantService.get(tenant.getUuid()));
			return null;
		});
		return user;
	}

	@Test
	public void createChangeDisableAndEnableUsers() throws Exception {
		actAsRoot();
		Tenant tenant = register("Users " + unique());
		User user = createUser(tenant);
		assertEquals(tenant.getId(), db.queryForObject("select tenant_id from users where username = ?", Long.class,
				user.getUsername()));
		assertEquals("User", userService.getUserByParam("username", user.getUsername(), false).getProfile().getName());

		userService.updateUser(user.getUuid(), "Uma", "User", "Europe/Berlin", "de_DE", "+49 30 1234");
		assertEquals("Uma", db.queryForObject("select first_name from users where uuid = ?", String.class, user.getUuid()));

		String password = db.queryForObject("select password from users where uuid = ?", String.class, user.getUuid());
		assertTrue(tx.execute(s -> userService.updateUserPassword(user.getUsername(), "N3wPassw0rd")));
		assertNotEquals(password, db.queryForObject("select password from users where uuid = ?", String.class,
				user.getUuid()));

		// the events reach the topic subscriber
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		TopicSubscriber registered = customizationResourceService.getTopicSubscriberService();
		customizationResourceService.setTopicSubscriberService(new AbstractTopicSubscriber() {
			@Override
			public void receive(UserDeactivateEmail event) {
				received.add(event);
			}

			@SuppressWarnings("unused")
			public void receive(UserActivateEmail event) {
				received.add(event);
			}
		});
		try {
		tx.execute(s -> {
			userService.disableAndSendDeactivationMail(userService.get(user.getUuid()));
			return null;
		});
		assertTrue(db.queryForObject("select locked from users where uuid = ?", Boolean.class, user.getUuid()));
		assertTrue(received.poll(10, TimeUnit.SECONDS) instanceof UserDeactivateEmail);
		tx.execute(s -> {
			userService.enableAndSendActivationMail(userService.get(user.getUuid()));
			return null;
		});
		assertFalse(db.queryForObject("select locked from users where uuid = ?", Boolean.class, user.getUuid()));
		assertTrue(received.poll(10, TimeUnit.SECONDS) instanceof UserActivateEmail);
		} finally {
			customizationResourceService.setTopicSubscriberService(registered);
		}

		tx.execute(s -> {
			userService.generateApiKeyAndSecretKey(userService.get(user.getUuid()));
			return null;
		});
		User withKeys = userService.get(user.getUuid());
		assertEquals(user.getUuid(), userService.getUserByApiOrSecretKey(withKeys.getApiKey(), true).getUuid());
		assertEquals(user.getUuid(), userService.getUserByApiOrSecretKey(withKeys.getSecretKey(), false).getUuid());

		List<String> profiles = tx.execute(s -> {
			List<String> names = new java.util.ArrayList<String>();
			Tenant t = tenantService.get(tenant.getUuid());
			profileService.listValidProfiles(t, userService.get(user.getUuid())).forEach(p -> names.add(p.getName()));
			return names;
		});
		assertEquals(Collections.singletonList("User"), profiles);
		assertEquals("ROLE_USER", authorityService.findByAuthority("ROLE_USER").getAuthority());
		assertTrue(tx.execute(s -> userService.hasAuthority(userService.get(user.getUuid()), "ROLE_USER")));

		tx.execute(s -> userAlertPreferencesService.createUserAlertPreference(userService.get(user.getUuid()),
				"second@example.com", UserAlertPreferences.AlertType.EMAIL));
		List<UserAlertPreferences> prefs = tx.execute(s -> userAlertPreferencesService
				.listAllUserAlertPreferences(userService.get(user.getUuid())));
		assertEquals(1, prefs.size());
		assertEquals("second@example.com", prefs.get(0).getEmailAddress());
	}

	@Test
	public void tenantAtItsUserLimitRefusesAnotherUser() {
		actAsRoot();
		Tenant tenant = register("Full " + unique());
		tx.execute(s -> {
			Tenant t = tenantService.get(tenant.getUuid());
			t.setMaxUsers(2L);
			tenantService.update(t);
			return null;
		});
		createUser(tenant);
		try {
			tx.execute(s -> {
				userService.create(newUser("usr"), tenantService.get(tenant.getUuid()), null);
				return null;
			});
			fail("a third user joins a tenant limited to two");
		} catch (TenantMaxUserLimitExhaustedException expected) {
		}
		assertEquals(Integer.valueOf(2), db.queryForObject("select count(*) from users where tenant_id = ?",
				Integer.class, tenant.getId()));
	}
}
