/*
 * Passes the objects whose geometry overlaps a fixed spatial object or lies within a distance of
 * it. filterObject first brings each object's geometry into the filter's CRS through
 * SpatialObjectFilter.inCRS, which reads each dataset's CRS once into dataSetCRSs; initialize and
 * close empty that cache. It then tries the overlap test, and only when that fails does it measure
 * the smallest distance between the pieces of the two geometries. The CRS, object and distance are
 * data-object properties, so newDataObject can fill a blank filter from an initializer.
 */
package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.awt.geom.Line2D;
import java.util.HashMap;

/**
 * Passes the objects whose geometry comes within a distance of a spatial object, in X and Y,
 * in a coordinate reference system (objects are transformed to it first).
 */
public final class SpatialDistanceFilter extends ObjectFilter {
    private static final DataPropertyDefinition crsProperty = new DataPropertyDefinition("CRS", "c", "9", false);
    private static final DataPropertyDefinition objectProperty = new DataPropertyDefinition("SpatialObject", "o", SpatialObject.class.getName(), false);
    private static final DataPropertyDefinition distanceProperty = new DataPropertyDefinition("Distance", "d", "7", false);
    /**
     * get and setPropertyValue match definitions with ==, so these static instances themselves are
     * the keys; an equal but separate definition falls through to PropertyNotFoundException.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = {crsProperty, objectProperty, distanceProperty};

    /**
     * When null, inCRS returns geometries untransformed, so the datasets are taken to be in the
     * system of the spatial object.
     */
    private String crs;
    private SpatialObject spatialObject;
    private double distance;
    /**
     * Keyed by dataset name. A dataset without a CRS is stored with a null value, and containsKey
     * keeps that from being read again.
     */
    private final HashMap<String, String> dataSetCRSs = new HashMap<String, String>();

    /**
     * @param crs the coordinate reference system of the spatial object and distance
     * @param spatialObject the spatial object
     * @param distance the distance, in units of the system
     */
    public SpatialDistanceFilter(String crs, SpatialObject spatialObject, double distance) {
        this.crs = crs;
        this.spatialObject = spatialObject;
        this.distance = distance;
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // The initializer sets all three properties on a filter made without any.
        return initializer.setPropertyValues(new SpatialDistanceFilter(null, null, 0));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == crsProperty) setter.setString(crs);
        else if (definition == objectProperty) setter.setObject(spatialObject);
        else if (definition == distanceProperty) setter.setDouble(distance);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == crsProperty) crs = getter.getString();
        else if (definition == objectProperty) spatialObject = (SpatialObject)getter.getObject();
        else if (definition == distanceProperty) distance = getter.getDouble();
        else throw new PropertyNotFoundException(definition);
    }

    @Override
    public void initialize(DataSetGroup group) {
        super.initialize(group);
        // Emptied on each use, so a dataset's CRS is read afresh for each group.
        dataSetCRSs.clear();
    }

    @Override
    public void close() {
        dataSetCRSs.clear();
        super.close();
    }

    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        SpatialObject geometry = SpatialObjectFilter.inCRS(dataSet, object, crs, dataSetCRSs);
        // Objects without geometry never pass.
        if (geometry == null)
            return false;
        // The overlap test must come first, because distance() measures only between segments: for
        // an area those are its outline, so a point deep inside an area would get a positive
        // distance.
        if (SpatialObjectFilter.overlaps(geometry, spatialObject))
            return true;
        // The bound is inclusive: with a distance of 2, a geometry exactly 2 units away passes.
        return distance(geometry, spatialObject) <= distance;
    }

    /* The smallest 2D distance between the points and segments of two geometries that do not overlap. */
    private static double distance(SpatialObject a, SpatialObject b) {
        double[][] sa = pieces(a);
        double[][] sb = pieces(b);
        // If either geometry yields no pieces, the loops do not run and the result stays infinite,
        // so the object fails for any finite distance.
        double min = Double.POSITIVE_INFINITY;
        for (double[] s : sa) {
            for (double[] t : sb) {
                // Two segments that do not cross are nearest at an endpoint of one of them, so
                // four point-to-segment checks per pair suffice. For example, s from (0,0) to
                // (2,0) and t from (1,3) to (1,1) give 1, from t's end (1,1).
                min = Math.min(min, Line2D.ptSegDist(t[0], t[1], t[2], t[3], s[0], s[1]));
                min = Math.min(min, Line2D.ptSegDist(t[0], t[1], t[2], t[3], s[2], s[3]));
                min = Math.min(min, Line2D.ptSegDist(s[0], s[1], s[2], s[3], t[0], t[1]));
                min = Math.min(min, Line2D.ptSegDist(s[0], s[1], s[2], s[3], t[2], t[3]));
            }
        }
        return min;
    }

    /* Segments as {x0, y0, x1, y1}; a point is a segment of length zero. */
    private static double[][] pieces(SpatialObject geometry) {
        // Geometries of type 1 are read as their coordinates, each a zero-length piece, so
        // ptSegDist gives plain point distances.
        if (geometry.getType() == 1) {
            Coordinate[] points = geometry.listCoordinates();
            double[][] result = new double[points.length][];
            for (int i = 0; i < points.length; i++)
                result[i] = new double[] {points[i].getX(), points[i].getY(), points[i].getX(), points[i].getY()};
            return result;
        }
        // Every other geometry is split into the segments of its path.
        LineSegment[] segments = LineSegmentIterator.getPathSegments(geometry.getPath());
        double[][] result = new double[segments.length][];
        for (int i = 0; i < segments.length; i++)
            result[i] = new double[] {segments[i].getPoint0().getX(), segments[i].getPoint0().getY(),
                segments[i].getPoint1().getX(), segments[i].getPoint1().getY()};
        return result;
    }
}
