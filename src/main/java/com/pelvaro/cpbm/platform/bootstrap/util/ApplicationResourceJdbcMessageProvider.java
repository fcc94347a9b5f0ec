/*
 * Extends the synyx JDBC message provider. Setting the data source also probes for the message
 * tables and creates them, along with a changelog table and an index, when the probe fails.
 * deleteMessages removes every message row for one basename.
 */
package com.pelvaro.cpbm.platform.bootstrap.util;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.Assert;
import org.synyx.messagesource.jdbc.JdbcMessageProvider;

/**
 * This class extends the JdbcMessageProvider functionality
 * 
 */
public class ApplicationResourceJdbcMessageProvider extends
        JdbcMessageProvider {

    static Logger logger = Logger
            .getLogger(ApplicationResourceJdbcMessageProvider.class);
    /**
     * Built only in setDataSource, so deleteMessages requires setDataSource to have run first.
     */
    private JdbcTemplate template;
    /**
     * The first %s is filled with the delimited table name and the second with the delimited
     * basename column; the value itself stays a bound "?" parameter.
     */
    private static final String QUERY_DELETE = "DELETE FROM %s WHERE %s = ?";

    /**
     * @see org.synyx.messagesource.jdbc.JdbcMessageProvider#setDataSource(javax.sql.DataSource)
     */
    @Override
    public void setDataSource(final DataSource dataSource) {
        // Fails with IllegalArgumentException on a null data source before any state changes.
        Assert.notNull(dataSource);
        template = new JdbcTemplate(dataSource);
        super.setDataSource(dataSource);
        // Any exception from this read counts as "table missing", whatever its real cause.
        try {
            // Check if table already exists
            this.getAvailableBaseNames();
        } catch (Exception e) {
            // The DDL is MySQL syntax (backticks, ENGINE=InnoDB). The first failing statement is
            // logged, and the statements after it are skipped.
            try {
                // table does not exist. Create table.
                this.template
                        .execute("CREATE TABLE `message` (`basename` VARCHAR(255) NOT NULL,`language` VARCHAR(7) NULL DEFAULT NULL, `country` VARCHAR(7) NULL DEFAULT NULL, `variant` VARCHAR(7) NULL DEFAULT NULL, `code` VARCHAR(255) NULL DEFAULT NULL, `message` TEXT NULL) COLLATE='utf8_general_ci' CHARSET='utf8' ENGINE=InnoDB");
                this.template
                        .execute("create table applicationresourceschangelog(`id` BIGINT(20) NOT NULL AUTO_INCREMENT,bundle_symbolic_name varchar(100),application_resource_version varchar(20) , PRIMARY KEY (`id`))");
                this.template
                        .execute("create index message_index on  message(`basename`)");
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }

    public String getDeleteMessagesQuery() {
        return QUERY_DELETE;
    }

    public void deleteMessages(String basename) {
        String query = String.format(getDeleteMessagesQuery(),
                addDelimiter(getTableName()),
                addDelimiter(getBasenameColumn()));
        // Passing basename as a parameter keeps it out of the SQL text.
        template.update(query, new Object[] { basename });
    }
}
