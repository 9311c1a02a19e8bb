/*
 * Periodically appends a tab-separated snapshot of every registered port server's counters and
 * gauges, plus JVM memory figures, to a log file, one row per server per timer tick. A single
 * instance is created lazily by getInstance; its constructor registers for exit notification and,
 * when enabled in settings, starts a timer whose ticks call timerEvent. addServer and removeServer
 * change a list guarded by its own monitor, which timerEvent copies before doing file work under
 * writeLock. shutdownEvent takes the same lock to close the file. runTests is independent and
 * reports single server properties as TestResult entries.
 */
package com.torvibex.toolx.network.server;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.exit.ExitManager;
import com.torvibex.tool.io.TrackedFileWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.timer.Timer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PortServerLogging implements ExitManager.Listener, Timer.Listener {
    /**
     * Guards the lazy creation of instance in getInstance so concurrent first calls build only one
     * object.
     */
    private static final Object creationLock = new Object();
    private static PortServerLogging instance = null;
    /**
     * SimpleDateFormat is not thread-safe; here it is only used inside timerEvent while writeLock
     * is held, and there is one instance, so its calls do not overlap.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    private boolean loggingEnabled;
    private Timer loggingTimer;
    private ArrayList<PortServer> portServers;
    /**
     * Serializes timerEvent and shutdownEvent over writer and flushCount.
     */
    private Object writeLock = new Object();
    /**
     * Null means no file is open; the next timerEvent with at least one server opens a new file
     * and writes the header.
     */
    private BufferedWriter writer;
    /**
     * Number of ticks flushed to the current file, reset to 0 when a file is opened; drives the
     * periodic close.
     */
    private int flushCount;
    private PortServerLoggingListener listener;

    private PortServerLogging() {
        portServers = new ArrayList<PortServer>();

        ExitManager.getExitManager().addListener(this);

        // Only the text "true", in any letter case, enables logging; a missing setting defaults to
        // "false", so no timer is created and this class never triggers timerEvent itself.
        loggingEnabled = Settings.get("portserver.logging.enabled", "false").equalsIgnoreCase("true");
        if(loggingEnabled) {
            // A missing, unparsable, zero or negative interval ends up as 10 seconds; a setting of
            // 30 gives a 30000 ms timer period.
            int loggingInterval = Numbers.getInteger(Settings.get("portserver.logging.interval"), 0);
            if(loggingInterval <= 0) {
                loggingInterval = 10;
            }

            Message.print("PortServerLogging", "Logging port servers every " + loggingInterval + " seconds");

            // Multiplying by 1000L does the conversion to milliseconds in long arithmetic.
            loggingTimer = new Timer(loggingInterval * 1000L,
                    "PortServerLoggingTimer");
            loggingTimer.addListener(this);
            loggingTimer.start();
        }
    }

    /**
     * Sets the object to be notified after each log entry. Null means no notification.
     * @param listener
     */
    public final void setListener(PortServerLoggingListener listener)
    {
        this.listener = listener;
    }

    /**
     * Because creation happens once, the constructor's side effects (exit listener registration
     * and timer start) also happen only once.
     */
    public static PortServerLogging getInstance() {
        synchronized (creationLock) {
            if(instance == null) {
                instance = new PortServerLogging();
            }
            return instance;
        }
    }

    public final void addServer(PortServer server) {
        Message.print("PortServerLogging", "Adding server '" + server.getName() + "' to log");
        // Locks the list itself because timerEvent copies it under the same monitor.
        synchronized (portServers) {
            portServers.add(server);
        }
    }

    public final void removeServer(PortServer server) {
        Message.print("PortServerLogging", "Removing server '" + server.getName() + "' from log");
        synchronized (portServers) {
            // Removes one matching entry; a server added twice is logged twice per tick until it
            // is removed twice, and removing an unknown server changes nothing.
            portServers.remove(server);
        }
    }

    public final void timerEvent(Timer timer) {
        PortServer[] localPortServers;
        synchronized (portServers) {
            // Copying the list lets servers be added or removed while this tick does slow file I/O
            // without holding the list lock.
            localPortServers = portServers.toArray(new PortServer[0]);
        }
        // With no servers registered, no file is opened and flushCount does not advance.
        if(localPortServers.length == 0) {
            return;
        }

        synchronized (writeLock) {
            try {
                // One time and one memory reading are shared by all rows of this tick, so rows
                // from the same tick carry the same timestamp and memory columns.
                Date now = new Date();
                Runtime runtime = Runtime.getRuntime();
                long memTotal = runtime.totalMemory();
                long memFree = runtime.freeMemory();
                long memMax = runtime.maxMemory();

                if(writer == null) {
                    String fileName = Settings.get("portserver.logging.location",
                            "<SYSTEMPATH>/log/portserver.<TIMESTAMP>.log");

                    // Meta mappings are applied first, then <TIMESTAMP> becomes the tick time in
                    // yyyy.MM.dd.HH.mm.ss form, so a file reopened after a periodic close normally
                    // gets a new name.
                    fileName = Settings.replaceMetaMappings(fileName);
                    
                    fileName = MetaMappings.replace(fileName, "<TIMESTAMP>", timestampFormat.format(now));

                    File file = new File(fileName);
                    File dir = file.getParentFile();
                    if(!dir.exists()) {
                        dir.mkdirs();
                    }

                    writer = new BufferedWriter(new TrackedFileWriter(file), 4096);

                    // The header has 16 columns whose order must match the row built below; a new
                    // column must be added in both places.
                    StringBuilder builder = new StringBuilder();
                    builder.append("Time").append("\t");
                    builder.append("ServerName").append("\t");
                    builder.append("BusyWorkers").append("\t");
                    builder.append("MaximumWorkers").append("\t");
                    builder.append("QueueSize").append("\t");
                    builder.append("QueueMaximum").append("\t");
                    builder.append("RequestsAccepted").append("\t");
                    builder.append("RequestsRejected").append("\t");
                    builder.append("RequestsProcessed").append("\t");
                    builder.append("RequestsProcessedTime").append("\t");
                    builder.append("SlowRequests").append("\t");
                    builder.append("TrafficIn").append("\t");
                    builder.append("TrafficOut").append("\t");
                    builder.append("MemoryUsed").append("\t");
                    builder.append("MemoryFree").append("\t");
                    builder.append("MemoryLimit");

                    writer.write(builder.toString());
                    writer.newLine();

                    // Restarts the close cycle for the new file.
                    flushCount = 0;
                }

                for(PortServer server: localPortServers) {
                    PortServerLoggingRecord record;

                    {
                        // A new record per server lets the listener keep it after the call
                        // returns.
                        record = new PortServerLoggingRecord();
                        record.timestamp = now;
                        record.portServerName = server.getName();
                        record.busyWorkerCount = server.getBusyWorkerCount();
                        record.maximumWorkerCount = server.getMaximumWorkerCount();
                        record.pendingTaskCount = server.getPendingTaskCount();
                        record.maximumPendingTaskCount = server.getMaximumPendingTaskCount();
                        // Each counter is read separately, so the values in one row may come from
                        // slightly different moments.
                        record.requestCount = server.getRequestCounter().get();
                        record.rejectCount = server.getRejectCounter().get();
                        record.processedCount = server.getProcessedCounter().get();
                        record.processedTimeCount = server.getProcessedTimeCounter().get();
                        // failedToProcessCount is only passed to the listener; it has no column in
                        // the file.
                        record.failedToProcessCount = server.getFailedToProcessCounter().get();
                        record.slowRequestCount = server.getSlowRequestCounter().get();
                        record.inSizeCount = server.getInSizeCounter().get();
                        record.outSizeCount = server.getOutSizeCounter().get();
                        // Used memory is total minus free; with 512 MiB total and 200 MiB free,
                        // this gives 312 MiB.
                        record.memUsed = memTotal - memFree;
                        record.memFree = memFree;
                        record.memLimit = memMax;
                    }

                    {
                        StringBuilder builder = new StringBuilder();
                        builder.append(timestampFormat.format(record.timestamp)).append("\t");
                        builder.append(record.portServerName).append("\t");
                        builder.append("" + record.busyWorkerCount).append("\t");
                        builder.append("" + record.maximumWorkerCount).append("\t");
                        builder.append("" + record.pendingTaskCount).append("\t");
                        builder.append("" + record.maximumPendingTaskCount).append("\t");
                        builder.append("" + record.requestCount).append("\t");
                        builder.append("" + record.rejectCount).append("\t");
                        builder.append("" + record.processedCount).append("\t");
                        // Processed time is written with three decimal places, unlike the
                        // whole-number columns.
                        builder.append(Numbers.doubleToString(record.processedTimeCount, 3)).append("\t");
                        builder.append("" + record.slowRequestCount).append("\t");
                        // Byte counts are truncated to whole MiB by integer division; 3,500,000
                        // bytes is written as 3.
                        builder.append("" + (record.inSizeCount / 1024 / 1024)).append("\t");
                        builder.append("" + (record.outSizeCount / 1024 / 1024)).append("\t");
                        builder.append("" + (record.memUsed / 1024 / 1024)).append("\t");
                        builder.append("" + (record.memFree / 1024 / 1024)).append("\t");
                        builder.append("" + (record.memLimit / 1024 / 1024));

                        writer.write(builder.toString());
                        writer.newLine();
                    }

                    // The listener runs while writeLock is held, so a slow listener delays later
                    // ticks and shutdownEvent; an exception from it is reported and the remaining
                    // servers are still written.
                    if(listener != null)
                    {
                        // Notify the listener about the new record

                        try {
                            listener.logRecordGenerated(record);
                        } catch (Exception e) {
                            // Best effort only

                            Message.printError("PortServerLogging", e, "Error notifying logging listener.");
                        }
                    }
                }

                // One flush after all rows pushes the whole tick to the file together.
                writer.flush();

                ++ flushCount;
                // Every 10000th tick closes the file; at the default 10-second interval that is
                // 100000 seconds, about 27.8 hours per file.
                if((flushCount % 10000) == 0) {
                    // Close the file every now and then; the next event opens a new one.
                    writer.close();
                    writer = null;
                }
            } catch(IOException e) {
                // An IOException skips the remaining servers for this tick; if it happens after
                // the file was opened, writer stays set and later ticks keep using it.
                Message.printError("PortServerLogging", e, "Error while logging port servers");
            }
        }
    }

    /**
     * Called on exit; closing the BufferedWriter writes out any buffered rows, and setting writer
     * to null means any later timerEvent would open a new file.
     */
    public final void shutdownEvent() throws Exception {
        synchronized (writeLock) {
            if(writer != null) {
                try {
                    writer.close();
                } catch(IOException e) {
                    Message.printError("PortServerLogging", e, "Error while closing port server log");
                }
                writer = null;
            }
        }
    }

    /**
     * Adds one TestResult for each property whose full name matches, or for every property when
     * property is "*"; with propPrefix "srv" and property "srv.PortServer.Name", only the name is
     * reported, under the prefix "srv.PortServer".
     */
    public static void runTests(PortServer server, String propPrefix, String property,
            List<TestResult> results) throws Exception {
        String portServerPrefix = propPrefix + ".PortServer";

        if(property.equals(portServerPrefix + ".Name") ||
           property.equals("*")) {

            // String concatenation turns a null name into the text "null" instead of failing.
            String value = "" + server.getName();

            results.add(new TestResult(portServerPrefix, "Name", value, null));
        }

        if(property.equals(portServerPrefix + ".SocketAddress") ||
           property.equals("*")) {

            String value = "" + server.getServerSocket().getLocalSocketAddress();

            results.add(new TestResult(portServerPrefix, "SocketAddress", value, null));
        }

        if(property.equals(portServerPrefix + ".SocketPort") ||
           property.equals("*")) {

            String value = "" + server.getServerSocket().getLocalPort();

            results.add(new TestResult(portServerPrefix, "SocketPort", value, null));
        }

        {
            if(property.equals(portServerPrefix + ".RequestCounter") ||
               property.equals("*")) {
    
                String value = "" + server.getRequestCounter().get();
    
                results.add(new TestResult(portServerPrefix, "RequestCounter", value, null));
            }
    
            if(property.equals(portServerPrefix + ".ProcessedCounter") ||
               property.equals("*")) {
    
                String value = "" + server.getProcessedCounter().get();
    
                results.add(new TestResult(portServerPrefix, "ProcessedCounter", value, null));
            }
    
            if(property.equals(portServerPrefix + ".FailedToProcessCounter") ||
               property.equals("*")) {
    
                String value = "" + server.getFailedToProcessCounter().get();
    
                results.add(new TestResult(portServerPrefix, "FailedToProcessCounter", value, null));
            }
    
            if(property.equals(portServerPrefix + ".ActiveConnectionCount") ||
               property.equals("*")) {
    
                String value = "" + server.getActiveConnectionCount();
    
                results.add(new TestResult(portServerPrefix, "ActiveConnectionCount", value, null));
            }
    
            if(property.equals(portServerPrefix + ".CreatedConnectionCounter") ||
               property.equals("*")) {
    
                String value = "" + server.getCreatedConnectionCounter().get();
    
                results.add(new TestResult(portServerPrefix, "CreatedConnectionCounter", value, null));
            }
    
            // Reported raw, without the three-decimal formatting the log file uses.
            if(property.equals(portServerPrefix + ".ProcessedTimeCounter") ||
               property.equals("*")) {
    
                String value = "" + server.getProcessedTimeCounter().get();
    
                results.add(new TestResult(portServerPrefix, "ProcessedTimeCounter", value, null));
            }
        }

        {
            if(property.equals(portServerPrefix + ".RejectCounter") ||
               property.equals("*")) {
    
                String value = "" + server.getRejectCounter().get();
    
                results.add(new TestResult(portServerPrefix, "RejectCounter", value, null));
            }
    
            if(property.equals(portServerPrefix + ".InSizeCounter") ||
               property.equals("*")) {
    
                // Shifting right by 20 divides by 1048576, giving whole MiB as in the log's
                // TrafficIn column; InSizeCounter2 reports the same counter in raw bytes.
                String value = "" + (server.getInSizeCounter().get() >> 20);
    
                results.add(new TestResult(portServerPrefix, "InSizeCounter", value, null));
            }
    
            if(property.equals(portServerPrefix + ".InSizeCounter2") ||
               property.equals("*")) {
    
                String value = "" + server.getInSizeCounter().get();
    
                results.add(new TestResult(portServerPrefix, "InSizeCounter2", value, null));
            }
    
            if(property.equals(portServerPrefix + ".OutSizeCounter") ||
               property.equals("*")) {
    
                // Same MiB conversion as InSizeCounter, for outgoing traffic; OutSizeCounter2
                // gives the raw byte count.
                String value = "" + (server.getOutSizeCounter().get() >> 20);
    
                results.add(new TestResult(portServerPrefix, "OutSizeCounter", value, null));
            }
    
            if(property.equals(portServerPrefix + ".OutSizeCounter2") ||
               property.equals("*")) {
    
                String value = "" + server.getOutSizeCounter().get();
    
                results.add(new TestResult(portServerPrefix, "OutSizeCounter2", value, null));
            }
        }

        {
            if(property.equals(portServerPrefix + ".MaximumWorkerCount") ||
               property.equals("*")) {
    
                String value = "" + server.getMaximumWorkerCount();
    
                results.add(new TestResult(portServerPrefix, "MaximumWorkerCount", value, null));
            }
    
            if(property.equals(portServerPrefix + ".BusyWorkerCount") ||
               property.equals("*")) {
    
                String value = "" + server.getBusyWorkerCount();
    
                results.add(new TestResult(portServerPrefix, "BusyWorkerCount", value, null));
            }
    
            if(property.equals(portServerPrefix + ".MaximumPendingTaskCount") ||
               property.equals("*")) {
    
                String value = "" + server.getMaximumPendingTaskCount();
    
                results.add(new TestResult(portServerPrefix, "MaximumPendingTaskCount", value, null));
            }
    
            if(property.equals(portServerPrefix + ".PendingTaskCount") ||
               property.equals("*")) {
    
                String value = "" + server.getPendingTaskCount();
    
                results.add(new TestResult(portServerPrefix, "PendingTaskCount", value, null));
            }
        }
    }
}
