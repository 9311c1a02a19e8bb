package com.torvibex.tool;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.timezone.TimeZoneDb;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Utilities to manipulate dates.
 */
public final class Dates {

	/**
	 * Determine if a year is a leap year.
	 * 
	 * @param year
	 *            year in ISO 8601 format
	 * @return true if the specified year is a leap year
	 */
	public static boolean isLeapYear ( int year ) {
		// The 400 test must come before the 100 test, otherwise 2000 would be taken as a common
		// year; with this order 1900 is common and 2000 is leap.
		if ( (year % 400) == 0 )
			return true;
		if ( (year % 100) == 0 )
			return false;
		if ( (year % 4) == 0 )
			return true;
		return false;
	}

	/**
	 * Return a number of days of the specified year. Returns 365 for a regular
	 * year or 366 for a leap year.
	 * 
	 * @param year
	 *            year in ISO 8601 format
	 * @return number days of year
	 */
	public static int daysOfYear ( int year ) {
		if ( isLeapYear(year) )
			return 366;
		else
			return 365;
	}

	/**
	 * Return a number of days of the specified year and month in ISO 8601
	 * format (e.g. for February, the days are 29 for a leap year).
	 * 
	 * @param year
	 *            year in ISO 8601 format
	 * @param month
	 *            month in the range 1..12
	 * @return number days of month
	 */
	public static int daysOfMonth ( int year, int month ) {
		switch ( month ) {
		case 1: return 31;
		case 2:
			if ( isLeapYear(year) )
				return 29;
			else
				return 28;
		case 3: return 31;
		case 4: return 30;
		case 5: return 31;
		case 6: return 30;
		case 7: return 31;
		case 8: return 31;
		case 9: return 30;
		case 10: return 31;
		case 11: return 30;
		case 12: return 31;
		default:
			// Any value outside 1..12 ends here; getDayIndex checks the month first so that
			// callers get an IllegalArgumentException instead.
			throw new RuntimeException( "Dates : Incorrect month " + month
					+ ", should be in 1..12" );
		}
	}

	/**
	 * Get day index (0,1,...) between the start year and the requested year,
	 * month, day. (e.g., the first day of the start year returns zero).
	 * 
	 * @param year
	 *            year in ISO 8601 format
	 * @param month
	 *            month in the range 1..12
	 * @param day
	 *            day in the range 1..max days of month
	 * @param startYear
	 *            starting year in a calculation range (>= 0), for example the
	 *            epoch 1970 (used as absolute time epoch in java and Unix)
	 * @return day index (days) since start year
	 */
	public static int getDayIndex ( int year, int month, int day, int startYear ) {
		if ( year < startYear ) {
			throw new IllegalArgumentException( "Dates : Year " + year
					+ " should not be before start year " + startYear );
		}
		if ( (month <= 0) || (month > 12) ) {
			throw new IllegalArgumentException( "Dates : Incorrect month "
					+ month + ", should be in 1..12" );
		}
		// The day limit depends on the year, so February 29 is accepted only in leap years.
		int daysOfMonth = daysOfMonth( year, month );
		if ( (day <= 0) || (day > daysOfMonth) ) {
			throw new IllegalArgumentException( "Dates : Incorrect day " + day
					+ ", should be in 1.." + daysOfMonth );
		}
		int days = 0;
		// Days of month...
		days += (day - 1);
		// The month is decremented before adding, so only the months before the requested one are
		// counted.
		while ( month > 1 ) {
			--month;
			days += daysOfMonth( year, month );
		}
		// The start year is counted and the requested year is not; 1971-01-01 with start year 1970
		// gives 365.
		while ( year > startYear ) {
			--year;
			days += daysOfYear( year );
		}
		return days;
	}

	/**
	 * Get the array with year, month, day from the day index.
	 * 
	 * @param day
	 *            day index since the start year (e.g., 1st January of the start
	 *            year day index is zero)
	 * @param startYear
	 *            starting year in a calculation range (>= 0), for example the
	 *            epoch 1970 in java and Unix
	 * @return array with [year,month,day]
	 */
	public static int[] getDateFromDayIndex ( int day, int startYear ) {
		int day2 = day;
		int year = startYear;
		int month = 1;
		// Loop and remove the days of the year...
		while ( true ) {
			int daysOfYear = daysOfYear( year );
			// An index equal to the year length moves to the next year; index 365 from 1970 gives
			// 1971-01-01.
			if ( daysOfYear <= day2 ) {
				day2 -= daysOfYear;
			} else {
				break;
			}
			++year;
		}
		// Now take days month...
		while ( true ) {
			int daysOfMonth = daysOfMonth( year, month );
			if ( daysOfMonth <= day2 ) {
				day2 -= daysOfMonth;
			} else {
				break;
			}
			++month;
		}
		// Now the day...
		return new int[] { year, month, day2 + 1 };
	}

