package com.torvibex.toolx.dbf;

import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Access to one .DBF file through FileSystem by path. The header object holds the record count and
 * size that every offset here is computed from, so the header must be updated whenever records are
 * added.
 */
public class DBFFile {
    public static final int VERSION_3 = 3;

    public static final int VERSION_4 = 4;

    public static final int VERSION_5 = 5;

    private String filePath;

    private int version;

    private DBFHeader header;

    /**
     * Returns a DBFFile object for an existing file
     *
     * @param filePath pathname to .DBF file
     * @exception Exception I/O error, missing file or unsupported DBF version
     */
    public DBFFile(String filePath) throws Exception {
        this(filePath, false);
    }

    public DBFFile(String filePath, boolean readDECRandomAccessMode)
            throws Exception {
        // The stored path is the one after meta mappings are replaced, and all later file access
        // uses that path.
        this.filePath = Settings.replaceMetaMappings(filePath);
        if (!FileSystem.fileExists(this.filePath))
            throw new IOException("DBFFile : File not found '" + this.filePath + "'");

        // Read version marker; the version is taken from the lowest three
        // bits of the first byte of the file
        byte[] buf = readBytes(0, 1);
        // Only one byte is read, so the buf[1] and buf[2] terms are always 0 and type >> 13 equals
        // the low three bits of the first byte. For example, a first byte of 0x83 gives (0x83 <<
        // 13) & 0xFFFF = 0x6000, and 0x6000 >> 13 = 3.
        int type = ((buf.length > 0 ? buf[0] & 0xFF : 0) << 13
                | (buf.length > 1 ? buf[1] & 0xFF : 0) << 5
                | (buf.length > 2 ? buf[2] & 0xFF : 0) >> 3) & 0xFFFF;

        switch (type >> 13) {
            case VERSION_3:
                version = VERSION_3;
                break;

            case VERSION_4:
                version = VERSION_4;
                break;

            case VERSION_5:
                version = VERSION_5;
                break;

            default:
                throw new IOException(
                        "DBFFile : Unsupported DBF version (" + (type >> 13)
                                + ") or invalid DBF file '" + this.filePath + "'");
        }

        // Read header section
        header = DBFHeader.read(this);
        // The header must be read before this check, because the expected size comes from its
        // record count and record size.
        checkFileSize();
    }

    /**
     * Returns a DBF file object for an existing DBF file whose header has
     * already been read; note: no check is done whether the file actually
     * contains valid data of a .DBF file
     *
     * @param filePath file name
     * @exception Exception I/O error
     */
    public DBFFile(String filePath, int version, DBFHeader header,
                   boolean readOnly) throws Exception {
        // No file access happens here; the caller must supply a header that matches the file.
        this.filePath = filePath;
        this.version = version;
        this.header = header;
    }

    /**
     * Returns a DBF file object for a new (non-existing) DBF file. No check is
     * made that the file does not yet exist.
     *
     * @param filePath     file name
     * @param fieldNames   field names
     * @param fieldType    field types
     * @param fieldLength  field lengths
     * @param decimalCount decimal counts
     *
     * @exception Exception I/O error
     */
    public DBFFile(String filePath, int version, String[] fieldNames,
                   byte[] fieldType, int[] fieldLength, int[] decimalCount)
            throws Exception {
        initFile(filePath, version, fieldNames, fieldType, fieldLength,
                decimalCount, Strings.getSystemCharset());
    }

    /**
     * Returns a DBF file object for a new (non-existing) DBF file. No check is
     * made that the file does not yet exist.
     *
     * @param filePath file name
     * @param header   DBF header section with the field definitions
     *
     * @exception Exception I/O error
     */
    public DBFFile(String filePath, int version, DBFHeader header)
            throws Exception {
        // Copies the field definitions out of the given header so that initFile builds a new
        // header with a record count of 0, while keeping the given header's charset.
        int fieldCount = header.getFieldCount();
        String[] fieldNames = new String[fieldCount];
        byte[] fieldType = new byte[fieldCount];
        int[] fieldLength = new int[fieldCount];
        int[] decimalCount = new int[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            DBFFieldDescriptor object = header.getFieldDescriptor(i);
            fieldNames[i] = object.getName();
            fieldType[i] = object.getType();
            fieldLength[i] = object.getLength();
            decimalCount[i] = object.getDecimalCount();
        }

        initFile(filePath, version, fieldNames, fieldType, fieldLength,
                decimalCount, header.getCharset());
    }

