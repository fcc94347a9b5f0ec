package com.galvedex.persistence;

import com.pelvaro.cpbm.api.model.EventWrapper;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.List;
import java.util.Map;

/**
 * Data access for Event rows, adding tenant, user and date scoped queries to the generic
 * operations of GenericDAO.
 */
public interface EventDAO extends GenericDAO<Event> {
	
	/**
	 * The days argument bounds how far back events are looked up for the account holder.
	 */
	List<Event> findByAccountHolder(AccountHolder accountHolder, int days);
	
	List<Event> findByTenant(Tenant tenant);
	
	
	/**
	 * firstResult and maxResults page the result; excludeSoftDeleted decides whether soft deleted
	 * events are left out.
	 */
	List<Event> fetchAllTenantAndUserLevelEvents(int firstResult, int maxResults,
			Map<String, Object> filterMap, String sortColumn, String sortOrder,
			boolean excludeSoftDeleted);
	
	
	/**
	 * Dates arrive as strings and are read against the given timeZone, so the same strings can
	 * select different rows in different zones.
	 */
	List<Event> fetchAllTenantAndUserLevelEventsDates(String startDate,
			String endDate, int firstResult, int maxResults,
			Map<String, Object> filterMap, String timeZone);

	List<Event> fetchAllTenantAndUserLevelEventsForGivenDate(String startDate,
			String endDate, int firstResult, int maxResults,
			Map<String, Object> filterMap, String sortColumn, String sortOrder,
			boolean excludeSoftDeleted);

	/**
	 * Unlike most siblings, paging here takes Integer, so callers may pass null where the other
	 * methods require an int.
	 */
	List<Event> fetchAllEventsUnderTenant(Tenant tenant, Integer firstResult,
			Integer maxResults, Map<String, Object> filterMap, String sortColumn, String sortOrder,
			boolean excludeSoftDeleted);

	List<Event> fetchAllEventsDatesUnderTenant(String startDate, Tenant tenant,
			String endDate, Integer firstResult, Integer maxResults,
			Map<String, Object> filterMap, String timeZone);

	/**
	 * Covers events of the tenant together with those of its users, not only tenant level events.
	 */
	List<Event> fetchAllEventsDatesUnderTenantAndItsUsers(String startDate,
			Tenant tenant, String endDate, int firstResult, int maxResults,
			Map<String, Object> filterMap, String timeZone);

	List<Event> fetchAllEventsDatesUnderTenantAndUser(String startDate,
			Tenant tenant, User user, String endDate, int firstResult,
			int maxResults, Map<String, Object> filterMap, String timeZone);

	List<Event> fetchAllEventsForGivenDateUnderTenant(String startDate, String endDate,
			Tenant tenant, int firstResult, int maxResults,
			Map<String, Object> filterMap, String sortColumn, String sortOrder,
			boolean excludeSoftDeleted);

	List<Event> fetchAllEventsForGivenDateUnderTenantAndItsUsers(String startDate,
			String endDate, Tenant tenant, int firstResult, int maxResults,
			Map<String, Object> filterMap, String sortColumn, String sortOrder,
			boolean excludeSoftDeleted);

	List<Event> fetchAllEventsForGivenDateUnderTenantAndUser(String startDate,
			String endDate, Tenant tenant, User user, int firstResult,
			int maxResults, Map<String, Object> filterMap, String sortColumn, String sortOrder,
			boolean excludeSoftDeleted);

	List<Event> fetchAllEventsUnderUser(User user, int firstResult,
			int maxResults, Map<String, Object> filterMap, String sortColumn, String sortOrder,
			boolean excludeSoftDeleted);

	List<Event> fetchAllEventsDatesUnderUser(String startDate, User user,
			String endDate, int firstResult, int maxResults,
			Map<String, Object> filterMap, String timeZone);

	List<Event> fetchAllEventsForGivenDateUnderUser(String startDate, String endDate,
			User user, int firstResult, int maxResults,
			Map<String, Object> filterMap, String sortColumn, String sortOrder,
			boolean excludeSoftDeleted);

    /**
     * Takes a single string parameter whose meaning the name does not state.
     */
    public Event findByParam(String string);

	List<Event> findBySourceEventId(String eventId, String type);

	/**
	 * Each list method returns an EventWrapper instead of a List; daysOld is an Integer and may
	 * therefore be null.
	 */
	EventWrapper listEventsForTenantAndItsUsers(Tenant tenant,
			String startDate, String endDate, String category,
			String resourceType, String instance, String summary,
			String clientIp, String sourceEventType,
			String timeZone, Integer daysOld);

	EventWrapper listEventsForTenantAndUser(Tenant tenant, User user,
			String startDate, String endDate, String category,
			String resourceType, String instance, String summary,
			String clientIp, String sourceEventType,
			String timeZone, Integer daysOld);

	EventWrapper listEventsForTenant(Tenant tenant,
			String startDate, String endDate, String category,
			String resourceType, String instance, String summary,
			String clientIp, String sourceEventType,
			String timeZone, Integer daysOld);

	EventWrapper listEventsForUser(User user, String startDate,
			String endDate, String category, String resourceType,
			String instance, String summary, String clientIp,
			String sourceEventType, String timeZone, Integer daysOld);

	EventWrapper listAllEvents(String startDate, String endDate, String category,
			String resourceType, String instance, String summary,
			String clientIp, String sourceEventType, String timeZone, Integer daysOld);
}
