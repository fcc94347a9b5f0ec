package com.galvedex.utils;

import java.util.Calendar;
import java.util.Date;

import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.portal.config.Configuration;
import com.galvedex.usage.model.BillingPeriodDates;

/**
 * Billing period dates of account statements. A period starts at the beginning of its first day
 * and ends at the last instant of its last day; each next period starts the day after the last
 * statement's period ended. How long a period runs depends on the configured billing period type.
 */
public class BillingUtils {

    /**
     * The kinds of billing period, in the order of the setting
     * com.pelvaro.cpbm.portal.billing.billingPeriod.type (1, 2 or 3).
     */
    public enum BillingPeriodType {
        /**
         * Every period has 30 days.
         */
        FIXED_DAYS,
        /**
         * Periods follow the calendar month: they end on the last day of a month, so every period
         * after the first runs from the 1st to the month's end.
         */
        FIXED_DATE,
        /**
         * Periods run from the day of the month the account was created on to the day before it
         * in the next month (the last day of a month that lacks that day counts instead).
         */
        ANNIVERSARY_DATE
    }

    /**
     * The number of days of a FIXED_DAYS period.
     */
    private static final int FIXED_DAYS_PERIOD_LENGTH = 30;

    private BillingUtils() {
    }

    /**
     * The tenant's first billing period; it starts on the day the tenant was created.
     */
    public static BillingPeriodDates getFirstBillingPeriod(Tenant tenant, Configuration config) {
        Date start = DateUtils.truncate(tenant.getCreatedAt());
        return new BillingPeriodDates(start, getPeriodEnd(start, tenant, config));
    }

    /**
     * The billing period that follows the given statement's period.
     */
    public static BillingPeriodDates getNextBillingPeriodDates(Tenant tenant, AccountStatement accountStatement,
            Configuration config) {
        // A period ending at the last instant of the 30th gives a next start of 00:00 on the 31st.
        Date start = DateUtils.truncate(DateUtils.addOneDay(accountStatement.getBillingPeriodEndDate()));
        return new BillingPeriodDates(start, getPeriodEnd(start, tenant, config));
    }

    private static BillingPeriodType getBillingPeriodType(Configuration config) {
        // The setting is 1-based: 1 is FIXED_DAYS, 2 FIXED_DATE, 3 ANNIVERSARY_DATE. Any other
        // value throws ArrayIndexOutOfBoundsException, and reordering the enum changes what each
        // setting means.
        return BillingPeriodType.values()[config
                .getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_billingPeriod_type) - 1];
    }

    /**
     * The last instant of the period that starts on the given day.
     */
    private static Date getPeriodEnd(Date start, Tenant tenant, Configuration config) {
        // Calendar.getInstance uses the default time zone, so day boundaries follow the server's
        // zone.
        Calendar end = Calendar.getInstance();
        end.setTime(start);
        switch (getBillingPeriodType(config)) {
            case FIXED_DAYS:
                // The start day counts, so 29 more days make 30: a start on the 1st ends on the
                // 30th.
                end.add(Calendar.DAY_OF_MONTH, FIXED_DAYS_PERIOD_LENGTH - 1);
                break;
            case FIXED_DATE:
                // Stays in the start's month: a start on the 15th of February ends on the 28th, or
                // the 29th in a leap year.
                end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case ANNIVERSARY_DATE:
                end.setTime(getNextAnniversary(start, tenant.getCreatedAt()));
                // The day before the next anniversary. For an account created on the 10th, a start
                // on the 10th ends on the 9th of the next month.
                end.add(Calendar.DAY_OF_MONTH, -1);
                break;
        }
        return DateUtils.setMaxTime(end.getTime());
    }

    /**
     * The first day after start that falls on the created date's day of the month, or on the last
     * day of a month shorter than that.
     */
    private static Date getNextAnniversary(Date start, Date created) {
        Calendar createdCalendar = Calendar.getInstance();
        createdCalendar.setTime(created);
        int anniversaryDay = createdCalendar.get(Calendar.DAY_OF_MONTH);
        Calendar anniversary = Calendar.getInstance();
        anniversary.setTime(start);
        anniversary.set(Calendar.DAY_OF_MONTH,
                Math.min(anniversaryDay, anniversary.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // An anniversary on or before start moves to the next month. For an account created on the
        // 31st, a start on the 31st of January gives the 28th of February in a common year, so
        // that period ends on the 27th.
        if (!anniversary.getTime().after(start)) {
            // Setting day 1 first keeps the month step from depending on the current day; the day
            // is then clamped again for the new month.
            anniversary.set(Calendar.DAY_OF_MONTH, 1);
            anniversary.add(Calendar.MONTH, 1);
            anniversary.set(Calendar.DAY_OF_MONTH,
                    Math.min(anniversaryDay, anniversary.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        return anniversary.getTime();
    }
}