	/**
	 * Get the date from a string pattern YYYYMMDD (3 numbers).
	 * 
	 * @param yyyyMMdd
	 *            date pattern as in ISO 8601
	 * @return array with (year,month,day) values
	 */
	public static int[] fromYYYYMMDD ( String yyyyMMdd ) {
		// Needs at least 8 characters, else substring throws; characters after the eighth are
		// ignored.
		int year = Integer.parseInt( yyyyMMdd.substring( 0, 4 ) );
		int month = Integer.parseInt( yyyyMMdd.substring( 4, 6 ) );
		int day = Integer.parseInt( yyyyMMdd.substring( 6, 8 ) );
		return new int[] { year, month, day };
	}

	/**
	 * Get the pattern YYYYMMDD (3 numbers string).
	 * 
	 * @param year
	 * 				year in ISO 8601
	 * @param month
	 * 				month in the range 1..12
	 * @param day
	 * 				day in the range 1..max days of month
	 * @return the YYYYMMDD string
	 */
	public static String toYYYYMMDD ( int year, int month, int day ) {
		// The year is not padded, so only 4-digit years give 8 characters that fromYYYYMMDD can
		// read back.
		String s = "" + year;
		s += ((month < 10) ? "0" + month : "" + month);
		s += ((day < 10) ? "0" + day : "" + day);
		return s;
	}

	/**
	 * <p>
	 * Get the current day as an array of 3 int values year, month, day.
	 * </p>
	 * <p>
	 * The returned month is in the range 1-12 (contrary to the
	 * {@link GregorianCalendar} function where it is 0-11)
	 * </p>
	 * 
	 * @return year, month, day 3 values
	 */
	public static int[] getCurrentDay() {
		GregorianCalendar cal;
		int year = (cal = new GregorianCalendar()).get( GregorianCalendar.YEAR );
		int month = 1 + cal.get( GregorianCalendar.MONTH );
		int day = cal.get( GregorianCalendar.DAY_OF_MONTH );
		return new int[] { year, month, day };
	}

	/**
	 * Parse the month. Understands month as number first, then it checks the
	 * first 3 characters of the month name.
	 * 
	 * @param s
	 *            string to parse
	 * @return NOTE in any case, the range of result is 1..12 for valid values,
	 *         0 for invalid values.
	 */
	private static int parseMonth ( String s ) {
		int ret;

		// First numeric...
		if ( (ret = Numbers.getInteger( s, 0 )) != 0 ) {
			return ret;
		}

		// Then the first 3 letters...
		s = s.toLowerCase();

		/* January */
		if ( s.startsWith( "jan" ) )
			return 1;
		/* February */
		else if ( s.startsWith( "feb" ) )
			return 2;
		/* March */
		else if ( s.startsWith( "mar" ) )
			return 3;
		/* April */
		else if ( s.startsWith( "apr" ) )
			return 4;
		/* May : English (may), Dutch (mei) */
		else if ( s.startsWith( "mei" ) || s.startsWith( "may" ) )
			return 5;
		/* June */
		else if ( s.startsWith( "jun" ) )
			return 6;
		/* July */
		else if ( s.startsWith( "jul" ) )
			return 7;
		/* August */
		else if ( s.startsWith( "aug" ) )
			return 8;
		/* September */
		else if ( s.startsWith( "sep" ) )
			return 9;
		/* October : English (oct), Dutch and German (okt) */
		else if ( s.startsWith( "okt" ) || s.startsWith( "oct" ) )
			return 10;
		/* November */
		else if ( s.startsWith( "nov" ) )
			return 11;
		/* December */
		else if ( s.startsWith( "dec" ) )
			return 12;

		// Not recognized now
		return 0;
	}

