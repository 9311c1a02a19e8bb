package com.torvibex.tool.timer;

import com.torvibex.tool.message.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A timer that tells its listeners at a fixed interval, on a thread of its own.
 * It can be started and stopped repeatedly until it is closed.
 */
public final class Timer {

    /**
     * Is told at each tick of a timer.
     */
    public interface Listener {
        /**
         * The timer ticked.
         *
         * @param timer the timer
         */
        void timerEvent(Timer timer);
    }

    private final long initialDelay;
    private final long interval;
    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private ScheduledExecutorService executor = null;
    private ScheduledFuture<?> future = null;
    private boolean closed = false;

    /**
     * Create a timer.
     *
     * @param interval the interval in milliseconds
     */
    public Timer(long interval) {
        this(interval, interval, "Timer");
    }

    /**
     * Create a timer.
     *
     * @param interval the interval in milliseconds
     * @param name     the name (of its thread)
     */
    public Timer(long interval, String name) {
        this(interval, interval, name);
    }

    /**
     * Create a timer.
     *
     * @param initialDelay the time in milliseconds from start to the first tick
     * @param interval     the interval in milliseconds
     * @param name         the name (of its thread)
     */
    public Timer(long initialDelay, long interval, String name) {
        if (interval <= 0L) {
            throw new IllegalArgumentException("Timer : The interval must be positive (" + interval + ")");
        }
        this.initialDelay = Math.max(0L, initialDelay);
        this.interval = interval;
        this.name = name;
    }

    /**
     * @return the interval in milliseconds
     */
    public long getInterval() {
        return interval;
    }

    /**
     * Add a listener.
     *
     * @param listener the listener
     */
    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener.
     *
     * @param listener the listener
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Start ticking (the first tick after the initial delay); nothing happens when it runs already.
     */
    public synchronized void start() {
        if (closed) {
            Message.printWarning("Timer", "Timer '" + name + "' is closed and cannot be started");
            return;
        }
        if (future != null) {
            return;
        }
        if (executor == null) {
            ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "Timer:" + name);
                    thread.setDaemon(true);
                    return thread;
                }
            });
            pool.setRemoveOnCancelPolicy(true);
            executor = pool;
        }
        future = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, initialDelay, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Stop ticking; it can be started again.
     */
    public synchronized void stop() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }

    /**
     * Stop ticking for good and end the thread of the timer.
     */
    public synchronized void close() {
        stop();
        closed = true;
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /** Tell the listeners. */
    private void tick() {
        for (Listener listener : listeners) {
            try {
                listener.timerEvent(this);
            } catch (RuntimeException e) {
                Message.printError("Timer", e, "Error in a listener of timer '" + name + "'");
            }
        }
    }

    @Override
    public String toString() {
        return "[Timer:" + name + "," + interval + "ms]";
    }
}
