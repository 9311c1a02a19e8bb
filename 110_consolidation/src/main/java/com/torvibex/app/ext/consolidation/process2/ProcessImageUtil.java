package com.torvibex.app.ext.consolidation.process2;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.HashMap;

/**
 * Copies or moves the photo images of a run into a delivered Mapping Resource, as
 * {@link com.torvibex.app.ext.consolidation.process.ProcessImageUtil} does, optionally each run's
 * into a directory of its own.
 */
public final class ProcessImageUtil {

    private ProcessImageUtil() {
    }

    /**
     * Copies or moves the photo images of a run.
     *
     * @param firstPass          True on the first writing of the images: files the target has are
     *                           replaced; false keeps them.
     * @param source             The run.
     * @param destination        The delivered Mapping Resource.
     * @param prefixes           The directory of the images of a run, by the name of the run's directory, or null.
     * @param original           True for the original images.
     * @param processed          True for the processed images.
     * @param createImageSubDirs True to put the images in the run's directory of {@code prefixes}.
     * @param copy               True to copy, false to move.
     * @param monitor            The progress monitor, or null.
     * @return The number of files copied or moved.
     */
    public static int copyPhotoImages(boolean firstPass, Project source, Project destination, HashMap<String, String> prefixes,
                                      boolean original, boolean processed, boolean createImageSubDirs, boolean copy,
                                      ProgressMonitor monitor) {
        return com.torvibex.app.ext.consolidation.process.ProcessImageUtil.transfer(source, destination,
                createImageSubDirs ? prefixes : null, null, original, processed, !copy, firstPass, monitor);
    }
}
