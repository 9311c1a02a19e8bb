/*
 * Swing panel for choosing a mask location, opening its masks directory with the desktop's default
 * handler, showing its mask count, and saving an edited display name through
 * `MaskParameters.saveSettings`. The combo box always holds a "Choose" placeholder at index 0,
 * followed by one entry per location. `itemStateChanged` turns the selection into
 * `selectedLocation`, and `updateButtonStates` enables the other controls only while a location is
 * chosen. The `updatingLocations` flag mutes selection events while the combo model is being
 * replaced. After a save, the selection is reset, the extension refreshes its locations and the
 * combo is refilled.
 */
package com.torvibex.app.ext.maskcreator.control;

import com.torvibex.app.ext.maskcreator.MaskCreatorExtension;
import com.torvibex.app.ext.maskcreator.model.MaskLocation;
import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Preferences panel of the mask creator.
 */
public class MaskCreatorPreferencesPanel implements ActionListener, ItemListener {

    /***********/
    /* Members */
    /***********/

    // Extension :
    private MaskCreatorExtension extension;

    // GUI :
    private JPanel panel;

    // GUI components :
    private JComboBox locationComboBox;
    private JButton openButton;

    private JLabel displayNameLabel;
    private JTextField displayNameField;
    private JLabel masksLabel;
    private JLabel masksCountLabel;
    private JButton saveButton;

    // Var :
    private MaskLocation selectedLocation;
    /**
     * Set for the duration of `fillLocations` so that model swaps don't count as user selections.
     */
    private boolean updatingLocations;

    /********************/
    /* MaskCreatorPreferencesPanel */
    /********************/

    public MaskCreatorPreferencesPanel(MaskCreatorExtension extension) {

        this.extension = extension;

        // Location :
        JPanel locationPanel = null;
        {
            // The panel is its own item and action listener; the event handlers tell the sources
            // apart by comparing `e.getSource()` with these fields.
            this.locationComboBox = OrbitComponents.createComboBox();
            this.locationComboBox.addItemListener(this);

            this.openButton = OrbitComponents.createButton(Settings.getLanguage("mask_creator.button.open", "Open..."));
            this.openButton.addActionListener(this);

            locationPanel = OrbitComponents.createPanel(new HorizontalLayout());
            locationPanel.add(this.locationComboBox, HorizontalLayout.place(0));
            locationPanel.add(this.openButton, HorizontalLayout.place(10));
        }

        // Top panel :
        JPanel topPanel = null;
        JPanel buttonPanel = null;
        {
            this.displayNameLabel = OrbitComponents.createLabel(Settings.getLanguage("mask_creator.label.display_name", "Display name") + " : ");
            this.displayNameField = OrbitComponents.createTextField(18);

            this.masksLabel = OrbitComponents.createLabel(Settings.getLanguage("mask_creator.label.masks", "Masks #") + " : ");
            this.masksCountLabel = OrbitComponents.createLabel("");

            this.saveButton = OrbitComponents.createButton(Settings.getLanguage("mask_creator.button.save", "Save"));
            this.saveButton.addActionListener(this);

            {
                final VerticalLayout layout = new VerticalLayout();
                topPanel = OrbitComponents.createPanel(layout);
                topPanel.setBorder(ManageProjectUtils.getBorderOptions());

                // Components are added in label, value order so each label sits beside its value.
                final TableLayout table = new TableLayout(2);
                final JPanel panel = OrbitComponents.createPanel(table);
                panel.add(this.displayNameLabel);
                panel.add(this.displayNameField);
                panel.add(this.masksLabel);
                panel.add(this.masksCountLabel);
                topPanel.add(panel);

                final FlowLayout flowLayout = new FlowLayout(FlowLayout.CENTER, 2, 2);
                buttonPanel = OrbitComponents.createPanel(flowLayout);
                buttonPanel.add(this.saveButton);
            }
        }

        // Global panel :
        {
            final VerticalLayout layout = new VerticalLayout();
            final JPanel globalPanel = OrbitComponents.createPanel(layout);
            globalPanel.add(locationPanel, VerticalLayout.place(0));
            globalPanel.add(topPanel, VerticalLayout.place(5, true, true));
            globalPanel.add(buttonPanel, VerticalLayout.place(5, true, true));

            this.panel = OrbitComponents.createPanel(new VerticalLayout());
            this.panel.add(globalPanel, VerticalLayout.place(0, true));
        }

        // Fill location combo box :
        this.fillLocations(this.extension.getMaskLocations());

        // Buttons :
        this.updateButtonStates();
    }

