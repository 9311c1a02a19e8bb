/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.torvibex.stubs.arcobjects;

import java.util.List;

/**
 * The rows that a search of a feature class selected, to be walked by a feature cursor.
 */
public final class RowSelection {
    private final List<MemoryRow> rows;
    private final boolean recycling;

    /**
     * Selects rows.
     *
     * @param rows the rows, in order
     * @param recycling true when the cursor hands out one feature object moved from row to row
     */
    public RowSelection(List<MemoryRow> rows, boolean recycling) {
        this.rows = rows;
        this.recycling = recycling;
    }

    /**
     * Returns the rows.
     *
     * @return the rows
     */
    public List<MemoryRow> getRows() {
        return rows;
    }

    /**
     * Tells whether the cursor recycles its feature object.
     *
     * @return true when recycling
     */
    public boolean isRecycling() {
        return recycling;
    }
}
