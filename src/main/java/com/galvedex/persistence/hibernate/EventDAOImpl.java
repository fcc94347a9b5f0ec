package com.galvedex.persistence.hibernate;

import com.pelvaro.cpbm.api.model.EventWrapper;
import com.galvedex.model.AccountHolder;
import com.galvedex.model.Event;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.persistence.EventDAO;
import com.galvedex.persistence.UserDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.ConfigurationService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * DAO class for alerts.
 */
@Repository("eventDAO")
public class EventDAOImpl extends GenericHibernateDAO<Event> implements EventDAO {

    @Autowired
    private ConfigurationService configService;
    
    /**
     * Scope of an event query. UNDERTENANTANDITSUSERS also covers every user of the tenant, while
     * UNDERTENANTANDUSER covers the tenant plus one given user.
     */
    private static enum FetchEventLevel {
        UNDERTENANT("under_tenant"),
        UNDERUSER("under_user"),
        UNDERTENANTANDUSER("under_tenant_and_user"),
        UNDERTENANTANDITSUSERS("under_tenant_and_its_users"),
        UNDERALLTENANTANDUSERS("under_all_tenant_and_users");
        
        private String description;
        private FetchEventLevel(String description) {
            this.description = description;
        }
        
        public String getDescription() {
            return description;
        }
        
        public String getName() {
            return name();
        }
       
      };

    static Logger logger = Logger.getLogger(EventDAOImpl.class);

    @Autowired
    private DataSource dataSource;

    @Autowired
    private UserDAO userDAO;