	/**
	 * <p>
	 * Parse a string such as "25.06.1999", "25/06/1999", "1999.06.25",
	 * "19990625". The separators .-/\SPACE are all allowed.
	 * </p>
	 * <p>
	 * With 3 parts, when the last part is at least 100 it is taken as the
	 * year (day.month.year), else the order is year.month.day. The accepted
	 * years are between 1800-2500.
	 * </p>
	 * <p>
	 * After call errors are tracked in the log messages, but no exception is
	 * thrown entirely.
	 * </p>
	 * 
	 * @param s
	 *            the string to parse
	 * @param defaultValue
	 *            value returned in case of an error
	 * @return parsed date
	 */
	public static Date parseDate ( String s, Date defaultValue ) {

		int year, month, day;
		try {

			// Null value managed
			if ( s == null )
				return defaultValue;

			// Split the string on the separators
			StringTokenizer tk = new StringTokenizer( s, ".-/\\ " );

			// Number of fields without the separators
			int nt = tk.countTokens();
			year = month = day = 0;
			if ( nt == 1 ) {
				// YYYYMMDD only (8 characters)
				if ( s.length() != 8 ) {
					return defaultValue;
				}
				int n = Numbers.getInteger( s, 0 );
				// Not a number
				if ( n == 0 )
					return defaultValue;
				// For 19990625 this gives year 1999, month 6, day 25.
				year = (n / 10000) % 10000;
				month = (n / 100) % 100;
				day = n % 100;
			}
			// The 3 parts (Y,M,D)...
			else if ( nt == 3 ) {
				year = month = day = 0;
				int v1 = parseMonth( tk.nextToken() );
				// Error
				if ( v1 == 0 )
					return defaultValue;
				int v2 = parseMonth( tk.nextToken() );
				// Error
				if ( v2 == 0 )
					return defaultValue;
				int v3 = parseMonth( tk.nextToken() );
				// Error
				if ( v3 == 0 )
					return defaultValue;
				// Very quick parsing...
				if ( v3 >= 100 ) {
					// Day first...
					year = v3;
					month = v2;
					day = v1;
				} else {
					// Year first...
					year = v1;
					// A two-digit year in last place, as in "25.06.99", lands here as year 25 and
					// is then rejected by the year range check.
					month = v2;
					day = v3;
				}
			}
			// Error code in all other cases...
			else {
				return defaultValue;
			}

		} catch ( Exception e ) {
			// Exceptions thrown while parsing the parts are logged and turned into the default
			// value.
			Message.printError( "Dates", e, "Error while parsing date '" + s
					+ "'" );
			return defaultValue;
		}

		// Checks for ranges of each item
		// Years between 1800 and 2500
		if ( (year < 1800) || (year > 2500) )
			return defaultValue;
		if ( (month <= 0) || (month > 12) )
			return defaultValue;
		if ( (day <= 0) || (day > daysOfMonth( year, month )) )
			return defaultValue;

		// A new calendar holds the current moment; it is cleared before setting year, month and
		// day, so the returned date is at midnight.
		GregorianCalendar cal = new GregorianCalendar();
		cal.clear();
		// Calendar months are 0-based
		cal.set( year, month - 1, day );
		Message.print( "Dates", "Interpreted date " + year + "." + month + "."
				+ day + " (year,month,day) from value '" + s + "'" );
		java.util.Date d = cal.getTime();
		return d;
	}

	/**
	 * <p>
	 * Parse a string such as
	 * </p>
	 * <ul>
	 * <li>"1999.06.25.04.13.14" (dotted layout)</li>
	 * <li>"19990625041314" (a compact yyyyMMddHHmmss string format)</li>
	 * <li>"1999-06-25 04:13:14" (ISO layout)</li>
	 * <li>"1999-06-25 04:13:14.0" (ISO layout)</li>
	 * </ul>
	 * <p>
	 * After call errors are tracked in the log messages, but no exception is
	 * thrown entirely.
	 * </p>
	 * 
	 * @param s
	 *            the string to parse
	 * @param defaultValue
	 *            value returned in case of an error
	 * @return parsed date
	 */
	public static Date parseDateTime ( String s, Date defaultValue ) {

		// Null value managed
		if ( s == null )
			return defaultValue;

		Date date;

		// The compact format...
		SimpleDateFormat df = new SimpleDateFormat( "yyyyMMddHHmmss" );
		df.setLenient( false );
		// A failed parse returns null here instead of throwing; characters after the matched
		// pattern are ignored, so the first pattern that matches a prefix wins.
		if ( (date = df.parse( s, new ParsePosition( 0 ) )) != null )
			return date;

		// The dotted format...
		df = new SimpleDateFormat( "yyyy.MM.dd.HH.mm.ss" );
		df.setLenient( false );
		if ( (date = df.parse( s, new ParsePosition( 0 ) )) != null )
			return date;

		// The ISO format "sortable date/time pattern"...
		df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		df.setLenient( false );
		if ( (date = df.parse( s, new ParsePosition( 0 ) )) != null )
			return date;

		// The ISO format "sortable date/time pattern", with milliseconds...
		df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		df.setLenient( false );
		if ( (date = df.parse( s, new ParsePosition( 0 ) )) != null )
			return date;

		// Default
		Message.printWarning( "Dates", "Unable to parse date-time '" + s + "'" );
		return defaultValue;
	}

