package com.torvibex.detection.util.shape;

import java.io.File;

/**
 * Listener of changes of the shapes (see {@link ShapeParameters#fireShapeListeners(File)}).
 */
public interface IShapeParametersListener {

    /**
     * A shape file has been created or changed.
     *
     * @param shapeFile shape file
     */
    void changeShape(File shapeFile);
}