    private void initFile(String filePath, int version, String[] fieldNames,
                          byte[] fieldType, int[] fieldLength, int[] decimalCount,
                          Charset charset) throws Exception {
        this.filePath = filePath;
        this.version = version;

        header = new DBFHeader(version, fieldNames, fieldType, fieldLength,
                decimalCount, charset);
        byte[] fileData = header.getHeaderBytes();
        byte[] nFileData = new byte[fileData.length + 1];
        System.arraycopy(fileData, 0, nFileData, 0, fileData.length);
        // After this the file size equals the minimum checked below: header bytes, zero records
        // and one EOF byte.
        nFileData[fileData.length] = 26; // Write .DBF file EOF marker (0x1A) in new file
        FileSystem.writeFile(this.filePath, nFileData);

        checkFileSize();
        // The charset is registered only after the file has been written and its size has been
        // checked.
        DBFHeader.registerCharset(filePath, charset);
    }

    /**
     * Close this DBF file; this releases the file
     *
     * @exception Exception
     */
    public void close() throws Exception {
        FileSystem.releaseFile(filePath);
    }

    /**
     * Checks that the dbf file has the correct size, i.e. header and record
     * data, optionally followed by one end-of-file byte
     *
     * @exception RuntimeException
     *                 dbf file is smaller than needed to store the header and
     *                 record data; a larger file only gives a warning
     */
    private void checkFileSize() throws Exception {
        long minimumSize = header.getHeaderBytes().length
                + ((long) header.getRecordCount()) * header.getRecordSize() + 1;
        long actualSize;
        // A file with no EOF byte (minimumSize - 1) and a file with exactly one EOF byte
        // (minimumSize) both pass silently. For example, with a 97-byte header and 10 records of
        // 20 bytes, minimumSize is 298, so 297 and 298 pass, 296 throws and 299 warns.
        if ((actualSize = FileSystem.getFileLength(filePath)) != (minimumSize - 1))
            if (actualSize < minimumSize) throw new RuntimeException(
                    "DBFFile : DBF file '" + filePath + "' should have size "
                            + minimumSize + " instead of smaller "
                            + actualSize);
            else if (actualSize > minimumSize) Message
                    .printWarning("DBFFile", "DBF file '" + filePath
                            + "' should have size " + minimumSize
                            + " instead of larger " + actualSize);
    }

    /**
     * Read part of a DBF file and store into buffer part
     *
     * @param position    starting offset in bytes with respect to the beginning of
     *                    the DBF file
     * @param length      number of bytes to read from the file
     * @param buffer      array of bytes to store the data read from the file
     * @param bufferIndex offset in buffer to read bytes to
     *
     * @exception Exception I/O error
     */
    private void readFileInto(long position, int length, byte[] buffer,
                              int bufferIndex) throws Exception {
        FileSystem.readFilePartInto(filePath, position, length, buffer,
                bufferIndex);
    }

    /**
     * Read array of bytes from a DBF file
     *
     * @param position    starting offset in bytes with respect to the beginning of
     *                    the DBF file
     * @param length      number of bytes to read from the file
     *
     * @return read bytes
     * @exception Exception I/O error
     */
    final byte[] readBytes(long position, int length)
            throws Exception {
        byte[] buffer = new byte[length];
        readFileInto(position, length, buffer, 0);
        return buffer;
    }

