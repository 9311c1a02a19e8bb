package dalratra.mapping3d.sdk.viewer;

/**
 * An error reported by the viewer, for instance the reason a promise was rejected. The code is
 * one of the error constants in Constants (such as Constants.ERROR_INVALID_ARGUMENT).
 */
public class Error {

    /** The error code, or null. */
    public String code;

    /** A readable description, or null. */
    public String errorMessage;

    /**
     * Creates an error.
     */
    public Error(String code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "Error[" + code + (errorMessage != null ? ": " + errorMessage : "") + "]";
    }
}
