package com.galvedex.utils;

import org.apache.log4j.Logger;

/**
 * Records the steps of a billing calculation (rates, discounts, taxes, rounding) in the billing
 * activity log, the log4j category "BillingActivity"; its level and appender decide whether and
 * where the lines are kept.
 */
public class BillingActivityWriter {

    private static Logger logger = Logger.getLogger("BillingActivity");

    private BillingActivityWriter() {
    }

    /**
     * Logs at INFO, so lines are kept only when the BillingActivity category allows INFO.
     */
    public static void writeln(String line) {
        logger.info(line);
    }
}
