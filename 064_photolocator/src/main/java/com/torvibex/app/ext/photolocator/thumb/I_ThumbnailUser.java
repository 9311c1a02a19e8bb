package com.torvibex.app.ext.photolocator.thumb;

import java.io.File;

/**
 * Receives the thumbnails that an {@link I_ThumbnailProvider} loads later (in the background).
 */
public interface I_ThumbnailUser {

    /**
     * The thumbnail of a file is available.
     *
     * @param file The file the thumbnail was asked for.
     * @param info The thumbnail with the size and metadata of the full image.
     */
    public void thumbnailFound(File file, ImageInfo info);

    /**
     * No thumbnail could be made for a file (unreadable or corrupt image).
     *
     * @param file The file the thumbnail was asked for.
     */
    public void thumbnailUnavailable(File file);
}
