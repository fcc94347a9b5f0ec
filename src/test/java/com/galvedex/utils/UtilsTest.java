package com.galvedex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The day arithmetic the billing jobs rest on, and the field encryption of stored values.
 */
public class UtilsTest {

    private TimeZone defaultZone;

    @Before
    public void setUp() {
        defaultZone = TimeZone.getDefault();
        // A zone with daylight saving, which changes on 2024-03-31.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void closeOutDayRunsFromMidnightToLastInstantOfYesterday() {
        Date now = date(2024, 3, 1, 2, 30);
        Date yesterday = DateUtils.minusOneDay(now);
        assertEquals(date(2024, 2, 29, 0, 0), DateUtils.truncate(yesterday));
        Date end = DateUtils.setMaxTime(yesterday);
        assertEquals(date(2024, 3, 1, 0, 0).getTime() - 1, end.getTime());
        // the statement that ends then is followed by one that starts on the current day
        assertEquals(date(2024, 3, 1, 0, 0), DateUtils.truncate(DateUtils.addOneDay(end)));
    }

    @Test
    public void prorationCountsDaysInclusively() {
        // a 31-day period starting on the 1st, subscribed on the 11th: 21 of 31 days in use
        Date periodStart = date(2024, 3, 1, 0, 0);
        Date serviceEnd = DateUtils.setMaxTime(date(2024, 3, 31, 0, 0));
        Date serviceStart = DateUtils.truncate(date(2024, 3, 11, 15, 0));
        assertEquals(21, DateUtils.getDifferenceInDaysInclusive(serviceStart, serviceEnd));
        assertEquals(31, DateUtils.getDifferenceInDaysInclusive(periodStart, serviceEnd));
        // the order of the dates does not matter: 10 days due since a period start on the 1st
        assertEquals(10, DateUtils.getDifferenceInDaysInclusive(date(2024, 3, 11, 0, 0), periodStart) - 1);
    }

    @Test
    public void trialDaysLeftTurnNonPositiveOnceExpired() {
        Date now = date(2024, 3, 30, 18, 0);
        assertEquals(1, DateUtils.getDaysBetweenDatesInclusive(now, date(2024, 3, 30, 9, 0)));
        assertEquals(3, DateUtils.getDaysBetweenDatesInclusive(now, date(2024, 4, 1, 9, 0)));
        assertEquals(0, DateUtils.getDaysBetweenDatesInclusive(now, date(2024, 3, 29, 23, 0)));
        // taken the other way round, the count is the days since expiry
        assertEquals(2, DateUtils.getDaysBetweenDatesInclusive(date(2024, 3, 29, 23, 0), now));
    }

    @Test
    public void renewalMonthsKeepTheDayOrTakeTheMonthEnd() {
        assertEquals(date(2024, 4, 15, 0, 0), DateUtils.addMonths(date(2024, 1, 15, 0, 0), 3));
        assertEquals(date(2024, 2, 29, 0, 0), DateUtils.addMonths(date(2024, 1, 31, 0, 0), 1));
        assertTrue(DateUtils.isSameDay(date(2024, 3, 31, 0, 0), date(2024, 3, 31, 23, 59)));
        assertFalse(DateUtils.isSameDay(date(2024, 3, 31, 23, 59), date(2024, 4, 1, 0, 0)));
    }

    @Test
    public void encryptedFieldsRoundTripAndCompareAsStored() {
        String key = "fieldKeyoooooooo";
        String portalKey = CryptoUtils.keyGenerationSeed;
        CryptoUtils.setKeyGenerationSeed(key);
        String stored = CryptoUtils.encrypt("jane@example.com", CryptoUtils.keyGenerationSeed);
        // the tests that run later in this JVM read and write the portal's fields with its own key
        CryptoUtils.setKeyGenerationSeed(portalKey);
        assertNotEquals("jane@example.com", stored);
        // lookups encrypt the searched value and compare it with the stored text
        assertEquals(stored, CryptoUtils.encrypt("jane@example.com", key));
        assertEquals("jane@example.com", CryptoUtils.decrypt(stored, key));
        assertNotEquals(stored, CryptoUtils.encrypt("jane@example.com", "otherKeyoooooooo"));
    }
}
