package com.torvibex.toolx.image.ext.mrsid;

/**
 * The status codes of the native MrSID library: 0 is success, any other value a failure.
 */
public final class LT_Status {

    /** Success. */
    public static final int SUCCESS = 0;

    /** The C API was given a bad parameter. */
    public static final int CAPI_BAD_PARAM = 52001;

    private LT_Status() {
    }

    /**
     * @param status a status.
     * @return true when the status is a failure.
     */
    public static boolean isError(int status) {
        return status != SUCCESS;
    }

    /**
     * @param status a status.
     * @return a text for the status.
     */
    public static String describe(int status) {
        if (status == SUCCESS) return "success";
        if (status == CAPI_BAD_PARAM) return "bad parameter to the C API (" + status + ")";
        return "status " + status;
    }
}
