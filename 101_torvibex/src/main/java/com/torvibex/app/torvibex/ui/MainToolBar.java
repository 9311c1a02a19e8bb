/*
 * Builds the application's main toolbar and sends its clicks to the ActionCenter. The constructor
 * creates the buttons, toggles and popup wrappers. It then lays them out in one of two
 * arrangements, chosen by whether the main module is the import/upload workspace. After
 * construction, the update*Popup methods install the current popup menus and set which popup
 * buttons are visible. setSelectedToggleButtons keeps the toggle states and selectedToggleName in
 * line with the sidebar panel that is open. Button clicks come back through the two
 * actionPerformed overloads, and preOpeningPopupMenu sets fonts on a menu just before it opens.
 */
package com.torvibex.app.torvibex.ui;

import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.torvibex.application.ActionCenter;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.border.RoundLineBorder;
import com.torvibex.tool.ui.component.OPopupWrapper;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * One instance listens to three things: its own ToolActions, the popup wrappers it registered
 * with, and the plain Swing toggles it created. Each callback tells these apart by comparing
 * references with the fields below.
 */
public final class MainToolBar implements ToolAction.Listener, OPopupWrapper.Listener, ActionListener {
    /**
     * This is a public, non-final static. It is read once in the constructor as the toolbar's
     * preferred height, so changing it later does not resize a toolbar that already exists.
     */
    public static int HEIGHT_MAIN_TOOLBAR = 60;

    private TorviBexApplication application;
    private ActionCenter actionCenter;
    /**
     * Holds only the measure, tools, library, extensions, manage and extract toggles, so at most
     * one of these six is selected at a time. The optimize, upload, catalog, context-share and
     * cloud toggles are outside the group, and their states are set by hand in
     * setSelectedToggleButtons and clearUploadToggles.
     */
    private ButtonGroup toggleGroup;
    /**
     * Holds "measure", "tools", "library", "default", "manage", "extract" or null. Only
     * setSelectedToggleButtons writes it. getSelectedToggleName and extensionToggleSelected read
     * it.
     */
    private String selectedToggleName;

    private JToggleButton toolsToggle;

    private JToggleButton extensionsToggle;
    private JToggleButton manageToggle;
    private JToggleButton extractToggle;

    private JToggleButton uploadToggle;
    private JToggleButton libraryToggle;
    private JToggleButton measureToggle;
    private JToggleButton optimizeToggle;

    private JToggleButton catalogToggle;
    private JToggleButton contextShareToggle;
    private JToggleButton cloud3dmToggle;

    /**
     * Every action below is created with this instance as its listener.
     * actionPerformed(ToolAction) therefore receives their triggers and matches each one by
     * reference.
     */
    private ToolAction selectAction;
    private ToolAction workspaceAction;
    private ToolAction resourcesAction;
    private ToolAction assetsAction;
    private ToolAction preferencesAction;

    private ToolAction toolsMenuAction;
    private ToolAction extensionsMenuAction;
    private ToolAction manageMenuAction;
    private ToolAction extractMenuAction;


    private GeocodeSearch geocodeSearch;
    /**
     * filePopup and helpPopup get their menus from the main menu in the constructor. The other
     * wrappers start without a menu, and the matching update*Popup method supplies one.
     */
    private OPopupWrapper<JButton> filePopup;
    private OPopupWrapper<JButton> resourcesPopup;
    private OPopupWrapper<JButton> assetsPopup;
    private OPopupWrapper<JButton> preferencesPopup;
    private OPopupWrapper<JToggleButton> toolsPopup;
    private OPopupWrapper<JToggleButton> extensionsPopup;
    private OPopupWrapper<JToggleButton> managePopup;
    private OPopupWrapper<JToggleButton> extractPopup;
    private OPopupWrapper<JToggleButton> uploadPopup;
    private JPanel panel;
    private OPopupWrapper<JButton> helpPopup;

