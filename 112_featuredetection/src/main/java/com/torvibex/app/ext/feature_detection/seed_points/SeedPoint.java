package com.torvibex.app.ext.feature_detection.seed_points;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;

import java.util.LinkedHashMap;

/**
 * A seed point made of the points of one selected object: in the middle of the object in plan, a
 * fixed height above its lowest point, with the object's selection file and attributes.
 */
public class SeedPoint {

    /** The selection file the seed point was made of. */
    public static final AttributeDefinition SELECTION_ATTRIBUTE = new AttributeDefinition("Selection", null, 8, null);
    /** The number of points of the object. */
    public static final AttributeDefinition POINTS_ATTRIBUTE = new AttributeDefinition("Points", null, 4, null);

    private final Coord3dDouble coordinate;
    private final String selectionPath;
    private final int pointCount;
    private final LinkedHashMap<AttributeDefinition, Object> attributes;

    /**
     * @param coordinate the seed point (point cloud CRS)
     * @param selectionPath the selection file of the object
     * @param pointCount the number of points of the object
     * @param attributes the attributes of the object
     */
    public SeedPoint(Coord3dDouble coordinate, String selectionPath, int pointCount, LinkedHashMap<AttributeDefinition, Object> attributes) {
        this.coordinate = coordinate;
        this.selectionPath = selectionPath;
        this.pointCount = pointCount;
        this.attributes = attributes != null ? attributes : new LinkedHashMap<AttributeDefinition, Object>();
    }

    /** @return the attributes every seed point has */
    public static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] { SELECTION_ATTRIBUTE, POINTS_ATTRIBUTE };
    }

    /** @return the seed point */
    public Coord3dDouble getCoordinate() {
        return coordinate;
    }

    /** @return the selection file of the object */
    public String getSelectionPath() {
        return selectionPath;
    }

    /** @return the number of points of the object */
    public int getPointCount() {
        return pointCount;
    }

    /** @return the attributes of the object, in order */
    public LinkedHashMap<AttributeDefinition, Object> getAttributes() {
        return attributes;
    }
}
