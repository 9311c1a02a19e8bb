package com.torvibex.tool.counter;

/**
 * Thread safe long counter that advances by a fixed step or by any amount.
 */
public final class LongCounter {

    /** Current value. */
    private long value;

    /** Step added by {@link #next()}. */
    private final long step;

    /**
     * Constructor.
     * @param start First value returned by {@link #next()}.
     * @param step Step added by each {@link #next()}.
     */
    public LongCounter(long start, long step) {
        this.value = start;
        this.step = step;
    }

    /**
     * Returns the current value and advances the counter by its step.
     * @return The value before advancing.
     */
    public synchronized long next() {
        long result = value;
        value += step;
        return result;
    }

    /**
     * Adds an amount to the counter.
     * @param amount The amount.
     */
    public synchronized void add(long amount) {
        value += amount;
    }

    /**
     * @return The current value.
     */
    public synchronized long get() {
        return value;
    }
}
