package com.galvedex.reports;

import com.galvedex.model.Report;
import com.galvedex.portal.reports.GenericReport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base class for custom report. It provides basic functionality of creating a generic report, making database call and generating a csv.
 */
public abstract class AbstractReport implements GenericReport {
    private static Logger logger = Logger.getLogger(AbstractReport.class);

    protected DataSource reportDataSource;
    protected Report report;
    /**
     * Counts only the non-empty lines written by generateReport. It is never reset, so a second
     * getReport on the same instance adds to the first count.
     */
    protected int recordCount = 0;

    /**
     * The Report is created once per instance, so every getReport call on the same instance fills
     * and returns this same object.
     */
    protected AbstractReport(Map<String, Object> params,DataSource reportDataSource) {
        super();
        this.report = new Report();
        report.setParams(params);
        this.reportDataSource = reportDataSource;

    }

    public DataSource getReportDataSource() {
        return reportDataSource;
    }

    public void setReportDataSource(DataSource reportDataSource) {
        this.reportDataSource = reportDataSource;
    }

    /**
     * If Child class do not override then default Bufferwriter will be returned which os bufferloaded with FileWriter object.
     * 
     * @return
     */
    protected Writer getWriter() {
        // Stays null when the temp file or its writer cannot be created. The error is only logged
        // and null is returned.
        BufferedWriter bw = null;
        try {
            // A new temp file and writer on every call, since getReport closes the writer once done.
            report.setReportFile(File.createTempFile("report", ""));
            bw = new BufferedWriter(new FileWriter(report.getReportFile()));
            logger.debug("Returing " + bw.getClass().getName() + " class from Abstract class as default");

        } catch (FileNotFoundException e) {
            logger.error("Exception while creating a temp file",e);
        } catch (IOException e) {
            logger.error("Exception while creating a temp file",e);
        }
        return bw;
    }

    /**
     * Gets header/column name, and records for the query and writes it to output stream. Write the header only if child class provides it otherwise do not write any header..writes the footer only if child class provides it otherwise do not write any footer. If record object is empty then
     * does not write last empty line.
     * 
     * @param writer
     * @param pstmt
     * @param rs
     * @throws SQLException
     * @throws IOException
     */
    protected void generateReport(Writer writer, Statement pstmt, ResultSet rs) throws SQLException, IOException {
        // The header is asked for before the first rs.next(), so it can draw only on the
        // statement, never on row values.
        String header = getHeader(pstmt);
        if (StringUtils.isNotEmpty(header)) {
            writer.write(header);
            writeLine(writer);
        }
        while (rs.next()) {
            List<String> records = getRecord(pstmt, rs);
            // One result row may expand to several output lines, or to none.
            if (records != null && !records.isEmpty()) {
                // Empty entries are skipped; getRecord might add them if there is no data for that particular resource
                for (String record : records) {
                    if (StringUtils.isNotEmpty(record)) {
                        writer.write(record);
                        writeLine(writer);
                        // Flushing after every line keeps the temp file current with the rows read
                        // so far.
                        writer.flush();
                        recordCount++;
                    }
                }
            }
        }
        // By now the result set is past its last row, so a footer cannot read column values from
        // rs.
        String footer = getFooter(pstmt,rs);
        if (StringUtils.isNotEmpty(footer))
            writer.write(footer);
        // These run only after every row is written. An exception in the loop leaves the file type
        // and record count unset.
        setFileType();
        // Stored as a decimal string; three non-empty lines written gives "3".
        report.getAttributes().put("number_of_records", Integer.toString(recordCount));
        // Get the last added record of a particular resource in case of periodical report.
        updateWithLastAddedRecrod();
    }

    /*
     * if child needs special handling for resource in case of periodical report queries then child can provide how it wants to store it and how to read at time of creating header based on resource.
     * 
     * @return
     */
    protected abstract Object getUniqueId(ResultSet rs) throws SQLException;

    /**
     * Child class shold provide its own implementation to fill Report Attributes object in case of periodical report.
     * 
     */
    protected abstract void updateWithLastAddedRecrod();

    /**
     * If header is returned, it will be printed before any record is added.
     * 
     * @param pstmt
     * @return
     * @throws SQLException
     */
    protected abstract String getHeader(Statement pstmt) throws SQLException;

    /**
     * Implementing class will provide the record after adding it for every record returned from query.
     * 
     * @param pstmt
     * @param rs
     * @return
     * @throws SQLException
     */
    protected abstract List<String> getRecord(Statement pstmt, ResultSet rs) throws SQLException;

    /**
     * If footer is returned, it will be printed after any record is added.
     * 
     * @param pstmt
     * @param rs
     * @return
     * @throws SQLException
     */
    protected String getFooter(Statement pstmt, ResultSet rs) throws SQLException {
        return null;
    };

    /**
     * Default implementation: writes a newline.
     * 
     * @param writer
     * @throws IOException
     */
    protected void writeLine(Writer writer) throws IOException {
        // Always "\n", whatever the platform separator. Subclasses override this for other line
        // endings.
        writer.write("\n");
    }

    @Override
    public Report getReport() {
        Connection conn = null;
        Statement pstmt = null;
        ResultSet rs = null;
        Writer bw = null;
        try {
            // The temp file is created only after the query has run, so a failed connection or
            // query never creates one. Errors are logged and not rethrown.
            conn = this.reportDataSource.getConnection();
            pstmt = this.getStatement(conn);
            rs = this.executeQuery(pstmt);
            bw = getWriter();
            generateReport(bw, pstmt, rs);
        } catch (SQLException e) {
            logger.error("Error while generating CSV for custom reports.",e);
        } catch (IOException e) {
            logger.error("Error while generating CSV for custom reports.",e);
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
                // The writer is flushed and closed after the database resources, and its close
                // failure is only logged.
                if (bw != null) { 
                    try {
                        bw.flush(); 
                        bw.close(); 
                    } catch (IOException e) { 
                        logger.error("Error while closing the bufferedwriter", e);
                    } 
                } 
            } catch (SQLException e) {
                logger.error("Error while closing the resources",e);
            }
        }

        // Returned even after a failure, possibly without file type, count or file contents.
        return report;

    }

    protected abstract Statement getStatement(Connection conn) throws SQLException;

    protected abstract ResultSet executeQuery(Statement pstmt) throws SQLException;

    /**
     * Child class should implement how it wants to set file type in Report.attribute
     */
    protected abstract void setFileType();

}
