package com.torvibex.tool.mutable;

/**
 * Mutable boolean value.
 */
public final class MBoolean implements Mutable {

    /** The value. */
    private boolean value;

    /**
     * Constructor.
     * @param value Initial value.
     */
    public MBoolean(boolean value) {
        this.value = value;
    }

    /**
     * @return The value.
     */
    public boolean get() {
        return value;
    }

    /**
     * @param value The new value.
     */
    public void set(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
