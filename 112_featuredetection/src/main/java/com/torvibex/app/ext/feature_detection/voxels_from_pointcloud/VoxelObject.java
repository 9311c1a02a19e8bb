package com.torvibex.app.ext.feature_detection.voxels_from_pointcloud;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;

import java.util.LinkedHashMap;

/**
 * One occupied voxel of an object: its centre, its size and the number of the object's points in
 * it, with the object's source and attributes.
 */
public class VoxelObject {

    public static final AttributeDefinition OBJECT_ATTRIBUTE = new AttributeDefinition("Object", null, 4, null);
    public static final AttributeDefinition SOURCE_ATTRIBUTE = new AttributeDefinition("Source", null, 8, null);
    public static final AttributeDefinition SIZE_ATTRIBUTE = new AttributeDefinition("Voxel size", null, 7, null);
    public static final AttributeDefinition POINTS_ATTRIBUTE = new AttributeDefinition("Points", null, 4, null);

    private final int objectIndex;
    private final String source;
    private final Coord3dDouble centre;
    private final double size;
    private final int pointCount;
    private final LinkedHashMap<AttributeDefinition, Object> attributes;

    /**
     * @param objectIndex the number of the object (from 1)
     * @param source the selection or point cloud the object came from
     * @param centre the centre of the voxel
     * @param size the edge of the voxel
     * @param pointCount the number of points in it
     * @param attributes the attributes of the object
     */
    public VoxelObject(int objectIndex, String source, Coord3dDouble centre, double size, int pointCount,
            LinkedHashMap<AttributeDefinition, Object> attributes) {
        this.objectIndex = objectIndex;
        this.source = source;
        this.centre = centre;
        this.size = size;
        this.pointCount = pointCount;
        this.attributes = attributes != null ? attributes : new LinkedHashMap<AttributeDefinition, Object>();
    }

    /** @return the attributes every voxel has */
    public static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] { OBJECT_ATTRIBUTE, SOURCE_ATTRIBUTE, SIZE_ATTRIBUTE, POINTS_ATTRIBUTE };
    }

    public int getObjectIndex() {
        return objectIndex;
    }

    public String getSource() {
        return source;
    }

    public Coord3dDouble getCentre() {
        return centre;
    }

    public double getSize() {
        return size;
    }

    public int getPointCount() {
        return pointCount;
    }

    public LinkedHashMap<AttributeDefinition, Object> getAttributes() {
        return attributes;
    }
}
