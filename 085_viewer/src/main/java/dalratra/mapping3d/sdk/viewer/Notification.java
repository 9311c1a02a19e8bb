package dalratra.mapping3d.sdk.viewer;

/**
 * A message the viewer wants shown to the user.
 */
public class Notification {

    /** The type: Constants.NOTIFICATION_TYPE_INFO, _WARNING or _ERROR. */
    public String type;

    /** A message code, or null. */
    public String code;

    /** The message text. */
    public String message;

    /**
     * Creates a notification.
     */
    public Notification(String type, String code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
