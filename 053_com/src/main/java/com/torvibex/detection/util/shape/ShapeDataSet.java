package com.torvibex.detection.util.shape;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.tool.Numbers;

import java.io.File;

/**
 * A shape dataset (a shape file) with its position on the path. The position starts as stored
 * beside the shape file (see {@link ShapeParameters#getPositionOnPath(File)}), else at (0, 0).
 */
public final class ShapeDataSet {

    /** Path of the shape file */
    private final String dataSetName;
    /** Is the shape in use? */
    private final boolean active;
    /** Position on the path (offset of the shape) */
    private Coord2dDouble positionOnPath;

    /**
     * @param dataSetName path of the shape file
     * @param active      is the shape in use?
     */
    public ShapeDataSet(String dataSetName, boolean active) {
        this.dataSetName = dataSetName;
        this.active = active;
        Coord2dDouble stored = ShapeParameters.getPositionOnPath(new File(dataSetName));
        this.positionOnPath = stored != null ? stored : new Coord2dDouble(0, 0);
    }

    /**
     * @return the path of the shape file
     */
    public String getDataSetName() {
        return dataSetName;
    }

    /**
     * @return is the shape in use?
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return the position on the path
     */
    public Coord2dDouble getPositionOnPath() {
        return positionOnPath;
    }

    /**
     * Set the position on the path from its text "x_y"; a text that is not of this form sets
     * (0, 0).
     *
     * @param position position text, or null
     */
    public void setPositionOnPath(String position) {
        double x = 0;
        double y = 0;
        if (position != null) {
            String[] values = position.split("_");
            if (values.length == 2) {
                x = Numbers.getDouble(values[0].trim(), 0);
                y = Numbers.getDouble(values[1].trim(), 0);
            }
        }
        positionOnPath = new Coord2dDouble(x, y);
    }
}
