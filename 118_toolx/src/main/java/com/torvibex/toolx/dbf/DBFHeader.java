package com.torvibex.toolx.dbf;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The header section of a DBF file: version, date of last update, record count, header and
 * record size, and the field descriptors, ended by 0x0D. Numbers are little-endian.
 * <p>
 * The charset of the texts is not stored in the file; the charset a file was created with is
 * registered for its path, other files are read as ISO-8859-1.
 */
public class DBFHeader {
    // Charsets of the files created in this run, by absolute path
    private static final HashMap<String, Charset> charsets = new HashMap<String, Charset>();

    private final byte[] headerBytes;
    private final DBFFieldDescriptor[] fields;
    private final int recordSize;
    private int recordCount;
    private final Charset charset;

    /**
     * Builds the header of a new DBF file without records
     * @param version dBASE version: 3, 4 or 5
     * @param fieldNames field names, at most 11 characters
     * @param fieldTypes type characters: 'C', 'N', 'F' or 'D'
     * @param fieldLengths field lengths (1..254)
     * @param decimalCounts decimal counts
     * @param charset charset of names and texts; null gives ISO-8859-1
     */
    public DBFHeader(int version, String[] fieldNames, byte[] fieldTypes, int[] fieldLengths,
                     int[] decimalCounts, Charset charset) {
        this.charset = (charset == null) ? StandardCharsets.ISO_8859_1 : charset;
        int fieldCount = fieldNames.length;
        int headerSize = 32 + 32 * fieldCount + 1;
        headerBytes = new byte[headerSize];
        fields = new DBFFieldDescriptor[fieldCount];

        // Field descriptors, 32 bytes each after the 32 byte file descriptor
        int offset = 1; // after the deletion flag
        for (int i = 0; i < fieldCount; i++) {
            if (fieldLengths[i] < 1 || fieldLengths[i] > 254)
                throw new IllegalArgumentException("DBFHeader : Invalid length " + fieldLengths[i] + " of field '" + fieldNames[i] + "'");
            int pos = 32 + 32 * i;
            byte[] name = fieldNames[i].getBytes(this.charset);
            System.arraycopy(name, 0, headerBytes, pos, Math.min(name.length, 11));
            headerBytes[pos + 11] = fieldTypes[i];
            headerBytes[pos + 16] = (byte) fieldLengths[i];
            headerBytes[pos + 17] = (byte) decimalCounts[i];
            fields[i] = new DBFFieldDescriptor(decodeName(headerBytes, pos), fieldTypes[i], fieldLengths[i], decimalCounts[i], offset);
            offset += fieldLengths[i];
        }
        recordSize = offset;
        if (recordSize > 0xFFFF)
            throw new IllegalArgumentException("DBFHeader : Record size " + recordSize + " exceeds 65535 bytes");
        headerBytes[headerSize - 1] = 0x0D;

        // File descriptor: version, date of last update, record count, header size, record size
        Calendar today = Calendar.getInstance();
        headerBytes[0] = (byte) version;
        headerBytes[1] = (byte) (today.get(Calendar.YEAR) - 1900);
        headerBytes[2] = (byte) (today.get(Calendar.MONTH) + 1);
        headerBytes[3] = (byte) today.get(Calendar.DAY_OF_MONTH);
        recordCount = 0;
        DBFFile.writeRecordCount(headerBytes, 0, 0);
        headerBytes[8] = (byte) headerSize;
        headerBytes[9] = (byte) (headerSize >> 8);
        headerBytes[10] = (byte) recordSize;
        headerBytes[11] = (byte) (recordSize >> 8);
    }

    private DBFHeader(byte[] headerBytes, DBFFieldDescriptor[] fields, int recordSize, int recordCount, Charset charset) {
        this.headerBytes = headerBytes;
        this.fields = fields;
        this.recordSize = recordSize;
        this.recordCount = recordCount;
        this.charset = charset;
    }

