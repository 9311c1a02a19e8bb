package com.torvibex.mapping3d.session;

import com.torvibex.tool.message.Message;

/**
 * Counts the requests that session file stores send and the bytes they read, for tuning.
 */
public final class SessionFileStatistics {

    /** The statistics of all session file stores. */
    public static final SessionFileStatistics GLOBAL = new SessionFileStatistics();

    /** The number of requests. */
    private long requestCount;

    /** The number of bytes read. */
    private long bytesRead;

    /** The time spent waiting for answers, in milliseconds. */
    private long waitMillis;

    /** Only the global instance. */
    private SessionFileStatistics() {
    }

    /**
     * Counts one request.
     *
     * @param bytes the bytes it read
     * @param millis the time it took
     */
    final synchronized void addRequest(long bytes, long millis) {
        this.requestCount++;
        this.bytesRead += bytes;
        this.waitMillis += millis;
    }

    /**
     * Prints the counts.
     */
    public final synchronized void printStatistics() {
        Message.print("SessionFileStatistics", "Requests " + this.requestCount + ", bytes read " + this.bytesRead
                + ", waiting " + this.waitMillis + " ms"
                + (this.requestCount > 0 ? " (" + (this.waitMillis / this.requestCount) + " ms per request)" : ""));
    }

    /**
     * Sets the counts back to zero.
     */
    public final synchronized void clearStatistics() {
        this.requestCount = 0;
        this.bytesRead = 0;
        this.waitMillis = 0;
    }
}
