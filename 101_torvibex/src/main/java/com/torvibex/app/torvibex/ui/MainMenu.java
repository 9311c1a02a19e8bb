/*
 * Builds the main window's menu bar once, in the constructor, from the actions that the main
 * module's action center supplies; after that the getters only read it. Which items appear depends
 * on two flags of the main module. Explorer mode drops saving datasets and the object query, and a
 * product without content editing gets no undo or redo. Every action goes through the add helper,
 * which skips null actions, so an action the center does not provide leaves no item while the
 * separators around it are still added.
 */
package com.torvibex.app.torvibex.ui;

import com.torvibex.app.torvibex.application.ActionCenter;
import com.torvibex.app.torvibex.application.MainModule;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.setting.Settings;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * The menu bar of the main window: File (workspaces, datasets, window positions, exit), Edit
 * (undo, redo, find and query objects, preferences), View (map modes, panels) and Help. The
 * items are the actions of the action center.
 */
public final class MainMenu {

    /**
     * The bar holding the menus left to right as File, Edit, View, Help; it is assigned only after
     * every menu has been filled.
     */
    private final JMenuBar menuBar;
    private final JMenu fileMenu;
    private final JMenu editMenu;
    private final JMenu viewMenu;
    private final JMenu helpMenu;

    /**
     * Build the menu bar.
     *
     * @param application the application (its action center gives the actions)
     */
    public MainMenu(TorviBexApplication application) {
        MainModule mainModule = application.getMainModule();
        ActionCenter actions = mainModule.getActionCenter();

        /* File. */
        fileMenu = new JMenu(Settings.getLanguage("menu.file", "File"));
        add(fileMenu, actions.getNewWorkspace(), actions.getOpenWorkspace(), actions.getSaveWorkspace(),
                actions.getSaveWorkspaceAs(), actions.getCloseWorkspace());
        fileMenu.addSeparator();
        add(fileMenu, actions.getAddResource());
        // In explorer mode the two dataset save items are left out, so File goes from adding a
        // resource straight to closing all datasets.
        if (!mainModule.isExplorer()) {
            add(fileMenu, actions.getSaveDataSet(), actions.getSaveAllDataSets());
        }
        add(fileMenu, actions.getCloseAllDataSets());
        fileMenu.addSeparator();
        add(fileMenu, actions.getLoadWindowPositions(), actions.getSaveWindowPositions());
        fileMenu.addSeparator();
        // The print viewport mode action is added here and again in View beside the GL mode, so
        // the same action object backs an item in both menus.
        add(fileMenu, actions.getViewportModePrint(), actions.getShowPrint(), actions.getExportViewAsImage());
        fileMenu.addSeparator();
        add(fileMenu, actions.getExit());

        /* Edit. */
        editMenu = new JMenu(Settings.getLanguage("menu.edit", "Edit"));
        // Undo and redo, with their separator, appear only when the product allows content
        // editing; otherwise Edit starts with the object finder.
        if (mainModule.productAllowsContentEditing()) {
            add(editMenu, actions.getUndo(), actions.getRedo());
            editMenu.addSeparator();
        }
        add(editMenu, actions.getShowObjectFinder());
        // The object query item follows the same explorer rule as the dataset save items in File.
        if (!mainModule.isExplorer()) {
            add(editMenu, actions.getShowObjectQuery());
        }
        add(editMenu, actions.getCopyViewToClipboard());
        editMenu.addSeparator();
        add(editMenu, actions.getShowPreferences());

        /* View. */
        viewMenu = new JMenu(Settings.getLanguage("menu.view", "View"));
        add(viewMenu, actions.getViewportModeMapGL(), actions.getViewportModePrint());
        viewMenu.addSeparator();
        add(viewMenu, actions.getToggleDataSetList(), actions.getToggleStatusbar(), actions.getMaximizeMap(),
                actions.getMaximizeTabs());
        viewMenu.addSeparator();
        add(viewMenu, actions.getShowLibrary(), actions.getShowTools(), actions.getShowMeasure(), actions.getShowInspector());
        viewMenu.addSeparator();
        add(viewMenu, actions.getRefresh(), actions.getZoomToDataSetExtent());

        /* Help. */
        helpMenu = new JMenu(Settings.getLanguage("menu.help", "Help"));
        add(helpMenu, actions.getShowLocalHelp(), actions.getShowWebsiteHelp(), actions.getShowWebsiteFrontpage());
        helpMenu.addSeparator();
        add(helpMenu, actions.getShowLicenseEditor(), actions.getShowLicenseAgreement(), actions.getShowLicenseLegal());
        add(helpMenu, actions.getOpenLogfile());
        helpMenu.addSeparator();
        add(helpMenu, actions.getShowAbout());

        // The menus are added complete and in fixed order, so the bar shows them left to right as
        // added.
        menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(helpMenu);
    }

    /** Add the actions that exist to a menu. */
    private static void add(JMenu menu, ToolAction... actions) {
        // Nulls are skipped one at a time, so add(menu, a, null, b) adds a and then b, keeping the
        // given order.
        for (ToolAction action : actions) {
            if (action != null) {
                // Each action creates its own item in the menu; every item of every menu is added
                // with the same flag values.
                action.addTo(menu, null, true, false, true);
            }
        }
    }

    /** @return the menu bar */
    public JMenuBar getComponent() {
        // Returns the same bar instance on every call; the menus are never rebuilt.
        return menuBar;
    }

    /** @return the File menu */
    public JMenu getFileMenu() {
        return fileMenu;
    }

    /** @return the Edit menu */
    public JMenu getEditMenu() {
        return editMenu;
    }

    /** @return the Help menu */
    public JMenu getHelpMenu() {
        return helpMenu;
    }
}
