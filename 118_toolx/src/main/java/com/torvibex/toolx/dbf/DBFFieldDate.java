package com.torvibex.toolx.dbf;

/**
 * Value of a date ('D') field, 8 characters yyyyMMdd.
 */
public class DBFFieldDate extends DBFField {

    DBFFieldDate(DBFRecord record, DBFFieldDescriptor descriptor) {
        super(record, descriptor);
    }

    /**
     * Sets the date as text yyyyMMdd; an empty text leaves the field blank
     */
    public void setValue(String value) {
        if (value.length() > 0 && !value.matches("\\d{8}"))
            throw new IllegalArgumentException("DBFFieldDate : Date '" + value + "' is not in the format yyyyMMdd");
        writeText(value, false, false);
    }
}
