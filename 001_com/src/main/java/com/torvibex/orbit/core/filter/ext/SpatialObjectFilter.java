package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.tool.Strings;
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
 * Passes the objects whose geometry overlaps a spatial object in X and Y. With a coordinate
 * reference system, objects of datasets in another system are transformed to it first;
 * without, the datasets are taken to be in the system of the spatial object.
 */
public final class SpatialObjectFilter extends ObjectFilter {
    private static final DataPropertyDefinition crsProperty = new DataPropertyDefinition("CRS", "c", "9", false);
    private static final DataPropertyDefinition objectProperty = new DataPropertyDefinition("SpatialObject", "o", SpatialObject.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = {crsProperty, objectProperty};

    private String crs;
    private SpatialObject spatialObject;
    /* The CRS of each dataset, read once while the filter is in use. */
    private final HashMap<String, String> dataSetCRSs = new HashMap<String, String>();

    /**
     * @param crs the coordinate reference system of the spatial object, or null
     * @param spatialObject the spatial object
     */
    public SpatialObjectFilter(String crs, SpatialObject spatialObject) {
        this.crs = crs;
        this.spatialObject = spatialObject;
    }

    /** A spatial object in the system of the datasets. */
    public SpatialObjectFilter(SpatialObject spatialObject) {
        this(null, spatialObject);
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new SpatialObjectFilter(null, null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == crsProperty) setter.setString(crs);
        else if (definition == objectProperty) setter.setObject(spatialObject);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == crsProperty) crs = getter.getString();
        else if (definition == objectProperty) spatialObject = (SpatialObject)getter.getObject();
        else throw new PropertyNotFoundException(definition);
    }

    @Override
    public void initialize(DataSetGroup group) {
        super.initialize(group);
        dataSetCRSs.clear();
    }

    @Override
    public void close() {
        dataSetCRSs.clear();
        super.close();
    }

    /**
     * Gives the geometry of an object in the system of the filter.
     * @return the geometry, or null for an object without
     */
    static SpatialObject inCRS(DataSet dataSet, SpatialInformationObject object, String crs, HashMap<String, String> dataSetCRSs) {
        SpatialObject geometry = object.getSpatialObject();
        if (geometry == null || crs == null)
            return geometry;
        String dataSetCRS = dataSetCRSs.get(dataSet.getDataSetName());
        if (dataSetCRS == null && !dataSetCRSs.containsKey(dataSet.getDataSetName())) {
            try {
                dataSetCRS = dataSet.getDataSetDescription().getCRS();
            } catch (Exception e) {
                throw new RuntimeException("SpatialObjectFilter : Cannot read the CRS of dataset '" + dataSet.getDataSetName() + "'", e);
            }
            dataSetCRSs.put(dataSet.getDataSetName(), dataSetCRS);
        }
        if (dataSetCRS == null || Strings.equals(dataSetCRS, crs))
            return geometry;
        return geometry.transformCRS(dataSetCRS, crs);
    }

    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        SpatialObject geometry = inCRS(dataSet, object, crs, dataSetCRSs);
        return geometry != null && overlaps(geometry, spatialObject);
    }

    /** @return true when two geometries share a point in X and Y */
    static boolean overlaps(SpatialObject a, SpatialObject b) {
        if (!a.hasBoundingBoxOverlap(b.getBounds()))
            return false;
        if (a.getType() == 1)
            return containsPoint(b, a);
        if (b.getType() == 1)
            return containsPoint(a, b);
        if (a instanceof SpatialLine && b instanceof SpatialLine)
            return segmentsCross(a, b);
        if (a instanceof SpatialLine && b instanceof SpatialArea)
            return ((SpatialLine)a).hasObjectOverlap((SpatialArea)b);
        if (b instanceof SpatialLine && a instanceof SpatialArea)
            return ((SpatialLine)b).hasObjectOverlap((SpatialArea)a);
        return a.getPath().intersects(b.getPath());
    }

    /* True when a point of the points lies in (on, for lines and points) the geometry. */
    private static boolean containsPoint(SpatialObject geometry, SpatialObject points) {
        for (Coordinate c : points.listCoordinates()) {
            if (geometry.getType() == 1) {
                for (Coordinate p : geometry.listCoordinates())
                    if (p.isEqual2D(c))
                        return true;
            } else if (geometry instanceof SpatialLine) {
                for (LineSegment s : LineSegmentIterator.getPathSegments(geometry.getPath()))
                    if (Line2D.ptSegDist(s.getPoint0().getX(), s.getPoint0().getY(), s.getPoint1().getX(), s.getPoint1().getY(), c.getX(), c.getY()) == 0)
                        return true;
            } else if (geometry.getPath().contains(c.getX(), c.getY())) {
                return true;
            }
        }
        return false;
    }

    /* True when a segment of one line crosses a segment of the other. */
    private static boolean segmentsCross(SpatialObject a, SpatialObject b) {
        LineSegment[] sb = LineSegmentIterator.getPathSegments(b.getPath());
        for (LineSegment s : LineSegmentIterator.getPathSegments(a.getPath()))
            for (LineSegment t : sb)
                if (Line2D.linesIntersect(s.getPoint0().getX(), s.getPoint0().getY(), s.getPoint1().getX(), s.getPoint1().getY(),
                        t.getPoint0().getX(), t.getPoint0().getY(), t.getPoint1().getX(), t.getPoint1().getY()))
                    return true;
        return false;
    }
}
