/*
 * Shows one dataset in a dialog: its name, data type, CRS and storage format, a check box for its
 * visibility on the map, and a button that zooms the map to it. setDataSet fills the labels from
 * the dataset's description, and enables the check box and zoom button only when the desktop's
 * dataset list holds the dataset. The constructor starts from the list's selected dataset. The
 * JDialog is built on the first setVisible(true) and is owned by the window of the 2D viewport.
 * actionPerformed looks the list item up again on each event, so the visibility and zoom actions
 * do nothing for a dataset no longer in the list.
 */
package com.torvibex.app.torvibex.sidebar;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The window of a TIN or DEM dataset: what the dataset is (name, data type, CRS, storage), whether
 * it shows on the map, and zooming the map to it.
 */
public class TinPanel implements ActionListener {

    private final UIFDesktop desktop;
    /**
     * Null until the first setVisible(true); isVisible, setVisible and setDataSet all check for
     * null before using it.
     */
    private JDialog dialog;
    private final JLabel nameLabel = new JLabel();
    private final JLabel typeLabel = new JLabel();
    private final JLabel crsLabel = new JLabel();
    private final JLabel storageLabel = new JLabel();
    private final JCheckBox visibleBox;
    private final JButton zoomButton;
    private final JButton closeButton;
    private final JPanel panel;
    /**
     * May be null, in which case findItem returns null and the controls stay disabled.
     */
    private I_DataSet dataSet;

    /**
     * @param desktop the desktop holding the map and the dataset list
     */
    public TinPanel(UIFDesktop desktop) {
        this.desktop = desktop;
        visibleBox = OrbitComponents.createCheckBox(Settings.getLanguage("torvibex.tin.visible", "Show on the map"));
        // The box and both buttons share one listener; actionPerformed tells them apart by event
        // source.
        visibleBox.addActionListener(this);
        zoomButton = OrbitComponents.createButton(Settings.getLanguage("torvibex.tin.zoom", "Zoom to Dataset"));
        zoomButton.addActionListener(this);
        closeButton = OrbitComponents.createButton(Settings.getLanguage("torvibex.tin.close", "Close"));
        closeButton.addActionListener(this);

        JPanel info = OrbitComponents.createPanel(new TableLayout(2));
        info.add(new JLabel(Settings.getLanguage("torvibex.tin.name", "Dataset : ")));
        info.add(nameLabel);
        info.add(new JLabel(Settings.getLanguage("torvibex.tin.type", "Data type : ")));
        info.add(typeLabel);
        info.add(new JLabel(Settings.getLanguage("torvibex.tin.crs", "CRS : ")));
        info.add(crsLabel);
        info.add(new JLabel(Settings.getLanguage("torvibex.tin.storage", "Storage : ")));
        info.add(storageLabel);
        JPanel buttons = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(zoomButton);
        buttons.add(closeButton);
        panel = OrbitComponents.createPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(info, BorderLayout.NORTH);
        panel.add(visibleBox, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);

        /* Start with the dataset selected in the dataset list. */
        DataSetListItem selected = desktop.getDataSetList().getSelected();
        // Runs before any dialog exists, so the title is set later, when setVisible builds the
        // dialog.
        setDataSet((selected == null) ? null : selected.getDataSet());
    }

    /**
     * Show a dataset in the window.
     *
     * @param dataSet the TIN or DEM dataset (null for none)
     */
    public void setDataSet(I_DataSet dataSet) {
        this.dataSet = dataSet;
        // Placeholder shown for every field when there is no dataset or a description value is
        // null.
        String none = "-";
        nameLabel.setText((dataSet == null) ? none : dataSet.getDataSetName());
        String type = none;
        String crs = none;
        String storage = none;
        if (dataSet != null) {
            // If reading the description throws, the error is logged; fields assigned before the
            // failure keep their values and the rest stay "-".
            try {
                DataSetDescription description = dataSet.getDataSetDescription();
                type = (description.getDataType() == null) ? none : description.getDataType();
                crs = (description.getCRS() == null) ? none : description.getCRS();
                storage = (description.getStorageFormat() == null) ? none : description.getStorageFormat();
            } catch (Exception e) {
                Message.printError("TinPanel", e, "Unable to read the description of '" + dataSet.getDataSetName() + "'");
            }
        }
        typeLabel.setText(type);
        crsLabel.setText(crs);
        storageLabel.setText(storage);
        // List membership decides the controls: a dataset missing from the list gives a disabled,
        // unchecked box and a disabled zoom button.
        DataSetListItem item = findItem();
        visibleBox.setEnabled(item != null);
        visibleBox.setSelected(item != null && item.isVisible());
        zoomButton.setEnabled(item != null);
        // Retitles an existing dialog so it names the new dataset; before the first show, the
        // title is set at creation instead.
        if (dialog != null) {
            dialog.setTitle(Settings.getLanguage("torvibex.tin.title", "TIN / DEM") + " - " + nameLabel.getText());
        }
    }

    /** @return true while the window shows */
    public boolean isVisible() {
        // False before the dialog has been built.
        return dialog != null && dialog.isVisible();
    }

    /**
     * Show or hide the window; it is made the first time it shows.
     *
     * @param visible true to show it
     */
    public void setVisible(boolean visible) {
        // Builds the dialog only when it is being shown; a hide request before the first show does
        // nothing, because of the null check below.
        if (visible && dialog == null) {
            Window owner = SwingUtilities.getWindowAncestor(desktop.getViewportComponent2D().getComponent());
            dialog = new JDialog(owner);
            dialog.setContentPane(panel);
            dialog.setTitle(Settings.getLanguage("torvibex.tin.title", "TIN / DEM") + " - " + nameLabel.getText());
            // Sizes the dialog to the panel's preferred size, then centres it over the owner
            // window.
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
        }
        if (dialog != null) {
            dialog.setVisible(visible);
        }
    }

    /** The item of the dataset in the dataset list, or null. */
    private DataSetListItem findItem() {
        // find returns null when the list does not hold the dataset, and the controls are disabled
        // in that case.
        return (dataSet == null) ? null : desktop.getDataSetList().find(dataSet);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Looked up on each event, so a dataset removed from the list since setDataSet is not
        // acted on.
        DataSetListItem item = findItem();
        if (e.getSource() == closeButton) {
            // Hides the dialog without disposing it, so the next setVisible(true) reuses it.
            setVisible(false);
        } else if (e.getSource() == visibleBox && item != null) {
            // Applies the box state to the list item and then redraws the 2D view so the change
            // shows.
            item.setVisible(visibleBox.isSelected());
            desktop.getViewportComponent2D().render(true);
        } else if (e.getSource() == zoomButton && item != null) {
            /* Select the dataset and zoom to it. */
            desktop.getDataSetList().setSelected(item);
            // Finds the function group registered under the simple class name; the cast assumes
            // that name maps to a StandardFunctionGroup.
            StandardFunctionGroup standard = (StandardFunctionGroup) desktop.getViewportFunctionManager2D()
                    .findFunctionGroup(StandardFunctionGroup.class.getSimpleName());
            // When no such group is registered, nothing zooms, but the dataset stays selected in
            // the list.
            if (standard != null) {
                standard.getZoomDataSetFunction().getAction().doAction();
            }
        }
    }
}
