/*
 * Drives the event, notification and e-mail template services as root of the system tenant, which
 * is set up before each test. Event listings are filtered by a message unique to the run, so only
 * that run's events count, and their results are read from the wrapper's events field. The topic
 * subscriber and the CUSTOM template are shared state: each test that swaps or edits one restores
 * the previous one in a finally block. Calls that read through the session go through inSession,
 * which wraps them in a transaction.
 */
package com.galvedex.internal.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.UserDeletion;
import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.NotificationService;
import com.galvedex.model.Event;
import com.galvedex.model.SpendAlertSubscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.service.EmailTemplateService;
import com.galvedex.service.TenantService;
import com.galvedex.service.exceptions.HtmlNotSanitizedException;
import com.galvedex.service.impl.UsersJobTest;
import com.pelvaro.cpbm.api.model.EventWrapper;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;
import com.pelvaro.cpbm.subscriber.AbstractTopicSubscriber;
import com.pelvaro.cpbm.subscriber.TopicSubscriber;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Events of a tenant and its users are recorded and listed by scope and severity, a page at a
 * time, portal events reach the topic subscriber through the event queue, an edited e-mail template
 * is what the SMTP server receives, its test mail too, and spend alert subscriptions are kept per
 * account holder.
 */
public class EventJobTest extends PortalTest {

	@Autowired
	private EventService eventService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private CustomizationResourceService customizationResourceService;

	@Autowired
	private EmailTemplateService emailTemplateService;

	@Autowired
	private EmailService emailService;

	@Autowired
	private NotificationService notificationService;

	@Autowired
	private PlatformTransactionManager transactionManager;

	/**
	 * Set before each test; every test acts as this user on this tenant.
	 */
	private User root;

	private Tenant tenant;

	@Before
	public void actAsRootOfSystemTenant() {
		root = actAsRoot();
		tenant = tenantService.getSystemTenant();
	}

	@Test
	public void eventsAreListedByHolderScopeAndSeverity() {
		// Used as the filter in every listing below, so events from other tests or runs are left
		// out.
		String message = "test.event." + System.nanoTime();
		// One account-scope critical event on the tenant with argument "tenant", and one
		// user-scope information event on root with argument "user"; the filters below single out
		// each of them.
		eventService.createEvent(new Date(), tenant, message, "tenant", Event.Source.PORTAL, Event.Scope.ACCOUNT,
				Event.Category.ACCOUNT, Event.Severity.CRITICAL, true);
		eventService.createEvent(new Date(), root, message, "user", Event.Source.PORTAL, Event.Scope.USER,
				Event.Category.SYSTEM, Event.Severity.INFORMATION, true);

		// With "true" the events of the tenant's users are included, giving both; with "false"
		// only the tenant's own event is listed.
		assertEquals(2, events(eventService.listEventsForTenantAndItsUsers(tenant, "true", null, null, null, null, null,
				null, null, message, null)).size());
		assertArguments("tenant", events(eventService.listEventsForTenantAndItsUsers(tenant, "false", null, null, null,
				null, null, null, null, message, null)));
		// The severity filter "critical" matches only the tenant event.
		assertArguments("tenant", events(eventService.listEventsForTenantAndItsUsers(tenant, "true", null, null, null,
				null, null, null, "critical", message, null)));
		// The filter values "user" and "system" match only the event on root.
		assertArguments("user", events(eventService.listEventsForTenantAndItsUsers(tenant, "true", "user", null, null,
				null, null, "system", null, message, null)));
		assertArguments("user", events(eventService.listEventsForUser(tenant, root, "false", null, null, null, null, null,
				null, null, message, null)));
		// Across all tenants, source PORTAL matches both events.
		assertEquals(2, events(eventService.listEventsForAllTenants(null, null, null, null, "PORTAL", null, null, message,
				null)).size());

		// pages of 20, newest first: the first two events are the second page
		for (int i = 0; i < 20; i++) {
			eventService.createEvent(new Date(), tenant, message, "later", Event.Source.PORTAL, Event.Scope.ACCOUNT,
					Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
		}
		assertEquals(20, events(eventService.listEventsForAllTenants(null, null, null, null, "PORTAL", null, null, message,
				1)).size());
		List<Event> second = events(eventService.listEventsForAllTenants(null, null, null, null, "PORTAL", null, null,
				message, 2));
		assertEquals(2, second.size());
		// Newest first within the page as well: root's event was created after the tenant's.
		assertEquals("user", second.get(0).getMessageArguments());
		assertEquals("tenant", second.get(1).getMessageArguments());
	}

	@Test
	public void publishedEventReachesTheTopicSubscriber() throws Exception {
		// Collects deliveries so the test thread can wait for the asynchronous one.
		final BlockingQueue<UserDeletion> received = new LinkedBlockingQueue<UserDeletion>();
		TopicSubscriber registered = customizationResourceService.getTopicSubscriberService();
		// Replaces the registered subscriber with one that queues each UserDeletion it receives.
		customizationResourceService.setTopicSubscriberService(new AbstractTopicSubscriber() {
			@Override
			public void receive(UserDeletion event) {
				received.add(event);
			}
		});
		try {
			eventService.publishEvent(new PortalEvent(root, root, new UserDeletion("gone" + System.nanoTime())));
			// Waits up to 10 seconds; poll returns null if nothing arrived, which fails the test.
			assertNotNull(received.poll(10, TimeUnit.SECONDS));
		} finally {
			// Puts back the original subscriber so later tests get the usual behaviour.
			customizationResourceService.setTopicSubscriberService(registered);
		}
	}

	@Test
	public void editedTemplateIsWhatTheMailServerReceives() throws Exception {
		// Kept so the template can be restored afterwards, and read inside a transaction.
		String original = inSession(new TransactionCallback<String>() {
			public String doInTransaction(TransactionStatus status) {
				return emailTemplateService.getEmailTemplateByLocale("CUSTOM", "en_US").getTemplateText();
			}
		});
		// Makes the recipient and the subject unique to this run, so the mail found for them is
		// this run's.
		String marker = "edited" + System.nanoTime();
		emailTemplateService.updateTemplate("CUSTOM", "<html><body><p>" + marker + ": $body</p></body></html>",
				Locale.US, "en_US");
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("body", "hello");
			String to = marker + "@example.com";
			emailService.sendEmail("admin@portal.local", params, "Notice " + marker, new String[] { to }, null);

			// "$body" in the template was filled with "hello" from the params.
			assertTrue(mailTo(to, "Notice " + marker).getContent().toString().contains(marker + ": hello"));

			// the template's test mail, sent through the event queue
			UsersJobTest.topicSubscriber(customizationResourceService);
			emailTemplateService.sendTestEmail("CUSTOM", "test" + to, root, "en_US");
			// Only the text before $body is checked.
			assertTrue(mailTo("test" + to, "Notice").getContent().toString().contains(marker + ": "));
		} finally {
			// Restores the template even when an assertion fails.
			emailTemplateService.updateTemplate("CUSTOM", original, Locale.US, "en_US");
		}
	}

