package com.torvibex.app.ext.catalog.control;

import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Panel for controlling the Mapping Resources preferences.
 */
public class CatalogPreferencesPanel implements ActionListener, MouseListener {

    /**
     * Reference to the panel.
     */
    private JPanel panel;

    /**
     * Reference to the control center of the application.
     */
    private ControlCenter controlCenter;

    /**
     * Get the preference manager of the application.
     */
    private PreferenceManager preferenceManager;

    /**
     * Get the properties of the preferences.
     */
    private Properties properties;

    /**
     * Reference to the individual radio button (color mapping).
     */
    private JRadioButton individualRadio;

    /**
     * Reference to the orphan radion button (color mapping).
     */
    private JRadioButton orphanRadio;

    /**
     * Reference to the status radion button (color mapping).
     */
    private JRadioButton statusRadio;

    /**
     * Reference to the trajectory check box.
     */
    private JCheckBox trajectoryCheckBox;

    /**
     * Reference to the trajectory label.
     */
    private JLabel trajectoryLabel;

    /**
     * Reference to the checkBox for mapping resource labels.
     */
    private JCheckBox nameLabelsCheckBox;

    /**
     * Reference to the listed radio button (map display mode).
     */
    private JRadioButton listedRadio;

    /**
     * Reference to the selected radio button (map display mode).
     */
    private JRadioButton selectedRadio;

