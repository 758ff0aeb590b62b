/*
 * Checks that ClockUtil returns its UTC and local overrides while they are set, and the real clock
 * once they are cleared with null.
 */
package com.avast.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class ClockUtilTest {

    @Test
    public void gettersReturnTheOverrideUntilItIsReset() {
        DateTime fixed = new DateTime(2001, 2, 3, 4, 5, DateTimeZone.UTC);
        try {
            ClockUtil.setUtcNowOverride(fixed);
            ClockUtil.setLocalNowOverride(fixed);
            assertEquals(fixed, ClockUtil.getUtcNow());
            assertEquals(fixed, ClockUtil.getLocalNow());
        } finally {
            ClockUtil.setUtcNowOverride(null);
            ClockUtil.setLocalNowOverride(null);
        }
        DateTime utcNow = ClockUtil.getUtcNow();
        assertEquals(DateTimeZone.UTC, utcNow.getZone());
        // A one-minute margin lets the real-clock check pass on a slow run.
        assertTrue(Math.abs(utcNow.getMillis() - System.currentTimeMillis()) < 60000);
        assertTrue(Math.abs(ClockUtil.getLocalNow().getMillis() - System.currentTimeMillis()) < 60000);
    }
}
