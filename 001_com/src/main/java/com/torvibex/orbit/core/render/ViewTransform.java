package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.message.Message;

/**
 * The transform from the CRS of a dataset to the CRS of a view, and helpers that apply such a
 * transform (or its reverse) to coordinates, objects and bounds. A null transform means that no
 * transform is needed.
 */
public final class ViewTransform extends CoordinateTransform {

    private final CRSTransform forward;
    private CRSTransform reverse;

    private ViewTransform(CRSTransform forward) {
        this.forward = forward;
    }

    /**
     * @param sourceCRS The CRS of the data.
     * @param targetCRS The CRS of the view.
     * @return The transform, or null when none is needed (a CRS is unknown or missing, or both are
     * the same).
     */
    public static ViewTransform create(String sourceCRS, String targetCRS) {
        try {
            CRSTransform t = CRSTransform.isNeeded(sourceCRS, targetCRS);
            return t == null ? null : new ViewTransform(t);
        } catch (IllegalArgumentException e) {
            Message.printWarning("ViewTransform", "No transform from '" + sourceCRS + "' to '" + targetCRS + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * @param dataSet The description of a dataset.
     * @param viewCRS The CRS of the view.
     * @return The transform from the dataset to the view, or null when none is needed.
     */
    public static ViewTransform createForDataSet(DataSetDescription dataSet, String viewCRS) {
        return create(dataSet.getCRS(), viewCRS);
    }

    @Override
    public void transformTo(Coordinate source, Coordinate target) {
        forward.transformTo(source, target);
    }

    /** Transforms from the view back to the data. */
    private synchronized void reverseTo(Coordinate source, Coordinate target) {
        if (reverse == null) {
            reverse = new CRSTransform(forward.getTargetCRS(), forward.getSourceCRS());
        }
        reverse.transformTo(source, target);
    }

    /** @return The reverse of a view transform or CRS transform (null when none is needed). */
    public static CoordinateTransform getReverse(CoordinateTransform transform) {
        if (transform instanceof ViewTransform) {
            ViewTransform vt = (ViewTransform) transform;
            return create(vt.forward.getTargetCRS(), vt.forward.getSourceCRS());
        }
        if (transform instanceof CRSTransform) {
            CRSTransform t = (CRSTransform) transform;
            return new CRSTransform(t.getTargetCRS(), t.getSourceCRS());
        }
        throw new IllegalArgumentException("ViewTransform : Cannot reverse transform " + transform);
    }

    /**
     * @param coordinate A coordinate of the data.
     * @param transform The transform (null for none).
     * @return The coordinate in the view, or null if it cannot be transformed.
     */
    public static Coordinate dataSetToViewCoordinate(Coordinate coordinate, CoordinateTransform transform) {
        if (transform == null) {
            return coordinate;
        }
        try {
            return transform.transform(coordinate);
        } catch (RuntimeException e) {
            Message.printWarning("ViewTransform", "Cannot transform " + coordinate + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * @param coordinate A coordinate of the view.
     * @param transform The transform from the data to the view (null for none).
     * @return The coordinate in the data, or null if it cannot be transformed.
     */
    public static Coordinate viewToDataSetCoordinate(Coordinate coordinate, CoordinateTransform transform) {
        if (transform == null) {
            return coordinate;
        }
        try {
            if (transform instanceof ViewTransform) {
                Coordinate c = coordinate.copy();
                ((ViewTransform) transform).reverseTo(coordinate, c);
                return c;
            }
            return getReverse(transform).transform(coordinate);
        } catch (RuntimeException e) {
            Message.printWarning("ViewTransform", "Cannot transform " + coordinate + " back: " + e.getMessage());
            return null;
        }
    }

    /**
     * @param object An object of the data.
     * @param transform The transform (null for none).
     * @param clip Bounds in the view the object must overlap (null for none).
     * @return A copy of the object with its geometry in the view, or null outside the clip.
     */
    public static SpatialInformationObject dataSetToViewObject(SpatialInformationObject object, CoordinateTransform transform,
        SpatialBounds clip) {
        SpatialInformationObject result = transform == null ? object : object.copySpatial();
        result.transform(transform, false);
        if (clip != null) {
            SpatialBounds b = result.getSpatialObjectBounds();
            if (b == null || !b.isValid() || !b.hasOverlap2D(clip)) {
                return null;
            }
        }
        return result;
    }

    /**
     * @param object An object of the view.
     * @param transform The transform from the data to the view (null for none).
     * @return A copy of the object with its geometry in the data.
     */
    public static SpatialInformationObject viewToDataSetObject(SpatialInformationObject object, CoordinateTransform transform) {
        if (transform == null) {
            return object;
        }
        SpatialInformationObject result = object.copySpatial();
        result.transform(getReverse(transform), false);
        return result;
    }

    /**
     * @param bounds Render bounds in the data.
     * @param transform The transform (null for none).
     * @return A copy in the view.
     */
    public static RenderBounds dataSetToViewRenderBounds(RenderBounds bounds, CoordinateTransform transform) {
        RenderBounds result = bounds.copy();
        if (transform != null) {
            result.transform(transform, false);
        }
        return result;
    }

    /**
     * @param bounds Bounds in the data.
     * @param transform The transform (null for none).
     * @return A copy in the view.
     */
    public static SpatialBounds dataSetToViewSpatialBounds(SpatialBounds bounds, ViewTransform transform) {
        SpatialBounds result = bounds.copy();
        if (transform != null) {
            result.transform(transform, false);
        }
        return result;
    }

    @Override
    public String toString() {
        return "[ViewTransform:" + forward.getSourceCRS() + "->" + forward.getTargetCRS() + "]";
    }
}
