/*
 * Parses and checks the layout of a GSB file, which the code reads as 16-byte records, each an
 * 8-byte tag followed by an 8-byte value. read first detects the byte order from the first record
 * and fills the overview fields. It then builds one GridHeader per grid, checking that counts and
 * offsets fit the file length, and finally requires an END record as the last 16 bytes. GSBReader
 * later uses the byte order, the grid list and the unit scale to read samples.
 */
package com.torvibex.toolx.image.ext.gsb;

import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianReader;

final class GSBHeader {
    /**
     * Set at the start of read; matchTag and every numeric read depend on it, so no parsing can
     * happen before read has chosen a byte order.
     */
    EndianReader endianReader = null;

    private int overviewRecordCount = 0;
    private int subRecordCount = 0;
    int fileCount = 0;
    String gsType = null;
    private String version = null;
    private String systemFrom = null;
    private String systemTo = null;
    private double fromMajor = 0.0;
    private double fromMinor = 0.0;
    private double toMajor = 0.0;
    private double toMinor = 0.0;
    GridHeader[] grids = null;

    /**
     * Converts file units to degrees: a GS_TYPE of SECONDS gives 1/3600, so 3600 becomes 1.0, and
     * any other type gives 1.0. gsType stays null unless a GS_TYPE record was read, and in that
     * case this call throws NullPointerException.
     */
    final double getUnitScale() {
        if (gsType.equalsIgnoreCase("SECONDS")) {
            return (1.0/3600.0);
        }
        else {
            return 1.0;
        }
    }

