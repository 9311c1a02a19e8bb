package com.torvibex.plugin.gml.model;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;

/**
 * Settings for GML features parser.
 */
public final class GMLGeometryParserSettings {
    /**
     * Model of the target coordinates.
     */
    public CoordinateModel targetModel = null;

    /**
     * Spatial reference system for the target coordinates.
     */
    public String targetCRS = null;

    /**
     * WMS version.
     */
    public WSCVersion wmsVersion = null;

    /**
     * WFS version.
     */
    public WSCVersion wfsVersion = null;

    /**
     * CRS preferences.
     */
    public CRSPreferences crsPreferences = null;

    /**
     * Whether parser may reverse axis order.
     */
    public boolean axisReversalAllowed = true;
}
