package com.torvibex.tool;

import com.torvibex.tool.promise.APromise;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Current time values, time formats and delays.
 */
public final class Times {

    /**
     * Date and time format "yyyy-MM-dd HH:mm:ss" in the local time zone. SimpleDateFormat is not
     * thread safe, so concurrent users synchronize on it.
     */
    public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Date format "yyyy-MM-dd" in the local time zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /** Runs the delayed resolutions of {@link #requestDelay(double)}. */
    private static ScheduledExecutorService delayExecutor;

    /**
     * Constructor.
     */
    private Times() {
    }

    /**
     * Current time in seconds since 1970-01-01 UTC, with millisecond fraction.
     * @return Time in seconds.
     */
    public static double currentTime() {
        return System.currentTimeMillis() / 1000.0;
    }

    /**
     * Current time in milliseconds since 1970-01-01 UTC.
     * @return Time in milliseconds.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Current local date and time as "yyyy-MM-dd HH:mm:ss".
     * @return Formatted time.
     */
    public static String currentTimeString() {
        synchronized (DATETIME_FORMAT) {
            return DATETIME_FORMAT.format(new Date());
        }
    }

    /**
     * Sets a date format to the GMT time zone.
     * @param format Format to change.
     * @return The same format.
     */
    public static SimpleDateFormat setGMT(SimpleDateFormat format) {
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * Returns a promise that is resolved (with null) after a delay.
     * @param seconds Delay in seconds; zero or less resolves at once on the delay thread.
     * @return The promise.
     */
    public static APromise<Object> requestDelay(double seconds) {
        final APromise<Object> promise = new APromise<Object>();
        long millis = Math.max(0L, Math.round(seconds * 1000.0));
        getDelayExecutor().schedule(() -> promise.resolve(null), millis, TimeUnit.MILLISECONDS);
        return promise;
    }

    /**
     * Returns the shared daemon thread that runs delays, creating it on first use.
     */
    private static synchronized ScheduledExecutorService getDelayExecutor() {
        if (delayExecutor == null) {
            delayExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "Times.requestDelay");
                thread.setDaemon(true);
                return thread;
            });
        }
        return delayExecutor;
    }
}
