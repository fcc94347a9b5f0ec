package com.galvedex.service;

import com.galvedex.model.ScheduledCustomReports;

import java.util.Calendar;

/**
 * The caller supplies the sequence service and the buffer the subject is appended to, and the
 * path of the written report is returned as a String.
 */
public interface CustomReportService {

	public String generateCustomReport(ScheduledCustomReports scheduleReport,
			String entityName, SequenceService sequenceService,
			StringBuffer subjectBuff, String reportDateFormat, Calendar calendar,
			String staticStartDate, String staticEndDate);

}
