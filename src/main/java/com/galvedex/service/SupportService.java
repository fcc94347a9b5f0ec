package com.galvedex.service;

import com.galvedex.internal.service.TicketService;
import com.galvedex.model.Tenant;
import com.galvedex.model.Ticket;
import com.galvedex.model.TicketComment;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.TicketServiceException;

import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * interface for the support service.
 * 
 */
public interface SupportService {
    /**
     * Map keys for ticket and comment results and their totals. Producers and consumers of these
     * maps must use these exact strings.
     */
    public static final String TICKET_LIST = "TICKET_LIST";
    /**
     * Key for the total ticket count that goes with TICKET_LIST.
     */
    public static final String TICKET_COUNT = "TICKET_COUNT";
    /**
     * Key for the list of comments on a ticket.
     */
    public static final String TICKET_COMMENT_LIST = "TICKET_COMMENT_LIST";
    /**
     * Key for the total comment count that goes with TICKET_COMMENT_LIST.
     */
    public static final String TICKET_COMMENT_COUNT = "TICKET_COMMENT_COUNT";

    /**
     * create a new ticket
     * 
     * @param subject
     * @param description
     * @param priority
     * @param user
     * @return ticket
     * @throws TicketServiceException
     */
    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasRole('ROLE_SPL_USER_TICKET_MANAGEMENT') or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT') "
            + "or hasRole('ROLE_TICKET_MANAGEMENT'))")
    Ticket create(String subject, String description, String priority, User user) throws TicketServiceException;

    /**
     * update ticket details
     * 
     * @param ticket
     * @param user
     * @throws TicketServiceException
     */
    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT') "
            + "or hasRole('ROLE_TICKET_MANAGEMENT'))")
    public void update(Ticket ticket, User user) throws TicketServiceException;

    /**
     * listTickets
     * 
     * @param firstResult
     * @param maxResults
     * @param status
     * @param filterUsers
     * @param sortBy
     * @param sortOrder
     * @param searchQueryMap
     * @return tickets
     * @throws TicketServiceException
     */
    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasRole('ROLE_SPL_USER_TICKET_MANAGEMENT') "
            + "or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT')" + " or hasRole('ROLE_TICKET_MANAGEMENT'))")
    public List<Ticket> list(int firstResult, int maxResults, List<Ticket.TicketStatus> status, List<User> filterUsers,
            String sortBy, String sortOrder, Map<String, String> searchQueryMap) throws TicketServiceException;

    /**
     * get ticket details
     * 
     * @param id
     * @return ticket
     * @throws TicketServiceException
     */
    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasRole('ROLE_SPL_USER_TICKET_MANAGEMENT') "
            + "or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT')" + " or hasRole('ROLE_TICKET_MANAGEMENT'))")
    public Ticket get(String id) throws TicketServiceException;

    /**
     * createComment
     * 
     * @param ticket
     * @param description
     * @param user
     * @return ticketcomment
     * @throws TicketServiceException
     */
    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasRole('ROLE_SPL_USER_TICKET_MANAGEMENT') "
            + "or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT')" + " or hasRole('ROLE_TICKET_MANAGEMENT'))")
    public TicketComment createComment(Ticket ticket, String description, User user) throws TicketServiceException;

    /**
     * listComments
     * 
     * @param ticket
     * @param user
     * @return List<TicketComment>
     * @throws TicketServiceException
     */
    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasRole('ROLE_SPL_USER_TICKET_MANAGEMENT') "
            + "or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT')" + " or hasRole('ROLE_TICKET_MANAGEMENT'))")
    public List<TicketComment> listComments(Ticket ticket, User user) throws TicketServiceException;

    /**
     * get the ticket capability
     * 
     * @return Capability
     */
    public TicketService.Capability getTicketCapability();

    /**
     * returns effective tenant.
     * 
     * @param tenantId
     * @return Tenant
     */
    public Tenant getEffectiveTenant(String tenantId);
}
