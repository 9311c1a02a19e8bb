package com.torvibex.toolx.datatable.dbf;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.FieldIndexSet;
import com.torvibex.toolx.dbf.DBFFile;
import com.torvibex.toolx.dbf.DBFRecord;

import java.util.Date;

/**
 * Query result that reads the records of a DBF file one by one, skipping the records that do
 * not match the row filter.
 */
final class DBFQueryResult implements I_QueryResult {

    private final DBFTable table;
    private final DBFFile dbfFile;
    private final int recordCount;
    private final FieldIndexSet indexes;
    private final int[] fieldIndices;
    private final ColumnDefinition[] columnDefinitions;
    private final RowFilter rowFilter;
    private final int[] rowFilterFieldIndices;
    // Number of the next record to read
    private int nextRecord = 0;
    // Values of the current record, null before the first and after the last
    private Object[] values = null;

    /**
     * @param table the table, which converts the field values
     * @param dbfFile the DBF file
     * @param recordCount number of records to read
     * @param indexes field indexes for early rejection, or null
     * @param fieldIndices fields of the result columns
     * @param columnDefinitions result columns
     * @param rowFilter restrictions, or null
     * @param rowFilterFieldIndices fields of the restrictions, or null
     */
    DBFQueryResult(DBFTable table, DBFFile dbfFile, int recordCount, FieldIndexSet indexes, int[] fieldIndices,
                   ColumnDefinition[] columnDefinitions, RowFilter rowFilter, int[] rowFilterFieldIndices) {
        this.table = table;
        this.dbfFile = dbfFile;
        this.recordCount = recordCount;
        this.indexes = indexes;
        this.fieldIndices = fieldIndices;
        this.columnDefinitions = columnDefinitions;
        this.rowFilter = rowFilter;
        this.rowFilterFieldIndices = rowFilterFieldIndices;
    }

    @Override
    public ColumnDefinition[] getColumnDefinitions() {
        return columnDefinitions;
    }

    @Override
    public boolean next() throws Exception {
        values = null;
        while (nextRecord < recordCount) {
            int i = nextRecord++;
            // The indexes reject a record without reading it
            if (indexes != null && rowFilter != null && indexes.isRejected(i, rowFilter, rowFilterFieldIndices)) {
                continue;
            }
            DBFRecord record = dbfFile.readRecord(i);
            if (table.matchesRestrictions(record, rowFilter, rowFilterFieldIndices)) {
                values = table.readValues(record, fieldIndices);
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() {
        nextRecord = recordCount;
        values = null;
    }

    /* The value of a 1-based column of the current record. */
    private Object value(int column) {
        if (values == null) {
            throw new IllegalStateException("DBFQueryResult : No current record");
        }
        return values[column - 1];
    }

    /* Numeric values are read as numbers; an empty date is null, read as 0. */
    private Number number(int column) {
        Object value = value(column);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        return Double.valueOf(value.toString().trim());
    }

    @Override
    public byte getByte(int column) {
        return number(column).byteValue();
    }

    @Override
    public short getShort(int column) {
        return number(column).shortValue();
    }

    @Override
    public int getInt(int column) {
        return number(column).intValue();
    }

    @Override
    public long getLong(int column) {
        return number(column).longValue();
    }

    @Override
    public float getFloat(int column) {
        return number(column).floatValue();
    }

    @Override
    public double getDouble(int column) {
        return number(column).doubleValue();
    }

    @Override
    public String getString(int column) {
        Object value = value(column);
        return (value == null) ? null : value.toString();
    }

    @Override
    public Date getDate(int column) {
        Object value = value(column);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        throw new ClassCastException("DBFQueryResult : Value '" + value + "' of column " + column + " is not a date");
    }

    @Override
    public Date getDateTime(int column) {
        return getDate(column);
    }

    @Override
    public Object getObject(int column) {
        return value(column);
    }

    @Override
    public Object[] getObjects() {
        if (values == null) {
            throw new IllegalStateException("DBFQueryResult : No current record");
        }
        return values.clone();
    }
}
