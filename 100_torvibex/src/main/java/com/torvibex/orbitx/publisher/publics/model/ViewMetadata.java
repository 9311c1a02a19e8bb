/*
 * Holds metadata for a view as plain strings, grouped into basic position, viewing direction,
 * photo and slice values. Every field starts null, and the setters only assign, so any value the
 * caller never sets stays null and no parsing or range checking happens here. getImageDimension is
 * a static helper that opens a photo through the tiled image library to read its pixel size. It
 * can fill the camera width and height fields but does not write them itself.
 */
package com.torvibex.orbitx.publisher.publics.model;

import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;

import java.awt.Dimension;

public class ViewMetadata {

	// basic metadata
	public String viewMode = null;
	public String crs = null;
	public String x = null;
	public String y = null;
	public String z = null;
	
	// view metadata
	public String pan = null;
	public String tilt = null;
	
	// photo metadata
	public String fov = null;
	public String orbitPhotoId = null;
	public String orbitCameraWidth = null;
	public String orbitCameraHeight = null;
	public String orbitTimestamp = null;

	// slice metadata
	public String sliceMode = null;
	public String sliceWidth = null;
	public String sliceHeight = null;
	public String sliceThickness = null;
	
	public void setViewMode(String viewMode) {
		this.viewMode = viewMode;
	}
	
	public void setCRS(String crs) {
		this.crs = crs;
	}
	
	public void setX(String x) {
		this.x = x;
	}
	
	public void setY(String y) {
		this.y = y;
	}
	
	public void setZ(String z) {
		this.z = z;
	}
	
	public void setPan(String pan) {
		this.pan = pan;
	}
	
	public void setTilt(String tilt) {
		this.tilt = tilt;
	}
	
	public void setFov(String fov) {
		this.fov = fov;
	}
	
	public void setOrbitPhotoId(String orbitPhotoId) {
		this.orbitPhotoId = orbitPhotoId;
	}
	
	public void setOrbitCameraWidth(String orbitCameraWidth) {
		this.orbitCameraWidth = orbitCameraWidth;
	}
	
	public void setOrbitCameraHeight(String orbitCameraHeight) {
		this.orbitCameraHeight = orbitCameraHeight;
	}
	
	public void setOrbitTimestamp(String orbitTimestamp) {
		this.orbitTimestamp = orbitTimestamp;
	}
	
	public void setSliceMode(String sliceMode) {
		this.sliceMode = sliceMode;
	}
	
	public void setSliceWidth(String sliceWidth) {
		this.sliceWidth = sliceWidth;
	}
	
	public void setSliceHeight(String sliceHeight) {
		this.sliceHeight = sliceHeight;
	}
	
	public void setSliceThickness(String sliceThickness) {
		this.sliceThickness = sliceThickness;
	}

	/**
	 * Returns null as soon as any step yields nothing: a null path, no reader for the file, a
	 * failed open, or no first image. Exceptions thrown by the image library propagate to the
	 * caller.
	 */
	public static Dimension getImageDimension(String photoFilePath) throws Exception {
		if (photoFilePath == null) return null;
		TiledImageSet tileReader = TiledImageFactory.getImageReader(photoFilePath);
		if (tileReader == null) return null;
		// The opened set replaces the factory's reader, and all later calls use it.
		tileReader = tileReader.openFileAsync(photoFilePath);
		if (tileReader == null) return null;
		// Only the first image of the set is measured; any others are ignored.
		TiledImage image = tileReader.getTiledImage(0);
		if (image == null) return null;
		int width = image.getWidth();
		int height = image.getHeight();
		Dimension dim = new Dimension(width, height);
		return dim;
	}
	
}
