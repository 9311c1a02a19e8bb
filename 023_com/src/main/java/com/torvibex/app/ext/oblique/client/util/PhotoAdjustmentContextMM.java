package com.torvibex.app.ext.oblique.client.util;

import com.torvibex.app.ext.oblique.ObliqueExtension;
import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.tool_photo.adjustments.PhotoAdjustmentPanel;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;

import java.io.File;

/**
 * PhotoAdjustmentContextMM. This class handles the creation methods for the
 * photo adjustment tool panel
 */
public final class PhotoAdjustmentContextMM implements PhotoAdjustmentPanel.Context {
	// Oblique extension
	private ObliqueExtension	extension;

	/**
	 * This constructor initializes the oblique extension.
	 * 
	 * @param extension
	 *          Oblique extension
	 */
	public PhotoAdjustmentContextMM(final ObliqueExtension extension) {
		// Every method dereferences the extension, so it must not be null.
		this.extension = extension;
	}

	@Override
	public final UIFDesktop getDesktop() {
		return extension.getDesktop();
	}

	/**
	 * This methods gets the project directory.
	 * 
	 * @return Project directory (null if no project directory)
	 */
	public final File getProjectDirectory() {
		// We get the object containing the project
		final ObliqueDataType projectDataType = extension.getProjectDataType();

		// If none, we return null
		if (projectDataType == null)
			return null;

		// We return the project directory
		return projectDataType.getProject().getProjectDirectory();
	}

	/**
	 * This is "Planar" only when the project has a data set of that name. It is null when there is
	 * no project or no such data set.
	 */
	@Override
	public final String getCameraType() throws Exception {
		// We get the object containing the project
		final ObliqueDataType projectDataType = extension.getProjectDataType();

		// If none, we return null
		if (projectDataType == null)
			return null;

		// We get the planar camera
		I_DataSet planarDataSet = projectDataType.getProject().getDataSet("Planar");

		// If there is one, we return the planar camera
		if (planarDataSet != null)
			return "Planar";

		return null;
	}

	/**
	 * This is null, not an empty array, when there is no project or no "Planar" data set, so
	 * callers must check for null.
	 */
	@Override
	public final ObjectWrapper[] getPhotoList() throws Exception {
		// We get the object containing the project
		final ObliqueDataType projectDataType = extension.getProjectDataType();

		// If none, we return null
		if (projectDataType == null)
			return null;

		// We get the planar camera
		I_DataSet planarDataSet = projectDataType.getProject().getDataSet("Planar");

		// If there is one, we return the photos from the planar camera
		if (planarDataSet != null)
			return Project.getPhotosFromDataSet(planarDataSet, null, null);

		return null;
	}

	/**
	 * Only the first of the photo's image file names is used. A null or empty name array yields
	 * null, as does a missing project.
	 */
	@Override
	public final String getPhotoFileName(final ObjectWrapper photo) throws Exception {
		// We get the object containing the project
		final ObliqueDataType projectDataType = extension.getProjectDataType();

		// If none, we return null
		if (projectDataType == null)
			return null;

		// We get the photo file name
		final String fileNames[] = projectDataType.getProject().getType().getPhotoImageFileNames(photo);

		// If no file name, we return null
		if (fileNames == null)
			return null;

		// If no file names we return null
		if (fileNames.length == 0)
			return null;

		// We return the photo file name
		return fileNames[0];
	}
}
