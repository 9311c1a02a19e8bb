/*
 * Builds the preferences page for the parallel extraction extension: a checkbox that shows or
 * hides the extension's tab, and a property panel with slice box visibility, start thickness and
 * three step lengths. The constructor loads stored values from the "ext.parallel_extraction"
 * preference package into one Properties object, which the extension's getters read. Each edit
 * goes through changedPropertyEditor. It corrects the edited number, copies the panel back into
 * that object, writes and flushes the package, then asks the extension to update the slice
 * thickness or recompute step coordinates. A checkbox click saves the same way before
 * doActionEnableTab adds or removes the tab.
 */
package com.torvibex.app.ext.parallel_extraction.control;

import com.torvibex.app.ext.parallel_extraction.ParallelExtractionExtension;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.PropertyDefinition;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Listens both to property edits and to clicks on the enable checkbox, and both paths end in the
 * same save routine.
 */
public class ParallelPreferencesPanel implements PropertyPanel.ChangeListener, ActionListener {
    /**
     * Enable Tab
     */
    public final static PropertyDefinition ENABLE_TAB = new PropertyDefinition("EnableTab", Settings.getLanguage("parallel_extraction.settings.enable_tab.name", "Enable Tab"),
            Settings.getLanguage("parallel_extraction.settings.enable_tab.tooltip", "Display Tab to the user"), 4, 0, "false", null);
    /*
     * Slice settings
     */

    public final static PropertyDefinition SHOW_SLICE_BOX = new PropertyDefinition("ShowSliceBox", Settings.getLanguage("parallel_extraction.settings.show_slice_box.name", "Show Slice Box"),
            Settings.getLanguage("parallel_extraction.settings.show_slice_box.tooltip", "Show the slice box om Map 3D"), 4, 0, "false", null);

    /**
     * The stored default "0.1" matches the fallback in the extension's getSliceThickness and the
     * reset value in changedPropertyEditor, so an unset thickness and a rejected one give the same
     * number only while all three agree.
     */
    public final static PropertyDefinition SLICE_THICKNESS = new PropertyDefinition("SliceThickness", Settings.getLanguage("parallel_extraction.settings.slice_thickness.name", "Thickness at start"),
            Settings.getLanguage("parallel_extraction.settings.slice_thickness.tooltip", "Thickness of the slice at start (in meter)"), 3, 3, "0.1", null);

    public final static PropertyDefinition SMALL_STEP = new PropertyDefinition("SmallStep", Settings.getLanguage("parallel_extraction.settings.small_step.name", "Small Step"),
            Settings.getLanguage("parallel_extraction.settings.small_step.tooltip", "Small step forward (in meter)"), 3, 3, "1.0", null, 10);

    public final static PropertyDefinition NORMAL_STEP = new PropertyDefinition("NormalStep", Settings.getLanguage("parallel_extraction.settings.normal_step.name", "Normal Step"),
            Settings.getLanguage("parallel_extraction.settings.normal_step.tooltip", "Normal step forward (in meter)"), 3, 3, "2.0", null);

    public final static PropertyDefinition LARGE_STEP = new PropertyDefinition("LargeStep", Settings.getLanguage("parallel_extraction.settings.large_step.name", "Large Step"),
            Settings.getLanguage("parallel_extraction.settings.large_step.tooltip", "Large step forward (in meter)"), 3, 3, "4.0", null);

    /**
     * The order fixes the editor indices that changedPropertyEditor reads by position (0 to 4), so
     * SHOW_SLICE_BOX must stay first and LARGE_STEP last. ENABLE_TAB is left out and is stored
     * from the checkbox instead.
     */
    public static final PropertyDefinition[] SETTINGS_PROPERTIES = {SHOW_SLICE_BOX, SLICE_THICKNESS, SMALL_STEP, NORMAL_STEP, LARGE_STEP};

    private ParallelExtractionExtension extension;

    private PreferenceManager preferenceManager;
    /**
     * The same instance is handed to the extension through getPreferences, filled once here and
     * overwritten on every save, so the extension's getters always see the last saved values.
     */
    private Properties preferences;

    private JPanel component;
    private JCheckBox enableTabCheckBox;

    private PropertyPanel propertyPanel;

    /**
     * Constructor
     *
     * @param extension extension
     */
    public ParallelPreferencesPanel(ParallelExtractionExtension extension) {
        this.extension = extension;
        this.preferenceManager = extension.getPreferenceManager();
        this.preferences = new Properties();

        // enable tab
        enableTabCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("parallel_extraction.checkbox.enable_tab", "Enable Tab"));
        // Clicks reach actionPerformed, which saves the preferences and then shows or hides the
        // tab.
        enableTabCheckBox.addActionListener(this);

