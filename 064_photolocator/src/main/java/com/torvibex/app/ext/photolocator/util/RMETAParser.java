package com.torvibex.app.ext.photolocator.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the memo that some field cameras store in an APP5 segment of a JPEG file, marked by the
 * identifier "RMETA". After the identifier (with its NUL) comes the byte order ("II" little or
 * "MM" big endian) and then blocks, each a 16-bit length (of the whole block, its 4 header bytes
 * included), a 16-bit type and the data. A block of type 1 holds the field names, one of type 2
 * the field values, both as NUL-separated texts; other blocks are skipped.
 */
public class RMETAParser {

    /** The identifier at the start of the segment. */
    public static final String IDENTIFIER = "RMETA";

    /** Block type of the field names. */
    public static final int BLOCK_NAMES = 1;

    /** Block type of the field values. */
    public static final int BLOCK_VALUES = 2;

    private static final int MARKER_SOI = 0xD8;
    private static final int MARKER_SOS = 0xDA;
    private static final int MARKER_EOI = 0xD9;
    private static final int MARKER_APP5 = 0xE5;

    /**
     * Reads the memo of a file.
     *
     * @param file The photo file.
     * @return The fields by name in their stored order (a value without a name is keyed "Value N",
     * a name without a value maps to an empty text); empty when the file is no JPEG or has no memo.
     */
    public Map<String, Object> parse(File file) throws IOException {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            /* Only JPEG files have the segment. */
            if (in.read() != 0xFF || in.read() != MARKER_SOI) {
                return result;
            }
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return result;
                }
                if (b != 0xFF) {
                    continue;
                }
                int marker = in.read();
                while (marker == 0xFF) {
                    marker = in.read();
                }
                if (marker < 0 || marker == MARKER_SOS || marker == MARKER_EOI) {
                    return result;
                }
                int length = in.readUnsignedShort() - 2;
                if (length < 0) {
                    return result;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                if (marker == MARKER_APP5 && startsWithIdentifier(data)) {
                    parseSegment(data, result);
                    return result;
                }
            }
        } catch (EOFException e) {
            /* A truncated file ends the search. */
            return result;
        }
    }

    /* True when the segment starts with "RMETA" and its NUL. */
    private static boolean startsWithIdentifier(byte[] data) {
        byte[] id = IDENTIFIER.getBytes(StandardCharsets.US_ASCII);
        if (data.length < id.length + 1) {
            return false;
        }
        for (int i = 0; i < id.length; i++) {
            if (data[i] != id[i]) {
                return false;
            }
        }
        return data[id.length] == 0;
    }

    /* Reads the blocks of the segment and pairs the names with the values. */
    private static void parseSegment(byte[] data, Map<String, Object> result) {
        int offset = IDENTIFIER.length() + 1;
        if (data.length < offset + 2) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order((data[offset] == 'I' && data[offset + 1] == 'I') ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        offset += 2;

        List<String> names = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        while (offset + 4 <= data.length) {
            int length = buffer.getShort(offset) & 0xFFFF;
            int type = buffer.getShort(offset + 2) & 0xFFFF;
            /* A length shorter than the header or past the end ends the segment. */
            if (length < 4 || offset + length > data.length) {
                break;
            }
            if (type == BLOCK_NAMES) {
                names.addAll(splitTexts(data, offset + 4, length - 4));
            } else if (type == BLOCK_VALUES) {
                values.addAll(splitTexts(data, offset + 4, length - 4));
            }
            offset += length;
        }

        int count = Math.max(names.size(), values.size());
        for (int i = 0; i < count; i++) {
            String name = (i < names.size()) ? names.get(i) : "Value " + (i + 1);
            String value = (i < values.size()) ? values.get(i) : "";
            result.put(name, value);
        }
    }

    /* The NUL-separated texts of a block (a last text without NUL counts too). */
    private static List<String> splitTexts(byte[] data, int start, int length) {
        List<String> texts = new ArrayList<String>();
        int begin = start;
        int end = start + length;
        for (int i = start; i < end; i++) {
            if (data[i] == 0) {
                texts.add(new String(data, begin, i - begin, StandardCharsets.UTF_8));
                begin = i + 1;
            }
        }
        if (begin < end) {
            texts.add(new String(data, begin, end - begin, StandardCharsets.UTF_8));
        }
        return texts;
    }
}
