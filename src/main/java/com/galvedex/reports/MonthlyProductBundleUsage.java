/*
 * Builds chart data for spend per product bundle in one billing month, converted by each tenant's
 * currency factor. The month and year are read from the "month" and "year" params. getReport fills
 * the instance's Report with chart attributes and a localized title, then runs one prepared query
 * against the configured portal schema. It stores the result as JavaScript-escaped JSON that holds
 * the same rows twice: as parallel category and value lists, and as a list of name/spend maps.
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
 * This report generates month's product bundle wise charts for the given month.
 * 
 */
public class MonthlyProductBundleUsage implements GenericReport {
    private static Logger logger = Logger.getLogger(MonthlyProductBundleUsage.class);
    private DataSource reportDataSource;
    private Report report = new Report();
    private Configuration config;
    /**
     * Stays the JVM default when the deprecated constructor builds its own ApplicationResource
     * message source.
     */
    private Locale locale = Locale.getDefault();
    private MessageSource messageSource =null;

    @Deprecated
    public MonthlyProductBundleUsage(Map<String, Object> params, DataSource reportDataSource,
            Configuration config) {
        report.setParams(params);
        this.reportDataSource = reportDataSource;
        this.config = config;
        ResourceBundleMessageSource applicationResource = new ResourceBundleMessageSource();
        applicationResource.setBasename("ApplicationResource");
        this.messageSource = applicationResource;
    }
    
    public MonthlyProductBundleUsage(Map<String, Object> params, DataSource reportDataSource,
            Configuration config, Locale locale, MessageSource messageSource) {
        report.setParams(params);
        this.reportDataSource = reportDataSource;
        this.config = config;
        this.locale = locale;
        this.messageSource = messageSource;
    }

    @Override
    public Report getReport() {
        logger.debug("Entering getReport");
        // Attributes are rebuilt on every call and replace the Report's earlier ones; unlike the
        // rank report, no inverted or label-format flags are set.
        Map<String,String> attributes = new HashMap<String, String>();
        attributes.put("xAxisTitle", messageSource.getMessage("core.report.monthlyproductbundleusage.chart.x.axis.name", null, locale));
        attributes.put("yAxisTitle", messageSource.getMessage("core.report.monthlyproductbundleusage.chart.y.axis.name", null, locale));
        attributes.put("width", "820");
        attributes.put("height", "525");
        attributes.put("chartId", "PortalChart");
        report.setAttributes(attributes);
        String month = report.getParams().get("month").toString();
        String year = report.getParams().get("year").toString();
        // Calendar months are zero-based, so month "11" maps to index 10, November, day one; this
        // date only feeds the title.
        Calendar cal = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month)-1,1);
        DateFormat dispalyFormat = new SimpleDateFormat(messageSource.getMessage("full.month.year.format", null, locale), locale); 
        // Unlike the rank report, the title and month are joined by a single space and use the
        // full.month.year.format pattern.
        report.setTitle(messageSource.getMessage("core.report.monthlyproductbundleusage.title", null, locale) + " " + dispalyFormat.format(cal.getTime()));
        String portalDatabaseName = config.getPortalSchemaName();
    	StringBuffer query = new StringBuffer();
    	
    	// The month and year test sits inside SUM(IF(...)), not in WHERE, so every bundle with any
    	// usage row appears; one whose usage falls only in other months shows a spend of 0. Rows
    	// are grouped per bundle and sorted by spend descending, with no limit. The columns are 1
    	// spend, 2 bundle name.
    	query.append(" SELECT SUM( if (MONTH(usg.billing_period_start_date) = ? AND  YEAR(usg.billing_period_start_date) = ? ,usg.daily_spend*cv.conversion_factor,0))  AS spend, bundle.name ")
		 .append("  FROM ").append(portalDatabaseName).append(".subscriptions sub, ")
		 .append(portalDatabaseName).append(".product_bundles bundle,")
		 .append(portalDatabaseName).append(".user_daily_usage usg, ")
		 .append(portalDatabaseName).append(".currency_value cv, ")
		 .append(portalDatabaseName).append(".tenants t")
		 .append(" WHERE sub.id = usg.subscription_id ")
		 .append(" AND   t.id = usg.tenant_id ")
		 .append(" AND   t.currency = cv.id")
		 .append(" AND   sub.product_bundle_id = bundle.id ")
        .append(" group by bundle.id ")
        .append(" ORDER BY spend desc;");
     logger.debug("Firing query: " + query.toString());

     Connection conn = null;
     ResultSet rs = null;
     PreparedStatement pstmt = null;
     StringBuilder strXML = new StringBuilder();
     ArrayList<String> data1 = new ArrayList<String>();
     ArrayList<String> categories = new ArrayList<String>();
     ArrayList<Object> bundleUsageList = new ArrayList<Object>();
     try {
         conn = reportDataSource.getConnection();
         pstmt = conn.prepareStatement(query.toString());
         // Both placeholders are in the SELECT clause, so parameter 1 is the month and parameter 2
         // the year, in the order they appear in the IF.
         pstmt.setString(1, month);
         pstmt.setString(2, year);
         logger.trace("About to fire a query: "+ query);
         rs = pstmt.executeQuery();
         // Each row is recorded twice: name and spend go to the parallel categories and data1
         // lists at the same index, and again as one map keyed productname and data in
         // bundleUsageList.
         while (rs.next()) {
         	categories.add(rs.getString(2));
         	data1.add(rs.getString(1)); 
         	HashMap<String,String> tempSeriesi = new HashMap<String,String>();
         	tempSeriesi.put("productname", rs.getString(2));
         	tempSeriesi.put("data", rs.getString(1));
         	bundleUsageList.add(tempSeriesi);
         }
         logger.trace(" XML String is " + strXML);
     } catch (SQLException e) {
         logger.error("Error while generating XML for fusion charts.",e);
         // The SQL failure is logged, then rethrown unchecked after the finally block runs.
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
     // The resulting JSON has "series" holding one data list, "categories", and "usageMap", the
     // list of per-bundle maps; if conversion throws IOException, only a log entry is made and the
     // report data keeps its earlier value.
     HashMap<String,Object> series1 = new HashMap<String, Object>();
     series1.put("data",data1);
     ArrayList<HashMap<String,Object>> series = new ArrayList<HashMap<String,Object>>();
     series.add(series1);
     HashMap<String,Object> chartData = new HashMap<String, Object>();
     chartData.put("series", series);  
     chartData.put("categories", categories); 
     chartData.put("usageMap", bundleUsageList);
     try {
         report.setData(StringEscapeUtils.escapeJavaScript(JSONUtils.toJSONString(chartData)));
     } catch (IOException e) {
         logger.error("Exception occurred while converting chartdata to json",e);
     }
    logger.debug("Leaving getReport");
    return report;
    }
    
	@Override
	public Report getFusionReport() {
		return null;
	}

}
