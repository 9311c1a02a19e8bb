package com.torvibex.detection.detector.model;

import com.torvibex.detection.detector.segmentation.SegmentationUtils;
import com.torvibex.orbitx.photo.photo.PhotoProjection;

import java.util.ArrayList;

/**
 * The segmentation images of one photo, with the projection of the photo.
 */
public final class ImageSegmentation {

	// The projection of the photo
	private final PhotoProjection projection;

	// The paths of the segmentation images
	private final String[] segmentationFiles;

	/**
	 * Constructor
	 *
	 * @param projection        projection of the photo
	 * @param segmentationFiles paths of the segmentation images
	 */
	public ImageSegmentation(PhotoProjection projection, String[] segmentationFiles) {
		this.projection = projection;
		this.segmentationFiles = segmentationFiles != null ? segmentationFiles : new String[0];
	}

	/**
	 * Get the projection of the photo.
	 *
	 * @return projection
	 */
	public PhotoProjection getProjection() {
		return projection;
	}

	/**
	 * Get the number of segmentation images.
	 *
	 * @return count
	 */
	public int getNumberOfFiles() {
		return segmentationFiles.length;
	}

	/**
	 * Get the segmentation images of one segmentation index (see
	 * {@link SegmentationUtils#hasSuffix(String, int)}; -1 is the orbit segmentation).
	 *
	 * @param index segmentation index
	 * @return paths
	 */
	public String[] getSegmentationFiles(int index) {
		ArrayList<String> files = new ArrayList<String>();
		for (String file : segmentationFiles) {
			if (SegmentationUtils.hasSuffix(file, index))
				files.add(file);
		}
		return files.toArray(new String[0]);
	}
}
