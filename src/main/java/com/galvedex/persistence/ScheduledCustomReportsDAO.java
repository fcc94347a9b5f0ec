package com.galvedex.persistence;

import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * Scheduled reports; a name lookup can return several rows, and the id is passed as a String.
 */
public interface ScheduledCustomReportsDAO extends GenericDAO<ScheduledCustomReports> {

    /**
     * Get list of scheduled custom report by given frequency
     * 
     * @param frequencyType
     * @return {@code List<ScheduledCustomReports>}
     */
    public List<ScheduledCustomReports> getScheduledCustomReport(String frequencyType);

    /**
     * Get list of scheduled custom report by given frequency and search params
     * 
     * @param frequencyType
     * @param searchParams
     * @return {@code List<ScheduledCustomReports>}
     */
    public List<ScheduledCustomReports> getScheduledCustomReport(String frequencyType, SearchParams searchParams);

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
