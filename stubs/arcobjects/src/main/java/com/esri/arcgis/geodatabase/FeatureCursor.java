/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

import com.torvibex.stubs.arcobjects.MemoryRow;
import com.torvibex.stubs.arcobjects.Releasable;
import com.torvibex.stubs.arcobjects.RowSelection;

import java.util.List;

/**
 * Walks the rows that a search selected.
 */
public class FeatureCursor extends Releasable {
    private final List<MemoryRow> rows;
    private final boolean recycling;
    private Views.RowFeature recycled;
    private int next;

    /**
     * Wraps a search result.
     *
     * @param selection the rows a search selected
     */
    public FeatureCursor(RowSelection selection) {
        this.rows = selection.getRows();
        this.recycling = selection.isRecycling();
    }

    /**
     * Moves to the next row. A recycling cursor hands out the same feature object every time.
     *
     * @return the feature, null once all rows were given
     */
    public IFeature nextFeature() {
        checkLive();
        if (next >= rows.size()) {
            return null;
        }
        MemoryRow row = rows.get(next++);
        /* Reuse the one feature object when recycling. */
        if (!recycling) {
            return new Views.RowFeature(row);
        }
        if (recycled == null) {
            recycled = new Views.RowFeature(row);
        } else {
            recycled.moveTo(row);
        }
        return recycled;
    }
}
