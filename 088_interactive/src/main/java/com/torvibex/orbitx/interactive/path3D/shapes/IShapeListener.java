package com.torvibex.orbitx.interactive.path3D.shapes;

import java.io.File;

/**
 * Gives a shape component its shapes and is told when the selected shape changes.
 */
public interface IShapeListener {

    /** Get the directory with the shape datasets. */
    File getShapesDirectory();

    /** Get the shape file to select (null for none). */
    File getSelectedShapeFile();

    /** The selected shape has changed. */
    void shapeChanged();
}
