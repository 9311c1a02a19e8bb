package com.torvibex.app.torvibex.sidebar;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowserSidePanel;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The library side bar: the resources that can be opened, one browser an item (the files of the
 * computer, the favorites, the resources used lately, those of the workspace, the orbit servers
 * and the web servers), chosen in a list at its top.
 */
public class LibrarySideBar implements ActionListener {

    /** The group of the resource browsers. */
    public static final String GROUP_RESOURCES = "resources";

    /** The items of the resource group: name and panel id of the browser. */
    private static final String[][] RESOURCE_ITEMS = {
            { "files", "LIBRARY_RESOURCE_FILES", "Files" },
            { "favorites", "LIBRARY_RESOURCE_FAVORITES", "Favorites" },
            { "recents", "LIBRARY_RESOURCE_RECENTS", "Recently Used" },
            { "workspace", "LIBRARY_RESOURCE_WORKSPACE", "Workspace" },
            { "server", "LIBRARY_RESOURCE_SERVER", "Servers" },
            { "web", "LIBRARY_RESOURCE_WEB", "Web Services" } };

    private final TorviBexApplication application;
    private final JPanel panel;
    private final JPanel content;
    private final JComboBox<ItemHolder> itemCombo;
    /** The browsers made so far, by panel id. */
    private final Map<String, JComponent> browsers = new HashMap<String, JComponent>();
    private final StandardElements standardElements;

    /**
     * @param application the application (its action center makes the browsers)
     */
    public LibrarySideBar(TorviBexApplication application) {
        this.application = application;
        this.standardElements = new StandardElements();
        itemCombo = OrbitComponents.createComboBox();
        for (String[] item : RESOURCE_ITEMS) {
            itemCombo.addItem(new ItemHolder(item[1], Settings.getLanguage("torvibex.library." + item[0], item[2])));
        }
        itemCombo.addActionListener(this);
        content = OrbitComponents.createPanel(new BorderLayout());
        JPanel top = OrbitComponents.createPanel(new BorderLayout());
        top.add(OrbitLookAndFeel.getTitlePanel(Settings.getLanguage("torvibex.library.title", "Library")), BorderLayout.NORTH);
        top.add(itemCombo, BorderLayout.SOUTH);
        panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(top, BorderLayout.NORTH);
        panel.add(content, BorderLayout.CENTER);
    }

    /** @return the component of the side bar; the browser of the chosen item is made first */
    public JComponent getPanel() {
        refreshPanel();
        return panel;
    }

    /**
     * Show the browser of the chosen item again (made the first time it shows).
     */
    public void refreshPanel() {
        ItemHolder selected = (ItemHolder) itemCombo.getSelectedItem();
        if (selected == null) {
            return;
        }
        String id = (String) selected.getObject();
        JComponent browser = browsers.get(id);
        if (browser == null) {
            try {
                ResourceBrowserSidePanel sidePanel = application.getMainModule().getActionCenter().createLibraryResourceBrowser(id);
                browser = sidePanel.getBrowser().getComponent();
            } catch (Exception e) {
                Message.printError("LibrarySideBar", e, "Unable to create the library browser " + id);
                browser = new JLabel(Settings.getLanguage("torvibex.library.error", "This library cannot be shown."));
            }
            browsers.put(id, browser);
        }
        content.removeAll();
        content.add(browser, BorderLayout.CENTER);
        content.revalidate();
        content.repaint();
    }

    /**
     * Choose the item the side bar shows.
     *
     * @param group the group of the item ("resources")
     * @param item  the item ("files", "favorites", "recents", "workspace", "server" or "web")
     */
    public void setVisibleLibraryItem(String group, String item) {
        if (!GROUP_RESOURCES.equals(group)) {
            Message.printWarning("LibrarySideBar", "Unknown library group '" + group + "'");
            return;
        }
        for (int i = 0; i < RESOURCE_ITEMS.length; i++) {
            if (RESOURCE_ITEMS[i][0].equals(item)) {
                itemCombo.setSelectedIndex(i);
                return;
            }
        }
        Message.printWarning("LibrarySideBar", "Unknown library item '" + item + "'");
    }

    /** @return the standard elements of the library */
    public StandardElements getStandardElements() {
        return standardElements;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        refreshPanel();
    }

    /**
     * The standard elements of the library that the extensions provide, such as the GPS
     * photography module.
     */
    public final class StandardElements {

        /** The name by which an extension gives its GPS photography module. */
        public static final String GPS_PHOTOGRAPHY = "GPSPhotography";

        private StandardElements() {
        }

        /**
         * Get the GPS photography module: the first extension that gives a component named
         * "GPSPhotography".
         *
         * @return the module, or null when no extension gives one
         */
        public Object getGPSPhotography() {
            for (AppExtension extension : application.listExtensions()) {
                Object component = extension.getComponent(GPS_PHOTOGRAPHY);
                if (component != null) {
                    return component;
                }
            }
            return null;
        }
    }
}
