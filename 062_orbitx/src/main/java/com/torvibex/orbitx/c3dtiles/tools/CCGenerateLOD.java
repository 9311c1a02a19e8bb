package com.torvibex.orbitx.c3dtiles.tools;

import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * The external level-of-detail generation tool, which turns 3MX and 3SM meshes into a W3SM
 * multi-resolution mesh written next to the source.
 */
public final class CCGenerateLOD {

    /** The setting with the path of the tool executable. */
    private static final String SETTING_TOOL_PATH = "driver.gltf.generate.lod.tool";

    private CCGenerateLOD() {
    }

    /**
     * True when the tool executable is configured and present.
     */
    public static boolean isAvailable() {
        String tool = Settings.get(SETTING_TOOL_PATH, "");
        return tool.length() > 0 && new File(tool).canExecute();
    }

    /**
     * True when the tool converts a source format (3mx or 3sm, in any case).
     * @param format the source format (file extension without the dot)
     */
    public static boolean isFormatLinkedToThisTool(String format) {
        return Strings.equalsIgnoreCase(format, "3mx") || Strings.equalsIgnoreCase(format, "3sm");
    }

    /**
     * Get the W3SM file the tool writes for a source file: the source with the extension w3sm.
     * @param sourceFile the source file
     */
    public static String returnW3SMFileName(String sourceFile) {
        return FileSystem.replaceExtension(sourceFile, "w3sm");
    }
}
