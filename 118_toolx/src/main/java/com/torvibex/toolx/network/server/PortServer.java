package com.torvibex.toolx.network.server;

import com.torvibex.tool.counter.Counter;
import com.torvibex.tool.counter.DoubleCounter;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.test.Testable;

import java.net.ServerSocket;

/**
 * A server that listens on a port and hands the requests of its connections to a protocol handler.
 * Its statistics are live counters; its tests report them ({@link PortServerLogging#runTests}).
 */
public interface PortServer extends Testable {
    /**
     * Returns the name of the server, for information purposes.
     */
    String getName();

    /**
     * Returns the server socket the server listens on.
     */
    ServerSocket getServerSocket();

    /**
     * Starts accepting and processing connections.
     */
    void startProcessing();

    /**
     * Stops processing connections.
     */
    void stopProcessing();

    /**
     * Stops processing and closes the server socket.
     */
    void close();

    /**
     * Returns the number of accepted connections.
     */
    Counter getRequestCounter();

    /**
     * Returns the number of connections rejected at maximum load.
     */
    Counter getRejectCounter();

    /**
     * Returns the number of processed requests.
     */
    Counter getProcessedCounter();

    /**
     * Returns the number of requests that took more than 10 seconds.
     */
    Counter getSlowRequestCounter();

    /**
     * Returns the number of requests that failed.
     */
    Counter getFailedToProcessCounter();

    /**
     * Returns the number of connections that have a handler.
     */
    int getActiveConnectionCount();

    /**
     * Returns the number of connections that got a handler.
     */
    Counter getCreatedConnectionCounter();

    /**
     * Returns the processing time of all requests, in seconds.
     */
    DoubleCounter getProcessedTimeCounter();

    /**
     * Returns the number of bytes read.
     */
    LongCounter getInSizeCounter();

    /**
     * Returns the number of bytes written.
     */
    LongCounter getOutSizeCounter();

    /**
     * Returns the maximum number of workers.
     */
    int getMaximumWorkerCount();

    /**
     * Returns the number of workers that are processing a request.
     */
    int getBusyWorkerCount();

    /**
     * Returns the maximum number of pending requests (0 for no limit).
     */
    int getMaximumPendingTaskCount();

    /**
     * Returns the number of requests waiting for a worker.
     */
    int getPendingTaskCount();
}