	/**
	 * Create a database compatible date.
	 * 
	 * @param dd
	 *            millisecond date
	 * @return date
	 */
	public static Date createTableDate ( long dd ) {
		return new java.sql.Date( dd );
	}

	/**
	 * Create a date table compatible timestamp.
	 * 
	 * @param dd
	 *            millisecond date
	 * @return timestamp
	 */
	public static Date createTableTimestamp ( long dd ) {
		return new Timestamp( dd );
	}

	/**
	 * <p>
	 * Format the GPS timestamp or the GPS week time in ISO format.
	 * </p>
	 * <p>
	 * If the GPS week time is passed the function returns d0..d6, the day of
	 * the GPS week (0 for Sunday).
	 * </p>
	 * 
	 * @param timestamp
	 *            GPS timestamp from the 1980 epoch
	 * @param timezone
	 *            the timezoneId of the timestamp
	 * @return the equivalent date in unique ISO format, of the GPS week time
	 */
	public static String formatGPSTimeStamp ( String timestamp, String timezone ) {
		if ( timestamp == null )
			return timestamp;
		if ( timestamp.length() == 0 )
			return timestamp;
		Message.print( "Dates", "Timestamp is '" + timestamp + "'" );
		Message.print( "Dates", "Timezone is " + timezone + "'" );
		double timed;

		// A valid number timestamp ?
		if ( (timed = Numbers.getDouble( timestamp, -1.0 )) == -1.0 ) {
			return timestamp;
		}

		// The absolute date
		// Seconds between the 1970 epoch and the 1980-01-06 GPS epoch: 315964800
		else if ( (timed > 6.0E8) && (timed < 3.0E9) ) {
			// Converted to the ms epoch of unix/java...
			long timedays = (long) (timed + 3.159648e8) * 1000l;

			// Timezone adjustment if any...
			int timeTransform = 0;
			if ( timezone != null ) {
				// A zone whose offset is zero at this instant gets the (GMT) label, the same as a
				// null zone.
				timeTransform = (int)TimeZoneDb.getTimeZoneTotalOffset( timezone, timedays );
			}
			// If no translation, passed the UTC flag
			String utc = (timeTransform != 0) ? "" : " (GMT)";
			// Translate like this...
			java.util.Date d = new Date( timedays + timeTransform );
			// The formatter uses UTC, as the instant is already shifted.
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );
			df.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
			String s = df.format( d ) + utc;
			// The interpreted value...
			Message.print( "Dates", "GPS absolute time: " + s );
			return s;
		}

		// The GPS week time....
		else if ( (timed > 0.0) && (timed <= 7.0 * 24.0 * 3600.0) ) {
			// One week is 604800 s, so the largest value is 604800000 ms, which fits in an int.
			int actualTime = (int) (timed * 1000.0);

			// Timezone adjustment if any...
			int timeTransform = 0;
			if ( timezone != null ) {
				timeTransform = (int)TimeZoneDb.getTimeZoneTotalOffset( timezone, actualTime );
			}
			String utc = (timeTransform != 0) ? "" : " (GMT)";
			// Translate like this...
			java.util.Date d = new Date( actualTime + timeTransform );
			// The value counts from the start of the GPS week, a Sunday, independent of the JVM
			// default zone; 3600 s in UTC gives d0.
			int day = (int) Math.floorMod( Math.floorDiv( d.getTime(), 86400000L ), 7L );
			String s = "d" + day + utc;
			// The interpreted value...
			Message.print( "Dates", "GPS week time: " + s );
			return s;
		}

		// Values of zero or below, and values between one week and 6.0E8 or from 3.0E9 up, are
		// returned unchanged.
		return timestamp;
	}

	// PRIVATE STUFF

	private Dates () {
		// Static utility class, not instantiable
	}
}
