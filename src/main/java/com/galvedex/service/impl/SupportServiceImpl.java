/*
 * Puts role checks in front of the ticketing connector. Every operation asks
 * connectorManagementService for the connector of type TICKET, casts it to TicketService and
 * delegates to it. create, update and createComment first compare the current actor's roles with
 * the user concerned and throw TicketServiceException on refusal. list replaces the requested
 * users with those the actor may see. The actor always comes from actorService, so every result
 * depends on who is calling.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.TicketService;
import com.galvedex.model.Tenant;
import com.galvedex.model.Ticket;
import com.galvedex.model.TicketComment;
import com.galvedex.model.User;
import com.galvedex.service.SupportService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.TicketServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * SupportServiceImpl implements SupportService functionalities which are needed
 * for ticketing system.
 */
@Service("supportService")
public class SupportServiceImpl extends AbstractService implements SupportService {

    private static Logger logger = org.apache.log4j.Logger.getLogger(SupportServiceImpl.class);

    @Autowired
    private ConnectorManagementService connectorManagementService;
    @Autowired
    private UserService userService;
    
    @Autowired
    private ActorService actorService;
    
    @Autowired
    private TenantService tenantService;

	/* (non-Javadoc)
	 * @see com.galvedex.service.SupportService#create(java.lang.String, java.lang.String, java.lang.String, com.galvedex.model.User)
	 */
	public Ticket create(String title, String description, String category, User user) 
    throws TicketServiceException {
        logger.debug("###Entering create ticket service (Ticket ticket)  method.");
        
        // Creation is allowed in three cases: ROLE_USER_TICKET_MANAGEMENT when creating for
        // oneself; the special-user or tenant ticket role when the target user is in the actor's
        // tenant; or ROLE_TICKET_MANAGEMENT for any user.
        if (checkForCreateTicket(user)){
        	Ticket ticket = ((TicketService)connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.TICKET)).create(title, description, category, user);
        	logger.debug("###Exiting create ticket service(Ticket ticket)  method.");
        	return ticket;
        }else{
        	throw new TicketServiceException("Current user cannot create ticket");
        }
    }

	/* (non-Javadoc)
	 * @see com.galvedex.service.SupportService#update(com.galvedex.model.Ticket, com.galvedex.model.User)
	 */
	public void update(Ticket ticket, User user) 
    throws TicketServiceException {
        logger.debug("###Entering update ticket service (Ticket ticket)  method.");
        // The rule depends on the status being set. A CLOSED status needs the close ability: the
        // tenant role within the same tenant, or the global role. Any other status needs the edit
        // ability: oneself with the user role, or the global role. So a tenant-level role can
        // close another user's ticket but not otherwise edit it. The status must be non-null.
        if ((ticket.getStatus().equals(Ticket.TicketStatus.CLOSED) && checkForCloseTicketAbility(user)) || 
        		(!ticket.getStatus().equals(Ticket.TicketStatus.CLOSED) && checkForEditTicketAbility(user))){
			((TicketService)connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.TICKET)).update(ticket, user);
	        logger.debug("###Exiting update ticket service(Ticket ticket)  method.");
        }else {
			throw new TicketServiceException("Current user cannot update the ticket");
		}
    }

	/* (non-Javadoc)
	 * @see com.galvedex.service.SupportService#list(int, int, java.util.List, java.util.List, java.lang.String, java.lang.String, java.util.Map)
	 */
	public List<Ticket> list(final int page, final int perPage,
			final List<Ticket.TicketStatus> filterByStatus, List<User> filterByUser,
			final String sortType, final String sortColumn, final Map<String, String> responseAttribute) {
        logger.debug("###Entering list ticket service (Ticket ticket)  method.");
        // The caller's user filter is never passed on directly; it is replaced by the users the
        // actor may see. That list is iterated, so it must be non-null.
        List<Ticket> tickets = ((TicketService)connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.TICKET)).list(page, perPage, filterByStatus, getUsersForListTicket(filterByUser), sortType, sortColumn, responseAttribute);
        logger.debug("###Exiting list ticket service(Ticket ticket)  method.");
        return tickets;
    }

	/* (non-Javadoc)
	 * @see com.galvedex.service.SupportService#get(java.lang.String)
	 */
	public Ticket get(String caseNumber) {
		logger.debug("### Entering get ticket service (Ticket ticket) method. ");
        Ticket ticket = ((TicketService)connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.TICKET)).get(caseNumber);
        logger.debug("### Exiting get ticket service (Ticket ticket) method. ");
        return ticket;
	}
	
	/* (non-Javadoc)
	 * @see com.galvedex.service.SupportService#createComment(com.galvedex.model.Ticket, java.lang.String, com.galvedex.model.User)
	 */
	public TicketComment createComment(Ticket ticket, String text, User user)throws TicketServiceException {
		logger.debug("###Entering create ticket comment service (Ticket ticket)  method.");
        if(checkForCreateCommentAbility(user)){
		  TicketComment ticketComment = ((TicketService)connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.TICKET)).createComment(ticket, text, user);
		  logger.debug("###Exiting create ticket comment service(Ticket ticket)  method.");
		  return ticketComment;
        }else{
        	throw new TicketServiceException("Current User cannot comment on ticket");
        }

	}

	/* (non-Javadoc)
	 * @see com.galvedex.service.SupportService#listComments(com.galvedex.model.Ticket, com.galvedex.model.User)
	 */
	public List<TicketComment> listComments(Ticket ticket, User user) {
		logger.debug("###Entering list ticket comment service (Ticket ticket)  method.");
        List<TicketComment> ticketComments = ((TicketService)connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.TICKET)).listComments(ticket, user);
        logger.debug("###Exiting list ticket comment service(Ticket ticket)  method.");
        return ticketComments;	
	}
	
	/* (non-Javadoc)
	 * @see com.galvedex.service.SupportService#getTicketCapability()
	 */
	public TicketService.Capability getTicketCapability() {
		logger.debug("###Entering get ticket capabilty service (Ticket ticket)  method.");
        TicketService ticketService = (TicketService)connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.TICKET);
        logger.debug("###Exiting get ticket capability service(Ticket ticket)  method.");
        // This method returns null when no ticket connector is resolved.
        if (ticketService != null ){
        	return ticketService.getTicketCapability();
        } else {
        	return null;
        }
	}

	/* (non-Javadoc)
	 * @see com.galvedex.service.SupportService#getEffectiveTenant(java.lang.String)
	 */
	public Tenant getEffectiveTenant(String tenantId) {
		// Without a tenant id the current user's own tenant is meant; a given id is looked up,
		// and the lookup itself checks that the current user may read that tenant.
		if (StringUtils.isBlank(tenantId)) {
			// A blank id covers null, empty and whitespace-only strings.
			return actorService.getActor().getTenant();
		}
		return tenantService.get(tenantId);
	}

	private boolean checkForCreateTicket(User user){
		User currentUser = actorService.getActor();
        // Because && binds tighter than ||, this is three alternatives, and the last one grants
        // creation for any user to holders of ROLE_TICKET_MANAGEMENT.
        return userService.hasAuthority(currentUser, "ROLE_USER_TICKET_MANAGEMENT") && currentUser.equals(user) || userService.hasAnyAuthority(currentUser,
				new String[] { "ROLE_SPL_USER_TICKET_MANAGEMENT", "ROLE_TENANT_TICKET_MANAGEMENT"}) &&currentUser.getTenant().equals(user.getTenant())   || userService.hasAuthority(currentUser, "ROLE_TICKET_MANAGEMENT");

 	}
	
	private boolean checkForCloseTicketAbility(User user) {
		User currentUser = actorService.getActor();
		return userService.hasAuthority(currentUser, "ROLE_TENANT_TICKET_MANAGEMENT") 
				&& currentUser.getTenant().equals(user.getTenant()) || userService.hasAuthority(currentUser, "ROLE_TICKET_MANAGEMENT");
	}
	
	public boolean checkForEditTicketAbility(User user) {
		User currentUser = actorService.getActor();
		// Unlike closing, editing gives tenant-level roles no access to other users' tickets.
		return userService.hasAuthority(currentUser, "ROLE_USER_TICKET_MANAGEMENT") && currentUser.equals(user) 
				|| userService.hasAuthority(currentUser, "ROLE_TICKET_MANAGEMENT");
	}

	/**
	 * For each requested user, the special-user or tenant role adds every user of that user's
	 * tenant. Otherwise, the user role adds the user only if it is the actor.
	 * ROLE_TICKET_MANAGEMENT also adds, independently, only the owner for the system tenant or all
	 * users for any other tenant. The list is not deduplicated: an actor with both a tenant role
	 * and the global role adds the same tenant's users twice. A user the actor may not see adds
	 * nothing, and an empty input gives an empty list.
	 */
	private List<User> getUsersForListTicket(final List<User> users) {
		User currentUser = actorService.getActor();

		List<User> userList = new ArrayList<User>();

		for (User user : users) {
			if (userService.hasAnyAuthority(currentUser,
					new String[] { "ROLE_SPL_USER_TICKET_MANAGEMENT", "ROLE_TENANT_TICKET_MANAGEMENT"})) {

				userList.addAll(user.getTenant().getUsers());

			} else if (userService.hasAuthority(currentUser, "ROLE_USER_TICKET_MANAGEMENT")
					&& currentUser.equals(user)) {
				userList.add(user);
			}

			if (userService.hasAuthority(currentUser, "ROLE_TICKET_MANAGEMENT")) {

				Tenant tenant = user.getTenant();

				// For the system tenant only its owner is added, never its full user list.
				if (tenant.equals(tenantService.getSystemTenant())) {

					userList.add(tenant.getOwner());

				}

				else
					userList.addAll(tenant.getUsers());
			}

		}

		return userList;
	}
	
	private boolean checkForCreateCommentAbility(User user) {
		User currentUser = actorService.getActor();
		// Commenting uses the same three alternatives as ticket creation.
		return userService.hasAuthority(currentUser, "ROLE_USER_TICKET_MANAGEMENT")&& currentUser.equals(user) || userService.hasAnyAuthority(currentUser, 
				new String[]{"ROLE_SPL_USER_TICKET_MANAGEMENT", "ROLE_TENANT_TICKET_MANAGEMENT"}) && currentUser.getTenant().equals(user.getTenant()) || userService.hasAuthority(currentUser, "ROLE_TICKET_MANAGEMENT");

 	}

}
