package com.torvibex.detection.util.dem;

import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.message.Message;

import java.io.File;

public class DemUtils {
    /**
     * Find the lowest value in the MultiImage.
     * @param filePath Path to the DEM file. The file should be an OMI format.
     * @return Lowest value, or null if there was a problem reading the dem.
     */
    public static Double getLowestOMIValue(String filePath) {
        Message.print("DemUtils", "Getting lowest value in OMI: " + filePath);
        File demFile = new File(filePath);
        if (!demFile.exists()) {
            Message.print("DemUtils", "Error: dem filepath does not exist.");
            return null;
        }

        FileImage demMultiImage = null;
        try {
            demMultiImage = new FileImage(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Double minValue = null;
        // MAX_VALUE marks that nothing was found: a band that is empty, or whose pixels are all
        // NaN or MAX_VALUE, leaves it unchanged and gives null.
        Double iterativeMinValue = Double.MAX_VALUE;

        // Get minimum value by searching through the first band of the image
        try { // try for double values
            // Only band 0 is searched.
            double[] pixels = RasterImage.readDoubleImage(demMultiImage, 0);
            for (double h : pixels) {
                if (h < iterativeMinValue) {
                    iterativeMinValue = h;
                }
            }
            if (!iterativeMinValue.equals(Double.MAX_VALUE)) {
                minValue = iterativeMinValue;
            }
        } catch (Exception e) {
        }

        // The float read runs only when the double read threw or found nothing; iterativeMinValue
        // is then still MAX_VALUE, so no double result leaks in.
        if (minValue == null) {
            // Not double values, now try for float values.
            try {
                float[] pixels = RasterImage.readFloatImage(demMultiImage, 0);
                // Each float is widened to double for the comparison and the returned Double.
                for (double h : pixels) {
                    if (h < iterativeMinValue) {
                        iterativeMinValue = h;
                    }
                }
                if (!iterativeMinValue.equals(Double.MAX_VALUE)) {
                    minValue = iterativeMinValue;
                }
            } catch (Exception e) {
            }
        }

        // The image is closed on every path once both reads are done, whether or not a value was
        // found.
        if (demMultiImage != null) {
            demMultiImage.close(true);
        }

        if (minValue == null) {
            Message.print("DemUtils", "Failed to get lowest value in OMI.");
        } else {
            Message.print("DemUtils", "Lowest value in OMI: " + minValue);
        }

        return minValue;
    }
}