	@Test(expected = HtmlNotSanitizedException.class)
	public void templateWithScriptIsRefused() {
		// The script element makes the sanitiser refuse the template, which the test expects as an
		// HtmlNotSanitizedException.
		emailTemplateService.updateTemplate("CUSTOM", "<p>x</p><script>alert(1)</script>", Locale.US, "en_US");
	}

	@Test
	public void spendAlertSubscriptionIsKeptPerAccountHolder() {
		// Counted before saving, so the check holds however many subscriptions the tenant already
		// has.
		int before = count();
		SpendAlertSubscription subscription = new SpendAlertSubscription();
		subscription.setUser(root);
		subscription.setAccountHolder(tenant);
		subscription.setPercentage(new BigDecimal("75"));
		// The id is final so the anonymous cleanup callback can use it.
		final Long id = notificationService.saveSubscription(subscription).getId();
		try {
			assertEquals(before + 1, count());
			assertTrue(ids(notificationService.getSubscriptionsOnAccountHolder(tenant)).contains(id));
			assertTrue(ids(notificationService.getUserSubscriptions(root)).contains(id));
		} finally {
			// Deletes the subscription inside a transaction, looking it up by id first, so the
			// count returns to its earlier value.
			inSession(new TransactionCallback<Object>() {
				public Object doInTransaction(TransactionStatus status) {
					notificationService.removeSubscription(notificationService.getSpendAlertSubscription(id));
					return null;
				}
			});
		}
		// The removal took effect: the count is back where it started.
		assertEquals(before, count());
	}

	private int count() {
		return inSession(new TransactionCallback<Integer>() {
			public Integer doInTransaction(TransactionStatus status) {
				return notificationService.getCountByAccountHolder(tenant);
			}
		});
	}

	/** Runs calls that read lazily, as the portal's pages do within their request's session. */
	private <T> T inSession(TransactionCallback<T> callback) {
		// A new TransactionTemplate per call; the callback's result is returned as is.
		return new TransactionTemplate(transactionManager).execute(callback);
	}

	/** The events of a listing, read as the API's response generator reads them. */
	@SuppressWarnings("unchecked")
	private static List<Event> events(EventWrapper wrapper) {
		// The list is read from the wrapper's private "events" field by reflection.
		return (List<Event>) ReflectionTestUtils.getField(wrapper, "events");
	}

	private static List<Long> ids(List<SpendAlertSubscription> subscriptions) {
		List<Long> ids = new ArrayList<Long>();
		for (SpendAlertSubscription subscription : subscriptions) {
			ids.add(subscription.getId());
		}
		return ids;
	}

	/**
	 * Checks that exactly one event was listed and that it carries the given arguments.
	 */
	private void assertArguments(String arguments, List<Event> events) {
		assertEquals(1, events.size());
		assertEquals(arguments, events.get(0).getMessageArguments());
	}
}
