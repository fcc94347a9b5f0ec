/*
 * Registers a tenant, adds a user to it and checks each change against the users table through db.
 * The changes are profile, name, password, locking with deactivation and activation mails, API and
 * secret keys, profiles and authority, and an alert preference. Service calls that need one
 * session run inside tx, each re-reading the user or tenant by UUID. A second test caps a tenant
 * at two users and expects a third to be refused with TenantMaxUserLimitExhaustedException. The
 * static topicSubscriber helper waits for the customization bundle and is shared with other job
 * tests.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.service.AuthorityService;
import com.galvedex.service.ProfileService;
import com.galvedex.service.UserAlertPreferencesService;
import com.galvedex.service.exceptions.TenantMaxUserLimitExhaustedException;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Users of a tenant created, changed, enabled and disabled from the start's context.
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

	/**
	 * The tenant is re-read by UUID inside the transaction, not taken from the caller's object;
	 * the username and email of the local user are what the later queries look up.
	 */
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
		// The new row's tenant_id must be the registered tenant's id.
		assertEquals(tenant.getId(), db.queryForObject("select tenant_id from users where username = ?", Long.class,
				user.getUsername()));
		// A user created this way gets the profile named "User".
		assertEquals("User", userService.getUserByParam("username", user.getUsername(), false).getProfile().getName());

		userService.updateUser(user.getUuid(), "Uma", "User", "Europe/Berlin", "en_US", "+49 30 1234");
		assertEquals("Uma", db.queryForObject("select first_name from users where uuid = ?", String.class, user.getUuid()));

		// The stored password is read before the change so the next check can tell whether the
		// stored value changed.
		String password = db.queryForObject("select password from users where uuid = ?", String.class, user.getUuid());
		assertTrue(tx.execute(s -> userService.updateUserPassword(user.getUsername(), "N3wPassw0rd")));
		assertNotEquals(password, db.queryForObject("select password from users where uuid = ?", String.class,
				user.getUuid()));

		// the customization bundle's topic subscriber mails the user through the SMTP server
		topicSubscriber(customizationResourceService);
		tx.execute(s -> {
			userService.disableAndSendDeactivationMail(userService.get(user.getUuid()));
			return null;
		});
		// Disabling sets the locked column to true; enabling below sets it back to false.
		assertTrue(db.queryForObject("select locked from users where uuid = ?", Boolean.class, user.getUuid()));
		// A mail to the user's address with the deactivation subject must have been sent.
		mailTo(user.getEmail(), "Your user is deactivated");
		tx.execute(s -> {
			userService.enableAndSendActivationMail(userService.get(user.getUuid()));
			return null;
		});
		assertFalse(db.queryForObject("select locked from users where uuid = ?", Boolean.class, user.getUuid()));
		// The activation mail's body must name the username.
		assertTrue(mailTo(user.getEmail(), "Your user is activated").getContent().toString()
				.contains("your user " + user.getUsername() + " is activated"));

		tx.execute(s -> {
			userService.generateApiKeyAndSecretKey(userService.get(user.getUuid()));
			return null;
		});
		User withKeys = userService.get(user.getUuid());
		// The flag chooses the lookup: true with the API key, false with the secret key, and both
		// must find the same user.
		assertEquals(user.getUuid(), userService.getUserByApiOrSecretKey(withKeys.getApiKey(), true).getUuid());
		assertEquals(user.getUuid(), userService.getUserByApiOrSecretKey(withKeys.getSecretKey(), false).getUuid());

		// Profile names are copied into a list inside the transaction, so the comparison
		// afterwards uses plain strings.
		List<String> profiles = tx.execute(s -> {
			List<String> names = new java.util.ArrayList<String>();
			Tenant t = tenantService.get(tenant.getUuid());
			profileService.listValidProfiles(t, userService.get(user.getUuid())).forEach(p -> names.add(p.getName()));
			return names;
		});
		assertEquals(Collections.singletonList("User"), profiles);
		assertEquals("ROLE_USER", authorityService.findByAuthority("ROLE_USER").getAuthority());
		assertTrue(tx.execute(s -> userService.hasAuthority(userService.get(user.getUuid()), "ROLE_USER")));

		// One alert preference is added and then listed in separate transactions; exactly one,
		// with the given address, must come back.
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
			// With a limit of 2, the owner made by register and the user from createUser fill the
			// tenant.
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
		// Two rows remain, so the refused user was not stored.
		assertEquals(Integer.valueOf(2), db.queryForObject("select count(*) from users where tenant_id = ?",
				Integer.class, tenant.getId()));
	}

	/** The topic subscriber, once the bootstrap of the customization bundle (on its own thread) has set it. */
	public static TopicSubscriber topicSubscriber(CustomizationResourceService service) throws InterruptedException {
		// Up to 120 checks, 500 ms apart, about one minute, ending early once the subscriber is
		// set.
		for (int i = 0; i < 120 && service.getTopicSubscriberService() == null; i++) {
			Thread.sleep(500);
		}
		// If the subscriber is still missing, the test fails with this message instead of
		// returning null.
		assertNotNull("the customization bundle was not bootstrapped", service.getTopicSubscriberService());
		return service.getTopicSubscriberService();
	}
}
