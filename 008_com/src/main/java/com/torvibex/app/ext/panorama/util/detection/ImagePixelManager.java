package com.torvibex.app.ext.panorama.util.detection;

import com.torvibex.tool.io.FileSystem;

/**
 * Where the image pixel configuration of an image directory lives: a properties file in the
 * directory, naming the attributes ("Attribute1", "Attribute2", ...), the attribute of the tags
 * ("Tags") and the constants ("Constant0", "Constant1", ...) of the annotations of its images.
 */
public final class ImagePixelManager {

	/** File name of the image pixel configuration in an image directory. */
	public static final String CONFIG_FILE_NAME = "imagepixels.ini";

	private ImagePixelManager() {
	}

	/**
	 * Get the path of the image pixel configuration of a directory, whether it exists or not.
	 *
	 * @param directoryPath directory
	 * @return configuration file path
	 */
	public static String getImagePixelConfigFile(final String directoryPath) {
		if (directoryPath == null || directoryPath.length() == 0) return CONFIG_FILE_NAME;
		return directoryPath.replace('\\', '/').replaceAll("/+$", "") + "/" + CONFIG_FILE_NAME;
	}

	/**
	 * Get the image pixel configuration of a directory, if it has one.
	 *
	 * @param directoryPath directory
	 * @return configuration file path, or null when the directory has none
	 */
	public static String hasImagePixelConfig(final String directoryPath) {
		if (directoryPath == null) return null;
		final String file = getImagePixelConfigFile(directoryPath);
		return FileSystem.exists(file) ? file : null;
	}
}
