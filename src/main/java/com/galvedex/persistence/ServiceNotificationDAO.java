package com.galvedex.persistence;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceNotification;
import com.galvedex.portal.config.SearchParams;

import java.util.Date;
import java.util.List;

/**
 * Service notifications per instance: latest, by date, planned, and all. The customer facing flag
 * narrows the latest lookup.
 */
public interface ServiceNotificationDAO extends GenericDAO<ServiceNotification> {

	
	/**
	 * Get the latest notification posted.
	 * 
	 * @param currentDate
	 * @param instance
	 * @param includeMaintenance
	 * @return
	 */
	public ServiceNotification getLatestNotification(Date currentDate, ServiceInstance instance, boolean includeMaintenance);

	/**
	 * Get List of notification for specified date
	 * 
	 * @param referenceDate
	 * @param userTimeZone
	 * @param searchParams
	 * @param instance
	 * @return
	 */
	public List<ServiceNotification> listNotificationsForDate(Date referenceDate, String userTimeZone, SearchParams searchParams, ServiceInstance instance);

	/**
	 * List all type of notifications for specific date
	 * @param referenceDate
	 * @param searchParams
	 * @return
	 */
	public List<ServiceNotification> listAllNotificationsForDate(Date referenceDate, SearchParams searchParams, ServiceInstance instance);

	/**
	 * Get the planned notification by its id
	 * 
	 * @param notificationId
	 * @return
	 */
	public ServiceNotification getPlannedNotification(Long notificationId);

	/**
	 * Get the planned notification
	 * 
	 * @param instance
	 * @return
	 */
	public List<ServiceNotification> listPlannedNotifications(ServiceInstance instance);

	/**
	 * Gets the list of planned notifications
	 * @param searchParams
	 * @return
	 */
	public List<ServiceNotification> listPlannedNotifications(ServiceInstance instance, SearchParams searchParams);

    /**
     * Method to list all notifications.
     * @param searchParams
     * @return
     */
	public List<ServiceNotification> listAllNotifications(SearchParams searchParams);
	
	/**
	 * Method to list all notifications for a given service instance .
	 * @param instance
	 * @param searchParams
	 * @return
	 */
    public List<ServiceNotification> listNotificationsByServiceInstance(ServiceInstance instance, SearchParams searchParams);
}
