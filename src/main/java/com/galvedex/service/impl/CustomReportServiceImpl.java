/*
 * Produces one CSV report of a reports-schema table for a scheduled custom report and returns the
 * written file's path. generateCustomReport first works out the half-open period, then checks that
 * the entity names an existing table, and only then draws the next report number, so bad input
 * fails before a number is used. The nested TableReport builds the query and renders each row
 * through the hooks of the AbstractReport it extends. Each metadata check opens and closes its own
 * connection from the report data source.
 */
package com.galvedex.service.impl;

import com.galvedex.model.Report;
import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.model.Sequence;
import com.galvedex.reports.AbstractReport;
import com.galvedex.service.CustomReportService;
import com.galvedex.service.SequenceService;
import com.galvedex.service.external.exception.NoSuchSequenceException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes a scheduled custom report: the rows of one table of the reports schema created within
 * the report's period, as a CSV file whose path is returned, numbered from a sequence.
 */
@Service("customReportService")
public class CustomReportServiceImpl implements CustomReportService {

    private static Logger logger = Logger.getLogger(CustomReportServiceImpl.class);

    /**
     * The sequence that numbers reports; nextReportNumber creates it the first time it is missing.
     */
    private static final String REPORT_SEQUENCE = "custom_report_sequence";

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    /** The column a row's creation time is kept in; tables without it are reported whole. */
    private static final String CREATED_AT = "created_at";

    @Autowired
    private DataSource reportDataSource;

    /**
     * The arguments are, as ReportService documents them: the scheduled entry, the name of the
     * table to report, the sequence service, the buffer the subject is appended to, the date
     * format, the period's start, and the fixed start and end dates that replace it when both
     * are given.
     */
    @Override
    public String generateCustomReport(ScheduledCustomReports scheduleReport, String entityName,
            SequenceService sequenceService, StringBuffer subjectBuff, String reportDateFormat, Calendar startDate,
            String staticStartDate, String staticEndDate) {
        // This one pattern is used both to parse the fixed dates and to format the dates in the
        // title.
        String pattern = StringUtils.isNotBlank(reportDateFormat) ? reportDateFormat : DEFAULT_DATE_FORMAT;
        Date[] period = period(scheduleReport, pattern, startDate, staticStartDate, staticEndDate);
        // checkTable returns the name as the database spells it, and that spelling is what the
        // query uses.
        String table = checkTable(entityName);
        String reportNumber = nextReportNumber(sequenceService);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("table", table);
        params.put("startDate", period[0]);
        params.put("endDate", period[1]);
        params.put("reportNumber", reportNumber);
        TableReport tableReport = new TableReport(params, reportDataSource, hasColumn(table, CREATED_AT));
        Report report = tableReport.getReport();

        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Calendar lastDay = Calendar.getInstance();
        lastDay.setTime(period[1]);
        // The period's end is exclusive, so one millisecond is taken off for the title: a daily
        // report from midnight of day D to midnight of the next day is titled D - D.
        lastDay.add(Calendar.MILLISECOND, -1);
        String title = entityName + " report #" + reportNumber + ": " + format.format(period[0]) + " - "
                + format.format(lastDay.getTime());
        report.setTitle(title);
        // The subject gets the title even when the report file was not written.
        subjectBuff.append(title);

        // A null report file means nothing was written; the caller then gets null instead of a
        // path.
        if (report.getReportFile() == null) {
            logger.error("Custom report " + title + " was not written");
            return null;
        }
        logger.info("Custom report " + title + " written to " + report.getReportFile().getAbsolutePath() + " with "
                + report.getAttributes().get("number_of_records") + " records");
        return report.getReportFile().getAbsolutePath();
    }

