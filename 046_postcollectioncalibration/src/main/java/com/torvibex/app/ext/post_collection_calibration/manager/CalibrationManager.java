package com.torvibex.app.ext.post_collection_calibration.manager;

import java.io.File;
import java.util.Arrays;

/**
 * Helpers on the image files of a camera.
 */
public final class CalibrationManager {

    private CalibrationManager() {
    }

    /**
     * Returns one image of a camera directory: the first visible file, in name order, whose name
     * ends with the photo file extension of the project (compared without case, for example
     * ".jpg" matches "P1.JPG").
     *
     * @param directory the image directory ("original" of a camera)
     * @param extension the photo file extension, with its dot
     * @return the image file, or null when the directory holds none
     */
    public static File getImageFile(File directory, String extension) {
        File[] files = directory.listFiles();
        if (files == null || extension == null) {
            return null;
        }
        /* Name order, so the same image is taken each time. */
        Arrays.sort(files);
        String suffix = extension.toLowerCase();
        for (File file : files) {
            if (file.isFile() && !file.isHidden() && file.getName().toLowerCase().endsWith(suffix)) {
                return file;
            }
        }
        return null;
    }
}
