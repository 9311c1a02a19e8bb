package com.torvibex.app.ext.softcopy.control;

import com.torvibex.app.ext.softcopy.SoftCopyExtension;
import com.torvibex.tool.Numbers;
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

/**
 * The preferences page of the softcopy: whether the map shows the photo ids beside the photos of
 * the softcopy. Kept in the preference package "ext.softcopy".
 */
public final class SoftCopyPreferencesPanel implements ActionListener {

    /** The preference package of the softcopy. */
    public static final String PACKAGE = "ext.softcopy";

    /** The key telling whether the map shows the photo ids. */
    public static final String SHOW_PHOTO_IDS = "show_photo_ids";

    private final SoftCopyExtension extension;
    private final JPanel componentPanel;
    private final JCheckBox showPhotoIdsCheckBox;

    /**
     * Build the page from the saved preferences.
     *
     * @param extension The softcopy extension.
     */
    public SoftCopyPreferencesPanel(SoftCopyExtension extension) {
        this.extension = extension;

        showPhotoIdsCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("softcopy.preferences.show_photo_ids", "Show the photo ids on the map"));
        showPhotoIdsCheckBox.setSelected(isShowPhotoIds(getPreferenceManager()));
        showPhotoIdsCheckBox.addActionListener(this);

        JPanel settingsPanel = OrbitComponents.createPanel(new VerticalLayout());
        settingsPanel.setBorder(OrbitComponents.createTitledBorder(Settings.getLanguage("softcopy.preferences.title", "Settings")));
        settingsPanel.add(showPhotoIdsCheckBox, VerticalLayout.place(0, true));

        componentPanel = OrbitComponents.createPanel(new VerticalLayout());
        componentPanel.add(settingsPanel, VerticalLayout.place(0, true));
    }

    /**
     * @return The page.
     */
    public JComponent getComponent() {
        return componentPanel;
    }

    private PreferenceManager getPreferenceManager() {
        return extension.getDesktop().getPreferenceManager();
    }

    /**
     * Read whether the map shows the photo ids (false when never set).
     *
     * @param preferenceManager The preference manager of the desktop.
     * @return true when the photo ids are shown.
     */
    public static boolean isShowPhotoIds(PreferenceManager preferenceManager) {
        try {
            Properties properties = new Properties();
            preferenceManager.getPackage(PACKAGE).getProperties(properties);
            return Numbers.getBoolean(properties.getProperty(SHOW_PHOTO_IDS, "false"), false);
        } catch (Exception e) {
            Message.printError("SoftCopyPreferencesPanel", e, "Error while loading preferences");
            return false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        /* Saved at once; the map is redrawn with or without the ids. */
        if (event.getSource() == showPhotoIdsCheckBox) {
            try {
                PreferenceManager preferenceManager = getPreferenceManager();
                PreferencePackage preferencePackage = preferenceManager.getPackage(PACKAGE);
                Properties properties = new Properties();
                preferencePackage.getProperties(properties);
                properties.setProperty(SHOW_PHOTO_IDS, "" + showPhotoIdsCheckBox.isSelected());
                preferencePackage.setProperties(properties);
                preferenceManager.flush();
            } catch (Exception e) {
                Message.printError("SoftCopyPreferencesPanel", e, "Error while saving preferences");
            }
            extension.getDesktop().getViewportComponent2D().render();
        }
    }
}
