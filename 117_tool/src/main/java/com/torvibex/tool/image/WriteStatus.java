package com.torvibex.tool.image;

/**
 * Why an image was not written. Writers answer null when they wrote the image. Error codes: 1
 * cancelled, 2 invalid image type, 3 invalid pixel size, 4 image too large, 5 image too small,
 * 6 other error.
 */
public final class WriteStatus {

    private final int errorCode;
    private final int errorDetail;
    private final String errorMessage;

    /**
     * @param errorCode the error code.
     */
    public WriteStatus(int errorCode) {
        this(errorCode, 0, null);
    }

    /**
     * @param errorCode the error code.
     * @param errorDetail a writer-specific detail code, 0 when none.
     * @param errorMessage the message, or null.
     */
    public WriteStatus(int errorCode, int errorDetail, String errorMessage) {
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
        this.errorMessage = errorMessage;
    }

    /**
     * @return the error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the message, or an empty text.
     */
    public String getErrorMessage() {
        return (errorMessage != null) ? errorMessage : "";
    }

    @Override
    public String toString() {
        return "WriteStatus[" + errorCode + "," + errorDetail + "," + getErrorMessage() + "]";
    }
}
