package com.torvibex.tool.timer;

import com.torvibex.tool.message.Message;

/**
 * Measures how long a piece of work takes and logs it.
 */
public final class StopWatch {

    private final long startNanos;

    /** Start measuring now. */
    private StopWatch() {
        this.startNanos = System.nanoTime();
    }

    /**
     * Start measuring.
     *
     * @return the stop watch
     */
    public static StopWatch startTiming() {
        return new StopWatch();
    }

    /**
     * Log the time since the start, with the rate of the work done.
     *
     * @param watch the stop watch
     * @param label what was done
     * @param count how many units were handled
     * @param unit  the name of the units
     */
    public static void stopTiming(StopWatch watch, String label, long count, String unit) {
        double seconds = (System.nanoTime() - watch.startNanos) / 1.0e9;
        String rate = (seconds > 0.0) ? String.format("%.0f", count / seconds) : "-";
        Message.print("StopWatch", label + " : " + String.format("%.3f", seconds) + " s for "
                + count + " " + unit + " (" + rate + " " + unit + "/s)");
    }
}