    /**
     * Fetch all events dates under tenant.
     *
     * @param userTimeZone the user time zone
     * @param tenant the tenant
     * @param filterBy the filter by
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllEventsDatesUnderTenant(String userTimeZone, Tenant tenant,
                                                      String filterBy, Integer page, Integer perPage,
                                                      Map<String, Object> queryParameters, String q) {
        return fetchAllEventsDates(userTimeZone, tenant, null, filterBy, page, perPage, queryParameters, q,
                                   FetchEventLevel.UNDERTENANT);
    }

    /**
     * Fetch all events dates under tenant and its users.
     *
     * @param userTimeZone the user time zone
     * @param tenant the tenant
     * @param filterBy the filter by
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllEventsDatesUnderTenantAndItsUsers(String userTimeZone, Tenant tenant,
                                                                 String filterBy, int page, int perPage,
                                                                 Map<String, Object> queryParameters, String q) {
        return fetchAllEventsDates(userTimeZone, tenant, null, filterBy, page, perPage, queryParameters, q,
                                   FetchEventLevel.UNDERTENANTANDITSUSERS);
    }

    /**
     * Fetch all events dates under tenant and user.
     *
     * @param userTimeZone the user time zone
     * @param tenant the tenant
     * @param user the user
     * @param filterBy the filter by
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllEventsDatesUnderTenantAndUser(String userTimeZone, Tenant tenant, User user,
                                                             String filterBy, int page, int perPage,
                                                             Map<String, Object> queryParameters, String q) {
        return fetchAllEventsDates(userTimeZone, tenant, user, filterBy, page, perPage, queryParameters, q,
                                   FetchEventLevel.UNDERTENANTANDUSER);
    }

    /**
     * Fetch all events dates under user.
     *
     * @param userTimeZone the user time zone
     * @param user the user
     * @param filterBy the filter by
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllEventsDatesUnderUser(String userTimeZone, User user, String filterBy, int page,
                                                    int perPage, Map<String, Object> queryParameters, String q) {
        return fetchAllEventsDates(userTimeZone, null, user, filterBy, page, perPage, queryParameters, q,
                                   FetchEventLevel.UNDERUSER);
    }

    /**
     * Fetch all tenant and user level events dates.
     *
     * @param userTimeZone the user time zone
     * @param filterBy the filter by
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllTenantAndUserLevelEventsDates(String userTimeZone, String filterBy, int page,
                                                             int perPage, Map<String, Object> queryParameters,
                                                             String q) {
        return fetchAllEventsDates(userTimeZone, null, null, filterBy, page, perPage, queryParameters, q,
                                   FetchEventLevel.UNDERALLTENANTANDUSERS);
    }

    /**
     * Fetch all events dates.
     *
     * @param userTimeZone the user time zone
     * @param tenant the tenant
     * @param user the user
     * @param filterBy the filter by
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @param fetchEventLevel the fetch event level
     * @return the list of events
     */
    private List<Event> fetchAllEventsDates(String userTimeZone, Tenant tenant, User user, String filterBy,
                                            int page, int perPage, Map<String, Object> queryParameters,
                                            String q, FetchEventLevel fetchEventLevel) {
        SearchParams params = null;
        // These params are built but not used by the JDBC query. Paging is done by the LIMIT
        // below.
        if (perPage > 0) {
            params = new SearchParams();
            params.setStart((page - 1) * perPage);
            params.setMaxResults(perPage);
        }

        if (filterBy == null || filterBy.equals("")) {
            filterBy = "All";
        }

        // fetch portal time zone
        String portalTimeZone =
            configService.locateConfigurationByName("com.pelvaro.cpbm.portal.settings.default.timezone")
                .getValue();

        // The difference is computed even when no date filter applies, because the SELECT and
        // GROUP BY always convert to the user's local day.
        String timeZoneDiff = DifferenceBetweenTwoTimezones(userTimeZone, portalTimeZone);
        // Day boundaries are computed with the JVM's default zone and calendar, while stored times
        // are shifted from UTC by timeZoneDiff.
        Calendar currentDate = Calendar.getInstance();
        currentDate.setFirstDayOfWeek(Calendar.SUNDAY);
        String additional_where_clause = "";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        if (filterBy.equals("Today")) {
            additional_where_clause =
                " AND (DATE(CONVERT_TZ(generated_at, '+00:00', '" + timeZoneDiff + "'))='" +
                df.format(currentDate.getTime()) + "' " + ")";
        } else if (filterBy.equals("Yesterday")) {
            currentDate.add(Calendar.DATE, -1);
            currentDate.set(Calendar.HOUR_OF_DAY, 00);
            currentDate.set(Calendar.MINUTE, 00);
            currentDate.set(Calendar.SECOND, 00);
            additional_where_clause =
                " AND (DATE(CONVERT_TZ(generated_at, '+00:00', '" + timeZoneDiff + "'))='" +
                df.format(currentDate.getTime()) + "' " + ")";
        } else if (filterBy.equals("This Week")) {
            // Day 1 is Calendar.SUNDAY. The Sunday picked lies within the current week, taken as
            // starting on Sunday.
            currentDate.set(Calendar.DAY_OF_WEEK, 1);
            currentDate.set(Calendar.HOUR_OF_DAY, 00);
            currentDate.set(Calendar.MINUTE, 00);
            currentDate.set(Calendar.SECOND, 00);
            additional_where_clause =
                " AND (DATE(CONVERT_TZ(generated_at, '+00:00', '" + timeZoneDiff + "')) >= '" +
                df.format(currentDate.getTime()) + "' " + ")";
        } else if (filterBy.equals("Last Week")) {
            currentDate.set(Calendar.DAY_OF_WEEK, 1);
            currentDate.set(Calendar.HOUR_OF_DAY, 00);
            currentDate.set(Calendar.MINUTE, 00);
            currentDate.set(Calendar.SECOND, 00);
            Calendar lastWeekSunday = Calendar.getInstance();
            lastWeekSunday.setFirstDayOfWeek(Calendar.SUNDAY);
            lastWeekSunday.set(Calendar.DAY_OF_WEEK, 1);
            lastWeekSunday.set(Calendar.HOUR_OF_DAY, 00);
            lastWeekSunday.set(Calendar.MINUTE, 00);
            lastWeekSunday.set(Calendar.SECOND, 00);
            // Going back seven days from this week's Sunday gives last week's Sunday. "Last Week"
            // is the half-open range [last Sunday, this Sunday).
            lastWeekSunday.add(Calendar.DAY_OF_YEAR, -7);
            additional_where_clause =
                " AND (DATE(CONVERT_TZ(generated_at, '+00:00', '" + timeZoneDiff + "')) >= '" +
                df.format(lastWeekSunday.getTime()) + "' " +
                " AND DATE(CONVERT_TZ(generated_at, '+00:00', '" + timeZoneDiff + "')) < '" +
                df.format(currentDate.getTime()) + "' " + ")";
        } else if (filterBy.equals("Older")) {
            // "Older" starts where "Last Week" ends, so the two filters never overlap.
            Calendar lastWeekSunday = Calendar.getInstance();
            lastWeekSunday.setFirstDayOfWeek(Calendar.SUNDAY);
            lastWeekSunday.set(Calendar.DAY_OF_WEEK, 1);
            lastWeekSunday.set(Calendar.HOUR_OF_DAY, 00);
            lastWeekSunday.set(Calendar.MINUTE, 00);
            lastWeekSunday.set(Calendar.SECOND, 00);
            lastWeekSunday.add(Calendar.DAY_OF_YEAR, -7);
            additional_where_clause =
                " AND (DATE(CONVERT_TZ(generated_at, '+00:00', '" + timeZoneDiff + "')) < '" +
                df.format(lastWeekSunday.getTime()) + "' " + ")";
        }
        // values are bound as statement parameters
        List<Object> sqlParameters = new ArrayList<Object>();
        // Keys become column names in raw SQL, so each must pass checkPropertyPath. Values are
        // bound as strings in map iteration order, which matches the order of the "?"
        // placeholders.
        if (queryParameters != null && queryParameters.size() > 0) {
            for (String parameter : queryParameters.keySet()) {
                additional_where_clause += " AND " + checkPropertyPath(parameter) + " = ?";
                sqlParameters.add(String.valueOf(queryParameters.get(parameter)));
            }
        }

        if (StringUtils.isNotBlank(q)) {
            additional_where_clause += (" AND " + "message LIKE ? ");
            // The text is wrapped in '%' but not escaped, so '%' or '_' inside q still act as
            // wildcards.
            sqlParameters.add("%" + q + "%");
        }

        // For example, page 3 with perPage 20 gives offset 40 and "LIMIT 40,20". Page numbers
        // start at 1. Page 0 would give a negative offset.
        int offset = (page - 1) * perPage;
        List<Event> eventList = new ArrayList<Event>();
        Connection connectionCloud = null;
        ResultSet queryResult = null;
        PreparedStatement stCloud = null;

        try {
            connectionCloud = dataSource.getConnection();
            String query =
                "SELECT MAX(generated_at)" + ", DATE(CONVERT_TZ(generated_at, " + "'+00:00', '" + timeZoneDiff +
                    "')) AS generated_at_local " + "FROM events ";
            // target_type 1 pairs with tenant ids and 4 with user ids. The same codes appear as
            // accountHolder.class in the HQL methods.
            if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANT)) {
                query += "WHERE  (target_type=1 AND target_id='" + tenant.getId() + "') ";
            } else if (fetchEventLevel.equals(FetchEventLevel.UNDERUSER)) {
                query += "WHERE  (target_type=4 AND target_id='" + user.getId() + "') ";
            } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDUSER)) {
                query +=
                    "WHERE  ((target_type=1 AND target_id='" + tenant.getId() + "') " + "OR " +
                        "(target_type=4 AND target_id='" + user.getId() + "') " + ") ";
            } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDITSUSERS)) {
                query +=
                    "WHERE  ((target_type=1 AND target_id='" + tenant.getId() + "') " + "OR " +
                        "(target_type=4 AND target_id IN (SELECT id from users where tenant_id='" +
                        tenant.getId() + "' AND username != 'portal'))" + ") ";
            } else if (fetchEventLevel.equals(FetchEventLevel.UNDERALLTENANTANDUSERS)) {
                query += "WHERE  (target_type=1 or target_type=4) ";
            }
            query += additional_where_clause + " " + " group by " + "generated_at_local" + " ORDER BY " +
                "generated_at_local" + " DESC";

            // perPage 0 means no limit, so all days are returned.
            if (perPage != 0) {
                query += " LIMIT " + offset + "," + perPage + ";";
            }
            stCloud = connectionCloud.prepareStatement(query);
            for (int i = 0; i < sqlParameters.size(); i++) {
                stCloud.setObject(i + 1, sqlParameters.get(i));
            }
            queryResult = stCloud.executeQuery();
            Event eventObj = null;
            while (queryResult.next()) {
                // Only column 1 is read. The local-day column exists for grouping and ordering.
                Date generatedAt = (Date) queryResult.getObject(1);
                eventObj = new Event();
                eventObj.setGeneratedAt(generatedAt);
                eventList.add(eventObj);
            }
        } catch (SQLException e) {
            logger.error("Error found ... ", e);
        } finally {
            // Resources close in reverse order of opening. A failure while closing is only logged
            // at debug level.
            try {
                if (queryResult != null) {
                    queryResult.close();
                }
                if (stCloud != null) {
                    stCloud.close();
                }
                if (connectionCloud != null) {
                    connectionCloud.close();
                }
            } catch (SQLException ex) {
                logger.debug("Error while closing the resources", ex);
            }
        }
        return eventList;
    }

    /**
     * Fetch all events for given date under tenant.
     *
     * @param userTimeZone the user time zone
     * @param date the date
     * @param tenant the tenant
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @param orderBy the order by
     * @param ascending the ascending
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllEventsForGivenDateUnderTenant(String userTimeZone, String date, Tenant tenant,
                                                             int page, int perPage,
                                                             Map<String, Object> queryParameters, String q,
                                                             String orderBy, boolean ascending) {
        return fetchAllEvents(userTimeZone, date, tenant, null, page, perPage, queryParameters, q, orderBy,
                              ascending, FetchEventLevel.UNDERTENANT);
    }

    /**
     * Fetch all events for given date under tenant and its users.
     *
     * @param userTimeZone the user time zone
     * @param date the date
     * @param tenant the tenant
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @param orderBy the order by
     * @param ascending the ascending
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllEventsForGivenDateUnderTenantAndItsUsers(String userTimeZone, String date,
                                                                        Tenant tenant, int page, int perPage,
                                                                        Map<String, Object> queryParameters,
                                                                        String q, String orderBy,
                                                                        boolean ascending) {
        return fetchAllEvents(userTimeZone, date, tenant, null, page, perPage, queryParameters, q, orderBy,
                              ascending, FetchEventLevel.UNDERTENANTANDITSUSERS);
    }

    /**
     * Fetch all events for given date under tenant and user.
     *
     * @param userTimeZone the user time zone
     * @param date the date
     * @param tenant the tenant
     * @param user the user
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @param orderBy the order by
     * @param ascending the ascending
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllEventsForGivenDateUnderTenantAndUser(String userTimeZone, String date,
                                                                    Tenant tenant, User user, int page,
                                                                    int perPage,
                                                                    Map<String, Object> queryParameters,
                                                                    String q, String orderBy, boolean ascending) {
        return fetchAllEvents(userTimeZone, date, tenant, user, page, perPage, queryParameters, q, orderBy,
                              ascending, FetchEventLevel.UNDERTENANTANDUSER);
    }

    /**
     * Fetch all events for given date under user.
     *
     * @param userTimeZone the user time zone
     * @param date the date
     * @param user the user
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @param orderBy the order by
     * @param ascending the ascending
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllEventsForGivenDateUnderUser(String userTimeZone, String date, User user,
                                                           int page, int perPage,
                                                           Map<String, Object> queryParameters, String q,
                                                           String orderBy, boolean ascending) {
        return fetchAllEvents(userTimeZone, date, null, user, page, perPage, queryParameters, q, orderBy,
                              ascending, FetchEventLevel.UNDERUSER);
    }

    /**
     * Fetch all events under tenant.
     *
     * @param tenant the tenant
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @param orderBy the order by
     * @param ascending the ascending
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllEventsUnderTenant(Tenant tenant, Integer page, Integer perPage,
                                                 Map<String, Object> queryParameters, String q,
                                                 String orderBy, boolean ascending) {
        return fetchAllEvents(null, null, tenant, null, page, perPage, queryParameters, q, orderBy, ascending,
                              FetchEventLevel.UNDERTENANT);
    }

    /**
     * Fetch all events under user.
     *
     * @param user the user
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @param orderBy the order by
     * @param ascending the ascending
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllEventsUnderUser(User user, int page, int perPage,
                                               Map<String, Object> queryParameters, String q,
                                               String orderBy, boolean ascending) {
        return fetchAllEvents(null, null, null, user, page, perPage, queryParameters, q, orderBy, ascending,
                              FetchEventLevel.UNDERUSER);
    }

    /**
     * Fetch all tenant and user level events.
     *
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @param orderBy the order by
     * @param ascending the ascending
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllTenantAndUserLevelEvents(int page, int perPage,
                                                        Map<String, Object> queryParameters, String q,
                                                        String orderBy, boolean ascending) {
        return fetchAllEvents(null, null, null, null, page, perPage, queryParameters, q, orderBy, ascending,
                              FetchEventLevel.UNDERALLTENANTANDUSERS);
    }

    /**
     * Fetch all tenant and user level events for given date.
     *
     * @param userTimeZone the user time zone
     * @param date the date
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @param orderBy the order by
     * @param ascending the ascending
     * @return the list of events
     */
    @Override
    public List<Event> fetchAllTenantAndUserLevelEventsForGivenDate(String userTimeZone, String date,
                                                                    int page, int perPage,
                                                                    Map<String, Object> queryParameters,
                                                                    String q, String orderBy,
                                                                    boolean ascending) {
        return fetchAllEvents(userTimeZone, date, null, null, page, perPage, queryParameters, q, orderBy,
                              ascending, FetchEventLevel.UNDERALLTENANTANDUSERS);
    }

    /**
     * Fetch all events.
     *
     * @param userTimeZone the user time zone
     * @param date the date
     * @param tenant the tenant
     * @param user the user
     * @param page the page
     * @param perPage the per page
     * @param queryParameters the query parameters
     * @param q the query string
     * @param orderBy the order by
     * @param ascending the ascending
     * @param fetchEventLevel the fetch event level
     * @return the list of events
     */
    private List<Event> fetchAllEvents(String userTimeZone, String date, Tenant tenant, User user, int page,
                                       int perPage, Map<String, Object> queryParameters, String q,
                                       String orderBy, boolean ascending, FetchEventLevel fetchEventLevel) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SearchParams params = null;
        // perPage 0 or less leaves params null, so the query is not paged.
        if (perPage > 0) {
            params = new SearchParams(null, null);
            params.setStart((page - 1) * perPage);
            params.setMaxResults(perPage);
        }

        String timeZoneDiff = null;
        String portalTimeZone = null;
        Map<String, Object> parameters = new HashMap<String, Object>();

        // The config lookup is made only when a date filter will be applied.
        if (StringUtils.isNotBlank(date) && StringUtils.isNotBlank(userTimeZone)) {
            // fetch portal time zone
            portalTimeZone =
                configService.locateConfigurationByName("com.pelvaro.cpbm.portal.settings.default.timezone")
                    .getValue();
            timeZoneDiff = DifferenceBetweenTwoTimezones(userTimeZone, portalTimeZone);
        }

        StringBuffer queryBuffer = new StringBuffer();
        if (fetchEventLevel.equals(FetchEventLevel.UNDERUSER)) {
            queryBuffer = queryBuffer.append("FROM Event alert WHERE alert.accountHolder.class=4 AND alert.accountHolder.id=:userId");
            parameters.put("userId", user.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANT)) {
            queryBuffer = queryBuffer.append("FROM Event alert WHERE alert.accountHolder.class=1 AND alert.accountHolder.id=:tenantId");
            parameters.put("tenantId", tenant.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDUSER)) {
            queryBuffer =
                queryBuffer.append("FROM Event alert WHERE ((alert.accountHolder.class=1 AND alert.accountHolder.id=:tenantId) OR (alert.accountHolder.class=4 AND alert.accountHolder.id=:userId))");
            parameters.put("userId", user.getId());
            parameters.put("tenantId", tenant.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDITSUSERS)) {
            Map<String, Object> userParameters = new HashMap<String, Object>();
            userParameters.put("tenantId", tenant.getId());
            List<User> usersUnderTenant =
                userDAO.findByQuery("FROM User usr WHERE usr.tenant.id=:tenantId", userParameters, null);

            queryBuffer =
                queryBuffer.append("FROM Event alert WHERE ((alert.accountHolder.class=1 AND alert.accountHolder.id=:tenantId) OR (alert.accountHolder.class=4 AND alert.accountHolder IN (:usersUnderTenant)))");
            parameters.put("tenantId", tenant.getId());
            parameters.put("usersUnderTenant", usersUnderTenant);
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERALLTENANTANDUSERS)) {
            queryBuffer =
                queryBuffer.append("FROM Event alert WHERE ((alert.accountHolder.class=1) OR (alert.accountHolder.class=4))");
        }

        // timeZoneDiff is non-null exactly when the first condition holds, so the extra check does
        // not change the outcome.
        if (StringUtils.isNotBlank(date) && StringUtils.isNotBlank(userTimeZone) && timeZoneDiff != null) {
            queryBuffer =
                queryBuffer.append(" AND DATE(CONVERT_TZ(alert.generatedAt, '+00:00',:timeZoneDiff))=:date");
            parameters.put("timeZoneDiff", timeZoneDiff);
            try {
                // The date must be "yyyy-MM-dd". A bad value is turned into an
                // IllegalArgumentException instead of being ignored.
                parameters.put("date", sdf.parse(date));
            } catch (ParseException e) {
                throw new IllegalArgumentException("invalid value or format for date", e);
            }
        }

        if (queryParameters != null && queryParameters.size() > 0) {
            for (String parameter : queryParameters.keySet()) {
                // Each key is used both as a property path and as a parameter name. A dotted key
                // passes the check, but it cannot serve as a named parameter.
                checkPropertyPath(parameter);
                queryBuffer = queryBuffer.append(" AND alert." + parameter + "=:" + parameter);
            }
            // The caller's values are bound as given, without string conversion, unlike the JDBC
            // variant.
            parameters.putAll(queryParameters);
        }

        if (StringUtils.isNotBlank(q)) {
            queryBuffer = queryBuffer.append(" AND (alert.message LIKE :q )");
            parameters.put("q", "%" + q + "%");
        }

        if (StringUtils.isNotBlank(orderBy)) {
            // The sort property is checked first because it is pasted into the HQL text.
            queryBuffer = queryBuffer.append(" ORDER BY " + "alert." + checkPropertyPath(orderBy));
            if (ascending) {
                queryBuffer = queryBuffer.append(" " + SearchParams.Order.ASC);
            } else {
                queryBuffer = queryBuffer.append(" " + SearchParams.Order.DESC);
            }
        } else {
            // Newest first is the default when no order is given.
            queryBuffer = queryBuffer.append(" ORDER BY alert.generatedAt DESC");
        }
        return findByQuery(queryBuffer.toString(), parameters, params);
    }

    /**
     * Find by account holder.
     *
     * @param accountHolder the account holder
     * @param size the number of result
     * @return the list of events
     */
    @Override
    public List<Event> findByAccountHolder(AccountHolder accountHolder, int size) {
        // Newest first. A size of 0 or less means no limit.
        SearchParams params = new SearchParams();
        params.setOrder(SearchParams.Order.DESC);
        if (size > 0) {
            params.setMaxResults(size);
        }
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("accountHolder", accountHolder);
        return findByCriteria(params, conditions);
    }

    @Override
    public List<Event> findBySourceEventId(String sourceEventId, String source) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("sourceEventId", sourceEventId);
        // A null source matches any source. Only sourceEventId is required.
        if (source != null) {
            conditions.put("source", source);
        }
        return findByCriteria(null, conditions);
    }

    /**
     * Find by UUID.
     *
     * @param param the uuid
     * @return the event
     */
    @Override
    public Event findByParam(String param) {
        Map<String, Object> conditions = getConditionsTemplate();
        // The "_eq" suffix is a condition key read by findDistinctByCriteria.
        conditions.put("uuid_eq", param);
        return findDistinctByCriteria(conditions);
    }

    /**
     * Find all events under tenant.
     *
     * @param tenant the tenant
     * @return the list of events
     */
    @Override
    public List<Event> findByTenant(Tenant tenant) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("accountHolder", tenant);
        // An empty SearchParams applies the criteria defaults, with no explicit limit or order.
        return findByCriteria(new SearchParams(), conditions);
    }

    /**
     * Checks that the given name is a property or column path made of identifiers separated by dots.
     *
     * @param path the property path
     * @return the same path
     */
    private static String checkPropertyPath(String path) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("invalid property name");
        }
        // The limit of -1 keeps empty segments from leading, trailing or doubled dots, so those
        // fail on the length check.
        for (String segment : path.split("\\.", -1)) {
            if (segment.length() == 0 || !Character.isJavaIdentifierStart(segment.charAt(0))) {
                throw new IllegalArgumentException("invalid property name");
            }
            for (int i = 1; i < segment.length(); i++) {
                if (!Character.isJavaIdentifierPart(segment.charAt(i))) {
                    throw new IllegalArgumentException("invalid property name");
                }
            }
        }
        return path;
    }

    /**
     * Returns the offset of TZ1 minus the offset of TZ2, each taken at the current instant, as a
     * "+H:M" or "-H:M" string used as the target of MySQL CONVERT_TZ. Both IDs must be valid Joda
     * zone IDs, or DateTimeZone.forID throws.
     */
    public String DifferenceBetweenTwoTimezones(String TZ1, String TZ2) {
        // Calculate offset hours of first time zone
        DateTimeZone userTimeZone = DateTimeZone.forID(TZ1);
        DateTime dateTime = new DateTime(userTimeZone);
        // The offset is read at the current instant, so daylight saving is applied as of now, not
        // as of the event's own time.
        float timeZoneOffsetMillis = userTimeZone.getOffset(dateTime.getMillis());
        float timeZoneOffsetHours = timeZoneOffsetMillis / DateTimeConstants.MILLIS_PER_HOUR;

        // Calculate offset hours of second time zone
        DateTimeZone portalTimeZone = DateTimeZone.forID(TZ2);
        DateTime dateTime2 = new DateTime(portalTimeZone);
        float timeZoneOffsetMillis2 = portalTimeZone.getOffset(dateTime2.getMillis());
        float timeZoneOffsetHours2 = timeZoneOffsetMillis2 / DateTimeConstants.MILLIS_PER_HOUR;

        // Calculate offset difference
        float timeZoneOffset = timeZoneOffsetHours - timeZoneOffsetHours2;
        String timeZoneOffsetHrs = Float.toString(timeZoneOffset);
        // Float.toString shows a minus sign for negative values, so only zero and positive results
        // need the explicit "+".
        if (timeZoneOffset >= 0) {
            timeZoneOffsetHrs = "+" + timeZoneOffsetHrs; // if offset is greater than 0 need to convert to string
                                                         // explicitly to add "+" sign
        }
        String timezoneoffsetFormatted = "";
        // Float.toString of an ordinary offset always contains a '.', so a whole-hour difference
        // also takes this branch. For example, 2.0 becomes "+2" and ".0", giving "+2:0".
        if (timeZoneOffsetHrs.indexOf('.') != -1) {
            // if offset is in decimal format
            String timezoneoffsethours = timeZoneOffsetHrs.substring(0, timeZoneOffsetHrs.indexOf('.'));
            String timezoneoffsetminutes = timeZoneOffsetHrs.substring(timeZoneOffsetHrs.indexOf('.'));
            // The fraction keeps the sign-free part after the '.'. ".75" times 60 rounds to 45, so
            // a -4.75 difference yields "-4:45".
            Integer timezoneoffmins = Math.round(new Float(timezoneoffsetminutes).floatValue() * DateTimeConstants.MINUTES_PER_HOUR);
            timezoneoffsetFormatted = timezoneoffsethours + ":" + timezoneoffmins.toString();
        } else {
            // if offset is integer
            timezoneoffsetFormatted = timeZoneOffsetHrs + ":" + "00";
        }

        return timezoneoffsetFormatted;
    }

	/*
     * (non-Javadoc)
	 * @see com.galvedex.persistence.EventDAO#listEventsForTenantAndItsUsers(com.galvedex.model.Tenant,
	 * java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 * java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 * java.lang.String, java.lang.Integer)
	 */
    @Override
    public EventWrapper listEventsForTenantAndItsUsers(Tenant tenant, String startMarker, String marker, String startDate,
                                                       String endDate, String source, String severity, String category,
                                                       String scope, String q, Integer pageSize) {
        return listEvents(tenant, null, startMarker, marker, startDate, endDate, source, severity, category, scope, q,
                          pageSize, FetchEventLevel.UNDERTENANTANDITSUSERS);
    }

    /*
     * (non-Javadoc)
    * @see com.galvedex.persistence.EventDAO#listEventsForTenantAndUser(com.galvedex.model.Tenant, com.galvedex.model.User,
    * java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String,
    * java.lang.String, java.lang.String, java.lang.Integer)
    */
    @Override
    public EventWrapper listEventsForTenantAndUser(Tenant tenant, User user, String startMarker, String marker,
                                                   String startDate, String endDate, String source, String severity,
                                                   String category, String scope, String q, Integer pageSize) {
        return listEvents(tenant, user, startMarker, marker, startDate, endDate, source, severity, category,
                          scope, q, pageSize, FetchEventLevel.UNDERTENANTANDUSER);
    }

    /*
     * (non-Javadoc)
    * @see com.galvedex.persistence.EventDAO#listEventsForTenant(com.galvedex.model.Tenant, java.lang.String, java.lang.String
    * , java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String,
    * java.lang.String, java.lang.Integer)
    */
    @Override
    public EventWrapper listEventsForTenant(Tenant tenant, String startMarker, String marker, String startDate,
                                            String endDate, String source, String severity, String category,
                                            String scope, String q, Integer pageSize) {
        return listEvents(tenant, null, startMarker, marker, startDate, endDate, source, severity, category,
                          scope, q, pageSize, FetchEventLevel.UNDERTENANT);
    }

    /*
     * (non-Javadoc)
    * @see com.galvedex.persistence.EventDAO#listEventsForUser(com.galvedex.model.User, java.lang.String, java.lang.String,
    * java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String,
    * java.lang.String, java.lang.Integer)
    */
    @Override
    public EventWrapper listEventsForUser(User user, String startMarker, String marker, String startDate,
                                          String endDate, String source, String severity, String category,
                                          String scope, String q, Integer pageSize) {
        return listEvents(null, user, startMarker, marker, startDate, endDate, source, severity, category, scope,
                          q, pageSize, FetchEventLevel.UNDERUSER);
    }

    /*
     * (non-Javadoc)
    * @see com.galvedex.persistence.EventDAO#listAllEvents(java.lang.String, java.lang.String, java.lang.String,
    * java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String,
    * java.lang.Integer)
    */
    @Override
    public EventWrapper listAllEvents(String startMarker, String marker, String startDate, String endDate,
                                      String source, String severity, String category, String scope, String q,
                                      Integer pageSize) {
        return listEvents(null, null, startMarker, marker, startDate, endDate, source, severity, category, scope,
                          q, pageSize, FetchEventLevel.UNDERALLTENANTANDUSERS);
    }

    /**
     * List events against the provided parameters.
     * 
     * @param tenant the tenant
     * @param user the user
     * @param startMarker uuid of the first event of the previous listing
     * @param marker uuid of the last event of the previous listing
     * @param startDate the start date
     * @param endDate the end date
     * @param source the source
     * @param severity the severity
     * @param category the category
     * @param scope the scope
     * @param q the query string
     * @param pageSize the page size
     * @param fetchEventLevel the fetch event level
     * @return the event wrapper
     */
    private EventWrapper listEvents(Tenant tenant, User user, String startMarker, String marker, String startDate,
                                    String endDate, String source, String severity, String category, String scope,
                                    String q, Integer pageSize, FetchEventLevel fetchEventLevel) {
        Map<String, Object> commonParameters = new HashMap<String, Object>();
        Map<String, Object> eventParameters = new HashMap<String, Object>();
        Map<String, Object> newEventParameters = new HashMap<String, Object>();
        SearchParams params = new SearchParams(null, null);
        StringBuffer start = new StringBuffer();
        StringBuffer countStart = new StringBuffer();
        StringBuffer eventsmiddle = new StringBuffer();
        StringBuffer newEventsmiddle = new StringBuffer();
        StringBuffer totalEventsmiddle = new StringBuffer();
        StringBuffer end = new StringBuffer();
        List<Event> events = null;
        List<Event> newEvents = null;
        EventWrapper eventWrapper = new EventWrapper();

        // "event.id IS NOT NULL" always holds. It exists so that every later fragment can start
        // with " AND".
        start.append("FROM Event event WHERE event.id IS NOT NULL");
        countStart.append("SELECT count(*) FROM Event event WHERE event.id IS NOT NULL");
        // The date range takes priority over markers. When both are given, the markers are
        // ignored.
        if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
            // Dates must look like "2020-01-31-13:45:00". On a parse failure, only a log line is
            // written and the bound parameters are missing, so the later query fails on unbound
            // names.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            eventsmiddle.append(" AND (event.generatedAt <= :endDate AND event.generatedAt >= :startDate) ");
            try {
                commonParameters.put("endDate", sdf.parse(endDate));
                commonParameters.put("startDate", sdf.parse(startDate));
            } catch (ParseException e) {
                logger.error("This should never happen if called from service layer");
            }
        } else if (StringUtils.isNotBlank(marker) && StringUtils.isNotBlank(startMarker)) {
            // Both uuids must resolve to an event, or getGeneratedAt below throws a
            // NullPointerException.
            Event markerEvent = findByParam(marker);
            Event startMarkerEvent = findByParam(startMarker);
            // Keyset paging on (generatedAt, id) descending. The id tie-break keeps events with
            // equal timestamps from being skipped or repeated across pages. It must match the
            // ORDER BY added to "end".
            eventsmiddle
                .append(" AND ((event.generatedAt < :markerEventGeneratedAt) OR (event.generatedAt = :markerEventGeneratedAt AND event.id < :markerEventId)) ");
			// Events strictly newer than the first event of the previous listing, in the same
			// ordering. Their number is reported as new events.
			newEventsmiddle
			      .append(" AND ((event.generatedAt > :startMarkerEventGeneratedAt) OR (event.generatedAt = :startMarkerEventGeneratedAt AND event.id > :startMarkerEventId)) ");
			// Counts everything at or older than startMarker. The "<=" includes startMarker
			// itself, so the total covers the previously listed range plus all older events.
			totalEventsmiddle
			      .append(" AND ((event.generatedAt < :startMarkerEventGeneratedAt) OR (event.generatedAt = :startMarkerEventGeneratedAt AND event.id <= :startMarkerEventId)) ");
            eventParameters.put("markerEventGeneratedAt", markerEvent.getGeneratedAt());
            eventParameters.put("markerEventId", markerEvent.getId());
			newEventParameters.put("startMarkerEventGeneratedAt", startMarkerEvent.getGeneratedAt());
			newEventParameters.put("startMarkerEventId", startMarkerEvent.getId());
        }

        // The tenant-level branches require a non-null tenant. With a null tenant, they fall
        // through, and no scope filter is added at all.
        if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDITSUSERS) && tenant != null) {
            Map<String, Object> userParameters = new HashMap<String, Object>();
            userParameters.put("tenantId", tenant.getId());
            // The user list is bound as an IN list. An empty tenant may produce an empty IN, which
            // some databases reject.
            List<User> usersUnderTenant =
                userDAO.findByQuery("FROM User usr WHERE usr.tenant.id=:tenantId", userParameters, null);

            end =
                end.append(" AND ((event.accountHolder.class=1 AND event.accountHolder.id=:tenantId) OR (event.accountHolder.class=4 AND event.accountHolder IN (:usersUnderTenant))) ");
            commonParameters.put("tenantId", tenant.getId());
            commonParameters.put("usersUnderTenant", usersUnderTenant);
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANT) && tenant != null) {
            end = end.append(" AND (event.accountHolder.class=1 AND event.accountHolder.id=:tenantId) ");
            commonParameters.put("tenantId", tenant.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERUSER) && user != null) {
            end = end.append(" AND (event.accountHolder.class=4 AND event.accountHolder.id=:userId) ");
            commonParameters.put("userId", user.getId());
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERALLTENANTANDUSERS)) {
            end = end.append(" AND ((event.accountHolder.class=1) OR (event.accountHolder.class=4)) ");
        } else if (fetchEventLevel.equals(FetchEventLevel.UNDERTENANTANDUSER)) {
            // This level has no null check: both tenant and user must be given.
            end =
                end.append(" AND ((event.accountHolder.class=1 AND event.accountHolder.id=:tenantId) OR (event.accountHolder.class=4 AND event.accountHolder.id=:userId)) ");
            commonParameters.put("tenantId", tenant.getId());
            commonParameters.put("userId", user.getId());
        }

        if (StringUtils.isNotBlank(source)) {
            end.append(" AND event.source=:source");
            commonParameters.put("source", source);
        }

        if (StringUtils.isNotBlank(severity)) {
            end.append(" AND event.severity=:severity");
            // valueOf throws IllegalArgumentException for a name outside the enum. Case is ignored
            // through toUpperCase.
            commonParameters.put("severity", Event.Severity.valueOf(severity.toUpperCase()));
        }

        if (StringUtils.isNotBlank(category)) {
            end.append(" AND event.category=:category");
            commonParameters.put("category", Event.Category.valueOf(category.toUpperCase()));
        }

        if (StringUtils.isNotBlank(scope)) {
            end.append(" AND event.scope=:scope");
            commonParameters.put("scope", Event.Scope.valueOf(scope.toUpperCase()));
        }

        if (StringUtils.isNotBlank(q)) {
            end = end.append(" AND (event.message LIKE :q )");
            commonParameters.put("q", "%" + q + "%");
        }

        // This ordering is required by the marker conditions above. Changing it breaks paging by
        // markers.
        end.append(" ORDER BY event.generatedAt DESC, event.id DESC");
        // A null pageSize leaves the result count unlimited.
        params.setMaxResults(pageSize);
        String query = null;
        if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
            query = start.toString() + eventsmiddle.toString() + end.toString();
            events = findByQuery(query, commonParameters, null);
            eventWrapper.setEvents(events);
            eventWrapper.setCount(events.size());
            eventWrapper.setNewEvents(0);
            if (!events.isEmpty()) {
				eventWrapper.setStartMarker(events.get(0).getUuid());
				eventWrapper.setMarker(events.get(events.size() - 1).getUuid());
			}
        } else if (StringUtils.isNotBlank(marker) && StringUtils.isNotBlank(startMarker)) {
            query = start.toString() + newEventsmiddle.toString() + end.toString();
            // newEventParameters gets the common filters merged in here. The count query below
            // reuses this map because the total condition refers to the startMarker names.
            newEventParameters.putAll(commonParameters);
            newEvents = findByQuery(query, newEventParameters, null);
            query = start.toString() + eventsmiddle.toString() + end.toString();
            eventParameters.putAll(commonParameters);
            events = findByQuery(query, eventParameters, params);
            query = countStart.toString() + totalEventsmiddle.toString() + end.toString();
            Session session = getSession();
            final Query countQuery = session.createQuery(query);
            // Collections must go through setParameterList so that the IN clause expands. Other
            // values are bound singly.
            for (Map.Entry<String, Object> entry : newEventParameters.entrySet()) {
				if (entry.getValue() instanceof Collection<?>) {
					Collection<?> values = (Collection<?>) entry.getValue();
					countQuery.setParameterList(entry.getKey(), values);
				} else {
					countQuery.setParameter(entry.getKey(), entry.getValue());
				}
			}
            // count(*) always returns exactly one row, so get(0) is present.
            Object count = countQuery.list().get(0);
            Long totalEventsCount = (Long) count;
            eventWrapper.setEvents(events);
            eventWrapper.setCount(totalEventsCount.intValue());
			eventWrapper.setNewEvents(newEvents.size());
            if (!events.isEmpty()) {
				// The start marker stays fixed while the caller pages backwards, so new-event
				// counts stay relative to the first listing.
				eventWrapper.setStartMarker(startMarker);
				eventWrapper.setMarker(events.get(events.size() - 1).getUuid());
			}
        } else {
            query = start.toString() + end.toString();
            events = findByQuery(query, commonParameters, params);
            query = countStart.toString() + end.toString();
            Session session = getSession();
            final Query countQuery = session.createQuery(query);
            for (Map.Entry<String, Object> entry : commonParameters.entrySet()) {
				if (entry.getValue() instanceof Collection<?>) {
					Collection<?> values = (Collection<?>) entry.getValue();
					countQuery.setParameterList(entry.getKey(), values);
				} else {
					countQuery.setParameter(entry.getKey(), entry.getValue());
				}
			}
            Object count = countQuery.list().get(0);
            Long totalEventsCount = (Long) count;
            eventWrapper.setEvents(events);
            eventWrapper.setCount(totalEventsCount.intValue());
			eventWrapper.setNewEvents(0);
            if (!events.isEmpty()) {
				eventWrapper.setStartMarker(events.get(0).getUuid());
				eventWrapper.setMarker(events.get(events.size() - 1).getUuid());
			}
        }

        return eventWrapper;
    }
}
