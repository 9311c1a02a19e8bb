/*
 * Checks the static parsing and formatting helpers of Numbers, Dates and Strings with JUnit
 * assertions. Each test calls the helpers directly on literal input and compares the result. The
 * tests share no state and can run in any order. Text that cannot be parsed is expected to give
 * back the supplied default, or null, rather than throw.
 */
package com.torvibex.tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * Number, date and string parsing and formatting.
 */
class TextNumberDateTest {

    @Test
    void parsesNumbersWithDefaults() {
        assertEquals(12, Numbers.getInteger("12", 0));
        // 'twelve' is not numeric text, so the default 5 is returned.
        assertEquals(5, Numbers.getInteger("twelve", 5));
        assertEquals(-2.5, Numbers.getDouble("-2.5", 0.0), 1e-12);
        assertEquals(1.0, Numbers.getDouble(null, 1.0), 1e-12);
        assertTrue(Numbers.getBoolean("true", false));
        assertFalse(Numbers.getBoolean("maybe", false));
        assertTrue(Numbers.isNumber("123"));
        assertFalse(Numbers.isNumber("12a"));
        assertEquals("3.14", Numbers.doubleToString(3.14159, 2));
        // Encoding then decoding must give back equal bytes, including 250, which is negative as a
        // Java byte.
        assertArrayEquals(new byte[] { 1, 2, (byte) 250 }, Numbers.decodeBase64(Numbers.encodeBase64(new byte[] { 1, 2, (byte) 250 })));
    }

    @Test
    void parsesDatesInEitherOrder() {
        Calendar calendar = new GregorianCalendar();
        // Four layouts name the same day: day-first with dots, year-first with slashes, packed
        // digits, and day with an English month abbreviation.
        for (String text : new String[] { "25.06.1999", "1999/06/25", "19990625", "25 jun 1999" }) {
            Date date = Dates.parseDate(text, null);
            // The one calendar is reused for every text; setTime resets its fields each time.
            calendar.setTime(date);
            assertEquals(1999, calendar.get(Calendar.YEAR), text);
            // Calendar months are zero-based, so JUNE is 5, not 6.
            assertEquals(Calendar.JUNE, calendar.get(Calendar.MONTH), text);
            assertEquals(25, calendar.get(Calendar.DAY_OF_MONTH), text);
        }
        assertNull(Dates.parseDate("not a date", null));
        // The packed form keeps month 2 as 2, unlike Calendar's zero-based months.
        assertArrayEquals(new int[] { 2024, 2, 9 }, Dates.fromYYYYMMDD(Dates.toYYYYMMDD(2024, 2, 9)));
        // 2000 is divisible by 400, so it is a leap year; 1900 is divisible by 100 but not by 400,
        // so it is not.
        assertTrue(Dates.isLeapYear(2000));
        assertFalse(Dates.isLeapYear(1900));
        // 2024 is a leap year, so February has 29 days.
        assertEquals(29, Dates.daysOfMonth(2024, 2));
    }

    @Test
    void parsesDatesAtMidnightAndGpsWeekTimeFromSunday() {
        Calendar calendar = new GregorianCalendar();
        // Text with only a date must give midnight, with every time field zero.
        calendar.setTime(Dates.parseDate("25.06.1999", null));
        assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, calendar.get(Calendar.MINUTE));
        assertEquals(0, calendar.get(Calendar.SECOND));
        assertEquals(0, calendar.get(Calendar.MILLISECOND));
        /* One hour into the GPS week is still Sunday. */
        assertEquals("d0 (GMT)", Dates.formatGPSTimeStamp("3600", null));
    }

    @Test
    void padsSplitsJoinsAndQuotesStrings() {
        assertEquals("007", Strings.lpad("7", 3, '0'));
        assertEquals("ab  ", Strings.rpad("ab", 4, ' '));
        // Each character of the second argument is a separator, so both ';' and ',' split.
        assertArrayEquals(new String[] { "a", "b", "c" }, Strings.split("a;b,c", ";,"));
        assertEquals("a|b", Strings.join(new String[] { "a", "b" }, "|"));
        assertEquals("text", Strings.unquote("\"text\""));
        // A single quote is doubled, which is how SQL escapes it inside a string literal.
        assertEquals("O''Brien", Strings.getSQLString("O'Brien"));
        // The space becomes %20 and the slash %2F.
        assertEquals("a%20b%2Fc", Strings.encodeURIComponent("a b/c"));
        assertEquals("a b/c", Strings.decodeURIComponent("a%20b%2Fc"));
    }

    @Test
    void unquotesShortStringsAndKeepsPlusSigns() {
        assertEquals("a", Strings.unquote("\"a\""));
        // The Java literal is a quote, two backslashes, x and a quote; unquoting drops the quotes
        // and turns the backslash pair into one.
        assertEquals("\\x", Strings.unquote("\"\\\\x\""));
        // A plus sign is not read as an encoded space.
        assertEquals("a+b", Strings.decodeURIComponent("a+b"));
    }
}
