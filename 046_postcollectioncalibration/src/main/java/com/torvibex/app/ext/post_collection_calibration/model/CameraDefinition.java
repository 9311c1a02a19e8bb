package com.torvibex.app.ext.post_collection_calibration.model;

import java.awt.Dimension;
import java.io.File;

/**
 * One camera of a mapping run as the calibration sees it: its image directory, the photo
 * positions file of that directory with its CRS, the size of its photos and the name of its
 * camera model (the user name of the first model of the positions file).
 */
public final class CameraDefinition {

    private final String name;
    private final File directory;
    private final File locationFile;
    private final String crs;
    private final Dimension dimension;
    private final String model;

    /**
     * Creates a camera definition.
     *
     * @param name         the camera name (the name of its image directory)
     * @param directory    the image directory
     * @param locationFile the photo positions file ("locations.ovt")
     * @param crs          the CRS of the photo positions
     * @param dimension    the size of the photos in pixels
     * @param model        the camera model, or null when the positions file names none
     */
    public CameraDefinition(String name, File directory, File locationFile, String crs, Dimension dimension, String model) {
        this.name = name;
        this.directory = directory;
        this.locationFile = locationFile;
        this.crs = crs;
        this.dimension = dimension;
        this.model = model;
    }

    /**
     * @return the camera name (the name of its image directory)
     */
    public String getName() {
        return name;
    }

    /**
     * @return the CRS of the photo positions
     */
    public String getCrs() {
        return crs;
    }

    /**
     * @return the size of the photos in pixels
     */
    public Dimension getDimension() {
        return dimension;
    }

    /**
     * @return the camera model, or null
     */
    public String getModel() {
        return model;
    }

    /**
     * The text the panel lists the camera with, for example "panorama1 (8000 x 4000, 32631, Ladybug5)".
     */
    @Override
    public String toString() {
        String text = name + " (" + dimension.width + " x " + dimension.height + ", " + crs;
        if (model != null) {
            text += ", " + model;
        }
        return text + ")";
    }
}
