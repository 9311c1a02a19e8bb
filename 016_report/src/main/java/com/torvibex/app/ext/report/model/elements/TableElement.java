package com.torvibex.app.ext.report.model.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A table in a report: its rows in order.
 */
public final class TableElement extends ReportElement {

    private final List<TableRowElement> rows;

    /**
     * Creates a table.
     *
     * @param rows       the rows, in order; null means none
     * @param attributes its attributes; null means none
     */
    public TableElement(List<TableRowElement> rows, Map<String, String> attributes) {
        super(attributes);
        this.rows = (rows == null) ? new ArrayList<TableRowElement>() : new ArrayList<TableRowElement>(rows);
    }

    /**
     * Gets the rows of the table.
     *
     * @return the rows in order; the list cannot be changed
     */
    public List<TableRowElement> getRows() {
        return Collections.unmodifiableList(rows);
    }

    /**
     * Gets the number of columns: the cell count of the widest row.
     *
     * @return the column count, 0 for a table without cells
     */
    public int getColumnCount() {
        int count = 0;
        for (TableRowElement row : rows) {
            count = Math.max(count, row.getCells().size());
        }
        return count;
    }
}
