package com.galvedex.persistence;

import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * Scheduled reports; a name lookup can return several rows, and the id is passed as a String.
 */
public interface ScheduledCustomReportsDAO extends GenericDAO<ScheduledCustomReports> {

    /**
     * Get list of scheduled custom report by given name
     * 
     * @param reportName
     * @return {@code List<ScheduledCustomReports>}
     */
    public List<ScheduledCustomReports> getScheduledCustomReport(String reportName);

    /**
     * Get list of scheduled custom report by given name and search params
     * 
     * @param reportName
     * @param searchParams
     * @return {@code List<ScheduledCustomReports>}
     */
    public List<ScheduledCustomReports> getScheduledCustomReport(String reportName, SearchParams searchParams);

    /**
     * Get the list of all ScheduledCustomReports.
     * 
     * @return List<ScheduledCustomReports>
     */
    public List<ScheduledCustomReports> getAllScheduledCustomReports();

    /**
     * Get the list of all ScheduledCustomReports.
     * 
     * @param searchParams --
     * @return {@code List<ScheduledCustomReports>}
     */
    public List<ScheduledCustomReports> getAllScheduledCustomReports(SearchParams searchParams);

    /**
     * Get scheduled custom report by id
     * 
     * @param scheduledCustomReportId
     * @return {@link ScheduledCustomReports}
     */
    public ScheduledCustomReports getScheduledCustomReportById(String scheduledCustomReportId);
}
