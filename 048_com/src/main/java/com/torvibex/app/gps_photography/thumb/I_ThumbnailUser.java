package com.torvibex.app.gps_photography.thumb;

import java.io.File;

/**
 * 
 * Interface responsible for users of thumbnails.
 *
 */
public interface I_ThumbnailUser {

	/**
	 * Call when a thumbnail is found.
	 * @param file file.
	 * @param info ImageInfo result of the search.
	 */
	void thumbnailFound(File file, ImageInfo info);
	/**
	 * Call when a thumbnail is not available.
	 * @param file File.
	 */
	void thumbnailUnavailable(File file);
	
}
