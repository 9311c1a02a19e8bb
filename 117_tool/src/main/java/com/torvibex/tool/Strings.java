package com.torvibex.tool;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class contains various functions that are generally useful for string
 * manipulation and display.
 */

public final class Strings {

  /**
   * US-ASCII charset name.
   */
  public static final String CHARSETN_ASCII = "US-ASCII";

  /**
   * ISO Latin charset name.
   */
  public static final String CHARSETN_LATIN1 = "ISO-8859-1";

  /**
   * UTF-8 charset name.
   */
  public static final String CHARSETN_UTF8 = "UTF-8";

  /**
   * UTF-16 charset name.
   */
  public static final String CHARSETN_UTF16 = "UTF-16";

  /**
   * US-ASCII charset.
   */
  public static final Charset CHARSET_ASCII = Charset.forName(CHARSETN_ASCII);

  /**
   * ISO Latin charset.
   */
  public static final Charset CHARSET_LATIN1
                                    = Charset.forName(CHARSETN_LATIN1);

  /**
   * UTF-8 charset.
   */
  public static final Charset CHARSET_UTF8 = Charset.forName(CHARSETN_UTF8);

  /**
   * Infinity symbol.
   */
  public static final String INFINITY = "\u221E";

  /**
   * Double quotation symbol.
   */
  public static final String DQUOTE = "\"";

  /**
   * Single quotation symbol.
   */
  public static final String SQUOTE = "'";

  /**
   * Tab character.
   */
  public static final String TAB = "\t";

  /**
   * Carriage return.
   */
  public static final String CR = "\r";

  /**
   * Newline.
   */
  public static final String NL = "\n";

  /**
   * Carriage return + newline line break.
   */
  public static final String CR_NL = "\r\n";

  /**
   * This enumeration controls where the ellipsize "..." text will be added.
   */
  public enum EllipsisLocation {
    /**
     * Add the ellipse ("...") at the left side of the text.
     */
    LEFT,

    /**
     * Add the ellipse ("...") approximately in the middle of the text.
     */
    MIDDLE,

    /**
     * Add the ellipse ("...") at the right side of the text.
     */
    RIGHT;
  };

  /**
   * Pad a string on the left side.
   * 
   * @param value String to pad.
   * @param length Desired length.
   * @param paddingChar Padding character.
   * @return String padded or the same string if the length is already equal or
   *         longer than "length".
   */
  public static String lpad(String value, int length, char paddingChar)
      throws IllegalArgumentException {
    if (value == null) {
      return null;
    }
    int differenceLength = length - value.length();
    if (differenceLength < 0) {
      // Still have 0 padding so don't do an error.
      return value;
    } else if (differenceLength == 0) {
      return value;
    }
    // Padding is only added, never cut. For example, "7" with length 3 and '0' gives "007". A
    // longer value is returned unchanged.
    StringBuilder buffer = new StringBuilder(differenceLength);
    for (int i = 0; i < differenceLength; i++) {
      buffer.append(paddingChar);
    }
    buffer.append(value);
    return buffer.toString();
  }

  /**
   * Pad a string on the right side.
   * 
   * @param value String to pad.
   * @param length Desired length.
   * @param paddingChar Padding character.
   * @return String padded or the same string if the length is already equal or
   *         longer than "length".
   */
  public static String rpad(String value, int length, char paddingChar)
      throws IllegalArgumentException {
    if (value == null) {
      return null;
    }

    int differenceLength = length - value.length();
    if (differenceLength < 0) {
      // Still have 0 padding so don't do an error.
      return value;
    } else if (differenceLength == 0) {
      return value;
    }
    StringBuilder buffer = new StringBuilder(differenceLength);
    for (int i = 0; i < differenceLength; i++) {
      buffer.append(paddingChar);
    }
    return value + buffer.toString();
  }

  /**
   * Same as lpad().
   * 
   * @param value String to pad.
   * @param length Desired length.
   * @param paddingChar Padding character.
   * @return String padded or the same string if the length is already equal or
   *         longer than "length".
   */
  public static String pad(String value, int length, char paddingChar)
      throws IllegalArgumentException {
    return lpad(value, length, paddingChar);
  }

  /**
   * Left trim a string. For other white space characters see the trim
   *      method in the String class (e.g., "\f", "\n", "\r\n", "\r", "\t", etc.).
   * 
   * @param value String to trim.
   * @param trimCharacter Character to trim.
   * @return Left trimmed string or null if the input is null.
   */
  public static String ltrim(String value, char trimCharacter) {
    if (value == null) {
      return null;
    }
    int i = 0;
    int n = value.length() - 1;
    while (i <= n && value.charAt(i) == trimCharacter) {
      ++i;
    }
    if (i == 0) {
      // No characters trimmed.
      return value;
    }
    // When every character matches, i is n + 1 and the result is "". An empty input returns the
    // same instance.
    return value.substring(i, n + 1);
  }

  /**
   * Left trim a string of spaces. Equivalent to ltrim(value, ' '). For other white
   * space characters see the trim method in the String class (e.g., "\f", "\n",
   * "\r\n", "\r", "\t", etc.).
   * 
   * @param value String to trim.
   * @return Left trimmed string or null if the input is null.
   */
  public static String ltrim(String value) {
    return ltrim(value, ' ');
  }

  /**
   * Right trim a string.
   * 
   * @param value String to trim.
   * @param trimCharacter Character to trim.
   * @return Right trimmed string or null if the input is null.
   */
  public static String rtrim(String value, char trimCharacter) {
    if (value == null) {
      return null;
    }
    int n = value.length() - 1;
    int i = n;
    while (i >= 0 && value.charAt(i) == trimCharacter) {
      --i;
    }
    if (i == n) {
      // No characters trimmed.
      return value;
    }
    // When every character matches, i is -1 and the result is "". An empty input returns the same
    // instance, since i starts equal to n.
    return value.substring(0, i + 1);
  }

  /**
   * Right trim a string. Equivalent to rtrim(value, ' ').
   * 
   * @param value String to trim.
   * @return Right trimmed string or null if the input is null.
   */
  public static String rtrim(String value) {
    return rtrim(value, ' ');
  }

  /**
   * Trim a string of leading and trailing white space, using the trim method in
   *      the String class.
   * 
   * @param value String to trim, must not be null.
   * @return Trimmed string.
   */
  public static String trim(String value) {
    return value.trim();
  }

  /**
   * Trim a string of the specified character. For other white space characters
   *      see the trim method in the String class (e.g., "\f", "\n", "\r\n", "\r",
   *      "\t", etc.).
   * 
   * @param value String to trim.
   * @param trimChar Character to trim.
   * @return Trimmed string or null if the input is null.
   */
  public static String trim(String value, char trimChar) {
    // rtrim runs first and passes null through, so a null value gives null without error.
    return ltrim(rtrim(value, trimChar), trimChar);
  }

  /**
   * Adds a space character every three characters, starting at the right and
   * moving toward the left. This method is useful when formatting large numbers
   * for output to a file or web page.
   * 
   * @param value String to add a space to.
   * @return Spaced string or null if the input is null.
   */
  public static String addSpace3Characters(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder buffer = new StringBuilder(value);
    // Insertions go from right to left, so positions still to be visited are not moved. For
    // example, "1234567" gives "1234 567" and then "1 234 567". A length of 3 or less gets no
    // space.
    int pos = buffer.length() - 3;
    while (pos > 0) {
      buffer.insert(pos, " ");
      pos = pos - 3;
    }
    return buffer.toString();
  }

