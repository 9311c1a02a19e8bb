package com.torvibex.app.ext.consolidation.process;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Copies or moves the photo images of a Mapping Resource into another: for each camera directory
 * of the source (panorama and planar directories), the files of its "original" and "processed"
 * image directories go to the directory of the same name in the target. The settings files of
 * an image directory (".ini") stay, the target has its own.
 */
public final class ProcessImageUtil {

    /* The image directories of a camera directory. */
    private static final String ORIGINAL = "original";
    private static final String PROCESSED = "processed";

    private ProcessImageUtil() {
    }

    /**
     * Copies the photo images, leaving out deleted image files.
     *
     * @param source        The source Mapping Resource.
     * @param target        The target Mapping Resource.
     * @param deletedImages The image files not to copy, or null.
     * @param original      True for the original images.
     * @param processed     True for the processed images.
     * @param monitor       The progress monitor, or null.
     * @return The number of files copied.
     */
    public static int copyPhotoImages(Project source, Project target, ArrayList<File> deletedImages, boolean original,
                                      boolean processed, ProgressMonitor monitor) {
        return transfer(source, target, null, deletedImages, original, processed, false, true, monitor);
    }

    /**
     * Copies the photo images, each run's into a directory of its own.
     *
     * @param source         The source Mapping Resource.
     * @param target         The target Mapping Resource.
     * @param subDirectories The directory of the images of a run, by the name of the run's directory, or null.
     * @param original       True for the original images.
     * @param processed      True for the processed images.
     * @param monitor        The progress monitor, or null.
     * @return The number of files copied.
     */
    public static int copyPhotoImages(Project source, Project target, HashMap<String, String> subDirectories, boolean original,
                                      boolean processed, ProgressMonitor monitor) {
        return transfer(source, target, subDirectories, null, original, processed, false, true, monitor);
    }

    /**
     * Moves the photo images, leaving deleted image files in the source.
     *
     * @param source        The source Mapping Resource.
     * @param target        The target Mapping Resource.
     * @param deletedImages The image files not to move, or null.
     * @param original      True for the original images.
     * @param processed     True for the processed images.
     * @param monitor       The progress monitor, or null.
     * @return The number of files moved.
     */
    public static int movePhotoImages(Project source, Project target, ArrayList<File> deletedImages, boolean original,
                                      boolean processed, ProgressMonitor monitor) {
        return transfer(source, target, null, deletedImages, original, processed, true, true, monitor);
    }

    /**
     * Moves the photo images, each run's into a directory of its own.
     *
     * @param source         The source Mapping Resource.
     * @param target         The target Mapping Resource.
     * @param subDirectories The directory of the images of a run, by the name of the run's directory, or null.
     * @param original       True for the original images.
     * @param processed      True for the processed images.
     * @param monitor        The progress monitor, or null.
     * @return The number of files moved.
     */
    public static int movePhotoImages(Project source, Project target, HashMap<String, String> subDirectories, boolean original,
                                      boolean processed, ProgressMonitor monitor) {
        return transfer(source, target, subDirectories, null, original, processed, true, true, monitor);
    }

    /**
     * Copies or moves the photo images of the camera directories of a source into a target.
     *
     * @param source         The source Mapping Resource.
     * @param target         The target Mapping Resource.
     * @param subDirectories The directory of the images of a run, by the name of the run's directory, or null.
     * @param leftOut        The image files to leave, or null.
     * @param original       True for the original images.
     * @param processed      True for the processed images.
     * @param move           True to move, false to copy.
     * @param overwrite      True to replace files the target has, false to keep them.
     * @param monitor        The progress monitor, or null.
     * @return The number of files copied or moved.
     */
    public static int transfer(Project source, Project target, Map<String, String> subDirectories, Collection<File> leftOut,
                        boolean original, boolean processed, boolean move, boolean overwrite, ProgressMonitor monitor) {
        int count = 0;
        try {
            File sourceDirectory = source.getProjectDirectory();
            File targetDirectory = target.getProjectDirectory();
            String subDirectory = subDirectories == null ? null : subDirectories.get(sourceDirectory.getName());
            HashSet<String> skip = new HashSet<String>();
            if (leftOut != null) {
                for (File file : leftOut) {
                    skip.add(file.getAbsolutePath());
                }
            }
            ArrayList<File> cameras = ProcessUtil.getRunPanoramaDirectories(sourceDirectory);
            cameras.addAll(ProcessUtil.getRunPlanarDirectories(sourceDirectory));
            for (File camera : cameras) {
                /* The image directories chosen, in the camera directory of the same name. */
                for (String kind : new String[] {ORIGINAL, PROCESSED}) {
                    if ((kind.equals(ORIGINAL) && !original) || (kind.equals(PROCESSED) && !processed)) {
                        continue;
                    }
                    File from = new File(camera, kind);
                    if (!from.isDirectory()) {
                        continue;
                    }
                    File to = new File(new File(targetDirectory, camera.getName()), kind);
                    if (subDirectory != null) {
                        to = new File(to, subDirectory);
                    }
                    if (monitor != null) {
                        monitor.setMessage((move ? "Move " : "Copy ") + camera.getName() + "/" + kind);
                    }
                    count += transferDirectory(from, to, skip, move, overwrite, monitor);
                    if (monitor != null && monitor.shouldCancel()) {
                        return count;
                    }
                }
            }
            Message.print("ProcessImageUtil", (move ? "Moved " : "Copied ") + count + " image file(s) from '" + sourceDirectory
                    + "' to '" + targetDirectory + "'");
        } catch (Exception e) {
            Message.printError("ProcessImageUtil", e, "Error while " + (move ? "moving" : "copying") + " the photo images");
        }
        return count;
    }

    /* The files of a directory and its directories, without the settings files. */
    private static int transferDirectory(File from, File to, HashSet<String> skip, boolean move, boolean overwrite,
                                         ProgressMonitor monitor) throws Exception {
        File[] files = from.listFiles();
        if (files == null) {
            return 0;
        }
        if (!to.exists() && !to.mkdirs()) {
            Message.printError("ProcessImageUtil", "Can't create the image directory '" + to + "'");
            return 0;
        }
        int count = 0;
        for (File file : files) {
            if (monitor != null && monitor.shouldCancel()) {
                break;
            }
            File targetFile = new File(to, file.getName());
            if (file.isDirectory()) {
                count += transferDirectory(file, targetFile, skip, move, overwrite, monitor);
                continue;
            }
            if (file.getName().toLowerCase().endsWith(".ini") || skip.contains(file.getAbsolutePath())) {
                continue;
            }
            if (targetFile.exists()) {
                if (!overwrite) {
                    continue;
                }
                targetFile.delete();
            }
            /* A move is a rename, or a copy and delete across file systems. */
            if (!move || !file.renameTo(targetFile)) {
                Files.copyFile(file, targetFile, null);
                if (move) {
                    file.delete();
                }
            }
            count++;
        }
        return count;
    }
}
