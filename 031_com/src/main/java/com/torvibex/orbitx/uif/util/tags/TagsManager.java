package com.torvibex.orbitx.uif.util.tags;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags of resources, kept as one text: the tags separated by commas (e.g. "road, 2021, city").
 */
public final class TagsManager {

	/** Separator of the tags in the text. */
	private static final String SEPARATOR = ", ";

	private TagsManager() {
	}

	/**
	 * @param tags the tags as text (',' or ';' between the tags; may be null)
	 * @return the tags, trimmed, without empty ones
	 */
	public static ArrayList<String> splitTags(String tags) {
		ArrayList<String> list = new ArrayList<String>();
		if (tags == null) {
			return list;
		}
		for (String tag : tags.split("[,;]")) {
			String trimmed = tag.trim();
			if (trimmed.length() > 0) {
				list.add(trimmed);
			}
		}
		return list;
	}

	/**
	 * @param tags the tags
	 * @return the tags as text
	 */
	public static String createStringTags(List<String> tags) {
		StringBuilder text = new StringBuilder();
		for (String tag : tags) {
			if (text.length() > 0) {
				text.append(SEPARATOR);
			}
			text.append(tag);
		}
		return text.toString();
	}

	/**
	 * Clean tags typed by the user: trimmed, without empty or repeated tags.
	 *
	 * @param tags the tags as typed
	 * @return the tags as text, or null when there is no tag
	 */
	public static String checkStringTags(String tags) {
		ArrayList<String> unique = new ArrayList<String>();
		for (String tag : splitTags(tags)) {
			if (!unique.contains(tag)) {
				unique.add(tag);
			}
		}
		return unique.isEmpty() ? null : createStringTags(unique);
	}

	/**
	 * @param tags the tags as text (may be null)
	 * @param search the text searched
	 * @return true if a tag holds the text searched (case ignored)
	 */
	public static boolean searchTags(String tags, String search) {
		if (search == null || search.trim().length() == 0) {
			return false;
		}
		String searched = search.trim().toLowerCase();
		for (String tag : splitTags(tags)) {
			if (tag.toLowerCase().contains(searched)) {
				return true;
			}
		}
		return false;
	}
}