    /**
     * Reads the header of an existing DBF file
     * @param file the file
     * @return the header
     * @throws Exception I/O error or invalid header
     */
    public static DBFHeader read(DBFFile file) throws Exception {
        byte[] descriptor = file.readBytes(0, 32);
        int headerSize = (descriptor[8] & 0xFF) | ((descriptor[9] & 0xFF) << 8);
        if (headerSize < 33)
            throw new RuntimeException("DBFHeader : Invalid header size " + headerSize + " in '" + file.getFileName() + "'");
        byte[] bytes = file.readBytes(0, headerSize);
        Charset charset;
        synchronized (charsets) {
            charset = charsets.get(new File(file.getFileName()).getAbsolutePath());
        }
        if (charset == null)
            charset = StandardCharsets.ISO_8859_1;

        // Field descriptors up to the 0x0D terminator
        ArrayList<DBFFieldDescriptor> list = new ArrayList<DBFFieldDescriptor>();
        int offset = 1;
        for (int pos = 32; pos + 32 <= headerSize && bytes[pos] != 0x0D; pos += 32) {
            int length = bytes[pos + 16] & 0xFF;
            int decimals = bytes[pos + 17] & 0xFF;
            list.add(new DBFFieldDescriptor(new String(bytes, pos, nameLength(bytes, pos), charset).trim(),
                    bytes[pos + 11], length, decimals, offset));
            offset += length;
        }
        int recordSize = DBFFile.readRecordLength(bytes, 0);
        if (offset > recordSize)
            throw new RuntimeException("DBFHeader : Fields of " + offset + " bytes do not fit records of " + recordSize + " bytes in '" + file.getFileName() + "'");
        return new DBFHeader(bytes, list.toArray(new DBFFieldDescriptor[0]), recordSize,
                DBFFile.readRecordCount(bytes, 0), charset);
    }

    /* Length of a zero-padded field name. */
    private static int nameLength(byte[] bytes, int pos) {
        int n = 0;
        while (n < 11 && bytes[pos + n] != 0)
            n++;
        return n;
    }

    private String decodeName(byte[] bytes, int pos) {
        return new String(bytes, pos, nameLength(bytes, pos), charset).trim();
    }

    /**
     * Registers the charset of a DBF file, used when its header is read
     * @param filePath path of the file
     * @param charset the charset; null gives ISO-8859-1
     */
    public static void registerCharset(String filePath, Charset charset) {
        synchronized (charsets) {
            charsets.put(new File(filePath).getAbsolutePath(), (charset == null) ? StandardCharsets.ISO_8859_1 : charset);
        }
    }

    /**
     * Returns the header bytes as stored in the file
     */
    public byte[] getHeaderBytes() {
        return headerBytes;
    }

    /**
     * Returns the number of records
     */
    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Returns the size of a record in bytes, including the deletion flag
     */
    public int getRecordSize() {
        return recordSize;
    }

    /**
     * Returns the number of fields
     */
    public int getFieldCount() {
        return fields.length;
    }

    /**
     * Returns the descriptor of a field
     * @param index zero based field index
     */
    public DBFFieldDescriptor getFieldDescriptor(int index) {
        return fields[index];
    }

    /**
     * Returns the charset of the texts
     */
    public Charset getCharset() {
        return charset;
    }

    /**
     * Returns the bytes of an empty record: not deleted, all fields blank
     */
    public byte[] createEmptyRecordBytes() {
        byte[] bytes = new byte[recordSize];
        Arrays.fill(bytes, (byte) ' ');
        return bytes;
    }

    /**
     * Adds records to the record count and writes the count to the file
     * @param file the file of this header
     * @param count number of records appended
     * @throws Exception I/O error
     */
    public void addRecords(DBFFile file, int count) throws Exception {
        recordCount += count;
        DBFFile.writeRecordCount(headerBytes, 0, recordCount);
        file.writeBytes(4, 4, headerBytes, 4);
    }
}