    /**
     * Writes bytes 4..7 of the given array (the record count) to the same
     * place in the file header; the other arguments are not used
     *
     * @param data array holding the header bytes
     *
     * @exception Exception I/O error
     */
    final void writeBytes(long position, int length, byte[] data,
                          int bufferIndex) throws Exception {
        FileSystem.modifyFile(filePath, 4, data, 4, 4);
    }

    /**
     * Returns the record length stored in bytes 10 and 11 of the header bytes
     *
     * @param buf header bytes
     * @param ofs not used
     * @return record length
     */
    static int readRecordLength(byte[] buf, int ofs) {
        // Little-endian unsigned 16-bit value; for example, bytes 0x2C and 0x01 give 300.
        return (buf[10] & 0xFF) | ((buf[11] & 0xFF) << 8);
    }

    /**
     * Returns the record count stored in bytes 4 to 7 of the header bytes
     *
     * @param buf header bytes
     * @param ofs not used
     * @return record count
     */
    static int readRecordCount(byte[] buf, int ofs) {
        // Little-endian 32-bit value. If the high bit of byte 7 is set, the result is negative as
        // an int.
        return (buf[4] & 0xFF) | ((buf[5] & 0xFF) << 8)
                | ((buf[6] & 0xFF) << 16)
                | ((buf[7] & 0xFF) << 24);
    }

    // Stores the record count in bytes 4 to 7 of the header bytes; ofs is not used
    static void writeRecordCount(byte[] buf, int ofs, int count) {
        buf[4] = (byte) count;
        buf[5] = (byte) (count >> 8);
        buf[6] = (byte) (count >> 16);
        // After the cast to byte, >>> and >> give the same low eight bits here.
        buf[7] = (byte) (count >>> 24);
    }

    /**
     * Returns the file name of the .DBF file in use by this DBFFile object
     *
     * @return file name
     */
    public String getFileName() {
        return filePath;
    }

    /**
     * Returns the DBF file version for file contained in this DBFFile object
     *
     * @return version: {@link #VERSION_3}, {@link #VERSION_4} or {@link #VERSION_5}
     */
    public int getVersion() {
        return version;
    }

    /**
     * Returns the DBF file header for file contained in this DBFFile object
     *
     * @return {@link DBFHeader} object
     */
    public DBFHeader getHeader() {
        return header;
    }

    /**
     * Read binary data of one record in a DBF file into buffer part
     *
     * @param no          record number
     * @param buffer      array of bytes to store the data read from the file
     * @param bufferIndex offset in buffer to read bytes to
     *
     * @exception RuntimeException
     *                 the record number is < 0 or >= getRecordCount()
     * @exception Exception I/O error
     */
    private void readRecordInto(int no, byte[] buffer, int bufferIndex)
            throws Exception {
        int numRecords = header.getRecordCount();
        // Record numbers are 0-based; numRecords itself is already out of range.
        if (no < 0 || no >= numRecords)
            throw new RuntimeException("DBFFile : Invalid record number " + no
                    + ", 0.." + numRecords);

        int recLen = header.getRecordSize();
        // Records start right after the header bytes. The offset is computed as a long so that no
        // * recLen cannot overflow int.
        readFileInto(header.getHeaderBytes().length
                + (long) (no) * recLen, recLen, buffer,
                bufferIndex);
    }

    /**
     * Read one DBF file record and store in a DBFRecord object
     *
     * @param no record number between 0 and {@link DBFHeader#getRecordCount()} - 1
     *
     * @return record data
     * @exception Exception I/O error
     */
    public DBFRecord readRecord(int no) throws Exception {
        byte[] binData = new byte[header.getRecordSize()];
        readRecordInto(no, binData, 0);
        // The new record wraps binData with offset 0 and keeps the record number that was read.
        return new DBFRecord(this, no, binData, 0);
    }