  /**
   * Add ... to text value so that it is not longer than passed max length.
   * 
   * @param value String value.
   * @param maxWidth Maximum return string length.
   * @param ellipsisPosition Ellipsize position as defined in EllipsisLocation.
   * @return Ellipsize text.
   */
  public static String ellipsize(String value, int maxWidth,
      EllipsisLocation ellipsisPosition) {
    if (maxWidth <= 0) {
      throw new IllegalArgumentException(
          "Ellipsize cannot execute with max width < 1");
    }
    if (ellipsisPosition == null) {
      throw new IllegalArgumentException(
          "Ellipsize cannot execute without a valid location.");
    }
    if (value == null) {
      throw new IllegalArgumentException("Ellipsize cannot execute without text.");
    }
    if (value.length() == 0) {
      return value;
    }
    double originalLength = value.length();
    if (originalLength <= maxWidth) {
      return value;
    }
    if (maxWidth < 3) {
      throw new IllegalArgumentException(
          "Ellipsize cannot execute with max width < 3 when the text is longer");
    }
    // Remove one more character each pass until the result fits.
    double length = originalLength;
    String value2 = "";
    int i = 1;
    // Each pass removes one more character (i) from the original and rebuilds the result, so the
    // result always contains "...". The trim can drop extra spaces next to the cut. For example,
    // RIGHT with "abcdefgh" and maxWidth 6 stops at i = 5 with "abc...".
    do {
      if (ellipsisPosition == EllipsisLocation.LEFT) {
        value2 = "..." + trim(value.substring(i, value.length()));
      } else if (ellipsisPosition == EllipsisLocation.RIGHT) {
        value2 = trim(value.substring(0, value.length() - i)) + "...";
      } else if (ellipsisPosition == EllipsisLocation.MIDDLE) {
        // i / 2 characters are cut from the left half and i / 2 + i % 2 from the right half,
        // around value.length() / 2. For length 10 and i = 3, the result keeps 0-3, then "...",
        // then 7-9.
        value2 = trim(value.substring(0, value.length() / 2 - i / 2)) + "..."
            + trim(value.substring(value.length() / 2 + i / 2 + i % 2, value.length()));
      }
      length = value2.length();
      ++i;
    } while (length > maxWidth);
    return value2;
  }

  /**
   * Split the passed string using separator and return as a list.
   * 
   * @param value String to split.
   * @param separators One or more separators, one per character in the string.
   * @return List with the string split, or null if the input string is null.
   */
  public static ArrayList<String> splitAsList(String value, String separators) {
    if (value == null) {
      return null;
    }
    ArrayList<String> v = new ArrayList<String>();
    // An empty input gives an empty list, not a list holding one empty string.
    if (value.length() == 0) {
      return v;
    }
    int match, nearestMatch;
    String val = value;
    for (;;) {
      nearestMatch = val.length();
      for (int i = 0; i < separators.length(); ++i) {
        match = val.indexOf(separators.charAt(i));
        if (match >= 0) {
          nearestMatch = Math.min(nearestMatch, match);
        }
      }
      // No separator is left, so the rest is the last element.
      if (nearestMatch == val.length()) {
        v.add(val);
        break;
      }
      v.add(val.substring(0, nearestMatch));
      // The separator is skipped. Adjacent separators give empty elements, and a trailing
      // separator gives a trailing empty element, so "a,,b," gives "a", "", "b", "".
      val = val.substring(nearestMatch + 1);
    }
    return v;
  }

  /**
   * Split the passed string using the separator, returning an array of strings.
   * 
   * @param value String to split.
   * @param separators Separators, one per character.
   * @return Array of strings or null if the input is null.
   */
  public static String[] split(String value, String separators) {
    if (value == null) {
      return null;
    }
    List<String> v = splitAsList(value, separators);
    return v.toArray(new String[v.size()]);
  }

  /**
   * Split the string using the delimiters while ignoring separators between the
   * opening/closing tags and quotes.
   * 
   * @param value String to split.
   * @param delimeters Single split characters for each split, can be null.
   * @param openingTags Opening tags, for tags to ignore (can have more than one).
   * @param closingTags Closing tags, corresponding to the opening tags.
   * @param quoteTags Quote characters.
   * @return Resulting list of strings from splitting.
   */
  public static String[] split(String value, String delimeters,
      String openingTags, String closingTags, String quoteTags) {
    return splitAdvanced(value, delimeters, openingTags, closingTags, quoteTags);
  }

  /**
   * Split the string using the delimiters while ignoring separators between the
   * opening/closing tags and quotes.
   * 
   * @param value String to split.
   * @param delimeters Single split characters for each split, can be null.
   * @param openingTags Opening tags, for tags to ignore (can have more than one).
   * @param closingTags Closing tags, corresponding to the opening tags.
   * @param quoteTags Quote characters.
   * @return Resulting list of strings from splitting.
   */
  public static String[] splitAdvanced(String value, String delimeters,
      String openingTags, String closingTags, String quoteTags) {
    if (value == null) {
      return null;
    }
    if (delimeters == null) {
      delimeters = "";
    }
    if (openingTags == null) {
      openingTags = "";
    }
    if (closingTags == null) {
      closingTags = "";
    }
    if (quoteTags == null) {
      quoteTags = "";
    }
    ArrayList<String> v = new ArrayList<String>();
    int pos = 0;
    int lastTokenPos = 0;
    int level = 0;
    char ch = 0; // Character.
    char quote = 0; // Quote character.
    while (pos < value.length()) {
      // A character right after a backslash is not checked as a quote, tag or delimiter, so it
      // cannot split or change the nesting. The backslash itself stays in the token.
      ch = value.charAt(pos);
      // Handle escaped characters.
      if (pos > 0 && value.charAt(pos - 1) == '\\') {
        // Escaped character so ignore it.
      } else if (quote != 0) {
        // Currently in a quote.
        if (quote == ch) {
          // Inside a quote only the same quote character closes it. Delimiters and tags are
          // ignored until then, and the quote characters stay in the token.
          quote = 0;
        }
      } else if (quoteTags.length() > 0 && quoteTags.indexOf(ch) >= 0) {
        // Starting a quote.
        quote = ch;
      } else {
        // Not currently in a quote.
        if (delimeters.indexOf(ch) >= 0 && level == 0) {
          // Delimeter is at level 0.
          v.add(value.substring(lastTokenPos, pos));
          // The delimiter is dropped from both tokens. For example, "a(b,c),d" with delimiter ",",
          // tags "(" and ")" gives "a(b,c)" and "d".
          lastTokenPos = pos + 1;
        } else if (openingTags.indexOf(ch) >= 0) {
          // One level counter is shared by all tag characters, so the pairing of opening and
          // closing tags is not checked. The delimiter test comes first, so a character that is
          // both a delimiter and a tag splits at level 0.
          ++level;
        } else if (closingTags.indexOf(ch) >= 0) {
          --level;
        }
      }
      ++pos;
    }
    // The last token is always added. An empty input therefore gives one empty string, unlike
    // splitAsList, which gives an empty list.
    v.add(value.substring(lastTokenPos));
    return v.toArray(new String[0]);
  }

  /**
   * Join strings together in a string and return it.
   * 
   * @param list Array of strings to join.
   * @param delimString Delimiter string.
   * @return Joined string or null if input is null.
   */
  public static String join(String[] list, String delimString) {
    if (list == null) {
      return null;
    }
    if (list.length == 0) {
      return "";
    }
    if (list.length == 1) {
      // A single element is returned as it is, without a copy.
      return list[0];
    }
    StringBuilder buffer = new StringBuilder();
    buffer.append(list[0]);
    for (int i = 1; i < list.length; i++) {
      // A null delimiter joins elements with nothing between them.
      if (delimString != null) {
        buffer.append(delimString);
      }
      buffer.append(list[i]);
    }
    return buffer.toString();
  }

  /**
   * Join the strings in the list into a single string delimited by the
   * delimitString.
   * 
   * @param stringArray List of strings to join.
   * @param delimitString Delimiter string.
   * @return Joined string.
   */
  public static String join(List<String> stringArray, String delimitString) {
    return join(stringArray.toArray(new String[0]), delimitString);
  }

  /**
   * Join strings together to a string and return it.
   * 
   * @param list List of strings to join.
   * @param delimString Delimiter string.
   * @return Joined string or null if the input is null.
   */
  public static String joinList(ArrayList<String> list, String delimString) {
    if (list == null) {
      return null;
    }
    if (list.size() == 0) {
      return "";
    }
    if (list.size() == 1) {
      return list.get(0);
    }
    StringBuilder buffer = new StringBuilder();
    buffer.append(list.get(0));
    for (int i = 1; i < list.size(); i++) {
      if (delimString != null) {
        buffer.append(delimString);
      }
      buffer.append(list.get(i));
    }
    return buffer.toString();
  }

