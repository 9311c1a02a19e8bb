package com.torvibex.app.torvibex.theme;

import com.jgoodies.common.base.SystemUtils;
import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.LightGray;
import com.torvibex.tool.ui.OrbitColor;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;

/**
 * The look and feel of the program (the one Start installs): the JGoodies Plastic XP look in
 * light grey, with the focus and selection colours of the program's own components
 * ({@link com.torvibex.orbitx.uif.util.OrbitLookAndFeel}) and the greys of {@link OrbitColor}.
 */
public final class OrbitLookAndFeel extends PlasticXPLookAndFeel {

    private static final long serialVersionUID = 1L;

    /**
     * Create the look and feel with the program's theme.
     */
    public OrbitLookAndFeel() {
        setPlasticTheme(new OrbitTheme());
    }

    /**
     * The defaults of Plastic XP with its icons: Plastic loads them relative to the running class,
     * which for this subclass is another package, so they are loaded from Plastic's own package.
     */
    @Override
    protected void initComponentDefaults(UIDefaults table) {
        super.initComponentDefaults(table);
        /* Each key with the icon Plastic XP gives it. */
        String dialogs = "icons/" + (SystemUtils.IS_LOW_RESOLUTION ? "32x32/" : "48x48/");
        String[] icons = {
            "FileView.computerIcon", "icons/Computer.gif",
            "FileView.directoryIcon", "icons/TreeClosed.gif",
            "FileView.fileIcon", "icons/File.gif",
            "FileView.floppyDriveIcon", "icons/FloppyDrive.gif",
            "FileView.hardDriveIcon", "icons/HardDrive.gif",
            "FileChooser.homeFolderIcon", "icons/HomeFolder.gif",
            "FileChooser.newFolderIcon", "icons/NewFolder.gif",
            "FileChooser.upFolderIcon", "icons/UpFolder.gif",
            "Tree.closedIcon", "icons/TreeClosed.gif",
            "Tree.openIcon", "icons/TreeOpen.gif",
            "Tree.leafIcon", "icons/TreeLeaf.gif",
            "Tree.expandedIcon", "icons/TreeExpanded.png",
            "Tree.collapsedIcon", "icons/TreeCollapsed.png",
            "RadioButton.checkIcon", SystemUtils.IS_LOW_RESOLUTION ? "icons/RadioLight5x5.png" : "icons/RadioLight7x7.png",
            "OptionPane.errorIcon", dialogs + "dialog-error.png",
            "OptionPane.informationIcon", dialogs + "dialog-information.png",
            "OptionPane.questionIcon", dialogs + "dialog-help.png",
            "OptionPane.warningIcon", dialogs + "dialog-warning.png" };
        for (int i = 0; i < icons.length; i += 2) {
            table.put(icons[i], makeIcon(PlasticLookAndFeel.class, icons[i + 1]));
        }
    }

    @Override
    public String getID() {
        return "Orbit";
    }

    @Override
    public String getName() {
        return "Orbit";
    }

    @Override
    public String getDescription() {
        return "The look and feel of the program, based on JGoodies Plastic XP";
    }

    /**
     * The colours of the program on the light grey Plastic theme.
     */
    public static final class OrbitTheme extends LightGray {

        @Override
        public String getName() {
            return "Orbit";
        }

        /** The focus colour of the program's components. */
        @Override
        public ColorUIResource getFocusColor() {
            return new ColorUIResource(com.torvibex.orbitx.uif.util.OrbitLookAndFeel.getFocusColor());
        }

        /** The light grey of the program's panels. */
        @Override
        protected ColorUIResource getSecondary3() {
            return new ColorUIResource(OrbitColor.GRAY_6);
        }

        /** The mid grey of the program's borders. */
        @Override
        protected ColorUIResource getSecondary2() {
            return new ColorUIResource(OrbitColor.GRAY_4);
        }
    }
}
