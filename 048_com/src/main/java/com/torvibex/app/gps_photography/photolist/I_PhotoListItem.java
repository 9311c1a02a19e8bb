/*
 * Describes one photo list entry: its file, plain and display names, a settable ImageInfo, and the
 * label color.
 */
package com.torvibex.app.gps_photography.photolist;

import com.torvibex.app.gps_photography.thumb.ImageInfo;

import java.awt.Color;
import java.io.File;

public interface I_PhotoListItem {
    public File getFile();
    public String getName();
    public String getDisplayName();
    public void setImageInfo(ImageInfo imageInfo);
    public ImageInfo getImageInfo();
    public Color getLabelColor();
}
