package com.torvibex.detection.detector.model;

import com.torvibex.detection.detector.depth.DepthImageUtils;
import com.torvibex.orbitx.photo.photo.PhotoProjection;

import java.io.File;

/**
 * A helper class for working with model depth images
 */
public final class DepthImage {

	// The projection for the depth image
	private PhotoProjection projection = null;

	// The directory and name for the depth images
	private String directory, photoName;
	
	// The write options target directory
	private File writeOptionsTargetDirectory;

	/**
	 * Constructor for a given photo name
	 * @param projection
	 * @param directory
	 * @param photoName 
	 */
	public DepthImage(PhotoProjection projection, String directory, String photoName) {
		// No checks are made on the arguments. The raster paths are rebuilt from directory and
		// photoName on every call.
		this.projection = projection;
		this.directory = directory;
		this.photoName = photoName;
	}


	/*
	 * Path getters
	 */
	public final PhotoProjection getProjection() {
		return projection;
	}
	public final String getPhotoName() {
		return photoName;
	}
	/**
	 * For example, directory "d" and photo "p" give "d/p_X.omi". The Y, Z and Distance paths
	 * differ only in the suffix.
	 */
	public final String getRasterXPath() {
		return DepthImageUtils.getXPath(directory, photoName);
	}
	public final String getRasterYPath() {
		return DepthImageUtils.getYPath(directory, photoName);
	}
	public final String getRasterZPath() {
		return DepthImageUtils.getZPath(directory, photoName);
	}
	public final String getRasterDistancePath() {
		return DepthImageUtils.getDistancePath(directory, photoName);
	}
	
	/**
	 * Set the write options target directory
	 * @param f 
	 */
	public final void setWriteOptionsTargetDirectory(File f) {
		this.writeOptionsTargetDirectory = f;
	}
	
	/**
	 * Get the write options target directory
	 */
	public final File getWriteOptionsTargetDirectory() {
		// Null until setWriteOptionsTargetDirectory is called.
		return writeOptionsTargetDirectory;
	}

}