    /**
     * The period [start, end): the fixed dates when both are given (the end day included), else
     * one period of the schedule's frequency from startDate (now when null).
     */
    private Date[] period(ScheduledCustomReports scheduleReport, String pattern, Calendar startDate,
            String staticStartDate, String staticEndDate) {
        // Both fixed dates must be non-blank to be used. A single one is ignored, and the
        // schedule's frequency decides the period.
        if (StringUtils.isNotBlank(staticStartDate) && StringUtils.isNotBlank(staticEndDate)) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range values, such as a month of 13, rather than
            // rolling them into the following year.
            format.setLenient(false);
            try {
                Date start = format.parse(staticStartDate);
                Calendar end = Calendar.getInstance();
                end.setTime(format.parse(staticEndDate));
                // One day is added so the end date's own rows are included, so equal start and end
                // dates give a one-day period.
                end.add(Calendar.DATE, 1);
                // Only a start later than the end date fails here, because the end has already
                // been moved one day on.
                if (!start.before(end.getTime())) {
                    throw new IllegalArgumentException("Report start " + staticStartDate + " is after its end "
                            + staticEndDate);
                }
                return new Date[] { start, end.getTime() };
            } catch (ParseException e) {
                throw new IllegalArgumentException("Report dates " + staticStartDate + " and " + staticEndDate
                        + " do not match " + pattern, e);
            }
        }
        // The caller's Calendar is cloned, so adding to the end never changes it.
        Calendar start = startDate != null ? (Calendar) startDate.clone() : Calendar.getInstance();
        Calendar end = (Calendar) start.clone();
        // The frequency is trimmed and compared ignoring case, so " Weekly " matches. A null
        // frequency becomes the empty string and ends in the exception below.
        String frequency = scheduleReport.getFrequency() != null ? scheduleReport.getFrequency().trim() : "";
        if ("daily".equalsIgnoreCase(frequency)) {
            end.add(Calendar.DATE, 1);
        } else if ("weekly".equalsIgnoreCase(frequency)) {
            end.add(Calendar.DATE, 7);
        } else if ("monthly".equalsIgnoreCase(frequency)) {
            // Calendar clamps the day, so a period starting on day 31 ends on the last day of a
            // shorter following month.
            end.add(Calendar.MONTH, 1);
        } else if ("quarterly".equalsIgnoreCase(frequency)) {
            end.add(Calendar.MONTH, 3);
        } else if ("yearly".equalsIgnoreCase(frequency)) {
            end.add(Calendar.YEAR, 1);
        } else {
            throw new IllegalArgumentException("Unknown report frequency " + scheduleReport.getFrequency());
        }
        return new Date[] { start.getTime(), end.getTime() };
    }

    /**
     * The entity name must be a plain name of a table of the reports schema; it is pasted into
     * the query only then.
     */
    private String checkTable(String entityName) {
        // The pattern allows only letters, digits and underscores and rejects a leading digit.
        // This keeps quotes and backticks out of the name that TableReport later pastes into its
        // SQL.
        if (entityName == null || !entityName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("invalid report entity " + entityName);
        }
        Connection conn = null;
        ResultSet tables = null;
        try {
            conn = reportDataSource.getConnection();
            DatabaseMetaData metaData = conn.getMetaData();
            // The name is passed as a metadata pattern, in which an underscore matches any one
            // character. The loop therefore compares each returned name ignoring case and returns
            // the database's own spelling of the first exact match.
            tables = metaData.getTables(conn.getCatalog(), null, entityName, new String[] { "TABLE", "VIEW" });
            while (tables.next()) {
                if (entityName.equalsIgnoreCase(tables.getString("TABLE_NAME"))) {
                    return tables.getString("TABLE_NAME");
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the tables of the reports schema", e);
        } finally {
            close(tables, conn);
        }
        throw new IllegalArgumentException("No table " + entityName + " in the reports schema");
    }

    private boolean hasColumn(String table, String column) {
        Connection conn = null;
        ResultSet columns = null;
        try {
            conn = reportDataSource.getConnection();
            // True when the metadata lists at least one column matching the name; a null schema
            // means any schema is searched.
            columns = conn.getMetaData().getColumns(conn.getCatalog(), null, table, column);
            return columns.next();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the columns of " + table, e);
        } finally {
            close(columns, conn);
        }
    }

    /**
     * The result set is closed before its connection. A failure while closing is only logged at
     * debug level, so it never replaces the method's result or its exception.
     */
    private void close(ResultSet rs, Connection conn) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            logger.debug("Error while closing the resources", e);
        }
    }

    /**
     * The next value of the report sequence, which is created on first use.
     */
    private String nextReportNumber(SequenceService sequenceService) {
        // The lookup is made only for its exception: a missing sequence is created, and nextValue
        // then draws from it in either case.
        try {
            sequenceService.findBySequenceName(REPORT_SEQUENCE);
        } catch (NoSuchSequenceException e) {
            logger.debug("Creating sequence " + REPORT_SEQUENCE);
            sequenceService.createSequence(new Sequence(REPORT_SEQUENCE));
        }
        return sequenceService.nextValue(REPORT_SEQUENCE);
    }

    /**
     * The rows of one table as CSV: a header of the column names, then one line per row.
     */
    private static class TableReport extends AbstractReport {

        private final boolean byCreation;

        private Object lastId;

        TableReport(Map<String, Object> params, DataSource reportDataSource, boolean byCreation) {
            super(params, reportDataSource);
            this.byCreation = byCreation;
        }

        @Override
        protected Statement getStatement(Connection conn) throws SQLException {
            Map<String, Object> params = report.getParams();
            // Backticks quote the table name, which checkTable has already limited to letters,
            // digits and underscores.
            StringBuilder query = new StringBuilder("SELECT * FROM `" + params.get("table") + "`");
            if (byCreation) {
                // The range includes its start and excludes its end, matching the period built by
                // period(), and rows come oldest first.
                query.append(" WHERE " + CREATED_AT + " >= ? AND " + CREATED_AT + " < ? ORDER BY " + CREATED_AT);
            }
            PreparedStatement pstmt = conn.prepareStatement(query.toString());
            if (byCreation) {
                // The bind order follows the placeholders: index 1 takes the start and index 2 the
                // end.
                pstmt.setTimestamp(1, new Timestamp(((Date) params.get("startDate")).getTime()));
                pstmt.setTimestamp(2, new Timestamp(((Date) params.get("endDate")).getTime()));
            }
            return pstmt;
        }

        @Override
        protected ResultSet executeQuery(Statement pstmt) throws SQLException {
            return ((PreparedStatement) pstmt).executeQuery();
        }

        @Override
        protected String getHeader(Statement pstmt) throws SQLException {
            // Column labels, not column names, head the columns, and each label goes through the
            // same CSV quoting as the values.
            ResultSetMetaData metaData = ((PreparedStatement) pstmt).getMetaData();
            List<String> names = new ArrayList<String>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                names.add(csv(metaData.getColumnLabel(i)));
            }
            return StringUtils.join(names, ",");
        }

        @Override
        protected List<String> getRecord(Statement pstmt, ResultSet rs) throws SQLException {
            int count = rs.getMetaData().getColumnCount();
            List<String> values = new ArrayList<String>(count);
            for (int i = 1; i <= count; i++) {
                Object value = rs.getObject(i);
                // SQL NULL is written as an empty field, so it cannot be told apart from an empty
                // string.
                values.add(value == null ? "" : csv(value.toString()));
            }
            // This is set on every row, so after the last row it holds that row's first column.
            lastId = getUniqueId(rs);
            List<String> records = new ArrayList<String>(1);
            records.add(StringUtils.join(values, ","));
            return records;
        }

        @Override
        protected Object getUniqueId(ResultSet rs) throws SQLException {
            return rs.getObject(1);
        }

        @Override
        protected void updateWithLastAddedRecrod() {
            // With no rows, lastId stays null and no last_added_record attribute is set.
            if (lastId != null) {
                report.getAttributes().put("last_added_record", lastId.toString());
            }
        }

        /**
         * A table report draws no chart.
         */
        @Override
        public Report getFusionReport() {
            return null;
        }

        @Override
        protected void setFileType() {
            report.getAttributes().put("file_type", "csv");
        }

        /**
         * A value holding a comma, double quote, CR or LF is wrapped in double quotes with each
         * inner quote doubled, so a"b,c becomes "a""b,c".
         */
        private static String csv(String value) {
            if (StringUtils.containsAny(value, ",\"\r\n")) {
                return "\"" + value.replace("\"", "\"\"") + "\"";
            }
            return value;
        }
    }
}
