package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.util.TreeMap;

/**
 * Overlay properties of a viewport component. The properties travel to the overlays with every
 * rendering; "hidden on map 2D" asks the overlays of extensions to draw nothing on the map, for
 * instance while the map shows an image that is being edited.
 */
public final class ViewportPropertiesUtil {

    /** The overlay property that hides the overlays of the 2D map */
    public static final String HIDDEN_MAP_2D = "HiddenMap2D";

    private ViewportPropertiesUtil() {
    }

    /**
     * Return true if the overlay properties ask to draw nothing on the 2D map.
     * @param properties - the overlay properties given to an overlay (may be null)
     */
    public static boolean hiddenOnMap2D(TreeMap<String, Object> properties) {
        if (properties == null) {
            return false;
        }
        return Boolean.TRUE.equals(properties.get(HIDDEN_MAP_2D));
    }

    /**
     * Ask the overlays of a viewport component to draw nothing, and render it again.
     * @param viewportComponent - the viewport component
     */
    public static void setOverlayPropertyHiddenMap2D(I_ViewportComponent viewportComponent) {
        viewportComponent.getOverlayProperties().put(HIDDEN_MAP_2D, Boolean.TRUE);
        viewportComponent.render();
    }

    /**
     * Let the overlays of a viewport component draw again, and render it again.
     * @param viewportComponent - the viewport component
     */
    public static void removeOverlayPropertyHiddenMap2D(I_ViewportComponent viewportComponent) {
        viewportComponent.getOverlayProperties().remove(HIDDEN_MAP_2D);
        viewportComponent.render();
    }
}