  /**
   * Returns the index of the first occurrence of the "value" string in the array
   * of strings, starting at the beginning of the array. A case-insensitive string
   * match is used.
   * 
   * @param stringArray Array to search.
   * @param value Value to search for, case-insensitive.
   * @return Index of string position if found (>= 0), or -1 if not found.
   */
  public static int indexOf(String[] stringArray, String value) {
    if (value == null) {
      return -1;
    }
    if (stringArray == null) {
      return -1;
    }
    int size = stringArray.length;
    for (int i = 0; i < size; i++) {
      if (stringArray[i].equalsIgnoreCase(value)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Indicate whether the list of strings contains the string "value" to search
   * for. A case-insensitive string match is used.
   * 
   * @param stringArray Array to search.
   * @param value String to search for.
   * @return True if the array contains the string, false if not.
   */
  public static boolean listContains(String[] stringArray, String value) {
    return indexOf(stringArray, value) >= 0;
  }

  /**
   * Convert a string to SQL quoted characters when necessary. This logic converts
   * unprintable characters to spaces and doubles single quotes.
   * 
   * @param connection Connection to use to determine the quote requirements, can
   *          be null.
   * @param value String to convert to SQL compliant characters.
   * @return SQL quoted string that can be used in a where string (NOT including
   *         single quotes around the string!).
   */
  public static String getSQLString(Connection connection, String value) {
    if (value == null) {
      return null;
    }

    // Only return the bad characters if necessary.
    boolean badChars = true;
    // This first scan only checks whether any character needs changing. badChars stays true only
    // when none does, and then the original instance is returned without building a copy or
    // logging.
    int size = value.length();
    for (int i = 0; i < size; i++) {
      char thisChar = value.charAt(i);
      // Found an unprintable...
      if (thisChar < ' ') {
        badChars = false;
        break;
      }
      if (thisChar == '\'') {
        badChars = false;
        break;
      }
    }

    if (badChars) {
      return value;
    }

    // If the InstantDB driver is used, escape the quote with a backslash.
    String quote = "''";
    if (connection != null) {
      String name = connection.getClass().getName();
      // The escape form depends only on the class name of the connection. A null connection always
      // gets a doubled quote.
      if (name.startsWith("org.enhydra.instantdb")) {
        quote = "\\'";
      }
    }

    StringBuilder buffer = new StringBuilder(size);
    for (int i = 0; i < size; i++) {
      char thisChar = value.charAt(i);
      // Every control character below space becomes a space, including tab, CR and LF. For
      // example, "O'Brien" becomes "O''Brien".
      if (thisChar < ' ') {
        buffer.append(' ');
      } else if (thisChar == '\'') {
        buffer.append(quote);
      } else {
        buffer.append(thisChar);
      }
    }
    Message.print("Strings",
        "SQL string conversion from '" + value + "' to '" + buffer + "'");
    return buffer.toString();
  }

  /**
   * Convert a string to SQL quoted characters when necessary. This logic converts
   * unprintable characters to spaces and doubles single quotes.
   * 
   * @param value String to convert to SQL compliant characters.
   * @return SQL quoted string that can be used in a where string (NOT including
   *         single quotes around the string!).
   */
  public static String getSQLString(String value) {
    return getSQLString(null, value);
  }

  /**
   * Replace characters in a string.
   * 
   * @param s The original String.
   * @param ch The character to be replaced.
   * @param s2 The String that will replace the targeted character.
   * @return The new String.
   */
  public static String replaceChar(String s, char ch, String s2) {
    String newString = s;
    // Walking from the end keeps every index still to be visited valid after a replacement. The
    // inserted s2 sits at or after i, so it is never rescanned, and replacing '&' with "&amp;"
    // cannot loop.
    for (int i = s.length() - 1; i >= 0; --i) {
      if (newString.charAt(i) == ch) {
        newString = newString.substring(0, i) + s2 + newString.substring(i + 1);
      }
    }
    return newString;
  }

  /**
   * Returns a string with XML special characters escaped, and where characters
   * outside of the printable ASCII range are converted to &#value; where value is
   * the character's decimal value (e.g., the String will contain "&#233;" if the
   * character is "\u00e9").
   * 
   * @param s String to check for characters that should be escaped.
   * @return String with characters converted.
   */
  public static String getXMLString(String s) {
    // Always escape some things.
    s = replaceChar(s, '&', "&amp;");
    // The '&' replacement above has to run before these ones. Otherwise the '&' in "&lt;", "&gt;",
    // "&quot;" and "&apos;" would be escaped again, giving "&amp;lt;" and the like.
    s = replaceChar(s, '<', "&lt;");
    s = replaceChar(s, '>', "&gt;");
    s = replaceChar(s, '"', "&quot;");
    s = replaceChar(s, '\'', "&apos;");

    // Now only escape if beyond the standard 7 bit ASCII character set.
    // 0-31 are control characters and are also escaped.
    int max = 127;
    boolean escape = false;
    int charCode = -1;
    for (int i = 0; i < s.length(); i++) {
      charCode = charCodeAt(s, i);
      // Control characters below 32, such as tab and newline, are escaped as well. For example,
      // "\n" becomes "&#10;" and 'é' becomes "&#233;". This scan lets the common case return
      // without building a copy.
      if (charCode < 32 || charCode > max) {
        escape = true;
        break;
      }
    }
    if (escape) {
      StringBuilder buffer = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
        charCode = charCodeAt(s, i);
        if (charCode < 32 || charCode > max) {
          buffer.append("&#" + charCode + ";");
        } else {
          buffer.append((char) charCode);
        }
      }
      s = buffer.toString();
    }
    return s;
  }

  /**
   * Returns a comparator that can be used to sort strings, ignoring case.
   * 
   * @return Comparator that compares strings case insensitively.
   */
  public static Comparator<String> getCaseInsensitiveComparator() {
    return new CaseInsensitiveComparator();
  }

  /**
   * Comparator that compares strings using String.compareToIgnoreCase().
   */
  public static final class CaseInsensitiveComparator implements
      Comparator<String> {
    @Override
    public final int compare(String o1, String o2) {
      return o1.compareToIgnoreCase(o2);
    }
  }

  /**
   * Parse UTF data, as written by DataOutput.writeUTF(), without the leading
   * length bytes.
   * 
   * @param buff Bytes from which to read string.
   * @param offset Offset in the array to start reading.
   * @param length Number of bytes to read.
   * @return String that was parsed.
   * @throws UTFDataFormatException If the data is not valid.
   */
  public static String parseUTF(byte[] buff, int offset, int length)
      throws UTFDataFormatException {

    StringBuffer dst = new StringBuffer(length);

    for (int i = 0; i < length;) {
      int c = buff[offset + i] & 0x0ff;

      // The high nibble of the lead byte picks the sequence length. 0-7 is one byte, 0xC-0xD is
      // two bytes and 0xE is three bytes. A continuation byte (0x8-0xB) or 0xF in lead position is
      // rejected.
      switch (c >> 4) {
      case 0x00:
      case 0x01:
      case 0x02:
      case 0x03:
      case 0x04:
      case 0x05:
      case 0x06:
      case 0x07: {
          // 0xxx xxxx
          i++;
          dst.append((char) c);
          break;
        }
      case 0x0c:
      case 0x0d: {
          // 110x xxxx 10xx xxxx
          i += 2;
          // i now points just past the sequence. If that passes length, the sequence is cut off by
          // the end of the requested range, so the range is rejected.
          if (i > length)
            throw new UTFDataFormatException();
          // c2 is not masked with 0xff, so it keeps its sign extension. The tests with 0xc0 and
          // 0x3f only look at the low bits, so the result is the same.
          int c2 = buff[offset + i - 1];
          if ((c2 & 0xc0) != 0x80)
            throw new UTFDataFormatException();
          // Five bits from the lead byte and six from the continuation byte. For example, C3 A9
          // gives (0x03 << 6) | 0x29 = 0xE9.
          dst.append((char) (((c & 0x1f) << 6) | (c2 & 0x3f)));
          break;
        }
      case 0x0e: {
          // 1110 xxxx 10xx xxxx 10xx xxxx
          i += 3;
          if (i > length)
            throw new UTFDataFormatException();
          int c2 = buff[offset + i - 2];
          int c3 = buff[offset + i - 1];
          if (((c2 & 0xc0) != 0x80) || ((c3 & 0xc0) != 0x80))
            throw new UTFDataFormatException();
          // Four, six and six bits are joined. For example, E2 88 9E gives (0x2 << 12) | (0x08 <<
          // 6) | 0x1E = 0x221E, the INFINITY character.
          dst.append((char) (((c & 0x0f) << 12) | ((c2 & 0x3f) << 6)
              | ((c3 & 0x3f) << 0)));
          break;
        }
      default: {
          // 10xx xxxx, 1111 xxxx
          throw new UTFDataFormatException();
        }
      }
    }

    return dst.toString();
  }

  /**
   * Print the contents of an array of objects using toString().
   * 
   * @param array Array of objects to print.
   */
  public static void printArray(Object[] array) {
    printArray(array, 0, array == null ? 0 : array.length);
  }

  /**
   * Print the contents of an array of objects using toString().
   * 
   * @param array Array of objects to print.
   * @param beginOffset Beginning offset to start at.
   * @param length Length of data to print.
   */
  public static void printArray(Object[] array, int beginOffset, int length) {
    if (array == null) {
      Message.print("Strings", "Printing array : null");
      return;
    }
    if (beginOffset < 0) {
      beginOffset = 0;
    }
    // beginOffset is clamped to 0 first, and then length is clamped to what remains after it.
    // Printed indexes are positions in the whole array.
    if ((beginOffset + length) > array.length) {
      length = array.length - beginOffset;
    }
    Message.print("Strings", "Printing array : size " + array.length
        + ", listing from " + beginOffset + ", " + length + " elements");
    Object value;
    for (int i = 0; i < length; i++, beginOffset++) {
      value = array[beginOffset];
      if (value == null) {
        Message.print("Strings", "Value " + beginOffset + " : null");
      } else {
        Message.print("Strings", "Value " + beginOffset + " : '" + value
                + "' (" + value.getClass().getName() + ")");
      }
    }
  }

  /**
   * Read a properties file if it exists, returning Properties. If the file does
   * not exist the return value is null.
   * 
   * @param propFile Properties file to read.
   * @return Properties instance <b>null</b> if the Properties file does not exist.
   * @throws Exception If there is an error reading the properties.
   */
  public static Properties readProperties(String propFile) throws Exception {
    // A missing file gives null, not an empty Properties, so callers can tell the two apart.
    if (!(new File(propFile)).exists()) {
      return null;
    }
    Properties props = new Properties();
    BufferedInputStream bis;
    bis = new BufferedInputStream(FileSystem.openInputStream(propFile));
    try {
      props.load(bis);
    } finally {
      bis.close();
    }
    return props;
  }

  /**
   * Writes properties to a file.
   * 
   * @param propFile Properties file to write.
   * @param props Properties to write.
   * @param comment Comment to add to beginning of the file.
   * @throws Exception when encountering a problem writing the file
   */
  public static void writeProperties(String propFile, Properties props, String comment)
                                     throws Exception {
    BufferedOutputStream bos;
    bos = new BufferedOutputStream(FileSystem.openOutputStream(propFile));
    try {
      props.store(bos, comment);
    } finally {
      bos.close();
    }
  }

  /**
   * Return sorted list of property names.
   * 
   * @param props Properties to get property names from.
   * @return Sorted names.
   */
  public static String[] getPropertyNames(Properties props) {
    ArrayList<String> names = new ArrayList<String>();
    // This includes keys from the default properties. The cast assumes every key is a String.
    Enumeration<?> e = props.propertyNames();
    while (e.hasMoreElements()) {
      names.add((String) e.nextElement());
    }
    String[] nameArray = names.toArray(new String[0]);
    // Names are sorted without case, so "a" and "B" keep that order.
    Arrays.sort(nameArray, String.CASE_INSENSITIVE_ORDER);
    return nameArray;
  }

  /**
   * Convert a properties keys into all lower case keys.
   * 
   * @param props Properties to convert to lowercase.
   * @return Properties with all lowercase keys.
   */
  public static Properties toLowerCaseKeys(Properties props) {
    Properties newProps = new Properties();
    String key;
    Enumeration<?> e = props.propertyNames();
    while (e.hasMoreElements()) {
      key = e.nextElement().toString();
      // Keys that differ only by case collapse into one entry, and the value kept depends on
      // enumeration order. Values from the default properties are copied in as plain entries.
      newProps.setProperty(key.toLowerCase(), props.getProperty(key));
    }
    return newProps;
  }

  /**
   * This function is needed because Properties.getProperty() is case-sensitive.
   * This function does a case-independent search of the property names and
   * returns the value, defaulting to a null value.
   * 
   * @param props Properties to retrieve information from, using case-independent
   *          search.
   * @param key Key to be used for search, can be mixed-case.
   * @return Property that matches key, or null if not found.
   */
  public static String getProperty(Properties props, String key) {
    return getProperty(props, key, null);
  }

  /**
   * This function is needed because Properties.getProperty() is case-sensitive.
   * This function does a case-independent search of the property names and
   * returns the value, specifying a default value other than null.
   * 
   * @param props Properties to retrieve information from, using case-independent
   *          search.
   * @param key Key to be used for search, can be mixed-case.
   * @param defaultValue Default value to return if the key is not found.
   * @return Property that matches key, or the default value if not found.
   */
  public static String getProperty(Properties props, String key,
      String defaultValue) {
    Set<String> keys = props.stringPropertyNames();
    // The first key matching without case wins, in set iteration order. If keys differ only by
    // case, which one is returned is not fixed. Keys from the default properties are included.
    for (String k : keys) {
      if (k.equalsIgnoreCase(key)) {
        return props.getProperty(k, defaultValue);
      }
    }
    return defaultValue;
  }

  /**
   * Checks to see if a property exists, independent of case.
   * 
   * See getProperty() for more documentation.
   * 
   * @param props Properties to retrieve information from, using case-independent
   *          search.
   * @param key Key to be used for search, can be mixed-case.
   * @return <code>true</code> if the property exists in the Properties object and
   *         <code>false</code> otherwise.
   */
  public static boolean hasProperty(Properties props, String key) {
    if (getProperty(props, key, null) != null) {
      // Got a property, return true.
      return true;
    } else {
      return false;
    }
  }
  /**
   * Convert the number of bytes to a String representation in SI units,
   * using precision 1 and short names.
   */
  public static String bytesToString(long bytes) {
    return bytesToSIString(bytes, 1, true);
  }
  /**
   * Convert the number of bytes to a String representation in SI units, 
   * using precision 1.
   */
  public static String bytesToString(long bytes, boolean shortNames) {
    return bytesToSIString(bytes, 1, shortNames);
  }
  /**
   * Convert the number of bytes to a String representation in SI units.
   * @param bytes the raw number of bytes
   * @param precision the number of decimals to use in the returned string
   * @param shortNames whether 'short' (true) or 'long' (false) names should be used in the string
   * @return the number of bytes represented as a string, with SI units attached
   */
  public static String bytesToSIString(long bytes, int precision, boolean shortNames) {
      if (bytes >= 1000L) {
          long mega = (long) Math.pow(1000.0, 2.0);
          if (bytes >= mega) {
              long giga = (long) Math.pow(1000.0, 3.0);
              if (bytes >= giga) {
                  long tera = (long) Math.pow(1000.0, 4.0);
                  if (bytes >= tera) {
                      long peta = (long) Math.pow(1000.0, 5.0);
                      if (bytes >= peta) {
                          long exa = (long) Math.pow(1000.0, 6.0);
                          if (bytes >= exa) {
                              // Powers of 1000 up to 1000^6 are exact in double and fit in a long.
                              // 1000^7 and above exceed Long.MAX_VALUE, and the cast then clamps
                              // to Long.MAX_VALUE.
                              long zetta = (long) Math.pow(1000.0, 7.0);
                              if (bytes >= zetta) {
                                  long yotta = (long) Math.pow(1000.0, 8.0);
                                  if (bytes >= yotta) {
                                      return Numbers.doubleToString((double) bytes / yotta, precision)
                                          + (shortNames ? " YB" : " yottabytes");
                                  }
                                  return Numbers.doubleToString((double) bytes / zetta, precision)
                                      + (shortNames ? " ZB" : " zettabytes");
                              }
                              return Numbers.doubleToString((double) bytes / exa, precision)
                                  + (shortNames ? " EB" : " exabytes");
                          }
                          return Numbers.doubleToString((double) bytes / peta, precision)
                              + (shortNames ? " PB" : " petabytes");
                      }
                      return Numbers.doubleToString((double) bytes / tera, precision)
                          + (shortNames ? " TB" : " terabytes");
                  }
                  return Numbers.doubleToString((double) bytes / giga, precision)
                      + (shortNames ? " GB" : " gigabytes");
              }
              return Numbers.doubleToString((double) bytes / mega, precision)
                  + (shortNames ? " MB" : " megabytes");
          }
          // For example, 1500 bytes gives 1.5 with " KB" at precision 1.
          return Numbers.doubleToString(bytes / 1000.0, precision)
              + (shortNames ? " KB" : " kilobytes");
      }
      // Values below 1000, including negative ones, are printed as a whole number with no
      // decimals.
      return bytes + (shortNames ? " B" : " bytes");
  }
  /**
   * Convert the number of bytes to a String representation in IEC units.
   * @param bytes the raw number of bytes
   * @param precision the number of decimals to use in the returned string
   * @param shortNames whether 'short' (true) or 'long' (false) names should be used in the string
   * @return the number of bytes represented as a string, with IEC units attached
   */
  public static String bytesToIECString(long bytes, int precision, boolean shortNames) {
      if (bytes >= 1024L) {
          long mebi = (long) Math.pow(1024.0, 2.0);
          if (bytes >= mebi) {
              long gibi = (long) Math.pow(1024.0, 3.0);
              if (bytes >= gibi) {
                  long tebi = (long) Math.pow(1024.0, 4.0);
                  if (bytes >= tebi) {
                      long pebi = (long) Math.pow(1024.0, 5.0);
                      if (bytes >= pebi) {
                          long exbi = (long) Math.pow(1024.0, 6.0);
                          if (bytes >= exbi) {
                              long zebi = (long) Math.pow(1024.0, 7.0);
                              if (bytes >= zebi) {
                                  long yobi = (long) Math.pow(1024.0, 8.0);
                                  if (bytes >= yobi) {
                                      return Numbers.doubleToString((double) bytes / yobi, precision)
                                          + (shortNames ? " YiB" : " yobibytes");
                                  }
                                  return Numbers.doubleToString((double) bytes / zebi, precision)
                                      + (shortNames ? " ZiB" : " zebibytes");
                              }
                              return Numbers.doubleToString((double) bytes / exbi, precision)
                                  + (shortNames ? " EiB" : " exbibytes");
                          }
                          return Numbers.doubleToString((double) bytes / pebi, precision)
                              + (shortNames ? " PiB" : " pebibytes");
                      }
                      return Numbers.doubleToString((double) bytes / tebi, precision)
                          + (shortNames ? " TiB" : " tebibytes");
                  }
                  return Numbers.doubleToString((double) bytes / gibi, precision)
                      + (shortNames ? " GiB" : " gibibytes");
              }
              return Numbers.doubleToString((double) bytes / mebi, precision)
                  + (shortNames ? " MiB" : " mebibytes");
          }
          // For example, 1536 bytes gives 1.5 with " KiB" at precision 1.
          return Numbers.doubleToString(bytes / 1024.0, precision)
              + (shortNames ? " KiB" : " kibibytes");
      }
      return bytes + (shortNames ? " B" : " bytes");
  }

  /**
   * Print a stack trace array of elements.
   * 
   * @param elements Stack trace elements to print, as in the following command:
   * 
   *          <pre>
   * StackTraceElement[] elements = e.getStackTrace();
   * </pre>
   */
  public static void printStackTrace(StackTraceElement[] elements) {
    for (int i = 0; i < elements.length; i++) {
      Message.print("Strings", "" + elements[i]);
    }
  }

  /**
   * Converts a byte array to a string by inserting characters based on the bytes,
   * truncating at the first zero character. This code simply casts the bytes to
   * chars so should only be used with ASCII characters. A sub-array is used.
   * 
   * @param bytes Array to convert.
   * @param offset Offset in the array to start converting.
   * @param len Maximum number of bytes to convert.
   */
  public static String byteToStringZero(byte[] bytes, int offset, int len) {
    int newLen = len;
    // First figure out the actual length from the first zero byte.
    for (int i = 0; i < len; i++) {
      // Unlike bytes0ToString, this stops at the first zero byte. For example, "AB", 0, "C" gives
      // "AB".
      if (bytes[offset + i] == 0) {
        newLen = i;
        break;
      }
    }
    char[] chars = new char[newLen];
    for (int i = 0; i < newLen; i++) {
      // Masking with 0xff maps bytes 0x80-0xFF to U+0080-U+00FF, the same as decoding ISO-8859-1.
      chars[i] = (char) (bytes[offset + i] & 0xff);
    }
    return new String(chars);
  }

  /**
   * Converts a byte array to a string by inserting characters based on the bytes.
   * This code simply casts the bytes to chars so should only be used with ASCII
   * characters. A sub-array is used.
   * 
   * @param bytes Array to convert.
   * @param offset Offset in the array to start converting.
   * @param len Number of bytes to convert.
   */
  public static String byteToString(byte[] bytes, int offset, int len) {
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) {
      chars[i] = (char) (bytes[offset + i] & 0xff);
    }
    return new String(chars);
  }

  /**
   * Converts a byte array to a string by inserting characters based on the bytes.
   * This code simply casts the bytes to chars so should only be used with ASCII
   * characters. The entire array is used.
   * 
   * @param bytes Array to convert.
   */
  public static String byteToString(byte[] bytes) {
    return byteToString(bytes, 0, bytes.length);
  }

  /**
   * Convert a character set name to a Java character set name (e.g., "latin1" ->
   * "ISO-8859-1"). A plain number is treated as a code page and returned with a
   * "Cp" prefix (e.g., "1252" -> "Cp1252").
   * 
   * @param charsetN Character set to check for validity.
   * @return A valid Java charset string.
   */
  public static String getCharsetJavaName(String charsetN) {
    if (charsetN == null) {
      return null;
    }
    if (charsetN.length() == 0) {
      return charsetN;
    }
    // All of these spellings map to the same "ISO-8859-1" name, so later comparisons see a single
    // spelling.
    if (charsetN.equalsIgnoreCase("latin1")) {
      charsetN = "ISO-8859-1";
    }
    if (charsetN.equalsIgnoreCase("ISO 88591")) {
      charsetN = "ISO-8859-1";
    }
    if (charsetN.equalsIgnoreCase("ISO 8859-1")) {
      // Ensure that ISO-8859-1 is used instead of the other alias.
      charsetN = "ISO-8859-1";
    }
    // Unqualified numbers that refer to code pages are specified with "Cp".
    if (Numbers.getInteger(charsetN, 0) > 0) {
      // Only a value that Numbers.getInteger reads as positive gets the prefix, so "1252" gives
      // "Cp1252". Other names pass through unchanged.
      charsetN = "Cp" + charsetN;
    }
    return charsetN;
  }

  /**
   * The system charset name and charset, determined from the system.charset
   * setting.
   */
  private static String __systemCharsetName = null;
  private static Charset __systemCharset = null;

  /**
   * Return the system charset. This is shared across code, to ensure that data are
   * read and written in consistent formats.
   * <p>
   * The system.charset setting is checked once. If it is not set or cannot be
   * loaded the system charset will be null.
   * 
   * @return the system charset, or null if no setting is found.
   */
  public static Charset getSystemCharset() {
    // The name is cached after the first call, even when it is empty or the charset fails to load.
    // So the setting is read only once, and a failed load keeps returning null.
    if (__systemCharsetName == null) {
      // Ask the settings for the upper level requested charset.
      __systemCharsetName = Strings.getCharsetJavaName(Settings
          .get("system.charset", "").trim());
      if (__systemCharsetName.length() != 0) {
        // Load it.
        Message.print("Strings", "Loading system charset '"
            + __systemCharsetName + "'");
        try {
          __systemCharset = Charset.forName(__systemCharsetName);
        } catch (RuntimeException e) {
          // Charset not found.
          Message.printError("Strings", e, "Failed to load system charset '"
              + __systemCharsetName + "'");
        }
      }
    }
    return __systemCharset;
  }
  
  /**
   * List of hex digits for conversion to hex string.
   */
  private static final  char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  /**
   * Return a hex string representation of the byte array.
   * @param byte_array array to convert to hex string
   * @param separate_parts include separator '.' between bytes
   * @return hex string in form: 5C.6F.FE.A4.B5
   */
  public static String toHexString( byte[] byte_array, boolean separate_parts ) {
      int len = byte_array.length;
      // With separators, n bytes need 3n - 1 characters. Without them they need 2n.
      StringBuilder hex = new StringBuilder(len * 3); // This is the number of characters produced.
      for (int i =0; i < len; i++) {
          byte b = byte_array[i];
          if ((i > 0) && separate_parts) {
              hex.append('.');
          }
          // Masking after the shift drops the sign extension of negative bytes. For example, byte
          // -1 becomes "FF", and {0x5C, 0x6F} with separators gives "5C.6F".
          hex.append(hexDigits[(b >> 4) & 0x0f]);
          hex.append(hexDigits[b & 0x0f]);
      }
      return hex.toString();
  }
  
  /**
   * Return a hex string representation of the char array.
   * @param char_array array to convert to hex string
   * @param separate_parts include separator '.' between characters
   * @return hex string in form: 005F.006F.00FE
   */
  public static String toHexString( char[] char_array, boolean separate_parts ) {
      int len = char_array.length;
      StringBuilder hex = new StringBuilder(len * 5); // This is the number of characters produced.
      for (int i =0; i < len; i++) {
          char c = char_array[i];
          if ((i > 0) && separate_parts) {
              hex.append('.');
          }
          hex.append(hexDigits[(c >> 12) & 0x0f]);
          hex.append(hexDigits[(c >> 8) & 0x0f]);
          hex.append(hexDigits[(c >> 4) & 0x0f]);
          hex.append(hexDigits[c & 0x0f]);
      }
      return hex.toString();
  }

  /**
   * Indicate whether two strings are equal, treating two null strings as equal.
   * This is a convenience method.
   * 
   * @param s1
   *          First string to compare.
   * @param s2
   *          Second string to compare.
   */
  public static boolean areEqual(String s1, String s2) {
    if (s1 == null) {
      if (s2 == null) {
        return true;
      }
    } else {
      return s1.equals(s2);
    }
    // Reached only when s1 is null and s2 is not.
    return false;
  }

  /**
   * Unquote a double-quoted string, removing backslash escapes.
   * 
   * @param s1
   *          String to unquote.
   */
  public static String unquote(String s1) {
    // The length test keeps a lone "\"" from being treated as both opening and closing quote. Only
    // \\, \' and \" are unescaped, and other backslashes are copied as they are.
    if (s1.startsWith("\"") && s1.endsWith("\"") && s1.length() >= 2) {
      String s1a = s1.substring(1, s1.length() - 1);
      String s1b = "";
      char c1, c2;
      for (int i = 0; i < s1a.length(); i++) {
        c1 = s1a.charAt(i);
        c2 = (i + 1 < s1a.length()) ? s1a.charAt(i + 1) : '\0';
        if (c1 == '\\' && c2 == '\\') {
          ++i;
          s1b += c2;
        } else if (c1 == '\\' && c2 == '\'') {
          ++i;
          s1b += c2;
        } else if (c1 == '\\' && c2 == '"') {
          ++i;
          s1b += c2;
        } else {
          s1b += c1;
        }
      }
      return s1b;
    } else {
      return s1;
    }
  }

  /**
   * Quote a string with double quotes, escaping backslashes and quotes.
   * 
   * @param s1
   *          String to quote.
   */
  public static String quote(String s1) {
    String s2 = "";
    char c;
    for (int i = 0; i < s1.length(); i++) {
      c = s1.charAt(i);
      if (c == '\\') {
        s2 += "\\\\";
      } else if (c == '"') {
        s2 += "\\\"";
      } else if (c == '\'') {
        // Single quotes are escaped too, so unquote turns them back.
        s2 += "\\'";
      } else {
        s2 += c;
      }
    }
    return "\"" + s2 + "\"";
  }

  /**
   * Convert a string to have the first character uppercase.
   * 
   * @param s String to convert.
   */
  public static String ucfirst(String s) {
    if (s == null) {
      return s;
    }
    if (s.length() == 0) {
      return s;
    }
    // Only the first character changes. Strings starting with a digit or symbol are returned
    // unchanged.
    if (Character.isAlphabetic(s.charAt(0))) {
      return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    } else {
      return s;
    }
  }
  
  /**
   * Repeat a string n times and return the result.
   * @param s string to repeat
   * @param n number of times to repeat
   * @return repeated string
   */
  public static String repeat(String s, int n) {
    if (n <= 0) {
      return "";
    } else if (n == 1) {
      // n == 1 returns the same instance.
      return s;
    }
    StringBuilder buffer = new StringBuilder();
    for (int i = 0; i < n; i++) {
        buffer.append(s);
    }
    return buffer.toString();
  }

  /**
   * List all available charsets and aliases. This functionality is useful in
   * diagnosing system character set problems.
   */
  public static void listAllCharsets() {
    Message.print("Strings", "Listing all charsets:");
    Set<String> availableCharsetNames = Charset.availableCharsets().keySet();
    for (String charsetName : availableCharsetNames) {
      Message.print("Strings",
          "Charset '" + charsetName
              + " ("
              + join(Charset.forName(charsetName).aliases().toArray(new String[0]), ",")
              + ")");
    }
  }

  /**
   * Compare two strings.
   * 
   * @param s1 String 1 for comparison.
   * @param s2 String 2 for comparison.
   * @return 0 if strings are the same, < 0 if s1 < s2, > 0 if s1 > s2
   */
  public static int compareTo(String s1, String s2) {
    return s1.compareTo(s2);
  }

  /**
   * Compare two strings, ignoring case.
   * 
   * @param s1 String 1 for comparison.
   * @param s2 String 2 for comparison.
   * @return 0 if strings are the same, < 0 if s1 < s2, > 0 if s1 > s2
   */
  public static int compareToIgnoreCase(String s1, String s2) {
    return s1.compareToIgnoreCase(s2);
  }

  /**
   * Get the character at a position in a string as a numeric value for the
   * character.
   * 
   * @param s String to get character from.
   * @param pos Position to check for a character in the string (0+).
   */
  public static int charCodeAt(String s, int pos) {
    return s.charAt(pos);
  }

  /**
   * Get the character at a position in a string as a string value for the
   * character.
   * 
   * @param s String to get character from.
   * @param pos Position to check for a character in the string (0+).
   */
  public static String charStringAt(String s, int pos) {
    return Character.toString(s.charAt(pos));
  }

  /**
   * Convert the character code to a string.
   * 
   * @param i Integer value representing a character.
   */
  public static String charCodeToString(int i) {
    return "" + ((char) i);
  }

  /**
   * Convenience function to compare two strings for equality, ignoring case,
   * allowing null parameters. Two null values are equal; a null and a non-null
   * value are not.
   * 
   * @param s1 String 1 for comparison.
   * @param s2 String 2 for comparison.
   * 
   * @return true if the strings are equal ignoring case, false otherwise.
   */
  public static boolean equalsIgnoreCase(String s1, String s2) {
    if (s1 == null && s2 != null) {
      return false;
    } else if (s1 != null && s2 == null) {
      return false;
    } else if (s1 == null && s2 == null) {
      return true;
    } else {
      return s1.equalsIgnoreCase(s2);
    }
  }

  /**
   * Convenience function to compare two strings for equality, allowing null
   * parameters. Two null values are equal; a null and a non-null value are not.
   * 
   * @param s1 String 1 for comparison.
   * @param s2 String 2 for comparison.
   * 
   * @return true if the strings are equal, false otherwise.
   */
  public static boolean equals(String s1, String s2) {
    if (s1 == null && s2 != null) {
      return false;
    } else if (s1 != null && s2 == null) {
      return false;
    } else if (s1 == null && s2 == null) {
      return true;
    } else {
      return s1.equals(s2);
    }
  }

  /**
   * Create a string from a character array.
   * 
   * @param chars Characters to copy.
   * @param start Starting offset in character array to copy.
   * @param length Number of characters to copy.
   * @return String representing characters.
   */
  public static String createStringFromChars(char[] chars, int start,
      int length) {
    return new String(chars, start, length);
  }

  /**
   * Returns a tooltip text in HTML with the given maximum line length and splits
   * the given text if necessary using spaces.
   * 
   * @param text the text to explain in the tooltip
   * @param maxLineLength the maximum allowed line length in the tooltip
   * @return the tooltip text with HTML markup
   */
  public static String getTooltipInHTMLWithMaxLineLength(String text,
      int maxLineLength) {
    if (text != null) {
      List<String> lines = splitStringWithLinebreaksIntoLinesOfMaxLength(text,
          "\n", maxLineLength, "-");
      boolean isFirst = true;
      StringBuilder buffer = new StringBuilder();
      buffer.append("<html><p>");
      for (String line : lines) {
        if (isFirst) {
          isFirst = false;
        } else {
          buffer.append("<br>");
        }
        buffer.append(line);
      }
      buffer.append("</p></html>");
      return buffer.toString();
    } else {
      return "";
    }
  }

  /**
   * Splits the given text into lines of at most "maxLineLength" characters.
   * Words, or combinations of words are kept together as long as the result still
   * fits into the desired maxLineLength. If no words fit in the line a word can be
   * shortened using the "wordShortenedWithMarker" and the remaining letters are
   * put into the next line. E.g. wordShortenedWithMarker could be "-" making the
   * partial word readable, but a user can still guess its entirety.
   * 
   * @param text the text to split into lines
   * @param maxLineLength the maximum allowed line length in the tooltip, can be
   *          less for the wordShortenedWithMarker
   * @param wordShortenedWithMarker is a marker used to show that a word was
   *          shortened and then continued in the next line
   * @return list of lines with at most "maxLineLength" characters
   */
  private static List<String> wrapLines(String text, int maxLineLength,
      String wordShortenedWithMarker) {
    if (text != null) {
      List<String> lines = new ArrayList<>();
      // Cleanup marker if any
      if (wordShortenedWithMarker == null) {
        wordShortenedWithMarker = "";
      }
      String tmpText = text;
      // The loop stops only when the rest fits. Each pass has to consume characters, so
      // maxLineLength must be larger than the marker length.
      while (tmpText.length() > maxLineLength) {
        int newLength = Math.min(maxLineLength, tmpText.length());
        String tmp = tmpText.substring(0, newLength);
        String tmp2;
        // The line breaks at the last space within the first maxLineLength characters. A space at
        // position 0 gives an empty line, and the trim below then drops that space.
        int lastIndexOf = tmp.lastIndexOf(" ");
        if (lastIndexOf != -1) {
          // Can give complete word
          newLength = lastIndexOf;
          tmp2 = tmpText.substring(0, newLength);
        } else {
          // Can not give complete word, have to shorten it
          // to fulfill "maxLineLength" constraint.
          if ((newLength + wordShortenedWithMarker.length()) > maxLineLength) {
            // Here newLength is always maxLineLength, so the word is shortened to leave room for
            // the marker. For example, "abcdefgh" with maxLineLength 5 and marker "-" gives
            // "abcd-" and then "efgh".
            newLength = newLength - wordShortenedWithMarker.length();
          }
          tmp2 = tmpText.substring(0, newLength) + wordShortenedWithMarker;
        }
        lines.add(tmp2);
        // Trimming removes the space the line was broken at, so the next line does not start with
        // it.
        tmpText = tmpText.substring(newLength).trim();
      }
      lines.add(tmpText);
      return lines;
    } else {
      return null;
    }
  }

  /**
   * Splits the given text into lines of maximum length.
   * 
   * First split lines according to the linebreak string, then to have at most
   * maxLineLength.
   * 
   * @param text the text to split, can have linebreak characters within it.
   * @param linebreakRegex the literal linebreak string to split lines up
   * @param maxLineLength the maximum allowed length of a line
   * @param wordShortenedWithMarker is a marker used to show that a word was
   *          shortened and then continued in the next line
   * @return a list of lines that are not longer than the maximum line length
   */
  public static List<String> splitStringWithLinebreaksIntoLinesOfMaxLength(
      String text, String linebreakRegex, int maxLineLength,
      String wordShortenedWithMarker) {
    if (text != null) {
      // The break string is quoted, so it is matched literally even though the parameter is named
      // as a regex. String.split drops trailing empty strings, so "a\n\n" gives only "a".
      String[] textLines = text.split(Pattern.quote(linebreakRegex));
      List<String> lines = new ArrayList<>();
      for (String textLine : textLines) {
        lines.addAll(wrapLines(textLine, maxLineLength, wordShortenedWithMarker));
      }
      return lines;
    } else {
      return null;
    }
  }

  /**
   * Replace all characters that have special meaning in REST over HTTP like "&",
   * etc. using URL encoding with '%'.
   * 
   * @param value to encode
   * @return encoded value
   */
  public static String encodeURIComponent(String value) {
    try {
      value = URLEncoder.encode(value, "UTF-8");
      // Do not encode:
      // alpha values a-z, A-Z,
      // ' - _ . ! ~ * ' ( )
      // -> need to be decoded again
      value = value.replaceAll("\\+", "%20");
      // URLEncoder does HTML form encoding. It writes spaces as "+" and percent-encodes ! ' ( ) ~,
      // so these are put back to match URI component encoding. A "+" in the input was already
      // encoded as %2B, so every "+" left here came from a space. For example, "a b!" becomes
      // "a+b%21" and then "a%20b!".
      value = value.replaceAll("\\%21", "!");
      value = value.replaceAll("\\%27", "'");
      value = value.replaceAll("\\%28", "(");
      value = value.replaceAll("\\%29", ")");
      value = value.replaceAll("\\%7E", "~");
    } catch (UnsupportedEncodingException e) {
      // Take original value
    }
    return value;
  }

  /**
   * Decode a URL encoded value using UTF-8.
   * 
   * @param value to decode
   * @return decoded value
   */
  public static String decodeURIComponent(String value) {
    try {
      value = value.replace("+", "%2B");
      // URLDecoder also turns "+" into a space, as in form decoding.
      value = URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Take original value
    }
    return value;
  }

  /**
   * Convert a string to an array of bytes.
   * 
   * @param s String to convert.
   * @param encoding Encoding to use.
   */
  public static byte[] stringToBytes(String s, String encoding) {
    try {
      return s.getBytes(encoding);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Strings : Unsupported encoding '" + encoding
          + "' for '" + s + "'");
    }
  }

