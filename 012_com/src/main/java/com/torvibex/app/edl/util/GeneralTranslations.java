/*
 * Translates month numbers, day numbers and 'day'/'night' markers into display text through
 * Settings.getLanguage, each with a Dutch fallback text. Values outside the handled range come
 * back as their own digits, or as "?" for the day/night text. Month numbering starts at 0, and day
 * numbering starts at 1 with Sunday first, which matches the MONTH and DAY_OF_WEEK fields of
 * java.util.Calendar.
 */
package com.torvibex.app.edl.util;

import com.torvibex.tool.setting.Settings;

public final class GeneralTranslations
{

  // ------------------------------------------------------------------------
  // methods
  // ------------------------------------------------------------------------

  public static String getMonthName(int month)
  {
    // Month index is zero-based: 0 gives January and 11 gives December.
    switch (month)
    {
      case 0 :
        return Settings.getLanguage("month.january", "januari");
      case 1 :
        return Settings.getLanguage("month.february", "februari");
      case 2 :
        return Settings.getLanguage("month.march", "maart");
      case 3 :
        return Settings.getLanguage("month.april", "april");
      case 4 :
        return Settings.getLanguage("month.may", "mei");
      case 5 :
        return Settings.getLanguage("month.june", "juni");
      case 6 :
        return Settings.getLanguage("month.july", "juli");
      case 7 :
        return Settings.getLanguage("month.august", "augustus");
      case 8 :
        return Settings.getLanguage("month.september", "september");
      case 9 :
        return Settings.getLanguage("month.october", "oktober");
      case 10 :
        return Settings.getLanguage("month.november", "november");
      case 11 :
        return Settings.getLanguage("month.december", "december");
    }

    // An out-of-range month such as 12 or -1 is returned as its digits, so callers never get null.
    return "" + month;
  }

  public static String getDayName(int day)
  {
      // Day index is one-based and starts on Sunday: 1 gives Sunday and 7 gives Saturday, while 0
      // falls through to "0".
      switch (day)
      {
          case 1:
              return Settings.getLanguage("day.sunday","zondag");
          case 2:
              return Settings.getLanguage("day.monday","maandag");
          case 3:
              return Settings.getLanguage("day.tuesday","dinsdag");
          case 4:
              return Settings.getLanguage("day.wednesday","woensdag");
          case 5:
              return Settings.getLanguage("day.thursday","donderdag");
          case 6:
              return Settings.getLanguage("day.friday","vrijdag");
          case 7:
              return Settings.getLanguage("day.saturday","zaterdag");
      }

      return ""+day;
  }

  /**
   * Translated the name of a daylight representation ('day' or 'night').
   */
  public static String getDayNight(String value)
  {
    // Matching ignores case, so "DAY" and "Night" are accepted; a null value throws
    // NullPointerException here.
    if (value.equalsIgnoreCase("day"))
    {
      return Settings.getLanguage("daynight.day", "dag");
    }
    else if (value.equalsIgnoreCase("night"))
    {
      return Settings.getLanguage("daynight.night", "nacht");
    }
    return "?";
  }

  /**
   * Prevents this class from being initiated
   */
  private GeneralTranslations()
  {
  }
}

// ------------------------------------------------------------------------
// END OF FILE
// ------------------------------------------------------------------------
