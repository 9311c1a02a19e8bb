package com.torvibex.orbit.core.render.style;

/**
 * Constants for the label separator names.
 *
 */
public final class LabelSeparators {

	/**
	 * Comma separator name.
	 */
	public static final String SEPARATOR_COMMA = "comma";
	/**
	 * Hyphen separator name.
	 */
	public static final String SEPARATOR_HYPHEN = "hyphen";
	/**
	 * New line separator name.
	 */
	public static final String SEPARATOR_NEW_LINE = "new_line";
	/**
	 * Semicolon separator name.
	 */
	public static final String SEPARATOR_SEMICOLON = "semicolon";
	/**
	 * Slash backward separator name.
	 */
	public static final String SEPARATOR_SLASH_BACKWARD = "slash_backward";
	/**
	 * Slash forward separator name.
	 */
	public static final String SEPARATOR_SLASH_FORWARD = "slash_forward";
	
	/**
	 * Tab separator name.
	 */
	public static final String SEPARATOR_TAB = "tab";

	
	/**
	 * List of possible names.
	 */
	public static String[] SEPARATORS = {
			SEPARATOR_COMMA,
			SEPARATOR_HYPHEN,
			SEPARATOR_NEW_LINE,
			SEPARATOR_SEMICOLON,
			SEPARATOR_SLASH_BACKWARD,
			SEPARATOR_SLASH_FORWARD,
			SEPARATOR_TAB
	};

	/**
	 * Get the separator value corresponding to the name.
	 * @param separator Field separator name.
	 * @return value String value separator.
	 */
	public static String getSeparatorValue(String separator) {
		// A null name yields no separator, and so does any name not listed in SEPARATORS (the
		// final branch), so values are concatenated directly.
		if (separator == null) {
			return "";
		}
		else if (separator.equals(SEPARATOR_COMMA)) {
			// Comma and semicolon carry only a trailing space, while hyphen and both slashes are
			// padded on both sides.
			return ", ";
		}
		else if (separator.equals(SEPARATOR_HYPHEN)) {
			return " - ";
		}
		else if (separator.equals(SEPARATOR_NEW_LINE)) {
			return "\n";
		}
		else if (separator.equals(SEPARATOR_SEMICOLON)) {
			return "; ";
		}
		else if (separator.equals(SEPARATOR_SLASH_BACKWARD)) {
			return " \\ ";
		}
		else if (separator.equals(SEPARATOR_SLASH_FORWARD)) {
			return " / ";
		}
		else if (separator.equals(SEPARATOR_TAB)) {
			// Tab is rendered as eight spaces, not as a tab character.
			return "        ";
		}
		else {
			return "";
		}
	}

	/**
	 * Get a readable description of the separator name to show on GUI
	 * @param separator separator name
	 * @return Description of separator.
	 */
	public static String getSeparatorDescription(String separator) {
		// A null name gives an empty description, but an unrecognised non-null name gives "Empty",
		// so the two cases read differently on the GUI.
		if (separator == null) {
			return "";
		}
		else if (separator.equals(SEPARATOR_COMMA)) {
			return "Comma";
		}
		else if (separator.equals(SEPARATOR_HYPHEN)) {
			return "Hyphen";
		}
		else if (separator.equals(SEPARATOR_NEW_LINE)) {
			return "New Line";
		}
		else if (separator.equals(SEPARATOR_SEMICOLON)) {
			return "Semicolon";
		}
		else if (separator.equals(SEPARATOR_SLASH_BACKWARD)) {
			return "Slash Backward";
		}
		else if (separator.equals(SEPARATOR_SLASH_FORWARD)) {
			return "Slash Forward";
		}
		else if (separator.equals(SEPARATOR_TAB)) {
			return "Tab";
		}
		else {
			return "Empty";
		}
	}
	
	/**
	 * Holds constants and static helpers only, so it is never instantiated.
	 */
	private LabelSeparators() {
		
	}
	
}
