package com.torvibex.orbit.core.rendergl;

import java.util.HashMap;
import java.util.Locale;

/**
 * The render modes of the viewers ("2d", "3d", "photo_spherical", "photo_streetlevel", "photo_uav",
 * "photo_oblique"), their view depths, and the tilt classes of a view.
 */
public final class RenderModes {

    /** The tilt below which (down) a view is nadir, in degrees. */
    private static final double NADIR_TILT = -80.0;
    /** The tilt band around 0 that counts as horizontal, in degrees. */
    private static final double HORIZONTAL_TILT = 20.0;

    /** The view depth per render mode; 0 or absent means unlimited. */
    private static final HashMap<String, Double> VIEW_DEPTHS = new HashMap<String, Double>();

    private RenderModes() {
    }

    private static String key(String renderMode) {
        return (renderMode == null) ? "3d" : renderMode.toLowerCase(Locale.ROOT);
    }

    /**
     * Get the view depth of a render mode, 0 when unlimited.
     */
    public static double getRenderModeViewDepth(String renderMode) {
        synchronized (VIEW_DEPTHS) {
            Double depth = VIEW_DEPTHS.get(key(renderMode));
            return (depth == null) ? 0.0 : depth.doubleValue();
        }
    }

    /**
     * Set the view depth of a render mode, 0 for unlimited.
     */
    public static void setRenderModeViewDepth(String renderMode, double viewDepth) {
        synchronized (VIEW_DEPTHS) {
            VIEW_DEPTHS.put(key(renderMode), Math.max(0.0, viewDepth));
        }
    }

    /**
     * Combine two view depths: the smaller limit wins, and a depth of 0 or less is no limit.
     * For example 0 and 50 give 50, 100 and 50 give 50.
     */
    public static double combineViewDepths(double depth0, double depth1) {
        if (depth0 <= 0.0)
            return Math.max(0.0, depth1);
        if (depth1 <= 0.0)
            return depth0;
        return Math.min(depth0, depth1);
    }

    /**
     * Check if a render mode shows photos.
     */
    public static boolean isPhotoMode(String renderMode) {
        return key(renderMode).startsWith("photo_");
    }

    /**
     * Check if a render mode shows street-level (spherical or planar) photos.
     */
    public static boolean isStreetlevelPhotoMode(String renderMode) {
        String mode = key(renderMode);
        return mode.equals("photo_spherical") || mode.equals("photo_streetlevel");
    }

    /**
     * Check if a tilt (degrees, 0 horizontal, -90 down) looks up.
     */
    public static boolean isTiltUp(double tilt) {
        return tilt >= HORIZONTAL_TILT;
    }

    /**
     * Check if a tilt is about horizontal.
     */
    public static boolean isTiltHorizontal(double tilt) {
        return tilt > -HORIZONTAL_TILT && tilt < HORIZONTAL_TILT;
    }

    /**
     * Check if a tilt looks obliquely down.
     */
    public static boolean isTiltOblique(double tilt) {
        return tilt <= -HORIZONTAL_TILT && tilt > NADIR_TILT;
    }

    /**
     * Check if a tilt looks (almost) straight down.
     */
    public static boolean isTiltNadir(double tilt) {
        return tilt <= NADIR_TILT;
    }
}
