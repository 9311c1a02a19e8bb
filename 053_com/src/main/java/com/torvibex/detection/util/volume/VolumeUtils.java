package com.torvibex.detection.util.volume;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Properties;

/**
 * An util class that provides methods writing volumes' values into files and
 * reading them.
 */
public class VolumeUtils {

	/**
	 * Writes the results into the given file. The first value is for the
	 * volume above the contour and the second one is for the value under it.
	 * 
	 * @param libraryHome
	 *            The results file to write.
	 * @param upperBound
	 *            Volume above the contour.
	 * @param lowerBound
	 *            Volume under the contour.
	 */
	public static void createResultsFile(File libraryHome, MDouble upperBound,
			MDouble lowerBound) {
		try {
			Properties prop = new Properties();
			// Values are stored as the decimal text of the doubles, the form readResults parses
			// back.
			prop.setProperty("PositiveValue", upperBound.doubleValue() + "");
			prop.setProperty("NegativeValue", lowerBound.doubleValue() + "");
			Resources.setProperties(libraryHome.getPath(), prop, "Orbit Volume");
		} catch (Exception e) {
			// A failure is only logged. The caller gets no signal that the file was not written.
			Message.print(VolumeUtils.class.getSimpleName(),
					"Error while creating results file " + libraryHome + ": " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Reads volumes from the given results file.
	 * 
	 * @param resultsFile
	 *            The file.
	 * @return Returns the two volumes (the value above the contour in the first
	 *         position of the array and the value under it in the second one).
	 */
	public static MDouble[] readResults(File resultsFile) {
		try {
			MDouble[] ret = null;
			// Null means no results. A found file always yields a two-element array: index 0 above
			// the contour, index 1 under it.
			if (resultsFile == null || !resultsFile.exists()) {
				return ret;
			}
			Properties props = Resources.getProperties(resultsFile.getPath());
			if (props == null) {
				return ret;
			}
			// A missing key reads as 0.0, so a file lacking either entry gives a zero volume
			// rather than null.
			final String positives = props.getProperty("PositiveValue", "0.0");
			final String negatives = props.getProperty("NegativeValue", "0.0");
			MDouble us = new MDouble(Numbers.getDouble(positives, 0.0));
			MDouble un = new MDouble(Numbers.getDouble(negatives, 0.0));
			ret = new MDouble[2];
			ret[0] = us;
			ret[1] = un;
			return ret;
		} catch (Exception e) {
			Message.print(VolumeUtils.class.getSimpleName(),
					"Error while reading the results");
			return null;
		}
	}
}