  /**
   * Converts bytes to a string, using the given charset. ASCII, UTF-8, or
   * ISO-8859-1 work in most cases.
   * 
   * @param bytes Bytes to convert.
   * @param offset Offset to start converting from.
   * @param length Number of bytes to convert.
   * @param encoding Charset to use for conversion.
   * @return String read from bytes.
   */
  public static String bytesToString(byte[] bytes, int offset, int length,
      String encoding) {
    try {
      return new String(bytes, offset, length, encoding);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Strings : Unsupported encoding '" + encoding + "'");
    }
  }

  /**
   * Converts bytes to a string, ignoring trailing zero values, then using the
   * given charset. This method is useful if reading strings from fixed-length
   * fields. ASCII, UTF-8, or ISO-8859-1 work in most cases.
   * 
   * @param bytes Bytes to convert.
   * @param offset Offset to start converting from.
   * @param length Number of bytes to convert.
   * @param encoding Charset to use for conversion.
   * @return String read from bytes.
   */
  public static String bytes0ToString(byte[] bytes, int offset, int length,
      String encoding) {
    // Only trailing zero bytes are dropped. Zeros inside the field are kept, and a field that is
    // all zeros gives "".
    for (; length > 0 && bytes[offset + length - 1] == 0; length--) {
      ;
    }
    try {
      return new String(bytes, offset, length, encoding);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Strings : Unsupported encoding '" + encoding + "'");
    }
  }

