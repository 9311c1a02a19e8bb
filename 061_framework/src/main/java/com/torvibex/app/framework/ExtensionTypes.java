package com.torvibex.app.framework;

/**
 * This class provides the extension type constants.
 * <P>
 *
 */
public final class ExtensionTypes {

    /**
     * Type constant for the default extension.
     */
    public static final String TYPE_DEFAULT = "default";

    /**
     * Type constant for the manage extension.
     */
    public static final String TYPE_MANAGE = "manage";

    /**
     * Type constant for the extract extension.
     */
    public static final String TYPE_EXTRACT = "extract";

    /**
     * Hidden constructor.
     */
    private ExtensionTypes() {
    }
}
