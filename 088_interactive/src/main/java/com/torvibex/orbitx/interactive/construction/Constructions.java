package com.torvibex.orbitx.interactive.construction;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;

/**
 * What the construction points, lines and circles share: the coordinate model, the legend and
 * the making of construction objects.
 */
public final class Constructions {

    /** The coordinate model of constructions (2D, in the system coordinates of the view). */
    public static final CoordinateModel COORDINATE_MODEL = CoordinateModel.CM_2D;

    /** All construction type flags together. */
    public static final int ALL_TYPES = Points.TYPE | Lines.TYPE | Circles.TYPE;

    private Constructions() {
    }

    /** @return a legend drawing the point, line and circle models */
    public static Legend createLegend() {
        return new Legend("Constructions", false, new LegendSetup[] {
            Points.createLegendSetup(), Lines.createLegendSetup(), Circles.createLegendSetup()});
    }

    /**
     * Make a construction object.
     *
     * @param id            the object id
     * @param type          one construction type flag
     * @param spatialObject the geometry: a point for points, a line for lines and circles
     * @return the object (without attributes)
     * @throws IllegalArgumentException when the geometry does not fit the type
     */
    public static SpatialInformationObject createObject(long id, int type, SpatialObject spatialObject) {
        if (spatialObject == null) {
            throw new IllegalArgumentException("Constructions : The geometry is null");
        }
        boolean fits;
        if (type == Points.TYPE) {
            fits = spatialObject instanceof SpatialPoint;
        } else if (type == Lines.TYPE || type == Circles.TYPE) {
            fits = spatialObject instanceof SpatialLine;
        } else {
            throw new IllegalArgumentException("Constructions : Unknown construction type " + type);
        }
        if (!fits) {
            throw new IllegalArgumentException("Constructions : A " + spatialObject.getTypeDescription()
                    + " cannot be a construction of type " + type);
        }
        SpatialObject copy = spatialObject.copy();
        copy.changeCoordinateModel(COORDINATE_MODEL);
        return new SpatialInformationObject(id, copy, null);
    }
}
