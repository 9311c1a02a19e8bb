package com.torvibex.tool.mutable;

/**
 * Mutable text value.
 */
public final class MString implements Mutable {

    /** The value. */
    private String value;

    /**
     * Constructor.
     * @param value Initial value, may be null.
     */
    public MString(String value) {
        this.value = value;
    }

    /**
     * @return The value.
     */
    public String get() {
        return value;
    }

    /**
     * @param value The new value.
     */
    public void set(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
