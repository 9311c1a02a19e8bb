package com.torvibex.app.ext.report.model.customexception;

/**
 * Thrown when a report tag lacks an attribute it needs, such as an image without a source.
 */
public final class NoAttributeFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message which attribute is missing, and on which tag
     */
    public NoAttributeFoundException(String message) {
        super(message);
    }
}
