/*
 * Builds the startup notices page from three check boxes in one titled panel, each mapped onto one
 * boolean startup preference of a UIFPreferenceManager. copyPreferencesToPanel and
 * copyPanelToPreferences read and write the three flags in matching pairs. Every box reports a
 * click to the context through actionPerformed, except while the boxes are being filled from the
 * preferences.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Software update preferences: the notices shown when the program starts (the licence or
 * maintenance that ends soon, the products, the cloud upload).
 */
public class PreferencesOfSoftwareUpdate implements ActionListener {

    private final I_PreferencesContext context;
    private final PreferencesPanel preferencesPanel;
    private final JCheckBox licenseWarningBox;
    private final JCheckBox productsInformationBox;
    private final JCheckBox cloudUploadInformationBox;
    /** True while the controls are filled from the preferences. */
    private boolean updating;

    /**
     * @param context told of the changes made by the user
     */
    public PreferencesOfSoftwareUpdate(I_PreferencesContext context) {
        this.context = context;
        // The 30 days appear only in the default label text; nothing on this page sets or stores
        // that period.
        licenseWarningBox = checkBox("torvibex.preferences.update.license_warning",
                "Warn at startup when the licence or maintenance ends within 30 days");
        productsInformationBox = checkBox("torvibex.preferences.update.products", "Show the products at startup");
        cloudUploadInformationBox = checkBox("torvibex.preferences.update.cloud_upload", "Show the cloud upload at startup");
        JPanel startupPanel = OrbitLookAndFeel.createSideBarTitledPanel(
                Settings.getLanguage("torvibex.preferences.update.title", "Startup Notices"), true);
        startupPanel.add(licenseWarningBox);
        startupPanel.add(productsInformationBox);
        startupPanel.add(cloudUploadInformationBox);
        preferencesPanel = new PreferencesPanel();
        preferencesPanel.add(startupPanel);
    }

    /**
     * Passes the key and default text to Settings.getLanguage for the label, and registers this
     * page so each box reaches actionPerformed.
     */
    private JCheckBox checkBox(String key, String text) {
        JCheckBox box = OrbitComponents.createCheckBox(Settings.getLanguage(key, text));
        box.addActionListener(this);
        return box;
    }

    /** @return the component of the page */
    public JComponent getComponent() {
        return preferencesPanel.getComponent();
    }

    /** Show the startup notices. */
    public void copyPreferencesToPanel(UIFPreferenceManager preferences) {
        // The flag covers the three setSelected calls, so events arriving while they run are not
        // reported as user changes.
        updating = true;
        licenseWarningBox.setSelected(preferences.getShowLicenseWarningAtStartup());
        productsInformationBox.setSelected(preferences.getShowProductsInformationAtStartup());
        cloudUploadInformationBox.setSelected(preferences.getShowCloudUploadInformationAtStartup());
        updating = false;
    }

    /** Store the startup notices. */
    public void copyPanelToPreferences(UIFPreferenceManager preferences) {
        // Each box is written back every time, whether the user touched it or not.
        preferences.setShowLicenseWarningAtStartup(licenseWarningBox.isSelected());
        preferences.setShowProductsInformationAtStartup(productsInformationBox.isSelected());
        preferences.setShowCloudUploadInformationAtStartup(cloudUploadInformationBox.isSelected());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any box reaching here outside loading counts as one change for the context.
        if (!updating) {
            context.panelChanged();
        }
    }
}
