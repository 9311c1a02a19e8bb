package com.torvibex.app.ext.shapecreator.model;

import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A shape location: a "shapes_..." folder of the user's data holding shape files (".ovf"), with
 * its display name and whether its shapes take a direction and anchor points.
 */
public final class ShapeLocation {

    private final String name;
    private final File shapesDirectory;
    private final boolean setDirection;
    private final boolean setAnchorpoint;

    /** The shapes of the folder, read when first asked. */
    private ArrayList<ShapeItem> shapeItems;

    /**
     * @param name the display name
     * @param shapesDirectory the folder of the shapes
     * @param setDirection true when its shapes take a direction
     * @param setAnchorpoint true when its shapes take anchor points
     */
    public ShapeLocation(String name, File shapesDirectory, boolean setDirection, boolean setAnchorpoint) {
        this.name = name;
        this.shapesDirectory = shapesDirectory;
        this.setDirection = setDirection;
        this.setAnchorpoint = setAnchorpoint;
    }

    /** @return the display name */
    public String getName() {
        return name;
    }

    /** @return the folder of the shapes */
    public File getShapesDirectory() {
        return shapesDirectory;
    }

    /** @return true when the shapes take a direction */
    public boolean getSetDirection() {
        return setDirection;
    }

    /** @return true when the shapes take anchor points */
    public boolean getSetAnchorpoint() {
        return setAnchorpoint;
    }

    /** @return the shapes of the folder, by name */
    public ArrayList<ShapeItem> getShapeItems() {
        if (shapeItems == null) {
            refreshShapeItems();
        }
        return shapeItems;
    }

    /** Read the shapes of the folder again: its ".ovf" files, by name. */
    public void refreshShapeItems() {
        ArrayList<ShapeItem> items = new ArrayList<ShapeItem>();
        File[] files = shapesDirectory.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && ShapeParameters.getShortName(file) != null) {
                    items.add(new ShapeItem(file));
                }
            }
        }
        Message.print("ShapeLocation", "Location '" + name + "' has " + items.size() + " shapes");
        shapeItems = items;
    }
}
