package com.torvibex.app.framework.workspace;

/**
 * Names of the contents shown in the side bar library.
 */
public final class SideBarContent {

    /**
     * The photos item of the media library.
     */
    public static final String MEDIA_TYPE_PHOTOS = "photos";

    /**
     * Hidden constructor.
     */
    private SideBarContent() {
    }
}
