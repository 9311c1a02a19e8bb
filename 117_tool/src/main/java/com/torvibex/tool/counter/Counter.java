package com.torvibex.tool.counter;

/**
 * Thread safe int counter that advances by a fixed step or by any amount.
 */
public final class Counter {

    /** Current value. */
    private int value;

    /** Step added by {@link #next()}. */
    private final int step;

    /**
     * Constructor.
     * @param start First value returned by {@link #next()}.
     * @param step Step added by each {@link #next()}.
     */
    public Counter(int start, int step) {
        this.value = start;
        this.step = step;
    }

    /**
     * Returns the current value and advances the counter by its step.
     * @return The value before advancing.
     */
    public synchronized int next() {
        int result = value;
        value += step;
        return result;
    }

    /**
     * Adds an amount to the counter.
     * @param amount The amount.
     */
    public synchronized void add(int amount) {
        value += amount;
    }

    /**
     * @return The current value.
     */
    public synchronized int get() {
        return value;
    }
}
