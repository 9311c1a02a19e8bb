package com.torvibex.app.gps_photography.thumb;

import java.io.File;

/**
 * 
 * Interface responsible for dealing with thumbnails.
 *
 */
public interface I_ThumbnailProvider {
	
	/**
	 * Loads the thumbnail of a file in the background and notifies the user.
	 * @param file File.
	 * @param user User to notify.
	 */
	void getThumbnailLater(File file, I_ThumbnailUser user);
	
	/**
	 * Gets the thumbnail of the a file.
	 * @param file File.
	 * @return ImageInfo or thumbnail.
	 */
	ImageInfo getThumbnailNow(File file);

	/**
	 * Clean file.
	 * @param file File.
	 */
	void clear(File file);
	/**
	 * Clean all files.
	 */
	void clearAll();
	
}
