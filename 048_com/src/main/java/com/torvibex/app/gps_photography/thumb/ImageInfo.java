package com.torvibex.app.gps_photography.thumb;

import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.torvibex.tool.image.util.ImageUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * 
 * Information on a picture.
 *
 */
public class ImageInfo {
	
	/** Image. */
	public BufferedImage image;
	/** Width of the image in pixels. */
	public int width;
	/** Height of the image in pixels. */
	public int height;
	/** Model.*/
	private String model;
	/** Metadata information.*/
	private Metadata metadata;
	
	/**
	 * Creates Info on a picture.
	 * @param thumbnail Image.
	 * @param width Width of the image in pixels.
	 * @param height Height of the image in pixels.
	 * @param metadata Metadata information.
	 */
	public ImageInfo(Image thumbnail, int width, int height, Metadata metadata) {
		this.image = ImageUtil.toBufferedImage(thumbnail);
		this.width = width;
		this.height = height;
		this.metadata = metadata;
		// When metadata is present but has no IFD0 directory, an empty one is added to the
		// caller's Metadata, so later lookups of that directory find one.
		if (this.metadata != null) {
			ExifIFD0Directory dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (dir == null) {
				dir = new ExifIFD0Directory();
				metadata.addDirectory(dir);
			}
			// model stays null when the tag is absent or metadata is null.
			if (dir.containsTag(ExifIFD0Directory.TAG_MODEL))
				model = dir.getString(ExifIFD0Directory.TAG_MODEL);
		}
	}
	
	/**
	 * Test of the existence of metadata information.
	 * @return True if metadata information is present, false if not.
	 */
	public boolean hasMetadata() {
		// True only when metadata was passed to the constructor.
		if (metadata != null)
			return true;
		else
			return false;		
	}
	
	/**
	 * Gets all the Metadata information.
	 * @return metadata.
	 */
	public Metadata getMetadata() {
		return metadata;
	}
	
	/**
	 * Gets the image from the info class.
	 * @return Image.
	 */
	public BufferedImage getImage() {
		return image;
	}
	
	/**
	 * Gets the width in pixels of the image.
	 * @return Width in pixels.
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * Gets the height in pixels of the image.
	 * @return Height in pixels.
	 */
	public int getHeight() {
		return height;
	}
	
}
