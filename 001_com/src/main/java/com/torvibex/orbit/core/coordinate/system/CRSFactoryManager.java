package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * Folders and file names of the CRS resources: vertical grids (vertical_CODE.ini) and projection
 * grids (projection_grid_CODE.ini), in a system and a user folder set by the settings
 * system.crs.folder and user.crs.folder.
 */
public final class CRSFactoryManager {
    private static final String VERTICAL_PREFIX = "vertical_";
    private static final String PROJECTION_GRID_PREFIX = "projection_grid_";
    private static final String EXTENSION = ".ini";

    private CRSFactoryManager() {
    }

    /** Gets the system CRS folder, meta mappings expanded. */
    public static String getSystemCRSFolder() {
        return Settings.replaceMetaMappings(Settings.get("system.crs.folder", "<SYSTEMPATH>/crs"));
    }

    /** Gets the user CRS folder, meta mappings expanded. */
    public static String getUserCRSFolder() {
        return Settings.replaceMetaMappings(Settings.get("user.crs.folder", "<USERDATAPATH>/crs"));
    }

    /** Tells if a file name (with extension) is the configuration of a projection grid. */
    public static boolean isProjectionGrid(String fileName) {
        return fileName != null && fileName.startsWith(PROJECTION_GRID_PREFIX) && fileName.endsWith(EXTENSION);
    }

    /** Tells if a file name (with extension) is the configuration of a vertical grid. */
    public static boolean isVerticalGrid(String fileName) {
        return fileName != null && fileName.startsWith(VERTICAL_PREFIX) && fileName.endsWith(EXTENSION);
    }

    /** Gets the path of the projection grid configuration of a CRS in a folder. */
    public static String getProjectionGridFile(String folder, CRS crs) {
        return new File(folder, PROJECTION_GRID_PREFIX + crs.getStringCode() + EXTENSION).getPath();
    }

    /** Gets the path of the vertical grid configuration of a CRS in a folder. */
    public static String getVerticalGridFile(String folder, CRS crs) {
        return new File(folder, VERTICAL_PREFIX + crs.getStringCode() + EXTENSION).getPath();
    }
}