        JPanel capabilitiesPanel = OrbitComponents.createPanel(new VerticalLayout());
        capabilitiesPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("parallel_extraction.capabilities.name", "Capabilities")));
        capabilitiesPanel.add(enableTabCheckBox, VerticalLayout.place(0));

        // slice settings
        propertyPanel = new PropertyPanel(SETTINGS_PROPERTIES);
        propertyPanel.addChangeListener(this);
        propertyPanel.getPanel().setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("parallel_extraction.slice.settings.name", "Slice Settings")));

        component = OrbitComponents.createPanel(new VerticalLayout());
        component.add(capabilitiesPanel, VerticalLayout.place(0, true));
        component.add(propertyPanel.getPanel(), VerticalLayout.place(5, true));



        // Set preferences read in the preference files.
        try {
            // If the package cannot be read, the error is logged and construction still finishes,
            // so the panel exists even when nothing was loaded.
            PreferencePackage preferencePackage = preferenceManager.getPackage("ext.parallel_extraction");
            preferencePackage.getProperties(preferences);
            propertyPanel.copyToPanel(preferences);
            // The enable flag is not among SETTINGS_PROPERTIES, so copyToPanel does not set it and
            // it is read here by hand, with false when the key is missing.
            boolean enable = Numbers.getBoolean(preferences.getProperty(ENABLE_TAB.getName(), "false"), false);
            enableTabCheckBox.setSelected(enable);
        } catch (Exception e) {
            Message.printError("ParallelPreferencesPanel", e, "Error while loading preferences");
        }

    }


    /*
     * Getters and setters
     */

    public JComponent getComponent() {
        return component;
    }

    public Properties getPreferences() {
        return preferences;
    }

    @Override
    public void changedPropertyEditor(PropertyPanel source, PropertyDefinition property) {
        // A null property leaves nothing to check or save, so the method returns before
        // preferences are touched.
        if(property == null) return;
        try {
            String propertyName = property.getName();
            if (propertyName.equals(SHOW_SLICE_BOX.getName())) {
                // Index 0 is SHOW_SLICE_BOX's place in SETTINGS_PROPERTIES, and the box is added
                // or removed at once, before the save below.
                JCheckBox button = (JCheckBox) source.getEditor(0);
                extension.setShowSliceBox(button.isSelected());
            } else if (propertyName.equals(SLICE_THICKNESS.getName())) {
                JTextField textField = (JTextField) source.getEditorComponent(1);
                double defaultValue = 0.1;
                double realValue = Numbers.getDouble(textField.getText(), defaultValue);
                // Thickness must lie in (0, 1]: for example 0.5 is kept, while 1.5 or -2 is
                // replaced by 0.1.
                if(realValue <= 0 || realValue > 1){
                    realValue = defaultValue;
                }
                // Writing the checked number back makes the saved text the corrected value, for
                // example "1.5" becomes "0.1" and "0.50" becomes "0.5".
                textField.setText(""+realValue);
            } else if (propertyName.equals(SMALL_STEP.getName())) {
                JTextField textField = (JTextField) source.getEditorComponent(2);
                double defaultValue = 1.0;
                double realValue = Numbers.getDouble(textField.getText(), defaultValue);
                // Steps only need to be positive and have no upper limit, so 0 or -3 becomes 1.0
                // while 250 is kept.
                if(realValue <= 0){
                    realValue = defaultValue;
                }
                textField.setText(""+realValue);
            } else if (propertyName.equals(NORMAL_STEP.getName())) {
                JTextField textField = (JTextField) source.getEditorComponent(3);
                double defaultValue = 2.0;
                double realValue = Numbers.getDouble(textField.getText(), defaultValue);
                if(realValue <= 0){
                    realValue = defaultValue;
                }
                textField.setText(""+realValue);
            } else if (propertyName.equals(LARGE_STEP.getName())) {
                JTextField textField = (JTextField) source.getEditorComponent(4);
                double defaultValue = 4.0;
                double realValue = Numbers.getDouble(textField.getText(), defaultValue);
                if(realValue <= 0){
                    realValue = defaultValue;
                }
                textField.setText(""+realValue);
            }

            // save any change to the properties.
            source.copyFromPanel(preferences);
            // ENABLE_TAB has no editor in the property panel, so its value is added from the
            // checkbox after the copy, and each edit rewrites every stored key.
            preferences.setProperty(ENABLE_TAB.getName(), ""+enableTabCheckBox.isSelected());
            PreferencePackage preferencePackage = preferenceManager.getPackage("ext.parallel_extraction");
            preferencePackage.setProperties(preferences);
            // The whole object is written and flushed on every edit, including a checkbox click.
            preferenceManager.flush();
            // Only a thickness edit resizes the slice. Every other property, including ENABLE_TAB
            // and SHOW_SLICE_BOX, leads to a recomputation of the step coordinates.
            if(propertyName.equals(SLICE_THICKNESS.getName())){
                extension.setSliceThickness();
            } else {
                extension.calculateStepCoordinates();
            }
        } catch (Exception e) {
            // Failures, such as a cast when an editor at a fixed index has another type, are only
            // logged, and a field corrected above may stay corrected even though the save did not
            // happen.
            Message.printError("ParallelPreferencesPanel", e, "Error while saving preferences");
        }
    }

    /**
     * Enable tab
     */
    public void doActionEnableTab(){
        // Called by the extension at the end of createExtension and after each checkbox click, and
        // the slice settings can be edited only while the tab is shown.
        if(enableTabCheckBox.isSelected()){
            propertyPanel.enabledComponents(true);
            extension.setTabVisibleOrInvisible(true);
        } else {
            propertyPanel.enabledComponents(false);
            extension.setTabVisibleOrInvisible(false);
        }
    }

    /*
     * Listeners
     */

    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == enableTabCheckBox){
            // Saving runs first, so the stored flag already matches the checkbox when the tab is
            // added or removed.
            changedPropertyEditor(propertyPanel, ENABLE_TAB);
            doActionEnableTab();
        }
    }

}
