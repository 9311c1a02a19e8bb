package com.torvibex.toolx.datatable;

/**
 * The values of one field of a source table, by row number
 */
public class FieldIndex {

    private final int fieldIndex;
    private final Object[] values;

    /**
     * Creates an index for a field
     * @param fieldIndex zero based index of the field in the source table
     * @param values one slot per row
     */
    public FieldIndex(int fieldIndex, Object[] values) {
        this.fieldIndex = fieldIndex;
        this.values = values;
    }

    /**
     * Returns the zero based index of the field in the source table
     */
    public int getFieldIndex() {
        return fieldIndex;
    }

    /**
     * Returns the value of the field in a row
     */
    public Object getValue(int row) {
        return values[row];
    }

    /**
     * Sets the value of the field in a row
     */
    public void setValue(int row, Object value) {
        values[row] = value;
    }
}
