package com.torvibex.orbitx.uif.datasetlist;

import com.torvibex.tool.resource.Resources;

import java.awt.image.BufferedImage;

/**
 * An icon of a data set list row, read once from the resources by its file name. When the
 * image is missing a transparent image of the standard icon size takes its place, so the row
 * keeps its layout.
 */
public final class DataSetIcon {

    /** The size of the icons of the list */
    private static final int DEFAULT_SIZE = 16;

    private final BufferedImage image;

    /**
     * @param name the file name of the image in the resources
     */
    public DataSetIcon(String name) {
        BufferedImage loaded = Resources.getBufferedImage(name);
        if (loaded == null) {
            loaded = new BufferedImage(DEFAULT_SIZE, DEFAULT_SIZE, BufferedImage.TYPE_INT_ARGB);
        }
        image = loaded;
    }

    public BufferedImage getImage() {
        return image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

}
