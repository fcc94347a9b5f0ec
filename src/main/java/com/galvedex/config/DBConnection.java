package com.galvedex.config;

import com.galvedex.portal.config.Configuration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class which supplies database connections for the portal and report
 * datasources. The connection is selected by dataSourceName, which is matched
 * against the configured schema names.
 * 
 */
public class DBConnection {

    private static Logger logger = Logger.getLogger(DBConnection.class);

    public static final String driver = "com.mysql.jdbc.Driver";

    /**
     * Gets the DBConnection for the corresponding dataSource provided with
     * proper handling of exceptions
     * 
     * @param dataSourceName -
     *            data source identifier
     * @param config -
     *            configuration storing the database parameters
     * @return Connection - returns the corresponding connection, or null if the
     *         data source name matches no configured schema
     * @throws SQLException
     *             when connection creation fails
     *  
     */
    public static Connection getConnection(String dataSourceName, Configuration config)
            throws SQLException {
        Connection connection = null;

        String urlPortal = config.getPortalDatabaseURL();
        String userNamePortal = config.getPortalDatabaseUsername();
        String passwordPortal = config.getPortalDatabasePassword();

        String urlReport = config.getReportDatabaseURL();
        String userNameReport = config.getReportDatabaseUsername();
        String passwordReport = config.getReportDatabasePassword();

        try {

            // Loading the driver class registers it with DriverManager before a connection is
            // asked for.
            Class.forName(driver).newInstance();

            // The report schema is checked first, so if both schema names are equal the report
            // database is used; a name matching neither returns null.
            if (dataSourceName.equals(config.getReportSchemaName())) {
                connection = DriverManager.getConnection(urlReport, userNameReport, passwordReport);
            }
            else if (dataSourceName.equals(config.getPortalSchemaName())) {
                connection = DriverManager.getConnection(urlPortal, userNamePortal, passwordPortal);
            }
        }
        catch (SQLException e) {
            logger.error("### failed to get connection for " + dataSourceName);
            throw e;
        }
        catch (Exception e) {
            logger.error("### failed to get connection for " + dataSourceName);
            throw new SQLException(e);
        }
        return connection;
    }

    /**
     * closes result set, statement and connection.
     * 
     * @param conn
     * @param st
     * @param rs
     * @throws SQLException
     */
    public static void closeResources(Connection conn, Statement st, ResultSet rs)
            throws SQLException {
        // Resources close in reverse order of creation, result set, then statement, then
        // connection; a failing close throws and leaves the later ones open.
        if (rs != null && !rs.isClosed()) {
            rs.close();
        }
        if (st != null && !st.isClosed()) {
            st.close();
        }
        if (conn != null && !conn.isClosed()) {
            conn.close();
        }
    }

    /**
     * Closes all result sets, then statements, then connections found in the
     * supplied array; other objects are ignored.
     * 
     * @param closables
     * @throws SQLException
     */
    public static void closeResources(Object[] closables)
            throws SQLException {
        List<Connection> allConn = new ArrayList<Connection>();
        List<Statement> allStmt = new ArrayList<Statement>();
        List<ResultSet> allRs = new ArrayList<ResultSet>();
        // Objects are sorted by type first so the close order is kept whatever order the array
        // has; a null array throws.
        for (Object obj : closables) {
            if (obj instanceof Connection) {
                allConn.add((Connection) obj);
            }
            else if (obj instanceof Statement) {
                allStmt.add((Statement) obj);
            }
            else if (obj instanceof ResultSet) {
                allRs.add((ResultSet) obj);
            }
        }
        for (ResultSet rs : allRs) {
            if (rs != null && !rs.isClosed()) {
                rs.close();
            }
        }
        for (Statement st : allStmt) {
            if (st != null && !st.isClosed()) {
                st.close();
            }
        }
        for (Connection conn : allConn) {
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        }
    }
}
