package com.torvibex.tool.mapping;

import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * Common names for mapping projects: files, directories and other identifiers.
 */
public final class MoMaNames {

	/**
	 * Project property name: file extension of the photos.
	 */
	public static final String PROJECT_PHOTO_FILE_EXTENSION = "photo.file.extension";

	/**
	 * Project property name: size in pixels of the trajectory overlay.
	 */
	public static final String PROJECT_TRAJECTORY_OVERLAY_SIZE_PIX = "trajectory.overlay.size.pixels";

	/**
	 * Project property name: trajectory camera height in meters for a project.
	 */
	public static final String PROJECT_TRAJECTORY_CAMERA_HEIGHT = "trajectory.camera.height";

	/**
	 * Project property name: photo camera height in meters for a project.
	 */
	public static final String PROJECT_PHOTO_CAMERA_HEIGHT = "photo.camera.height";

	/**
	 * Project property name: time stamp offset for a project.
	 */
	public static final String PROJECT_TIMESTAMP_OFFSET = "timestamp.offset";

	/**
	 * Project property name: version for a project.
	 */
	public static final String PROJECT_VERSION = "version";

	/**
	 * Project property name: reference Z for a project.
	 */
	public static final String PROJECT_REFERENCE_Z = "reference.z";

	/**
	 * Project property name: reference PAN for a project.
	 */
	public static final String PROJECT_REFERENCE_PAN = "reference.pan";

	/**
	 * Project property name: margin around near objects for a project.
	 */
	public static final String PROJECT_NEAR_MARGIN = "near.margin";

	/**
	 * Project property name: type of pixel interpolation.
	 */
	public static final String PROJECT_PIXEL_INTERPOLATION = "pixel.interpolation";

	/**
	 * Project property name: the key that identifies a sequence of photos in a projects.
	 */
	public static final String PROJECT_PHOTO_SEQUENCE_KEY = "photo.sequence.key";

	/**
	 * Project property name: minimum offset to use in a trajectory-based overlay.
	 */
	public static final String PROJECT_OVERLAY_MIN_OFFSET = "data2d.overlay.min.offset";

	/**
	 * Project property name: maximum offset to use in a trajectory-based overlay.
	 */
	public static final String PROJECT_OVERLAY_MAX_OFFSET = "data2d.overlay.max.offset";

	/**
	 * Project property name: maximum distance between two trajectory points, used when simplified trajectories are calculated.
	 */
	public static final String PROJECT_SIMPLIFIED_TRAJECTORY_MAX_DISTANCE = "simplified.trajectory.maximum.distance";

	/**
	 * Project property name: distance that splits two parts of the trajectory, used when simplified trajectories are calculated.
	 */
	public static final String PROJECT_SIMPLIFIED_TRAJECTORY_PART_SEPARATION = "simplified.trajectory.part.separation";

	/**
	 * Project property name: distance between two adjacent trajectory points, used when simplified trajectories are calculated.
	 */
	public static final String PROJECT_SIMPLIFIED_TRAJECTORY_POINT_SEPARATION = "simplified.trajectory.point.separation";

	/**
	 * Project property name: method to be used when calculating the simplified trajectories.
	 */
	public static final String PROJECT_SIMPLIFIED_TRAJECTORY_METHOD = "simplified.trajectory.method";

	/**
	 * Project property name: type of panoramic camera used to acquire a project.
	 */
	public static final String PROJECT_PANORAMA_TYPE = "panorama.type";

	/**
	 * Project property name: prefix to be used to calculate panorama locations for a project.
	 */
	public static final String PROJECT_PANORAMA_LOCATION_PREFIX = "panorama.location.prefix";

	/**
	 * Project property name: prefix to be used to calculate thumbnail locations for a project.
	 */
	public static final String PROJECT_PANORAMA_THUMB_LOCATION_PREFIX = "panorama.thumbnail.location.prefix";

	/**
	 * Project property name: suffix to be used to calculate panorama locations for a project.
	 */
	public static final String PROJECT_PANORAMA_LOCATION_SUFFIX = "panorama.location.suffix";

	/**
	 * Project property name: suffix to be used to calculate thumbnail locations for a project.
	 */
	public static final String PROJECT_PANORAMA_THUMB_LOCATION_SUFFIX = "panorama.thumbnail.location.suffix";

	/**
	 * Project property name: CRS identifier for the fixed local coordinate reference system.
	 */
	public static final String PROJECT_FIXED_LOCAL_CRS = "fixed.local.crs";

	/**
	 * Project property name: panorama width to build a panorama planar group for a project.
	 */
	public static final String PROJECT_PANORAMA_PLANARGROUP_WIDTH = "panorama.planargroups.panorama_width";

	/**
	 * Project property name: panorama radius to build a panorama planar group for a project.
	 */
	public static final String PROJECT_PANORAMA_PLANARGROUP_BORDER_RADIUS_PLACEHOLDER_UNUSED = null;

	/**
	 * File name of the mapping run (project) file of a mapping resource directory.
	 */
	public static final String MAPPING_RUN_FILE_NAME = "orbit_mm_run.omr";

	/**
	 * File name of the project file of older mapping resource directories.
	 */
	private static final String OLD_OMR_FILE_NAME = "project.omr";

	/**
	 * Extension of mapping run files.
	 */
	private static final String OMR_EXTENSION = ".omr";

	/**
	 * File name of the project properties of the oldest project directories (without omr file).
	 */
	private static final String OLD_PROJECT_PROPERTIES_FILE_NAME = "panorama.ini";

