package com.torvibex.tool;

import com.torvibex.tool.setting.Settings;

/**
 * This class determines versions of libraries or the java version at runtime.
 * 
 */
public final class Versions {

	/**
	 * Determines if the jre runtime is at least Java 2 SE 1.6.
	 * 
	 * @return <code>true</code> if the current java runtime is at least Java 1.6,
	 *         otherwise <code>false</code>.
	 */
	public static boolean isJava6() {
		// Versions of the form "1.x" keep the feature level in the second field, so "1.8.0" gives
		// major 1 and minor 8.
		final String[] jversions = Strings.split(
				System.getProperty("java.version"), ".");
		final int jmajor = leadingInt(jversions, 0);
		final int jminor = leadingInt(jversions, 1);

		// Any major above 1, such as 11, is already past the 1.x scheme and qualifies.
		if (jmajor > 1) {
			return true;
		} else if (jminor >= 6) {
			return true;
		}
		return false;
	}

	
	/**
	 * Determines if the jre runtime is at least Java SE 7.
	 * 
	 * @return <code>true</code> if the current java runtime is at least Java 1.7, otherwise <code>false</code>.
	 */
	public static boolean isJava7() {
	    final String[] jversions = Strings.split(System.getProperty("java.version"), ".");
	    final int jmajor = leadingInt(jversions, 0);
	    final int jminor = leadingInt(jversions, 1);
	 
	    if (jmajor > 1) {
	        return true;
	    } else if (jminor >= 7) {
	        return true;
	    }
	    return false;
	}
	
	

	/**
	 * Returns the leading digits of the given version field as a number, or 0 if
	 * the field is missing or does not start with a digit.
	 */
	private static int leadingInt(final String[] fields, final int index) {
		if (fields == null || index >= fields.length || fields[index] == null) {
			return 0;
		}
		final String field = fields[index];
		int end = 0;
		while (end < field.length() && end < 9 && Character.isDigit(field.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(field.substring(0, end));
	}

	/** The bentley version. */
	private static String DEFAULT_BENTLEY_VERSION = "23.01.00.01";

	public static String CURRENT_VERSION = "23.1.0";

	public static String CURRENT_VERSION_DATE = "2023.02.24";

	/**
	 * Returns the bentley version, or the override from the settings if one is
	 * set.
	 * 
	 * @return the bentley version.
	 */
	public static String getBentleyVersion() {
		/* Get the version override from the settings */
		final String bentleyVersion = Strings.trim(Settings.get(
				"bentley.version.override", ""));

		if (Strings.getLength(bentleyVersion) > 0) {
			return bentleyVersion;
		} else {
			return DEFAULT_BENTLEY_VERSION;
		}
	}

	/**
	 * Creates an instance of Versions.
	 */
	private Versions() {
	}

}
