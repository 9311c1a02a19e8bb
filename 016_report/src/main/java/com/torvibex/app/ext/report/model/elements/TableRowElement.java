package com.torvibex.app.ext.report.model.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One row of a table: its cells in order.
 */
public final class TableRowElement extends ReportElement {

    private final List<TableDataElement> cells;

    /**
     * Creates a row.
     *
     * @param cells      the cells, in order; null means none
     * @param attributes its attributes; null means none
     */
    public TableRowElement(List<TableDataElement> cells, Map<String, String> attributes) {
        super(attributes);
        this.cells = (cells == null) ? new ArrayList<TableDataElement>() : new ArrayList<TableDataElement>(cells);
    }

    /**
     * Gets the cells of the row.
     *
     * @return the cells in order; the list cannot be changed
     */
    public List<TableDataElement> getCells() {
        return Collections.unmodifiableList(cells);
    }

    /**
     * Is this a header row, i.e. are all its cells (and at least one) header cells?
     *
     * @return true for a header row
     */
    public boolean isHead() {
        for (TableDataElement cell : cells) {
            if (!cell.isHead()) {
                return false;
            }
        }
        return !cells.isEmpty();
    }
}
