package com.torvibex.toolx.license.engine;

import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.license.LicenseTag;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/**
 * Writes license keys as license strings, the form that LicenseDecoder reads: the tag names and
 * values as ASCII strings (first character marked with the high bit) behind a check value,
 * scrambled, masked with a random last byte and written as hexadecimal (a '.' after every two
 * bytes).
 */
final class LicenseEncoder
{
  private static final Random random = new Random();

  // All members are static.
  private LicenseEncoder()
  {
  }

  /* Appends a string as ASCII bytes, its first byte marked. */
  private static void appendString(ByteArrayOutputStream bytes, String text)
  {
    if (text.length() == 0)
    {
      throw new IllegalArgumentException("LicenseEncoder : Cannot encode an empty string");
    }
    for (int index = 0; index < text.length(); index++)
    {
      char ch = text.charAt(index);
      if ((ch < ' ') || (ch > 127))
      {
        throw new IllegalArgumentException("LicenseEncoder : String '" + text + "' is not an ASCII string");
      }
      bytes.write((index == 0) ? (ch | 128) : ch);
    }
  }

  /**
   * @param key the license key
   * @return the license string
   * @throws IllegalArgumentException when a tag name or value is empty or not ASCII
   */
  static String encode(LicenseKey key)
  {
    // Tags, behind a place for the check value.
    ByteArrayOutputStream tags = new ByteArrayOutputStream();
    tags.write(0);
    for (int index = 0; index < key.getTagCount(); index++)
    {
      LicenseTag tag = key.getTag(index);
      appendString(tags, tag.getName());
      appendString(tags, tag.getValue());
    }
    byte[] bytes = tags.toByteArray();

    // Check value: the exclusive or of the others.
    int check = 0;
    for (int index = 1; index < bytes.length; index++)
    {
      check ^= bytes[index] & 255;
    }
    bytes[0] = (byte)check;

    // Scramble.
    int scrambleKey = 1972;
    for (int index = 0; index < bytes.length; index++)
    {
      bytes[index] ^= scrambleKey & 255;
      scrambleKey = scrambleKey * 3 + 123 & 65535;
    }

    // Mask, kept in an extra last byte.
    int mask = random.nextInt(255) + 1;
    StringBuilder builder = new StringBuilder();
    for (int index = 0; index <= bytes.length; index++)
    {
      int value = (index < bytes.length) ? (bytes[index] ^ mask) & 255 : mask;
      if ((index > 0) && (index % 2 == 0))
      {
        builder.append('.');
      }
      builder.append(Character.toUpperCase(Character.forDigit(value >> 4, 16)));
      builder.append(Character.toUpperCase(Character.forDigit(value & 15, 16)));
    }
    return builder.toString();
  }
}