    /**
     * actionCenter must be fetched first, because most of the toggles and buttons below come from
     * its actions.
     */
    public MainToolBar(TorviBexApplication application) {
        this.application = application;
        this.actionCenter = application.getMainModule().getActionCenter();

        // These two actions are built by the factory with default label texts. The ones that
        // follow use ToolAction.create with a null first argument and empty strings.
        this.selectAction = ToolActionFactory.create("", "torvibex.toolbar.select", "Select", "", this);
        this.preferencesAction = ToolActionFactory.create("", "torvibex.toolbar.preferences", "Preferences", "", this);
        this.workspaceAction = ToolAction.create(null, "torvibex.toolbar.workspace", "", "", this);
        this.resourcesAction = ToolAction.create(null, "torvibex.toolbar.resources", "", "", this);
        this.assetsAction = ToolAction.create(null, "torvibex.toolbar.assets", "", "", this);
        this.extensionsMenuAction = ToolAction.create(null, "torvibex.toolbar.show_extensions_menu", "", "", this);
        this.manageMenuAction = ToolAction.create(null, "torvibex.toolbar.show_manage_menu", "", "", this);

        this.extractMenuAction = ToolAction.create(null, "torvibex.toolbar.show_extract_menu", "", "", this);
        this.toolsMenuAction = ToolAction.create(null, "torvibex.toolbar.show_tools_menu", "", "", this);

        // Get the toggle button for showing the tools module.
        this.toolsToggle = this.actionCenter.getShowTools().createToggleButton(
                OrbitComponents.ButtonStyle.Preference, null, false, true, true, true);

        // Unlike the action-backed toggles, optimize, upload, catalog, context-share and cloud are
        // plain toggles. Their clicks arrive in actionPerformed(ActionEvent), which opens or
        // closes the matching sidebar.
        this.optimizeToggle = OrbitComponents.createToggleButton(
                OrbitComponents.ButtonStyle.Preference,
                Resources.getImageIcon("toolbar_tools.png"),
                Settings.getLanguage("torvibex.toolbar.optimize_menu", "Optimize"));
        this.optimizeToggle.addActionListener(this);

        this.libraryToggle = this.actionCenter.getShowLibrary().createToggleButton(
                OrbitComponents.ButtonStyle.Preference, null, false, true, true, true);
        this.measureToggle = this.actionCenter.getShowMeasure().createToggleButton(
                OrbitComponents.ButtonStyle.Preference, null, false, true, true, true);
        this.geocodeSearch = new GeocodeSearch(this.actionCenter);

        OToolBar toolBar = OrbitComponents.createToolBar(OrbitComponents.ToolbarStyle.Plain, 3, 0.5F);
        // Set a rounded border on the toolbar.
        toolBar.setBorder(new RoundLineBorder
                (OrbitComponents.DefaultRounding, OrbitComponents.WORKSPACE_BACKGROUND_PANEL, new Color(0, 0, 0, 0)));
        toolBar.setForceButtonStyle(false, null);
        Components.setPreferredHeight(toolBar, HEIGHT_MAIN_TOOLBAR);

        // Create the panel.
        this.panel  = OrbitComponents.createPanel();
        // The empty border adds 4 pixels at the top, left and right and none at the bottom, around
        // the toolbar in the centre of the panel.
        Components.addBorder(this.panel, new EmptyBorder(4, 4, 0, 4));
        this.panel.setLayout(new BorderLayout());
        this.panel.add(toolBar, BorderLayout.CENTER);

        JButton btnWorkspace = workspaceAction.createButton(
                OrbitComponents.ButtonStyle.Preference, true, true, true);
        JButton btnResource = resourcesAction.createButton(
                OrbitComponents.ButtonStyle.Preference, true, true, true);
        JButton btnAsset = assetsAction.createButton(
                OrbitComponents.ButtonStyle.Preference, true, true, true);
        JButton btnPreferences = preferencesAction.createButton(
                OrbitComponents.ButtonStyle.Preference, true, true, true);
        // filePopup gets no listener here, and preOpeningPopupMenu has no branch for it, so its
        // menu opens without the font adjustment.
        this.filePopup = new OPopupWrapper<JButton>(btnWorkspace,
                this.actionCenter.getMainMenu().getFileMenu().getPopupMenu());
        this.filePopup.setButtonFromMainToolbar(true);
        // resourcesPopup, assetsPopup and preferencesPopup are registered with this instance so
        // that preOpeningPopupMenu can adjust their menus before they appear.
        this.resourcesPopup = new OPopupWrapper<JButton>(btnResource);
        this.resourcesPopup.addListener(this);
        this.resourcesPopup.setButtonFromMainToolbar(true);
        this.assetsPopup = new OPopupWrapper<JButton>(btnAsset);
        this.assetsPopup.addListener(this);
        this.assetsPopup.setButtonFromMainToolbar(true);
        this.preferencesPopup = new OPopupWrapper<JButton>(btnPreferences);
        this.preferencesPopup.addListener(this);
        this.preferencesPopup.setButtonFromMainToolbar(true);

        JButton selectButton = selectAction.createButton(
                OrbitComponents.ButtonStyle.Preference, true, true, true);

        this.extensionsToggle = this.actionCenter.getShowExtensions().createToggleButton(
                OrbitComponents.ButtonStyle.Preference, null, false, true, true, true);

        this.manageToggle = this.actionCenter.getShowManage().createToggleButton(
                OrbitComponents.ButtonStyle.Preference, null, false, true, true, true);

        this.extractToggle = this.actionCenter.getShowExtract().createToggleButton(
                OrbitComponents.ButtonStyle.Preference, null, false, true, true, true);

        this.uploadToggle = OrbitComponents.createToggleButton(
                OrbitComponents.ButtonStyle.Preference,
                Resources.getImageIcon("toolbar_upload.png"),
                Settings.getLanguage("torvibex.toolbar.upload_menu", "Upload"));
        // The upload toggle starts out deselected. Its selected state is changed afterwards only
        // by setSelectedToggleButtons, clearUploadToggles and user clicks.
        this.uploadToggle.setSelected(false);
        this.uploadToggle.addActionListener(this);

        this.catalogToggle = OrbitComponents.createToggleButton(
                OrbitComponents.ButtonStyle.Preference,
                Resources.getImageIcon("toolbar_catalog.png"),
                Settings.getLanguage("torvibex.toolbar.catalog_menu", "Catalog"));
        this.catalogToggle.addActionListener(this);

        // The context-share and cloud toggles use the same upload icon and differ only in their
        // label text.
        this.contextShareToggle = OrbitComponents.createToggleButton(
                OrbitComponents.ButtonStyle.Preference,
                Resources.getImageIcon("toolbar_upload.png"),
                Settings.getLanguage("torvibex.toolbar.contextshare_menu", "ContextShare"));
        this.contextShareToggle.addActionListener(this);

        this.cloud3dmToggle = OrbitComponents.createToggleButton(
                OrbitComponents.ButtonStyle.Preference,
                Resources.getImageIcon("toolbar_upload.png"),
                Settings.getLanguage("torvibex.toolbar.3dmcloud_menu", "3DMC"));
        this.cloud3dmToggle.addActionListener(this);

        // toolsToggle is wrapped here and also put in toggleGroup below. The same button therefore
        // opens the tools popup and takes part in the exclusive selection.
        this.toolsPopup = new OPopupWrapper<JToggleButton>(this.toolsToggle);
        this.toolsPopup.addListener(this);
        this.toolsPopup.setButtonFromMainToolbar(true);

        this.extensionsPopup = new OPopupWrapper<JToggleButton
        >(this.extensionsToggle);
        this.extensionsPopup.addListener(this);
        this.extensionsPopup.setButtonFromMainToolbar(true);

        this.managePopup = new OPopupWrapper<JToggleButton
        >(this.manageToggle);
        this.managePopup.addListener(this);
        this.managePopup.setButtonFromMainToolbar(true);

        this.extractPopup = new OPopupWrapper<JToggleButton
        >(this.extractToggle);
        this.extractPopup.addListener(this);
        this.extractPopup.setButtonFromMainToolbar(true);

        this.uploadPopup = new OPopupWrapper<JToggleButton
        >(this.uploadToggle);
        this.uploadPopup.addListener(this);
        this.uploadPopup.setButtonFromMainToolbar(true);

        // Group the toggle buttons.
        this.toggleGroup = new ButtonGroup();
        // ButtonGroup deselects the other members when one is selected. Selecting, for example,
        // measureToggle through setSelected(true) therefore clears toolsToggle.
        this.toggleGroup.add(this.measureToggle);
        this.toggleGroup.add(this.toolsToggle);
        this.toggleGroup.add(this.libraryToggle);
        this.toggleGroup.add(this.extensionsToggle);
        this.toggleGroup.add(this.manageToggle);
        this.toggleGroup.add(this.extractToggle);

        JButton btnHelp = actionCenter.getShowLocalHelp().createButton(
                OrbitComponents.ButtonStyle.Preference, true, true, true);
        // The help popup uses the main menu's help menu as it is at construction. setNotifications
        // later marks this wrapper.
        helpPopup = new OPopupWrapper<JButton>(btnHelp,
                this.actionCenter.getMainMenu().getHelpMenu().getPopupMenu());
        helpPopup.setButtonFromMainToolbar(true);

        // btnViewing is created in every case, but it is added to the toolbar only in debug mode
        // in the non-import/upload layout.
        JButton btnViewing = actionCenter.getShowViewing().createButton(
                OrbitComponents.ButtonStyle.Preference, true, true, true);

        // The foreground is set to black on every button and toggle created here except
        // btnResource, btnAsset and btnViewing.
        btnWorkspace.setForeground(OrbitColor.BLACK);
        btnPreferences.setForeground(OrbitColor.BLACK);
        selectButton.setForeground(OrbitColor.BLACK);
        measureToggle.setForeground(OrbitColor.BLACK);
        toolsToggle.setForeground(OrbitColor.BLACK);
        optimizeToggle.setForeground(OrbitColor.BLACK);
        extensionsToggle.setForeground(OrbitColor.BLACK);
        manageToggle.setForeground(OrbitColor.BLACK);
        extractToggle.setForeground(OrbitColor.BLACK);
        uploadToggle.setForeground(OrbitColor.BLACK);
        catalogToggle.setForeground(OrbitColor.BLACK);
        contextShareToggle.setForeground(OrbitColor.BLACK);
        cloud3dmToggle.setForeground(OrbitColor.BLACK);
        libraryToggle.setForeground(OrbitColor.BLACK);
        btnHelp.setForeground(OrbitColor.BLACK);

        // if main workspace is not import/upload
        if (!this.application.getMainModule().isImportUpload()) {
            // If the setting is missing or unparsable, the default false applies and the viewing
            // button stays off the toolbar.
            boolean debugMode = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN, null), false);
            boolean workspaceVisible = UIFWorkspaceElement.isVisible
                    ("torvibex_menu_workspace");
            // The file popup is added only when the workspace element is visible. filePopup is
            // still built and can be shown through workspaceAction.
            if (workspaceVisible) {
                toolBar.addLeft(this.filePopup.getComponent());
            }
            toolBar.addLeft(this.resourcesPopup.getComponent());
            toolBar.addLeft(this.assetsPopup.getComponent());
            toolBar.addLeft(this.preferencesPopup.getComponent());
            toolBar.addCenter(selectButton);
            toolBar.addCenter(this.geocodeSearch.getComponent());
            if (debugMode) {
                toolBar.addCenter(btnViewing);
            }
            toolBar.addRight(this.measureToggle);
            toolBar.addRight(this.toolsPopup.getComponent());
            toolBar.addRight(this.extensionsPopup.getComponent());
            toolBar.addRight(this.managePopup.getComponent());
            toolBar.addRight(this.extractPopup.getComponent());
            // if startup library is enabled
            if (Start.isStartupLibraryEnabled()) {
                toolBar.addRight(this.libraryToggle);
            }

