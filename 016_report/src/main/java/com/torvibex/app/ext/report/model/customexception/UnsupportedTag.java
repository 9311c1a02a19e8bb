package com.torvibex.app.ext.report.model.customexception;

/**
 * Thrown when a report document holds a tag that the reader does not know.
 */
public final class UnsupportedTag extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message which tag is not supported
     */
    public UnsupportedTag(String message) {
        super(message);
    }
}
