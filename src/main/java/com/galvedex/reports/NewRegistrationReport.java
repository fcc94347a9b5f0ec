/*
 * Builds a stacked chart of how many tenants were created per day between two dates, split by
 * account type, in two output shapes. getReport and getFusionReport both localize the axis titles
 * and the title and turn the MM/dd/yyyy "startDate" and "endDate" parameters into a display range.
 * They then build one query with a count column per accountTypes entry, set the session's
 * lc_time_names, and read each row into a category plus one value per account type. getReport
 * emits plain names and string lists, while getFusionReport emits label/value maps, seriesname and
 * fixed colors. Both change and return the single Report field.
 */
package com.galvedex.reports;

import com.galvedex.model.AccountType;
import com.galvedex.model.Report;
import com.galvedex.portal.reports.GenericReport;
import com.galvedex.utils.JSONUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Report on new registrants for the given date range
 * 
 */
public class NewRegistrationReport implements GenericReport {
    private static Logger logger = Logger.getLogger(NewRegistrationReport.class);

    private DataSource reportDataSource;

    private Report report = new Report();

    /** To map accountType ids to names when building the query. */
    private List<AccountType> accountTypes = null;
    /**
     * Used for message lookups and the display date format; the deprecated constructor leaves it
     * at the JVM default.
     */
    private Locale locale = Locale.getDefault();

    private MessageSource messageSource = null;

    /**
     * Builds its own message source on the "ApplicationResource" bundle and keeps the default
     * locale from the field initializer.
     */
    @Deprecated
    public NewRegistrationReport(Map<String, Object> params, DataSource reportDataSource,
            List<AccountType> accountTypes) {
        report.setParams(params);
        this.reportDataSource = reportDataSource;
        this.accountTypes = accountTypes;
        ResourceBundleMessageSource applicationResource = new ResourceBundleMessageSource();
        applicationResource.setBasename("ApplicationResource");
        this.messageSource = applicationResource;
    }

    public NewRegistrationReport(Map<String, Object> params, DataSource reportDataSource,
            List<AccountType> accountTypes, Locale locale, MessageSource messageSource) {
        report.setParams(params);
        this.reportDataSource = reportDataSource;
        this.accountTypes = accountTypes;
        this.locale = locale;
        this.messageSource = messageSource;
    }