  /**
   * Return the length of the string.
   * 
   * @param s String to get length.
   * @return int number of characters.
   */
  public static int length(String s) {
    return s.length();
  }

  /**
   * Return the length of the string.
   * 
   * @param s String to get length.
   * @return int number of characters.
   */
  public static int getLength(String s) {
    return s.length();
  }

  /**
   * Check whether a string starts with another string.
   * 
   * @param s String to check.
   * @param checkS String to check in 's'.
   * @return true if 's' starts with 'checkS'.
   */
  public static boolean startsWith(String s, String checkS) {
    return s.startsWith(checkS);
  }

  /**
   * Check whether a string ends with another string.
   * 
   * @param s String to check.
   * @param checkS String to check in 's'.
   * @return true if 's' ends with 'checkS'.
   */
  public static boolean endsWith(String s, String checkS) {
    return s.endsWith(checkS);
  }

  /**
   * Check whether a string contains another string.
   * 
   * @param s String to check.
   * @param checkS String to check in 's'.
   * @return true if 's' contains 'checkS'.
   */
  public static boolean contains(String s, String checkS) {
    return s.contains(checkS);
  }

  /**
   * Check whether a string contains another string, ignoring case.
   * 
   * @param s String to check.
   * @param checkS String to check in 's'.
   * @return true if 's' contains 'checkS'.
   */
  public static boolean containsIgnoreCase(String s, String checkS) {
    return s.toLowerCase().contains(checkS.toLowerCase());
  }

