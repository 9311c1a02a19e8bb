package com.torvibex.toolx.dbf;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;

/**
 * A field of a DBF record: a view on the bytes of the field in the record buffer. The value is
 * the text of the field, decoded with the charset of the file.
 */
public class DBFField {
    private final DBFRecord record;
    private final DBFFieldDescriptor descriptor;

    DBFField(DBFRecord record, DBFFieldDescriptor descriptor) {
        this.record = record;
        this.descriptor = descriptor;
    }

    /**
     * Returns the text of the field, untrimmed
     */
    public String getValue() {
        return new String(record.getDataBytes(), position(), descriptor.getLength(), charset());
    }

    /**
     * Writes a text into the field, padded with spaces
     * @param text the text
     * @param rightAligned true to pad on the left
     * @param truncate true to cut a text that is too long, false to refuse it
     */
    final void writeText(String text, boolean rightAligned, boolean truncate) {
        int length = descriptor.getLength();
        byte[] bytes = text.getBytes(charset());
        if (bytes.length > length) {
            if (!truncate)
                throw new IllegalArgumentException("DBFField : Value '" + text + "' does not fit in the " + length + " characters of field '" + descriptor.getName() + "'");
            // Cut whole characters until the bytes fit
            String cut = text;
            while (bytes.length > length) {
                cut = cut.substring(0, cut.length() - 1);
                bytes = cut.getBytes(charset());
            }
        }
        byte[] data = record.getDataBytes();
        int position = position();
        int padding = length - bytes.length;
        for (int i = 0; i < length; i++)
            data[position + i] = (byte) ' ';
        System.arraycopy(bytes, 0, data, position + (rightAligned ? padding : 0), bytes.length);
    }

    /**
     * Writes a number, rounded to the decimal count of the field and right-aligned; an empty text
     * leaves the field blank
     */
    final void writeNumber(String value) {
        String text = value.trim();
        if (text.length() > 0) {
            try {
                text = new BigDecimal(text).setScale(descriptor.getDecimalCount(), RoundingMode.HALF_UP).toPlainString();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("DBFField : Value '" + value + "' of field '" + descriptor.getName() + "' is not a number");
            }
        }
        writeText(text, true, false);
    }

    private int position() {
        return record.getDataOffset() + descriptor.getOffset();
    }

    private Charset charset() {
        return record.getFile().getHeader().getCharset();
    }
}