    /* (non-Javadoc)
     * @see com.galvedex.portal.reports.GenericReport#getReport()
     */
    @Override
    public Report getReport() {
        Map<String, String> attributes = new HashMap<String, String>();

        // Setting chart properties
        attributes.put("xAxisTitle", messageSource.getMessage("core.report.newregistration.chart.x.axis.name", null,
                locale));
        attributes.put("yAxisTitle", messageSource.getMessage("core.report.newregistration.chart.y.axis.name", null,
                locale));
        // Only this variant sets width, height and allowDecimals; getFusionReport leaves them out.
        attributes.put("width", "820");
        attributes.put("height", "525");
        attributes.put("chartId", "PortalChart");
        attributes.put("stacking", "normal");
        attributes.put("precision", "0");
        attributes.put("allowDecimals", "false");

        report.setAttributes(attributes);

        // Setting chart title
        report.setTitle(messageSource.getMessage("core.report.newregistration.title", null, locale));

        String startDate = null;
        String endDate = null;

        // Setting export data range
        startDate = report.getParams().get("startDate").toString();
        // A missing parameter throws NullPointerException from toString. The raw strings are later
        // bound into the query, so they must match the %m/%d/%Y pattern used by STR_TO_DATE.
        endDate = report.getParams().get("endDate").toString();

        logger.debug("StartDate: " + startDate);
        logger.debug("endDate: " + endDate);
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");

        DateFormat dispalyFormat = new SimpleDateFormat(messageSource.getMessage("dateonly.format.forTitle", null,
                locale), locale);
        // The raw parameter strings stay as the title range if parsing below fails; the error is
        // only logged and the report goes on.
        String displayStartDate = startDate;
        String displayEndDate = endDate;

        // Used as the DATE_FORMAT pattern for category labels, taken from messages so each locale
        // can order day and month its own way.
        String sqlMonthDateFormat = messageSource.getMessage("sql.month.date.format", null, locale);
        try {
            displayStartDate = dispalyFormat.format(df.parse(startDate));
            displayEndDate = dispalyFormat.format(df.parse(endDate));
        } catch (ParseException pe) {
            logger.error("Error while parsing the date.", pe);
        }

        // Creating query
        report.setTitle(report.getTitle() + " " + displayStartDate + " - " + displayEndDate);
        StringBuffer query = new StringBuffer();
        query.append("SELECT ");
        // The formatted creation day is result column 1 and becomes the category label of each
        // row.
        query.append(" DATE_FORMAT(r.created_at, '" + sqlMonthDateFormat + "') as created_at,");
        AccountType act = null;
        // Adds one count column per account type, aliased by its name, in list order. With types
        // Retail (id 1) and Trial (id 3) this gives sum(if(r.account_type=1,1,0)) as 'Retail' ,
        // sum(if(r.account_type=3,1,0)) as 'Trial'. That order lets the read loop map column i + 2
        // to accountTypes entry i.
        for (int i = 0; i < accountTypes.size(); i++) {
            act = accountTypes.get(i);
            query.append(" sum(if(r.account_type=" + act.getId() + ",1,0)) as '" + act.getName() + "'");
            if (i < accountTypes.size() - 1)
                query.append(" , ");
        }
        query.append(" FROM tenants AS r ");

        query.append(" WHERE ");
        // The end date is extended to 23:59:59 so the whole last day falls inside the range.
        query.append(" r.created_at between STR_TO_DATE(CONCAT(?, ' 00:00:00'),'%m/%d/%Y %T') AND  STR_TO_DATE(CONCAT(?, ' 23:59:59'),'%m/%d/%Y %T') AND r.state != 5 ");

        // Groups by calendar day, so each result row is one day with at least one matching tenant;
        // days without registrations produce no category.
        query.append(" group by DATE_FORMAT(r.created_at, '" + "%d-%Y-%m" + "') ");

        query.append(" order by r.created_at ;");

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        HashMap<String, Object> reportData=new HashMap<String, Object>();
        try {
            conn = reportDataSource.getConnection();
            pstmt = conn.prepareStatement(query.toString());

            //Setting the locale so that mysql format names (Month/day) into the specific locale
            //This is to support display of Mmm dd /  dd Mmm formats base on the locale 	
            String lcTimeNames = messageSource.getMessage("locale.string.with.country", null, locale);
            lcTimeNames = "SET lc_time_names = '" + lcTimeNames + "'";
            // Runs on the same connection as the prepared query and before it executes, which is
            // what makes the setting apply to its DATE_FORMAT names.
            Statement localeStmt = conn.createStatement();
            try {
                localeStmt.execute(lcTimeNames);
            } finally {
                localeStmt.close();
            }

            logger.trace("About to fire a query: " + query.toString());
            // Index 1 is the start date and 2 the end date, matching the two placeholders of the
            // BETWEEN clause.
            pstmt.setString(1, startDate);
            pstmt.setString(2, endDate);
            rs = pstmt.executeQuery();
            // Now the data
            ArrayList<String> categories = new ArrayList<String>();
            // One series per account type is created before reading, at the same index as its
            // column, so every series gets one value per row. The display name is looked up under
            // registration.accounttype.<lowercased name>, falling back to the type's own name.
            ArrayList<HashMap<String, Object>> series = new ArrayList<HashMap<String, Object>>(accountTypes.size());
            for (int i = 0; i < accountTypes.size(); i++) {
                HashMap<String, Object> tempSeriesi = new HashMap<String, Object>();
                ArrayList<String> tempDatai = new ArrayList<String>();
                tempSeriesi.put("name", messageSource.getMessage("registration.accounttype."
                        + accountTypes.get(i).getName().toLowerCase(), null, accountTypes.get(i).getName(), locale));
                tempSeriesi.put("data", tempDatai);
                series.add(i, tempSeriesi);
            }
            while (rs.next()) {
                // First one is the category
                categories.add(rs.getString(1));
                // Now all the other values
                for (int i = 0; i < accountTypes.size(); i++) {

                    ArrayList<String> data;
                    // The unchecked cast holds because each series map stores an ArrayList<String>
                    // under "data" above; counts are kept as the strings JDBC returns.
                    data = ((ArrayList<String>) series.get(i).get("data"));
                    data.add(rs.getString(i + 2));
                }
            }
            
            // Put only after a full read; a SQL error is thrown on.
            reportData.put("categories", categories);
            reportData.put("series", series);
            
            
        } catch (SQLException e) {
            // SQL failures are logged and rethrown unchecked; the finally block still closes the
            // result set, statement and connection.
            logger.error("Error while generating XML for fusion charts.", e);
            throw new RuntimeException(e);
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
        try{
        	// A conversion failure is only logged, leaving whatever data the Report already held.
        	report.setData(StringEscapeUtils.escapeJavaScript(JSONUtils.toJSONString(reportData)));
        } catch (IOException e) {
			logger.error("Exception while converting to json in new registration report", e);
		}
        logger.info("report json data" + report.getData());
        return report;
    }

    /* (non-Javadoc)
     * @see com.galvedex.portal.reports.GenericReport#getFusionReport()
     */
    @Override
    public Report getFusionReport() {
        Map<String, String> attributes = new HashMap<String, String>();

        // Setting chart properties
        attributes.put("xAxisTitle", messageSource.getMessage("core.report.newregistration.chart.x.axis.name", null,
                locale));
        attributes.put("yAxisTitle", messageSource.getMessage("core.report.newregistration.chart.y.axis.name", null,
                locale));
        // Same title, date handling and query as getReport, without width, height or
        // allowDecimals.
        attributes.put("chartId", "PortalChart");
        attributes.put("stacking", "normal");
        attributes.put("precision", "0");

        report.setAttributes(attributes);

        // Setting chart title
        report.setTitle(messageSource.getMessage("core.report.newregistration.title", null, locale));

        String startDate = null;
        String endDate = null;

        // Setting export data range
        startDate = report.getParams().get("startDate").toString();
        endDate = report.getParams().get("endDate").toString();

        logger.debug("StartDate: " + startDate);
        logger.debug("endDate: " + endDate);
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy");

        DateFormat dispalyFormat = new SimpleDateFormat(messageSource.getMessage("dateonly.format.forTitle", null,
                locale), locale);
        String displayStartDate = startDate;
        String displayEndDate = endDate;

        String sqlMonthDateFormat = messageSource.getMessage("sql.month.date.format", null, locale);

        try {
            displayStartDate = dispalyFormat.format(df.parse(startDate));
            displayEndDate = dispalyFormat.format(df.parse(endDate));
        } catch (ParseException pe) {
            logger.error("Error while parsing the date.", pe);
        }

        // Creating query
        report.setTitle(report.getTitle() + " " + displayStartDate + " - " + displayEndDate);
        // The query matches getReport's exactly, so the same column-to-accountTypes alignment
        // applies.
        StringBuffer query = new StringBuffer();
        query.append("SELECT ");
        query.append(" DATE_FORMAT(r.created_at, '" + sqlMonthDateFormat + "') as created_at,");
        AccountType act = null;
        for (int i = 0; i < accountTypes.size(); i++) {
            act = accountTypes.get(i);
            query.append(" sum(if(r.account_type=" + act.getId() + ",1,0)) as '" + act.getName() + "'");
            if (i < accountTypes.size() - 1)
                query.append(" , ");
        }
        query.append(" FROM tenants AS r ");

        query.append(" WHERE ");
        query.append(" r.created_at between STR_TO_DATE(CONCAT(?, ' 00:00:00'),'%m/%d/%Y %T') AND  STR_TO_DATE(CONCAT(?, ' 23:59:59'),'%m/%d/%Y %T') AND r.state != 5 ");

        query.append(" group by DATE_FORMAT(r.created_at, '" + "%d-%Y-%m" + "') ");

        query.append(" order by r.created_at ;");

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        HashMap<String, Object> reportData = new HashMap<String, Object>();

        try {
            conn = reportDataSource.getConnection();
            pstmt = conn.prepareStatement(query.toString());

            //Setting the locale so that mysql format names (Month/day) into the specific locale
            //This is to support display of Mmm dd /  dd Mmm formats base on the locale 	
            String lcTimeNames = messageSource.getMessage("locale.string.with.country", null, locale);
            lcTimeNames = "SET lc_time_names = '" + lcTimeNames + "'";
            Statement localeStmt = conn.createStatement();
            try {
                localeStmt.execute(lcTimeNames);
            } finally {
                localeStmt.close();
            }

            logger.trace("About to fire a query: " + query.toString());
            pstmt.setString(1, startDate);
            pstmt.setString(2, endDate);
            rs = pstmt.executeQuery();
            // Now the data
            ArrayList<Object> categories = new ArrayList<Object>();
            ArrayList<HashMap<String, Object>> series = new ArrayList<HashMap<String, Object>>(accountTypes.size());
            for (int i = 0; i < accountTypes.size(); i++) {
                HashMap<String, Object> tempSeriesi = new HashMap<String, Object>();
                ArrayList<Object> tempDatai = new ArrayList<Object>();
                // Colors are set only for retail, corporate and trial, compared through the
                // lowercased name; any other type gets no color key. The lowercased name also
                // forms the message key for seriesname.
                String account_type_name = accountTypes.get(i).getName().toLowerCase();
                if (account_type_name.equals("retail")) {
                    tempSeriesi.put("color", "9cd8e3, 86b6c0");
                } else if (account_type_name.equals("corporate")) {
                    tempSeriesi.put("color", "86b6c0, d8d373");
                } else if (account_type_name.equals("trial")) {
                    tempSeriesi.put("color", "ade29a, 92be83");
                }
                tempSeriesi.put("seriesname", messageSource.getMessage("registration.accounttype." + account_type_name,
                        null, accountTypes.get(i).getName(), locale));
                tempSeriesi.put("data", tempDatai);
                series.add(i, tempSeriesi);
            }
            // Each row yields one label map and one value map per series, so every series stays
            // the same length as categories.
            while (rs.next()) {
                // First one is the category
                HashMap<String, String> catData = new HashMap<String, String>();
                catData.put("label", rs.getString(1));
                categories.add(catData);
                // Now all the other values
                for (int i = 0; i < accountTypes.size(); i++) {

                    ArrayList<Object> data;
                    data = ((ArrayList<Object>) series.get(i).get("data"));
                    HashMap<String, String> tempData = new HashMap<String, String>();
                    tempData.put("value", rs.getString(i + 2));
                    data.add(tempData);
                }
            }

            // Stored only after all rows are read; an SQLException skips this and is rethrown
            // after logging.
            reportData.put("categories", categories);
            reportData.put("series", series);

        } catch (SQLException e) {
            logger.error("Error while generating XML for fusion charts.", e);
            throw new RuntimeException(e);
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
        try {
            // As in getReport, a conversion failure is only logged and the report returns with its
            // previous data.
            report.setData(StringEscapeUtils.escapeJavaScript(JSONUtils.toJSONString(reportData)));
        } catch (IOException e) {
            logger.error("Exception while converting to json in new registration report", e);
        }
        
        // Logs the full escaped JSON at info level on every call.
        logger.info("report json data" + report.getData());
        return report;
    }
}
