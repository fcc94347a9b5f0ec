package com.galvedex.service;

import com.galvedex.model.Report;
import com.galvedex.model.ScheduledCustomReports;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.portal.reports.GenericReport;
import com.galvedex.usage.model.UsageObject;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Chart data, usage reports, report files and report emails. Methods that take a User require read
 * permission on that user or usermgmt permission on the user's tenant. The other methods declare
 * no check at this interface.
 */
public interface ReportService {

    /**
     * Generate data to be used by Charts
     * 
     * @param user
     *            the logged in user
     * @param chartType
     *            the type of charts
     * @return the chart data
     */
    @PreAuthorize("hasPermission(#user, 'read') or hasPermission(#user.tenant, 'usermgmt')")
    HashMap<String, Object> getChartData(User user, String chartType, Locale locale);

    /**
     * Generate data to be used by Charts
     * 
     * @param user
     *            the logged in user
     * @param chartType
     *            the type of charts
     * @param locale
     * @param accountStatement
     * @return the chart data
     */
    @PreAuthorize("hasPermission(#user, 'read') or hasPermission(#user.tenant, 'usermgmt')")
    HashMap<String, Object> getChartData(User user, String chartType, Locale locale,
            AccountStatement accountStatement);

    /**
     * Generate data to be used by Charts
     * 
     * @param user
     *            the logged in user
     * @param type
     *            "tenant" or "user", the account holder the chart is for
     * @param locale
     * @return the chart data
     */
    @PreAuthorize("hasPermission(#user, 'read') or hasPermission(#user.tenant, 'usermgmt')")
    HashMap<String, Object> getSpendVsTypeData(User user, String type, Locale locale);

    /**
     * Generate data to be used by Charts
     * 
     * @param user
     *            the logged in user
     * @param type
     *            "tenant" or "user", the account holder the chart is for
     * @param locale
     * @return the chart data
     */
    @PreAuthorize("hasPermission(#user, 'read') or hasPermission(#user.tenant, 'usermgmt')")
    HashMap<String, Object> getSpendVsBudgetData(User user, String type, Locale locale);

    /**
     * Generate data to be used by Charts
     * 
     * @param user
     *            the logged in user
     * @param type
     *            "tenant" or "user", the account holder the chart is for
     * @param locale
     * @param accountStatement
     * @return the chart data
     */
    @PreAuthorize("hasPermission(#user, 'read') or hasPermission(#user.tenant, 'usermgmt')")
    HashMap<String, Object> getSpendVsBudgetData(User user, String type, Locale locale,
            AccountStatement accountStatement);

    /**
     * 
     * @param isMonthly
     * @param startDate
     * @param endDate
     * @param spendDate
     */
    HashMap<User, List<UsageObject>> getUsageDetailsByOwnership(boolean isMonthly, String startDate,
            String endDate, Date spendDate);

    /**
     * 
     * @param isMonthly
     * @param startDate
     * @param endDate
     * @param spendDate
     * @param priceList
     */
    HashMap<User, List<UsageObject>> getUsageDetailsByOwnership(boolean isMonthly, String startDate,
            String endDate, Date spendDate, Map<String, Double> priceList);

    /**
     * Retrieves the provider monthly usage.
     * 
     * @param partner
     *            the provider
     * @return the monthly usage as a list
     */
    List<UsageObject> getMonthlyUsageReportForPartner(Tenant partner);

    /**
     * 
     * @param genericReport
     */
    Report generateReport(GenericReport genericReport);

    /**
     * Method to generate a comma separated CSV file for FUSION tenant, which shows usage health for total tenants as
     * well as for a particular tenant (usage details, usage details summary)
     * 
     * @param genericReport
     *            , a report selection object
     * @return Report containing the filename full path and size of CSV file
     */
    Report generateFusionReport(GenericReport genericReport);

    /**
     * Send an HTML email document as an attachment
     * 
     * @param user
     *            the user the report is sent for
     * @param image
     *            path of the report image, under /reports
     * @param title
     *            the report title
     */
    @PreAuthorize("hasPermission(#user, 'read') or hasPermission(#user.tenant, 'usermgmt')")
    void sendReportEmail(User user, String image, String title);

    List<ScheduledCustomReports> getScheduledCustomReports(String frequency);

    /**
     * Paged form of the frequency lookup above; firstResult and maxResults are Integer objects, so
     * null can be passed.
     */
    List<ScheduledCustomReports> getScheduledCustomReports(String frequency, Integer firstResult,
            Integer maxResults);

    /**
     * Scheduled custom reports across all tenants. No tenant filter and no role check are declared
     * on this method.
     */
    List<ScheduledCustomReports> getAllScheduledCustomReports();

    /**
     * Paged form of getAllScheduledCustomReports; firstResult and maxResults are Integer objects.
     */
    List<ScheduledCustomReports> getAllScheduledCustomReports(Integer firstResult, Integer maxResults);

    /**
     * Looks up one scheduled custom report by its id string.
     */
    ScheduledCustomReports getScheduledCustomReportById(String reportId);

    /**
     * Builds the report for a scheduled entry and returns a String. The caller supplies the
     * SequenceService, and the subject text is appended to subjectBuff, which the caller must pass
     * in and then read after the call returns. The report period is given by startDate or by the
     * staticStartDate and staticEndDate strings, together with reportDateFormat.
     */
    String generateCustomReport(ScheduledCustomReports scheduledReport, String entityName,
            SequenceService seqService, StringBuffer subjectBuff, String reportDateFormat,
            Calendar startDate, String staticStartDate, String staticEndDate);

    /**
     * Sends the file as an email attachment to every address in emailTo. Unlike sendReportEmail,
     * it names no User and declares no permission check.
     */
    void sendReportAsEmail(String emailFrom, String[] emailTo, String emailSubject, String emailBody,
            File attachment);

}