    /**
     * Read one DBF file record and store in a DBFRecord object
     *
     * @param no     record number between 0 and {@link DBFHeader#getRecordCount()} - 1
     * @param recOut record to write record data to
     *
     * @exception Exception I/O error
     */
    public void readRecord(int no, DBFRecord recOut) throws Exception {
        // recOut's data array must have at least the record size in bytes available from its
        // offset.
        readRecordInto(no, recOut.getDataBytes(), recOut
                .getDataOffset());
        // The record number is set only after the read has succeeded.
        recOut.setRecordNumber(no);
    }

    /**
     * Read binary data of one or more subsequent records in a DBF file into
     * buffer part
     *
     * @param no          first record number
     * @param And         number of records to read
     * @param buffer      array of bytes to store the data read from the file
     * @param bufferIndex offset in buffer to read bytes to
     *
     * @exception RuntimeException
     *                 invalid record number or range, or buffer too small
     * @exception Exception I/O error
     */
    public void readRecords(int no, int And, byte[] buffer,
                            int bufferIndex) throws Exception {
        int numRecords = header.getRecordCount();
        if (no < 0 || no >= numRecords)
            throw new RuntimeException("DBFFile : Invalid record number "
                    + no + ", 0.." + numRecords);

        // This check comes after the first-record check, so no is already in range here; And == 0
        // passes and reads nothing.
        if (no + And > numRecords)
            throw new RuntimeException("DBFFile : Invalid record range "
                    + no + "->" + (no + And) + ", 0.." + numRecords);

        int recordLen = header.getRecordSize();
        long startOffset = header.getHeaderBytes().length
                + (long) (no) * recordLen;
        int readLength = And * recordLen;
        // The buffer is checked before any file access, so an undersized buffer leaves both the
        // buffer and the file untouched.
        if (bufferIndex + readLength > buffer.length)
            throw new RuntimeException("DBFFile : Read buffer too small "
                    + bufferIndex + "->" + (bufferIndex + readLength) + ", 0.."
                    + buffer.length);
        byte[] rawData = FileSystem.readFilePart(filePath, startOffset,
                readLength);
        System.arraycopy(rawData, 0, buffer, bufferIndex, readLength);
    }

    /**
     * Write binary data in DBFRecord 'record' to the DBF file at record no
     *
     * @param no     record number between 0 and {@link DBFHeader#getRecordCount()} - 1
     * @param record record data to write
     *
     * @exception Exception I/O error
     */
    public void writeRecord(int no, DBFRecord record)
            throws Exception {
        // Only existing records can be overwritten; use appendRecord or append to add records.
        if (no < 0 || no >= header.getRecordCount())
            throw new IllegalArgumentException(
                    "DBFFile : Illegal record number " + no + " for range 0.."
                            + (header.getRecordCount() - 1));

        // This throws if the file is shorter than the header says, so a write never lands past a
        // truncated end.
        checkFileSize();
        int headerLen = header.getHeaderBytes().length;
        int recordLen = header.getRecordSize();
        FileSystem.modifyFile(filePath, headerLen
                        + (long) (no) * recordLen, record
                        .getDataBytes(), record.getDataOffset(),
                recordLen); // pos, data, startIdx, len
    }

    public DBFRecord createEmptyRecord() {
        byte[] rawData = header.createEmptyRecordBytes();
        // The record number is 0 until the record is read into.
        return new DBFRecord(this, 0, rawData, 0);
    }

    public DBFRecord createRecord(byte[] rawDbf, int rawDbfOffset) {
        // The record uses rawDbf from rawDbfOffset; its record number is 0.
        return new DBFRecord(this, 0, rawDbf, rawDbfOffset);
    }

