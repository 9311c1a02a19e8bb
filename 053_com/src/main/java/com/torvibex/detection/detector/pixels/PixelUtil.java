package com.torvibex.detection.detector.pixels;

import com.torvibex.detection.multiset.MultisetServiceSimplified;
import com.torvibex.tool.message.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Helpers for the pixel detections: the key of a photo and the pixels-not-converted files of a
 * detection directory (tab-separated text, a header line and one line per object).
 */
public final class PixelUtil {

	private PixelUtil() {
	}

	/**
	 * Get the key of a photo: "camera/file", or the file name alone without a camera.
	 *
	 * @param cameraName camera name, or null
	 * @param fileName   photo file name
	 * @return key
	 */
	public static String getOrbitKey(String cameraName, String fileName) {
		if (cameraName == null || cameraName.length() == 0)
			return fileName;
		return cameraName + "/" + fileName;
	}

	/**
	 * Get the path of the pixels-not-converted file of a detection directory.
	 */
	private static String getFile(String detectionDirectory, boolean previous) {
		if (previous)
			return MultisetServiceSimplified.getProjectPixelsNotConvertedPreviousFile(detectionDirectory, true);
		return MultisetServiceSimplified.getProjectPixelsNotConvertedFile(detectionDirectory, true);
	}

	/**
	 * Checks if a detection directory has a pixels-not-converted file.
	 *
	 * @param detectionDirectory detection directory, or null
	 * @return has file?
	 */
	public static boolean hasPixelsNotConvertedFile(File detectionDirectory) {
		return detectionDirectory != null && new File(getFile(detectionDirectory.getPath(), false)).isFile();
	}

	/**
	 * Checks if a detection directory has a pixels-not-converted file of the previous run.
	 *
	 * @param detectionDirectory detection directory, or null
	 * @return has file?
	 */
	public static boolean hasPixelsNotConvertedPreviousFile(File detectionDirectory) {
		return detectionDirectory != null && new File(getFile(detectionDirectory.getPath(), true)).isFile();
	}

	/**
	 * Get the number of pixel objects in the pixels-not-converted file of a detection directory.
	 *
	 * @param detectionDirectory detection directory, or null
	 * @return number as text, "-" when there is no file
	 */
	public static String getNumberOfPixelsNotConverted(File detectionDirectory) {
		if (detectionDirectory == null)
			return "-";
		PixelsNotConverted pixels = getPixelsNotConverted(detectionDirectory.getPath(), false);
		if (pixels == null)
			return "-";
		return "" + pixels.getDataRecords().size();
	}

	/**
	 * Read the pixels-not-converted file of a detection directory.
	 *
	 * @param detectionDirectory detection directory
	 * @param previous           the file of the previous run instead of the latest
	 * @return pixels not converted, or null when there is no readable file
	 */
	public static PixelsNotConverted getPixelsNotConverted(String detectionDirectory, boolean previous) {
		if (detectionDirectory == null)
			return null;
		File file = new File(getFile(detectionDirectory, previous));
		if (!file.isFile())
			return null;
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line = reader.readLine();
			if (line == null)
				return null;
			PixelsNotConverted pixels = new PixelsNotConverted(line.split("\t", -1));
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0)
					pixels.addDataRecord(line.split("\t", -1));
			}
			return pixels;
		} catch (IOException e) {
			Message.printError("PixelUtil", e, "Error while read pixels-not-converted file " + file.getPath());
			return null;
		}
	}

	/**
	 * Write the pixels-not-converted file of the latest run.
	 *
	 * @param detectionDirectory detection directory
	 * @param pixels             pixels not converted, or null when all were converted
	 */
	public static void writePixelsNotConvertedFile(String detectionDirectory, PixelsNotConverted pixels) {
		writePixelsNotConvertedFile(detectionDirectory, false, pixels);
	}

	/**
	 * Write a pixels-not-converted file. Without pixels (all converted) an existing file is
	 * deleted.
	 *
	 * @param detectionDirectory detection directory
	 * @param previous           the file of the previous run instead of the latest
	 * @param pixels             pixels not converted, or null
	 */
	public static void writePixelsNotConvertedFile(String detectionDirectory, boolean previous, PixelsNotConverted pixels) {
		if (detectionDirectory == null)
			return;
		File file = new File(previous
				? MultisetServiceSimplified.getProjectPixelsNotConvertedPreviousFile(detectionDirectory, false)
				: MultisetServiceSimplified.getProjectPixelsNotConvertedFile(detectionDirectory, false));
		try {
			if (pixels == null) {
				Files.deleteIfExists(file.toPath());
				return;
			}
			try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				writer.write(String.join("\t", pixels.getHeaders()));
				writer.newLine();
				for (String[] record : pixels.getDataRecords()) {
					writer.write(String.join("\t", record));
					writer.newLine();
				}
			}
			Message.print("PixelUtil", "Wrote " + pixels.getDataRecords().size() + " pixels not converted to " + file.getPath());
		} catch (IOException e) {
			Message.printError("PixelUtil", e, "Error while write pixels-not-converted file " + file.getPath());
		}
	}
}