  /**
   * Return the index of the first occurrence of a string in another string.
   * 
   * @param s String to check.
   * @param checkS String to check in 's'.
   * @return index in 's' where 'checkS' starts, or -1 if not found.
   */
  public static int indexOf(String s, String checkS) {
    return s.indexOf(checkS);
  }

  /**
   * Return the index of the last occurrence of a string S in another string.
   * 
   * @param s String to check.
   * @param srchS String to check in 's'.
   * @return index in 's' where 'srchS' starts, or -1 if not found.
   */
  public static int lastIndexOf(String s, String srchS) {
    return s.lastIndexOf(srchS);
  }

  /**
   * Return the index of the first occurrence of a string in another string.
   * 
   * @param s String to check.
   * @param checkS String to check in 's'.
   * @param pos Position to start the search, 0+.
   * @return index in 's' where 'checkS' starts, or -1 if not found.
   */
  public static int indexOfFrom(String s, String checkS, int pos) {
    return s.indexOf(checkS, pos);
  }

  /**
   * Get a substring of a string.
   * @param s String to get substring of.
   * @param startPos First position in the string to get.
   * @param endPos Position after the last character to get.
   * @return Substring of a string.
   */
  public static String substring(String s, int startPos, int endPos) {
    return s.substring(startPos, endPos);
  }

