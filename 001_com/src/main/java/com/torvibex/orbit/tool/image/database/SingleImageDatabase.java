package com.torvibex.orbit.tool.image.database;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.util.GeoreferenceFile;

import java.awt.geom.AffineTransform;

/**
 * An image database made of given levels, or of a single image file.
 */
public final class SingleImageDatabase {

    private final String name;
    private final ImageSpace[] imageSpaces;

    /**
     * Makes a one-level database of the first image of a file. The georeference comes from the
     * world file of the image, else from the image file, else is the default transform.
     * @param fileName Path of the image file
     * @throws Exception If the file cannot be read
     */
    public SingleImageDatabase(String fileName) throws Exception {
        this.name = fileName;
        I_ImageReader reader = ImageReadManager.read(fileName);
        if (reader == null) throw new RuntimeException("SingleImageDatabase : No image reader for '" + fileName + "'");
        ImageInfo info;
        try {
            reader.open(fileName);
            info = reader.getImageInfo(0);
        } finally {
            reader.close();
        }
        AffineTransform transform = GeoreferenceFile.read(fileName);
        if (transform == null) transform = info.getTransform();
        if (transform == null) transform = ImageObject.createDefaultGeoTransform(info.getWidth(), info.getHeight());
        ImageObject image = new ImageObject(0, fileName, info.getWidth(), info.getHeight(), transform, null);
        this.imageSpaces = new ImageSpace[] {new ImageSpace(0, new ImageObject[] {image})};
    }

    /**
     * @param name Name of the database
     * @param imageSpaces Its levels, the most detailed first
     */
    public SingleImageDatabase(String name, ImageSpace[] imageSpaces) {
        this.name = name;
        this.imageSpaces = imageSpaces;
    }

    /**
     * @param level Level, 0 for the most detailed
     * @return The images of the level
     */
    public final ImageSpace getImageSpace(int level) {
        return imageSpaces[level];
    }

    @Override
    public final String toString() {
        return "[SingleImageDatabase:name='" + name + "',levels=" + imageSpaces.length + "]";
    }
}
