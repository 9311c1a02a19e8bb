/*
 * Carries one error result as a numeric code, a detail text and an HTTP status, and names the
 * known codes as constants. Instances come from the constructor or from create, and both log a
 * warning for any nonzero code. Callers may add text to detail or change the status before handing
 * the object on. copyTo moves all three values into an instance that already exists.
 */
package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.tool.message.Message;

import java.net.HttpURLConnection;

public final class ErrorCode {

    public int code;
    public String detail;
    /**
     * Starts at 400 (bad request) for every instance, because the constructor never sets it; only
     * setHTTPResponseCode or copyTo change it.
     */
    public int httpResponseCode = HttpURLConnection.HTTP_BAD_REQUEST;
    /**
     * The generic code; the specific codes below count up from 1001.
     */
    public final static int ERROR = 1000;

    public final static int NO_LOGIN_SERVICE = 1001;
    public final static int NO_EOS_SERVICE = 1002;
    public final static int NO_WORKSPACE_SERVICE = 1003;
    public final static int NO_PUBLISHER_SERVICE = 1004;

    public final static int PUBLICATION_NOT_FOUND = 1005;
    public final static int PUBLICATION_WITHOUT_PROJECTS = 1006;
    public final static int PUBLICATION_WORKSPACE_NOT_FOUND = 1007;
    public final static int WORKSPACE_DISPLAYLIST_NOT_FOUND = 1008;
    public final static int DISPLAYLIST_DATASET_NOT_FOUND = 1009;
    public final static int DISPLAYLIST_DATASET_NO_RESOURCE = 1010;
    public final static int PROJECT_PLUGIN_NOT_FOUND = 1012;
    public final static int PROJECT_NO_PERMISSION = 1013;
    public final static int DATASET_NO_FILE = 1014;
    public final static int DATASET_NO_CRS = 1015;
    public final static int DATASET_INVALID_FORMAT = 1016;
    public final static int RUN_HAS_NO_METADATA_FILE = 1017;
    public final static int RUN_UNABLE_TO_READ_METADATA = 1018;
    public final static int RUN_METADATA_HAS_NO_CLOUD_ELEMENT = 1019;
    public final static int RUN_CANNOT_BE_UPLOADED = 1020;
    public final static int PROJECT_DECLARATION_NOT_FOUND = 1021;
    public final static int PROJECT_FILE_NOT_FOUND = 1022;
    public final static int PROJECT_HAS_NO_RUNS = 1023;
    public final static int RUN_DECLARATION_NOT_FOUND = 1024;
    public final static int RUN_FILE_NOT_FOUND = 1025;
    public final static int BASEMAP_WORKSPACE_NOT_FOUND = 1026;
    public final static int BASEMAP_DISPLAYLIST_NOT_FOUND = 1027;
    public final static int BASEMAP_NOT_A_SINGLE_DATASET = 1028;
    public final static int BASEMAP_DATASET_DECLARATION_NOT_FOUND = 1029;
    public final static int BASEMAP_DATASET_FILE_NOT_FOUND = 1030;
    public final static int PUBLICATION_HAS_TOO_MANY_RUNS = 1031;

    public final static int INTERNAL_ERROR = 1032;
    public final static int SESSION_NOT_FOUND = 1033;
    public final static int REQUEST_NOT_FOUND = 1034;
    public final static int REQUEST_FAILED = 1035;

    public final static int PUBLICATION_WITHOUT_STARTUP_COORDINATE = 1036;

    /**
     * A code of 0 is built without logging, while any other code is logged as a warning together
     * with its detail, e.g. "Created error 1005: Failed to find publication 'x'".
     */
    public ErrorCode(int code, String detail) {
        this.code = code;
        this.detail = detail;
        if (code != 0)
            Message.printWarning("ErrorCode", "Created error " + code + ": " + detail);
    }

    /**
     * Overwrites code, detail and status on the target in place, so a caller can fill an error
     * object it already holds instead of swapping references.
     */
    public final void copyTo(ErrorCode eCode)
    {
        eCode.code = code;
        eCode.detail = detail;
        eCode.httpResponseCode = httpResponseCode;
    }

    public final void setHTTPResponseCode(int code)
    {
        httpResponseCode = code;
    }

    /**
     * Only wraps the constructor, so the same warning is logged for any nonzero code.
     */
    public static ErrorCode create(int model, String messages) {
        return new ErrorCode(model, messages);
    }

}
