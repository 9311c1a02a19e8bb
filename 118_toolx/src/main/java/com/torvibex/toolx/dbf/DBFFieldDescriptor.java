package com.torvibex.toolx.dbf;

/**
 * Descriptor of one field of a DBF file: name, type character, length and decimal count, and
 * the offset of the field in a record (after the deletion flag).
 */
public class DBFFieldDescriptor {
    private final String name;
    private final byte type;
    private final int length;
    private final int decimalCount;
    private final int offset;

    DBFFieldDescriptor(String name, byte type, int length, int decimalCount, int offset) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.decimalCount = decimalCount;
        this.offset = offset;
    }

    /**
     * Returns the field name (at most 11 characters)
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the field type: 'C' character, 'N' numeric, 'F' floating, 'D' date, or another dBASE type
     */
    public byte getType() {
        return type;
    }

    /**
     * Returns the field length in bytes
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns the number of decimals of a numeric field
     */
    public int getDecimalCount() {
        return decimalCount;
    }

    /**
     * Returns the offset of the field in the record bytes
     */
    int getOffset() {
        return offset;
    }
}
