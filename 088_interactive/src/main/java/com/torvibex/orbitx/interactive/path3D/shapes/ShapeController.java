package com.torvibex.orbitx.interactive.path3D.shapes;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;

/**
 * Static helpers for the shape of a project: a dataset "shape.ovf" (with its .ord and optional
 * .olg) in the "shape" directory of the project.
 */
public final class ShapeController {

    /** Extensions of the files of a shape dataset. */
    private static final String[] EXTENSIONS = {"ovf", "ord", "olg"};

    private ShapeController() {
    }

    /** Get the shape directory of a project directory. */
    public static File getShapeDirectory(File projectDirectory) {
        return new File(projectDirectory, "shape");
    }

    /** Get the shape file of a shape directory. */
    public static File getShapeFile(File shapeDirectory) {
        return new File(shapeDirectory, "shape.ovf");
    }

    /** Return true (else log an error) when the shape directory exists. */
    public static boolean hasShapeDirectory(File shapeDirectory) {
        if (shapeDirectory == null || !shapeDirectory.exists()) {
            Message.printError("ShapeController", "Can't find the 'shape' directory.");
            return false;
        }
        return true;
    }

    /** Return true (else log an error) when the shape file exists. */
    public static boolean hasShapeFile(File shapeFile) {
        if (shapeFile == null || !shapeFile.exists()) {
            Message.printError("ShapeController", "Can't find the 'shape' file.");
            return false;
        }
        return true;
    }

    /** Return true (else log an error) when the shape dataset is open and holds vectors. */
    public static boolean canOpenShapeDataSet(I_DataSet dataSet) {
        if (dataSet == null) {
            Message.printError("ShapeController", "Can't open the 'shape' dataset.");
            return false;
        }
        if (!ResourceUtils.isVectorDataSet(dataSet)) {
            Message.printError("ShapeController", "No vector shape dataset available.");
            return false;
        }
        return true;
    }

    /** Delete the shape dataset of a shape directory. */
    public static void deleteShapeFile(File shapeDirectory) {
        File shapeFile = getShapeFile(shapeDirectory);
        for (String extension : EXTENSIONS) {
            File file = new File(Files.replaceExtension(shapeFile.getPath(), extension));
            if (file.exists()) {
                Files.deleteFile(file, false);
            }
        }
    }

    /**
     * Copy a shape dataset (its .ovf, .ord and, when present, .olg) as the shape of a shape
     * directory, which is created when needed.
     */
    public static void saveShapeFile(File shapeDirectory, File sourceFile) {
        try {
            if (!shapeDirectory.exists()) {
                shapeDirectory.mkdirs();
            }
            File shapeFile = getShapeFile(shapeDirectory);
            for (String extension : EXTENSIONS) {
                File source = new File(Files.replaceExtension(sourceFile.getPath(), extension));
                if (source.exists()) {
                    Files.copyFile(source, new File(Files.replaceExtension(shapeFile.getPath(), extension)), null);
                }
            }
        } catch (Exception e) {
            Message.printError("ShapeController", e, "Error while save shape file");
        }
    }
}
