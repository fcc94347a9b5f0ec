/*
 * Builds chart data for the ten tenants with the highest summed final charges, after currency
 * conversion, in one billing month. The month and year come from the "month" and "year" params.
 * Each report method fills the same shared Report with chart attributes and a localized title,
 * then runs one prepared query against the configured portal schema. It stores the rows as
 * JavaScript-escaped JSON: getReport as parallel category and value lists, getFusionReport as a
 * list of label/value pairs. Neither method depends on the other having run first, because each
 * sets its attributes and title afresh.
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
 * This report gives the top tenants by total charges for the given month.
 */
public class CustomerRankReport implements GenericReport {
    private static Logger logger = Logger.getLogger(CustomerRankReport.class);
    private DataSource reportDataSource;
    /**
     * One Report per instance, created here and returned by both methods, so a second call
     * overwrites the attributes, title and data of the object handed out by the first.
     */
    private Report report = new Report();
    private Configuration config;
    /**
     * Given to the five-argument constructor; the deprecated one reads the ApplicationResource
     * bundle. Both report methods read it for titles and axis labels.
     */
    private MessageSource messageSource =null;
    /**
     * Stays the JVM default when the deprecated constructor is used, since only the five-argument
     * constructor assigns it.
     */
    private Locale locale = Locale.getDefault();
    
    @Deprecated
    public CustomerRankReport(Map<String, Object> params, DataSource reportDataSource,
            Configuration config) {
        // Both report methods later read "month" and "year" from these params; a missing key makes
        // toString throw a NullPointerException there.
        report.setParams(params);
        this.reportDataSource = reportDataSource; 
        this.config = config;
        ResourceBundleMessageSource applicationResource = new ResourceBundleMessageSource();
        applicationResource.setBasename("ApplicationResource");
        this.messageSource = applicationResource;
    }
    
    public CustomerRankReport(Map<String, Object> params, DataSource reportDataSource,
            Configuration config, Locale locale, MessageSource messageSource) {
        report.setParams(params);
        this.reportDataSource = reportDataSource;
        this.config = config;
        this.locale = locale;
        this.messageSource = messageSource;
    }

