package com.galvedex.internal.service;

import com.pelvaro.cpbm.api.model.EventWrapper;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.AuditLogEvent;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.portal.config.SearchParams;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationEvent;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Records, queries and publishes audit events for users and tenants.
 */
public interface EventService {

    // Using AccountHolder to make the audit axis stands for both user and
    // tenant
    public void createEvent(Date eventTime, AccountHolder account, String description, String serviceInstanceId,
            Event.Source auditSource, Event.Scope auditTrailScope, Event.Category auditCategory, Event.Severity auditPriority, Boolean dateTimeInput);

    /**
     * The zone flag is passed straight to the implementation.
     */
    public Event createEvent(Event event, boolean zone);

    /**
     * The start and stop values bound the range of events that is returned.
     */
    public List<Event> getEvents(AccountHolder account, int start, int stop);

    @Deprecated
    public List<Event> showEvents(User user, int filterMask, int offset) throws Exception;

    @Deprecated
    public List<Event> showEventDates(User user, String dataStr, int filterMask, int offset) throws Exception;

    /**
     * This API is to be called from UI
     * @param user
     * @param dateStr
     * @param filterMask
     * @param offset
     * @param zoneName
     * @param isRequestSameZone
     * @param eventGroupOpcode
     * @param eventItemOpcode
     * @return
     */
    public List<Event> showEventDates(User user, String dateStr, int filterMask, int offset, String zoneName, String isRequestSameZone,String eventGroupOpcode,String eventItemOpcode) throws Exception;

    @Deprecated
    public List<Event> showEventsByDate(User user, String date, int numEvents, int category) throws Exception;

    /**
     * This method is an overloaded method to support received date, an additional parameter to
     * date.
     * 
     * @param user
     * @param receivedfrom
     * @param filterMask
     * @param offset
     * @param zoneName
     * @param isRequestInSameZone
     * @param fromdate
     * @param todate
     * @param actor
     * @param isDelegateActor
     * @return
     */
    public List<Event> showEvents(User user, String receivedfrom, int filterMask, int offset,
            String zoneName, String isRequestInSameZone, String fromdate, String todate,String actor,boolean isDelegateActor);

    /**
     * Persists changes to an existing event.
     */
    public Event save(Event event);

    /**
     * Runs the given query with named parameters; searchParams carries the paging and sorting
     * settings.
     */
    public List<Event> queryEvent(String sql, Map<String, Object> params, SearchParams searchParams);

    /**
     * The id is given as a string, not as a numeric key.
     */
    public Event locateEventById(String id);

    /**
     * Finds the events raised from an external source event within the given service.
     */
    public List<Event> locateEventBySourceEventId(String refrenceId, String serviceName);

    /**
     * This method will return the common activities which are created by the parent tenant,
     * activities which are created by the child tenants for which user is admin and activities
     * which are created by the user himself.
     * 
     * @param tenant user's tenant
     * @param fromDate search result starting date
     * @param toDate search result end date
     * @param offset search result page no
     * @param resultsPerPage search result per page record count
     * @param sortBy sort by which field.
     * @param sortOrder sort order
     * @param zoneName
     * @param isRequestInSameZone
     * @param filterBy
     * @param searchByTimePeriod
     * @return List of activities which are in between fromDate and todate specified
     * @throws IllegalArgumentException
     */
    public List<Event> showEventsForTenantAndItsUsers(Tenant tenant, String fromDate, String toDate,
            int offset, int resultsPerPage, String sortBy, String sortOrder, String zoneName, 
            String isRequestInSameZone, String filterBy, boolean searchByTimePeriod) throws IllegalArgumentException;

    /**
     * Get Events count for a particular User and fromDate
     * 
     * @param user
     * @param fromDate
     * @return the number of events
     */
    public Long getEventsCount(User user, String fromDate);

    /**
     * Utility method for testing
     * 
     * @param paramName
     * @return
     */
    public Event locateEventByParam(String paramName);


    /**
     * Publishes an authentication audit event to the listeners.
     */
    public void publishLoginEvent(AuditLogEvent authorizationEvent);

    /**
     * Passes a Spring ApplicationEvent on to the context's listeners.
     */
    public void publishEvent(ApplicationEvent contextEvent);

    /**
     * Needs the billing admin role together with write access on the tenant, or ROLE_ACCOUNT_CRUD
     * alone.
     */
    @PreAuthorize("(hasRole('ROLE_ACCOUNT_BILLING_ADMIN') and hasPermission(#tenant,'write')) or hasRole('ROLE_ACCOUNT_CRUD')")
    public EventWrapper listEventsForTenantAndItsUsers(Tenant tenant,  String inherit, String scope, String dateFormat, String toDate, String fromDate, String identifier, String type, String severity, String filter, Integer pageNo);

    /**
     * Needs read permission on the user; no role is required.
     */
    @PreAuthorize("hasPermission(#user,'read')")
    public EventWrapper listEventsForUser(Tenant tenant,  User user, String inherit, String scope, String dateFormat, String toDate, String fromDate, String identifier, String type, String severity, String filter, Integer pageNo);

    /**
     * Lists events across all tenants; needs ROLE_ACCOUNT_CRUD.
     */
    @PreAuthorize("hasRole('ROLE_ACCOUNT_CRUD')")
    public EventWrapper listEventsForAllTenants(String dateString, String startDateString, String endDateString, String resourceEvent, String identifier, String type, String severity, String filter, Integer pageNo);

    /**
     * Carries no PreAuthorize rule and lists the events of the current caller.
     */
    public EventWrapper listMyEvents(String inherit, String scope, String dateFormat, String toDate, String fromDate, String identifier, String type, String severity, String filter, Integer pageNo);

}
