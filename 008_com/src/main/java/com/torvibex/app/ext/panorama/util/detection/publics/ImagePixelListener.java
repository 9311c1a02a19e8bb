package com.torvibex.app.ext.panorama.util.detection.publics;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Told when the image files of a project were deleted or imported, so that what depends on the
 * pixel annotations of the images can be brought up to date.
 */
public interface ImagePixelListener {

	/**
	 * Update after image files of the project were deleted or imported.
	 *
	 * @param project project
	 * @param pm      progress monitor, or null
	 */
	void setExtensionAfterDeletingOrImportingFiles(Project project, ProgressMonitor pm);
}
