package com.torvibex.app.ext.panorama.util.ortho;

import com.torvibex.app.orbit.oid.OIDMaker;
import com.torvibex.app.util.imageconvertor.ImageConvertor;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.Properties;

/**
 * The ortho photo of a project: the directory "ortho" of the project directory, holding the
 * original georeferenced images in "original" and the ortho photo made of them ("ortho.omi").
 */
public final class OrthoUtils {

	/** Name of the ortho directory of a project. */
	public static final String ORTHO_DIRECTORY = "ortho";

	/** Name of the ortho photo in the ortho directory. */
	public static final String ORTHO_FILE = "ortho.omi";

	private OrthoUtils() {
	}

	/**
	 * Get the ortho directory of a project (whether it exists or not).
	 *
	 * @param projectDirectory project directory
	 * @return ortho directory
	 */
	public static File getOrthoDirectory(final File projectDirectory) {
		return new File(projectDirectory, ORTHO_DIRECTORY);
	}

	/**
	 * Checks if a project has an ortho directory.
	 *
	 * @param projectDirectory project directory
	 * @return true when the directory exists
	 */
	public static boolean hasOrthoDirectory(final File projectDirectory) {
		final File directory = getOrthoDirectory(projectDirectory);
		return directory.exists() && directory.isDirectory();
	}

	/**
	 * Get the ortho photo of an ortho directory (whether it exists or not).
	 *
	 * @param orthoDirectory ortho directory
	 * @return ortho photo file
	 */
	public static File getOrthoFile(final File orthoDirectory) {
		return new File(orthoDirectory, ORTHO_FILE);
	}

	/**
	 * Get the ortho photo of a project (whether it exists or not).
	 *
	 * @param projectDirectory project directory
	 * @return ortho photo file
	 */
	public static File getOrthoFileWithProjectDirectory(final File projectDirectory) {
		return getOrthoFile(getOrthoDirectory(projectDirectory));
	}

	/**
	 * Checks if a project has its ortho photo.
	 *
	 * @param projectDirectory project directory
	 * @return true when the ortho photo exists
	 */
	public static boolean hasOrthoFile(final File projectDirectory) {
		return getOrthoFileWithProjectDirectory(projectDirectory).isFile();
	}

	/**
	 * Make the ortho photo of a project from its original images: the images (copied first from
	 * a source directory, when given) are gathered in an image directory file, then written as one
	 * multi-resolution image.
	 *
	 * @param projectDirectory project directory
	 * @param sourceDirectory  directory of the original images to import, or null for those
	 *                         already in the ortho directory
	 * @param progress         progress monitor, or null
	 * @return true when the ortho photo was made
	 */
	public static boolean createOrthoFile(final File projectDirectory, final String sourceDirectory,
			final ProgressMonitor progress) {
		if (projectDirectory == null || !projectDirectory.exists()) {
			Message.printError("OrthoUtils", "No project directory!");
			return false;
		}
		final File orthoDirectory = getOrthoDirectory(projectDirectory);
		final File originalDirectory = new File(orthoDirectory, "original");
		final File oidFile = new File(originalDirectory, "images.oid");
		try {
			/* Import the original images. */
			if (sourceDirectory != null) {
				final File source = new File(sourceDirectory);
				if (!source.isDirectory()) {
					Message.printError("OrthoUtils", "No source directory " + sourceDirectory);
					return false;
				}
				if (!originalDirectory.exists() && !originalDirectory.mkdirs()) {
					Message.printError("OrthoUtils", "Can't create " + originalDirectory);
					return false;
				}
				Files.copyDirectory(source, originalDirectory, true, null);
			}
			if (!originalDirectory.isDirectory()) {
				Message.printError("OrthoUtils", "No original directory!");
				return false;
			}
			/* The images as one image directory, then one image. */
			if (!OIDMaker.make(originalDirectory.getAbsolutePath(), oidFile.getPath(), null, null, false)) {
				Message.printError("OrthoUtils", "Can't make oid file!");
				return false;
			}
			final File orthoFile = getOrthoFile(orthoDirectory);
			final Properties properties = new Properties();
			properties.put("type", "omi");
			final WriteStatus status = ImageConvertor.convertImage(oidFile.getPath(), orthoFile.getPath(), properties, progress);
			if (status != null) {
				Message.printError("OrthoUtils", "Can't make ortho file from oid file!");
				return false;
			}
			Message.print("OrthoUtils", "Made ortho file " + orthoFile);
			return true;
		} catch (Exception e) {
			Message.printError("OrthoUtils", e, "Error while make ortho file.");
			return false;
		} finally {
			if (oidFile.exists()) oidFile.delete();
		}
	}

	/**
	 * Delete the ortho directory of a project.
	 *
	 * @param projectDirectory project directory
	 */
	public static void deleteOrthoDirectory(final File projectDirectory) {
		try {
			final File directory = getOrthoDirectory(projectDirectory);
			if (directory.exists()) Files.deleteFile(directory, true);
		} catch (Exception e) {
			Message.printError("OrthoUtils", e, "Error while delete ortho directory.");
		}
	}

	/**
	 * Copy the ortho directory of a project to another project.
	 *
	 * @param projectDirectoryFrom source project directory
	 * @param projectDirectoryTo   target project directory
	 */
	public static void copyOrthoDirectory(final File projectDirectoryFrom, final File projectDirectoryTo) {
		try {
			final File directory = getOrthoDirectory(projectDirectoryFrom);
			if (directory.exists()) Files.copyDirectory(directory, getOrthoDirectory(projectDirectoryTo), true, null);
		} catch (Exception e) {
			Message.printError("OrthoUtils", e, "Error while copy ortho directory to new location.");
		}
	}
}
