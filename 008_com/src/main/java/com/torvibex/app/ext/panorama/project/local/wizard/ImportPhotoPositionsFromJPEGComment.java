package com.torvibex.app.ext.panorama.project.local.wizard;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.jpeg.JpegCommentDirectory;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Imports the photo positions of a camera directory whose JPEG images carry their position in
 * their JPEG comment, as "key=value" pairs separated by ';', ',' or white space: X, Y and
 * optionally Z, Pan, Tilt, Roll and Timestamp (keys in any case). The positions are written as
 * the import file of the camera and imported as ImportPhotoPositions2 does.
 */
public final class ImportPhotoPositionsFromJPEGComment {

    private ImportPhotoPositionsFromJPEGComment() {
    }

    /**
     * Does a camera directory take its positions from JPEG comments: it has JPEG images (in it or
     * in "original"), no locations file, and its first image has a comment with X and Y?
     *
     * @param cameraDirectory The camera directory.
     * @return True for a JPEG comment import.
     */
    public static boolean isJPEGCommentImport(File cameraDirectory) {
        if (cameraDirectory == null || !cameraDirectory.isDirectory()) {
            return false;
        }
        for (String extension : new String[] { "ovt", "ovf", "odb", "shp", "csv" }) {
            if (new File(cameraDirectory, "locations." + extension).exists()) {
                return false;
            }
        }
        File[] images = listImages(cameraDirectory);
        if (images.length == 0) {
            return false;
        }
        Map<String, String> values = readComment(images[0]);
        return values.containsKey("x") && values.containsKey("y");
    }

    /**
     * Import the positions of the JPEG comments of a camera directory of the project.
     *
     * @param cameraName The camera directory name ("panorama1").
     * @param dataType   The data type of the opened project.
     * @param properties The import properties.
     * @param statusList Receives the problems.
     * @param monitor    The progress monitor, or null.
     * @throws Exception If the import file cannot be written.
     */
    public static void doImport(String cameraName, MoMaDataType dataType, Properties properties, StatusList statusList, ProgressMonitor monitor) throws Exception {
        Project project = dataType.getProject();
        File cameraDirectory = new File(project.getProjectDirectory(), cameraName);
        File[] images = listImages(cameraDirectory);
        if (images.length == 0) {
            statusList.add(new Status(ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND, "Camera '" + cameraName + "'"));
            return;
        }
        /* Write the positions read from the comments. */
        File importFile = new File(new File(cameraDirectory, ImportPhotoPositions2.IMPORT_DIRECTORY), ImportPhotoPositions2.IMPORT_LOCATIONS_FILE);
        int count = writeLocations(images, cameraDirectory, importFile, monitor);
        if (count == 0) {
            statusList.add(new Status(ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID, "Camera '" + cameraName + "'"));
            return;
        }
        /* Import the written positions. */
        ImportPhotoPositions2.setProperties(properties, cameraName, importFile.getPath());
        ImportPhotoPositions2.importPhotos(cameraName, project, properties, statusList, monitor);
    }

    /**
     * Write the locations CSV of the images that have a position in their comment.
     *
     * @param images          The images.
     * @param cameraDirectory The camera directory.
     * @param target          The CSV file to write.
     * @param monitor         The progress monitor, or null.
     * @return The number of positions written.
     * @throws Exception If the file cannot be written.
     */
    static int writeLocations(File[] images, File cameraDirectory, File target, ProgressMonitor monitor) throws Exception {
        target.getParentFile().mkdirs();
        int count = 0;
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(java.nio.file.Files.newOutputStream(target.toPath()), StandardCharsets.UTF_8))) {
            writer.write("X;Y;Z;" + PhotoAttributes.PHOTO_ID.getName() + ";" + PhotoAttributes.FILE_NAME.getName() + ";"
                + PhotoAttributes.TIMESTAMP.getName() + ";" + PhotoAttributes.ORIENTATION_PAN.getName() + ";"
                + PhotoAttributes.ORIENTATION_TILT.getName() + ";" + PhotoAttributes.ORIENTATION_ROLL.getName() + "\r\n");
            for (int i = 0; i < images.length; i++) {
                if (monitor != null) {
                    if (monitor.shouldCancel()) {
                        break;
                    }
                    monitor.setMessage("Reading '" + images[i].getName() + "'");
                }
                Map<String, String> values = readComment(images[i]);
                if (!values.containsKey("x") || !values.containsKey("y")) {
                    Message.printWarning("ImportPhotoPositionsFromJPEGComment", "No position in the comment of '" + images[i] + "'");
                    continue;
                }
                /* Images in "original" are named by their base name, as the project finds them; others by path. */
                boolean original = images[i].getParentFile().getName().equals("original");
                String fileName = original ? Files.trimExtension(images[i].getName()) : images[i].getAbsolutePath();
                writer.write(values.get("x") + ";" + values.get("y") + ";" + value(values, "z") + ";"
                    + Files.trimExtension(images[i].getName()) + ";" + fileName + ";" + value(values, "timestamp") + ";"
                    + value(values, "pan") + ";" + value(values, "tilt") + ";" + value(values, "roll") + "\r\n");
                count++;
            }
        }
        return count;
    }

    /* A value of the comment, "" if absent. */
    private static String value(Map<String, String> values, String key) {
        String value = values.get(key);
        return (value == null) ? "" : value;
    }

    /**
     * The JPEG images of a camera directory (or of its "original" directory), sorted by name.
     *
     * @param cameraDirectory The camera directory.
     * @return The images (none if there are none).
     */
    static File[] listImages(File cameraDirectory) {
        ArrayList<File> images = new ArrayList<File>();
        for (File directory : new File[] { cameraDirectory, new File(cameraDirectory, "original") }) {
            File[] files = directory.listFiles();
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                    images.add(file);
                }
            }
            if (images.size() > 0) {
                break;
            }
        }
        return images.toArray(new File[0]);
    }

    /**
     * Read the "key=value" pairs of the JPEG comment of an image (keys in lower case).
     *
     * @param image The image.
     * @return The pairs (none when the image has no comment or cannot be read).
     */
    static Map<String, String> readComment(File image) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        try {
            Metadata metadata = JpegMetadataReader.readMetadata(image);
            for (JpegCommentDirectory directory : metadata.getDirectoriesOfType(JpegCommentDirectory.class)) {
                String comment = directory.getString(JpegCommentDirectory.TAG_COMMENT);
                if (comment == null) {
                    continue;
                }
                for (String pair : comment.split("[;,\\s]+")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        values.put(pair.substring(0, equals).trim().toLowerCase(Locale.ROOT), pair.substring(equals + 1).trim());
                    }
                }
            }
        } catch (Exception e) {
            Message.printWarning("ImportPhotoPositionsFromJPEGComment", "Cannot read the comment of '" + image + "': " + e.getMessage());
        }
        return values;
    }
}
