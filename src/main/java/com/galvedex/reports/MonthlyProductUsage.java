/*
 * Builds a chart report of total spend per product for one month. getReport reads the "month" and
 * "year" parameters and localizes the axis titles and the title through the MessageSource. It then
 * runs one grouped SQL query over the portal schema and packs product names and spend values into
 * index-aligned lists. Those lists become a JSON map that is JavaScript-escaped and stored on the
 * Report held in a field, so repeated calls overwrite its attributes, title and data.
 * getFusionReport returns null.
 */
package com.galvedex.reports;

import com.galvedex.model.Report;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.reports.GenericReport;
import com.galvedex.utils.JSONUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Monthly Product Usage reports that lists product wise total spend.
 * 
 */
public class MonthlyProductUsage implements GenericReport {
    private static Logger logger = Logger.getLogger(MonthlyProductUsage.class);

    private DataSource reportDataSource;

    /**
     * Created once per instance and returned by getReport after each call changes it; both
     * constructors store the caller's parameters in it.
     */
    private Report report = new Report();

    private Configuration config;
    private Locale locale = Locale.getDefault();

    private MessageSource messageSource;

    /**
     * Builds its own message source on the "ApplicationResource" bundle and keeps the JVM default
     * locale from the field initializer.
     */
    @Deprecated
    public MonthlyProductUsage(Map<String, Object> params, DataSource reportDataSource, Configuration config) {
        report.setParams(params);
        this.reportDataSource = reportDataSource;
        this.config = config;
        ResourceBundleMessageSource applicationResource = new ResourceBundleMessageSource();
        applicationResource.setBasename("ApplicationResource");
        this.messageSource = applicationResource;
    }

    public MonthlyProductUsage(Map<String, Object> params, DataSource reportDataSource, Configuration config,
            Locale locale, MessageSource messageSource) {
        report.setParams(params);
        this.reportDataSource = reportDataSource;
        this.config = config;
        this.locale = locale;
        this.messageSource = messageSource;
    }

    @Override
    public Report getReport() {
        logger.debug("Entering getReport");

        Map<String, String> attributes = new HashMap<String, String>();

        attributes.put("xAxisTitle", messageSource.getMessage("core.report.monthlyproductusage.chart.x.axis.name",
                null, locale));
        attributes.put("yAxisTitle", messageSource.getMessage("core.report.monthlyproductusage.chart.y.axis.name",
                null, locale));
        attributes.put("width", "820");
        attributes.put("height", "525");
        attributes.put("chartId", "PortalChart");
        report.setAttributes(attributes);

        // A missing "month" or "year" parameter makes toString throw NullPointerException; both
        // strings are also bound unchanged as query parameters below.
        String month = report.getParams().get("month").toString();
        String year = report.getParams().get("year").toString();

        // Calendar months are zero-based, so a month parameter of "3" becomes index 2; the day is
        // fixed at 1 because the title shows only month and year. Non-numeric input throws
        // NumberFormatException.
        Calendar cal = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);

        DateFormat dispalyFormat = new SimpleDateFormat(messageSource.getMessage("full.month.year.format", null,
                locale), locale);

        // Setting report name for display
        report.setTitle(messageSource.getMessage("core.report.monthlyproductusage.title", null, locale) + " "
                + dispalyFormat.format(cal.getTime()));

        String portalDatabaseName = config.getPortalSchemaName();

        StringBuffer query = new StringBuffer();

        // The month test sits inside SUM rather than in a WHERE clause. Every product with a usage
        // row that joins to a tenant and its currency therefore appears, with spend 0 when none of
        // its rows fall in the requested month. Each daily spend is multiplied by the conversion
        // factor of the tenant's currency before summing.
        query.append(" SELECT  SUM( if (MONTH(usg.billing_period_start_date) = ? AND  YEAR(usg.billing_period_start_date) = ?,");
        query.append("usg.daily_spend*cv.conversion_factor,0))  AS spend ,");
        query.append("        prod.name ");
        query.append(" FROM ").append(portalDatabaseName).append(".user_daily_usage usg, ").append(
                portalDatabaseName).append(".products prod, ");
        query.append(portalDatabaseName).append(".currency_value cv, ").append(portalDatabaseName).append(
                ".tenants t");
        query.append(" WHERE t.id = usg.tenant_id ");
        query.append(" AND usg.product_id = prod.id ");
        query.append(" AND t.currency = cv.id");
        query.append(" GROUP BY usg.product_id ");
        // Largest spend comes first, which fixes the order of the chart categories.
        query.append(" ORDER BY spend desc;");

        logger.debug("Firing query: " + query.toString());
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;

        // data1, categories and productUsageList are filled in the same row order, so index n in
        // each refers to the same product.
        ArrayList<String> data1 = new ArrayList<String>();
        ArrayList<String> categories = new ArrayList<String>();
        ArrayList<Object> productUsageList = new ArrayList<Object>();
        try {
            conn = reportDataSource.getConnection();
            pstmt = conn.prepareStatement(query.toString());
            pstmt.setString(1, month);
            pstmt.setString(2, year);
            logger.trace("About to fire a query: " + query);
            rs = pstmt.executeQuery();

            // Column 1 is the summed spend and column 2 the product name. Each row adds one entry
            // to all three lists, and spend stays as the string JDBC returns.
            while (rs.next()) {
                categories.add(rs.getString(2));
                data1.add(rs.getString(1));
                HashMap<String, String> tempSeriesi = new HashMap<String, String>();
                tempSeriesi.put("productname", rs.getString(2));
                tempSeriesi.put("data", rs.getString(1));
                productUsageList.add(tempSeriesi);
            }

        } catch (SQLException e) {
            // Failures are logged and rethrown unchecked, so no partial report is returned; the
            // finally block still closes the result set, statement and connection in that order.
            logger.error("Error while generating XML for charts.", e);
            throw new RuntimeException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                logger.debug("Error while closing the resources", e);
            }
        }

        // The JSON holds a single series whose data list lines up by index with categories, while
        // usageMap repeats the same pairs as productname/data maps.
        HashMap<String, Object> series1 = new HashMap<String, Object>();
        series1.put("data", data1);
        ArrayList<HashMap<String, Object>> series = new ArrayList<HashMap<String, Object>>();
        series.add(series1);

        HashMap<String, Object> chartData = new HashMap<String, Object>();

        chartData.put("series", series);
        chartData.put("categories", categories);
        chartData.put("usageMap", productUsageList);

        try {
            // The JSON is escaped for embedding in a JavaScript string; on an IOException the
            // error is only logged and the report keeps whatever data it already held.
            report.setData(StringEscapeUtils.escapeJavaScript(JSONUtils.toJSONString(chartData)));
        } catch (IOException e) {
            logger.error("Exception occurred while converting chartdata to json", e);
        }

        logger.debug("Leaving getReport");
        return report;
    }

    @Override
    public Report getFusionReport() {
        return null;
    }

}
