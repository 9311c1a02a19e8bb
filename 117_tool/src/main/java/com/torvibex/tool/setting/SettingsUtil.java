/*
 * Names the settings files and a set of fixed comment strings, and builds each file's path as
 * "<USERDATAPATH>/settings/" followed by the file name. Each getter passes that text through
 * Settings.replaceMetaMappings so the shared meta mappings can replace the token. One overload of
 * the startup path takes the base folder directly instead.
 */
package com.torvibex.tool.setting;

public final class SettingsUtil {
    /**
     * These are bare file names with no folder. The location getters below join each one to the
     * settings folder.
     */
    public static final String CONFIG_PREFERENCES           = "preferences.ini";
    public static final String CONFIG_CRS                   = "crs.ini";
    public static final String CONFIG_EOS                   = "eos.ini";
    public static final String CONFIG_WMS                   = "wms.ini";
    public static final String CONFIG_OGC                   = "ogc.ini";
    public static final String CONFIG_RECENT                = "recent.ini";
    public static final String CONFIG_FAVORITES             = "favorites.ini";
    public static final String CONFIG_WINDOW                = "window.ini";
    public static final String CONFIG_TAGS_SYSTEM           = "tags.ini";
    public static final String CONFIG_TAGS_RESOURCE         = "tags_resource.ini";
    public static final String CONFIG_TAGS_OBJECT           = "tags_object.ini";
    public static final String CONFIG_STARTUP               = "startup.ini";
    public static final String CONFIG_METADATA              = "metadata.ini";
    public static final String CONFIG_IMAGE_ANNOTATIONS     = "image_annotations.ini";
    
    public static final String COMMENT_TAGS                 = "Orbit Tags";
    public static final String COMMENT_STARTUP              = "Orbit Startup";
    public static final String COMMENT_METADATA             = "Orbit Metadata";
    public static final String COMMENT_IMAGE_ANNOTATIONS    = "Orbit Image Annotations";
    public static final String COMMENT_INSIGHTS             = "Orbit Context Insights";
    public static final String COMMENT_TEST                 = "Orbit Test";
    public static final String COMMENT_VOLUME               = "Orbit Volume";
    public static final String COMMENT_WRITE_OPTIONS        = "Orbit Write Options";
    public static final String COMMENT_LICENSE_CONFIGURATIONS = "Orbit License Configurations";
    public static final String COMMENT_PROJECT              = "Orbit Project";
    public static final String COMMENT_DEM                  = "Orbit DEM";
    public static final String COMMENT_ASSOCIATED_FILES     = "Orbit Associated Files";
    public static final String COMMENT_POINT_CLOUD          = "Orbit Point Cloud";

    // Path to preferences.
    public static String getPreferencesLocation() {
        // The result depends on what the shared meta mappings hold at call time, so changing the
        // <USERDATAPATH> mapping changes every path returned after that.
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_PREFERENCES);
    }

    // Path to crs.
    public static String getCRSLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_CRS);
    }

    // Path to eos.
    public static String getEOSLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_EOS);
    }
    
    // Path to wms.
    public static String getWMSLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_WMS);
    }
    
    // Path to ogc.
    public static String getOGCLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_OGC);
    }
    
    // Path to recent.
    public static String getRecentLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_RECENT);
    }
    
    // Path to favorites.
    public static String getFavoritesLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_FAVORITES);
    }
    
    // Path to window.
    public static String getWindowLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_WINDOW);
    }
    
    // Path to tags.
    public static String getSystemTagsLocation() {
        // The system, resource and object tag files sit in the same settings folder under the
        // separate names CONFIG_TAGS_SYSTEM, CONFIG_TAGS_RESOURCE and CONFIG_TAGS_OBJECT.
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_TAGS_SYSTEM);
    }
    public static String getResourceTagsLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_TAGS_RESOURCE);
    }
    public static String getObjectTagsLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_TAGS_OBJECT);
    }
    
    // Path to startup.
    public static String getStartupLocation() {
        // Points at the same file as the overload below, but takes its base from the
        // <USERDATAPATH> mapping.
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_STARTUP);
    }
    /**
     * Applies no meta mapping, so any token in the base path stays as written. The path is built
     * by plain concatenation: "C:/u" gives "C:/u/settings/startup.ini", a base ending in "/" gives
     * a double slash, and null gives "null/settings/startup.ini".
     */
    public static String getStartupLocation(String userSettingPath) {
        return userSettingPath + "/settings/" + CONFIG_STARTUP;
    }
    
    // Path to metadata.
    public static String getMetadataLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_METADATA);
    }
    
    // Path to image annotations.
    public static String getImageAnnotationsLocation() {
        return Settings.replaceMetaMappings("<USERDATAPATH>/settings/" + CONFIG_IMAGE_ANNOTATIONS);
    }
}