  /**
   * Get a substring of a string, starting at the indicated position.
   * @param s String to get substring of.
   * @param startPos First position in the string to get.
   * @return Substring of a string.
   */
  public static String substringFrom(String s, int startPos) {
    return s.substring(startPos);
  }

  /**
   * Convert the string to uppercase.
   * 
   * @param s String to convert to uppercase.
   * @return Uppercase string.
   */
  public static String toUpperCase(String s) {
    return s.toUpperCase();
  }

  /**
   * Convert the string to lowercase.
   * 
   * @param s String to convert to lowercase.
   * @return Lowercase string.
   */
  public static String toLowerCase(String s) {
    return s.toLowerCase();
  }

  /**
   * Create a string object from any other object.
   * 
   * @param o Object to convert to string.
   * @return String representation, or null if the object is null.
   */
  public static String toString(Object o) {
    if (o == null) {
      return null;
    }
    return o.toString();
  }

  /**
   * Create a string object from an integer.
   * 
   * @param integer Integer to convert to string.
   * @return String representation.
   */
  public static String toStringInt(int integer) {
    return "" + integer;
  }

  /**
   * Create a string object from a double.
   * 
   * @param d Double to convert to string.
   * @return String representation.
   */
  public static String toStringDouble(double d) {
    return "" + d;
  }

