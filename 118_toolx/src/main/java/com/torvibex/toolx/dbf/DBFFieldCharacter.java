package com.torvibex.toolx.dbf;

/**
 * Value of a character ('C') field; a text that is too long is cut.
 */
public class DBFFieldCharacter extends DBFField {

    DBFFieldCharacter(DBFRecord record, DBFFieldDescriptor descriptor) {
        super(record, descriptor);
    }

    /**
     * Sets the text, left-aligned; a text that is too long is cut
     */
    public void setValue(String value) {
        writeText(value, false, true);
    }
}
