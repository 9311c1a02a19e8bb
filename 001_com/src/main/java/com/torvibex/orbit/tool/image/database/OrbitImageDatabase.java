package com.torvibex.orbit.tool.image.database;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.setting.Settings;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * An Orbit Image Database (OID) file: a key file with one "FILES" key for each level, the most
 * detailed first. A level has "ROOT" keys whose value prefixes the paths of their "FILE" keys;
 * "&lt;FILEPARENT&gt;" in a path stands for the folder of the OID file. A "FILE" key holds the
 * transform of the image (X, Y, DX, DY, and DXY, DYX when it is rotated), its size (WIDTH,
 * HEIGHT) and, for an image other than the first of its file, IMAGEINDEX.
 */
public final class OrbitImageDatabase {

    private final String fileName;
    private final ImageSpace[] imageSpaces;

    /**
     * Reads an OID file.
     * @param fileName Path of the OID file
     * @throws Exception If the file cannot be read
     */
    public OrbitImageDatabase(String fileName) throws Exception {
        this.fileName = fileName;
        String folder = FileSystem.getParentFile(fileName);
        if (folder == null) folder = ".";
        DataKey[] levels = DataKeyStore.readFile(fileName);
        ArrayList<ImageSpace> spaces = new ArrayList<ImageSpace>();
        for (DataKey levelKey : levels) {
            if (!levelKey.getName().equalsIgnoreCase("FILES")) continue;
            ArrayList<ImageObject> images = new ArrayList<ImageObject>();
            for (DataKey rootKey : levelKey.getChildren("ROOT")) {
                String root = (rootKey.getValue() == null) ? "" : rootKey.getValue();
                for (DataKey fileKey : rootKey.getChildren("FILE")) {
                    String path = Settings.replaceMetaMapping(root + fileKey.getValue(), "<FILEPARENT>", folder);
                    AffineTransform transform = new AffineTransform(
                            fileKey.getChildDoubleValue("DX", 1.0), fileKey.getChildDoubleValue("DYX", 0.0),
                            fileKey.getChildDoubleValue("DXY", 0.0), fileKey.getChildDoubleValue("DY", -1.0),
                            fileKey.getChildDoubleValue("X", 0.0), fileKey.getChildDoubleValue("Y", 0.0));
                    images.add(new ImageObject(fileKey.getChildIntValue("IMAGEINDEX", 0), path,
                            fileKey.getChildIntValue("WIDTH", 0), fileKey.getChildIntValue("HEIGHT", 0), transform, null));
                }
            }
            spaces.add(new ImageSpace(spaces.size(), images.toArray(new ImageObject[0])));
        }
        this.imageSpaces = spaces.toArray(new ImageSpace[0]);
    }

    /**
     * @return Number of levels
     */
    public final int getImageSpaceCount() {
        return imageSpaces.length;
    }

    /**
     * @param level Level, 0 for the most detailed
     * @return The images of the level
     */
    public final ImageSpace getImageSpace(int level) {
        return imageSpaces[level];
    }

    /**
     * Reads the world bounds of the most detailed level of an OID file.
     * @param fileName Path of the OID file
     * @return Minimum x, minimum y, maximum x, maximum y, or null if the level has no images
     * @throws Exception If the file cannot be read
     */
    public static double[] getOIDBounds(String fileName) throws Exception {
        OrbitImageDatabase database = new OrbitImageDatabase(fileName);
        return (database.getImageSpaceCount() == 0) ? null : database.getImageSpace(0).getBounds();
    }

    /**
     * Reads the mean pixel size of the most detailed level of an OID file.
     * @param fileName Path of the OID file
     * @return The pixel size, or 0 if the file has no images
     * @throws Exception If the file cannot be read
     */
    public static double getOIDPixelSize(String fileName) throws Exception {
        OrbitImageDatabase database = new OrbitImageDatabase(fileName);
        return (database.getImageSpaceCount() == 0) ? 0.0 : database.getImageSpace(0).getPixelSize();
    }

    @Override
    public final String toString() {
        return "[OrbitImageDatabase:file='" + fileName + "',levels=" + imageSpaces.length + "]";
    }
}
