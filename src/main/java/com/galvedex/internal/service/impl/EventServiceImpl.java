/*
 * Stores events through EventDAO and lists them for users, tenants and all tenants, turning the
 * callers' period names, date strings, category bit masks and page numbers into DAO queries and
 * paging. The show methods resolve a time zone, turn a period or date range into a half-open
 * [from, to) pair of Dates and build a query in findEvents keyed on the account holder's class and
 * id. The list methods instead hand the DAO a date range as strings in its own format, plus a page
 * size that covers every page up to the one asked for, and then cut that page out here. Day
 * listings come from the DAO's date queries and are merged here across categories when more than
 * one is selected. Application events go straight to the Spring context.
 */
package com.galvedex.internal.service.impl;

import com.pelvaro.cpbm.api.model.EventWrapper;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.AuditLogEvent;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.EventDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records events (alerts and notices) for tenants and users, lists them by account holder, day and
 * period, and passes application events on to the context's listeners.
 */
@Service("eventService")
public class EventServiceImpl implements EventService {

    private static Logger logger = Logger.getLogger(EventServiceImpl.class);

    /** The form EventDAO's listings read their date range in. */
    private static final String DAO_DATE_FORMAT = "yyyy-MM-dd-HH:mm:ss";

    /**
     * The day pattern used for day keys when merging categories and for plain-day values in
     * parseDate, where its length of 10 decides whether a value is read as a day or as a full
     * timestamp.
     */
    private static final String DAY_FORMAT = "yyyy-MM-dd";

    /** Events on a page of a listing. */
    private static final int PAGE_SIZE = 20;

    /** Event properties a listing may be sorted by. */
    private static final List<String> SORTABLE_PROPERTIES = Arrays.asList("id", "generatedAt", "message", "source",
            "scope", "category", "severity");

    /** Whose events a lookup covers. */
    private static enum Level {
        /**
         * USER covers the user's own events, TENANT_AND_USER adds the events of the user's tenant,
         * and TENANT_AND_ITS_USERS covers the tenant and every user whose tenant it is, found by a
         * subquery.
         */
        USER, TENANT_AND_USER, TENANT_AND_ITS_USERS
    }

    /**
     * Every read and write of events goes through this DAO.
     */
    @Autowired
    private EventDAO eventDAO;

    /**
     * Supplies the current actor for listMyEvents.
     */
    @Autowired
    private ActorService actorService;

    /**
     * Read only for the portal's default time zone in resolveZone.
     */
    @Autowired
    private Configuration config;

    /**
     * The publisher that publishLoginEvent and publishEvent hand their events to.
     */
    @Autowired
    private ApplicationContext context;

    /**
     * A null dateTimeInput counts as false, so the given eventTime is then replaced by the current
     * time in the overload below.
     */
    @Override
    @Transactional
    public void createEvent(Date eventTime, AccountHolder account, String description, String serviceInstanceId,
            Event.Source auditSource, Event.Scope auditTrailScope, Event.Category auditCategory,
            Event.Severity auditPriority, Boolean dateTimeInput) {
        // Every caller hands the message's arguments in the fourth place.
        Event event = new Event(eventTime, description, serviceInstanceId, account, auditSource, auditTrailScope,
                auditCategory, auditPriority, Boolean.TRUE.equals(dateTimeInput));
        createEvent(event, false);
    }

