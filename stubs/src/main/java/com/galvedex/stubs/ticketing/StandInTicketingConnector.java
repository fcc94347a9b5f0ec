/*
 * STAND-IN: a plain stand-in for the outside ticketing and CRM system (a TicketService and
 * CRMService connector, as a help-desk/CRM product would offer), not a real one. Written from the
 * callers of TicketService (SupportServiceImpl) and from CRMService. Its bundle
 * (stubs/src/main/resources/standin-ticketing: manifest and service XML, an OSS service of category
 * TICKET) is installed in the OSGi framework the start runs; its activator publishes the factory
 * there as a connector bundle does, and ConnectorManagementService hands the connector out for
 * ConnectorType.TICKET. Tickets, comments, CRM accounts and contacts are kept in memory.
 */
package com.galvedex.stubs.ticketing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.ObjectUtils;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.galvedex.internal.service.CRMService;
import com.galvedex.internal.service.TicketService;
import com.galvedex.model.Address;
import com.galvedex.model.Tenant;
import com.galvedex.model.Ticket;
import com.galvedex.model.TicketComment;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.TicketServiceException;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.spi.AccountLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.UserLifecycleHandler;

/**
 * One connection to the stand-in ticketing and CRM system, for one service instance.
 */
public class StandInTicketingConnector implements TicketService, CRMService {

	/** The adapter ref of the service XML: the bean name the factory is published under. */
	public static final String ADAPTER_REF = "standInTicketingConnector";

