/*
 * Holds the string constants that callers put into startup-option maps, login maps and settings,
 * or compare against values coming back from the viewer: render modes, slice modes, error codes
 * and notification types. Matching is by text, so a constant's string, not its name, is what is
 * sent and recognised. None of the values is computed, and changing a string changes both what is
 * sent and what is matched.
 */
package dalratra.mapping3d.sdk.viewer;

/**
 * Global constant values used throughout the package.
 */
public class Constants {

    /**
     * Fixed in this class. BridgeViewer.getSDKVersion and getSDKDate read their values through the
     * bridge instead, so the two sources can report different values.
     */
    public static final String SDK_VERSION = "23.1.0";
    public static final String SDK_DATE = "2022.02.24";

    public static final String CRS_WGS84 = "4326";

    /**
     * Keys for a startup options AMap. The key actually used is each constant's string value.
     */
    public static final String STARTUP_USE_SHADOW_DOM = "useShadowDom";
    public static final String STARTUP_CRS = "crs";
    public static final String STARTUP_APP_STATE = "appState";
    public static final String STARTUP_THROTTLE_ANIMATION_SIGNALS = "throttleAnimationSignals";
    public static final String STARTUP_AUTO_LOGIN = "autoLogin";
    public static final String STARTUP_PRESET_LOGIN = "presetLogin";
    public static final String STARTUP_VIEW_POSITION = "startupViewPosition";
    public static final String STARTUP_FOCUS_POSITION = "startupFocusPosition";
    public static final String STARTUP_PAN = "startupPan";
    public static final String STARTUP_TILT = "startupTilt";
    /**
     * The key text contains Slice although the constant name does not, so maps built by hand must
     * use this exact string. STARTUP_PIXELSIZE below is the same.
     */
    public static final String STARTUP_ROLL = "startupSliceRoll";
    public static final String STARTUP_FOV = "startupFov";
    public static final String STARTUP_SKIP_VIEWS = "startupSkipViews";
    public static final String STARTUP_ADD_MAPOBJECT_RESOURCE_PROPERTIES = "startupAddMapobjectResourceProperties";
    public static final String STARTUP_PIXELSIZE = "startupSlicePixelsize";
    public static final String STARTUP_SLICE_THICKNESS = "startupSliceThickness";
    public static final String STARTUP_SLICE_MODE = "startupSliceMode";
    public static final String STARTUP_SLICE_POINT1 = "startupSlicePoint1";
    public static final String STARTUP_SLICE_POINT2 = "startupSlicePoint2";
    public static final String STARTUP_SLICE_POINT3 = "startupSlicePoint3";
    public static final String STARTUP_PHOTO_ID = "startupPhotoId";
    public static final String STARTUP_DIRECTION = "startupDirection";
    public static final String STARTUP_BENTLEY_IMS_ENABLE = "bentleyImsEnable";
    public static final String STARTUP_BENTLEY_IMS_CLIENT_ID = "bentleyImsClientId";
    public static final String STARTUP_BENTLEY_IMS_REDIRECT_URL = "bentleyImsRedirectUrl";
    public static final String STARTUP_DISABLE_NOTIFICATIONS = "disableNotifications";

    /**
     * A non-numeric CRS value, unlike the numeric string in CRS_WGS84.
     */
    public static final String CRS_FIRST_RESOURCE = "firstResource";

    // login modes
    public static final String LOGINMODE_PUBLISHER = "publisher";
    /**
     * Values for the LOGIN_MODE key below.
     */
    public static final String LOGINMODE_GUEST_CLOUD = "guest_cloud";
    public static final String LOGINMODE_GUEST_PUBLISHER = "guest_publisher";

    // login fields
    public static final String LOGIN_MODE = "mode";
    /**
     * Keys of a login map. LOGIN_MODE takes one of the LOGINMODE values above.
     */
    public static final String LOGIN_HOST = "host";
    public static final String LOGIN_USERNAME = "username";
    public static final String LOGIN_PASSWORD = "password";
    public static final String LOGIN_PUBLICATION_NAME = "publicationName";
    public static final String LOGIN_PATH_PREFIX = "pathPrefix";
    public static final String LOGIN_PUBLISHER_API_VERSION = "publisherApiVersion";
    public static final String LOGIN_PUBLICATION_PUBLIC_ID = "publicationPublicId";
    public static final String LOGIN_BOOKMARK_PUBLIC_ID = "bookmarkPublicId";

    // render modes
    public static final String RENDER_MODE_2D = "2d";
    public static final String RENDER_MODE_3D = "3d";
    public static final String RENDER_MODE_PHOTO_SPHERICAL = "photo_spherical";
    /**
     * The string is photo_uav, so comparisons must use this constant rather than text built from
     * its name.
     */
    public static final String RENDER_MODE_PHOTO_PLANAR = "photo_uav";
    public static final String RENDER_MODE_PHOTO_OBLIQUE = "photo_oblique";
    public static final String RENDER_MODE_SLICE = "slice";

    // slice modes
    public final static String SLICE_MODE_HORIZONTAL_1POINT = "11";
    /**
     * Slice modes are numeric codes held as strings, and their order does not follow the constant
     * order. For example, HORIZONTAL_3POINT is 16 while FREE_3POINTS is 13.
     */
    public final static String SLICE_MODE_VERTICAL_2POINTS = "12";
    public final static String SLICE_MODE_HORIZONTAL_3POINT = "16";
    public final static String SLICE_MODE_FREE_3POINTS = "13";

    // add view errors
    public final static String ADD_VIEW_ERROR_TOO_MANY_VIEWS = "too_many_views";
    public final static String ADD_VIEW_ERROR_RENDER_MODE_NOT_AVAILABLE = "render_mode_not_available";
    /**
     * This string equals ERROR_PHOTO_NOT_FOUND, so a photo_not_found result alone cannot show
     * which of the two constants applies.
     */
    public final static String ADD_VIEW_ERROR_PHOTO_NOT_FOUND = "photo_not_found";
    public final static String ADD_VIEW_ERROR_SLICE_INVALID = "slice_invalid";

    // set focus errors
    public final static String ERROR_PHOTO_NOT_FOUND = "photo_not_found";
    /**
     * Focus errors use photo_not_found, while the with-options variant below uses no_photo_found.
     * Code handling both calls must check both strings.
     */
    public final static String ERROR_INVALID_ARGUMENT = "invalid_argument";

    // set focusWithOptions errors
    public final static String SET_FOCUS_ERROR_NO_PHOTO_FOUND = "no_photo_found";

    // settings
    public static final String SETTING_SYNCHRONIZE_VIEWS = "synchronizeViews";
    /**
     * Setting keys, read and written as strings through getSetting and setSetting.
     */
    public static final String SETTING_SYNCHRONIZE_REFERENCE_FROM_VIEWS = "synchronizeReferenceFromViews";
    public static final String SETTING_SYNCHRONIZE_VIEWS_FROM_REFERENCE = "synchronizeViewsFromReference";
    public static final String SETTING_GROUND_HEIGHT = "groundHeight";
    public static final String SETTING_GESTURE_PRESET = "gesturePreset";

    // notifications
    public static final String NOTIFICATION_TYPE_INFO = "info";
    /**
     * Type strings for notifications.
     */
    public static final String NOTIFICATION_TYPE_ERROR = "error";
    public static final String NOTIFICATION_TYPE_WARNING = "warning";

}