            toolBar.addRight(this.helpPopup.getComponent());

        } else {
            // In the 'simplified application' the preferences-button is not visible
            if (!Start.isSimplifiedApplication()) {
                toolBar.addLeft(this.preferencesPopup.getComponent());
            }
            toolBar.addRight(this.optimizeToggle);

            toolBar.addRight(this.catalogToggle);
            // In the 'simplified application' context share, 3dm cloud
            // and library are not visible
            if (!Start.isSimplifiedApplication()) {
                toolBar.addRight(this.contextShareToggle);
                toolBar.addRight(this.cloud3dmToggle);
                toolBar.addRight(this.libraryToggle);
            } else {
                // In the 'simplified application' there is a global upload-menu
                toolBar.addRight(this.uploadPopup.getComponent());
            }
            toolBar.addRight(this.helpPopup.getComponent());

        }

        // Registers selectAction with the desktop keyboard manager, so select can be triggered
        // without the toolbar button.
        this.application.getDesktop().getKeyboardManager().add(this.selectAction);
    }

    /**
     * Returns the padded panel that wraps the toolbar, not the OToolBar itself.
     */
    public final JComponent getComponent() {
        return this.panel;
    }

    /**
     * Returns the shared select action without triggering it. Callers can run it or attach it
     * elsewhere.
     */
    public final ToolAction getActivateSelect() {
        return this.selectAction;
    }

    public final String getSelectedToggleName() {
        return this.selectedToggleName;
    }

    /**
     * Sends the notification flag only to the help popup wrapper.
     */
    public final void setNotifications(boolean status) {
        this.helpPopup.setNotification(status);
    }

    /**
     * Asks actionCenter for the preferences menu on each call and replaces whatever menu the
     * wrapper held.
     */
    public final void updatePreferencesPopup() {
        this.preferencesPopup.setPopupMenu(this.actionCenter.getPreferencesPopupMenu());
    }

    /**
     * The extensions and upload popups receive the same JPopupMenu instance, and both are shown
     * only when the sidebar has extension items. The cast throws ClassCastException if the sidebar
     * area is not a DefaultSideBarArea.
     */
    public final void updateExtensionsPopup() {
        DefaultSideBarArea sc = (DefaultSideBarArea) this.application.getWorkspace().getSidebarArea();
        JPopupMenu popupMenu = sc.getPopupMenuExtensions();
        this.extensionsPopup.setPopupMenu(popupMenu);
        this.uploadPopup.setPopupMenu(popupMenu);
        this.extensionsPopup.getComponent().setVisible(sc.hasItemsExtensions());
        this.uploadPopup.getComponent().setVisible(sc.hasItemsExtensions());

        // hide the toggle buttons of unavailable extensions
        // in the main toolbar
        if (this.application.getMainModule().isImportUpload()) {
            Message.print("MainToolBar", "Check visibility of the extension toggle buttons");
            boolean catalogAvailable = this.actionCenter.isPluginPanelAvailableByCheckInternName("catalog");
            Message.print("MainToolBar", "catalog available? " + catalogAvailable);
            if (!catalogAvailable) {
                this.catalogToggle.setVisible(false);
            }
            boolean contextShareAvailable = this.actionCenter.isPluginPanelAvailableByCheckInternName("upload_contextshare");
            Message.print("MainToolBar", "upload_contextshare available? " + contextShareAvailable);
            if (!contextShareAvailable) {
                this.contextShareToggle.setVisible(false);
            }
            boolean cloudAvailable = this.actionCenter.isPluginPanelAvailableByCheckInternName("upload_cloud_3dm");
            Message.print("MainToolBar", "upload_cloud_3dm available? " + cloudAvailable);
            if (!cloudAvailable) {
                this.cloud3dmToggle.setVisible(false);
            }
        }

        // Open the first available upload extension,
        // otherwise hide the upload menu.
        // Add this only for - IMPORT-UPLOAD-SIMPLIFIED- workspace
        if (this.application.getMainModule().isImportUpload()
                && Start.isSimplifiedApplication()) {
            if (this.actionCenter.isPluginPanelAvailableByCheckInternName
                    ("upload_contextshare")) {
                actionCenter.openExtensionsSidebarWithInternName
                        ("upload_contextshare", false);
            } else if (this.actionCenter.isPluginPanelAvailableByCheckInternName
                    ("upload_cloud_3dm")) {
                actionCenter.openExtensionsSidebarWithInternName
                        ("upload_cloud_3dm", false);
            } else {
                Message.print("MainToolBar", "Set upload menu invisible");
                this.uploadPopup.getComponent().setVisible(false);
            }
        }
    }

    /**
     * Follows the same pattern as the extensions popup: a fresh manage menu from the sidebar,
     * shown only when that menu has items.
     */
    public final void updateManagePopup() {
        DefaultSideBarArea sc = (DefaultSideBarArea) this.application.getWorkspace().getSidebarArea();
        this.managePopup.setPopupMenu(sc.getPopupMenuManage());
        this.managePopup.getComponent().setVisible(sc.hasItemsManage());
    }

    /**
     * Same as updateManagePopup, but for the extract menu and its item check.
     */
    public final void updateExtractPopup() {
        DefaultSideBarArea sc = (DefaultSideBarArea) this.application.getWorkspace().getSidebarArea();
        this.extractPopup.setPopupMenu(sc.getPopupMenuExtract());
        this.extractPopup.getComponent().setVisible(sc.hasItemsExtract());
    }

    /**
     * Takes the tools menu from actionCenter. preOpeningPopupMenu later sets fonts on it from the
     * 2D, 3D and GL tool sets.
     */
    public final void updateToolsPopup() {
        this.toolsPopup.setPopupMenu(this.actionCenter.getToolsPopupMenu());
    }

    /**
     * Takes the resources menu from actionCenter, unwrapped to its JPopupMenu.
     */
    public final void updateResourcesPopup() {
        this.resourcesPopup.setPopupMenu(this.actionCenter.getResourcesMenu().getMenu().getPopupMenu());
    }

    /**
     * Takes the assets menu from actionCenter, which is enabled and given fonts in
     * preOpeningPopupMenu before each opening.
     */
    public final void updateAssetsPopup() {
        this.assetsPopup.setPopupMenu(this.actionCenter.getAssetsPopupMenu());
    }

    /**
     * Clear all extension toggle buttons for the
     * import-upload-simplification
     */
    private void clearUploadToggles(){
        // Unlike the "tools" branch of setSelectedToggleButtons, this also deselects
        // optimizeToggle.
        this.optimizeToggle.setSelected(false);
        this.catalogToggle.setSelected(false);
        this.contextShareToggle.setSelected(false);
        this.cloud3dmToggle.setSelected(false);
        this.uploadToggle.setSelected(false);
    }

    /**
     * Set the toolbar buttons after changing the sidebar panel
     * @param name : name of the new selected main toggle button or 'default'
     * @param noReset : if true, a null or already selected name does not
     *                clear the selection.
     *                For import upload, if selection is set to a plugin,
     *                the upload menu is selected as well
     */
    public final void setSelectedToggleButtons(String name, boolean noReset) {

        // With noReset true, a null name leaves both the toggles and selectedToggleName as they
        // are.
        if (name == null) {
            if (!noReset) {
                this.toggleGroup.clearSelection();
                this.selectedToggleName = null;
                // import upload simplification
                if (this.application.getMainModule().isImportUpload()) {
                    this.clearUploadToggles();
                }
            }
        } else if (this.selectedToggleName != null
                && name.equals(this.selectedToggleName)) {
            if (!noReset) {
                this.toggleGroup.clearSelection();
                this.selectedToggleName = null;
                // import upload simplification
                if (this.application.getMainModule().isImportUpload()) {
                    this.clearUploadToggles();
                }
            }
        } else if (name.equals("measure")) {
            this.measureToggle.setSelected(true);
            this.selectedToggleName = "measure";
            // import upload simplification
            if (this.application.getMainModule().isImportUpload()) {
                this.clearUploadToggles();
            }
        } else if (name.equals("tools")) {
            this.toolsToggle.setSelected(true);
            this.selectedToggleName = "tools";
            // import upload simplification
            if (this.application.getMainModule().isImportUpload()) {
                this.catalogToggle.setSelected(false);
                this.contextShareToggle.setSelected(false);
                this.cloud3dmToggle.setSelected(false);
                this.uploadToggle.setSelected(false);
            }
        } else if (name.equals("library")) {
            this.libraryToggle.setSelected(true);
            this.selectedToggleName = "library";
            // import upload simplification
            if (this.application.getMainModule().isImportUpload()) {
                this.clearUploadToggles();
            }
        } else if (name.equals("default")) {
            this.extensionsToggle.setSelected(true);
            this.selectedToggleName = "default";
            // import upload simplification
            if (this.application.getMainModule().isImportUpload()) {
                this.optimizeToggle.setSelected(false);
                boolean catalogVisible = actionCenter.isSidebarPanelVisible(
                        "catalog");
                if (!catalogVisible) {
                    this.catalogToggle.setSelected(false);
                } else {
                    this.catalogToggle.setSelected(true);
                }
                boolean contextShareVisible = actionCenter.isSidebarPanelVisible(
                        "upload_contextshare");
                if (!contextShareVisible) {
                    this.contextShareToggle.setSelected(false);
                } else {
                    this.contextShareToggle.setSelected(true);
                }
                boolean cloudVisible = actionCenter.isSidebarPanelVisible(
                        "upload_cloud_3dm");
                if (!cloudVisible) {
                    this.cloud3dmToggle.setSelected(false);
                } else {
                    this.cloud3dmToggle.setSelected(true);
                }
                // upload-toggle selected, if one sub-extension is visible
                if (this.contextShareToggle.isSelected() ||
                        this.cloud3dmToggle.isSelected()) {
                    this.uploadToggle.setSelected(true);
                }else{
                    this.uploadToggle.setSelected(false);
                }
            }
        } else if (name.equals("manage")) {
            this.manageToggle.setSelected(true);
            this.selectedToggleName = "manage";
            // import upload simplification
            if (this.application.getMainModule().isImportUpload()) {
                this.optimizeToggle.setSelected(false);
                boolean catalogVisible = actionCenter.isSidebarPanelVisible(
                        "catalog");
                if (!catalogVisible) {
                    this.catalogToggle.setSelected(false);
                } else {
                    this.catalogToggle.setSelected(true);
                }
                boolean contextShareVisible = actionCenter.isSidebarPanelVisible(
                        "upload_contextshare");
                if (!contextShareVisible) {
                    this.contextShareToggle.setSelected(false);
                } else {
                    this.contextShareToggle.setSelected(true);
                }
                boolean cloudVisible = actionCenter.isSidebarPanelVisible(
                        "upload_cloud_3dm");
                if (!cloudVisible) {
                    this.cloud3dmToggle.setSelected(false);
                } else {
                    this.cloud3dmToggle.setSelected(true);
                }
                // upload-toggle selected, if one sub-extension is visible
                if (this.contextShareToggle.isSelected() ||
                        this.cloud3dmToggle.isSelected()) {
                    this.uploadToggle.setSelected(true);
                }else{
                    this.uploadToggle.setSelected(false);
                }
            }
        } else if (name.equals("extract")) {
            this.extractToggle.setSelected(true);
            this.selectedToggleName = "extract";
            // import upload simplification
            if (this.application.getMainModule().isImportUpload()) {
                this.optimizeToggle.setSelected(false);
                boolean catalogVisible = actionCenter.isSidebarPanelVisible(
                        "catalog");
                if (!catalogVisible) {
                    this.catalogToggle.setSelected(false);
                } else {
                    this.catalogToggle.setSelected(true);
                }
                boolean contextShareVisible = actionCenter.isSidebarPanelVisible(
                        "upload_contextshare");
                if (!contextShareVisible) {
                    this.contextShareToggle.setSelected(false);
                } else {
                    this.contextShareToggle.setSelected(true);
                }
                boolean cloudVisible = actionCenter.isSidebarPanelVisible(
                        "upload_cloud_3dm");
                if (!cloudVisible) {
                    this.cloud3dmToggle.setSelected(false);
                } else {
                    this.cloud3dmToggle.setSelected(true);
                }
                // upload-toggle selected, if one sub-extension is visible
                if (this.contextShareToggle.isSelected() ||
                        this.cloud3dmToggle.isSelected()) {
                    this.uploadToggle.setSelected(true);
                }else{
                    this.uploadToggle.setSelected(false);
                }
            }
        }
        // A name that matches no branch changes nothing, and this log then reports the name that
        // was already selected.
        Message.print("MainToolBar", "Selected main toggle name = " + this.selectedToggleName);
    }

    /**
     * Return whether the passed panel name equals the
     * selected main toggle name
     *
     * @param activePanelName : name of the active panel
     * @return : true if passed name equal set selected name,
     * false otherwise
     */
    public final boolean extensionToggleSelected(String activePanelName){
        // Returns false while nothing is selected. A null activePanelName with a non-null
        // selection throws NullPointerException from equals.
        if (this.selectedToggleName == null) {
            return false;
        } else if (activePanelName.equals(this.selectedToggleName)) {
            return true;
        } else {
            return false;
        }
    }

    // ToolAction.Listener.

    /**
    * This method is triggered when the user press on an ToolAction button
    *
    * @param action The pressed button
    */
    @Override
    public final void actionPerformed(ToolAction action) {
        // Matching is by reference, so only these instances' own actions reach a branch. Any other
        // action is ignored.
        if (action == this.workspaceAction) {
            filePopup.showPopup();
        } else if (action == this.resourcesAction) {
            resourcesPopup.showPopup();
        } else if (action == this.assetsAction) {
            assetsPopup.showPopup();
        } else if (action == this.selectAction) {
            // Select is handed straight to actionCenter. No popup is involved.
            this.actionCenter.doActivateSelect();
        } else if (action == this.preferencesAction) {
            // The preferences action runs actionCenter's show-preferences action. It does not open
            // preferencesPopup.
            this.actionCenter.getShowPreferences().doAction();
        } else if (action == this.extensionsMenuAction) {
            this.extensionsPopup.showPopup();
        } else if (action == this.manageMenuAction) {
            this.managePopup.showPopup();
        } else if (action == this.extractMenuAction) {
            this.extractPopup.showPopup();
        } else if (action == this.toolsMenuAction) {
            this.toolsPopup.showPopup();
        }
    }

    /**
    * This method is triggered when the user press on an ActionEvent button
    *
    * @param e The pressed button
    */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // By the time Swing fires the ActionEvent, the toggle already holds its new state.
        // isSelected being true therefore means the user just turned it on, and false means it was
        // just turned off and the whole sidebar closes.
        if (e.getSource() == this.catalogToggle) {
            if (this.catalogToggle.isSelected()) {
                this.actionCenter.openExtensionsSidebarWithInternName("catalog", true);
            } else {
                this.actionCenter.closeSidebar();
            }
        } else if (e.getSource() == this.contextShareToggle) {
            if (this.contextShareToggle.isSelected()) {
                this.actionCenter.openExtensionsSidebarWithInternName("upload_contextshare", true);
            } else {
                this.actionCenter.closeSidebar();
            }
        } else if (e.getSource() == this.cloud3dmToggle) {
            if (this.cloud3dmToggle.isSelected()) {
                this.actionCenter.openExtensionsSidebarWithInternName("upload_cloud_3dm", true);
            } else {
                this.actionCenter.closeSidebar();
            }
        } else if (e.getSource() == this.optimizeToggle) {
            if (this.optimizeToggle.isSelected()) {
                this.actionCenter.openToolsSidebar();
            } else {
                this.actionCenter.closeSidebar();
            }
        } else if (e.getSource() == this.uploadToggle) {
            // If neither upload panel is visible, context-share is opened by name. Otherwise the
            // extensions sidebar is opened without a name. For example, with cloud already
            // visible, selecting upload opens the extensions sidebar.
            if (this.uploadToggle.isSelected()) {
                if (!this.actionCenter.isSidebarPanelVisible("upload_contextshare")
                        && !this.actionCenter.isSidebarPanelVisible("upload_cloud_3dm")) {
                    this.actionCenter.openExtensionsSidebarWithInternName("upload_contextshare", true);
                } else {
                    this.actionCenter.openExtensionsSidebar();
                }
            } else {
                this.actionCenter.closeSidebar();
            }
        }

    }

    // OPopupWrapper.Listener.

    /**
     * This method is triggered when an OPopupWrapper is clicked and before the Popup menu appears
     * @param source
     *   The wrapper of the pressed button
     * @param menu
     *   The corresponding Popup menu
     */
    @Override
    public final void preOpeningPopupMenu(OPopupWrapper source, JPopupMenu menu) {
        // Runs before each menu appears, so the fonts and enabled states follow the current
        // settings. filePopup and helpPopup have no branch and open unchanged.
        if (source == this.assetsPopup) {
            this.actionCenter.setFontAndEnabledAssetsPopupMenu(menu);
        } else if (source == this.preferencesPopup) {
            this.actionCenter.setFontPreferencesPopupMenu(menu);
        } else if (source == this.toolsPopup) {
            // The tools menu receives font updates from all three tool sets in turn: 2D, 3D, then
            // GL.
            this.actionCenter.getTools2D().setFontPopupMenu(menu);
            this.actionCenter.getTools3D().setFontPopupMenu(menu);
            this.actionCenter.getToolsGL().setFontPopupMenu(menu);
        } else if (source == this.extensionsPopup) {
            // The extensions, manage, extract and upload popups all use the sidebar area's single
            // font setter.
            DefaultSideBarArea sc = (DefaultSideBarArea) this.application.getWorkspace().getSidebarArea();
            sc.setFontPopupMenu(menu);
        } else if (source == this.managePopup) {
            DefaultSideBarArea sc = (DefaultSideBarArea) this.application.getWorkspace().getSidebarArea();
            sc.setFontPopupMenu(menu);
        } else if (source == this.extractPopup) {
            DefaultSideBarArea sc = (DefaultSideBarArea) this.application.getWorkspace().getSidebarArea();
            sc.setFontPopupMenu(menu);
        } else if (source == this.uploadPopup) {
            DefaultSideBarArea sc = (DefaultSideBarArea) this.application.getWorkspace().getSidebarArea();
            sc.setFontPopupMenu(menu);
        }
    }

}
