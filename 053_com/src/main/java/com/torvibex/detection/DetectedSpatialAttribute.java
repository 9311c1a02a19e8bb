package com.torvibex.detection;

import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.Colors;

import java.awt.Color;

/**
 * A spatial attribute of a detected feature (a top coordinate, a diameter, ...), stored as a
 * geometry beside the feature.
 */
public final class DetectedSpatialAttribute {

    /** Id of the feature */
    private final int id;
    /** Type of the spatial attribute */
    private final String type;
    /** Geometry with its CRS */
    private final CRSSpatialObject object;
    /** Names of the detector attributes this geometry shows */
    private final String fdAttributeNames;
    /** Display color */
    private final Color color;

    /**
     * Create a spatial attribute.
     *
     * @param id               id of the feature
     * @param type             type (for example "top_coordinate")
     * @param object           geometry with its CRS, or null
     * @param fdAttributeNames names of the detector attributes this geometry shows
     * @param color            display color
     */
    public DetectedSpatialAttribute(int id, String type, CRSSpatialObject object, String fdAttributeNames, Color color) {
        this.id = id;
        this.type = type;
        this.object = object;
        this.fdAttributeNames = fdAttributeNames;
        this.color = color;
    }

    /**
     * Get the id of the feature.
     *
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * Get the type of the spatial attribute.
     *
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * Get the names of the detector attributes this geometry shows.
     *
     * @return attribute names
     */
    public String getFDAttributeNames() {
        return fdAttributeNames;
    }

    /**
     * Get the display color as text "alpha.red.green.blue".
     *
     * @return color text, or null
     */
    public String getColorString() {
        return Colors.toString(color);
    }

    /**
     * Get the geometry in a given CRS.
     *
     * @param crs target CRS
     * @return geometry, or null if there is none
     */
    public SpatialObject getSpatialObject(String crs) {
        if (object == null)
            return null;
        return object.transformTo(crs).getObject();
    }
}