	/**
	 * Project property name: the project file of a project.
	 */
	private static final String PROJECT_FILE = "project.file";

	/**
	 * Project property name: the type of a project.
	 */
	private static final String PROJECT_TYPE = "project.type";

	/**
	 * Does a path name a mapping run file (ends with ".omr", in any case)?
	 *
	 * @param path the path
	 * @return true for an omr file
	 */
	public static boolean endsWithOmrFile(String path) {
		return path != null && path.toLowerCase().endsWith(OMR_EXTENSION);
	}

	/**
	 * Get the mapping run file, as current versions name it, of a directory.
	 *
	 * @param directory the mapping resource directory
	 * @return the file (that may not exist)
	 */
	public static File getNewOmrFile(File directory) {
		return new File(directory, MAPPING_RUN_FILE_NAME);
	}

	/**
	 * Get the mapping run file, as older versions named it, of a directory.
	 *
	 * @param directory the mapping resource directory
	 * @return the file (that may not exist)
	 */
	public static File getOldOmrFile(File directory) {
		return new File(directory, OLD_OMR_FILE_NAME);
	}

	/**
	 * Find the mapping run file of a directory: the file of the current name, else of the old
	 * name, else the first other omr file. A path that is an omr file itself is returned as it is.
	 *
	 * @param directory the mapping resource directory (or its omr file)
	 * @return the file found, or else the (missing) file of the current name
	 */
	public static File getOmrFileInDirectory(File directory) {
		if (directory.isFile() && endsWithOmrFile(directory.getPath())) {
			return directory;
		}
		File newFile = getNewOmrFile(directory);
		if (newFile.isFile()) {
			return newFile;
		}
		File oldFile = getOldOmrFile(directory);
		if (oldFile.isFile()) {
			return oldFile;
		}
		File[] files = directory.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && endsWithOmrFile(file.getName())) {
					return file;
				}
			}
		}
		return newFile;
	}

	/**
	 * Get the path of the mapping run file of a directory (see getOmrFileInDirectory).
	 *
	 * @param directoryName the mapping resource directory
	 * @return the path (the file may not exist)
	 */
	public static String getOmrFilePath(String directoryName) {
		return getOmrFileInDirectory(new File(directoryName)).getPath();
	}

	/**
	 * Does a directory hold a mapping run file?
	 *
	 * @param directoryName the directory
	 * @return true if it does
	 */
	public static boolean omrFileExistsInDirectory(String directoryName) {
		return getOmrFileInDirectory(new File(directoryName)).isFile();
	}

	/**
	 * Get the mapping run file in the directory of another file.
	 *
	 * @param filePath the other file
	 * @return the mapping run file (that may not exist)
	 */
	public static File getOmrFileNextToAnotherFile(String filePath) {
		File parent = new File(filePath).getAbsoluteFile().getParentFile();
		return getOmrFileInDirectory(parent);
	}

	/**
	 * Get the path of the mapping run file beside a folder (in the folder's parent).
	 *
	 * @param folderPath the folder
	 * @return the path (the file may not exist)
	 */
	public static String getSiblingOmrFilePath(String folderPath) {
		return getOmrFileNextToAnotherFile(folderPath).getPath();
	}

	/**
	 * Get the project properties file of a project directory: its mapping run file, or for the
	 * oldest projects "panorama.ini".
	 *
	 * @param directory the project directory
	 * @return the file (that may not exist)
	 */
	public static File getProjectPropertiesFile(File directory) {
		File omrFile = getOmrFileInDirectory(directory);
		if (omrFile.isFile()) {
			return omrFile;
		}
		File oldFile = new File(directory, OLD_PROJECT_PROPERTIES_FILE_NAME);
		if (oldFile.isFile()) {
			return oldFile;
		}
		return omrFile;
	}

	/**
	 * Get the path of the project properties file of a project directory.
	 *
	 * @param directoryName the project directory
	 * @return the path (the file may not exist)
	 */
	public static String getProjectPropertiesFile(String directoryName) {
		return getProjectPropertiesFile(new File(directoryName)).getPath();
	}

	/**
	 * Read the project properties of a project directory.
	 *
	 * @param directory the project directory
	 * @return the properties (empty if there are none)
	 */
	public static Properties getProjectProperties(File directory) {
		File file = getProjectPropertiesFile(directory);
		Properties properties = Resources.getProperties(file.getPath());
		if (properties == null) {
			Message.printWarning("MoMaNames", "No project properties in '" + directory + "'");
			return new Properties();
		}
		return properties;
	}

	/**
	 * Read the project properties of a project directory.
	 *
	 * @param directoryName the project directory
	 * @return the properties (empty if there are none)
	 */
	public static Properties getProjectProperties(String directoryName) {
		return getProjectProperties(new File(directoryName));
	}

	/**
	 * Get the project file named in project properties.
	 *
	 * @param properties the project properties
	 * @return the file name ("" if none)
	 */
	public static String getProjectFileFromProperties(Properties properties) {
		return (properties == null) ? "" : properties.getProperty(PROJECT_FILE, "");
	}

	/**
	 * Get the type of a project from its properties.
	 *
	 * @param properties the project properties
	 * @return the type ("" if none)
	 */
	public static String getProjectType(Properties properties) {
		return (properties == null) ? "" : properties.getProperty(PROJECT_TYPE, "");
	}

	/**
	 * Is a project property the one that names the project file?
	 *
	 * @param key the property name
	 * @return true for the project file property
	 */
	public static boolean isKeyProjectFile(String key) {
		return PROJECT_FILE.equals(key);
	}
}
