/*
 * Declares CRM ticket operations for creating, updating, listing and fetching tickets and for
 * adding and listing comments. Each of these operations carries a Spring Security role check that
 * runs before the call and denies access when no listed role matches. getTicketCapability has no
 * such check.
 */
package com.galvedex.internal.service;

import com.pelvaro.cpbm.platform.spi.Connector;
import com.galvedex.model.Ticket;
import com.galvedex.model.TicketComment;
import com.galvedex.model.User;
import com.galvedex.service.exceptions.TicketServiceException;

import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Proxy interface for interactions with CRM systems to create/update tickets. Implementations of
 * this interface can connect with SalesForce/ ZenDesk/ SugarCRM etc. at runtime configurable using
 * user/password etc.
 * 
 */
public interface TicketService extends Connector {
    final public static String MODULE = "Integration";
    final public static String COMPONENT = "CRM";

    /**
     * String keys whose values equal their own names.
     */
    final public static String TICKET_LIST = "TICKET_LIST";
    final public static String TICKET_COUNT = "TICKET_COUNT";
    final public static String TICKET_COMMENT_LIST = "TICKET_COMMENT_LIST";
    final public static String TICKET_COMMENT_COUNT = "TICKET_COMMENT_COUNT";

    /**
     * getTicketCapability reports one of these two constants.
     */
    enum Capability {
        CRUD, C
    }

    /**
     * Any one of four roles allows the call; hasAnyRole with a single role acts like hasRole.
     */
    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasRole('ROLE_SPL_USER_TICKET_MANAGEMENT') or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT') or hasRole('ROLE_TICKET_MANAGEMENT'))")
    public Ticket create(String subject, String details, String severity, User user) throws TicketServiceException;

    /**
     * Lists only three roles, leaving out ROLE_SPL_USER_TICKET_MANAGEMENT. A caller holding only
     * that role can create, list and comment, but cannot update.
     */
    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT') or hasRole('ROLE_TICKET_MANAGEMENT'))")
    public void update(Ticket ticket, User user) throws TicketServiceException;

    /**
     * Pages by page and limit and filters by status, selected users and an attribute map, with
     * sorting given as two strings.
     */
    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasRole('ROLE_SPL_USER_TICKET_MANAGEMENT') or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT') or hasRole('ROLE_TICKET_MANAGEMENT'))")
    public List<Ticket> list(int page, int limit, List<Ticket.TicketStatus> status, List<User> selectedUsers, String sortBy, String sortOrder, Map<String, String> selectedAttributes) throws TicketServiceException;

    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasRole('ROLE_SPL_USER_TICKET_MANAGEMENT') or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT') or hasRole('ROLE_TICKET_MANAGEMENT'))")
    Ticket get(String ticketId) throws TicketServiceException;

    /**
     * Despite its name, ticketId is a whole Ticket object, not an id string.
     */
    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasRole('ROLE_SPL_USER_TICKET_MANAGEMENT') or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT') or hasRole('ROLE_TICKET_MANAGEMENT'))")
    TicketComment createComment(Ticket ticketId, String comment, User user) throws TicketServiceException;

    @PreAuthorize("(hasRole('ROLE_USER_TICKET_MANAGEMENT') or hasRole('ROLE_SPL_USER_TICKET_MANAGEMENT') or hasAnyRole('ROLE_TENANT_TICKET_MANAGEMENT') or hasRole('ROLE_TICKET_MANAGEMENT'))")
    List<TicketComment> listComments(Ticket ticketId, User user) throws TicketServiceException;

    public Capability getTicketCapability();
}
