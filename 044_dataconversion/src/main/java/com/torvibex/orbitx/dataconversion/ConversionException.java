package com.torvibex.orbitx.dataconversion;

/**
 * Thrown when a data conversion, or one of the creators it is made of, is invalid or cannot be
 * made.
 */
public final class ConversionException extends Exception {

    /**
     * Create an exception with a message.
     * @param message Text telling what is wrong
     */
    public ConversionException(final String message) {
        super(message);
    }

    /**
     * Create an exception with a message and the error that caused it.
     * @param message Text telling what is wrong
     * @param cause Error that caused the conversion to fail
     */
    public ConversionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
