package com.torvibex.toolx.dbf;

/**
 * A DBF field layout given as a column format: a type letter followed by the length and an
 * optional decimal count, for instance "C40", "N10", "N12.3", "F20.6" or "D8".
 */
public class DBFFieldFormat {
    private final byte type;
    private final int length;
    private final int decimalCount;

    private DBFFieldFormat(byte type, int length, int decimalCount) {
        this.type = type;
        this.length = length;
        this.decimalCount = decimalCount;
    }

    /**
     * Parses a column format
     * @param format the format text
     * @return the layout, or null if the text is not a DBF field format
     * @throws IllegalArgumentException for a DBF field format with an impossible length or decimal count
     */
    public static DBFFieldFormat fromFormatString(String format) {
        String text = format.trim().toUpperCase();
        if (!text.matches("[CNFD]\\d{1,3}(\\.\\d{1,2})?")) {
            return null;
        }
        int dot = text.indexOf('.');
        int length = Integer.parseInt(text.substring(1, (dot < 0) ? text.length() : dot));
        int decimalCount = (dot < 0) ? 0 : Integer.parseInt(text.substring(dot + 1));
        char type = text.charAt(0);
        // Lengths a dBASE field can hold: 1..254 characters, numbers with room for the decimals, 8 for dates
        if (length < 1 || length > 254 || (decimalCount > 0 && (type == 'C' || type == 'D' || decimalCount >= length - 1))
                || (type == 'D' && length != 8)) {
            throw new IllegalArgumentException("DBFFieldFormat : Invalid DBF field format '" + format + "'");
        }
        return new DBFFieldFormat((byte) type, length, decimalCount);
    }

    /**
     * Returns the type character
     */
    public byte getType() {
        return type;
    }

    /**
     * Returns the field length
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns the number of decimals
     */
    public int getDecimalCount() {
        return decimalCount;
    }
}
