package com.torvibex.app.ext.consolidation.process;

import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.tool.Numbers;

import java.util.Properties;

/**
 * The options of a consolidation or delivery as properties: the file that holds them, the
 * formats written (vectors, images, point clouds) and what is done with the images and the
 * point cloud of the source ("copy", "move" or "process").
 */
public final class ConsolidationParameters {

    /** The vector formats a delivery writes; the first is the default. */
    public static final String[] VECTOR_FORMATS = {"ovt", "ovf", "shp"};

    /** The image formats a delivery writes; the first is the default. */
    public static final String[] IMAGE_FORMATS = {"omi", "jpg"};

    /** The point cloud formats a delivery writes (those the point cloud writers offer); the first is the default. */
    public static final String[] POINT_CLOUD_FORMATS = StandardWriters.getFileExtensions();

    /* Keys of the properties. */
    static final String DELIVERY_FILE = "delivery.file";
    static final String VECTOR_FORMAT = "vector.format";
    static final String IMAGE_FORMAT = "image.format";
    static final String IMAGE_ORIGINAL = "image.original";
    static final String IMAGE_ORIGINAL_TYPE = "image.original.type";
    static final String IMAGE_PROCESSED = "image.processed";
    static final String IMAGE_PROCESSED_TYPE = "image.processed.type";
    static final String IMAGE_PROCESSED_BLURRING = "image.processed.blurring";
    static final String POINT_CLOUD_FORMAT = "pointcloud.format";
    static final String POINT_CLOUD_TYPE = "pointcloud.type";
    static final String CREATE_IMAGE_SUB_DIRS = "image.create.sub.dirs";

    private ConsolidationParameters() {
    }

    /**
     * Makes the properties of a delivery. Null values are left out, so the getters give their
     * defaults for them.
     *
     * @param deliveryFile       The file holding the delivery settings.
     * @param vectorFormat       The vector format ("ovt", "ovf", "shp").
     * @param imageFormat        The image format ("omi", "jpg").
     * @param imageOriginal      "true" to deliver the original images.
     * @param imageOriginalType  "copy" or "move" for the original images.
     * @param imageProcessed     "true" to deliver the processed images.
     * @param imageProcessedType "copy", "move" or "process" for the processed images.
     * @param blurring           "true" to blur the processed images.
     * @param pointCloudFormat   The point cloud format ("opc", "las", ...).
     * @param pointCloudType     "copy", "move" or "process" for the point cloud.
     * @param createImageSubDirs "true" to put the images of each run in a directory of its own.
     * @return The properties.
     */
    public static Properties getProperties(String deliveryFile, String vectorFormat, String imageFormat,
                                           String imageOriginal, String imageOriginalType, String imageProcessed,
                                           String imageProcessedType, String blurring, String pointCloudFormat,
                                           String pointCloudType, String createImageSubDirs) {
        Properties properties = new Properties();
        put(properties, DELIVERY_FILE, deliveryFile);
        put(properties, VECTOR_FORMAT, vectorFormat);
        put(properties, IMAGE_FORMAT, imageFormat);
        put(properties, IMAGE_ORIGINAL, imageOriginal);
        put(properties, IMAGE_ORIGINAL_TYPE, imageOriginalType);
        put(properties, IMAGE_PROCESSED, imageProcessed);
        put(properties, IMAGE_PROCESSED_TYPE, imageProcessedType);
        put(properties, IMAGE_PROCESSED_BLURRING, blurring);
        put(properties, POINT_CLOUD_FORMAT, pointCloudFormat);
        put(properties, POINT_CLOUD_TYPE, pointCloudType);
        put(properties, CREATE_IMAGE_SUB_DIRS, createImageSubDirs);
        return properties;
    }

    /* Sets a value; a null value is left out. */
    static void put(Properties properties, String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    /* A flag; missing or unreadable gives the default. */
    static boolean flag(Properties properties, String key, boolean defaultValue) {
        return properties == null ? defaultValue : Numbers.getBoolean(properties.getProperty(key), defaultValue);
    }

    /* A text; missing gives the default. */
    static String text(Properties properties, String key, String defaultValue) {
        return properties == null ? defaultValue : properties.getProperty(key, defaultValue);
    }

    /**
     * @param properties The properties.
     * @return The file holding the delivery settings, or null.
     */
    public static String getDeliveryFileName(Properties properties) {
        return text(properties, DELIVERY_FILE, null);
    }

    /**
     * @param properties The properties.
     * @return The vector format, by default the first of {@link #VECTOR_FORMATS}.
     */
    public static String getVectorFormat(Properties properties) {
        return text(properties, VECTOR_FORMAT, VECTOR_FORMATS[0]);
    }

    /**
     * @param properties The properties.
     * @return True to deliver the original images (default true).
     */
    public static boolean getImageOriginal(Properties properties) {
        return flag(properties, IMAGE_ORIGINAL, true);
    }

    /**
     * @param properties The properties.
     * @return "copy" (default) or "move" for the original images.
     */
    public static String getImageOriginalType(Properties properties) {
        return text(properties, IMAGE_ORIGINAL_TYPE, "copy");
    }

    /**
     * @param properties The properties.
     * @return True to deliver the processed images (default true).
     */
    public static boolean getImageProcessed(Properties properties) {
        return flag(properties, IMAGE_PROCESSED, true);
    }

    /**
     * @param properties The properties.
     * @return "copy" (default), "move" or "process" for the processed images.
     */
    public static String getImageProcessedType(Properties properties) {
        return text(properties, IMAGE_PROCESSED_TYPE, "copy");
    }

    /**
     * @param properties The properties.
     * @return True to blur the processed images (default false).
     */
    public static boolean getImageProcessedBlurring(Properties properties) {
        return flag(properties, IMAGE_PROCESSED_BLURRING, false);
    }

    /**
     * @param properties The properties.
     * @return The point cloud format, by default the first of {@link #POINT_CLOUD_FORMATS}.
     */
    public static String getPointCloudFormat(Properties properties) {
        return text(properties, POINT_CLOUD_FORMAT, POINT_CLOUD_FORMATS[0]);
    }

    /**
     * @param properties The properties.
     * @return "copy" (default), "move" or "process" for the point cloud.
     */
    public static String getPointCloudType(Properties properties) {
        return text(properties, POINT_CLOUD_TYPE, "copy");
    }

    /**
     * @param properties The properties.
     * @return True to put the images of each run in a directory of its own (default false).
     */
    public static boolean getCreateImageSubDirs(Properties properties) {
        return flag(properties, CREATE_IMAGE_SUB_DIRS, false);
    }
}
