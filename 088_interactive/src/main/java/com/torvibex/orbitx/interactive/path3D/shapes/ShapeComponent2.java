package com.torvibex.orbitx.interactive.path3D.shapes;

import com.torvibex.detection.util.shape.ShapeDataSet;

import java.io.File;

/**
 * A shape combo box that gives the selected shape as a file, and after filling selects the
 * shape file of the listener when it has one.
 */
public final class ShapeComponent2 extends ShapeComponent {

    /**
     * @param listener gives the shapes directory and the file to select
     */
    public ShapeComponent2(IShapeListener listener) {
        super(listener);
    }

    @Override
    public void fillComboBoxShapes() {
        super.fillComboBoxShapes();
        File selected = listener.getSelectedShapeFile();
        if (selected == null || !setShapeInComboBox(selected)) {
            selectFirstShapeInComboBox();
        }
    }

    /** Get the selected shape file (null when no shape is selected). */
    public File getSelectedShapeFile() {
        ShapeDataSet shape = getSelectedShapeDataSet();
        return (shape == null) ? null : new File(shape.getDataSetName());
    }
}
