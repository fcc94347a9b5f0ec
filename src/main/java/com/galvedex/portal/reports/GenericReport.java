package com.galvedex.portal.reports;

import com.galvedex.model.Report;

/**
 * A report that builds its own {@link Report}, either as report data or as data for a chart. An
 * implementation may return null from a form it does not offer.
 */
public interface GenericReport {

    /**
     * Runs the report and returns its data and attributes.
     */
    Report getReport();

    /**
     * Runs the report and returns the data and chart attributes a chart is drawn from.
     */
    Report getFusionReport();
}
