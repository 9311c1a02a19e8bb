package com.torvibex.app.torvibex.tool.convert_2d_to_3d;

import com.torvibex.tool.Files;

import java.io.File;

/**
 * The files of one 2D to 3D conversion: the source, the target with the converted objects and,
 * beside it, the target with the objects for which no height was found.
 */
public final class Convert2dTo3DFiles {

    /** Added to the name of a converted dataset. */
    private static final String TARGET_SUFFIX = "_3d";
    /** Added to the target name for the objects without result. */
    private static final String NO_RESULTS_SUFFIX = "_no_results";

    private final File sourceFile;
    private final File targetFile;

    /**
     * @param sourceFile the 2D source dataset
     * @param targetFile the target dataset for the converted objects
     */
    public Convert2dTo3DFiles(File sourceFile, File targetFile) {
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
    }

    /**
     * Propose a target path for a source: its name with "_3d" and the given extension, in the
     * same folder; a number is added when that file exists ("roads_3d_2.ovf").
     * @param sourcePath the source path
     * @param extension the target extension, without dot
     * @return the first free target path
     */
    public static String getNewTargetPath(String sourcePath, String extension) {
        String base = Files.trimExtension(sourcePath) + TARGET_SUFFIX;
        String path = base + "." + extension;
        for (int i = 2; new File(path).exists(); i++) {
            path = base + "_" + i + "." + extension;
        }
        return path;
    }

    /**
     * @return the source dataset
     */
    public File getSourceFile() {
        return sourceFile;
    }

    /**
     * @return the target dataset with the converted objects
     */
    public File getTargetFileWithResults() {
        return targetFile;
    }

    /**
     * @return the dataset beside the target with the objects that could not be converted
     */
    public File getTargetFileWithNoResults() {
        return new File(Files.addNameSuffix(targetFile.getPath(), NO_RESULTS_SUFFIX));
    }
}
