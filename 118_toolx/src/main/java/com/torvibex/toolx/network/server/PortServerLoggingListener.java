package com.torvibex.toolx.network.server;

/**
 * Receives a notification for every log entry generated
 * by the PortServerLogging class.
 */
public interface PortServerLoggingListener {
    /**
     * Informs the listener a new PortServerLoggingRecord
     * was dumped to the log file.
     * @param record
     */
    void logRecordGenerated(PortServerLoggingRecord record);
}
