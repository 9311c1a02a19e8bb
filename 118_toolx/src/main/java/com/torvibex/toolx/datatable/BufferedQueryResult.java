package com.torvibex.toolx.datatable;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.RecordList;

import java.util.Arrays;
import java.util.Date;

/**
 * Query result held in memory. The records are added with the query type of I_Table.query,
 * so that tables that read all their rows can answer every query type: 0 (or any other value)
 * keeps all records, 1 only distinct records, 2 a single record with the count (an int column
 * "_COUNT_"), 3, 4 and 5 a single record with the minimum, maximum or sum of each column.
 */
public class BufferedQueryResult implements I_QueryResult {

    private ColumnDefinition[] columnDefinitions;
    private final RecordList records;
    // Index of the current record, -1 before the first
    private int current = -1;

    /**
     * Creates an empty result
     * @param columnDefinitions the columns of the records
     * @param records the list that receives the records
     */
    public BufferedQueryResult(ColumnDefinition[] columnDefinitions, RecordList records) {
        this.columnDefinitions = columnDefinitions;
        this.records = records;
    }

    /**
     * Adds a record according to the query type
     * @param record values of the columns, in column order
     * @param queryType the query type of I_Table.query
     */
    public void addRecord(Object[] record, int queryType) {
        switch (queryType) {
            case 1:
                // Distinct
                for (Object[] existing : records) {
                    if (Arrays.equals(existing, record)) {
                        return;
                    }
                }
                records.add(record);
                break;
            case 2:
                // Count
                if (records.isEmpty()) {
                    columnDefinitions = new ColumnDefinition[] {new ColumnDefinition("_COUNT_", 4)};
                    records.add(new Object[] {1});
                } else {
                    records.get(0)[0] = (Integer) records.get(0)[0] + 1;
                }
                break;
            case 3:
            case 4:
            case 5:
                // Minimum, maximum or sum per column; nulls are left out
                if (records.isEmpty()) {
                    Object[] first = record.clone();
                    if (queryType == 5) {
                        for (int i = 0; i < first.length; i++) {
                            first[i] = sum(null, first[i]);
                        }
                    }
                    records.add(first);
                    break;
                }
                Object[] aggregate = records.get(0);
                for (int i = 0; i < aggregate.length; i++) {
                    Object value = record[i];
                    if (value == null) {
                        continue;
                    }
                    if (queryType == 5) {
                        aggregate[i] = sum(aggregate[i], value);
                    } else if (aggregate[i] == null) {
                        aggregate[i] = value;
                    } else {
                        int order = compare(value, aggregate[i]);
                        if ((queryType == 3) ? (order < 0) : (order > 0)) {
                            aggregate[i] = value;
                        }
                    }
                }
                break;
            default:
                records.add(record);
                break;
        }
    }

    /* Sum of whole numbers as Long, of other numbers as Double; null counts as nothing. */
    private static Object sum(Object total, Object value) {
        if (value == null) {
            return total;
        }
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("BufferedQueryResult : Cannot sum value '" + value + "'");
        }
        Number n = (Number) value;
        boolean whole = (n instanceof Long) || (n instanceof Integer) || (n instanceof Short) || (n instanceof Byte);
        if (total == null) {
            return whole ? (Object) n.longValue() : (Object) n.doubleValue();
        }
        if (whole && (total instanceof Long)) {
            return (Long) total + n.longValue();
        }
        return ((Number) total).doubleValue() + n.doubleValue();
    }

    /* Numbers by value, dates by time, same-class comparables natively, else text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * Returns the records of the result
     */
    public RecordList getRecordList() {
        return records;
    }

    @Override
    public ColumnDefinition[] getColumnDefinitions() {
        return columnDefinitions;
    }

    @Override
    public boolean next() {
        if (current < records.size()) {
            current++;
        }
        return current < records.size();
    }

    @Override
    public void close() {
        current = records.size();
    }

    /* The value of a 1-based column of the current record. */
    private Object value(int column) {
        if (current < 0 || current >= records.size()) {
            throw new IllegalStateException("BufferedQueryResult : No current record");
        }
        return records.get(current)[column - 1];
    }

    /* A value as a number: null is 0, booleans are 1 or 0, text is parsed. */
    private Number number(int column) {
        Object value = value(column);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        String text = value.toString().trim();
        if (text.length() == 0) {
            return 0;
        }
        return Double.valueOf(text);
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
        Object value = value(column);
        // Text of whole numbers is parsed exactly
        if (value instanceof String && ((String) value).trim().matches("[-+]?\\d+")) {
            return Long.parseLong(((String) value).trim());
        }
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
        throw new ClassCastException("BufferedQueryResult : Value '" + value + "' of column " + column + " is not a date");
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
        if (current < 0 || current >= records.size()) {
            throw new IllegalStateException("BufferedQueryResult : No current record");
        }
        return records.get(current).clone();
    }
}
