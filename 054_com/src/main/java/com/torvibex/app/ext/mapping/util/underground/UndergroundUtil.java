package com.torvibex.app.ext.mapping.util.underground;

import com.torvibex.orbitx.uif.util.FileSelection;

import java.io.File;

import javax.swing.JPanel;

/**
 * Static methods for the underground (ground penetrating radar, GPR) data of a mapping resource,
 * kept in its "gpr" directory.
 */
public final class UndergroundUtil {

    /** Extensions of the GPR files that can be chosen. */
    private static final String[] GPR_EXTENSIONS = { "dzt", "rd3", "dt1", "sgy" };

    /** Descriptions of the GPR files, parallel to the extensions. */
    private static final String[] GPR_DESCRIPTIONS = {
        "GSSI radar file", "MALA radar file", "Sensors & Software radar file", "SEG-Y file" };

    private UndergroundUtil() {
    }

    /**
     * Get the GPR directory of a mapping resource.
     * @param projectDirectory the resource directory
     * @return the "gpr" directory, which may not exist
     */
    public static File getGprDirectory(File projectDirectory) {
        return new File(projectDirectory, "gpr");
    }

    /**
     * Tests if a mapping resource has a GPR directory.
     * @param projectDirectory the resource directory
     * @return true when its "gpr" directory exists
     */
    public static boolean hasGprDirectory(File projectDirectory) {
        return getGprDirectory(projectDirectory).isDirectory();
    }

    /**
     * Tests if a directory is a GPR directory (a directory named "gpr").
     * @param directory the directory, may be null
     * @return true for an existing directory named "gpr"
     */
    public static boolean isGprDirectory(File directory) {
        return directory != null && directory.isDirectory() && directory.getName().equals("gpr");
    }

    /**
     * Let the user choose a GPR file.
     * @param panel the panel the file dialog belongs to
     * @return the chosen file, or null when none was chosen
     */
    public static String getGprFile(JPanel panel) {
        String file = FileSelection.selectReadFile(null, panel, null, GPR_EXTENSIONS, GPR_DESCRIPTIONS);
        if (file == null || file.trim().length() == 0) {
            return null;
        }
        return file;
    }
}
