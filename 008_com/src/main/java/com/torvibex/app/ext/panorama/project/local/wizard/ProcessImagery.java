package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.pattern.Pattern;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Processes the imagery of a Mapping Resource: each panorama is normalized (a spherical image
 * without rotation) and each planar image copied, with the blurring, erasing and segmentations
 * of the project applied, an optional mask drawn over it and an optional size, and written as
 * the processed image beside its original (or as JPEG into a target directory).
 */
public final class ProcessImagery {

    public static final Code PROCESSED = new Code(1, "Processed image without error");
    public static final Code EXISTING = new Code(2, "Processed image exists");
    public static final Code PROCESS_FAILED = new Code(101, "Processing image failed");
    public static final Code NOT_FOUND = new Code(102, "Image not found");
    public static final Code WRITE_ERROR = new Code(104, "Image file write error");
    public static final Code CANCELLED = new Code(105, "Cancelled");

    private ProcessImagery() {
    }

    /**
     * Process the images of a project.
     *
     * @param project                  The project.
     * @param imageDirectoryName       Only the photos of this camera directory, or null for all.
     * @param statusList               Receives one status per processed or existing image.
     * @param errorList                Receives the problems.
     * @param monitor                  The progress monitor, or null.
     * @param blurring                 Apply the blurring (and erasing) of the project.
     * @param segmentation             Draw the segmentations of the images.
     * @param segmentationColor        The segmentation color (null for the default).
     * @param segmentationTransparency The segmentation transparency (0..1).
     * @param applyMask                An image drawn over each image (its transparent pixels keep
     *                                 the image), or null/"".
     * @param user                     The user (for user dependent photo positions), or null.
     * @param targetDirectory          Write JPEG images named after the photos here, or null to
     *                                 write the processed images beside the originals.
     * @param jpegQuality              JPEG quality (1..100), 0 for the default.
     * @param scaleFactor              Divide the image size by this factor (1 keeps it).
     * @param photoIdMasks             Only the photos whose id matches one of these patterns, or null.
     * @param properties               "processedImageWidth"/"processedImageHeight" give the size, or null.
     */
    public static void processAll(Project project, String imageDirectoryName, StatusList statusList, StatusList errorList,
                                  ProgressMonitor monitor, boolean blurring, boolean segmentation, Color segmentationColor,
                                  double segmentationTransparency, String applyMask, String user, File targetDirectory,
                                  int jpegQuality, int scaleFactor, String[] photoIdMasks, Properties properties) {
        Properties options = new Properties();
        options.setProperty("ForceOriginal", "true");
        options.setProperty("BlurEnabled", "" + blurring);
        options.setProperty("EraseEnabled", "" + blurring);
        options.setProperty("SegmentationEnabled", "" + segmentation);
        if (segmentationColor != null) {
            options.setProperty("SegmentationColor", Colors.toString(segmentationColor));
        }
        options.setProperty("SegmentationTransparency", "" + segmentationTransparency);
        int width = (properties == null) ? 0 : Numbers.getInteger(properties.getProperty("processedImageWidth"), 0);
        int height = (properties == null) ? 0 : Numbers.getInteger(properties.getProperty("processedImageHeight"), 0);
        BufferedImage mask = readMask(applyMask, errorList);
        MappingUser mappingUser = null;
        if (user != null && user.length() > 0) {
            mappingUser = new MappingUser();
            mappingUser.setUserName(user);
        }

        for (String type : new String[] { Project.TYPE_PHOTO_PANORAMA, Project.TYPE_PHOTO_PLANAR }) {
            try {
                I_DataSet dataSet = project.getDataSet(type);
                if (dataSet == null) {
                    continue;
                }
                ObjectWrapper[] photos = Project.getPhotosFromDataSet(dataSet, null, null);
                Message.print("ProcessImagery", "Processing " + photos.length + " " + type + " photos");
                if (monitor != null) {
                    monitor.newTask("Processing " + type + " images", 0, photos.length);
                }
                for (int i = 0; i < photos.length; i++) {
                    if (monitor != null) {
                        if (monitor.shouldCancel()) {
                            errorList.add(new Status(CANCELLED, "Processing cancelled by user"));
                            return;
                        }
                        monitor.position(i);
                    }
                    processPhoto(project, type, photos[i], mappingUser, imageDirectoryName, options, mask, targetDirectory,
                        jpegQuality, scaleFactor, width, height, photoIdMasks, statusList, errorList, monitor);
                }
                if (monitor != null) {
                    monitor.finishTask();
                }
            } catch (Exception e) {
                Message.printError("ProcessImagery", e, "Error while processing the " + type + " images");
                errorList.add(new Status(PROCESS_FAILED, type + ": " + e.getMessage()));
            }
        }
    }

