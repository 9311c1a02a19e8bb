package com.torvibex.detection.util.mask;

import java.io.File;

/**
 * An image mask (an image of a mask, for photos of one size) in the user mask directory of an
 * extension.
 */
public final class ImageMaskObject {

    /** The image mask file */
    private final File imageMaskFile;
    /** The label to show */
    private final String label;
    /** Is the mask shipped in the program directory? */
    private final boolean inProgramDirectory;

    /**
     * @param imageMaskFile      image mask file
     * @param label              label to show
     * @param inProgramDirectory is the mask shipped in the program directory?
     */
    public ImageMaskObject(File imageMaskFile, String label, boolean inProgramDirectory) {
        this.imageMaskFile = imageMaskFile;
        this.label = label;
        this.inProgramDirectory = inProgramDirectory;
    }

    /**
     * @return the image mask file
     */
    public File getImageMaskFile() {
        return imageMaskFile;
    }

    /**
     * @return the absolute path of the image mask file
     */
    public String getImageMaskPath() {
        return imageMaskFile.getAbsolutePath();
    }

    /**
     * @return the label to show
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return is the mask shipped in the program directory (and so can't be removed)?
     */
    public boolean inProgramDirectory() {
        return inProgramDirectory;
    }

    /**
     * Checks if a file is this image mask.
     *
     * @param file file, or null
     * @return same file?
     */
    public boolean sameImageMask(File file) {
        return file != null && file.getAbsoluteFile().equals(imageMaskFile.getAbsoluteFile());
    }
}
