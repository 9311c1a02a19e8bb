package com.torvibex.app.ext.photolocator.thumb;

import java.io.File;

/**
 * Searches and loads the thumbnails for the given files.
 */
public interface I_ThumbnailProvider {

    /**
     * Loads the thumbnail for the given file <code>now</code>, generating it in the current thread
     * if it is not available yet.
     *
     * @param file The file we want the thumbnail for.
     * @param photoPath The unique photo reference by default the path of the photograph. This reference will be used
     * to retrieve the image from the cache.
     * @return The image information for the given file.
     */
    public ImageInfo getThumbnailNow(File file,String photoPath);


    /**
     * Loads the thumbnail for the given file <code>later</code>. If the thumbnail is already available
     * the user is informed directly, otherwise the thumbnail is generated in the background and the
     * user is informed once it is available (or unavailable).
     *
     * @param file The file we want the thumbnail for.
     * @param photoPath The unique photo reference. This reference will be used to retrieve the image from the cache.
     * By default the path of the photograph.
     * @param listen The thumbnail user to call back. It should be ensured that the call back method will be called
     * in a thread safe manner.
     */
    public void getThumbnailLater(File file, String photoPath, I_ThumbnailUser listen);


    /**
     * Clears an image from the provider cache.
     *
     * @param file The image file.
     * @param photoPath The unique photo reference. By default the path of the photograph.Used to retrieve the image from the cache.
     */
    public void clear(File file, String photoPath);
}
