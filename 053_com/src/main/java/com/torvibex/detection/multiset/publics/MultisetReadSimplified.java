package com.torvibex.detection.multiset.publics;

import com.torvibex.detection.multiset.MultisetServiceSimplified;

import java.io.File;

/**
 * Read-side facade of the simplified projects. Every lookup goes through the
 * ...WithoutCreateDirs methods of MultisetServiceSimplified, so nothing is created on disk.
 */
public final class MultisetReadSimplified {

    private MultisetReadSimplified() {
    }

    /**
     * Get a vector file.
     *
     * @param detectedDirectory detection directory
     * @param name              file name
     * @return file
     */
    public static File getProjectVectorFile(File detectedDirectory, String name) {
        return MultisetServiceSimplified.getProjectVectorFileWithoutCreateDirs(detectedDirectory, name);
    }

    /**
     * Get the main point cloud attribute file.
     *
     * @param detectedDirectory detection directory
     * @return file
     */
    public static File getProjectMainAttributeFile(File detectedDirectory) {
        return MultisetServiceSimplified.getProjectMainAttributeFileWithoutCreateDirs(detectedDirectory);
    }

    /**
     * Get the point cloud attribute file of an item.
     *
     * @param detectedDirectory detection directory
     * @param index             item index
     * @return file
     */
    public static File getProjectAttributeFile(File detectedDirectory, int index) {
        return MultisetServiceSimplified.getProjectAttributeFileWithoutCreateDirs(detectedDirectory, index);
    }

    /**
     * Get the main point cloud selection file.
     *
     * @param detectedDirectory detection directory
     * @return file
     */
    public static File getProjectMainSelectionFile(File detectedDirectory) {
        return MultisetServiceSimplified.getProjectMainSelectionFileWithoutCreateDirs(detectedDirectory);
    }

    /**
     * Get the point cloud selection file of an item.
     *
     * @param detectedDirectory detection directory
     * @param index             item index
     * @return file
     */
    public static File getProjectSelectionFile(File detectedDirectory, int index) {
        return MultisetServiceSimplified.getProjectSelectionFileWithoutCreateDirs(detectedDirectory, index);
    }

    /**
     * Get a file in the folder of one detection inside a named sub folder.
     *
     * @param directory     detection directory
     * @param subDir        sub folder name
     * @param detectionType detection index
     * @param fileName      file name
     * @return file
     */
    public static File getProjectSubFile(File directory, String subDir, int detectionType, String fileName) {
        return MultisetServiceSimplified.getProjectSubFile(directory, subDir, detectionType, fileName, true);
    }
}
