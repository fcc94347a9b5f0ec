/*
 * Records service notifications (disruptions, issues, planned maintenance and resolutions) for
 * service instances, and derives health, listings and day-by-day history from them. Simple and
 * paged lookups go straight to ServiceNotificationDAO. A page and perPage pair becomes a
 * SearchParams with a start offset and a limit. Filtered listings build an HQL string and a
 * named-parameter map together, clause by clause, and pass both to findByQuery. Visibility is
 * worked out on each call: a user whose tenant is not the system tenant is limited to the cloud
 * service instances UserService returns for them, while a system-tenant user or no user sees every
 * cloud-type instance. getStatus reduces each day of getHistoryList to one Health using the
 * HEALTH_SEVERITY ranking.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.api.model.ServiceHealth;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.galvedex.model.Health;
import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceNotification;
import com.galvedex.model.User;
import com.galvedex.persistence.ServiceNotificationDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.SystemHealthService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.NoSuchUserException;
import com.galvedex.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectRetrievalFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("systemHealthService")
public class SystemHealthServiceImpl extends AbstractService implements SystemHealthService {
	private static Logger logger = Logger.getLogger(SystemHealthServiceImpl.class);
    
    @Autowired
    private ServiceNotificationDAO serviceNotificationDao;
    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManagerService;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private UserService userService; 

    /**
     * Ranks Health values from least to most severe, and getStatus compares their positions in
     * this list, so this order decides which health wins for a day. For example, ISSUE at index 2
     * beats MAINTENANCE at index 1. A Health value missing from the list has index -1 and can
     * never replace NORMAL.
     */
    private static final List<Health> HEALTH_SEVERITY = Arrays.asList(Health.NORMAL, Health.MAINTENANCE, Health.ISSUE, Health.DOWN);
    
    @Transactional(readOnly = true)
    public ServiceNotification getLatestNotification(ServiceInstance serviceInstance){
        logger.debug("###Entering in getSystemHealth method.");
        Calendar calendar = Calendar.getInstance();
        logger.debug("###Exiting getSystemHealth method.");
        return serviceNotificationDao.getLatestNotification(calendar.getTime(), serviceInstance, true);
    }
    
    @Transactional(readOnly = true)
    public Health getSystemHealth(Date date, ServiceInstance serviceInstance){
        logger.debug("###Entering in getSystemHealth method.");
        Calendar calendar = Calendar.getInstance();
        // Moves the cut-off to one day minus one second after date. A date at midnight gives
        // 23:59:59 of that same day, so the whole day's notifications count. A date of 10:00 gives
        // 09:59:59 on the next day.
        calendar.setTime(date);
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.SECOND, -1);
        ServiceNotification notification = serviceNotificationDao.getLatestNotification(calendar.getTime(), serviceInstance, false);
        // With no notification before the cut-off, the service counts as NORMAL. Otherwise the
        // health comes from the type of the latest notification.
        if(notification != null){
            return notification.getNotificationType().getHealth();
        }else {
            logger.debug("###Exiting getSystemHealth method.");
            return Health.NORMAL;
        }
    }
    @Transactional(readOnly = true)
    public Health getSystemHealthStatus(Date date, ServiceInstance serviceInstance){
    	SearchParams params = new SearchParams();
        params.setMaxResults(1);
        // Unlike getSystemHealth, the given date itself is the cut-off, with no extension to the
        // end of the day.
        ServiceNotification notification =  serviceNotificationDao.getLatestNotification(date, serviceInstance, false);
        if(notification != null){
            return notification.getNotificationType().getHealth();
        }else {
            return Health.NORMAL;
        }
    }

    @Transactional(readOnly = true)
    public List<ServiceNotification> listNotifications(Date date, String userTimeZone, int page, int perPage, ServiceInstance serviceInstance) {
        
        logger.debug("###Entering in listNotifications method.");
        
        // params stays null when perPage is 0 or negative, so no limit or offset is passed. page
        // is 1-based, so page 3 with 20 per page starts at offset 40.
        SearchParams params = null;
        if (perPage > 0) {
            params = new SearchParams();
            params.setMaxResults(perPage);
            params.setStart((page - 1) * perPage);
        }

        logger.debug("###Exiting listNotifications method.");
        
        return serviceNotificationDao.listNotificationsForDate(date, userTimeZone, params, serviceInstance);
    }
    
    @Transactional(readOnly = true)
    public ServiceNotification getPlannedNotification(Long id) {
    	return serviceNotificationDao.getPlannedNotification(id);
    }
    
    @Transactional(readOnly = true)
    public List<ServiceNotification> listPlannedNotifications(ServiceInstance serviceInstance) {
    	return serviceNotificationDao.listPlannedNotifications(serviceInstance);
    }
    
    @Transactional(readOnly = true)
    public List<ServiceNotification> listPlannedNotifications(ServiceInstance serviceInstance,Integer page, Integer perPage) {
        // page and perPage are both optional, and results always come ordered by plannedStart,
        // earliest first.
        SearchParams params = new SearchParams();
        if(perPage != null) {
        	params.setMaxResults(perPage);
        }
        if(page != null && page > 0) {
        	// The offset is computed from the limit already in params, so it follows perPage only
        	// when perPage was given. For example, page 2 with perPage 10 starts at 10.
        	params.setStart((page - 1) * params.getMaxResults());
        }
    	params.setOrderBy("plannedStart", SearchParams.Order.ASC);
    	return serviceNotificationDao.listPlannedNotifications(serviceInstance,params);
    }

    @Transactional(readOnly = true)
    public List<ServiceNotification> listAllNotifications(int page, int perPage) {
        logger.debug("###Entering in listAllNotifications method.");
        
        // Same paging rule as listNotifications: no SearchParams at all when perPage is not
        // positive.
        SearchParams params = null;
        if (perPage > 0) {
            params = new SearchParams();
            params.setMaxResults(perPage);
            params.setStart((page - 1) * perPage);
        }
        logger.debug("###Exiting listAllNotifications method.");
        
        return serviceNotificationDao.listAllNotifications(params);
    }
    
    @Transactional(readOnly = true)
    public List<ServiceNotification> listNotificationsByServiceInstance(ServiceInstance serviceInstance, int page, int perPage) {
        logger.debug("###Entering in listNotificationsByServiceInstance method.");
        
        // Same paging rule as listNotifications, with the DAO filtering on serviceInstance.
        SearchParams params = null;
        if (perPage > 0) {
            params = new SearchParams();
            params.setMaxResults(perPage);
            params.setStart((page - 1) * perPage);
        }
        logger.debug("###Exiting listNotificationsByServiceInstance method.");
        
        return serviceNotificationDao.listNotificationsByServiceInstance(serviceInstance, params);
    }

    @Transactional
    public ServiceNotification recordDisruption(String subject, String description, ServiceInstance serviceInstance) {
        logger.debug("###Entering in recordDisruption method.");
        
        // The author is the current actor from actorService, a field inherited from
        // AbstractService. The other record methods do the same with their own type.
        ServiceNotification notification = new ServiceNotification(actorService.getActor(), ServiceNotification.Type.DISRUPTION, subject, description, serviceInstance);
        serviceNotificationDao.save(notification);
        logger.debug("###Exiting recordDisruption method.");
        
        return notification;
    }

    @Transactional
    public ServiceNotification recordIssue(String subject, String description, ServiceInstance serviceInstance) {
        ServiceNotification notification = new ServiceNotification(actorService.getActor(), ServiceNotification.Type.ISSUE, subject, description, serviceInstance);
        serviceNotificationDao.save(notification);
        
        return notification;
    }

    @Transactional
    public ServiceNotification recordPlannedMaintenance(String subject, String description, ServiceInstance serviceInstance, Date start, Date end) {
        logger.debug("###Entering in recordPlannedMaintenance method.");

        // An end equal to the start is rejected as well; only a strictly later end passes.
        if (!end.after(start)) {
            throw new IllegalArgumentException("End date/time must be after Start date/time");
        }
        
        // This constructor takes the planned start and end instead of an explicit notification
        // type.
        ServiceNotification notification = new ServiceNotification(actorService.getActor(), start, end,
                                                                   subject, description,serviceInstance);
        serviceNotificationDao.save(notification);
        logger.debug("###Exiting recordPlannedMaintenance method.");

        return notification;
    }

    @Transactional
    public ServiceNotification recordResolution(String subject, String description, ServiceInstance serviceInstance) {
        ServiceNotification notification = new ServiceNotification(actorService.getActor(), ServiceNotification.Type.RESOLUTION, subject, description, serviceInstance);
        serviceNotificationDao.save(notification);
        
        return notification;
    }
    
    @Transactional
    public void deleteServiceNotification(ServiceNotification serviceNotification){
        serviceNotificationDao.delete(serviceNotification);
    }
    
    @Transactional
    public ServiceNotification updateServiceNotification(ServiceNotification serviceNotification){
    	// Replaces recordedBy with the current actor before merging, so whoever makes the update
    	// becomes the recorder. Callers get back the object the DAO merge returns.
    	serviceNotification.setRecordedBy(actorService.getActor());
    	return serviceNotificationDao.merge(serviceNotification);
    }
    
    @Transactional
    public ServiceNotification locateServiceNotificationById(String id){
        // Both an invalid id and a failed retrieval are rethrown as NoSuchUserException, with the
        // original exception as the cause.
        try {
            return serviceNotificationDao.find(id);
        } catch (IllegalArgumentException ex) {
            throw new NoSuchUserException("Invalid Notification ID", ex);
        } catch (ObjectRetrievalFailureException ex) {
            throw new NoSuchUserException("Object Retrieval Failed", ex);
        }
    }

	@Override
	@Transactional
	public List<ServiceHealth> listServiceHealths(String q, String serviceInstanceUuid, Date startDate, Date endDate, User user) {
		List<ServiceHealth> responseHealthList = new ArrayList<ServiceHealth>();
		// Status updates are fetched before the visible instances. They come ordered by instance
		// and then newest first, and the loop below relies on that order.
		List<ServiceNotification> serviceNotifications = listStatusUpdates(q, serviceInstanceUuid, startDate, endDate, user);
		List<ServiceInstance> userServiceInstances = null;
		// non-system users only see the service instances they have access to
		if (user != null && !user.getTenant().equals(tenantService.getSystemTenant())) {
			 userServiceInstances = userService.getCloudServiceInstance(user, null);
		} else {
			// Reached for a system-tenant user or no user at all; these see every cloud-type
			// instance.
			userServiceInstances = connectorManagementService.getCloudTypeServiceInstances();
		}
		// A UUID narrows the visible list to that one instance, or empties it when the user cannot
		// see it. The result then has at most one entry.
		if (StringUtils.isNotBlank(serviceInstanceUuid)) {
			ServiceInstance serviceInstance = connectorConfigurationManagerService.getInstanceByUUID(serviceInstanceUuid);
			if (userServiceInstances.contains(serviceInstance)) {
				userServiceInstances.clear();
				userServiceInstances.add(serviceInstance);
			} else {
				userServiceInstances.clear();
			}
		}
		for (ServiceInstance serviceInstance : userServiceInstances ) {
			ServiceHealth wrapper = new ServiceHealth();
			wrapper.setServiceInstance(serviceInstance);
			// Because notifications arrive newest first within each instance, the first match
			// becomes latest, and recent keeps the same newest-first order.
			for (ServiceNotification serviceNotification : serviceNotifications) {
				if (serviceNotification.getServiceInstance().equals(serviceInstance)) {
					if (wrapper.getLatest() == null) {
						wrapper.setLatest(serviceNotification);
					}
					wrapper.getRecent().add(serviceNotification);
				}
			}
			// no recent updates: fall back to the latest notification from the DB
			if(wrapper.getRecent().isEmpty()) {
				// Uses the same false flag as getSystemHealth, with the current time as the
				// cut-off. The result may be null, as getSystemHealth also allows.
				ServiceNotification notification =  serviceNotificationDao.getLatestNotification(new Date(), serviceInstance, false);
				wrapper.setLatest(notification);
			}
			responseHealthList.add(wrapper);
		}
		return responseHealthList;
	}

	@Override
	@Transactional(readOnly = true)
    public List<ServiceNotification> listStatusUpdates(String q, String serviceInstanceUuid,
            Date startDate, Date endDate, User user) {
        // exclude maintenance activities
        Map<String, Object> parameters = new HashMap<String, Object>();
        // The query opens with the maintenance exclusion, so every later clause can start with
        // AND.
        parameters.put("notificationType", ServiceNotification.Type.MAINTENANCE);
        String query = "FROM ServiceNotification WHERE notificationType != :notificationType ";
        if (StringUtils.isNotBlank(q)) {
            // The search text is wrapped in percent signs for a substring match. For example, disk
            // becomes %disk% and matches any subject or description that contains it.
            parameters.put("q", '%' + q + '%');
            query += "AND (subject LIKE :q OR description LIKE :q) ";
        }
        if (StringUtils.isNotBlank(serviceInstanceUuid)) {
			// The UUID is turned into an entity, and the query compares the instance itself rather
			// than a UUID column.
			ServiceInstance serviceInstance = connectorConfigurationManagerService.getInstanceByUUID(serviceInstanceUuid);
            parameters.put("serviceInstance", serviceInstance);
            query += "AND serviceInstance = :serviceInstance ";
        }
        if (startDate != null) {
            parameters.put("startDate", startDate);
            // Both date bounds are inclusive on recordedOn.
            query += "AND recordedOn >= :startDate ";
        }
        if (endDate != null) {
            parameters.put("endDate", endDate);
            query += "AND recordedOn <= :endDate ";
        }
        if (user != null && !user.getTenant().equals(tenantService.getSystemTenant())) {
        	List<ServiceInstance> userServiceInstances = userService.getCloudServiceInstance(user, null);
            // A non-system user with no visible instances gets an empty list at once, without a
            // query. This also keeps the IN clause below from receiving an empty list.
            if (userServiceInstances.isEmpty()) {
                return new ArrayList<ServiceNotification>();
            }
            parameters.put("userServiceInstances", userServiceInstances);
            query += "AND serviceInstance in (:userServiceInstances) ";
        }
        // order by service instance in order to ensure latest status update per location is the first entry
        query += " ORDER BY " + ServiceNotification.OrderBy.SERVICE_INSTANCE.getFieldName()
                + " DESC, " + ServiceNotification.OrderBy.RECORDED_ON.getFieldName() + " DESC";
        // A null SearchParams means no paging, so every match comes back.
        return serviceNotificationDao.findByQuery(query, parameters, null);
    }
	 
	@Override
	@Transactional(readOnly = true)
    public List<ServiceNotification> listMaintenanceActivities(int page, int perPage, String q,
            String serviceInstanceUuid, Date date, User user) {
        // Only perPage exactly 0 returns empty here. A negative perPage goes on unpaged, because
        // pagination below needs both values to be at least 1.
        if (perPage == 0) {
            // for page mode 0 return empty result.
            return new ArrayList<ServiceNotification>();
        }
        SearchParams params = new SearchParams();
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("notificationType", ServiceNotification.Type.MAINTENANCE);
        String query = "FROM ServiceNotification WHERE notificationType = :notificationType ";
        // The criteria builder is shared with countMaintenanceActivities, so the count and the
        // listing match the same rows. It returns null when the user sees no instances.
        query = buidCriteriaForMaintenanceActivities(q, serviceInstanceUuid, date, user, parameters, query);
        if (query == null) {
            return new ArrayList<ServiceNotification>();
        }
        // group by service instance, earliest planned start first
        query += " ORDER BY " + ServiceNotification.OrderBy.SERVICE_INSTANCE.getFieldName()
                + " DESC, " + ServiceNotification.OrderBy.PLANNED_START.getFieldName() + " ASC";
        // perform pagination
        if (page >= 1 && perPage >= 1) {
            // Page 3 with perPage 10 gives offset 20, which is rows 21 to 30. Otherwise params
            // stays an empty SearchParams.
            int offset = (page - 1) * perPage;
            params.setStart(offset);
            params.setMaxResults(perPage);
        }
        return serviceNotificationDao.findByQuery(query, parameters, params);
    }

    /**
     * Appends filter clauses to query and puts their values into the caller's parameters map, so
     * the two stay in step. It returns the extended query, or null when a non-system user has no
     * visible instances.
     */
    private String buidCriteriaForMaintenanceActivities(String q, String serviceInstanceUuid,
            Date date, User user, Map<String, Object> parameters,
            String query) {
        if (StringUtils.isNotBlank(q)) {
            parameters.put("q", '%' + q + '%');
            query += "AND (subject LIKE :q OR description LIKE :q) ";
        }
        if (StringUtils.isNotBlank(serviceInstanceUuid)) {
			ServiceInstance serviceInstance = connectorConfigurationManagerService.getInstanceByUUID(serviceInstanceUuid);
            parameters.put("serviceInstance", serviceInstance);
            query += "AND serviceInstance = :serviceInstance ";
        }
        // With a date: activities that start no later than the end of that day
        // and end no earlier than the given date.
        // Without a date: activities that have not yet ended.
        if (date != null) {
            // get end of date
            Date dateWithMaxTime = DateUtils.setMaxTime(date);
            // A window overlaps the requested day when it starts by the end of that day and ends
            // at or after date. For a date of Monday midnight, a window from Sunday 22:00 to
            // Monday 02:00 matches. A window starting on Tuesday does not.
            parameters.put("dateWithMaxTime", dateWithMaxTime);
            query += "AND plannedStart <= :dateWithMaxTime ";
            parameters.put("date", date);
            query += "AND plannedEnd >= :date ";
        } else {
            // The current moment is used, so a window that is still running or has not yet begun
            // matches.
            parameters.put("date", new Date());
            query += "AND plannedEnd >= :date ";
        }
        if (user != null && !user.getTenant().equals(tenantService.getSystemTenant())) {
        	List<ServiceInstance> userServiceInstances = userService.getCloudServiceInstance(user, null);
            if (userServiceInstances.isEmpty()) {
                // null tells both callers to answer empty or zero without running a query.
                return null;
            }
            parameters.put("userServiceInstances", userServiceInstances);
            query += "AND serviceInstance in (:userServiceInstances) ";
        }
        return query;
    }

    @Override
	@Transactional(readOnly = true)
    public int countMaintenanceActivities(String q, String serviceInstanceUuid, Date date, User user) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("notificationType", ServiceNotification.Type.MAINTENANCE);
        // Uses the same criteria as listMaintenanceActivities but with no ordering or paging, so
        // it counts every matching row whatever page is shown.
        String query = "SELECT COUNT(*) FROM ServiceNotification WHERE notificationType = :notificationType ";
        query = buidCriteriaForMaintenanceActivities(q, serviceInstanceUuid, date, user, parameters, query);
        if (query == null) {
            return 0;
        }
        return (int) serviceNotificationDao.findCountByQuery(query, parameters);
    }

    /**
     * For each of the days of the page (newest first), the worst health any notification of that
     * day gives: a disruption beats an issue, an issue beats maintenance.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Date, Health> getStatus(ServiceInstance serviceInstance, User user, int days, int rowIndex) {
        // LinkedHashMap keeps the newest-first day order of getHistoryList.
        Map<Date, Health> status = new LinkedHashMap<Date, Health>();
        for (Map.Entry<Date, List<ServiceNotification>> entry : getHistoryList(serviceInstance, user, days, rowIndex).entrySet()) {
            // Starting from NORMAL means a day with no notifications stays NORMAL.
            Health health = Health.NORMAL;
            for (ServiceNotification notification : entry.getValue()) {
                Health notificationHealth = notification.getNotificationType().getHealth();
                // A health replaces the current one only when it sits strictly later in
                // HEALTH_SEVERITY. For example, a day holding MAINTENANCE (index 1) and ISSUE
                // (index 2) ends as ISSUE, in either order.
                if (HEALTH_SEVERITY.indexOf(notificationHealth) > HEALTH_SEVERITY.indexOf(health)) {
                    health = notificationHealth;
                }
            }
            status.put(entry.getKey(), health);
        }
        return status;
    }

    /**
     * For each of the days of the page (newest first), the notifications recorded on that day and
     * the maintenance windows that overlap it. Row index 0 ends today; row index 1 ends days
     * earlier, and so on.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<Date, List<ServiceNotification>> getHistoryList(ServiceInstance serviceInstance, User user, int days,
            int rowIndex) {
        Map<Date, List<ServiceNotification>> history = new LinkedHashMap<Date, List<ServiceNotification>>();
        List<ServiceInstance> serviceInstances = getVisibleServiceInstances(serviceInstance, user);
        Calendar calendar = Calendar.getInstance();
        // Starts at midnight today and steps back rowIndex times days. With days 7 and rowIndex 2,
        // the first day is 14 days ago and the last is 20 days ago.
        calendar.setTime(DateUtils.truncate(new Date()));
        calendar.add(Calendar.DATE, -rowIndex * days);
        for (int day = 0; day < days; day++) {
            Date dayStart = calendar.getTime();
            List<ServiceNotification> notifications = new ArrayList<ServiceNotification>();
            // With no visible instances, each day still gets an entry, holding an empty list, and
            // no query runs.
            if (!serviceInstances.isEmpty()) {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("maintenance", ServiceNotification.Type.MAINTENANCE);
                parameters.put("dayStart", dayStart);
                parameters.put("dayEnd", DateUtils.setMaxTime(dayStart));
                parameters.put("serviceInstances", serviceInstances);
                // Runs one query per day. Notifications that are not maintenance count on the day
                // they were recorded. A maintenance window counts on every day it overlaps, so one
                // from Monday 22:00 to Wednesday 02:00 shows on Monday, Tuesday and Wednesday.
                String query = "FROM ServiceNotification WHERE ((notificationType != :maintenance AND recordedOn BETWEEN :dayStart AND :dayEnd) "
                        + "OR (notificationType = :maintenance AND plannedStart <= :dayEnd AND plannedEnd >= :dayStart)) "
                        + "AND serviceInstance in (:serviceInstances) ORDER BY " + ServiceNotification.OrderBy.RECORDED_ON.getFieldName() + " DESC";
                notifications = serviceNotificationDao.findByQuery(query, parameters, null);
            }
            history.put(dayStart, notifications);
            // Steps back one day only after the current day is stored, so the map keys run from
            // newest to oldest.
            calendar.add(Calendar.DATE, -1);
        }
        return history;
    }

    /**
     * The days from the oldest notification of the services the user sees up to today, both
     * counted; 0 when there is none.
     */
    @Override
    @Transactional(readOnly = true)
    public int getNotificationDays(ServiceInstance serviceInstance, User user) {
        List<ServiceInstance> serviceInstances = getVisibleServiceInstances(serviceInstance, user);
        if (serviceInstances.isEmpty()) {
            return 0;
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("serviceInstances", serviceInstances);
        SearchParams params = new SearchParams();
        params.setMaxResults(1);
        // Sorts by recordedOn ascending and limits to one row, so only the oldest notification is
        // loaded.
        List<ServiceNotification> oldest = serviceNotificationDao.findByQuery("FROM ServiceNotification WHERE serviceInstance in (:serviceInstances) ORDER BY "
                + ServiceNotification.OrderBy.RECORDED_ON.getFieldName() + " ASC", parameters, params);
        // Visible instances that have no notifications at all also give 0.
        if (oldest.isEmpty()) {
            return 0;
        }
        // For example, an oldest notification recorded yesterday gives 2, counting both yesterday
        // and today.
        return DateUtils.getDifferenceInDaysInclusive(oldest.get(0).getRecordedOn(), new Date());
    }

    /**
     * The given service instance, or else every cloud service instance the user can see (all of
     * them for a system user or no user).
     */
    private List<ServiceInstance> getVisibleServiceInstances(ServiceInstance serviceInstance, User user) {
        // A fresh list is filled, so the lists returned by the services are never changed by
        // callers of this method.
        List<ServiceInstance> serviceInstances = new ArrayList<ServiceInstance>();
        if (serviceInstance != null) {
            // A given instance is used as is; the user's tenant is not consulted in this case.
            serviceInstances.add(serviceInstance);
        } else if (user != null && !user.getTenant().equals(tenantService.getSystemTenant())) {
            serviceInstances.addAll(userService.getCloudServiceInstance(user, null));
        } else {
            serviceInstances.addAll(connectorManagementService.getCloudTypeServiceInstances());
        }
        return serviceInstances;
    }

}
