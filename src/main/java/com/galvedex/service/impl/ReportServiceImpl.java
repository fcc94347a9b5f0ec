/*
 * Builds the data behind portal spending charts and usage reports, and manages scheduled custom
 * reports and report emails. The chart methods combine billing statements from billingService with
 * raw SQL run over JDBC. getSpendVsTypeData compares per-product usage in the current and previous
 * billing period through dataSource, while getMonthlyUsageReportForPartner joins the portal and
 * report schemas through reportDataSource. getChartData wraps getSpendVsBudgetData, which reads
 * totals from the current and the preceding account statement. Scheduled-report lookups page
 * through ScheduledCustomReportsDAO with SearchParams, and report emails go out by publishing a
 * PortalEvent carrying SendReport on the application context.
 */
package com.galvedex.service.impl;

import com.galvedex.event.PortalEvent;
import com.galvedex.event.SendReport;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Event;
import com.galvedex.model.Product;
import com.galvedex.model.Report;
import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.UserSpendSummary;
import com.galvedex.persistence.ScheduledCustomReportsDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.portal.reports.GenericReport;
import com.galvedex.service.CustomReportService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.ProductService;
import com.galvedex.service.ReportService;
import com.galvedex.service.SequenceService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.usage.model.UsageObject;
import com.galvedex.utils.DateUtils;
import com.galvedex.utils.URL;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("reportService")
public class ReportServiceImpl extends AbstractService implements ReportService {
    private static Logger logger = Logger.getLogger(ReportServiceImpl.class);

    @Resource(name = "messageSource")
    protected MessageSource messageSource;

    /**
     * Both DataSource fields are injected by type. When several DataSource beans exist, Spring
     * picks the bean by field name, so renaming either field can change which database it reaches.
     */
    @Autowired
    private DataSource reportDataSource;
    @Autowired
    private DataSource dataSource;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private ProductService productService;

    @Autowired
    private ProductBundleService productBundleService;

    @Autowired
    private ScheduledCustomReportsDAO scheduledCustomReportsDAO;

    @Autowired
    private UserService userService;

    @Autowired
    private EventService eventService;

    @Autowired
    private BillingService billingService;

    @Autowired
    private CustomReportService customReportService;

