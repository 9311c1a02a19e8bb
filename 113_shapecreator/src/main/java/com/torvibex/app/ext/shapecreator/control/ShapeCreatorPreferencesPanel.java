/*
 * Lets the user pick a shape location from a combo box, edit its display name and its direction
 * and anchor point flags, and save them. The first combo entry is a placeholder holding null;
 * while it is selected the fields are empty and disabled. Save writes through
 * ShapeParameters.saveSettings into the location's shapes directory, asks the extension to reload
 * its locations, and then rebuilds the combo box.
 */
package com.torvibex.app.ext.shapecreator.control;

import com.torvibex.app.ext.shapecreator.ShapeCreatorExtension;
import com.torvibex.app.ext.shapecreator.model.ShapeLocation;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The preferences of the shape locations: the display name of a location and whether its shapes
 * take a direction and anchor points, kept in the location's "settings.ini".
 */
public final class ShapeCreatorPreferencesPanel implements ActionListener {

    private final ShapeCreatorExtension extension;
    private final JPanel panel;
    private final JComboBox locationComboBox;
    private final JTextField nameField;
    private final JCheckBox directionCheckBox;
    private final JCheckBox anchorpointCheckBox;
    private final JButton saveButton;

    /**
     * @param extension the extension
     */
    public ShapeCreatorPreferencesPanel(ShapeCreatorExtension extension) {
        this.extension = extension;
        locationComboBox = OrbitComponents.createComboBox();
        locationComboBox.addActionListener(this);
        nameField = OrbitComponents.createTextField();
        directionCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("shape_creator.preferences.direction", "Set direction"));
        anchorpointCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("shape_creator.preferences.anchorpoint", "Set anchor points"));
        saveButton = OrbitComponents.createButton(Settings.getLanguage("shape_creator.button.save", "Save"));
        saveButton.addActionListener(this);
        JPanel content = OrbitLookAndFeel.createSideBarPanel();
        content.add(locationComboBox, VerticalLayout.place(0, true));
        content.add(nameField, VerticalLayout.place(5, true));
        content.add(directionCheckBox, VerticalLayout.place(5, true));
        content.add(anchorpointCheckBox, VerticalLayout.place(2, true));
        content.add(saveButton, VerticalLayout.place(5, true));
        panel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("shape_creator.label.locations", "Locations"),
                new JComponent[] {content});
        // Fills the combo box and starts with the placeholder chosen and the edit controls
        // disabled.
        clearPanel();
    }

    /** @return the preference component */
    public JComponent getComponent() {
        return panel;
    }

    /** Fill the locations again, none chosen, the fields empty. */
    public void clearPanel() {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // The placeholder wraps null, so getLocation returns null while it is selected.
        model.addElement(new ItemHolder(null, Settings.getLanguage("shape_creator.combobox.choose", "- Choose -")));
        ArrayList<ShapeLocation> locations = extension.getShapeLocations();
        // A null list from the extension leaves only the placeholder.
        if (locations != null) {
            for (ShapeLocation location : locations) {
                model.addElement(new ItemHolder(location, location.getName()));
            }
        }
        locationComboBox.setModel(model);
        // After every rebuild the fields are emptied and disabled, whatever was selected before.
        showLocation(null);
    }

    private ShapeLocation getLocation() {
        ItemHolder holder = (ItemHolder) locationComboBox.getSelectedItem();
        // A null selection and the placeholder both give a null location.
        return holder == null ? null : (ShapeLocation) holder.getObject();
    }

    private void showLocation(ShapeLocation location) {
        nameField.setText(location == null ? "" : location.getName());
        // A null location leaves both boxes unchecked.
        directionCheckBox.setSelected(location != null && location.getSetDirection());
        anchorpointCheckBox.setSelected(location != null && location.getSetAnchorpoint());
        // The name field, both check boxes and Save are usable only while a real location is
        // chosen.
        nameField.setEnabled(location != null);
        directionCheckBox.setEnabled(location != null);
        anchorpointCheckBox.setEnabled(location != null);
        saveButton.setEnabled(location != null);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == locationComboBox) {
            showLocation(getLocation());
        } else if (e.getSource() == saveButton) {
            ShapeLocation location = getLocation();
            // Saving without a chosen location does nothing.
            if (location == null) {
                return;
            }
            try {
                // The name is taken from the text field as typed, and the flags from the check
                // boxes.
                ShapeParameters.saveSettings(location.getShapesDirectory(), nameField.getText(),
                        directionCheckBox.isSelected(), anchorpointCheckBox.isSelected());
                // The extension reloads its locations so that a changed name is listed. The panel
                // is then rebuilt, which resets the choice to the placeholder.
                extension.refreshShapeLocations();
                clearPanel();
            } catch (Exception ex) {
                // A failed save is reported and the panel keeps its current contents.
                Message.printError("ShapeCreatorPreferencesPanel", ex, "Error while save the location settings");
            }
        }
    }
}
