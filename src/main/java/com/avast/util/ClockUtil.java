package com.avast.util;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Util class for getting current time.
 *
 * @see org.joda.time.DateTimeUtils#setCurrentMillisSystem() DateTimeUtils#setCurrentMillisSystem()
 */
public class ClockUtil {

    /**
     * While set, the getters return these instead of the real clock.
     */
    private static DateTime utcNowOverride = null;
    private static DateTime localNowOverride = null;

    /**
     * Overrides {@link #getUtcNow()}; null resets it to the real clock.
     *
     * @param utcNow override UTC now to this value
     */
    public static void setUtcNowOverride(DateTime utcNow) {
        utcNowOverride = utcNow;
    }

    /**
     * Overrides {@link #getLocalNow()}; null resets it to the real clock.
     *
     * @param localNow override local now to this value
     */
    public static void setLocalNowOverride(DateTime localNow) {
        localNowOverride = localNow;
    }

    /**
     * @return UTC joda time now
     */
    public static DateTime getUtcNow() {
        if (utcNowOverride != null) {
            return utcNowOverride;
        }
        // Pinned to UTC so the result does not depend on the JVM default zone.
        DateTime result = new DateTime(DateTimeZone.UTC);
        return result;
    }

    /**
     * @return Local joda time now
     */
    public static DateTime getLocalNow() {
        if (localNowOverride != null) {
            return localNowOverride;
        }
        // Uses the JVM default zone read at call time, so a changed default affects later calls.
        DateTime result = new DateTime(DateTimeZone.getDefault());
        return result;
    }
}