    /**
     * Appends one record to the dbf file
     *
     * @param record record data to append
     *
     * @exception Exception I/O error
     */
    public void appendRecord(DBFRecord record) throws Exception {
        checkFileSize();
        int headerLen = header.getHeaderBytes().length;
        int numRecords = header.getRecordCount();
        int recordLen = header.getRecordSize();

        // Extend file length by one record, write the record and the
        // ^Z end-of-file marker after that record
        long oldDbffileLen = headerLen + (long) (numRecords) * recordLen + 1;
        long newDbffileLen = oldDbffileLen + recordLen;
        // The file is extended before writing, and the record count in the header is updated last.
        // If a write fails, the file is longer than the count in the header implies, which
        // checkFileSize only warns about.
        FileSystem.setFileLength(filePath, newDbffileLen);
        long recOffset = headerLen + (long) (numRecords) * recordLen;
        FileSystem.modifyFile(filePath, recOffset, record.getDataBytes(),
                record.getDataOffset(), recordLen);
        // The record overwrites the old EOF byte, so the marker is written again after the new
        // last record.
        FileSystem.modifyFile(filePath, recOffset + recordLen,
                new byte[] {26}, 0, 1);

        // Adjust internal state and dbf file record count
        header.addRecords(this, 1);
    }

    public void append(int numRecordsToAppend) throws Exception {
        if (numRecordsToAppend < 0)
            throw new RuntimeException("DBFFile : Cannot append "
                    + numRecordsToAppend + " records (negative amount)");
        // Zero records is a no-op: the file is not touched and the size is not checked.
        if (numRecordsToAppend == 0) return;

        checkFileSize();
        int headerLen = header.getHeaderBytes().length;
        int numRecords = header.getRecordCount();
        int recordLen = header.getRecordSize();

        // Extend file length, write empty records and the ^Z end-of-file
        // marker after them
        long oldDbffileLen = headerLen + (long) (numRecords)
                * recordLen + 1;

        // Every appended record is a copy of the same empty record bytes.
        DBFRecord newEmptyRec = createEmptyRecord();
        FileSystem.setFileLength(filePath, oldDbffileLen
                + (recordLen * numRecordsToAppend));
        // This opens the file directly instead of through FileSystem, writing the empty records
        // and the marker sequentially from the old end of the record data.
        RandomAccessFile dbffile = new RandomAccessFile(filePath, "rw");
        dbffile
                .seek(headerLen + (long) (numRecords) * recordLen);
        byte[] recData = newEmptyRec.getDataBytes();
        for (int j = 0; j < numRecordsToAppend; j++)
            dbffile.write(recData, 0, recordLen);
        dbffile.write(new byte[] {26}, 0, 1); // ^Z marker
        dbffile.close();

        // Adjust internal state and dbf file record count
        header.addRecords(this, numRecordsToAppend);
    }

    /**
     * Append raw record data directly to the end of a DBF file
     *
     * @param numRecordsToAppend total amount of records to append to the DBF file
     * @param recordData         array of bytes holding the records
     * @param dataOffset         offset of the first record in recordData
     *
     * @exception Exception
     */
    public void append(int numRecordsToAppend, byte[] recordData, int dataOffset)
            throws Exception {
        if (numRecordsToAppend < 0)
            throw new RuntimeException("DBFFile : Cannot append "
                    + numRecordsToAppend + " records (negative amount)");
        if (numRecordsToAppend == 0) return;

        checkFileSize();
        int headerLen = header.getHeaderBytes().length;
        int numRecords = header.getRecordCount();
        int recordLen = header.getRecordSize();

        // Extend file length, write the records and the ^Z end-of-file
        // marker after them
        long oldFileLen = headerLen + (long) (numRecords) * recordLen
                + 1;
        long newFileLen = oldFileLen + ((long) recordLen)
                * numRecordsToAppend;

        FileSystem.setFileLength(filePath, newFileLen);
        long recOffset = headerLen + (long) (numRecords) * recordLen;
        // recordData must hold numRecordsToAppend * recordLen bytes starting at dataOffset; they
        // are written as one block.
        FileSystem.modifyFile(filePath, recOffset, recordData, dataOffset,
                numRecordsToAppend * recordLen);
        FileSystem.modifyFile(filePath,
                recOffset + numRecordsToAppend * recordLen,
                new byte[] {26}, 0, 1);

        // Adjust internal state and dbf file record count
        header.addRecords(this, numRecordsToAppend);
    }
}
