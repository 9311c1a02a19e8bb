/*
 * Builds the file paths of the depth rasters for one photo, each placed in the given directory and
 * named from the photo name plus an X, Y, Z or Distance suffix.
 */
package com.torvibex.detection.detector.depth;

/**
 * The utility class for the 'depth' images activity
 */
public final class DepthImageUtils {

	/*
	 * For the different 'raster' paths
	 */
	private final static String buildPath(String directory, String photoName, String append) {
		// For example, directory "d", photo "p" and suffix "X" give "d/p_X.omi".
		return directory + "/" + photoName + "_" + append + ".omi";
	}
	public final static String getXPath(String directory, String photoName) {
		return buildPath(directory, photoName, "X");
	}
	public final static String getYPath(String directory, String photoName) {
		return buildPath(directory, photoName, "Y");
	}
	public final static String getZPath(String directory, String photoName) {
		return buildPath(directory, photoName, "Z");
	}
	public final static String getDistancePath(String directory, String photoName) {
		return buildPath(directory, photoName, "Distance");
	}

}
