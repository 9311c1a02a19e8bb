package com.torvibex.app.ext.consolidation.process2;

import com.torvibex.tool.Numbers;

import java.util.Properties;

/**
 * The options of a delivery of the second kind as properties: as those of the first kind
 * ({@link com.torvibex.app.ext.consolidation.process.ConsolidationParameters}, under the same
 * keys), without an image format and with the choice to optimize the images.
 */
public final class ConsolidationParameters {

    /** The point cloud formats a delivery writes; the first is the default. */
    public static final String[] POINT_CLOUD_FORMATS = com.torvibex.app.ext.consolidation.process.ConsolidationParameters.POINT_CLOUD_FORMATS;

    /* Key of the optimize choice. */
    private static final String IMAGE_OPTIMIZE = "image.optimize";

    private ConsolidationParameters() {
    }

    /**
     * Makes the properties of a delivery. Null values are left out, so the getters give their
     * defaults for them.
     *
     * @param deliveryFile       The file holding the delivery settings.
     * @param vectorFormat       The vector format ("ovt", "ovf", "shp").
     * @param imageOriginal      "true" to deliver the original images.
     * @param imageOriginalType  "copy" or "move" for the original images.
     * @param imageProcessed     "true" to deliver the processed images.
     * @param imageProcessedType "copy" or "move" for the processed images.
     * @param imageOptimize      "true" to optimize the images delivered.
     * @param blurring           "true" to blur the optimized images.
     * @param pointCloudFormat   The point cloud format ("opc", "las", ...).
     * @param pointCloudType     "nothing" or "process" for the point cloud.
     * @param createImageSubDirs "true" to put the images of each run in a directory of its own.
     * @return The properties.
     */
    public static Properties getProperties(String deliveryFile, String vectorFormat, String imageOriginal,
                                           String imageOriginalType, String imageProcessed, String imageProcessedType,
                                           String imageOptimize, String blurring, String pointCloudFormat,
                                           String pointCloudType, String createImageSubDirs) {
        Properties properties = com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getProperties(deliveryFile,
                vectorFormat, null, imageOriginal, imageOriginalType, imageProcessed, imageProcessedType, blurring,
                pointCloudFormat, pointCloudType, createImageSubDirs);
        if (imageOptimize != null) {
            properties.setProperty(IMAGE_OPTIMIZE, imageOptimize);
        }
        return properties;
    }

    /**
     * @param properties The properties.
     * @return True to optimize the images delivered (default false).
     */
    public static boolean getImageOptimize(Properties properties) {
        return properties != null && Numbers.getBoolean(properties.getProperty(IMAGE_OPTIMIZE), false);
    }

    /** @param properties The properties. @return The file holding the delivery settings, or null. */
    public static String getDeliveryFileName(Properties properties) {
        return com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getDeliveryFileName(properties);
    }

    /** @param properties The properties. @return The vector format. */
    public static String getVectorFormat(Properties properties) {
        return com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getVectorFormat(properties);
    }

    /** @param properties The properties. @return True to deliver the original images. */
    public static boolean getImageOriginal(Properties properties) {
        return com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getImageOriginal(properties);
    }

    /** @param properties The properties. @return "copy" or "move" for the original images. */
    public static String getImageOriginalType(Properties properties) {
        return com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getImageOriginalType(properties);
    }

    /** @param properties The properties. @return True to deliver the processed images. */
    public static boolean getImageProcessed(Properties properties) {
        return com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getImageProcessed(properties);
    }

    /** @param properties The properties. @return "copy" or "move" for the processed images. */
    public static String getImageProcessedType(Properties properties) {
        return com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getImageProcessedType(properties);
    }

    /** @param properties The properties. @return True to blur the optimized images. */
    public static boolean getImageProcessedBlurring(Properties properties) {
        return com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getImageProcessedBlurring(properties);
    }

    /** @param properties The properties. @return The point cloud format. */
    public static String getPointCloudFormat(Properties properties) {
        return com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getPointCloudFormat(properties);
    }

    /** @param properties The properties. @return "nothing" or "process" for the point cloud. */
    public static String getPointCloudType(Properties properties) {
        return com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getPointCloudType(properties);
    }

    /** @param properties The properties. @return True to put the images of each run in a directory of its own. */
    public static boolean getCreateImageSubDirs(Properties properties) {
        return com.torvibex.app.ext.consolidation.process.ConsolidationParameters.getCreateImageSubDirs(properties);
    }
}