    @Override
    public Report getReport() {
    	// A fresh map on each call replaces any attributes set by an earlier call; numbers and
    	// flags are stored as strings because the map is typed Map<String,String>.
    	Map<String,String> attributes = new HashMap<String, String>();
        attributes.put("xAxisTitle", messageSource.getMessage("core.report.customerrank.chart.x.axis.name", null, locale));
        attributes.put("yAxisTitle", messageSource.getMessage("core.report.customerrank.chart.y.axis.name", null, locale));
        attributes.put("inverted","true");
        attributes.put("width", "819");
        attributes.put("height", "383");
        attributes.put("chartId", "PortalChart");
        attributes.put("allowDecimals", "false");
        attributes.put("useXLabelformater", "true");
        
        report.setAttributes(attributes);
        // The title is reset here before the formatted month is appended below, so repeated calls
        // do not append the date twice.
        report.setTitle(messageSource.getMessage("core.report.customerrank.title", null, locale));
        String month = report.getParams().get("month").toString();
        String year = report.getParams().get("year").toString();
        // Calendar months are zero-based, so month "3" becomes index 2, March, on day one; a
        // non-numeric month or year throws NumberFormatException here.
        Calendar cal = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month)-1,1);
        DateFormat dispalyFormat = new SimpleDateFormat(messageSource.getMessage("short.month.year.format", null, locale), locale);
        // The result has the form title, comma, space, then the month and year rendered with the
        // localized short.month.year.format pattern in the report locale.
        report.setTitle(report.getTitle()+","+" "+dispalyFormat.format(cal.getTime()));
        String portalDatabaseName = config.getPortalSchemaName();
        StringBuffer query = new StringBuffer();
        // Sums each tenant's final charges multiplied by its currency's conversion factor, groups
        // per tenant id and keeps the ten largest totals in descending order. The columns are 1
        // id, 2 name, 3 total. Only month and year are bound as parameters; the schema name is
        // inserted into the text.
        query.append(" SELECT  t.id, t.name, sum(a.final_charges * cv.conversion_factor) total")
             .append(" FROM ").append(portalDatabaseName).append(".account_statements a, ").append(portalDatabaseName).append(".tenants t, ")
             .append(portalDatabaseName).append(".currency_value cv ")
             .append(" WHERE  t.id = a.tenant_id ")
             .append(" AND    t.currency = cv.id ")
             .append(" AND    MONTH(a.billing_period_start_date)  =  ? ")
             .append(" AND YEAR(a.billing_period_start_date) = ? ")
             .append(" GROUP BY t.id ")
             .append(" ORDER BY total desc  ")
             .append(" LIMIT 10 ;"); 
        
        logger.debug("Firing query:" + query.toString());

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<String> data1 = new ArrayList<String>();
        ArrayList<String> categories = new ArrayList<String>();
        try {
            conn = reportDataSource.getConnection();
            pstmt = conn.prepareStatement(query.toString()); 
            // Month and year are bound as strings and compared against MONTH() and YEAR() of the
            // billing period start date.
            pstmt.setString(1, month);
            pstmt.setString(2, year);
            logger.trace("About to fire a query: "+ query);
            rs = pstmt.executeQuery();
            // Rows arrive ranked by total, so index i in categories and data1 refers to the same
            // tenant; fewer than ten matching tenants give shorter lists, and none gives empty
            // ones.
            while (rs.next()) {
            	categories.add(rs.getString(2)); 
            	data1.add(rs.getString(3)); 
            }  
        } catch (SQLException e) {
            logger.error("Error while generating XML for fusion charts.",e);
            // After logging, the SQL failure propagates unchecked to the caller once the finally
            // block below has run.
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
                logger.debug("Error while closing the resources",e);
            }
        }
        // Produces JSON of the shape {"series":[{"data":[totals]}],"categories":[names]}, with a
        // single series holding every total.
        HashMap<String,Object> series1 = new HashMap<String, Object>();
        series1.put("data",data1);
        
        ArrayList<HashMap<String,Object>> series = new ArrayList<HashMap<String,Object>>();
        series.add(series1);
        HashMap<String,Object> chartData = new HashMap<String, Object>();
        chartData.put("series", series);  
        chartData.put("categories", categories);
        try {
            // The JSON is escaped for a JavaScript string literal; on an IOException only a log
            // entry is written and the report's data keeps its earlier value.
            report.setData(StringEscapeUtils.escapeJavaScript(JSONUtils.toJSONString(chartData)));
        } catch (IOException e) {
            logger.error("Exception occurred while converting chartdata to json",e);
        }
        return report;
        
    }
    
    /* (non-Javadoc)
     * Fusion Column Chart Data
     * @see com.galvedex.portal.reports.GenericReport#getFusionReport()
     */
    @Override
    public Report getFusionReport() {
    	// Same attributes as getReport except allowDecimals, which is not set here.
    	Map<String,String> attributes = new HashMap<String, String>();
        attributes.put("xAxisTitle", messageSource.getMessage("core.report.customerrank.chart.x.axis.name", null, locale));
        attributes.put("yAxisTitle", messageSource.getMessage("core.report.customerrank.chart.y.axis.name", null, locale));
        attributes.put("inverted","true");
        attributes.put("width", "819");
        attributes.put("height", "383");
        attributes.put("chartId", "PortalChart");
        attributes.put("useXLabelformater", "true");
        
        report.setAttributes(attributes);
        report.setTitle(messageSource.getMessage("core.report.customerrank.title", null, locale));
        String month = report.getParams().get("month").toString();
        String year = report.getParams().get("year").toString();
        Calendar cal = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month)-1,1);
        DateFormat dispalyFormat = new SimpleDateFormat(messageSource.getMessage("short.month.year.format", null, locale), locale);
        report.setTitle(report.getTitle()+","+" "+dispalyFormat.format(cal.getTime()));
        String portalDatabaseName = config.getPortalSchemaName();
        StringBuffer query = new StringBuffer();
        query.append(" SELECT  t.id, t.name, sum(a.final_charges * cv.conversion_factor) total")
             .append(" FROM ").append(portalDatabaseName).append(".account_statements a, ").append(portalDatabaseName).append(".tenants t, ")
             .append(portalDatabaseName).append(".currency_value cv ")
             .append(" WHERE  t.id = a.tenant_id ")
             .append(" AND    t.currency = cv.id ")
             .append(" AND    MONTH(a.billing_period_start_date)  =  ? ")
             .append(" AND YEAR(a.billing_period_start_date) = ? ")
             .append(" GROUP BY t.id ")
             .append(" ORDER BY total desc  ")
             .append(" LIMIT 10 ;");
        
        logger.debug("Firing query:" + query.toString());

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<Object> datalist = new ArrayList<Object>();
        try {
            conn = reportDataSource.getConnection();
            pstmt = conn.prepareStatement(query.toString()); 
            pstmt.setString(1, month);
            pstmt.setString(2, year);
            logger.trace("About to fire a query: "+ query);
            rs = pstmt.executeQuery();
            while (rs.next()) {            	
            	// Each row becomes its own map with the total under "value" and the tenant name
            	// under "label", so the JSON is an array of such objects in ranked order.
            	HashMap<String,String> catData = new HashMap<String,String>();
            	catData.put("value", rs.getString(3));
            	catData.put("label", rs.getString(2));
            	datalist.add(catData);
            }  
        } catch (SQLException e) {
            logger.error("Error while generating XML for fusion charts.",e);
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
                logger.debug("Error while closing the resources",e);
            }
        }
        try {
            report.setData(StringEscapeUtils.escapeJavaScript(JSONUtils.toJSONString(datalist)));
        } catch (IOException e) {
            logger.error("Exception occurred while converting chartdata to json",e);
        }
        return report;
    }

}
