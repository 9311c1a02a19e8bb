package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Processes the imagery of a consolidated Mapping Resource from the run it was consolidated from:
 * each photo of the consolidated project is read from the run (with the run's blurring when
 * asked), normalized for panoramas, and written as the processed image of the consolidated
 * project. The photos listed in the outlier file are left out.
 */
public final class ProcessImageryConsolidation {

    private ProcessImageryConsolidation() {
    }

    /**
     * Process the imagery of a consolidated project.
     *
     * @param target          The consolidated project.
     * @param source          The run it was consolidated from.
     * @param statusList      Receives one status per processed image.
     * @param errorList       Receives the problems.
     * @param monitor         The progress monitor, or null.
     * @param blurring        Apply the blurring of the run.
     * @param outlierFileName A file of photo ids (one a line) to leave out, or null.
     * @param quality         The JPEG quality of the processed images (1..100).
     * @param properties      The consolidation properties.
     */
    public static void processAll(Project target, Project source, StatusList statusList, StatusList errorList, ProgressMonitor monitor,
                                  boolean blurring, String outlierFileName, int quality, Properties properties) {
        processAll(target, source, statusList, errorList, monitor, blurring, readOutliers(outlierFileName, errorList), null, null, quality);
    }

    /* The photo ids of an outlier file. */
    private static Set<String> readOutliers(String outlierFileName, StatusList errorList) {
        Set<String> outliers = new HashSet<String>();
        if (outlierFileName == null || outlierFileName.trim().length() == 0 || !new File(outlierFileName).exists()) {
            return outliers;
        }
        try {
            for (String line : java.nio.file.Files.readAllLines(new File(outlierFileName).toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() > 0) {
                    outliers.add(line.trim());
                }
            }
        } catch (Exception e) {
            Message.printError("ProcessImageryConsolidation", e, "Cannot read the outliers '" + outlierFileName + "'");
            errorList.add(new Status(ProcessImagery.NOT_FOUND, "Outliers: " + outlierFileName));
        }
        return outliers;
    }

    /**
     * Process the imagery of a consolidated project.
     *
     * @param target        The consolidated project.
     * @param source        The run.
     * @param statusList    Receives one status per processed image.
     * @param errorList     Receives the problems.
     * @param monitor       The progress monitor, or null.
     * @param blurring      Apply the blurring of the run.
     * @param outliers      The photo ids to leave out.
     * @param prefix        The prefix ("prefix_") of the run's photo ids in the consolidated project, or null.
     * @param directoryName Only the photos of this camera directory of the consolidated project, or null.
     * @param quality       The JPEG quality.
     */
    static void processAll(Project target, Project source, StatusList statusList, StatusList errorList, ProgressMonitor monitor,
                           boolean blurring, Set<String> outliers, String prefix, String directoryName, int quality) {
        Properties options = new Properties();
        options.setProperty("ForceOriginal", "true");
        options.setProperty("BlurEnabled", "" + blurring);
        options.setProperty("EraseEnabled", "" + blurring);
        for (String type : new String[] { Project.TYPE_PHOTO_PANORAMA, Project.TYPE_PHOTO_PLANAR }) {
            try {
                I_DataSet targetDataSet = target.getDataSet(type);
                I_DataSet sourceDataSet = source.getDataSet(type);
                if (targetDataSet == null || sourceDataSet == null) {
                    continue;
                }
                ObjectWrapper[] photos = Project.getPhotosFromDataSet(targetDataSet, null, null);
                if (monitor != null) {
                    monitor.newTask("Processing " + type + " images", 0, photos.length);
                }
                for (int i = 0; i < photos.length; i++) {
                    if (monitor != null) {
                        if (monitor.shouldCancel()) {
                            errorList.add(new Status(ProcessImagery.CANCELLED, "Processing cancelled by user"));
                            return;
                        }
                        monitor.position(i);
                    }
                    processPhoto(target, source, type, photos[i], sourceDataSet, options, outliers, prefix, directoryName, quality, statusList, errorList);
                }
            } catch (Exception e) {
                Message.printError("ProcessImageryConsolidation", e, "Error while processing the " + type + " images");
                errorList.add(new Status(ProcessImagery.PROCESS_FAILED, type + ": " + e.getMessage()));
            }
        }
    }

    /* Process one photo of the consolidated project. */
    private static void processPhoto(Project target, Project source, String type, ObjectWrapper photo, I_DataSet sourceDataSet,
                                     Properties options, Set<String> outliers, String prefix, String directoryName, int quality,
                                     StatusList statusList, StatusList errorList) {
        String photoId = null;
        try {
            photoId = target.getPhotoId(photo);
            if (photoId == null || outliers.contains(photoId)) {
                return;
            }
            if (directoryName != null && !directoryName.equalsIgnoreCase(target.getCameraDir(photo))) {
                return;
            }
            /* The same photo in the run. */
            String sourceId = photoId;
            if (prefix != null) {
                if (!photoId.startsWith(prefix + "_")) {
                    return;
                }
                sourceId = photoId.substring(prefix.length() + 1);
            }
            ObjectWrapper sourcePhoto = Project.findPhotoInDataSet(sourceDataSet, sourceId);
            if (sourcePhoto == null) {
                errorList.add(new Status(ProcessImagery.NOT_FOUND, "Photo: " + photoId));
                return;
            }
            String[] targetNames = target.getType().getPhotoImageFileNames(photo, false, false, new MBoolean(false));
            if (targetNames == null || targetNames.length == 0) {
                errorList.add(new Status(ProcessImagery.NOT_FOUND, "Photo: " + photoId));
                return;
            }
            File processed = new File(Files.replaceExtension(targetNames[0], Project.getProcessedPhotoFileExt()));
            PhotoImage image = source.getType().getPhotoImage(null, sourcePhoto, null, options, null, null);
            if (image == null) {
                errorList.add(new Status(ProcessImagery.NOT_FOUND, "Photo: " + photoId));
                return;
            }
            BufferedImage result = Project.TYPE_PHOTO_PANORAMA.equalsIgnoreCase(type)
                ? PhotoImageBuffer.createNormalizedPanoramaSphericImage(image, image.getWidth(), image.getWidth() / 2, null).asBufferedImage(0)
                : image.toBuffered().asBufferedImage(0);
            image.close();
            processed.getAbsoluteFile().getParentFile().mkdirs();
            Properties settings = new Properties();
            settings.setProperty("pixelsize", "24");
            settings.setProperty("compression", "quality");
            settings.setProperty("quality", "" + quality);
            WriteStatus writeStatus = ImageWriteManager.write(processed.getPath(), result, settings, null);
            if (writeStatus != null && writeStatus.getErrorCode() != 0) {
                errorList.add(new Status(ProcessImagery.WRITE_ERROR, "Photo: " + photoId + ", " + writeStatus));
                return;
            }
            statusList.add(new Status(ProcessImagery.PROCESSED, "Photo: " + photoId));
        } catch (Exception e) {
            Message.printError("ProcessImageryConsolidation", e, "Error while processing photo '" + photoId + "'");
            errorList.add(new Status(ProcessImagery.PROCESS_FAILED, "Photo: " + photoId + ", " + e.getMessage()));
        }
    }
}
