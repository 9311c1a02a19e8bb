package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;

import java.util.LinkedHashMap;

/**
 * A seed point handed to the tree detector by another tool: where to look for a tree (a coordinate
 * and its CRS), the selection file of the points it came from, and the attributes to give the
 * detected tree.
 */
public class SeedPointPointer {

    private final Coord3dDouble coordinate;
    private final String coordinateCRS;
    private final String selectionPath;
    private final LinkedHashMap<AttributeDefinition, Object> attributes;

    /**
     * @param coordinate the seed coordinate
     * @param coordinateCRS its CRS
     * @param selectionPath the selection file (.ops) of the seed's points, or null
     * @param attributes the attributes for the tree, or null for none
     */
    public SeedPointPointer(Coord3dDouble coordinate, String coordinateCRS, String selectionPath,
            LinkedHashMap<AttributeDefinition, Object> attributes) {
        this.coordinate = coordinate;
        this.coordinateCRS = coordinateCRS;
        this.selectionPath = selectionPath;
        this.attributes = attributes != null ? attributes : new LinkedHashMap<AttributeDefinition, Object>();
    }

    /** @return the seed coordinate */
    public Coord3dDouble getCoordinate() {
        return coordinate;
    }

    /** @return the CRS of the seed coordinate */
    public String getCoordinateCRS() {
        return coordinateCRS;
    }

    /** @return the selection file of the seed's points, or null */
    public String getSelectionPath() {
        return selectionPath;
    }

    /** @return the attributes for the tree, in order */
    public LinkedHashMap<AttributeDefinition, Object> getAttributes() {
        return attributes;
    }
}
