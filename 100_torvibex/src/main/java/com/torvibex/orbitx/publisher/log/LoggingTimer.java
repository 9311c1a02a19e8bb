package com.torvibex.orbitx.publisher.log;

import com.torvibex.tool.Times;
import com.torvibex.tool.timer.SystemTimer;
import com.torvibex.tool.timer.Timer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Notifies listeners at the specified interval, counted from the specified start time.
 *
 * The timer runs on the system one second timer until stop() is called.
 */
public class LoggingTimer implements Timer.Listener {
    /** Five minute interval in milliseconds. */
    public static long INTERVAL_5_MINUTES = 300000;

    /** Time from which the intervals are counted. */
    private long startTime;

    /** Time between executions in milliseconds. */
    private long interval;

    /** True if the timer is running. */
    private boolean running;

    /** Listeners for the timer event. */
    private List<Timer.Listener> listeners;

    /** Number of intervals already fired. */
    private long ticks = 0;

    /**
     * Create a new logging timer.
     *
     * @param interval Interval between ticks in milliseconds.
     */
    public LoggingTimer(long interval) {
        // A null start time means the start of the current hour.
        this(null, interval);
    }

    /**
     * Create a new logging timer.
     *
     * @param startTime The first time when the timer should run, this is also the time
     *            where the intervals are synchronized from.
     * @param interval Interval between ticks in milliseconds.
     */
    public LoggingTimer(Date startTime, long interval) {
        if(startTime == null) {
            // Pick the start of the current hour as start time.

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            // Truncating to the hour in the default time zone aligns ticks to hour boundaries. A
            // five minute interval fires at :00, :05, :10 and so on.
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);

            startTime = calendar.getTime();
        }

        this.startTime = startTime.getTime();
        this.interval = interval;
        this.listeners = new ArrayList<>();
    }

    /**
     * Start the timer.
     */
    public void start() {
        start(true);
    }

    /**
     * Start the timer.
     *
     * @param syncToNow The timer can be synced to the time where it was
     * started.
     */
    public void start(boolean syncToNow) {
        // Starting again while running is a no-op, so the listener is never registered twice.
        if(!running) {
            SystemTimer.getTimer1S().addListener(this);
            running = true;

            if(syncToNow) {
                // Ticks are set to the intervals already passed, so no backlog fires. For example,
                // 12 minutes after the start time with a 300000 ms interval gives floorDiv(720000,
                // 300000) = 2, and the next fire is at 15 minutes. A start time one minute ahead
                // gives -1, which fires once the start time is reached.
                ticks = Math.floorDiv(Times.currentTimeMillis()-startTime,
                        interval);
            }
        }
    }

    /**
     * Stop the timer.
     *
     * This just prevents the timer from firing in the future.
     */
    public void stop() {
        if(running) {
            running = false;
            SystemTimer.getTimer1S().removeListener(this);
        }
    }

    /**
     * Listen for timer events on the system clock.
     *
     * @param e The timer causing the event.
     */
    @Override
    public void timerEvent(Timer e) {
        if(Times.currentTimeMillis() >= startTime) {
            long missedIntervals = Math.floorDiv(Times.currentTimeMillis()-
                    startTime, interval);

            // At most one interval fires per one-second event. A timer several intervals behind
            // catches up one interval per second.
            if(ticks < missedIntervals) {
                // Fire.
                ticks++;

                // The list is iterated directly, so listeners must not add or remove listeners
                // from inside timerEvent.
                for(Timer.Listener l : listeners) {
                    l.timerEvent(e);
                }
            } // else, we're waiting for the next interval to fire again.
        } // else, waiting for timer to fire for the first time.
    }

    /**
     * Add a new timer listener.
     *
     * @param l Listener.
     */
    public void addListener(Timer.Listener l) {
        listeners.add(l);
    }

    /**
     * Remove an existing timer listener.
     *
     * @param l Listener.
     */
    public void removeListener(Timer.Listener l) {
        listeners.remove(l);
    }
}
