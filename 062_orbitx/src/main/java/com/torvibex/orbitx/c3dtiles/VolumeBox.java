package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.datakey.DataKey;

/**
 * Bounds box volume.
 *
 *
 */
public class VolumeBox extends Volume {

    /** Box center */
    private OPoint3D center;

    /** Local orthogonal vector that represents half of the size on X */
    private OPoint3D halfSizeX;

    /** Local orthogonal vector that represents half of the size on Y */
    private OPoint3D halfSizeY;

    /** Local orthogonal vector that represents half of the size on Z */
    private OPoint3D halfSizeZ;

    /**
     * Checks if the 3d tiles tileset contains a box volume.
     * @param dataKey data loaded from tileset.json
     * @return the box volume or null
     */
    public static VolumeBox checkVolume(DataKey dataKey) {
        // The box holds 12 numbers: the centre x, y, z, then the three half-axis vectors of 3
        // numbers each. Extra values are ignored. Fewer than 12 returns null.
        double[] box = dataKey.getChildDoubleValues("box");
        if (box.length >= 12) {
            OPoint3D volumeCenter = new OPoint3D(box[0], box[1], box[2], false);
            OPoint3D hsizeX = new OPoint3D(box[3], box[4], box[5], false);
            OPoint3D hsizeY = new OPoint3D(box[6], box[7], box[8], false);
            OPoint3D hsizeZ = new OPoint3D(box[9], box[10], box[11], false);
            return new VolumeBox(volumeCenter, hsizeX, hsizeY, hsizeZ);
        }
        return null;
    }

    /**
     * Create a volume box.
     * @param center box center
     * @param hsizeX local orthogonal vector that represents half of the size on X
     * @param hsizeY local orthogonal vector that represents half of the size on Y
     * @param hsizeZ local orthogonal vector that represents half of the size on Z
     */
    public VolumeBox(OPoint3D center, OPoint3D hsizeX, OPoint3D hsizeY, OPoint3D hsizeZ) {
        this.center = center;
        this.halfSizeX = hsizeX;
        this.halfSizeY = hsizeY;
        this.halfSizeZ = hsizeZ;
    }

    @Override
    public SpatialBounds getSpatialBounds(Transform3D transform, String crs) {
        // The corners are centre ± each half axis. The axes may be rotated, so these axis-aligned
        // bounds can be larger than the box. With centre (0,0,0), halfX (1,1,0), halfY (-1,1,0)
        // and halfZ (0,0,2), every axis spans -2..2.
        SpatialBounds bounds = new SpatialBounds();

        // get the 8 corner points of the volume
        bounds.addPoint(center.addScaled(halfSizeX,-1.0).addScaled(halfSizeY,-1.0).addScaled(halfSizeZ,-1.0));
        bounds.addPoint(center.addScaled(halfSizeX, 1.0).addScaled(halfSizeY,-1.0).addScaled(halfSizeZ,-1.0));
        bounds.addPoint(center.addScaled(halfSizeX,-1.0).addScaled(halfSizeY, 1.0).addScaled(halfSizeZ,-1.0));
        bounds.addPoint(center.addScaled(halfSizeX, 1.0).addScaled(halfSizeY, 1.0).addScaled(halfSizeZ,-1.0));

        bounds.addPoint(center.addScaled(halfSizeX,-1.0).addScaled(halfSizeY,-1.0).addScaled(halfSizeZ, 1.0));
        bounds.addPoint(center.addScaled(halfSizeX, 1.0).addScaled(halfSizeY,-1.0).addScaled(halfSizeZ, 1.0));
        bounds.addPoint(center.addScaled(halfSizeX,-1.0).addScaled(halfSizeY, 1.0).addScaled(halfSizeZ, 1.0));
        bounds.addPoint(center.addScaled(halfSizeX, 1.0).addScaled(halfSizeY, 1.0).addScaled(halfSizeZ, 1.0));

        // box is in local coordinates (needs a transform)
        return bounds.transform3D(transform);
    }

    @Override
    public String toString() {
        return "[VolumeBox:center="+center+",hsizeX="+halfSizeX+",hsizeY="+halfSizeY+",hsizeZ="+halfSizeZ+"]";
    }
}
