/*
 * Checks that the program's look and feel puts an icon into the Swing defaults for each listed key
 * of the file chooser, the tree, the radio button and the option pane.
 */
package com.torvibex.app.torvibex.theme;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import javax.swing.UIDefaults;

import org.junit.jupiter.api.Test;

/**
 * The look and feel of the program gives Swing the icons that Plastic XP gives.
 */
class OrbitLookAndFeelTest {

    @Test
    void givesTheIconsOfTheFileChooserTreeAndRadioButtons() {
        UIDefaults defaults = new OrbitLookAndFeel().getDefaults();
        for (String key : new String[] { "FileView.directoryIcon", "FileView.fileIcon", "FileView.computerIcon",
                "FileView.hardDriveIcon", "FileView.floppyDriveIcon", "FileChooser.homeFolderIcon",
                "FileChooser.newFolderIcon", "FileChooser.upFolderIcon", "Tree.openIcon", "Tree.closedIcon",
                "Tree.leafIcon", "Tree.expandedIcon", "Tree.collapsedIcon", "RadioButton.checkIcon",
                "OptionPane.errorIcon", "OptionPane.informationIcon", "OptionPane.questionIcon",
                "OptionPane.warningIcon" }) {
            // The key is passed as the failure message, so a missing icon names its key; getIcon
            // gives null when the key is absent and also when its value is not an Icon.
            assertNotNull(defaults.getIcon(key), key);
        }
    }
}
