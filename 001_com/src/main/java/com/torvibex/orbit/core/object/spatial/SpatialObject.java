package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.object.spatial.box.SpatialBoxObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.dataobject.I_DataObject;

import java.util.Arrays;

/**
 * The geometry of an object: points (type 1), a line (type 5), an area (type 6) or an image
 * (type 3), see {@link SpatialObjectUtil}. Its bounds are computed once and kept until the
 * geometry changes.
 */
public abstract class SpatialObject implements SpatialBoxObject, I_DataObject {
    /* Cache of the bounds. */
    private SpatialBounds bounds;

    /** @return the type code: 1 point, 5 line, 6 area, 3 image */
    public abstract int getType();

    /** @return the type as a display name */
    public final String getTypeDescription() {
        return SpatialObjectUtil.describeType2(getType());
    }

    /** @return the coordinate model of the coordinates */
    public abstract CoordinateModel getCoordinateModel();

    /**
     * Converts the coordinates to another coordinate model, keeping X, Y and, when both models
     * have it, Z.
     * @param coordinateModel the new model
     */
    public abstract void changeCoordinateModel(CoordinateModel coordinateModel);

    /** @return the coordinates of the geometry */
    public abstract Coordinate[] listCoordinates();

    /** @return an iterator over the coordinates */
    public final CoordinateIterator getCoordinateIterator() {
        return new CoordinateIterator(Arrays.asList(listCoordinates()));
    }

    /** @return the number of parts: points, line parts, rings */
    public abstract int getPartCount();

    /** @return the geometry as a path */
    public abstract SPath getPath();

    /**
     * Transforms the coordinates in place.
     * @param transform the transform (a coordinate system transform or another one)
     * @param fix true to drop lines that the transform reduces to nothing
     */
    public abstract void transform(CoordinateTransform transform, boolean fix);

    /** @return a copy with its own coordinates */
    public abstract SpatialObject copy();

    /** @return an estimate of the memory used, in bytes */
    public abstract long getByteSize();

    /** @return the bounds of the geometry, computed */
    protected abstract SpatialBounds computeBounds();

    /**
     * Tests if the geometry itself, not only its bounds, overlaps bounds in X and Y.
     * @param bounds the bounds
     * @return true on overlap
     */
    public abstract boolean hasOverlap(SpatialBounds bounds);

    /** @return the center of the geometry in X and Y */
    public abstract Coord2dDouble getCentroid();

    /**
     * Gives the bounds; the returned bounds are a copy that the caller may change.
     * @return the bounds, empty when there are no coordinates
     */
    public final SpatialBounds getBounds() {
        if (bounds == null)
            bounds = computeBounds();
        return bounds.copy();
    }

    /** Forgets the kept bounds, after the coordinates were changed directly. */
    public final void clearBounds() {
        bounds = null;
    }

    public final SpatialBounds getBoundingBox() {
        return getBounds();
    }

    public final boolean hasBoundingBoxOverlap(SpatialBounds spatialBounds) {
        if (bounds == null)
            bounds = computeBounds();
        return bounds.hasOverlap2D(spatialBounds);
    }

    /**
     * Gives a copy transformed from one coordinate system to another.
     * @param sourceCRS the code of the system of the coordinates
     * @param targetCRS the code of the target system
     * @return the transformed copy; a plain copy when no transform is needed
     */
    public SpatialObject transformCRS(String sourceCRS, String targetCRS) {
        SpatialObject copy = copy();
        CRSTransform transform = CRSTransform.isNeeded(sourceCRS, targetCRS);
        if (transform != null)
            copy.transform(transform, true);
        return copy;
    }

    /* Converts a coordinate to a model. */
    static Coordinate convert(Coordinate coordinate, CoordinateModel model) {
        if (model.hasComponentZ())
            return model.createXYZ(coordinate.getX(), coordinate.getY(), coordinate.getZ());
        return model.createXY(coordinate.getX(), coordinate.getY());
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + ":type=" + getTypeDescription() + ",bounds=" + getBounds() + "]";
    }
}
