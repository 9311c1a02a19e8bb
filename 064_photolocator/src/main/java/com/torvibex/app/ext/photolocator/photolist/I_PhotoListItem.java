package com.torvibex.app.ext.photolocator.photolist;

import com.torvibex.app.ext.photolocator.thumb.ImageInfo;

import java.awt.Color;
import java.awt.Image;
import java.io.File;

/**
 * An item shown in a {@link PhotoList}: a photo file with its thumbnail and the way its label is
 * drawn.
 */
public interface I_PhotoListItem {

    /**
     * @return True when the item is a usable photo.
     */
    public boolean isValid();

    /**
     * @return The name shown under the thumbnail.
     */
    public String getDisplayName();

    /**
     * @return The name of the item (its file name), by which the list finds it.
     */
    public String getName();

    /**
     * @return The photo file.
     */
    public File getFile();

    /**
     * @return The unique value of the photo (the key of its thumbnail), or null for the file path.
     */
    public String getUniqueValue();

    /**
     * @return The thumbnail information, or null while it is not loaded.
     */
    public ImageInfo getImageInfo();

    /**
     * Called by the list when the thumbnail of the item has been loaded.
     *
     * @param info The thumbnail information.
     */
    public void setImageInfo(ImageInfo info);

    /**
     * @return A small icon drawn at the top left of the thumbnail, or null.
     */
    public Image getTopLeftIcon();

    /**
     * @return The colour of the label.
     */
    public Color getLabelColor();
}