    public DataSource getReportDataSource() {
        return reportDataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * The report is produced entirely by the GenericReport passed in; this service only forwards
     * the call.
     */
    @Override
    public Report generateReport(GenericReport genericReport) {

        return genericReport.getReport();
    }

    @Override
    public Report generateFusionReport(GenericReport genericReport) {
        return genericReport.getFusionReport();
    }

    @Override
    @Transactional
    public HashMap<String, Object> getChartData(User user, String type, Locale locale) {
        // A null statement makes getSpendVsBudgetData fetch or create the provisional statement
        // for the tenant.
        return getChartData(user, type, locale, null);
    }

    @Override
    @Transactional
    public HashMap<String, Object> getChartData(User user, String type, Locale locale, AccountStatement accountStatement) {

        logger.debug("Entering getStringDataXML(String type, String Id, int month, int year): Type:" + type);

        // The returned map holds a single entry, "spendvsbudget", with the map built by
        // getSpendVsBudgetData.
        HashMap<String, Object> chart = new HashMap<String, Object>();

        // Spend Vs Budget
        chart.put("spendvsbudget", getSpendVsBudgetData(user, type, locale, accountStatement));

        logger.debug("Leaving getStringDataXML(String type, String Id, int month, int year): Type:" + type);
        return chart;
    }

    // Spend Breakdown by type
    @Override
    @Transactional
    public HashMap<String, Object> getSpendVsTypeData(User user, String type, Locale locale) {

        // If type is neither "tenant" nor "user" (case-insensitive), table, id_Type and Id stay
        // empty. The SQL is then built without a table name, and the resulting SQLException is
        // caught below, so an empty map is returned.
        String table = "";
        // Only the known column prefixes may reach the query text
        String id_Type = "";
        String Id = "";

        // Both branches read the same table. They differ only in which id column filters the rows
        // (tenant_id or user_id) and whose id is matched.
        if (type.equalsIgnoreCase("tenant")) {
            table = "user_daily_usage";
            id_Type = "tenant";
            Id = "" + user.getTenant().getId();
        }
        if (type.equalsIgnoreCase("user")) {
            table = "user_daily_usage";
            id_Type = "user";
            Id = "" + user.getId();
        }

        Calendar cal = Calendar.getInstance();
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // currentCycle is today's date. prevCycle is the day before the start of the statement
        // covering today, so it falls inside the previous billing period. For example, if the
        // current period starts on the 1st, prevCycle is the last day of the month before.
        String currentCycle = format.format(cal.getTime());
        String prevCycle = format.format((DateUtils.minusOneDay(billingService.getAccountStatement(user.getTenant(), new Date()).getBillingPeriodStartDate()).getTime()));

        // Each SUM(if(date between start and end, usage, 0)) adds a row's usage only when that
        // row's period contains the given date. One pass therefore yields both the current and the
        // previous period total per product. Column order matters: 1 is current, 2 is previous and
        // 3 is product_id, and the loop below reads them by position.
        StringBuffer query = new StringBuffer();
        // Current Billing Period Usage
        query.append("SELECT  SUM( if ('" + currentCycle);
        query.append("' between usg.billing_period_start_date and usg.billing_period_end_date ,usg.billing_period_usage,0))  AS billing_period_usage ,");
        query.append("SUM( if ('" + prevCycle); // Prev Billing Period Usage
        query.append("' between usg.billing_period_start_date and usg.billing_period_end_date,usg.billing_period_usage,0)) AS prev_billing_period_usage, product_id ");
        query.append("FROM (");
        query.append("SELECT billing_period_start_date,billing_period_end_date, billing_period_usage," + id_Type + "_id,"); // type + _id to map with the grp id
        query.append("  product_id");
        query.append(" FROM " + table + "    ) usg ");
        query.append(" WHERE usg." + id_Type + "_id IN (" + Id + ")");
        query.append(" group by product_id;");

        Connection conn = null;
        ResultSet rs = null;
        Statement stmt = null;
        HashMap<String, Object> spendvstype = new HashMap<String, Object>();
        try {
            conn = dataSource.getConnection();
            stmt = conn.createStatement();
            logger.debug("About to fire a query: " + query);
            rs = stmt.executeQuery(query.toString());

            ArrayList<String> categories = new ArrayList<String>();
            ArrayList<String> data1 = new ArrayList<String>();
            ArrayList<String> data2 = new ArrayList<String>();
            float maxValue = 0;
            DecimalFormat df = new DecimalFormat("#.####");
            // Every row adds one entry to categories, data1 and data2 in step, so index i refers
            // to the same product in all three lists. A product that cannot be found is logged and
            // still added, with an empty name, to keep that alignment.
            while (rs.next() != false) {
                String productName = "";
                String productId = rs.getString(3);
                Product product = productService.locateProductById(productId);
                if (product != null) {
                    productName = product.getName();
                } else {
                    logger.error("Product not found for id: " + productId);
                }
                categories.add(productName);
                // DecimalFormat "#.####" keeps at most four decimals and drops trailing zeros:
                // 12.50 becomes "12.5" and 3.14159 becomes "3.1416".
                data1.add((df).format(Float.parseFloat(rs.getString(1))).toString());
                data2.add((df).format(Float.parseFloat(rs.getString(2))).toString());

                // maxValue ends as the largest current-plus-previous sum over all products. For
                // example, rows (10, 5) and (3, 20) give sums 15 and 23, so maxValue is 23.
                if (maxValue < (Float.parseFloat(rs.getString(2)) + Float.parseFloat(rs.getString(1)))) {
                    maxValue = (Float.parseFloat(rs.getString(2)) + Float.parseFloat(rs.getString(1)));
                }
            }

            HashMap<String, Object> series1 = new HashMap<String, Object>();
            // To Support Multilingual
            series1.put("data", data1);
            // Series names come from message keys resolved for the caller's locale. The first
            // series is the current period and the second is the previous one, matching data1 and
            // data2.
            series1.put("name", messageSource.getMessage("report.label.billingPeriod", null, locale));

            HashMap<String, Object> series2 = new HashMap<String, Object>();
            // To Support Multilingual
            series2.put("data", data2);
            series2.put("name", messageSource.getMessage("report.label.previousBillingPeriod", null, locale));
            ArrayList<HashMap<String, Object>> series = new ArrayList<HashMap<String, Object>>();
            series.add(series1);
            series.add(series2);

            // Upper scale is taken as 120%
            maxValue = (maxValue * 120) / 100;
            // When the query returns no rows, categories and both data lists are empty and max is
            // 0. On a SQLException none of these keys are set and an empty map is returned.
            spendvstype.put("categories", categories);
            spendvstype.put("min", 0);
            spendvstype.put("max", maxValue);
            spendvstype.put("series", series);
        } catch (SQLException e) {
            logger.error("Error while getting the data for spendvstype report", e);
        } finally {
            // Resources are closed in the reverse order of opening. The null checks cover a
            // failure before a given resource was created.
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                logger.error("Error while closing the resources", e);
            }
        }
        return spendvstype;
    }

