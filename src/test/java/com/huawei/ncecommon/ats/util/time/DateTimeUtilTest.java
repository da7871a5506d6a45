/*
 * Checks DateTimeUtil's 17-digit yyyyMMddHHmmssSSS stamps in file names: how old a name is in
 * seconds, and how two names compare. It also checks the database date format, and TimeProvider's
 * differences and date copies.
 */
package com.huawei.ncecommon.ats.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ats.util.time.TimeProvider;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Timestamps in file names, database dates and TimeProvider.
 */
public class DateTimeUtilTest {

    /**
     * Builds stamps in the same 17-digit form that getCurrentTimestamp is expected to produce.
     */
    private static String stamp(long millis) {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(new Date(millis));
    }

    @Test
    void readsAndComparesTimestampsOfFileNames() {
        assertTrue(DateTimeUtil.getCurrentTimestamp().matches("\\d{17}"));
        long now = System.currentTimeMillis();
        // The two names are 30 and 5 minutes old, so the older name has the larger age.
        String older = "dump_" + stamp(now - TimeUnit.MINUTES.toMillis(30)) + ".gz";
        String newer = "dump_" + stamp(now - TimeUnit.MINUTES.toMillis(5)) + ".gz";

        assertTrue(DateTimeUtil.getExistedTimeSeconds(older) > DateTimeUtil.getExistedTimeSeconds(newer));
        // A stamp taken now gives an age of 0 seconds, and a name with no stamp also gives 0.
        assertEquals(0, DateTimeUtil.getExistedTimeSeconds("dump_" + DateTimeUtil.getCurrentTimestamp()));
        assertEquals(0, DateTimeUtil.getExistedTimeSeconds("no-stamp"));

        // The result is -1 when the first name is older and 1 when it is newer. Equal stamps give
        // 0 even if the prefixes differ, and 0 is also the result when either name lacks a stamp.
        assertEquals(-1, DateTimeUtil.getTimeIntervalForCompare(older, newer));
        assertEquals(1, DateTimeUtil.getTimeIntervalForCompare(newer, older));
        assertEquals(0, DateTimeUtil.getTimeIntervalForCompare(older, "other_" + older));
        assertEquals(0, DateTimeUtil.getTimeIntervalForCompare("x", newer));
    }

    @Test
    void formatsDatesForTheDatabase() throws Exception {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).parse("2024-02-29 23:05:09.450");
        // Formatted as yyyy-MM-dd HH:mm:ss in 24-hour time, with the .450 milliseconds dropped.
        assertEquals("2024-02-29 23:05:09", DateTimeUtil.getDBNormalFormat(date));
    }

    @Test
    void timeProviderMeasuresAndClones() {
        Timestamp begin = new Timestamp(1000);
        // Differences are end minus begin: 1500 - 1000 = 500, and 1000 - 1200 = -200.
        assertEquals(500, TimeProvider.diffTimestamp(begin, new Timestamp(1500)));
        assertEquals(-200, TimeProvider.diffDate(new Date(1200), new Date(1000)));
        Date date = TimeProvider.currentDate();
        // The copy equals the original but is a separate instance; copying null gives null.
        Date clone = TimeProvider.cloneDate(date);
        assertEquals(date, clone);
        assertTrue(date != clone);
        assertNull(TimeProvider.cloneDate(null));
        // A timestamp taken after the date must not be earlier than it.
        assertTrue(TimeProvider.currentTimestamp().getTime() >= date.getTime());
    }
}
