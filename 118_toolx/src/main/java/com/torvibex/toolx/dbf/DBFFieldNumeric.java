package com.torvibex.toolx.dbf;

/**
 * Value of a numeric ('N') field: a fixed-point number.
 */
public class DBFFieldNumeric extends DBFField {

    DBFFieldNumeric(DBFRecord record, DBFFieldDescriptor descriptor) {
        super(record, descriptor);
    }

    /**
     * Sets the number, rounded to the decimal count and right-aligned; an empty text leaves the field blank
     */
    public void setValue(String value) {
        writeNumber(value);
    }
}