    @Override
    @Transactional
    public Event createEvent(Event event, boolean zone) {
        // The event keeps its own generatedAt only when it is flagged as a date-time input and has
        // a time; otherwise it is stamped with now, so a caller's eventTime is kept only with that
        // flag.
        if (!event.isDateTimeInput() || event.getGeneratedAt() == null) {
            event.setGeneratedAt(new Date());
        }
        logger.debug("Creating event " + event.getMessage() + " zone=" + zone);
        return eventDAO.save(event);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Event> getEvents(AccountHolder account, int start, int stop) {
        // start is inclusive and stop exclusive: start 20 and stop 40 ask for 20 events from
        // offset 20, newest first. A stop at or below start gives a max of 0, and a negative start
        // is clamped to 0.
        int max = stop > start ? stop - start : 0;
        SearchParams params = new SearchParams("generatedAt", SearchParams.Order.DESC, Math.max(start, 0), max);
        Map<String, Object> conditions = new HashMap<String, Object>();
        // Only events whose holder is exactly this account match; neither the tenant's users nor
        // the user's tenant are added.
        conditions.put("accountHolder", account);
        return eventDAO.findByCriteria(params, conditions);
    }

    @Override
    @Deprecated
    @Transactional(readOnly = true)
    public List<Event> showEvents(User user, int filterMask, int offset) throws Exception {
        // No period, zone, date range or actor, and the scope is not narrowed to the user's own
        // events.
        return showEvents(user, null, filterMask, offset, null, null, null, null, null, false);
    }

    @Override
    @Deprecated
    @Transactional(readOnly = true)
    public List<Event> showEventDates(User user, String dataStr, int filterMask, int offset) throws Exception {
        return showEventDates(user, dataStr, filterMask, offset, null, null, null, null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Event> showEventDates(User user, String dateStr, int filterMask, int offset, String zoneName,
            String isRequestSameZone, String eventGroupOpcode, String eventItemOpcode) throws Exception {
        TimeZone zone = resolveZone(user, zoneName, isRequestSameZone);
        // null means every category; a set means those only.
        Set<Event.Category> categories = categoriesOf(filterMask);
        if (StringUtils.isNotBlank(eventGroupOpcode)) {
            // The group opcode narrows the listing to one category by its enum name; an unknown
            // name makes valueOf throw IllegalArgumentException. With a mask that selects ordinals
            // 0 and 1 and a group of ordinal 2, nothing can match, so the list is empty.
            Event.Category group = Event.Category.valueOf(eventGroupOpcode.trim().toUpperCase());
            if (categories != null && !categories.contains(group)) {
                return new ArrayList<Event>();
            }
            categories = EnumSet.of(group);
        }
        Map<String, Object> filters = new LinkedHashMap<String, Object>();
        if (StringUtils.isNotBlank(eventItemOpcode)) {
            // The severity is passed to the DAO as the enum's name; an unknown opcode throws
            // IllegalArgumentException.
            filters.put("severity", Event.Severity.valueOf(eventItemOpcode.trim().toUpperCase()).name());
        }
        // A positive offset is a 1-based page number with the default page size of SearchParams;
        // an offset of 0 or less asks for page 1 with a page size of 0, which page() below treats
        // as no limit.
        int perPage = offset > 0 ? new SearchParams().getMaxResults() : 0;
        int page = offset > 0 ? offset : 1;

        // With no category filter or a single one, the DAO can filter and page by itself.
        if (categories == null || categories.size() == 1) {
            if (categories != null) {
                filters.put("category", categories.iterator().next().name());
            }
            return fetchEventDates(user, dateStr, page, perPage, filters, zone);
        }
        // A mask whose set bits match no category ordinal yields an empty set, which matches
        // nothing.
        if (categories.isEmpty()) {
            return new ArrayList<Event>();
        }
        // The DAO filters on one category at a time: the days of each are merged, one per day.
        final SimpleDateFormat dayFormat = new SimpleDateFormat(DAY_FORMAT);
        // Day keys must be counted in the request's zone, or an event near midnight would be keyed
        // to a different day than the one the DAO reported.
        dayFormat.setTimeZone(zone);
        Map<String, Event> days = new HashMap<String, Event>();
        for (Event.Category category : categories) {
            Map<String, Object> categoryFilters = new LinkedHashMap<String, Object>(filters);
            categoryFilters.put("category", category.name());
            // Each category is fetched unpaged (page 1, page size 0) so that paging is done once,
            // on the merged list.
            for (Event day : fetchEventDates(user, dateStr, 1, 0, categoryFilters, zone)) {
                String key = dayFormat.format(day.getGeneratedAt());
                Event known = days.get(key);
                // When two categories report the same day, the later time is kept: 09:00 from one
                // and 14:30 from another leave 14:30, so each day still carries its latest event
                // time.
                if (known == null || known.getGeneratedAt().before(day.getGeneratedAt())) {
                    days.put(key, day);
                }
            }
        }
        List<Event> merged = new ArrayList<Event>(days.values());
        // Newest day first, the same order as a single-category listing.
        Collections.sort(merged, new Comparator<Event>() {

            @Override
            public int compare(Event o1, Event o2) {
                return o2.getGeneratedAt().compareTo(o1.getGeneratedAt());
            }
        });
        return page(merged, page, perPage);
    }

    @Override
    @Deprecated
    @Transactional(readOnly = true)
    public List<Event> showEventsByDate(User user, String date, int numEvents, int category) throws Exception {
        TimeZone zone = resolveZone(user, null, null);
        // The date is a period name or a single day, read in the user's zone or the portal's.
        Date[] range = periodRange(date, zone);
        // A non-positive numEvents gives a max of 0; the tenant's events are included when the
        // user has a tenant.
        return findEvents(levelOf(user, false), user.getTenant(), user, range[0], range[1], categoriesOf(category),
                null, false, 0, numEvents > 0 ? numEvents : 0);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Event> showEvents(User user, String receivedfrom, int filterMask, int offset, String zoneName,
            String isRequestInSameZone, String fromdate, String todate, String actor, boolean isDelegateActor) {
        logger.debug("Showing events of " + user.getUsername() + " for " + actor);
        TimeZone zone = resolveZone(user, zoneName, isRequestInSameZone);
        // The period and the explicit dates both narrow the range: with This Week and a fromdate
        // on the week's Wednesday, the range starts on that Wednesday.
        Date[] range = intersect(periodRange(receivedfrom, zone), parseRange(fromdate, todate, zone));
        int perPage = offset > 0 ? new SearchParams().getMaxResults() : 0;
        // offset is a 1-based page number: offset 3 starts at 2 × perPage; offset 0 or less starts
        // at 0 with a max of 0.
        int start = offset > 0 ? (offset - 1) * perPage : 0;
        // A delegate actor sees only the user's own events.
        return findEvents(levelOf(user, isDelegateActor), user.getTenant(), user, range[0], range[1],
                categoriesOf(filterMask), null, false, start, perPage);
    }

    @Override
    @Transactional
    public Event save(Event event) {
        return eventDAO.merge(event);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Event> queryEvent(String sql, Map<String, Object> params, SearchParams searchParams) {
        return eventDAO.findByQuery(sql, params, searchParams);
    }

    @Override
    @Transactional(readOnly = true)
    public Event locateEventById(String id) {
        return eventDAO.find(id);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Event> locateEventBySourceEventId(String refrenceId, String serviceName) {
        return eventDAO.findBySourceEventId(refrenceId, serviceName);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Event> showEventsForTenantAndItsUsers(Tenant tenant, String fromDate, String toDate, int offset,
            int resultsPerPage, String sortBy, String sortOrder, String zoneName, String isRequestInSameZone,
            String filterBy, boolean searchByTimePeriod) throws IllegalArgumentException {
        // There is no user here, so the zone comes from zoneName or the portal's default.
        TimeZone zone = resolveZone(null, zoneName, isRequestInSameZone);
        Date[] range;
        if (searchByTimePeriod) {
            range = parseRange(fromDate, toDate, zone);
            // A time-period search reads explicit dates and rejects a range whose start lies after
            // its end; when either bound is missing there is nothing to compare.
            if (range[0] != null && range[1] != null && range[0].after(range[1])) {
                throw new IllegalArgumentException("fromDate " + fromDate + " is after toDate " + toDate);
            }
        } else {
            // Otherwise filterBy names a period such as Today or Last Week.
            range = periodRange(filterBy, zone);
        }
        int max = resultsPerPage > 0 ? resultsPerPage : 0;
        // With 10 results per page, offset 3 starts at 20; without a page size, start stays 0 and
        // max is 0.
        int start = offset > 0 && max > 0 ? (offset - 1) * max : 0;
        // sortBy is checked in findEvents; only "asc" in any case sorts ascending, and any other
        // order, including null, sorts descending.
        return findEvents(Level.TENANT_AND_ITS_USERS, tenant, null, range[0], range[1], null, sortBy,
                "asc".equalsIgnoreCase(sortOrder), start, max);
    }

    @Override
    @Transactional(readOnly = true)
    public Long getEventsCount(User user, String fromDate) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Counts only the user's own events, holder class 4 with the user's id, whether or not the
        // user has a tenant.
        StringBuilder query = new StringBuilder(
                "SELECT count(*) FROM Event event WHERE event.accountHolder.class=4 AND event.accountHolder.id=:userId");
        params.put("userId", user.getId());
        // fromDate is read in the user's zone; a blank value leaves the count without a lower
        // bound.
        Date from = parseDate(fromDate, resolveZone(user, null, null), false);
        if (from != null) {
            query.append(" AND event.generatedAt >= :fromDate");
            params.put("fromDate", from);
        }
        return eventDAO.findCountByQuery(query.toString(), params);
    }

    @Override
    @Transactional(readOnly = true)
    public Event locateEventByParam(String paramName) {
        return eventDAO.findByParam(paramName);
    }

    @Override
    public void publishLoginEvent(AuditLogEvent authorizationEvent) {
        // Handed to the Spring context, which passes it to the ApplicationListeners registered for
        // its type.
        context.publishEvent(authorizationEvent);
    }

    @Override
    public void publishEvent(ApplicationEvent contextEvent) {
        context.publishEvent(contextEvent);
    }

    @Override
    @Transactional(readOnly = true)
    public EventWrapper listEventsForTenantAndItsUsers(Tenant tenant, String inherit, String scope,
            String dateFormat, String toDate, String fromDate, String identifier, String type, String severity,
            String filter, Integer pageNo) {
        // Both bounds are DAO-format strings, or both null when neither date is given.
        String[] range = toDaoRange(dateFormat, fromDate, toDate);
        if (inherits(inherit)) {
            // The DAO lists pageSize(pageNo) events from the first one, and page() then keeps the
            // asked page's 20.
            return page(eventDAO.listEventsForTenantAndItsUsers(tenant, null, null, range[0], range[1], identifier,
                    severity, type, scope, filter, pageSize(pageNo)), pageNo);
        }
        return page(eventDAO.listEventsForTenant(tenant, null, null, range[0], range[1], identifier, severity, type,
                scope, filter, pageSize(pageNo)), pageNo);
    }

    @Override
    @Transactional(readOnly = true)
    public EventWrapper listEventsForUser(Tenant tenant, User user, String inherit, String scope,
            String dateFormat, String toDate, String fromDate, String identifier, String type, String severity,
            String filter, Integer pageNo) {
        String[] range = toDaoRange(dateFormat, fromDate, toDate);
        // Without a tenant there is nothing to inherit from, so only the user's own events are
        // listed.
        if (tenant != null && inherits(inherit)) {
            return page(eventDAO.listEventsForTenantAndUser(tenant, user, null, null, range[0], range[1], identifier,
                    severity, type, scope, filter, pageSize(pageNo)), pageNo);
        }
        return page(eventDAO.listEventsForUser(user, null, null, range[0], range[1], identifier, severity, type, scope,
                filter, pageSize(pageNo)), pageNo);
    }

    @Override
    @Transactional(readOnly = true)
    public EventWrapper listEventsForAllTenants(String dateString, String startDateString, String endDateString,
            String resourceEvent, String identifier, String type, String severity, String filter, Integer pageNo) {
        String[] range = toDaoRange(dateString, startDateString, endDateString);
        // resourceEvent is passed where the other listings pass scope.
        return page(eventDAO.listAllEvents(null, null, range[0], range[1], identifier, severity, type, resourceEvent,
                filter, pageSize(pageNo)), pageNo);
    }

    @Override
    @Transactional(readOnly = true)
    public EventWrapper listMyEvents(String inherit, String scope, String dateFormat, String toDate, String fromDate,
            String identifier, String type, String severity, String filter, Integer pageNo) {
        User actor = actorService.getActor();
        // The actor's own tenant and user; inherit decides whether the tenant's events are added.
        return listEventsForUser(actor.getTenant(), actor, inherit, scope, dateFormat, toDate, fromDate, identifier,
                type, severity, filter, pageNo);
    }

    /**
     * The holder's own events only when inherit is "false"; otherwise those of the tenant's users
     * or of the user's tenant as well.
     */
    private boolean inherits(String inherit) {
        // A null or blank inherit trims to something other than "false", so it inherits; only
        // "false" in any case, around any blanks, turns inheriting off.
        return !"false".equalsIgnoreCase(StringUtils.trim(inherit));
    }

    /**
     * The DAO's listings take a page size and start at the first event: they list up to the end of
     * the page, of which page() keeps the page's own. No page number asks for all.
     */
    private int pageSize(Integer pageNo) {
        // pageNo 3 asks the DAO for 60 events, of which page() keeps events 41 to 60.
        return pageNo != null && pageNo > 0 ? pageNo * PAGE_SIZE : 0;
    }

    private EventWrapper page(EventWrapper listing, Integer pageNo) {
        // A null or non-positive page number leaves the listing as the DAO returned it.
        if (pageNo != null && pageNo > 0) {
            listing.setEvents(page(listing.getEvents(), pageNo, PAGE_SIZE));
        }
        return listing;
    }

    /**
     * Reads the range in the caller's date format and hands it on in the DAO's form; with neither
     * bound given, no range. A missing start is the beginning of time, a missing end now.
     */
    private String[] toDaoRange(String dateFormat, String fromDate, String toDate) {
        if (StringUtils.isBlank(fromDate) && StringUtils.isBlank(toDate)) {
            return new String[] { null, null };
        }
        // A blank format means the caller writes dates in the DAO's own form.
        String pattern = StringUtils.isNotBlank(dateFormat) ? dateFormat : DAO_DATE_FORMAT;
        SimpleDateFormat callerFormat = new SimpleDateFormat(pattern);
        // Strict parsing rejects values such as a month of 13 instead of rolling them into the
        // next year.
        callerFormat.setLenient(false);
        // Both formats use the JVM's default zone, so converting from the caller's form to the
        // DAO's keeps the same wall-clock time.
        SimpleDateFormat daoFormat = new SimpleDateFormat(DAO_DATE_FORMAT);
        try {
            // A missing start becomes the epoch, which lets the DAO always receive two bounds once
            // either is given.
            Date from = StringUtils.isNotBlank(fromDate) ? callerFormat.parse(fromDate) : new Date(0);
            Date to = new Date();
            if (StringUtils.isNotBlank(toDate)) {
                to = callerFormat.parse(toDate);
                // A format without the time of day covers the whole end day.
                if (!StringUtils.containsAny(pattern, "HhkK")) {
                    Calendar endOfDay = Calendar.getInstance();
                    endOfDay.setTime(to);
                    endOfDay.set(Calendar.HOUR_OF_DAY, 23);
                    endOfDay.set(Calendar.MINUTE, 59);
                    endOfDay.set(Calendar.SECOND, 59);
                    to = endOfDay.getTime();
                }
            }
            return new String[] { daoFormat.format(from), daoFormat.format(to) };
        } catch (ParseException e) {
            // Either bound failing to parse rejects the whole request, naming the pattern that was
            // expected.
            throw new IllegalArgumentException("Dates " + fromDate + " and " + toDate + " do not match " + pattern, e);
        }
    }

    /**
     * The zone a request's days are counted in: the portal's when the request is in the same
     * zone, else the given zone, the user's own or the portal's.
     */
    private TimeZone resolveZone(User user, String zoneName, String isRequestInSameZone) {
        String zoneId = null;
        // Only "true" in any case counts as the same zone; null or any other text lets the given
        // zone or the user's be used.
        if (!Boolean.parseBoolean(isRequestInSameZone)) {
            if (StringUtils.isNotBlank(zoneName)) {
                zoneId = zoneName;
            } else if (user != null && StringUtils.isNotBlank(user.getTimeZone())) {
                zoneId = user.getTimeZone();
            }
        }
        if (zoneId == null) {
            // The portal's default zone is the last resort before the JVM default.
            zoneId = config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_default_timezone);
        }
        // TimeZone.getTimeZone returns GMT for an id it does not know, so a misspelled zone name
        // falls back to GMT.
        return StringUtils.isNotBlank(zoneId) ? TimeZone.getTimeZone(zoneId) : TimeZone.getDefault();
    }

    private Level levelOf(User user, boolean ownEventsOnly) {
        // A user without a tenant is always read at USER level, whatever the flag says.
        return ownEventsOnly || user.getTenant() == null ? Level.USER : Level.TENANT_AND_USER;
    }

    /**
     * Bit n of the mask selects the category of ordinal n; 0 or every bit selects all (null).
     */
    private Set<Event.Category> categoriesOf(int mask) {
        // A mask of 0 or less means no category filter.
        if (mask <= 0) {
            return null;
        }
        Set<Event.Category> categories = EnumSet.noneOf(Event.Category.class);
        for (Event.Category category : Event.Category.values()) {
            // A mask of 5, binary 101, selects the categories of ordinals 0 and 2.
            if ((mask & (1 << category.ordinal())) != 0) {
                categories.add(category);
            }
        }
        // When every category is selected, null is returned so findEvents adds no IN clause.
        return categories.size() == Event.Category.values().length ? null : categories;
    }

    /**
     * The days on which the user or the user's tenant had events, newest first, each as an event
     * holding the latest time of that day.
     */
    private List<Event> fetchEventDates(User user, String period, int page, int perPage,
            Map<String, Object> filters, TimeZone zone) {
        // A user without a tenant gets the DAO's user-only day listing.
        if (user.getTenant() == null) {
            return eventDAO.fetchAllEventsDatesUnderUser(zone.getID(), user, period, page, perPage, filters, null);
        }
        return eventDAO.fetchAllEventsDatesUnderTenantAndUser(zone.getID(), user.getTenant(), user, period, page,
                perPage, filters, null);
    }

    /**
     * page is 1-based and perPage of 0 or less keeps the whole list; callers pass a page of 1 or
     * more.
     */
    private List<Event> page(List<Event> events, int page, int perPage) {
        if (perPage <= 0) {
            return events;
        }
        // The start is clamped to the list size: with 45 events and 20 per page, page 3 gives
        // events 41 to 45 and page 4 an empty list.
        int from = Math.min((page - 1) * perPage, events.size());
        // Copied into a new list so the result does not stay a view of the source list.
        return new ArrayList<Event>(events.subList(from, Math.min(from + perPage, events.size())));
    }

    /**
     * The range [from, to) a period names in the zone: Today, Yesterday, This Week, Last Week,
     * Older, or one day as yyyy-MM-dd; blank or All is open on both ends.
     */
    private Date[] periodRange(String period, TimeZone zone) {
        if (StringUtils.isBlank(period) || "All".equalsIgnoreCase(period.trim())) {
            return new Date[] { null, null };
        }
        // Midnight at the start of today in the request's zone.
        Calendar today = Calendar.getInstance(zone);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar thisWeek = (Calendar) today.clone();
        // Moves back to the week's Sunday, since Calendar.SUNDAY is 1: a Wednesday, DAY_OF_WEEK 4,
        // moves back 3 days.
        thisWeek.add(Calendar.DATE, Calendar.SUNDAY - thisWeek.get(Calendar.DAY_OF_WEEK));
        Calendar lastWeek = (Calendar) thisWeek.clone();
        // Last week starts on the Sunday before this week's.
        lastWeek.add(Calendar.DAY_OF_YEAR, -7);
        String name = period.trim();
        if ("Today".equalsIgnoreCase(name)) {
            // Today's range is open at its end so that it covers events up to now.
            return new Date[] { today.getTime(), null };
        } else if ("Yesterday".equalsIgnoreCase(name)) {
            Calendar yesterday = (Calendar) today.clone();
            yesterday.add(Calendar.DATE, -1);
            return new Date[] { yesterday.getTime(), today.getTime() };
        } else if ("This Week".equalsIgnoreCase(name)) {
            return new Date[] { thisWeek.getTime(), null };
        } else if ("Last Week".equalsIgnoreCase(name)) {
            return new Date[] { lastWeek.getTime(), thisWeek.getTime() };
        } else if ("Older".equalsIgnoreCase(name)) {
            return new Date[] { null, lastWeek.getTime() };
        }
        // Any other text is read as a date; text that is not a plain day or a full timestamp
        // throws IllegalArgumentException.
        Date day = parseDate(name, zone, false);
        Calendar next = Calendar.getInstance(zone);
        next.setTime(day);
        // Adds a calendar day in the zone, so a day with a daylight-saving change still ends at
        // the next midnight.
        next.add(Calendar.DATE, 1);
        return new Date[] { day, next.getTime() };
    }

    /**
     * The range [from, to) between two dates in the zone; a date without time of day ends with
     * that whole day.
     */
    private Date[] parseRange(String fromDate, String toDate, TimeZone zone) {
        // Only the end bound is widened, so a plain day given as toDate includes that whole day.
        return new Date[] { parseDate(fromDate, zone, false), parseDate(toDate, zone, true) };
    }

    /**
     * Reads yyyy-MM-dd-HH:mm:ss or yyyy-MM-dd in the zone; null for a blank value. As an end bound
     * a plain day is taken up to its end.
     */
    private Date parseDate(String value, TimeZone zone, boolean endBound) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String text = value.trim();
        // A value of up to 10 characters is read as a plain day; anything longer must be a full
        // timestamp.
        boolean dayOnly = text.length() <= DAY_FORMAT.length();
        SimpleDateFormat format = new SimpleDateFormat(dayOnly ? DAY_FORMAT : DAO_DATE_FORMAT);
        // Strict parsing and the request's zone, so a day means midnight in that zone.
        format.setLenient(false);
        format.setTimeZone(zone);
        try {
            Date date = format.parse(text);
            if (endBound) {
                Calendar end = Calendar.getInstance(zone);
                end.setTime(date);
                if (dayOnly) {
                    // A plain-day end bound moves to the next midnight, which the exclusive end
                    // then leaves out.
                    end.add(Calendar.DATE, 1);
                } else {
                    // A timestamp end bound moves one second on, so the exclusive end still
                    // includes the given second.
                    end.add(Calendar.SECOND, 1);
                }
                date = end.getTime();
            }
            return date;
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid value or format for date: " + value, e);
        }
    }

    /**
     * The later of the two starts and the earlier of the two ends, with null meaning open; when
     * the result's start lies after its end, the query matches nothing.
     */
    private Date[] intersect(Date[] first, Date[] second) {
        Date from = first[0];
        if (second[0] != null && (from == null || second[0].after(from))) {
            from = second[0];
        }
        Date to = first[1];
        if (second[1] != null && (to == null || second[1].before(to))) {
            to = second[1];
        }
        return new Date[] { from, to };
    }

    /**
     * Events of the level's account holders within [from, to), of the given categories, sorted by an Event property (newest first by default) and paged by start and max
     * (0 for no limit).
     */
    private List<Event> findEvents(Level level, Tenant tenant, User user, Date from, Date to,
            Set<Event.Category> categories, String sortBy, boolean ascending, int start, int max) {
        // An empty category set matches nothing, so no query is run.
        if (categories != null && categories.isEmpty()) {
            return new ArrayList<Event>();
        }
        Map<String, Object> params = new HashMap<String, Object>();
        // The always-true condition lets each following filter be appended with AND.
        StringBuilder query = new StringBuilder("FROM Event event WHERE event.id IS NOT NULL");
        switch (level) {
        case USER:
            // Holder class 4 is paired with the user's id.
            query.append(" AND (event.accountHolder.class=4 AND event.accountHolder.id=:userId)");
            params.put("userId", user.getId());
            break;
        case TENANT_AND_USER:
            // Holder class 1 with the tenant's id, or class 4 with the user's id; both tenant and
            // user must be non-null.
            query.append(" AND ((event.accountHolder.class=1 AND event.accountHolder.id=:tenantId)"
                    + " OR (event.accountHolder.class=4 AND event.accountHolder.id=:userId))");
            params.put("tenantId", tenant.getId());
            params.put("userId", user.getId());
            break;
        case TENANT_AND_ITS_USERS:
        // Only this level may run without a user.
        default:
            query.append(" AND ((event.accountHolder.class=1 AND event.accountHolder.id=:tenantId)"
                    + " OR (event.accountHolder.class=4 AND event.accountHolder.id IN"
                    + " (SELECT usr.id FROM User usr WHERE usr.tenant.id=:tenantId)))");
            params.put("tenantId", tenant.getId());
            break;
        }
        if (from != null) {
            query.append(" AND event.generatedAt >= :fromDate");
            params.put("fromDate", from);
        }
        if (to != null) {
            // The end is exclusive, matching the [from, to) ranges built above.
            query.append(" AND event.generatedAt < :toDate");
            params.put("toDate", to);
        }
        if (categories != null) {
            query.append(" AND event.category IN (:categories)");
            // The set is copied into a list for the IN parameter.
            params.put("categories", new ArrayList<Event.Category>(categories));
        }
        String property = StringUtils.isNotBlank(sortBy) ? sortBy.trim() : "generatedAt";
        // Only the listed property names are accepted; any other sortBy throws before a query is
        // run.
        if (!SORTABLE_PROPERTIES.contains(property)) {
            throw new IllegalArgumentException("events cannot be sorted by " + sortBy);
        }
        // The property is prefixed with the query's alias, for example event.generatedAt.
        SearchParams searchParams = new SearchParams("event." + property,
                ascending ? SearchParams.Order.ASC : SearchParams.Order.DESC,
                Math.max(start, 0), max);
        return eventDAO.findByQuery(query.toString(), params, searchParams);
    }
}
