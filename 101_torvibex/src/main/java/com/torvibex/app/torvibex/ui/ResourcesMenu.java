/*
 * Builds the Resources menu of actions for adding, creating and connecting resources, either as a
 * standalone JMenu or inside an OMenuButton popup. One static builder takes an optional menu
 * button: when a button is given, every item and separator goes into it, otherwise into a new
 * JMenu. The constructor builds the JMenu form once for getMenu, while getPlusMenuButton builds a
 * new plus-icon button on each call. Which items appear depends on the main module's explorer and
 * import-upload flags, the theme and asset availability flags, the mapping manager's listeners and
 * beta startup checks.
 */
package com.torvibex.app.torvibex.ui;

import com.torvibex.app.torvibex.application.ActionCenter;
import com.torvibex.app.torvibex.application.MainModule;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.mapping.ThemeInventoryManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.component.OMenuButton;

import javax.swing.JMenu;

//////////////////////////////////////////
/// Class : Resources menu : add a new resource to the local inventory, connect to a
/// remote resource, ...
//////////////////////////////////////////

public final class ResourcesMenu {

    /////////////////////////////
    // Variable Fields
    /////////////////////////////
    private MainModule mainModule;
    /**
     * Built once in the constructor, so it reflects the flags and beta checks as they were then.
     */
    private JMenu menu;

    /////////////////////////////
    // Constructor
    ///////////////////////////
    public ResourcesMenu(TorviBexApplication application) {
        this.mainModule = application.getMainModule();
        // Passing a null button makes every item go into the returned JMenu.
        this.menu = buildResourcesMenu(this.mainModule, null);
    }

    /////////////////////////////
    // Private
    /////////////////////////////
    private static JMenu buildResourcesMenu(MainModule mainModule, OMenuButton menuButton) {
        // Each item follows the same pattern: add it to the button when one is given, otherwise
        // add it to jMenu through addTo.
        ActionCenter actionCenter = mainModule.getActionCenter();
        JMenu jMenu = new JMenu(Settings.getLanguage("menu.resources", "Resources"));
        // Add resource is the only item shown in explorer mode, because everything else sits
        // inside the non-explorer block.
        if (menuButton != null)
            menuButton.add(actionCenter.getAddResource());
        else
            actionCenter.getAddResource().addTo(jMenu, null, true, false, true);
        // Add a new theme resource
        if (!mainModule.isExplorer()) {
            // The theme wizard appears only when the static availability flag on
            // ThemeInventoryManager is set.
            if (ThemeInventoryManager.THEMES_AVAILABLE) {
                if (menuButton != null)
                    menuButton.add(actionCenter.getShowOpenThemeWizard());
                else
                    actionCenter.getShowOpenThemeWizard().addTo(jMenu, null, true, false, true);
            }
            if (menuButton != null)
                menuButton.add(actionCenter.getShowAddMappingResourcesWizard());
            else
                actionCenter.getShowAddMappingResourcesWizard().addTo(jMenu, null, true, false, true);
            // In import-upload mode the menu ends after the mapping resources wizard.
            if (!mainModule.isImportUpload()) { // Remove these menu items in the import & upload application
                if (menuButton != null)
                    menuButton.addSeparator();
                else
                    jMenu.addSeparator();
                // The asset wizard depends on the static flag on AssetInventoryManager, just as
                // themes depend on theirs.
                if (AssetInventoryManager.ASSETS_AVAILABLE) {
                    if (menuButton != null)
                        menuButton.add(actionCenter.getShowCreateAssetResourceWizard());
                    else
                        actionCenter.getShowCreateAssetResourceWizard().addTo(jMenu, null, true, false, true);
                }
                if (menuButton != null)
                    menuButton.add(actionCenter.getShowCreateGenericResourceVectorDatabaseWizard());
                else
                    actionCenter.getShowCreateGenericResourceVectorDatabaseWizard().addTo(jMenu, null, true, false, true);
                if (menuButton != null)
                    menuButton.add(actionCenter.getShowCreateGenericResourceVectorFileWizard());
                else
                    actionCenter.getShowCreateGenericResourceVectorFileWizard().addTo(jMenu, null, true, false, true);
                // Add external mapping resource : show only when the mapping manager has down listeners
                MappingManager mappingManager;
                // The mapping resource wizard is offered only when the desktop's mapping manager
                // reports down listeners.
                if ((mappingManager = actionCenter.getDesktop().getMappingManager()).hasDownListeners()) {
                    if (menuButton != null)
                        menuButton.add(actionCenter.getShowCreateMappingResourceWizard());
                    else
                        actionCenter.getShowCreateMappingResourceWizard().addTo(jMenu, null, true, false, true);
                }
                // Connect TorviBex to a remote resource (e.g. : database, file...) : show only in beta mode
                boolean betaMenuOrder = false;
                // Each beta item is gated by a startup check keyed on its label and the
                // import-upload flag; betaMenuOrder records that the beta group's separator was
                // already added.
                if (Start.isStartupBeta(mainModule.isImportUpload(), "New database resource connection")) {
                    if (menuButton != null)
                        menuButton.addSeparator();
                    else
                        jMenu.addSeparator();
                    betaMenuOrder = true;
                    ToolAction toolAction;
                    if (menuButton != null)
                        menuButton.add(Start.setBetaLabel(toolAction = actionCenter.getShowConnectGenericResourceVectorDatabaseWizard()));
                    else
                        Start.setBetaLabel(toolAction = actionCenter.getShowConnectGenericResourceVectorDatabaseWizard()).addTo(jMenu, null, true, false, true);
                }
                // Connect TorviBex to a remote web resource
                if (Start.isStartupBeta(mainModule.isImportUpload(), "New web resource connection")) {
                    // This keeps exactly one separator before the beta group. If both beta items
                    // are enabled, only the first adds a separator; if only the web item is
                    // enabled, it adds one here.
                    if (!betaMenuOrder) { // Add a separator only when none was added for the previous beta item
                        if (menuButton != null)
                            menuButton.addSeparator();
                        else
                            jMenu.addSeparator();
                    }
                    ToolAction toolAction;
                    if (menuButton != null)
                        menuButton.add(Start.setBetaLabel(toolAction = actionCenter.getShowConnectGenericResourceWebFileWizard()));
                    else
                        Start.setBetaLabel(toolAction = actionCenter.getShowConnectGenericResourceWebFileWizard()).addTo(jMenu, null, true, false, true);
                }
                // The geocode import wizard is always the last item, placed after its own
                // separator.
                if (menuButton != null)
                    menuButton.addSeparator();
                else
                    jMenu.addSeparator();
                if (menuButton != null)
                    menuButton.add(actionCenter.getShowImportGeocodeWizard());
                else
                    actionCenter.getShowImportGeocodeWizard().addTo(jMenu, null, true, false, true);
            }
        }
        // When a menu button was given, this JMenu is returned with only its title and no items.
        return jMenu;
    }

    /////////////////////////////
    // Public
    /////////////////////////////
    public JMenu getMenu() {
        // Returns the same JMenu instance on every call.
        return menu;
    }

    /**
     * Each call creates a new button with a plus icon and fills its popup; the JMenu returned by
     * the builder is discarded.
     */
    public static OMenuButton getPlusMenuButton(MainModule mainModule) {
        OMenuButton menuButton;
        (menuButton = new OMenuButton(Resources.getImageIcon("action_plus.png"), true)).setMenuItemDefaults(true, true, false);
        buildResourcesMenu(mainModule, menuButton);
        return menuButton;
    }
}
