/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.torvibex.stubs.arcobjects;

import com.esri.arcgis.geometry.IGeometry;

/**
 * One row of an in-memory feature class: its object id, its shape and one value a field.
 */
public final class MemoryRow {
    private final MemoryFeatureClass featureClass;
    private final int oid;
    private final Object[] values;

    MemoryRow(MemoryFeatureClass featureClass, int oid, Object[] values) {
        this.featureClass = featureClass;
        this.oid = oid;
        this.values = values;
    }

    /**
     * Returns the object id.
     *
     * @return the object id
     */
    public int getOid() {
        return oid;
    }

    /**
     * Returns the shape.
     *
     * @return the shape, or null
     */
    public IGeometry getShape() {
        return (IGeometry) values[featureClass.getShapeFieldIndex()];
    }

    /**
     * Returns the value of a field by index.
     *
     * @param index the field index
     * @return the value
     */
    public Object getValue(int index) {
        return values[index];
    }

    /**
     * Returns the value of a field by name.
     *
     * @param fieldName the field name
     * @return the value
     * @throws IllegalArgumentException when the class has no such field
     */
    public Object getValue(String fieldName) {
        return values[featureClass.indexOfField(fieldName)];
    }

    MemoryRow copy() {
        return new MemoryRow(featureClass, oid, values.clone());
    }
}