    /* Process one photo. */
    private static void processPhoto(Project project, String type, ObjectWrapper photo, MappingUser user, String imageDirectoryName,
                                     Properties options, BufferedImage mask, File targetDirectory, int jpegQuality, int scaleFactor,
                                     int width, int height, String[] photoIdMasks, StatusList statusList, StatusList errorList,
                                     ProgressMonitor monitor) {
        String photoId = null;
        try {
            photoId = project.getPhotoId(photo);
            if (!matches(photoId, photoIdMasks)) {
                return;
            }
            if (imageDirectoryName != null && !imageDirectoryName.equalsIgnoreCase(project.getCameraDir(photo))) {
                return;
            }
            /* The original image. */
            String[] originals = project.getType().getPhotoImageFileNames(photo, false, false, new MBoolean(false));
            if (originals == null || originals.length == 0 || !new File(originals[0]).exists()) {
                errorList.add(new Status(NOT_FOUND, "Photo: " + photoId));
                return;
            }
            File target = (targetDirectory == null)
                ? new File(Files.replaceExtension(originals[0], Project.getProcessedPhotoFileExt()))
                : new File(targetDirectory, photoId + ".jpg");
            if (targetDirectory == null && target.exists()) {
                statusList.add(new Status(EXISTING, "Photo: " + photoId));
                return;
            }

            /* Read it with the blurring, erasing and segmentations of the project. */
            PhotoImage image = project.getType().getPhotoImage(user, photo, null, options, null, null);
            if (image == null) {
                errorList.add(new Status(NOT_FOUND, "Photo: " + photoId));
                return;
            }
            int targetWidth = (width > 0) ? width : image.getWidth() / Math.max(1, scaleFactor);
            int targetHeight = (height > 0) ? height : image.getHeight() / Math.max(1, scaleFactor);
            BufferedImage result;
            if (Project.TYPE_PHOTO_PANORAMA.equalsIgnoreCase(type)) {
                /* A panorama is normalized: spherical, centered and without rotation. */
                result = PhotoImageBuffer.createNormalizedPanoramaSphericImage(image, targetWidth, targetHeight, null).asBufferedImage(0);
            } else {
                result = scale(image.toBuffered().asBufferedImage(0), targetWidth, targetHeight);
            }
            image.close();
            if (mask != null) {
                drawMask(result, mask);
            }

            /* Write it. */
            target.getAbsoluteFile().getParentFile().mkdirs();
            Properties settings = new Properties();
            settings.setProperty("pixelsize", "24");
            settings.setProperty("compression", "quality");
            if (jpegQuality > 0) {
                settings.setProperty("quality", "" + jpegQuality);
            }
            WriteStatus writeStatus = ImageWriteManager.write(target.getPath(), result, settings, null);
            if (writeStatus != null && writeStatus.getErrorCode() != 0) {
                errorList.add(new Status(WRITE_ERROR, "Photo: " + photoId + ", " + writeStatus));
                return;
            }
            Message.print("ProcessImagery", "Processed " + type + " photo '" + photoId + "' to '" + target + "'");
            statusList.add(new Status(PROCESSED, "Photo: " + photoId));
        } catch (Exception e) {
            Message.printError("ProcessImagery", e, "Error while processing photo '" + photoId + "'");
            errorList.add(new Status(PROCESS_FAILED, "Photo: " + photoId + ", " + e.getMessage()));
        }
    }

    /**
     * Does a photo id match one of the patterns (any id without patterns)?
     *
     * @param photoId  The photo id.
     * @param patterns The patterns ('*' and '?' wildcards), or null.
     * @return True if it matches.
     */
    static boolean matches(String photoId, String[] patterns) {
        if (patterns == null || patterns.length == 0) {
            return true;
        }
        for (String pattern : patterns) {
            if (photoId != null && Pattern.matches(photoId, pattern.trim())) {
                return true;
            }
        }
        return false;
    }

    /* Read the mask image, or null without one. */
    private static BufferedImage readMask(String applyMask, StatusList errorList) {
        if (applyMask == null || applyMask.trim().length() == 0) {
            return null;
        }
        try {
            BufferedImage mask = ImageIO.read(new File(applyMask));
            if (mask == null) {
                errorList.add(new Status(NOT_FOUND, "Mask: " + applyMask));
            }
            return mask;
        } catch (Exception e) {
            Message.printError("ProcessImagery", e, "Cannot read mask '" + applyMask + "'");
            errorList.add(new Status(NOT_FOUND, "Mask: " + applyMask));
            return null;
        }
    }

    /* Scale an image to a size (the same image when it has the size). */
    private static BufferedImage scale(BufferedImage image, int width, int height) {
        if (image.getWidth() == width && image.getHeight() == height) {
            return image;
        }
        BufferedImage scaled = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        g.dispose();
        return scaled;
    }

    /* Draw a mask, stretched over the whole image. */
    private static void drawMask(BufferedImage image, BufferedImage mask) {
        Graphics2D g = image.createGraphics();
        g.drawImage(mask, 0, 0, image.getWidth(), image.getHeight(), null);
        g.dispose();
    }
}