	private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() % 1000000);

	private ServiceInstanceConfiguration configuration;

	private final Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();
	private final Map<String, List<TicketComment>> comments = new ConcurrentHashMap<String, List<TicketComment>>();
	/** CRM accounts by tenant uuid, and contacts by CRM id with the CRM id of each user. */
	private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, Map<String, String>> contacts = new ConcurrentHashMap<String, Map<String, String>>();
	private final Map<String, String> contactIds = new ConcurrentHashMap<String, String>();

	/** Publishes the factory in the framework, as a connector bundle's Spring DM context does. */
	public static class Activator implements BundleActivator {
		@Override
		public void start(BundleContext context) {
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			properties.put("org.springframework.osgi.bean.name", ADAPTER_REF);
			context.registerService(CloudConnectorFactory.class.getName(), new Factory(), properties);
		}

		@Override
		public void stop(BundleContext context) {
		}
	}

	/** Hands out a connection per service instance; the system it talks to is an OSS of category TICKET. */
	public static class Factory implements CloudConnectorFactory<StandInTicketingConnector> {
		@Override
		public StandInTicketingConnector initialize(ServiceInstanceConfiguration configuration) {
			StandInTicketingConnector connector = new StandInTicketingConnector();
			connector.setServiceInstanceConfiguration(configuration);
			return connector;
		}

		@Override
		public ConnectorType getConnectorType() {
			return ConnectorType.TICKET;
		}
	}

	@Override
	public Ticket create(String subject, String details, String severity, User user) throws TicketServiceException {
		Ticket ticket = new Ticket();
		ticket.setCaseNumber("CASE-" + SEQUENCE.incrementAndGet());
		ticket.setSubject(subject);
		ticket.setDescription(details);
		ticket.setCategory(severity);
		ticket.setStatus(Ticket.TicketStatus.NEW);
		ticket.setOwner(user);
		ticket.setCreatedAt(new Date());
		ticket.setUpdatedAt(ticket.getCreatedAt());
		tickets.put(ticket.getCaseNumber(), ticket);
		comments.put(ticket.getCaseNumber(), new CopyOnWriteArrayList<TicketComment>());
		return ticket;
	}

	@Override
	public void update(Ticket ticket, User user) throws TicketServiceException {
		Ticket stored = find(ticket.getCaseNumber());
		stored.setSubject(ticket.getSubject());
		stored.setDescription(ticket.getDescription());
		stored.setCategory(ticket.getCategory());
		stored.setStatus(ticket.getStatus());
		stored.setUpdatedAt(new Date());
	}

	/**
	 * Tickets of the given owners (all when null) in the given states (all when empty), ordered by
	 * the sort column (created or updated date, else case number), one page of them (page from 1; a
	 * limit below 1 gives all). The total before paging goes into the map under TICKET_COUNT.
	 */
	@Override
	public List<Ticket> list(int page, int limit, List<Ticket.TicketStatus> status, List<User> selectedUsers,
			final String sortBy, String sortOrder, Map<String, String> selectedAttributes) throws TicketServiceException {
		List<Ticket> found = new ArrayList<Ticket>();
		for (Ticket ticket : tickets.values()) {
			if ((status == null || status.isEmpty() || status.contains(ticket.getStatus()))
					&& (selectedUsers == null || selectedUsers.contains(ticket.getOwner()))) {
				found.add(ticket);
			}
		}
		Comparator<Ticket> order = new Comparator<Ticket>() {
			@Override
			public int compare(Ticket a, Ticket b) {
				if ("updatedAt".equals(sortBy)) {
					return ObjectUtils.compare(a.getUpdatedAt(), b.getUpdatedAt());
				}
				if ("createdAt".equals(sortBy)) {
					return ObjectUtils.compare(a.getCreatedAt(), b.getCreatedAt());
				}
				return ObjectUtils.compare(a.getCaseNumber(), b.getCaseNumber());
			}
		};
		Collections.sort(found, "desc".equalsIgnoreCase(sortOrder) ? Collections.reverseOrder(order) : order);
		if (selectedAttributes != null) {
			selectedAttributes.put(TICKET_COUNT, String.valueOf(found.size()));
		}
		if (limit < 1) {
			return found;
		}
		int from = Math.min(Math.max(page - 1, 0) * limit, found.size());
		return new ArrayList<Ticket>(found.subList(from, Math.min(from + limit, found.size())));
	}

	@Override
	public Ticket get(String ticketId) throws TicketServiceException {
		return tickets.get(ticketId);
	}

	@Override
	public TicketComment createComment(Ticket ticket, String comment, User user) throws TicketServiceException {
		find(ticket.getCaseNumber());
		TicketComment ticketComment = new TicketComment();
		ticketComment.setTicketCaseNumber(ticket.getCaseNumber());
		ticketComment.setComment(comment);
		ticketComment.setCreatedBy(user);
		ticketComment.setCreatedAt(new Date());
		comments.get(ticket.getCaseNumber()).add(ticketComment);
		return ticketComment;
	}

	@Override
	public List<TicketComment> listComments(Ticket ticket, User user) throws TicketServiceException {
		find(ticket.getCaseNumber());
		return new ArrayList<TicketComment>(comments.get(ticket.getCaseNumber()));
	}

	@Override
	public Capability getTicketCapability() {
		return Capability.CRUD;
	}

	private Ticket find(String caseNumber) throws TicketServiceException {
		Ticket ticket = caseNumber == null ? null : tickets.get(caseNumber);
		if (ticket == null) {
			throw new TicketServiceException("No ticket " + caseNumber + " in the ticketing system");
		}
		return ticket;
	}

	@Override
	public void createCRMAccount(Tenant tenant, Address address) {
		Map<String, String> account = new HashMap<String, String>();
		account.put("name", tenant.getName());
		if (address != null) {
			account.put("street", address.getStreet1());
			account.put("city", address.getCity());
			account.put("state", address.getState());
			account.put("postalCode", address.getPostalCode());
			account.put("country", address.getCountry());
		}
		accounts.put(tenant.getUuid(), account);
	}

	@Override
	public String createCRMContact(User user) {
		String crmId = "CONTACT-" + SEQUENCE.incrementAndGet();
		contacts.put(crmId, contactOf(user));
		contactIds.put(user.getUuid(), crmId);
		return crmId;
	}

	@Override
	public void updateCRMContact(User user) {
		String crmId = contactIds.get(user.getUuid());
		if (crmId == null) {
			throw new IllegalStateException("No CRM contact for user " + user.getUsername());
		}
		contacts.put(crmId, contactOf(user));
	}

	@Override
	public void updateCRMAccount(Tenant tenant) {
		Map<String, String> account = accounts.get(tenant.getUuid());
		if (account == null) {
			throw new IllegalStateException("No CRM account for tenant " + tenant.getAccountId());
		}
		account.put("name", tenant.getName());
	}

	/** The contact must be updated when a field the CRM holds of the user has changed. */
	@Override
	public boolean crmUpdateRequired(User currentUser, User oldUser) {
		return !contactOf(currentUser).equals(contactOf(oldUser));
	}

	private Map<String, String> contactOf(User user) {
		Map<String, String> contact = new HashMap<String, String>();
		contact.put("firstName", user.getFirstName());
		contact.put("lastName", user.getLastName());
		contact.put("email", user.getEmail());
		contact.put("phone", user.getPhone());
		return contact;
	}

	@Override
	public AccountLifecycleHandler getAccountLifeCycleHandler() {
		return null;
	}

	@Override
	public UserLifecycleHandler getUserLifeCycleHandler() {
		return null;
	}

	@Override
	public void setServiceInstanceConfiguration(ServiceInstanceConfiguration serviceInstanceConfiguration) {
		this.configuration = serviceInstanceConfiguration;
	}

	@Override
	public ServiceInstanceConfiguration getServiceInstanceConfiguration() {
		return configuration;
	}

	@Override
	public boolean getStatus() {
		return true;
	}

	@Override
	public String getServiceUUID() {
		return configuration == null ? null : configuration.getServiceUUID();
	}

	@Override
	public String getServiceInstanceUUID() {
		return configuration == null ? null : configuration.getInstanceUUID();
	}
}
