package com.torvibex.toolx.dbf;

/**
 * One record of a DBF file: its bytes (deletion flag and fields) held in a buffer at an offset.
 */
public class DBFRecord {
    private final DBFFile file;
    private int recordNumber;
    private final byte[] data;
    private final int offset;

    DBFRecord(DBFFile file, int recordNumber, byte[] data, int offset) {
        this.file = file;
        this.recordNumber = recordNumber;
        this.data = data;
        this.offset = offset;
    }

    /**
     * Returns a field of the record, of the class of its type: {@link DBFFieldCharacter},
     * {@link DBFFieldNumeric}, {@link DBFFieldFloating}, {@link DBFFieldDate}, or
     * {@link DBFField} for other types
     * @param index zero based field index
     */
    public DBFField getField(int index) {
        DBFFieldDescriptor descriptor = file.getHeader().getFieldDescriptor(index);
        switch (descriptor.getType()) {
            case 'C':
                return new DBFFieldCharacter(this, descriptor);
            case 'N':
                return new DBFFieldNumeric(this, descriptor);
            case 'F':
                return new DBFFieldFloating(this, descriptor);
            case 'D':
                return new DBFFieldDate(this, descriptor);
            default:
                return new DBFField(this, descriptor);
        }
    }

    /**
     * Returns the buffer holding the record bytes
     */
    public byte[] getDataBytes() {
        return data;
    }

    /**
     * Returns the offset of the record bytes in the buffer
     */
    public int getDataOffset() {
        return offset;
    }

    /**
     * Sets the number of the record in its file
     */
    public void setRecordNumber(int recordNumber) {
        this.recordNumber = recordNumber;
    }

    final DBFFile getFile() {
        return file;
    }
}
