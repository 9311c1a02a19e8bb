package com.torvibex.toolx.network.server;

import java.util.Date;

/**
 * This class is a summary of a log record dumped to file by PortServerLogging.
 * Each field represents the same value as the respective column in
 * the log file for each PortServer.
 */
public final class PortServerLoggingRecord {
    public Date timestamp;
    public String portServerName;
    public int busyWorkerCount;
    public int maximumWorkerCount;
    public int pendingTaskCount;
    public int maximumPendingTaskCount;
    public int requestCount;
    public int rejectCount;
    public int processedCount;
    public int failedToProcessCount;
    public int slowRequestCount;
    /**
     * Logged with three decimal places.
     */
    public double processedTimeCount;
    /**
     * Holds raw bytes, while the log column shows whole MiB; outSizeCount works the same way.
     */
    public long inSizeCount;
    public long outSizeCount;
    public long memUsed;
    public long memFree;
    public long memLimit;
}