  /**
   * Get the class name for an object.
   * 
   * @param o Object to get class name of.
   * @return Class name of object, or "null" if the object is null.
   */
  public static String getClassName(Object o) {
    if (o == null) {
      return "null";
    }
    return o.getClass().getName();
  }

  /**
   * Replace all occurrences of a literal string with another string.
   * 
   * @param fullString string to be replaced.
   * @param fromS string to match in fullString.
   * @param toS replacement string.
   */
  public static String replace(String fullString, String fromS, String toS) {
    return fullString.replace(fromS, toS);
  }

  /**
   * Replace all substrings matching a regular expression with another string.
   * 
   * @param fullString string in which text should be replaced.
   * @param originalString string to find, matches regular expression.
   * @param replacementString string to replace original string, can also contain
   *          back-reference strings like "$3", "$4", etc. Note that "$0" will
   *          replace with the original String.
   */
  public static String replaceAll(String fullString, String originalString,
      String replacementString) {
    return fullString.replaceAll(originalString, replacementString);
  }

  /**
   * Split a string into N parts using the specified delimiter, the last part
   * containing the rest of the string.
   * 
   * @param s String to split.
   * @param delim Delimeter to use, must be one character.
   * @param max Number of items to split into.
   * @return Array of string with split elements.
   */
  public static String[] splitN(String s, String delim, int max) {
    String[] parts = new String[max];
    int startPos = 0;
    int pos = 0;
    for (int i = 0; i < max; i++) {
      if (i == (max - 1)) {
        pos = s.length();
      } else {
        // The delimiter is taken as one character, since the next part starts at pos + 1. s must
        // contain at least max - 1 delimiters. The last part keeps the rest, so "a,b,c,d" with max
        // 3 gives "a", "b", "c,d".
        pos = s.indexOf(delim, startPos);
      }
      parts[i] = s.substring(startPos, pos);
      startPos = pos + 1;
    }
    return parts;
  }

  /**
   * Normalize the URL. This implementation returns the URL unchanged and ignores
   * the parameters.
   * 
   * @param url URL to substitute
   * @param params to substitute dynamic URL
   * @return normalized url
   */
  public static String normalizeUrl(String url, Map<String, Object> params) {
    return url;
  }

  /**
   * Check if the input text is not null or trimmed empty.
   * 
   * @param text string to test
   * @return true if the text is not null or empty, false otherwise
   */
  public static boolean hasText(String text) {
    if (text == null) {
      return false;
    }
    // A string of only whitespace counts as having no text.
    if (getLength(trim(text)) == 0) {
      return false;
    }
    return true;
  }

  /**
   * Private constructor, the class only has static methods.
   */
  private Strings() {
  }

}
