package com.torvibex.orbitx.interactive.path3D.shapes;

import com.torvibex.detection.util.shape.ShapeDataSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A combo box with the shape datasets (".ovf" files) of the shapes directory of the listener,
 * each shown with a small picture of its first object. The listener is told when the user
 * chooses another shape.
 */
public class ShapeComponent implements ActionListener {

    protected final IShapeListener listener;
    private final JComboBox<ShapeDataSet> comboBox;
    private final ShapeComboBoxRenderer renderer;
    private final JPanel panel;
    /** True while the code fills the combo box or selects in it: only the user's choices are reported. */
    private boolean filling;

    /**
     * @param listener gives the shapes directory and is told about changes
     */
    public ShapeComponent(IShapeListener listener) {
        this.listener = listener;
        this.renderer = new ShapeComboBoxRenderer();
        this.comboBox = OrbitComponents.createComboBox();
        this.comboBox.setRenderer(renderer);
        this.comboBox.addActionListener(this);
        this.panel = OrbitComponents.createPanel(new HorizontalLayout());
        this.panel.add(comboBox, HorizontalLayout.place(0, true, true));
    }

    /** Get the panel with the combo box. */
    public JComponent getComponent() {
        return panel;
    }

    /** Enable or disable the combo box. */
    public void enabledComponents(boolean enabled) {
        comboBox.setEnabled(enabled);
    }

    /**
     * Fill the combo box with the shape files of the shapes directory, sorted by name, after the
     * entry that selects no shape.
     */
    public void fillComboBoxShapes() {
        filling = true;
        try {
            comboBox.removeAllItems();
            renderer.clear();
            /* The null entry selects no shape. */
            comboBox.addItem(null);
            renderer.set(null, ShapeComboBoxRenderer.createChooseLabel());
            File directory = listener.getShapesDirectory();
            File[] files = (directory == null) ? null : directory.listFiles();
            if (files == null) {
                return;
            }
            Arrays.sort(files);
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            try {
                for (File file : files) {
                    if (!file.isFile() || !file.getName().toLowerCase().endsWith(".ovf")) {
                        continue;
                    }
                    ShapeDataSet shape = new ShapeDataSet(file.getPath(), false);
                    I_DataSet dataSet = client.openDataSet(file.getPath());
                    renderer.set(shape, ShapeComboBoxRenderer.createLabel(dataSet, file.getName()));
                    client.closeDataSet(file.getPath());
                    comboBox.addItem(shape);
                }
            } finally {
                client.close();
            }
        } catch (Exception e) {
            Message.printError("ShapeComponent", e, "Error while fill the shapes");
        } finally {
            filling = false;
        }
    }

    /** Select the first shape (the entry that selects no shape when there is none). */
    public void selectFirstShapeInComboBox() {
        select(comboBox.getItemCount() > 1 ? 1 : 0);
    }

    /* Selects an entry without telling the listener. */
    private void select(int index) {
        filling = true;
        try {
            comboBox.setSelectedIndex(index);
        } finally {
            filling = false;
        }
    }

    /**
     * Select a shape file.
     * @return true when the file is in the combo box
     */
    public boolean setShapeInComboBox(File file) {
        return file != null && setShapeInComboBox(file.getPath());
    }

    /**
     * Select a shape by its dataset name (its path or its file name).
     * @return true when the shape is in the combo box
     */
    public boolean setShapeInComboBox(String name) {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            ShapeDataSet item = comboBox.getItemAt(i);
            if (item != null && (item.getDataSetName().equals(name) || new File(item.getDataSetName()).getName().equals(name))) {
                select(i);
                return true;
            }
        }
        return false;
    }

    /** Get the selected shape dataset (null when no shape is selected). */
    public ShapeDataSet getSelectedShapeDataSet() {
        return (ShapeDataSet) comboBox.getSelectedItem();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (!filling) {
            listener.shapeChanged();
        }
    }
}
