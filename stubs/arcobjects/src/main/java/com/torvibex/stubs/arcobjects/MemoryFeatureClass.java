/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.torvibex.stubs.arcobjects;

import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.geometry.MultiPatch;
import com.esri.arcgis.geometry.Multipoint;
import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.geometry.Polygon;
import com.esri.arcgis.geometry.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A feature class held in memory: an object id field "OBJECTID", a shape field "SHAPE", the
 * fields a test adds, and rows. Every shape must be of the class's shape type.
 */
public final class MemoryFeatureClass {
    /** Shape type of a point class. */
    public static final int POINT = 1;
    /** Shape type of a multipoint class. */
    public static final int MULTIPOINT = 2;
    /** Shape type of a polyline class. */
    public static final int POLYLINE = 3;
    /** Shape type of a polygon class. */
    public static final int POLYGON = 4;
    /** Shape type of a multipatch class. */
    public static final int MULTIPATCH = 9;

    private static final String OID_FIELD = "OBJECTID";
    private static final String SHAPE_FIELD = "SHAPE";

    private final MemoryWorkspace workspace;
    private final String name;
    private final int shapeType;
    private final String spatialReference;
    private final List<MemoryField> fields = new ArrayList<>();
    private List<MemoryRow> rows = new ArrayList<>();
    private int nextOid = 1;

    MemoryFeatureClass(MemoryWorkspace workspace, String name, int shapeType) {
        /* Only the shape types listed above hold geometries. */
        if (geometryClass(shapeType) == null) {
            throw new IllegalArgumentException("Shape type " + shapeType + " is not one of 1, 2, 3, 4 and 9");
        }
        this.workspace = workspace;
        this.name = name;
        this.shapeType = shapeType;
        this.spatialReference = "Unknown";
        fields.add(new MemoryField(OID_FIELD, MemoryField.OBJECT_ID, null, false));
        fields.add(new MemoryField(SHAPE_FIELD, MemoryField.GEOMETRY, null, true));
    }

    private static Class<? extends IGeometry> geometryClass(int shapeType) {
        switch (shapeType) {
            case POINT:
                return Point.class;
            case MULTIPOINT:
                return Multipoint.class;
            case POLYLINE:
                return Polyline.class;
            case POLYGON:
                return Polygon.class;
            case MULTIPATCH:
                return MultiPatch.class;
            default:
                return null;
        }
    }

    /**
     * Adds a field with no default value.
     *
     * @param fieldName the name
     * @param type the type code, one of the {@link MemoryField} codes or another number
     * @return this class
     */
    public MemoryFeatureClass addField(String fieldName, int type) {
        return addField(fieldName, type, null);
    }

    /**
     * Adds a field; only a class without rows takes new fields.
     *
     * @param fieldName the name
     * @param type the type code
     * @param defaultValue the value of the field in a new row buffer
     * @return this class
     */
    public synchronized MemoryFeatureClass addField(String fieldName, int type, Object defaultValue) {
        if (!rows.isEmpty()) {
            throw new IllegalStateException("Feature class '" + name + "' has rows: no field can be added");
        }
        for (MemoryField f : fields) {
            if (f.getName().equalsIgnoreCase(fieldName)) {
                throw new IllegalArgumentException("Feature class '" + name + "' already has a field '" + fieldName + "'");
            }
        }
        fields.add(new MemoryField(fieldName, type, defaultValue, true));
        return this;
    }

    /**
     * Adds a row.
     *
     * @param shape the shape, or null for a row without one
     * @param values one value for each added field, in the order the fields were added
     * @return the object id of the new row
     */
    public synchronized int addFeature(IGeometry shape, Object... values) {
        if (values.length != fields.size() - 2) {
            throw new IllegalArgumentException("Feature class '" + name + "' takes " + (fields.size() - 2)
                    + " values, not " + values.length);
        }
        Object[] all = new Object[fields.size()];
        all[getShapeFieldIndex()] = shape;
        System.arraycopy(values, 0, all, 2, values.length);
        return insert(all);
    }

    /**
     * Inserts a row given one value for each field; the object id field value is ignored, as the
     * class numbers its rows itself. Used by the stand-in's insert cursor.
     *
     * @param values the values, indexed like the fields
     * @return the object id of the new row
     */
    public synchronized int insert(Object[] values) {
        if (values.length != fields.size()) {
            throw new IllegalArgumentException("Feature class '" + name + "' has " + fields.size() + " fields, not " + values.length);
        }
        /* Check every value against its field. */
        Object[] stored = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            stored[i] = fields.get(i).accept(values[i]);
        }
        Object shape = stored[getShapeFieldIndex()];
        if (shape != null && !geometryClass(shapeType).isInstance(shape)) {
            throw new IllegalArgumentException("Feature class '" + name + "' of shape type " + shapeType
                    + " cannot hold a " + shape.getClass().getSimpleName());
        }
        /* Number the row. */
        int oid = nextOid++;
        stored[0] = oid;
        rows.add(new MemoryRow(this, oid, stored));
        return oid;
    }

    /**
     * Deletes every row; object ids are not reused.
     */
    public synchronized void deleteRows() {
        rows.clear();
    }

    /**
     * Returns the rows in insertion order.
     *
     * @return a copy of the row list
     */
    public synchronized List<MemoryRow> getRows() {
        return Collections.unmodifiableList(new ArrayList<>(rows));
    }

    /**
     * Returns the fields: the object id field, the shape field, then the added ones.
     *
     * @return the fields
     */
    public synchronized List<MemoryField> getFields() {
        return Collections.unmodifiableList(new ArrayList<>(fields));
    }

    /**
     * Returns the index of a field.
     *
     * @param fieldName the name, case ignored
     * @return the index
     * @throws IllegalArgumentException when there is no such field
     */
    public synchronized int indexOfField(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equalsIgnoreCase(fieldName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Feature class '" + name + "' has no field '" + fieldName + "'");
    }

    /**
     * Returns the index of the shape field.
     *
     * @return the index
     */
    public int getShapeFieldIndex() {
        return 1;
    }

    /**
     * Returns the name of the shape field.
     *
     * @return the name
     */
    public String getShapeFieldName() {
        return SHAPE_FIELD;
    }

    /**
     * Returns the name of the object id field.
     *
     * @return the name
     */
    public String getOidFieldName() {
        return OID_FIELD;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the shape type.
     *
     * @return one of the shape type codes
     */
    public int getShapeType() {
        return shapeType;
    }

    /**
     * Returns a new reference to the spatial reference.
     *
     * @return the spatial reference
     */
    public MemorySpatialReference getSpatialReference() {
        return new MemorySpatialReference(spatialReference);
    }

    /**
     * Returns the workspace holding this class.
     *
     * @return the workspace
     */
    public MemoryWorkspace getWorkspace() {
        return workspace;
    }

    synchronized List<MemoryRow> copyRows() {
        List<MemoryRow> copy = new ArrayList<>();
        for (MemoryRow row : rows) {
            copy.add(row.copy());
        }
        return copy;
    }

    synchronized void restoreRows(List<MemoryRow> saved) {
        rows = new ArrayList<>(saved);
    }
}