    /**
     * Compares only as many leading bytes as the tag has. For example, 'S_LAT' matches any record
     * whose first five bytes read S_LAT, whatever the other three bytes hold.
     */
    private boolean matchTag(byte[] buffer, int offset, String fieldName) {
        for (int c = 0; c < fieldName.length(); c++) {
            if (fieldName.charAt(c) != endianReader.readBufferByte(buffer, offset + c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a string from the eight bytes at offset, taking each byte as an unsigned code from 0
     * to 255, then trims surrounding spaces and control characters.
     */
    private static String readString(byte[] buffer, int offset, int maxLength, boolean trim) {
        StringBuffer sb = new StringBuffer();
        for (int c = 0; c < 8; c++) {
            sb.append((char) (buffer[offset+c] & 0xFF));
        }
        String s = sb.toString();
        return s.trim();
    }

    /**
     * Dispatches one overview record by its tag. Integers come from the first four bytes of the
     * value field and doubles from all eight; unknown tags are logged and skipped.
     */
    private void readOverviewField(byte[] buffer, int offset) {
        if (matchTag(buffer, offset, "NUM_OREC")) {
            this.overviewRecordCount = endianReader.readBufferInt(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "NUM_SREC")) {
            this.subRecordCount = endianReader.readBufferInt(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "NUM_FILE")) {
            this.fileCount = endianReader.readBufferInt(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "GS_TYPE")) {
            this.gsType = readString(buffer, offset+8, 8, true);
        }
        else if (matchTag(buffer, offset, "VERSION")) {
            this.version = readString(buffer, offset+8, 8, true);
        }
        else if (matchTag(buffer, offset, "SYSTEM_F")) {
            this.systemFrom = readString(buffer, offset+8, 8, true);
        }
        else if (matchTag(buffer, offset, "SYSTEM_T")) {
            this.systemTo = readString(buffer, offset+8, 8, true);
        }
        else if (matchTag(buffer, offset, "MAJOR_F")) {
            this.fromMajor = endianReader.readBufferDouble(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "MINOR_F")) {
            this.fromMinor = endianReader.readBufferDouble(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "MAJOR_T")) {
            this.toMajor = endianReader.readBufferDouble(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "MINOR_T")) {
            this.toMinor = endianReader.readBufferDouble(buffer, offset+8);
        }
        else {
            Message.print("GSBHeader", "Unknown GSB overview field '" + readString(buffer, offset, 8, true) + "'");
        }
    }

    /**
     * Applies the same dispatch to one grid record; width and height are not set here but later by
     * computeTransform.
     */
    private void readGridField(byte[] buffer, int offset, GridHeader grid) {
        if (matchTag(buffer, offset, "SUB_NAME")) {
            grid.subName = readString(buffer, offset+8, 8, true);
        }
        else if (matchTag(buffer, offset, "PARENT")) {
            grid.parent = readString(buffer, offset+8, 8, true);
        }
        else if (matchTag(buffer, offset, "CREATED")) {
            grid.created = readString(buffer, offset+8, 8, true);
        }
        else if (matchTag(buffer, offset, "UPDATED")) {
            grid.updated = readString(buffer, offset+8, 8, true);
        }
        else if (matchTag(buffer, offset, "S_LAT")) {
            grid.southLat = endianReader.readBufferDouble(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "N_LAT")) {
            grid.northLat = endianReader.readBufferDouble(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "E_LONG")) {
            grid.eastLong = endianReader.readBufferDouble(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "W_LONG")) {
            grid.westLong = endianReader.readBufferDouble(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "LAT_INC")) {
            grid.latStep = endianReader.readBufferDouble(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "LONG_INC")) {
            grid.longStep = endianReader.readBufferDouble(buffer, offset+8);
        }
        else if (matchTag(buffer, offset, "GS_COUNT")) {
            grid.sampleCount = endianReader.readBufferInt(buffer, offset+8);
        }
        else {
            Message.print("GSBHeader", "Unknown GSB grid field '" + readString(buffer, offset, 8, true) + "'");
        }
    }

    final void read(RandomItemInput input) throws Exception {
        Message.print("GSBHeader", "Reading all headers of gsb file '" + input.hasFile() + "'");
        byte[] row0 = input.readPart(0L, 16, "row0").getBuffer();
        long offset = 0L;

        // Init endian reader
        endianReader = EndianReader.LITTLE;
        // The integer at byte 8 is the value of the first record, used as the overview row count.
        // It is read as little-endian first: a count of 11 written big-endian then reads as 11 <<
        // 24 = 184549376, which is above 0xFFFF and switches the reader to big-endian.
        int rowCount = endianReader.readBufferInt(row0, 8);
        if (rowCount > 0xFFFF) {
            endianReader = EndianReader.BIG;
            rowCount = endianReader.readBufferInt(row0, 8);
        }
        // Rejects row counts outside 8 to 255 before they are used to size a buffer.
        if (rowCount < 8 || rowCount > 255) {
            throw new RuntimeException("GSBHeader : Invalid GSB header row count " + rowCount +
                    " in file '" + input.hasFile() + "'");
        }
        // Read overview header
        Message.print("GSBHeader", "Reading overview header at offset " + offset);
        // The overview block starts at offset 0, so it includes the 16 bytes already read as row0;
        // rowCount << 4 is rowCount * 16 bytes.
        byte[] overviewHeader = input.readPart(offset, (rowCount << 4), "").getBuffer();
        offset += (rowCount << 4);
        for (int r=0; r < rowCount; r++) {
            readOverviewField(overviewHeader, (r << 4));
        }
        Message.print("GSBHeader", "GS type: " + this.gsType);
        Message.print("GSBHeader", "version: " + this.version);
        Message.print("GSBHeader", "System from: " + this.systemFrom);
        Message.print("GSBHeader", "System to: " + this.systemTo);
        Message.print("GSBHeader", "From major: " + this.fromMajor);
        Message.print("GSBHeader", "From minor: " + this.fromMinor);
        Message.print("GSBHeader", "To major: " + this.toMajor);
        Message.print("GSBHeader", "To minor: " + this.toMinor);
        // Read grid headers
        long gridBytes = input.getLength() - offset - 16L;
        // gridBytes is what remains after the overview and the 16-byte footer. This check rejects
        // negative counts, a record count whose times-16 would overflow int, grids without
        // records, and grid headers that alone exceed gridBytes. For example, 2 grids of 11
        // records need 2 * 176 = 352 bytes; the product is taken in long so it cannot overflow.
        if (this.fileCount < 0 || this.subRecordCount < 0 || this.subRecordCount > (Integer.MAX_VALUE >> 4) ||
                (this.fileCount > 0 && (this.subRecordCount == 0 ||
                        (long) this.fileCount * ((long) this.subRecordCount << 4) > gridBytes))) {
            throw new RuntimeException("GSBHeader : Invalid GSB grid count " + this.fileCount + " with " +
                    this.subRecordCount + " records in file '" + input.hasFile() + "'");
        }
        grids = new GridHeader[this.fileCount];
        for (int fidx = 0; fidx < this.fileCount; fidx++) {
            Message.print("GSBHeader", "Reading grid header " + fidx + " at offset " + offset);
            GridHeader grid = new GridHeader(this);
            byte[] gridHeader = input.readPart(offset, (this.subRecordCount << 4), "").getBuffer();
            for (int r=0; r < this.subRecordCount; r++) {
                readGridField(gridHeader, (r << 4), grid);
            }
            grid.headerOffset = offset;
            offset += (this.subRecordCount << 4);
            grid.dataOffset = offset;
            // Each sample takes 16 bytes, and the remaining space must still hold the footer; the
            // shift is done in long so that large counts cannot overflow.
            if (grid.sampleCount < 0 || ((long) grid.sampleCount << 4) > input.getLength() - offset - 16L) {
                throw new RuntimeException("GSBHeader : Invalid GSB sample count " + grid.sampleCount +
                        " at offset " + offset + " in file '" + input.hasFile() + "'");
            }
            // offset now points at the next grid header, or at the footer after the last grid.
            offset += ((long) grid.sampleCount << 4);
            grids[fidx] = grid;
            // Compute transform
            grid.computeTransform();
        }
        // Read file footer
        byte[] rowE = input.readPart(offset, 16, "").getBuffer();
        offset += 16L;
        // Only the first three bytes must read END, and the record must end exactly at the file
        // length, so any trailing bytes are rejected.
        if (!matchTag(rowE, 0, "END")) {
            throw new RuntimeException("GSBHeader : Expected END field at offset " + offset +
                    " in file '" + input.hasFile() + "'");
        }
        if (offset != input.getLength()) {
            throw new RuntimeException("GSBHeader : Expected file size " + offset + " instead of " + input.getLength() +
                    " in file '" + input.hasFile() + "'");
        }
        Message.print("GSBHeader", "Read all headers");
    }
}
