package com.torvibex.app.ext.publisher.service;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

/**
 * This class contains some methods shared by the services.
 */
public class ServiceUtil {

    /***********************************************************/
    /** Generic getters                                       **/
    /***********************************************************/
    /**
     * Get the default JPEGCompression value
     *
     * @return The default compression value
     */
    public static int getDefaulJPEGCompression() {
        // Reads the setting publisher.default_jpegcompression, passing 75 to Numbers.getInteger as
        // the fallback value.
        return Numbers.getInteger(Settings.get("publisher.default_jpegcompression", ""), 75);
    }

}
