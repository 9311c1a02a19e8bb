package com.torvibex.app.ext.publisher.util;

/**
 * Error response: the HTTP status, an application error code and a message for developers.
 */
public final class ErrorResponse {

    /** HTTP status code of the response. */
    public final int httpStatus;

    /** Application error code (e.g. "missing_parameter"). */
    public final String errorCode;

    /** Human readable error message. */
    public final String errorMessage;

    /**
     * Constructor.
     *
     * @param httpStatus   HTTP status code.
     * @param errorCode    Application error code.
     * @param errorMessage Human readable error message.
     */
    public ErrorResponse(int httpStatus, String errorCode, String errorMessage) {
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

}
