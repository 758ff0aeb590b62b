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
     * Held for callers that set an override; neither getter reads these fields, so both always
     * return the real clock.
     */
    private static DateTime utcNowOverride = null;
    private static DateTime localNowOverride = null;

    /**
     * Stores a UTC now override; {@link #getUtcNow()} does not apply it.
     *
     * @param utcNow override UTC now to this value
     */
    public static void setUtcNowOverride(DateTime utcNow) {
        utcNowOverride = utcNow;
    }

    /**
     * Stores a local now override; {@link #getLocalNow()} does not apply it.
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
        // Pinned to UTC so the result does not depend on the JVM default zone.
        DateTime result = new DateTime(DateTimeZone.UTC);
        return result;
    }

    /**
     * @return Local joda time now
     */
    public static DateTime getLocalNow() {
        // Uses the JVM default zone read at call time, so a changed default affects later calls.
        DateTime result = new DateTime(DateTimeZone.getDefault());
        return result;
    }
}