    /**
     * Constructor of the class.
     *
     * @param controlCenter Reference to the control center of the application.
     */
    public CatalogPreferencesPanel(ControlCenter controlCenter) {
        this.controlCenter = controlCenter;
        preferenceManager = this.controlCenter.getPreferenceManager();
        properties = new Properties();
        // Create the individual radio button
        individualRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.panel.overview.radiobutton.individual_resources",
                "Individual resources"));
        individualRadio.addActionListener(this);
        // The default selection is set before the button is added to its group, so it survives the
        // add and stands when no stored value exists.
        individualRadio.setSelected(true);
        // Create the orphan radio button
        orphanRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.panel.overview.radiobutton.orphan_resources",
                "Orphan resources"));
        orphanRadio.addActionListener(this);
        // Create the status radio button
        statusRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.panel.overview.radiobutton.resource_status",
                "Resource status"));
        statusRadio.addActionListener(this);
        // Create the button Group for color mapping
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(individualRadio);
        buttonGroup.add(orphanRadio);
        buttonGroup.add(statusRadio);
        // Create the trajectory checkBox
        trajectoryCheckBox = OrbitComponents.createCheckBox();
        trajectoryCheckBox.addActionListener(this);
        // Create the draw trajectory label
        trajectoryLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.overview.checkbox.trajectory", "Trajectory of opened Mapping Resource"));
        // A JLabel has no action events, so a mouse listener lets the label toggle the trajectory
        // check box.
        trajectoryLabel.addMouseListener(this);
        // Create the panel containing the trajectory components
        JPanel trajectoryPanel = OrbitComponents.createPanel(new HorizontalLayout());
        trajectoryPanel.add(trajectoryCheckBox, HorizontalLayout.place(0));
        trajectoryPanel.add(trajectoryLabel, HorizontalLayout.place(5));
        // Create the listed radio button
        listedRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.panel.overview.radiobutton.listed_resources",
                "Listed resources"));
        listedRadio.addActionListener(this);
        // The default selection is set before the group is built, so it stands when no stored map
        // display value exists.
        listedRadio.setSelected(true);
        // Create the selected radio button
        selectedRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.panel.overview.radiobutton.selected_resources",
                "Selected resources"));
        selectedRadio.addActionListener(this);
        // Create the button Group for map display
        ButtonGroup mapDisplay = new ButtonGroup();
        mapDisplay.add(listedRadio);
        mapDisplay.add(selectedRadio);
        // Create the mapping resources checkBox
        nameLabelsCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("catalog.panel.overview.checkbox.resource_name", "Resource name"));
        nameLabelsCheckBox.addActionListener(this);
        // Panel for map display
        JPanel draw = OrbitComponents.createPanel(new VerticalLayout());
        draw.add(listedRadio, VerticalLayout.place(0));
        draw.add(selectedRadio, VerticalLayout.place(0));
        draw.add(nameLabelsCheckBox, VerticalLayout.place(5));
        draw.add(trajectoryPanel, VerticalLayout.place(10));
        // Panel for color mapping
        JPanel color = OrbitComponents.createPanel(new VerticalLayout());
        color.add(individualRadio, VerticalLayout.place(0));
        color.add(orphanRadio, VerticalLayout.place(0));
        color.add(statusRadio, VerticalLayout.place(0));
        // Panel containing map display
        JPanel mapDisplayScrollPanel = OrbitComponents.createPanel(new VerticalLayout());
        mapDisplayScrollPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("mapping.preferences.label.map_display", "Map Display")));
        mapDisplayScrollPanel.add(draw, VerticalLayout.place(0, true));
        // Panel containing color mapping
        JPanel colorScrollPanel = OrbitComponents.createPanel(new VerticalLayout());
        colorScrollPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("mapping.preferences.label.color_by", "Color Mapping Resources By")));
        colorScrollPanel.add(color, VerticalLayout.place(0, true));
        // Create the panel content
        panel = OrbitComponents.createPanel(new VerticalLayout());
        panel.add(mapDisplayScrollPanel, VerticalLayout.place(0, true));
        panel.add(colorScrollPanel, VerticalLayout.place(5, true));
        // setSelected does not fire ActionEvents, so applying stored values here does not call
        // savePreferences or repaint.
        try {
            PreferencePackage preferencePackage = preferenceManager.getPackage("ext.catalog");
            // Fills the shared properties object, which savePreferences writes back, so keys this
            // panel never sets are kept on save.
            preferencePackage.getProperties(properties);
            // Color Mapping Resources By
            Object value = properties.get("ColorMappingBy");
            // A missing key leaves the default selection in place.
            if (value != null) {
                // Any value other than 1 or 2 selects individual coloring; for example "7" selects
                // individual.
                int type = Numbers.getInteger(value.toString(), 0);
                if (type == 1) {
                    orphanRadio.setSelected(true);
                } else if (type == 2) {
                    statusRadio.setSelected(true);
                } else {
                    individualRadio.setSelected(true);
                }
            }
            // Show Name Labels
            value = properties.get("ShowNameLabels");
            if (value != null) {
                // Stored as "true" or "false" by savePreferences.
                boolean showLabels = Numbers.getBoolean(value.toString(), false);
                nameLabelsCheckBox.setSelected(showLabels);
            }
            // Map Display
            value = properties.get("MapDisplay");
            if (value != null) {
                // Only 1 selects the selected-resources mode; 0 or any other value keeps listed
                // resources.
                int type = Numbers.getInteger(value.toString(), 0);
                if (type == 1) {
                    selectedRadio.setSelected(true);
                } else {
                    listedRadio.setSelected(true);
                }
            }
        } catch (Exception e) {
            // A failed load keeps the defaults plus any values already applied before the failure.
            Message.printError("CatalogPreferencesPanel", e, "Error while loading preferences");
        }
    }

    /**
     * Get the reference to the panel.
     *
     * @return The panel.
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Save the properties.
     */
    private void savePreferences() {
        // Writes all three settings every time, whichever control changed, and flushes them at
        // once.
        try {
            // Color Mapping Resources By
            int colorMapping = 0;
            if (orphanRadio.isSelected()) {
                // By Orphan
                colorMapping = 1;
            } else if (statusRadio.isSelected()) {
                // By Status
                colorMapping = 2;
            }
            // The codes 0, 1 and 2 must match the decoding in the constructor.
            properties.put("ColorMappingBy", "" + colorMapping);
            // Show Name Labels
            boolean showLabels = nameLabelsCheckBox.isSelected();
            // Concatenation stores "true" or "false", which the constructor reads back as a
            // boolean.
            properties.put("ShowNameLabels", "" + showLabels);
            // Map Display
            int mapDisplay = 0;
            if (selectedRadio.isSelected()) {
                // Selected
                mapDisplay = 1;
            }
            properties.put("MapDisplay", "" + mapDisplay);
            // Set the preferences
            PreferencePackage preferencePackage = preferenceManager.getPackage("ext.catalog");
            preferencePackage.setProperties(properties);
            // Without the flush the new values stay in the package and are not persisted.
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("CatalogPreferencesPanel", e, "Error while saving preferences");
        }
    }


    /**
     * Enabled components of the panel.
     */
    public void enabledComponents() {
        String resourceType = controlCenter.getSelectedResourceType();
        // Generic resources never enable the trajectory controls.
        if (resourceType.equals("resource_generic")) {
            // The checkBox and the label are disabled
            trajectoryCheckBox.setEnabled(false);
            trajectoryLabel.setEnabled(false);
            return;
        }
        // Resource types other than generic and mapping leave the enabled state as it is.
        if (resourceType.equals("resource_mapping")) {
            try {
                // The checkBox and the label are disabled
                trajectoryCheckBox.setEnabled(false);
                trajectoryLabel.setEnabled(false);
                MappingResource mappingResource = controlCenter.getSelectedMappingResource();
                // With no selected mapping resource the controls stay disabled.
                if (mappingResource != null) {
                    String catalogType = mappingResource.getCatalogType();
                    String resourcePath = mappingResource.getProjectFile();
                    boolean isOpen = controlCenter.getCatalogExtern().isMappingOpen(catalogType, resourcePath);
                    // Both conditions are required: the mapping must be open and its catalog type
                    // must have trajectories.
                    if (isOpen && controlCenter.getCatalogExtern().hasTrajectories(catalogType)) {
                        // The checkBox and the label are enabled
                        trajectoryCheckBox.setEnabled(true);
                        trajectoryLabel.setEnabled(true);
                    }
                }
            } catch (Exception e) {
                Message.printError("CatalogPreferencesPanel", e, "Error while check trajectories");
            }
        }
    }


    /**
     * Check if the panel is configuring the view to color the resources
     * by orphan resources.
     *
     * @return True if the orphan coloring is selected.
     */
    public boolean useOrphanMappingResourcesColoring() {
        return orphanRadio.isSelected();
    }

    /**
     * Check if the panel is configuring the view to color the resources
     * individually.
     *
     * @return True if the individual coloring is selected.
     */
    public boolean useIndividualMappingResourcesColoring() {
        return individualRadio.isSelected();
    }

    /**
     * Check if the panel is configuring the view to color the resources by status.
     *
     * @return True if the status coloring is selected.
     */
    public boolean useStatusMappingResourcesColoring() {
        return statusRadio.isSelected();
    }

    /**
     * Get the value of the show resource labels checkBox.
     *
     * @return True if we want to draw resource labels.
     */
    public boolean showNameLabels() {
        return nameLabelsCheckBox.isSelected();
    }

    /**
     * Get the value of the listed resources radio button.
     *
     * @return True if we want to draw the listed resources on the map.
     */
    public boolean showListedResources() {
        return listedRadio.isSelected();
    }

    /**
     * Get the value of the selected resources radio button.
     *
     * @return True if we want to draw the selected resources on the map.
     */
    public boolean showSelectedResources() {
        return selectedRadio.isSelected();
    }

    /**
     * Get the reference to the checkBox.
     */
    public JCheckBox getCheckBoxShowTrajectory() {
        return trajectoryCheckBox;
    }

    /**
     * Modify the status of the trajectoryCheckBox (selected or not).
     */
    public void selectCheckBoxShowTrajectory(boolean select) {
        trajectoryCheckBox.setSelected(select);
    }

    /**
     * Modify the visibility of the trajectory.
     *
     * @param isVisible True if the trajectory is visible, false otherwise.
     */
    private void updateTrajectoryVisibility(Boolean isVisible) {
        try {
            MappingResource mappingResource = controlCenter.getSelectedMappingResource();
            // With no selected mapping resource nothing changes and the map is not repainted.
            if (mappingResource != null) {
                String catalogType = mappingResource.getCatalogType();
                controlCenter.getCatalogExtern().visibleTrajectory(catalogType, isVisible);
                // Update the map
                controlCenter.repaintMapcanvas();
            }
        } catch (Exception e) {
            Message.printError("CatalogPreferencesPanel", e, "Error while show trajectory");
        }
    }

    /**
     * An action has been performed.
     *
     * @param event Event to process.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Clicking an already selected radio button still fires an action, so the preferences are
        // rewritten with the same values.
        if (event.getSource() == individualRadio) {
            // Update the status in the preferences
            savePreferences();
            // Refresh the tables
            controlCenter.repaintTables();
            // Update the map
            controlCenter.repaintMapcanvas();
            return;
        }
        if (event.getSource() == orphanRadio) {
            // Update the status in the preferences
            savePreferences();
            // Refresh the tables
            controlCenter.repaintTables();
            // Update the map
            controlCenter.repaintMapcanvas();
            return;
        }
        if (event.getSource() == statusRadio) {
            // Update the status in the preferences
            savePreferences();
            // Refresh the tables
            controlCenter.repaintTables();
            // Update the map
            controlCenter.repaintMapcanvas();
            return;
        }
        if (event.getSource() == nameLabelsCheckBox) {
            // Update the status in the preferences
            savePreferences();
            // Update the map
            controlCenter.repaintMapcanvas();
            return;
        }
        if (event.getSource() == listedRadio) {
            // Update the status in the preferences
            savePreferences();
            // Update the map
            controlCenter.repaintMapcanvas();
            return;
        }
        if (event.getSource() == selectedRadio) {
            // Update the status in the preferences
            savePreferences();
            // Update the map
            controlCenter.repaintMapcanvas();
            return;
        }
        // The trajectory state is not part of the saved preferences, so this branch does not call
        // savePreferences.
        if (event.getSource() == trajectoryCheckBox) {
            // The check box passes null here, while a label click passes the new state.
            updateTrajectoryVisibility(null);
            return;
        }
    }

    /**
     * Mouse has clicked.
     * If we click on the draw trajectory label, the status of the trajectoryCheckBox change.
     *
     * @param event Action to perform
     */
    @Override
    public void mouseClicked(MouseEvent event) {
        if (trajectoryLabel == event.getSource()) {
            // A disabled JLabel still receives mouse events, so the check is needed to keep the
            // label from toggling a disabled check box.
            if (!trajectoryLabel.isEnabled()) {
                return;
            }
            // The new state is computed from the check box, not from the label, so the two always
            // agree.
            boolean select = !trajectoryCheckBox.isSelected();
            // setSelected does not fire an ActionEvent, so actionPerformed is not run; the
            // visibility is updated directly on the next line.
            selectCheckBoxShowTrajectory(select);
            updateTrajectoryVisibility(select);
            return;
        }
    }

    /**
     * MouseListener requires these methods; only clicks are handled.
     */
    @Override
    public void mouseEntered(MouseEvent event) {
        // Not implemented.
    }

    @Override
    public void mouseExited(MouseEvent event) {
        // Not implemented.
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // Not implemented.
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        // Not implemented.
    }
}
