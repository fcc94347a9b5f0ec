/*
 * Reads ServiceNotification records through the inherited condition-map finder, choosing
 * notifications by instance, recording time, planned window and type. Each method starts from
 * getConditionsTemplate, adds an instance condition only when an instance is given, adds time and
 * type conditions under suffixed keys such as recordedOn_le, and fixes the ordering in
 * SearchParams before calling findByCriteria. Several methods overwrite the caller's ordering with
 * recordedOn descending; some add a MAINTENANCE condition under notificationType_ne, while
 * listPlannedNotifications puts MAINTENANCE under the plain notificationType key.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceNotification;
import com.galvedex.persistence.ServiceNotificationDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("serviceNotificationDAO")
public class ServiceNotificationDAOImpl extends GenericHibernateDAO<ServiceNotification>
        implements ServiceNotificationDAO {

    @Override
    public ServiceNotification getLatestNotification(Date date, ServiceInstance serviceInstance, boolean includeMaintenance) {

        Map<String, Object> conditions = getConditionsTemplate();
        // With a null instance no instance condition is added, so notifications of all instances
        // are considered.
        if (serviceInstance != null) {
            conditions.put("serviceInstance", serviceInstance);
        }
        conditions.put("recordedOn_le", date);
        // Unless includeMaintenance is true, a notificationType condition with the _ne suffix is
        // added for MAINTENANCE.
        if (!includeMaintenance) {
            conditions.put("notificationType_ne", ServiceNotification.Type.MAINTENANCE);
        }

        // One row from offset zero, ordered by recordedOn descending: the returned notification is
        // the match with the most recent recordedOn, and null comes back when nothing matches.
        SearchParams params = new SearchParams();
        params.setMaxResults(1);
        params.setStart(0);
        params.setOrderBy("recordedOn", SearchParams.Order.DESC);

        List<ServiceNotification> list = findByCriteria(params, conditions);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    @Override
    public List<ServiceNotification> listPlannedNotifications(ServiceInstance serviceInstance) {
        // The one-argument form only supplies an ascending plannedStart ordering; the two-argument
        // form uses whatever ordering its caller set.
        SearchParams params = new SearchParams();
        params.setOrderBy("plannedStart", SearchParams.Order.ASC);
        return listPlannedNotifications(serviceInstance, params);
    }

    @Override
    public List<ServiceNotification> listPlannedNotifications(ServiceInstance serviceInstance,
            SearchParams params) {
        Map<String, Object> conditions = getConditionsTemplate();
        if (serviceInstance != null) {
            conditions.put("serviceInstance", serviceInstance);
        }

        // The current time is taken anew at each call, so the plannedEnd_gt condition is evaluated
        // against the moment of the call.
        conditions.put("plannedEnd_gt", new Date());
        conditions.put("notificationType", ServiceNotification.Type.MAINTENANCE);

        return findByCriteria(params, conditions);
    }

    @Override
    public List<ServiceNotification> listAllNotifications(SearchParams params) {

        Map<String, Object> conditions = getConditionsTemplate();

        // A null params is replaced by a new SearchParams; a given one has its ordering
        // overwritten, and since the same object is used, the caller's instance is changed too.
        if (params == null) {
            params = new SearchParams();
        }

        params.setOrderBy("recordedOn", SearchParams.Order.DESC);

        return findByCriteria(params, conditions);
    }

    @Override
    public List<ServiceNotification> listNotificationsByServiceInstance(
            ServiceInstance serviceInstance, SearchParams params) {

        Map<String, Object> conditions = getConditionsTemplate();
        if (params == null) {
            params = new SearchParams();
        }
        if (serviceInstance != null) {
            conditions.put("serviceInstance", serviceInstance);
        }
        params.setOrderBy("recordedOn", SearchParams.Order.DESC);

        return findByCriteria(params, conditions);
    }

    @Override
    public List<ServiceNotification> listNotificationsForDate(Date date, String userTimeZone,
            SearchParams params, ServiceInstance serviceInstance) {

        Map<String, Object> conditions = getConditionsTemplate();

        // The window runs from date to one day later minus one second, computed with a Calendar in
        // the JVM default time zone; for a date at 00:00:00 the end is 23:59:59 of the same day.
        // Both bounds go into a two-element array under the _between key.
        Date start = date;
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(start);
        endCal.add(Calendar.DATE, 1);
        endCal.add(Calendar.SECOND, -1);
        Date end = endCal.getTime();

        if (serviceInstance != null) {
            conditions.put("serviceInstance", serviceInstance);
        }
        conditions.put("recordedOn_between", new Date[] {start, end});
        conditions.put("notificationType_ne", ServiceNotification.Type.MAINTENANCE);

        if (params == null) {
            params = new SearchParams();
        }
        params.setOrderBy("recordedOn", SearchParams.Order.DESC);

        return findByCriteria(params, conditions);
    }

    @Override
    public ServiceNotification getPlannedNotification(Long id) {
        // Matches on id alone and returns the single result of the inherited distinct finder.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("id", id);
        return findDistinctByCriteria(conditions);
    }

    @Override
    public List<ServiceNotification> listAllNotificationsForDate(Date date,
            SearchParams params, ServiceInstance serviceInstance) {

        Map<String, Object> conditions = getConditionsTemplate();
        if (serviceInstance != null) {
            conditions.put("serviceInstance", serviceInstance);
        }
        // plannedStart_le and plannedEnd_ge both take the same date, bounding the planned window
        // around it; no type condition is added, yet results are ordered by recordedOn descending.
        conditions.put("plannedStart_le", date);
        conditions.put("plannedEnd_ge", date);

        if (params == null) {
            params = new SearchParams();
        }
        params.setOrderBy("recordedOn", SearchParams.Order.DESC);

        return findByCriteria(params, conditions);
    }
}
