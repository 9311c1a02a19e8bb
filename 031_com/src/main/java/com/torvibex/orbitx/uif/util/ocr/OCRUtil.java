package com.torvibex.orbitx.uif.util.ocr;

import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads composite resource files (".ocr"): a text file that lists the resources it is made of,
 * one a line, each a data set name or a path (relative paths are taken from the folder of the
 * file). Empty lines and lines starting with '#' are skipped.
 */
public final class OCRUtil {

	/** Extension of composite resource files. */
	private static final String EXTENSION = ".ocr";

	private OCRUtil() {
	}

	/**
	 * @param fileName a file (may be null)
	 * @return true if it is a readable composite resource file that lists at least one resource
	 */
	public static boolean canOpen(String fileName) {
		if (fileName == null || !fileName.toLowerCase().endsWith(EXTENSION)) {
			return false;
		}
		File file = new File(fileName);
		if (!file.isFile() || !file.canRead()) {
			return false;
		}
		return !readEntries(file).isEmpty();
	}

	/**
	 * Add the resources of a composite resource file to a list.
	 *
	 * @param list the list to fill
	 * @param fileName the composite resource file
	 * @return true if the file listed at least one resource
	 */
	public static boolean openOCR(ResourceList list, String fileName) {
		if (!canOpen(fileName)) {
			return false;
		}
		for (String entry : readEntries(new File(fileName))) {
			list.add(new Resource(entry));
		}
		return true;
	}

	/** The resources listed by a file, relative paths made absolute. */
	private static ArrayList<String> readEntries(File file) {
		ArrayList<String> entries = new ArrayList<String>();
		try {
			File folder = file.getAbsoluteFile().getParentFile();
			for (String line : Files.readText(file).split("\\r?\\n")) {
				String entry = line.trim();
				if (entry.length() == 0 || entry.startsWith("#")) {
					continue;
				}
				File entryFile = new File(entry);
				if (!entryFile.isAbsolute() && !entry.contains("://")) {
					entry = new File(folder, entry).getPath();
				}
				entries.add(entry);
			}
		} catch (Exception e) {
			Message.printError("OCRUtil", e, "Error while reading the composite resource '" + file + "'");
		}
		return entries;
	}
}
