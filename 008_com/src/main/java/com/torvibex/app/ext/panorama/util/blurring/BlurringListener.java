package com.torvibex.app.ext.panorama.util.blurring;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;

/**
 * Told when the blur and erase zone files of a project were deleted, imported or looked over
 * again, so that what describes them (such as a blur description data-set) follows.
 */
public interface BlurringListener {

	/**
	 * Get the photos whose zone files must be kept when zone files are deleted (their zones are
	 * emptied instead).
	 *
	 * @param project project
	 * @return orbit keys of the photos (camera and file name), or null to leave the answer to
	 *         other listeners
	 */
	ArrayList<String> getIgnoreDeletePhotoList(Project project);

	/**
	 * Update after zone files were deleted.
	 *
	 * @param project               project
	 * @param doDeleteBlurringFiles true for blur files, false for erase files
	 * @param progress              progress monitor, or null
	 */
	void setExtensionAfterDeletingFiles(Project project, boolean doDeleteBlurringFiles, ProgressMonitor progress);

	/**
	 * Update after zones were imported.
	 *
	 * @param project  project
	 * @param objects  images that received zones
	 * @param progress progress monitor, or null
	 */
	void setExtensionAfterImportingFiles(Project project, ArrayList<AnnotateImageObject> objects, ProgressMonitor progress);

	/**
	 * Update after the images with zone files were looked over again.
	 *
	 * @param project  project
	 * @param objects  images with zone files
	 * @param progress progress monitor, or null
	 */
	void setExtensionAfterReprocessing(Project project, ArrayList<AnnotateImageObject> objects, ProgressMonitor progress);
}