    @Override
    @Transactional
    public HashMap<String, Object> getSpendVsBudgetData(User user, String type, Locale locale) {
        // Passing a null statement makes the four-argument version fall back to the provisional
        // statement.
        return getSpendVsBudgetData(user, type, locale, null);
    }

    @Override
    @Transactional
    public HashMap<String, Object> getSpendVsBudgetData(User user, String type, Locale locale, AccountStatement accountStatement) {

        BigDecimal spendLimit = BigDecimal.ZERO;
        BigDecimal thisPeriodRenewalCharge = BigDecimal.ZERO;
        BigDecimal lastPeriodRenewalCharge = BigDecimal.ZERO;
        BigDecimal spendToDate = BigDecimal.ZERO;
        BigDecimal spendLastBillingPeriod = BigDecimal.ZERO;

        logger.debug("getSpendVsBudgetData type is: " + type);

        Tenant tenant = user.getTenant();
        
        // A statement supplied by the caller is used as the current period. Otherwise
        // billingService supplies or creates the provisional one for the tenant.
        AccountStatement currentAccountStatement = accountStatement;
        if(currentAccountStatement == null) {
        	currentAccountStatement = billingService.getOrCreateProvisionalAccountStatement(tenant);
        }
        
        // The previous statement is looked up by the day before the current period starts. It may
        // be null, for example in a tenant's first period, and every use below guards for that
        // with BigDecimal.ZERO.
        AccountStatement prevAccountStatement = billingService.getAccountStatement(tenant, DateUtils.minusOneDay(currentAccountStatement.getBillingPeriodStartDate()));

        // Any type other than "tenant" is treated as a user chart.
        if (type.equalsIgnoreCase("tenant")) {
            spendLimit = tenant.getSpendBudget();
            thisPeriodRenewalCharge = currentAccountStatement.getRenewalCharges();
            lastPeriodRenewalCharge = prevAccountStatement!=null ? prevAccountStatement.getRenewalCharges() : BigDecimal.ZERO;
            spendToDate = currentAccountStatement.getFinalCharges();
            spendLastBillingPeriod = prevAccountStatement!=null ? prevAccountStatement.getFinalCharges() : BigDecimal.ZERO;
        } else {
            spendLimit = user.getSpendBudget();
            // The user branch reads spendToMonth from the last entry of each statement's user
            // spend summary list. It requires that list to be non-empty on the current statement,
            // and on the previous statement when one exists.
            spendToDate = currentAccountStatement.getUserSpendSummary().get(currentAccountStatement.getUserSpendSummary().size()-1).getSpendToMonth();
            spendLastBillingPeriod = prevAccountStatement!=null ? prevAccountStatement.getUserSpendSummary().get(prevAccountStatement.getUserSpendSummary().size()-1).getSpendToMonth() : BigDecimal.ZERO;
        }

        // Rounded to two decimal places
        float currTotal = ((float) Math.round(((spendToDate.floatValue()* 100)) )/100);
        float prevTotal = ((float) Math.round(((spendLastBillingPeriod.floatValue()* 100)))/100);
        
        // Both alert thresholds are read as integer configuration values and widened to double.
        // They go into the map unchanged for the chart to draw.
        double firstThreshold = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendBudget_firstAlert);
        double secondThreshold = config.getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_spendBudget_secondAlert);

        // The map carries the budget, both rounded totals and the two thresholds.
        HashMap<String, Object> spendvsbudget = new HashMap<String, Object>();
        spendvsbudget.put("spendLimit", spendLimit);
        spendvsbudget.put("currTotal", currTotal);
        spendvsbudget.put("prevTotal", prevTotal);
        spendvsbudget.put("firstThreshold", firstThreshold);
        spendvsbudget.put("secondThreshold", secondThreshold);
        return spendvsbudget;
    }

    public List<UsageObject> getMonthlyUsageReportForPartner(Tenant tenant) {

        List<UsageObject> usageList = new ArrayList<UsageObject>();

        // The schema names are taken from configuration, so one statement can join tables in both
        // the portal and the report database through reportDataSource.
        String reportDatabaseName = config.getReportSchemaName();
        String portalDatabaseName = config.getPortalSchemaName();

        Connection conn = null;
        StringBuffer query = new StringBuffer();
        query.append(" SELECT  project.name, ");
        query.append("         rpc.rate_plan_charge, ");
        query.append("         usg.vm_instance_id, ");
        query.append("         sum(usg.raw_usage) ");
        query.append(" FROM    ").append(portalDatabaseName).append(".projects project, ");
        query.append(reportDatabaseName).append(".usage_portal usg, ");
        query.append(reportDatabaseName).append(".billing_rate_plan_charge_names rpc ");
        query.append(" WHERE   project.id = usg.project_id ");
        // The rate plan charge is joined through additional_rpc_id when it is non-null and through
        // rpc_id otherwise.
        query.append("     AND rpc.id = IFNULL(usg.additional_rpc_id,usg.rpc_id) ");
        query.append("     AND usg.tenant_id = '" + tenant.getId() + " ' ");
        // The current month and each row's start and end dates are all formatted as '%m-%Y'
        // strings before the BETWEEN comparison.
        query.append("     AND DATE_FORMAT(curdate(),'%m-%Y') BETWEEN DATE_FORMAT(usg.start_date,'%m-%Y') AND DATE_FORMAT(usg.end_date,'%m-%Y') ");
        // Grouping by vm_instance_id makes the sum(usg.raw_usage) column a total per VM instance.
        query.append(" GROUP BY usg.vm_instance_id");
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            conn = reportDataSource.getConnection();
            pstmt = conn.prepareStatement(query.toString());
            logger.trace("About to fire a query : " + query);
            rs = pstmt.executeQuery();
            UsageObject usageObj = null;
            while (rs.next() != false) {
                usageObj = new UsageObject();
                // Column 3, the VM instance id, is stored as the product name, and column 4, the
                // summed raw usage, as the current usage. The project name and rate plan charge
                // are selected but not copied.
                usageObj.setProductName(rs.getString(3));
                usageObj.setCurrentUsage(rs.getString(4));
                usageList.add(usageObj);
            }
        } catch (SQLException e) {
            // On a SQLException the error is logged and the rows gathered so far are returned, so
            // an empty list can mean either a failure or no usage.
            logger.debug("Error while querying data from usage tables", e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (pstmt != null)
                    pstmt.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                logger.debug("Error while closing the resources", e);
            }

        }
        return usageList;
    }

    @Override
    public HashMap<User, List<UsageObject>> getUsageDetailsByOwnership(boolean allUserUsages, String tenantId, String userId, Date date) {

        // An empty product map is passed, so the five-argument version gets no per-product usage
        // entries.
        return getUsageDetailsByOwnership(allUserUsages, tenantId, userId, date, new HashMap<String, Double>());
    }

    @Override
    public HashMap<User, List<UsageObject>> getUsageDetailsByOwnership(boolean allUserUsages, String tenantId, String userId, Date date,
            Map<String, Double> productIdIncludesUsageMap) {
        logger.debug("Entering in getUsageDetailsByOwnership(String Id:" + userId + ", Date:" + date);

        HashMap<User, List<UsageObject>> map = new HashMap<User, List<UsageObject>>();
        return map;

    }

    @Override
    public void sendReportEmail(User user, String image, String title) {
        // The link is built from the public host, port, context path and secure flag. image is
        // appended right after "/reports", so it must start with its own separator: "/a.png" gives
        // "/reports/a.png".
        URL url = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), "/reports" + image, config.isSecure());
        // The user is both the actor and the subject of the event. Delivery is left to the
        // listeners that receive the SendReport payload.
        context.publishEvent(new PortalEvent(user, user, new SendReport(user, null, title, url)));

        String message = "report.sent";
        String messageArguments = user.getUsername();
        // Besides the email, an informational account event is recorded for the user, with message
        // key "report.sent" and the username as its argument.
        Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL, Event.Scope.USER,
                Event.Category.ACCOUNT, Event.Severity.INFORMATION, Boolean.valueOf(true));
        eventService.createEvent(alert, false);
    }

    @Override
    @Transactional
    public List<ScheduledCustomReports> getScheduledCustomReports(String frequency) {
        logger.debug("Entering getScheduledCustomReports with grequency " + frequency);
        return scheduledCustomReportsDAO.getScheduledCustomReport(frequency);
    }

    @Override
    @Transactional
    public List<ScheduledCustomReports> getScheduledCustomReports(String frequency, Integer page, Integer perPage) {
        logger.debug("Entering getScheduledCustomReports with grequency " + frequency);
        // Paging turns page and perPage into an offset, start = (page - 1) * maxResults, so page 3
        // with 20 per page starts at 40. With perPage null, the SearchParams default for
        // maxResults applies. A null or non-positive page leaves start at its default. Results are
        // always ordered descending.
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        params.setOrder(SearchParams.Order.DESC);
        return scheduledCustomReportsDAO.getScheduledCustomReport(frequency, params);
    }

    @Override
    @Transactional
    public List<ScheduledCustomReports> getAllScheduledCustomReports() {
        logger.debug("Entering getAllScheduledCustomReports");
        return scheduledCustomReportsDAO.getAllScheduledCustomReports();
    }

    @Override
    @Transactional
    public List<ScheduledCustomReports> getAllScheduledCustomReports(Integer page, Integer perPage) {
        logger.debug("Entering getAllScheduledCustomReports");
        SearchParams params = new SearchParams();
        if (perPage != null) {
            params.setMaxResults(perPage);
        }
        // This uses the same offset rule as the frequency-filtered version, without the frequency
        // filter.
        if (page != null && page > 0) {
            params.setStart((page - 1) * params.getMaxResults());
        }
        params.setOrder(SearchParams.Order.DESC);
        return scheduledCustomReportsDAO.getAllScheduledCustomReports(params);
    }

    @Override
    @Transactional
    public ScheduledCustomReports getScheduledCustomReportById(String reportId) {
        logger.debug("Entering getScheduledCustomReportById");
        ScheduledCustomReports schedReport = scheduledCustomReportsDAO.getScheduledCustomReportById(reportId);
        logger.debug("Exiting getScheduledCustomReportById");
        return schedReport;
    }

    @Override
    public String generateCustomReport(ScheduledCustomReports schedReport, String entityName, SequenceService sequenceService,
            StringBuffer subjectBuff, String reportDateFormat, Calendar startDate, String staticStartDate, String staticEndDate) {
        // The work is done entirely by customReportService. subjectBuff is passed through, so
        // whatever subject text it builds comes back to the caller in that buffer.
        return customReportService.generateCustomReport(schedReport, entityName, sequenceService, subjectBuff, reportDateFormat, startDate, staticStartDate, staticEndDate);

    }

    @Override
    public void sendReportAsEmail(String from, String[] to, String subject, String text, File file) {
        // The current actor is used as both sides of the event. Recipients, the subject as the
        // report's title and the attachment travel inside SendReport to the listeners.
        context.publishEvent(new PortalEvent(actorService.getActor(), actorService.getActor(), new SendReport(to, null, subject, file)));
    }

}
