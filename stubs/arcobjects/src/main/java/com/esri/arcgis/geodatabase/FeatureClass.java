/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.geometry.ISpatialReference;
import com.torvibex.stubs.arcobjects.MemoryFeatureClass;
import com.torvibex.stubs.arcobjects.Releasable;
import com.torvibex.stubs.arcobjects.RowSelection;

/**
 * A reference to an open feature class: its fields and shape type, searches, and row edits.
 */
public class FeatureClass extends Releasable {
    private final MemoryFeatureClass featureClass;

    /**
     * Wraps a feature class that a workspace opened.
     *
     * @param featureClass the feature class
     */
    public FeatureClass(MemoryFeatureClass featureClass) {
        if (featureClass == null) {
            throw new IllegalArgumentException("No feature class to wrap");
        }
        this.featureClass = featureClass;
    }

    /** @return the name of the shape field */
    public String getShapeFieldName() {
        checkLive();
        return featureClass.getShapeFieldName();
    }

    /** @return true, as every class of the stand-in has an object id field */
    public boolean isHasOID() {
        checkLive();
        return featureClass.getOidFieldName() != null;
    }

    /** @return the name of the object id field */
    public String getOIDFieldName() {
        checkLive();
        return featureClass.getOidFieldName();
    }

    /** @return a new reference to the fields */
    public IFields getFields() {
        checkLive();
        return new Views.FieldsView(featureClass.getFields());
    }

    /** @return the shape type: 1 point, 2 multipoint, 3 polyline, 4 polygon, 9 multipatch */
    public int getShapeType() {
        checkLive();
        return featureClass.getShapeType();
    }

    /** @return the class name */
    public String getName() {
        checkLive();
        return featureClass.getName();
    }

    /** @return the spatial reference of the class */
    public ISpatialReference getSpatialReference() {
        checkLive();
        return featureClass.getSpatialReference();
    }

    /**
     * Selects rows for a feature cursor; the rows present now are walked.
     *
     * @param filter null, selecting every row
     * @param recycling true for one feature object moved from row to row
     * @return the selection, to wrap in a FeatureCursor
     */
    public RowSelection search(IQueryFilter filter, boolean recycling) {
        checkLive();
        checkFilter(filter);
        return new RowSelection(featureClass.getRows(), recycling);
    }

    /**
     * Counts rows.
     *
     * @param filter null, counting every row
     * @return the count
     */
    public int rowCount(IQueryFilter filter) {
        checkLive();
        checkFilter(filter);
        return featureClass.getRows().size();
    }

    /**
     * Deletes rows.
     *
     * @param filter null, deleting every row
     */
    public void deleteSearchedRows(IQueryFilter filter) {
        checkLive();
        checkFilter(filter);
        featureClass.deleteRows();
    }

    /** @return a new row buffer holding the field defaults */
    public IFeatureBuffer createFeatureBuffer() {
        checkLive();
        return new Views.FeatureBuffer(featureClass);
    }

    /**
     * Opens an insert cursor.
     *
     * @param useBuffering whether rows may be held back until a flush; the stand-in inserts at once
     * @return the cursor
     */
    public ICursor insert(boolean useBuffering) {
        checkLive();
        return new Views.InsertCursor(featureClass);
    }

    private void checkFilter(IQueryFilter filter) {
        if (filter != null) {
            throw new IllegalArgumentException("The in-memory geodatabase takes no query filter: null selects every row");
        }
    }
}
