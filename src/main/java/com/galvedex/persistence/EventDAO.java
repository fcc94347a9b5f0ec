/*
 * Declares queries that read Event rows at several scopes: an account holder, a tenant, a tenant
 * with its users, a tenant and one user, a single user, or every tenant and user together. Most
 * scopes come in three forms: a paged, sorted list; a Dates form that selects by a named period in
 * the caller's time zone and takes no sort; and a ForGivenDate form that selects one date string
 * and can sort. The list methods return an EventWrapper and page with string markers rather than
 * row offsets. Basic save, find and delete come from GenericDAO.
 */
package com.galvedex.persistence;

import com.pelvaro.cpbm.api.model.EventWrapper;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.List;
import java.util.Map;

public interface EventDAO extends GenericDAO<Event> {
	
	/**
	 * The size argument caps the number of events returned, newest first; 0 or less means no limit.
	 */
	List<Event> findByAccountHolder(AccountHolder accountHolder, int size);
	
	/**
	 * Unlike findByAccountHolder, this takes no size or paging argument, so the call itself puts
	 * no cap on the rows returned.
	 */
	List<Event> findByTenant(Tenant tenant);
	
	
	/**
	 * firstResult and maxResults page the result; q is searched for in the message, and ascending
	 * sets the direction of the orderBy sort.
	 */
	List<Event> fetchAllTenantAndUserLevelEvents(int firstResult, int maxResults,
			Map<String, Object> filterMap, String q, String orderBy,
			boolean ascending);
	
	
	/**
	 * filterBy names a period of days (Today, Yesterday, This Week, Last Week, Older, or All), read
	 * in userTimeZone, so the same period can select different rows in different zones.
	 */
	List<Event> fetchAllTenantAndUserLevelEventsDates(String userTimeZone,
			String filterBy, int firstResult, int maxResults,
			Map<String, Object> filterMap, String q);

	/**
	 * The date arrives as a String and, like the Dates forms, is read with userTimeZone; this form
	 * also takes orderBy and ascending, which the Dates forms lack.
	 */
	List<Event> fetchAllTenantAndUserLevelEventsForGivenDate(String userTimeZone,
			String date, int firstResult, int maxResults,
			Map<String, Object> filterMap, String q, String orderBy,
			boolean ascending);

	/**
	 * Paging arguments here are Integer rather than int, so callers may pass null; the int forms
	 * elsewhere in this interface cannot take null.
	 */
	List<Event> fetchAllEventsUnderTenant(Tenant tenant, Integer firstResult,
			Integer maxResults, Map<String, Object> filterMap, String q, String orderBy,
			boolean ascending);

	List<Event> fetchAllEventsDatesUnderTenant(String userTimeZone, Tenant tenant,
			String filterBy, Integer firstResult, Integer maxResults,
			Map<String, Object> filterMap, String q);

	/**
	 * This form takes only the tenant, whereas fetchAllEventsDatesUnderTenantAndUser also takes
	 * one User of that tenant.
	 */
	List<Event> fetchAllEventsDatesUnderTenantAndItsUsers(String userTimeZone,
			Tenant tenant, String filterBy, int firstResult, int maxResults,
			Map<String, Object> filterMap, String q);

	List<Event> fetchAllEventsDatesUnderTenantAndUser(String userTimeZone,
			Tenant tenant, User user, String filterBy, int firstResult,
			int maxResults, Map<String, Object> filterMap, String q);

	List<Event> fetchAllEventsForGivenDateUnderTenant(String userTimeZone, String date,
			Tenant tenant, int firstResult, int maxResults,
			Map<String, Object> filterMap, String q, String orderBy,
			boolean ascending);

	List<Event> fetchAllEventsForGivenDateUnderTenantAndItsUsers(String userTimeZone,
			String date, Tenant tenant, int firstResult, int maxResults,
			Map<String, Object> filterMap, String q, String orderBy,
			boolean ascending);

	List<Event> fetchAllEventsForGivenDateUnderTenantAndUser(String userTimeZone,
			String date, Tenant tenant, User user, int firstResult,
			int maxResults, Map<String, Object> filterMap, String q, String orderBy,
			boolean ascending);

	List<Event> fetchAllEventsUnderUser(User user, int firstResult,
			int maxResults, Map<String, Object> filterMap, String q, String orderBy,
			boolean ascending);

	List<Event> fetchAllEventsDatesUnderUser(String userTimeZone, User user,
			String filterBy, int firstResult, int maxResults,
			Map<String, Object> filterMap, String q);

	List<Event> fetchAllEventsForGivenDateUnderUser(String userTimeZone, String date,
			User user, int firstResult, int maxResults,
			Map<String, Object> filterMap, String q, String orderBy,
			boolean ascending);

    /**
     * Returns a single Event for one string parameter, whereas findBySourceEventId returns a List,
     * so its callers must handle zero or several matches.
     */
    public Event findByParam(String string);

	List<Event> findBySourceEventId(String eventId, String source);

	/**
	 * Each list method returns an EventWrapper instead of a List; pageSize is an Integer and may
	 * therefore be null.
	 */
	EventWrapper listEventsForTenantAndItsUsers(Tenant tenant,
			String startMarker, String marker, String startDate,
			String endDate, String source, String severity,
			String category, String scope,
			String q, Integer pageSize);

	EventWrapper listEventsForTenantAndUser(Tenant tenant, User user,
			String startMarker, String marker, String startDate,
			String endDate, String source, String severity,
			String category, String scope,
			String q, Integer pageSize);

	EventWrapper listEventsForTenant(Tenant tenant,
			String startMarker, String marker, String startDate,
			String endDate, String source, String severity,
			String category, String scope,
			String q, Integer pageSize);

	EventWrapper listEventsForUser(User user, String startMarker,
			String marker, String startDate, String endDate,
			String source, String severity, String category,
			String scope, String q, Integer pageSize);

	/**
	 * The only list method that takes neither a tenant nor a user, so its scope is not narrowed by
	 * owner.
	 */
	EventWrapper listAllEvents(String startMarker, String marker, String startDate,
			String endDate, String source, String severity,
			String category, String scope, String q, Integer pageSize);
}
