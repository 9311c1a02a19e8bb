/*
 * Turns a license key's tags into an uppercase hex string. Each tag name and value becomes 7-bit
 * character bytes, and an XOR check byte is put in front. The bytes are then XORed with a fixed
 * rolling key, then with one random key byte that is appended, and the result is printed as
 * dot-separated hex. Only encode is called from outside; it runs the private helpers in that
 * order, and they share no state.
 */
package com.torvibex.services.license2;

import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.license.LicenseTag;

import java.util.ArrayList;
import java.util.Random;

/**
 * Utility class for encoding a license into hexadecimal characters
 */
final class LicenseEncoder
{
  /**
   * Converts a string into ASCII character values, marking the first character with the high bit
   */

  private static void appendChars(ArrayList<Integer> byteList, String input)
   {
     // An empty name or value throws, so encode fails for any tag whose name or value is empty.
     if (input.length() == 0)
      throw new IllegalArgumentException("LicenseEncoder : Cannot encode an empty string");

    for (int index = 0; index < input.length(); index++)
     {
       char value;

       // Accepts space through 127 inclusive and rejects control characters and anything above
       // 127, which keeps bit 7 free for the start marker below.
       if ((value = input.charAt(index)) < ' ' || value > 127)
        throw new IllegalArgumentException("LicenseEncoder : String '"+input+"' is not an ASCII string (char #"+((int)value)+" at "+index+")");

       int integerValue = value & 127;

       // Setting bit 7 on the first character marks where each name or value begins in the flat
       // byte list; e.g. 'A' (65) becomes 193.
       if (index == 0)
        integerValue |= 128;

       byteList.add(new Integer(integerValue));
     }

    return;
   }

  private static void scramble(byte [] data)
   {
     // The key starts from a fixed value, so this step alone always gives the same output for the
     // same input; only its low byte is applied. Trace: byte 0 is XORed with 1972 & 255 = 180,
     // then the key becomes (1972*3+123) & 65535 = 6039, so byte 1 is XORed with 151.
     int scrambleKey = 1972;

    for (int index = 0; index < data.length; index++)
     {
       data[index] ^= scrambleKey & 255;
       // & binds looser than +, so this is (key*3+123) & 65535, which keeps the key within 16
       // bits.
       scrambleKey = scrambleKey * 3 + 123 & 65535;
     }

    return;
   }

  private static byte [] maskWithRandomKey(byte [] data)
   {
     // nextInt(255) gives 0..254, so the key is 1..255 and never zero; because it is seeded from
     // the clock, two encodings of one license usually differ.
     int scrambleKey = new Random(System.currentTimeMillis()).nextInt(255) + 1;

    for (int index = 0; index < data.length; index++)
     data[index] ^= scrambleKey;

    byte [] newData = new byte [data.length + 1];

    System.arraycopy(data,0,newData,0,data.length);

    // The key itself is stored as the last byte, so the output is one byte longer than the input.
    newData[data.length] = (byte)(scrambleKey);

    return newData;
   }

  private static char nibbleToChar(int value)
   {
     char displayedChar;

    if (value >= 0 && value <= 9)
     displayedChar = (char)('0' + value);
    else if (value >= 10 && value <= 15)
     displayedChar = (char)('A' + (value - 10));
    else
     throw new RuntimeException("LicenseEncoder : Nibble has value "+value);

    return displayedChar;
   }

  /**
   * Converts a byte array into its hexadecimal representation
   */

  private static String toHex(byte [] data)
   {
     StringBuffer buffer = new StringBuffer();
     int value, nibble1, nibble2;

    for (int index = 0; index < data.length; index++)
     {
       // A dot goes before every even-indexed byte after the first, so each group holds two bytes;
       // e.g. 0x01, 0xAB, 0xFF gives 01AB.FF.
       if (index > 0 && index % 2 == 0)
        buffer.append('.');

       // Masking with 255 turns negative Java bytes into 0..255, so both nibbles stay within
       // 0..15.
       value = data[index] & 255;

       nibble1 = value >> 4;
       nibble2 = value & 15;

       buffer.append(nibbleToChar(nibble1));
       buffer.append(nibbleToChar(nibble2));
     }

    return buffer.toString();
   }

  /**
   * Encodes the license key into a hexadecimal string.
   */

  static String encode(LicenseKey licenseKey) throws IllegalArgumentException
   {
     ArrayList<Integer> byteList = new ArrayList<Integer>();

    for (int index = 0; index < licenseKey.getTagCount(); index++)
     {
       LicenseTag tag = licenseKey.getTag(index);

      appendChars(byteList, tag.getName());
      appendChars(byteList, tag.getValue());
     }

    // XOR of every character byte; e.g. bytes 193 and 66 give 131.
    int valueLRC = 0;

    for (int index = 0, size = byteList.size(); index < size; index++)
     valueLRC ^= byteList.get(index).intValue();

    byteList.add(0, new Integer(valueLRC & 255));

    byte [] data = new byte [byteList.size()];

    for (int index = 0; index < data.length; index++)
     data[index] = (byte)byteList.get(index).intValue();

    // Order matters: scramble covers the check byte and the characters, then the random mask
    // covers those scrambled bytes and is appended last.
    scramble(data);

    data = maskWithRandomKey(data);

    return toHex(data);
   }

  /**
   * Empty constructor made private to prevent the class from being instantiated
   */

  private LicenseEncoder()
   {
   }
}
