package com.torvibex.detection.detector.annotations;

import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The image annotations of a project: the directory "annotations" with the annotations dataset
 * and, for an import, the files in "original" and the settings in "import/import.ini" (the
 * annotation type "Type", the engine that made them "Engine" and what to do with existing
 * annotations "Action").
 */
public final class AnnotationUtil {

	/** Name of the annotations directory in a project */
	private static final String DIRECTORY = "annotations";
	/** Name of the annotations dataset */
	private static final String DATASET = "annotations.ovf";

	/** Annotation types */
	private static final String TYPE_OBJECT = "object";
	private static final String TYPE_BLUR = "blur";
	/** Engines */
	private static final String ENGINE_INSIGHT = "insight";
	private static final String ENGINE_INSIGHT_SEGMENTATION = "insight_segmentation";
	/** Actions */
	private static final String ACTION_REPLACE = "replace";

	private AnnotationUtil() {
	}

	/**
	 * Get the name of the annotations dataset, relative to the project directory.
	 *
	 * @return file name
	 */
	public static String getAnnotationsFileName() {
		return DIRECTORY + "/" + DATASET;
	}

	/**
	 * Get the annotations directory of a project.
	 *
	 * @param projectDirectory project directory
	 * @return directory, or null if it does not exist
	 */
	public static File hasAnnotationsDirectory(File projectDirectory) {
		File dir = new File(projectDirectory, DIRECTORY);
		return dir.isDirectory() ? dir : null;
	}

	/**
	 * Get the annotations dataset in an annotations directory.
	 *
	 * @param annotationsDirectory annotations directory
	 * @return file, or null if it does not exist
	 */
	public static File hasAnnotationsFile(File annotationsDirectory) {
		File file = new File(annotationsDirectory, DATASET);
		return file.isFile() ? file : null;
	}

	/**
	 * Get the import settings file of an annotations directory.
	 */
	private static File getImportIniFile(File annotationsDirectory) {
		return new File(new File(annotationsDirectory, "import"), "import.ini");
	}

	/**
	 * Checks if an annotations directory has import settings naming the type, engine and action.
	 *
	 * @param annotationsDirectory annotations directory
	 * @return settings to use?
	 */
	public static boolean hasImportIniFileToUse(File annotationsDirectory) {
		File file = getImportIniFile(annotationsDirectory);
		if (!file.isFile())
			return false;
		Properties properties = Resources.getProperties(file.getPath());
		return properties != null && getSetting(properties, "Type") != null && getSetting(properties, "Engine") != null
				&& getSetting(properties, "Action") != null;
	}

	/**
	 * Get a setting, trimmed and in lower case.
	 */
	private static String getSetting(Properties properties, String key) {
		String value = properties.getProperty(key);
		if (value == null || value.trim().length() == 0)
			return null;
		return value.trim().toLowerCase();
	}

	/**
	 * Get a setting of the import settings of a project.
	 */
	private static String getSetting(File projectDirectory, String key) {
		File file = getImportIniFile(new File(projectDirectory, DIRECTORY));
		if (!file.isFile())
			return null;
		Properties properties = Resources.getProperties(file.getPath());
		return properties != null ? getSetting(properties, key) : null;
	}

	/**
	 * Get the annotation type to import ("object", "blur" or "erase").
	 *
	 * @param projectDirectory project directory
	 * @return type, or null
	 */
	public static String getType(File projectDirectory) {
		return getSetting(projectDirectory, "Type");
	}

	/**
	 * Get the engine that made the annotations to import ("generic", "insight" or
	 * "insight_segmentation").
	 *
	 * @param projectDirectory project directory
	 * @return engine, or null
	 */
	public static String getEngine(File projectDirectory) {
		return getSetting(projectDirectory, "Engine");
	}

	/**
	 * Get the import action ("replace" or "append").
	 *
	 * @param projectDirectory project directory
	 * @return action, or null
	 */
	public static String getAction(File projectDirectory) {
		return getSetting(projectDirectory, "Action");
	}

	/**
	 * @return true for the object annotation type
	 */
	public static boolean isTypeObject(String type) {
		return TYPE_OBJECT.equalsIgnoreCase(type);
	}

	/**
	 * @return true for the blur annotation type
	 */
	public static boolean isTypeBlur(String type) {
		return TYPE_BLUR.equalsIgnoreCase(type);
	}

	/**
	 * @return true for the insight (object detection) engine
	 */
	public static boolean isEngineInsight(String engine) {
		return ENGINE_INSIGHT.equalsIgnoreCase(engine);
	}

	/**
	 * @return true for the insight segmentation engine
	 */
	public static boolean isEngineInsightSegmentation(String engine) {
		return ENGINE_INSIGHT_SEGMENTATION.equalsIgnoreCase(engine);
	}

	/**
	 * @return true for the replace action
	 */
	public static boolean isActionReplace(String action) {
		return ACTION_REPLACE.equalsIgnoreCase(action);
	}

	/**
	 * Write the annotations dataset of a project: add or remove the given entries. Without
	 * entries the dataset is removed, so that it can be written anew. The legend
	 * "annotations.olg" of the extension directory is used for a new dataset.
	 *
	 * @param projectDirectory   project directory
	 * @param isAdd              add the entries, else remove them
	 * @param objects            entries ({@link AnnotatedDataSetObject}), or null
	 * @param extensionDirectory extension directory, or null
	 * @param monitor            progress monitor, or null
	 */
	public static void writeAnnotationsFile(File projectDirectory, boolean isAdd, ArrayList<?> objects,
			File extensionDirectory, ProgressMonitor monitor) {
		File file = new File(projectDirectory, getAnnotationsFileName());
		if (objects == null) {
			/* Remove the dataset with its description and legend files. */
			for (String extension : new String[]{"ovf", "ord", "olg", "osl"}) {
				File f = new File(Files.replaceExtension(file.getPath(), extension));
				if (f.exists() && !f.delete())
					Message.printWarning("AnnotationUtil", "Can't delete " + f.getPath());
			}
			return;
		}
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		ArrayList<AnnotatedDataSetObject> entries = new ArrayList<AnnotatedDataSetObject>();
		for (Object object : objects)
			entries.add((AnnotatedDataSetObject) object);
		String legend = null;
		if (extensionDirectory != null) {
			File legendFile = new File(extensionDirectory, "annotations.olg");
			if (legendFile.exists())
				legend = legendFile.getPath();
		}
		AnnotatedDataSet.writeDataSet(isAdd, file, entries, "Annotations", legend, monitor);
	}
}
