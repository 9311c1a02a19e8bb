package com.torvibex.app.ext.panorama.util.annotation.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;

import java.io.File;
import java.util.ArrayList;

/**
 * One image of a photo of a project, with what is annotated on it: its pixel annotations (and
 * whether its directory has an image pixel configuration) and its segmentation files (with the
 * segmentation configuration files of its directory).
 */
public final class ImageAnnotationItem {

	// The sequence number in the list of images
	private final int sequence;

	// The image type ("Panorama" or "Planar")
	private final String imageTypeName;

	// The photo file name
	private final String orbitFileName;

	// The camera name
	private final String orbitCameraName;

	// The image file name without directory
	private final String imageName;

	// The image file
	private final String imagePath;

	// The position of the photo
	private final CRSCoordinate imageCoordinate;

	// Has the image directory an image pixel configuration?
	private boolean imagePixelConfig;

	// Has the image a pixel annotation file?
	private boolean pixelObjects;

	// The segmentation configuration files
	private final ArrayList<String> segmentationsConfigFiles;

	// The segmentation files
	private ArrayList<File> segmentationFiles;

	/**
	 * Constructor.
	 *
	 * @param sequence                 sequence number (from 1)
	 * @param imageTypeName            image type ("Panorama" or "Planar")
	 * @param orbitFileName            photo file name
	 * @param orbitCameraName          camera name
	 * @param imageName                image file name without directory
	 * @param imagePath                image file
	 * @param imageCoordinate          position of the photo
	 * @param imagePixelConfig         the image directory has an image pixel configuration
	 * @param pixelObjects             the image has a pixel annotation file
	 * @param segmentationsConfigFiles segmentation configuration files
	 * @param segmentationFiles        segmentation files
	 */
	public ImageAnnotationItem(final int sequence, final String imageTypeName, final String orbitFileName,
			final String orbitCameraName, final String imageName, final String imagePath,
			final CRSCoordinate imageCoordinate, final boolean imagePixelConfig, final boolean pixelObjects,
			final ArrayList<String> segmentationsConfigFiles, final ArrayList<File> segmentationFiles) {
		this.sequence = sequence;
		this.imageTypeName = imageTypeName;
		this.orbitFileName = orbitFileName;
		this.orbitCameraName = orbitCameraName;
		this.imageName = imageName;
		this.imagePath = imagePath;
		this.imageCoordinate = imageCoordinate;
		this.imagePixelConfig = imagePixelConfig;
		this.pixelObjects = pixelObjects;
		this.segmentationsConfigFiles = segmentationsConfigFiles != null ? segmentationsConfigFiles : new ArrayList<String>();
		this.segmentationFiles = segmentationFiles != null ? segmentationFiles : new ArrayList<File>();
	}

	/** @return the sequence number (from 1) */
	public int getSequence() {
		return sequence;
	}

	/** @return the image type ("Panorama" or "Planar") */
	public String getImageTypeName() {
		return imageTypeName;
	}

	/** @return the photo file name */
	public String getOrbitFileName() {
		return orbitFileName;
	}

	/** @return the camera name */
	public String getOrbitCameraName() {
		return orbitCameraName;
	}

	/** @return the image file name without directory */
	public String getImageName() {
		return imageName;
	}

	/** @return the image file */
	public String getImagePath() {
		return imagePath;
	}

	/** @return the position of the photo */
	public CRSCoordinate getImageCoordinate() {
		return imageCoordinate;
	}

	/** @return true when the image directory has an image pixel configuration */
	public boolean hasImagePixelConfig() {
		return imagePixelConfig;
	}

	/**
	 * @param imagePixelConfig the image directory has an image pixel configuration
	 */
	public void setImagePixelConfig(final boolean imagePixelConfig) {
		this.imagePixelConfig = imagePixelConfig;
	}

	/** @return true when the image has a pixel annotation file */
	public boolean hasPixelObjects() {
		return pixelObjects;
	}

	/**
	 * @param pixelObjects the image has a pixel annotation file
	 */
	public void setPixelObjects(final boolean pixelObjects) {
		this.pixelObjects = pixelObjects;
	}

	/** @return the segmentation configuration files */
	public ArrayList<String> getSegmentationsConfigFiles() {
		return segmentationsConfigFiles;
	}

	/** @return the segmentation files */
	public ArrayList<File> getSegmentationFiles() {
		return segmentationFiles;
	}

	/**
	 * @param segmentationFiles segmentation files (null for none)
	 */
	public void setSegmentationFiles(final ArrayList<File> segmentationFiles) {
		this.segmentationFiles = segmentationFiles != null ? segmentationFiles : new ArrayList<File>();
	}

	/** @return true when the image has segmentation files */
	public boolean hasSegmentationFiles() {
		return !segmentationFiles.isEmpty();
	}

	@Override
	public String toString() {
		return sequence + " " + imageName;
	}
}
