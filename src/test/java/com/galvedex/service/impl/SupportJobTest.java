/*
 * Before each test, looks for the connector whose adapter reference matches the ticketing
 * connector, waiting up to about a minute. It adds a TICKET service instance only when that
 * category has none, then enables the TICKET category. The tests are skipped when the context has
 * no osgiFramework bean. The main test opens, comments on, lists and closes a ticket for the
 * system tenant's owner inside one TransactionTemplate, with the steps in a helper whose checked
 * exception is rethrown unchecked. The second test expects a comment on a never-issued case number
 * to be refused with TicketServiceException.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galvedex.PortalTest;
import com.galvedex.model.Service;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.Ticket;
import com.galvedex.model.User;
import com.galvedex.service.SupportService;
import com.galvedex.service.TenantService;
import com.galvedex.service.exceptions.TicketServiceException;
import com.galvedex.stubs.ticketing.StandInTicketingConnector;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The stand-in ticketing and CRM system, bootstrapped from its bundle in the OSGi framework and
 * enabled as the TICKET connector; tickets opened, commented on, listed and closed through
 * SupportService for a tenant's user, and CRM calls on the same connector.
 */
public class SupportJobTest extends PortalTest {

	@Autowired
	private SupportService supportService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private ApplicationContext applicationContext;

	/** As the portal's admin page does: one instance of the ticketing service, then enabled. */
	@Before
	public void enableTicketing() throws Exception {
		// the connector bundles run in the start's OSGi framework; without it there is no ticketing system
		Assume.assumeTrue(applicationContext.containsBean("osgiFramework"));
		// Root rights are taken before reading and changing connector configuration.
		actAsRoot();
		Service service = null;
		// Each round scans every registered service and keeps the last one whose adapter reference
		// matches; up to 120 rounds are made.
		for (int i = 0; i < 120 && service == null; i++) {
			for (Service registered : connectorConfigurationManager.getAllServices()) {
				if (StandInTicketingConnector.ADAPTER_REF.equals(registered.getAdapterRef())) {
					service = registered;
				}
			}
			// The pause is 500 ms only while nothing matched; once a service is found it sleeps 0
			// ms and the loop condition ends the search.
			Thread.sleep(service == null ? 500 : 0);
		}
		// Creating the instance only when none exists lets this setup run before every test
		// without adding another TICKET instance each time.
		if (connectorManagementService.getServiceInstanceByCategory("TICKET").isEmpty()) {
			ServiceInstance instance = new ServiceInstance();
			instance.setName("ticketing");
			instance.setCode("TICKETING");
			instance.setService(service);
			ServiceResponse response = new ServiceResponse();
			// The response object is filled in by addInstance; its message is used as the
			// assertion text, so a failure reports the service's own reason.
			connectorManagementService.addInstance(instance, response, null);
			assertEquals(response.getMessage(), ServiceResponse.Status.SUCCESS, response.getStatus());
		}
		// Enabling runs on every setup, whether the instance was just created or already existed.
		connectorManagementService.enableDisableOSS("TICKET", true);
	}

	@Test
	public void ticketIsOpenedCommentedListedAndClosed() throws Exception {
		// as the portal's pages call it: in one session, where the owner's tenant lists its users
		new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				try {
					openCommentListAndClose();
				} catch (TicketServiceException e) {
					// The callback cannot throw the checked exception, so it is wrapped; a runtime
					// exception out of TransactionTemplate rolls the transaction back and fails
					// the test.
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private void openCommentListAndClose() throws TicketServiceException {
		User owner = tenantService.getSystemTenant().getOwner();
		// The nanoTime suffix makes the subject unique, so the first ticket of the newest-first
		// list can be matched to this one.
		String subject = "Cannot start VM " + System.nanoTime();
		Ticket ticket = supportService.create(subject, "It stays in Starting", "HIGH", owner);
		supportService.createComment(ticket, "Restarted it once", owner);

		Map<String, String> counts = new HashMap<String, String>();
		// NEW tickets of the owner are sorted by createdAt descending, so index 0 is the ticket
		// just created; the service puts the total under SupportService.TICKET_COUNT in counts,
		// which must equal the list size as text, e.g. "1" for one ticket.
		List<Ticket> open = supportService.list(1, 0, Arrays.asList(Ticket.TicketStatus.NEW), Arrays.asList(owner),
				"createdAt", "desc", counts);
		assertEquals(subject, open.get(0).getSubject());
		assertEquals(String.valueOf(open.size()), counts.get(SupportService.TICKET_COUNT));

		// The status is changed on the local object and only persisted by update; get by case
		// number then reads the stored state back.
		ticket.setStatus(Ticket.TicketStatus.CLOSED);
		supportService.update(ticket, owner);
		assertEquals(Ticket.TicketStatus.CLOSED, supportService.get(ticket.getCaseNumber()).getStatus());
		// Sort field, order and counts map are passed as null here; the closed ticket must no
		// longer appear among NEW tickets.
		assertFalse(supportService.list(1, 0, Arrays.asList(Ticket.TicketStatus.NEW), Arrays.asList(owner), null, null,
				null).contains(ticket));
		// The comment added before closing is still listed for the closed ticket.
		assertEquals("Restarted it once", supportService.listComments(ticket, owner).get(0).getComment());
	}

	@Test(expected = TicketServiceException.class)
	public void commentOnUnknownTicketIsRefused() throws Exception {
		Ticket unknown = new Ticket();
		// The nanoTime suffix gives a case number that was never issued, so createComment must
		// fail for it.
		unknown.setCaseNumber("CASE-unknown-" + System.nanoTime());
		supportService.createComment(unknown, "Anyone there?", tenantService.getSystemTenant().getOwner());
	}
}
