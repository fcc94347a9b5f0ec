package com.galvedex.service;

import com.pelvaro.cpbm.api.model.ServiceHealth;
import com.galvedex.model.Health;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceNotification;
import com.galvedex.model.User;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Interface SystemHealthService<br>
 * 
 */
public interface SystemHealthService {

    /**
     * Record a service disruption
     * 
     * @param summary
     * @param description
     * @param serviceInstance
     * @return ServiceNotification
     */
    @PreAuthorize("hasRole('ROLE_OPS_COMMUNICATION')")
    ServiceNotification recordDisruption(String summary, String description,
            ServiceInstance serviceInstance);

    /**
     * Record a service issue
     * 
     * @param summary
     * @param description
     * @param serviceInstance
     * @return ServiceNotification
     */
    @PreAuthorize("hasRole('ROLE_OPS_COMMUNICATION')")
    ServiceNotification recordIssue(String summary, String description,
            ServiceInstance serviceInstance);

    /**
     * Record a service resolution
     * 
     * @param summary
     * @param description
     * @param serviceInstance
     * @return ServiceNotification
     */
    @PreAuthorize("hasRole('ROLE_OPS_COMMUNICATION')")
    ServiceNotification recordResolution(String summary, String description,
            ServiceInstance serviceInstance);

    /**
     * Record a planned maintenance
     * 
     * @param summary
     * @param description
     * @param serviceInstance
     * @param startDate
     * @param endDate
     * @return ServiceNotification
     */
    @PreAuthorize("hasRole('ROLE_OPS_COMMUNICATION')")
    ServiceNotification recordPlannedMaintenance(String summary, String description,
            ServiceInstance serviceInstance, Date startDate, Date endDate);

    /**
     * get the health status of services
     * 
     * @param date
     * @param sinst
     * @return Health
     */
    Health getSystemHealth(Date date, ServiceInstance sinst);

    /**
     * get the health status of services
     * 
     * @param date
     * @param sinst
     * @return Health
     */
    Health getSystemHealthStatus(Date date, ServiceInstance sinst);

    /**
     * list the notifications
     * 
     * @param date
     * @param userTimeZone
     * @param page
     * @param perPage
     * @param sinst
     * @return list<ServiceNotification>
     */
    List<ServiceNotification> listNotifications(Date date, String userTimeZone, int page,
            int perPage, ServiceInstance sinst);

    /**
     * Returns all services notification.
     * 
     * @return list<ServiceNotification>
     */
    List<ServiceNotification> listPlannedNotifications(ServiceInstance serviceInstance);

    /**
     * Retrieves the ServiceNotification object by its unique identifier.
     * 
     * @param serviceNotificationid the id of the ServiceNotification object to look up
     * @return the searched object or null if nothing found.
     */
    ServiceNotification getPlannedNotification(Long serviceNotificationid);

    /**
     * Gets a collection of planned notification periods for a given service. Effectively, this will tell the operations
     * when their service is expected to go down/up for maintenance/failures
     * 
     * @param sinst the service for which we fetch the list of sheduled outages
     * @param firstResult pagination start
     * @param maxResults maximum number of results
     * @return the collection of all outages that are planned for the given service, sorted by date and then status
     */
    List<ServiceNotification> listPlannedNotifications(ServiceInstance sinst, Integer firstResult,
            Integer maxResults);

    /**
     * Deletes an existing service notification.
     */
    @PreAuthorize("hasRole('ROLE_OPS_COMMUNICATION')")
    void deleteServiceNotification(ServiceNotification serviceNotification);

    /**
     * Updates an existing notification.
     * 
     * @param input the notification object to update
     * @return the detached object with the update information
     */
    @PreAuthorize("hasRole('ROLE_OPS_COMMUNICATION')")
    ServiceNotification updateServiceNotification(ServiceNotification input);

    /**
     * Locates a ServiceNotification by its unique identifier.
     */
    ServiceNotification locateServiceNotificationById(String serviceNotificationid);

    /**
     * Returns all services notification.
     * 
     * @return list of services notifications
     */
    List<ServiceNotification> listAllNotifications(int firstResult, int maxResults);

    /**
     * Returns all services notification.
     * 
     * @return list of services notifications
     */
    List<ServiceNotification> listNotificationsByServiceInstance(ServiceInstance sinst, int firstResult,
            int maxResults);

    /**
     * Gets the most recent notification for a given service.
     * 
     * @param sinst the service for which we are retrieving the latest notification
     * @return the notification or null if the service has no notification already defined.
     */
    ServiceNotification getLatestNotification(ServiceInstance sinst);

    /**
     * Retrieves all status update notifications given a search date interval and search pattern.
     * 
     * @param q text searched for in the subject and description of the notification. This can be left blank or null.
     * @param serviceInstanceUuid uuid of the service instance of the notification. This can be left blank or null.
     * @param dateStart the start date of the search (a filter for the time of the event)
     * @param dateEnd the end date of the search
     * @return the list of searched notifications
     */
    List<ServiceNotification> listStatusUpdates(String q, String serviceInstanceUuid, Date dateStart,
            Date dateEnd, User operator);

    /**
     * list from database Scheduled Maintenance Activities of all the services.
     * 
     * @param q
     * @param serviceInstanceUuid
     * @param date
     * @return List<ServiceNotification>
     */
    List<ServiceNotification> listMaintenanceActivities(int fr, int mr, String q,
            String serviceInstanceUuid, Date date, User user);

    /**
     * list from database the health of all the services.
     * 
     * @param q
     * @param serviceInstanceUuid
     * @param dateStart
     * @param dateEnd
     * @param user
     * @return List<ServiceHealth>
     */
    List<ServiceHealth> listServiceHealths(String  q,
            String serviceInstanceUuid, Date dateStart, Date dateEnd, User user);
    
    /**
     * list from database the number of Scheduled Maintenance Activities of
     * all the services.
     * 
     * @param q
     * @param serviceInstanceUuid
     * @param date
     * @param user
     * @return int
     */
    int countMaintenanceActivities(String q, String serviceInstanceUuid, Date date, User user);

    /**
     * @return Map of past days history with Aggregate of Service Failure, Service Alert and Planned Maintenance count
     *         of all services for each day
     */
    Map<Date, Health> getStatus(ServiceInstance serviceInstance, User user, int days,
            int rowIndex);

    /**
     * @return Map of past days service history for each day with Aggregate of Service alerts (resolved disruptions,
     *         resolved issues, service updates alerts)and service maintenance for each of services for each day
     */
    Map<Date, List<ServiceNotification>> getHistoryList(ServiceInstance serviceInstance, User user, int days,
            int rowIndex);

    /**
     * Gets the days count up to which notification needs to be retrieved and displayed.
     */
    int getNotificationDays(ServiceInstance sinst, User user);
}
