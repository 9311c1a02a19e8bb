package com.torvibex.tool.license;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads license strings into license keys: the reverse of the license encoder of the license
 * service. A license string is a row of hexadecimal byte values (a '.' after every two bytes); its
 * last byte masks the others, which are scrambled, start with a check value (the exclusive or of
 * the others), and hold the tag names and values as ASCII strings, each string's first character
 * marked with the high bit.
 */
public final class LicenseDecoder {

    // All members are static.
    private LicenseDecoder() {
    }

    /**
     * Read a license string.
     *
     * @param licenseString the license string
     * @return the license key with the tags of the string
     * @throws IllegalArgumentException if the string is not a valid license string
     */
    public static LicenseKey decode(String licenseString) {
        // Hexadecimal to bytes.
        byte[] data = fromHex(licenseString);
        if (data.length < 3)
            throw new IllegalArgumentException("LicenseDecoder : License string is too short");

        // Remove the mask, kept in the last byte.
        int mask = data[data.length - 1] & 255;
        byte[] bytes = new byte[data.length - 1];
        for (int index = 0; index < bytes.length; index++)
            bytes[index] = (byte) (data[index] ^ mask);

        // Unscramble.
        int scrambleKey = 1972;
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] ^= scrambleKey & 255;
            scrambleKey = scrambleKey * 3 + 123 & 65535;
        }

        // Check value.
        int check = 0;
        for (int index = 1; index < bytes.length; index++)
            check ^= bytes[index] & 255;
        if (check != (bytes[0] & 255))
            throw new IllegalArgumentException("LicenseDecoder : License string fails its check value");

        // Strings, each starting with a marked character; names and values alternate.
        List<String> strings = new ArrayList<String>();
        StringBuilder current = null;
        for (int index = 1; index < bytes.length; index++) {
            int value = bytes[index] & 255;
            if ((value & 128) != 0) {
                if (current != null)
                    strings.add(current.toString());
                current = new StringBuilder();
            } else if (current == null) {
                throw new IllegalArgumentException("LicenseDecoder : License string has no tag start");
            }
            char ch = (char) (value & 127);
            if (ch < ' ')
                throw new IllegalArgumentException("LicenseDecoder : License string holds a control character");
            current.append(ch);
        }
        if (current != null)
            strings.add(current.toString());
        if (strings.size() % 2 != 0)
            throw new IllegalArgumentException("LicenseDecoder : License string has a tag without value");

        // Tags.
        LicenseTag[] tags = new LicenseTag[strings.size() / 2];
        for (int index = 0; index < tags.length; index++)
            tags[index] = new LicenseTag(strings.get(2 * index), strings.get(2 * index + 1));
        return new LicenseKey(tags);
    }

    /* Hexadecimal digits to bytes; '.' separators are skipped. */
    private static byte[] fromHex(String text) {
        if (text == null)
            throw new IllegalArgumentException("LicenseDecoder : No license string");
        StringBuilder digits = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch != '.' && !Character.isWhitespace(ch))
                digits.append(ch);
        }
        if (digits.length() % 2 != 0)
            throw new IllegalArgumentException("LicenseDecoder : License string has an odd number of digits");
        byte[] data = new byte[digits.length() / 2];
        for (int index = 0; index < data.length; index++) {
            int high = Character.digit(digits.charAt(2 * index), 16);
            int low = Character.digit(digits.charAt(2 * index + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("LicenseDecoder : License string holds a character that is not hexadecimal");
            data[index] = (byte) (high << 4 | low);
        }
        return data;
    }
}
