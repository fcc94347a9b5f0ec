package com.galvedex.service;

import com.galvedex.model.ScheduledCustomReports;

import java.util.Calendar;

/**
 * The caller supplies the sequence service and filters, and the report is returned as a String.
 */
public interface CustomReportService {

	public String generateCustomReport(ScheduledCustomReports scheduleReport,
			String distributors, SequenceService sequenceService,
			StringBuffer additionalFilters, String dataOwner, Calendar calendar,
			String reportName, String orderBy);

}