    /**
     * Get component.
     *
     * @return Component.
     */
    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * Clear panel's config values.
     */
    public void clearPanel() {
        // Clear location combo box :
        if (this.locationComboBox.getSelectedIndex() != 0) {
            // Selecting the placeholder fires `itemStateChanged`, which sets `selectedLocation` to
            // null, empties the fields and disables the controls. The guard skips the call when
            // the placeholder is already selected.
            this.locationComboBox.setSelectedIndex(0);
        }
    }

    /***********/
    /* Helpers */
    /***********/

    private void updateButtonStates() {
        // A single flag drives every control, so they are either all enabled or all disabled
        // together.
        final boolean contains = (this.selectedLocation != null);
        // Enable :
        this.openButton.setEnabled(contains);

        this.displayNameLabel.setEnabled(contains);
        this.displayNameField.setEnabled(contains);
        this.masksLabel.setEnabled(contains);
        this.masksCountLabel.setEnabled(contains);
        this.saveButton.setEnabled(contains);
    }

    /**
     * Builds a fresh model rather than editing the old one. For two locations, the model holds
     * three items: the placeholder at index 0 and the locations at indexes 1 and 2. A null list
     * yields only the placeholder.
     */
    private void fillLocations(ArrayList<MaskLocation> locations) {

        try {
            // Init :
            this.updatingLocations = true;

            // Create :
            final DefaultComboBoxModel model = new DefaultComboBoxModel();

            // Null :
            model.addElement(new ItemHolder(null, Settings.getLanguage("mask_creator.combobox.choose", "- Choose -")));

            // Locations :
            if (locations != null) {
                // Each entry is shown by its display name and carries the `MaskLocation` itself as
                // the holder's object.
                for (int i = 0 ; i < locations.size() ; i++) {
                    final MaskLocation location = locations.get(i);
                    model.addElement(new ItemHolder(location, location.getDisplayName()));
                }
            }

            // Assign :
            this.locationComboBox.setModel(model);

            // End :
            this.updatingLocations = false;
        } catch (Exception e) {
            // Failures are only logged; the combo box keeps whatever model it had before.
            Message.printError(MaskCreatorPreferencesPanel.class.getSimpleName(), e, "Error while fill mask locations.");
        }

    }

    /**********/
    /* Events */
    /**********/

    /**
     * Manage action events.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // The save button is enabled only while `selectedLocation` is non-null, so the dereference
        // below relies on that state.
        if (e.getSource() == this.saveButton) {
            try {
                // Writes the edited display name as the settings of the selected location's masks
                // directory.
                MaskParameters.saveSettings(this.selectedLocation.getMasksDirectory(), this.displayNameField.getText());
                // Refresh :
                this.locationComboBox.setSelectedIndex(0);
                this.extension.refreshMaskLocations();
                // Refills from the refreshed list so the saved display name appears in the combo
                // box.
                this.fillLocations(this.extension.getMaskLocations());
            } catch (Exception ex) {
                Message.printError(MaskCreatorPreferencesPanel.class.getSimpleName(), ex, "Error while save settings.");
            }
        } else if (e.getSource() == this.openButton) {
            try {
                final File directory = this.selectedLocation.getMasksDirectory();
                final Desktop desktop = Desktop.getDesktop();
                // `Desktop.open` hands the directory to the platform's default handler. An
                // unsupported desktop or a missing directory raises an exception, which is caught
                // and logged below.
                desktop.open(directory);
            } catch (Exception ex) {
                Message.printError(MaskCreatorPreferencesPanel.class.getSimpleName(), ex, "Error while open location.");
            }
        }

    }

    /**
     * Manage item events.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

        // Ignores events raised while `fillLocations` swaps the model.
        if (this.updatingLocations)
            return;

        // A single selection change delivers both a DESELECTED and a SELECTED event. Both read the
        // current selected item, so handling both gives the same result.
        if (this.locationComboBox == e.getSource()) {

            final ItemHolder itemHolder = (ItemHolder) this.locationComboBox.getSelectedItem();
            // The placeholder carries a null object, so choosing it, or having no selection at
            // all, yields a null `selectedLocation`.
            this.selectedLocation = (itemHolder == null ? null : (itemHolder.getObject() == null ? null : (MaskLocation) itemHolder.getObject()));

            if (this.selectedLocation == null) {
                this.displayNameField.setText("");
                this.masksCountLabel.setText("");
            } else {
                this.displayNameField.setText(this.selectedLocation.getDisplayName());
                // The label shows the size of the mask item list; for example, a location with 3
                // mask items shows "3".
                final String text = "" + this.selectedLocation.getMaskItems().size();
                this.masksCountLabel.setText(text);
            }

            // Buttons :
            this.updateButtonStates();
        }
    }
}
