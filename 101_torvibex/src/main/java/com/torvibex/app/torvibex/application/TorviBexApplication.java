package com.torvibex.app.torvibex.application;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.app.torvibex.preferencepanel.PreferencesOfDetectors;
import com.torvibex.app.torvibex.preferencepanel.PreferencesView;
import com.torvibex.app.torvibex.preferencepanel.PreferencesWindow;
import com.torvibex.app.torvibex.ui.ResourcesMenu;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowser;
import com.torvibex.orbitx.uif.util.InputDialog;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.detail.DetailComponent;
import com.torvibex.orbitx.uif.viewport.overview.OverviewComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.application.ToolApplicationListener;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.toolx.license.LicenseManager;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The {@code TorviBexApplication} class implements the {@link com.torvibex.app.framework.Application Application} interface.
 */
public final class TorviBexApplication implements Application, LicenseManager.DesktopContext {


    private MainModule mainModule;
    private TorviBexWorkspace workspace;
    /**
     * This is null unless the application was launched standalone.
     */
    private JFrame frame;
    /**
     * This is null until the first listener is added.
     */
    private List<ToolApplicationListener> listeners;

    /**
     * Creates the TorviBex application component
     */
    TorviBexApplication(MainModule mainModule) {
        this.mainModule = mainModule;

        // Create the frame if standalone
        if (this.mainModule.getLaunchContext().isStandalone()) {
            mainModule.getLaunchContext().isAutomated();
            // The frame exists only when standalone. In other launch modes getFrame returns null
            // and dialogs keep their previous default frame.
            this.frame = OrbitComponents.createFrame();
            // Closing the window does not hide or dispose the frame by itself. Any close has to be
            // handled by code such as closeApplication.
            this.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            this.frame.setSize(800, 600);
            Components.centerOnScreen(this.frame);

            // Set the default dialog message for this frame
            MessageDialog.setDefaultFrame(this.frame);
            // Message and input dialogs use this frame as their default parent. This only happens
            // on the standalone path.
            InputDialog.setDefaultFrame(this.frame);

            // Set the default icon for this frame
            Image image;
            // The icon is set only when the resource resolves to an image. Otherwise the platform
            // default icon stays.
            if ((image = Resources.getImage(Start.getFrameIcon())) != null) {
                this.frame.setIconImage(image);
            }

            // Set the default background color for this frame
            this.frame.getContentPane().setBackground(Color.lightGray);
        }
    }

    /**
     * Adds a listener.<br>
     *
     * @param listener - The listener to add
     *
     * @see com.torvibex.tool.application.ToolApplicationListener ToolApplicationListener
     */
    public final void addListener(ToolApplicationListener listener) {
        // Null listeners are dropped, so the dispatch loops never call a null listener.
        if (listener == null) {
            return;
        }
        // The list is created on the first add. Before that, every dispatch method returns at
        // once.
        if (this.listeners == null) {
            this.listeners = new ArrayList<ToolApplicationListener>();
        }
        // Duplicates are allowed. A listener added twice is notified twice, and one removeListener
        // call removes only one occurrence.
        this.listeners.add(listener);
    }

    /**
     * Removes a listener.<br>
     *
     * @param listener - The listener to remove
     *
     * @see com.torvibex.tool.application.ToolApplicationListener ToolApplicationListener
     */
    public final void removeListener(ToolApplicationListener listener) {
        // Removing before any add, or removing an unknown listener, does nothing.
        if (this.listeners == null) {
            return;
        }
        this.listeners.remove(listener);
    }

    /**
     * Sets the workspace
     *
     * @param workspace The workspace
     */
    final void setWorkspace(TorviBexWorkspace workspace) {
        this.workspace = workspace;
    }

    // ------------------------------------
    // Common access
    // ------------------------------------

    /**
     * The application is a OrbitClient type
     *
     * @return True if is orbitClient, else false
     */
    public final boolean isOrbitClient() {
        return this.mainModule.isOrbitClient();
    }

    /**
     * Gets the main module
     *
     * @return The main module
     */
    public final MainModule getMainModule() {
        return this.mainModule;
    }

    /**
     * Close the application
     */
    public final void closeApplication() {
        this.mainModule.closeApplication();
    }

    /**
     * Gets the container for this application
     *
     * @return The application container
     */
    public final Container getContainer() {
        // An embedded launch uses the host's container. Otherwise the main module's frame is used,
        // which is not the frame field of this class.
        if (this.mainModule.getLaunchContext().isEmbedded()) {
            return this.mainModule.getLaunchContext().getEmbeddedContainer();
        }
        return this.mainModule.getFrame();
    }

    /**
     * Gets the frame for this application
     *
     * @return The application frame
     */
    public final JFrame getFrame() {
        return this.frame;
    }

    /**
     * Gets the menu bar
     *
     * @return The menu bar
     */
    public final JMenuBar getMenuBar() {
        return this.mainModule.getActionCenter().getMainMenu().getComponent();
    }

    /**
     * Gets the resources menu button
     *
     * @return The resources menu button
     */
    public final OMenuButton getResourcesMenu() {
        return ResourcesMenu.getPlusMenuButton(this.mainModule);
    }

    /**
     * Gets the tool bar
     *
     * @return The tool bar
     */
    public final OToolBar getToolBar() {
        return this.mainModule.getActionCenter().getMapToolBar().getToolBar();
    }

    /**
     * Add a center widget to the Map Tool Bar
     *
     * @param center the center widget
     */
    public final void addCenterMapToolBar(Component center) {
        this.mainModule.getActionCenter().getMapToolBar().addCenter(center);
    }

    /**
     * Gets the OrbitClient
     *
     * @return The client
     */
    @Override
    public final I_OrbitClient getOrbitClient() {
        return this.mainModule.getViewModule().getOrbitClient();
    }

    /**
     * Gets the desktop for this application
     *
     * @return The desktop
     */
    @Override
    public final UIFDesktop getDesktop() {
        return this.mainModule.getViewModule().getDesktop();
    }

    /**
     * Gets the dataset list
     *
     * @return The dataset list
     */
    @Override
    public final DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    /**
     * Gets the viewport manager for this application.
     *
     * @return The viewport manager
     */
    @Override
    public final ViewportFunctionManager getViewManager() {
        return getDesktop().getViewportFunctionManager();
    }

    /**
     * Gets the overview component.
     *
     * @return The overview component
     */
    public final OverviewComponent getOverviewComponent() {
        return getDesktop().getOverviewComponent();
    }

    /**
     * Gets the detail component.
     *
     * @return The detail component
     */
    public final DetailComponent getDetailComponent() {
        return getDesktop().getDetailComponent();
    }

    /**
     * Gets the resource browser for this application.
     *
     * @return The resource browser
     */
    public final ResourceBrowser getResourceBrowser() {
        return getDesktop().getResourceBrowser();
    }

    /**
     * Gets the tool workspace for this application.
     *
     * @return The tool workspace
     */
    public final ToolWorkspace getToolWorkspace() {
        // The tool workspace and the workspace are the same object. Both stay null until
        // setWorkspace is called.
        return this.workspace;
    }

    /**
     * Gets the workspace for this application.
     *
     * @return The workspace
     */
    @Override
    public final Workspace getWorkspace() {
        return this.workspace;
    }

    /**
     * Gets a main component by the specified <i>intern name</i>.<br>
     *
     * @return The main component
     */
    public final Object getComponent(String internName) {
        return this.mainModule.getComponent(internName);
    }

    // ------------------------------------
    // Extension access
    // ------------------------------------

    /**
     * List the extensions declared in the current application.
     *
     * @return The list of extensions
     */
    @Override
    public final AppExtension[] listExtensions() {
        return this.mainModule.listExtensions();
    }

    /**
     * Finds an extension by the specified <i>intern name</i>.
     *
     * @param internName - The extension intern name
     * @return The extension
     */
    @Override
    public final AppExtension findExtension(String internName) {
        return this.mainModule.findExtension(internName);
    }

    /**
     * Finds the first extension of the specified class.
     *
     * @param cls - The base class of the extension to find
     * @return The extension, or null if none is found
     */
    public final <T> T findExtension(Class<T> cls) {
        // The lookup returns the first extension, in listExtensions order, whose class is cls or a
        // subclass of it. A null cls or a failure while listing is logged and gives null instead
        // of an exception.
        try {
            AppExtension[] exs;
            exs = listExtensions();
            for (int i = 0; i < exs.length; i++) {
                AppExtension ix;
                ix = exs[i];
                if (cls.isAssignableFrom(ix.getClass())) {
                    return cls.cast(ix);
                }
            }
        } catch (Exception e) {
            Message.printError("TorviBexApplication", e, "Failed to list extensions.");
            return null;
        }
        return null;
    }

    /**
     * Gets an extension by the specified <i>intern name</i>.
     *
     * @param internName - The extension intern name
     * @return The extension
     */
    @Override
    public final AppExtension getExtension(String internName) {
        AppExtension output;
        // Unlike findExtension, a missing extension is an error here and throws RuntimeException
        // with the intern name.
        if ((output = this.findExtension(internName)) == null) {
            throw new RuntimeException("TorviBexApplication : Extension '" + internName + "' not found");
        }
        return output;
    }

    /**
     * Makes a path relative to the application workspace folder
     *
     * @param absolutePath The absolute path
     * @param type         The type of workspace
     * @return The relative path
     */
    public final String makeRelativeToWorkspace(String absolutePath, String type) {
        return MainModule.makeRelativeToWorkspace(absolutePath, type);
    }

    /**
     * Makes a path absolute from the application workspace folder
     *
     * @param relativePath The relative path
     * @param type         The type of workspace
     * @return The absolute path
     */
    public final String makeAbsoluteFromWorkspace(String relativePath, String type) {
        return MainModule.makeAbsoluteFromWorkspace(relativePath, type);
    }

    // ---------------------------------------
    // License access
    // ---------------------------------------

    /**
     * Gets the license key for this application.
     *
     * @return The license key
     */
    public final LicenseKey getLicenseKey() {
        LicenseRequest req;
        // The result is null when no license request exists. Otherwise the license of that request
        // is expected to be present.
        if ((req = this.mainModule.getLicenseRequest()) == null) {
            return null;
        }
        return req.getLicense().getLicenseKey();
    }

    // ---------------------------------------
    // Login access
    // ---------------------------------------

    /**
     * Gets the server login information.
     *
     * @return The server login
     */
    public final ServerLogin getServerLogin() {
        return this.mainModule.getServerLogin();
    }

    /**
     * Gets the user display name currently connected to the application.
     *
     * @return Always null
     */
    public final String getUserDisplayName() {
        // The display name is always null, whatever the login.
        return null;
    }

    /**
     * Gets the user loggin name currently connected to the application.
     *
     * @return The loggin name of the user or null if no user is connected
     */
    public final String getUserLoginName() {
        ServerLogin login;
        // The user name is null when no server login exists.
        if ((login = this.getServerLogin()) == null) {
            return null;
        }
        return login.getUserName();
    }

    /**
     * Gets the user loggin password currently connected to the application.
     *
     * @return Always null
     */
    public final String getUserLoginPassword() {
        // The password is always null. It is never read from the server login.
        return null;
    }

    /**
     * Gets the user group loggin name currently connected to the application.
     *
     * @return The loggin name of the user group or null if no user is connected
     */
    public final String getUserGroupLoginName() {
        ServerLogin login;
        // The group name is null when no server login exists.
        if ((login = this.getServerLogin()) == null) {
            return null;
        }
        return login.getGroupName();
    }

    // ---------------------------------------
    // External access
    // ---------------------------------------

    /**
     * Do the specified action with the specified arguments.
     */
    public final Object doAction(String actionName, Object... args) throws Exception {

        // ============
        // Show library item
        // ============
        if (actionName.equals("showLibraryItem")) {

            // Get the library group and item
            String group;
            String item;
            // No length or type check is done here. Fewer than two arguments throw
            // ArrayIndexOutOfBoundsException, and a non-String throws ClassCastException. Either
            // one propagates to the caller. A null actionName throws NullPointerException at the
            // first equals.
            group = (String) args[0];
            item = (String) args[1];

            // Set the item
            this.mainModule.getActionCenter().getLibrary().setVisibleLibraryItem(group, item);

            // Show the library
            this.workspace.setVisibility("torvibex_library", true);

        } else if (actionName.equals("setMainToolBar")) {

            // Get the visible
            Boolean visible;
            // The Boolean is unboxed, so a null value throws NullPointerException no later than
            // the visible == false test.
            visible = (Boolean) args[0];

            // Set visibility of the tool bar
            this.workspace.setTopToolBarVisible(visible);
            if (visible == false) {
                // Hiding the main toolbar also hides the "torvibex_tool" panel. Showing it again
                // does not reopen that panel.
                this.workspace.setVisibility("torvibex_tool", false);
            }
            this.mainModule.getActionCenter().getMapToolBar().setMaximizeMapToggleAvailable(visible);
            this.mainModule.getActionCenter().getMapToolBar().enabledComponents(visible);

            // Reset the 2D map mode button
            if (visible == false) {
                // When the toolbar is hidden, the 2D map mode button is marked as selected.
                // setSelected does not fire the button's action listeners, so only the button
                // state changes and the viewport mode may not. The CompareExtension branch uses
                // doClick instead.
                this.mainModule.getActionCenter().getMapToolBar().getButtonModeMap2D().setSelected(true);
            }
            this.mainModule.getActionCenter().getMapToolBar().setCanSetVisibleMainToolbar(visible);

            // Get TorviBex preferences window
            PreferencesWindow pw = this.mainModule.getActionCenter().getPreferencesWindow(false);
            // Any open preferences window is closed so it does not stay over a layout whose
            // toolbar changed. The same step is repeated in the Creator and CompareExtension
            // branches.
            if (pw.isWindowVisible()) {
                pw.setWindowVisible(false);
            }

        } else if (actionName.equals("Creator")) {
        	// Need 2 parameters
            // First parameter : activate (true) or deactivate (false) Menu
            // Second parameter : also hide the views and zoom buttons when deactivated

            // Get the parameter for activate or deactivate Menu
            Boolean activate;
            activate = (Boolean) args[0];


            // Hide or show VIEWS buttons and ZOOM of the map
            Boolean hideViewsAndZoomButtons;
            // Both arguments must be present even when activating. The second is only unboxed when
            // activate is false, so a null there only fails on deactivation.
            hideViewsAndZoomButtons = (Boolean) args[1];

            // Set visibility of the tool bar
            this.workspace.setTopToolBarVisible(activate);

            // Maximize Map toggle Available (true or false)
            this.mainModule.getActionCenter().getMapToolBar().setMaximizeMapToggleAvailable(activate);

            // Get TorviBex preferences window
            PreferencesWindow pw = this.mainModule.getActionCenter().getPreferencesWindow(false);
            if (pw.isWindowVisible()) {
                pw.setWindowVisible(false);
            }

            //Hide DataSets
            this.mainModule.getWorkspaceModule().getLayoutPanel().setCenterLeftVisible(activate);
            this.mainModule.getWorkspaceModule().setVisibility("torvibex_tabs", activate);

            // Hide View Buttons
            this.mainModule.getViewModule().setStatusVisible(activate);
            if (activate) {
                this.mainModule.getViewModule().setHiddenButton(null);
            } else {
                // On deactivation "north" is always hidden. The seven pan and zoom buttons are
                // hidden only when the second argument is true. Activation passes null instead of
                // a button name.
                this.mainModule.getViewModule().setHiddenButton("north");
                if (hideViewsAndZoomButtons) {
                    this.mainModule.getViewModule().setHiddenButton("hand");
                    this.mainModule.getViewModule().setHiddenButton("up");
                    this.mainModule.getViewModule().setHiddenButton("down");
                    this.mainModule.getViewModule().setHiddenButton("left");
                    this.mainModule.getViewModule().setHiddenButton("right");
                    this.mainModule.getViewModule().setHiddenButton("zoomin");
                    this.mainModule.getViewModule().setHiddenButton("zoomout");
                }
            }

            // Hide contextual menu
            this.mainModule.getWorkspaceModule().getLayoutPanel().setCenterRightMenu(activate);
            // The 2D viewport popup menu and the right-hand center menu follow the same flag as
            // the toolbar.
            this.getDesktop().getViewportFunctionManager2D().setPopupMenuEnabled(activate);
            
        } else if (actionName.equals("CompareExtension")) {
        	// Replaces the central space of the Viewing (Map) by the given panel, or restores it

            // Get the parameter for activate or deactivate the components
            Boolean activate;
            // The Boolean is read before anything else changes. A null value fails later, at the
            // first use that unboxes it.
            activate = (Boolean) args[0];


            // Get the panel
            JPanel list;
            list = (JPanel) args[1];



            // Get TorviBex preferences window
            PreferencesWindow pw;
            pw = this.mainModule.getActionCenter().getPreferencesWindow(false);
            if (pw.isWindowVisible()) {
                pw.setWindowVisible(false);
            }

            // First, change  desktop to 2D map if not
            String modeCurrent;
            modeCurrent = this.workspace.getViewportMode();
            // The viewport is switched to the 2D map before the center panel is swapped, so the
            // swap always starts from the 2D map. doClick runs the button's action listeners. A
            // null mode from getViewportMode throws NullPointerException here.
            if (!modeCurrent.equals("viewportMap2d")) {
                this.mainModule.getActionCenter().getMapToolBar().getButtonModeMap2D().doClick();
            }

            // The flag works the inverse of what the panel argument suggests. false shows the
            // given panel in place of the map, and true restores the map by passing null. The
            // panel is cast even when true, and null casts without error.
            if (!activate) {
                // Show the panel in place of the map
                this.mainModule.getWorkspaceModule().getLayoutPanel().changeCenterPanel(list);
            } else {
                // Remain with the map
                this.mainModule.getWorkspaceModule().getLayoutPanel().changeCenterPanel(null);
            }


            // Set visibility of the tool bar
            this.workspace.setTopToolBarVisible(activate);

        } else if (actionName.equals("doMeasure")) {

            // Show the measure sidebar
            this.mainModule.getActionCenter().getShowMeasure().doAction();

        } else if (actionName.equals("doPrint")) {

            // Show the print sidebar
            this.mainModule.getActionCenter().getShowPrint().doAction();

        } else if (actionName.equals("showObjectInspector")) {

            // Show inspector sidebar
            this.mainModule.getActionCenter().getShowInspector().doAction();

        } else if (actionName.equals("setPointCloudSelectionPanelMeasure")) {


            // Create the selection only if args are correct
            if (args != null && args.length == 2) {

                // Get the input and output paths
                String pathInput;
                String pathOutput;
                pathInput = (String) args[0];
                pathOutput = (String) args[1];

                // Create a new selection in sidebar
                this.mainModule.getActionCenter().setNewSelectionInPointCloudSelectionSidebar(pathInput, pathOutput);
            }
        } else if (actionName.equals("changePointCloudSelectionPanel")) {

            // Load Selection Panel if args are correct
            if (args != null && args.length == 3) {

                // Get DataSet, selection name and ViewingPointCloudSelectionSettings
                I_DataSet dataset;
                String selectionName;
                ViewingPointCloudSelectionSettings selectionSettings;
                dataset = (I_DataSet) args[0];
                selectionName = (String) args[1];
                selectionSettings = (ViewingPointCloudSelectionSettings) args[2];

                // Load right Selection Panel in sidebar
                this.mainModule.getActionCenter().changeSelectionInPointCloudSelectionSidebar(dataset, selectionName, selectionSettings);
            } else {
                // Selection Panel is not displayed in sidebar
                this.mainModule.getActionCenter().changeSelectionInPointCloudSelectionSidebar(null, null, null);
            }

        } else if (actionName.equals("convertSelectionFile")) {

            // Convert File if args are correct
            if (args != null && args.length == 2) {

                // Get source and target file
                String sourceFile = (String) args[0];
                String targetFile = (String) args[1];

                // Convert File
                this.mainModule.getActionCenter().convertSelectionFile(sourceFile, targetFile);
            } else {
                // This is the only branch that reports bad arguments. It returns FALSE for a wrong
                // count. A successful conversion falls through and returns null, not TRUE.
                return Boolean.FALSE;
            }

        } else if (actionName.equals("getGPSPhotography")) {
            // Get the GPS photo
            return this.mainModule.getActionCenter().getLibrary().getStandardElements().getGPSPhotography();

        } else if (actionName.equals("showDataSetStructureWindow")) {
            // Show dataset structure
            this.mainModule.getActionCenter().showDataSetStructureWindow(true, true);

        } else if (actionName.equals("showDataSetMetadataWindow")) {
            // Show dataset metadata
            this.mainModule.getActionCenter().showDataSetMetadataWindow();

        } else if (actionName.equals("navigateToGeoreferencePointCloudSidebar")) {
            // Navigate to georeference pointcloud sidebar
            this.mainModule.getActionCenter().navigateToGeoreferencePointCloudSidebar();

        } else if (actionName.equals("dropFile")) {
            // Drop a file
            if (args != null && args.length == 1) {
                // Only exactly one argument is accepted. Any other count is ignored.
                String file = (String) args[0];
                this.mainModule.getViewModule().dropFile(file);
            }

        } else if (actionName.equals("optimizeResource")) {

            // Optimize Resource
            if (args != null && args.length == 2) {
                String typeImport = (String) args[0];
                String fileImport = (String) args[1];
                // Only "vector", "image" and "pointcloud" are handled. Any other type is ignored
                // without notice. A null type throws NullPointerException.
                if (typeImport.equals("vector")) {
                    // navigate to optimizevector
                    this.mainModule.getActionCenter().showAndSetOptimizeVectorSidebar(fileImport);
                } else if (typeImport.equals("image")) {
                    // navigate to image optimize
                    this.mainModule.getActionCenter().showAndSetOptimizeImageSidebar(fileImport);
                }else if (typeImport.equals("pointcloud")) {
                    // navigate to pointcloud optimize
                    this.mainModule.getActionCenter().showAndSetOptimizePointCloudSidebar(fileImport);
                }

            }
        } else if (actionName.equals("convertResource")) {

            // Convert Resource
            if (args != null && args.length == 2) {
                String typeImport = (String) args[0];
                String fileImport = (String) args[1];
                // Only "vector" is converted. Other types do nothing and still return null.
                if (typeImport.equals("vector")) {
                    // navigate to vector convert
                    this.mainModule.getActionCenter().showAndSetConvertVectorSidebar(fileImport);
                }
            }

        } else if (actionName.equals("retainOrbitAttributes")) {

            // retain OrbitAttributes
            if (args != null && args.length == 1) {
                String fileImport = (String) args[0];
                // navigate to stripattributes
                this.mainModule.getActionCenter().showAndSetStripAttributesSidebar(fileImport);
            }

        } else if (actionName.equals("setContextSceneFileAsImport")) {

            // Set ContextScene File As an Import
            if (args != null && args.length == 1) {
                String filename = (String) args[0];
                this.mainModule.getActionCenter().setContextSceneFileAsImport(filename);
            }

        } else if (actionName.equals("openSidebar")) {
            // Open a sidebar via its intern name
            if (args != null && args.length == 1) {
                String internName = (String) args[0];
                // The true flag is always passed with the intern name. An unknown name is left to
                // the action center to handle.
                this.mainModule.getActionCenter().openExtensionsSidebarWithInternName(internName, true);
            }

        } else if (actionName.equals("initiateApplicationShutdown")) {
            // Initiate application shutdown
            this.mainModule.getLaunchContext().initiateShutdown();
            // TRUE only signals that shutdown was started. initiateShutdown decides when and how
            // the application ends.
            return Boolean.TRUE;
        }
        // Unknown action names, and every action without its own return, give null. Callers cannot
        // tell a handled action from an unknown one by this value.
        return null;
    }

    // ---------------------------------------
    // Common access
    // ---------------------------------------

    /**
     * Opens a preference item
     *
     * @param group The name of the group to use
     * @param name  The name of the item
     */
    public final void openPreferenceItem(String group, String name) {

        // Print
        Message.print("TorviBexApplication", "Open preference item '" + name + "', from group '" + group + "'");

        // Get TorviBex preferences window
        PreferencesWindow pw = this.mainModule.getActionCenter().getPreferencesWindow(true);

        // Show the specific element
        PreferencesView pv = pw.getView();
        PluginPanel extPanel = pv.getPluginPanel(group, name);
        // An unknown group and name pair leaves the current panel unchanged, but the window still
        // opens.
        if (extPanel != null) {

            // Show the extension panel
            DefaultPreferencePanel panel = pv.getPreferencePanel();
            panel.showPanel(extPanel);
        }

        // Open preference window
        pw.openPreferenceWindow();
    }

    /**
     * Shows a specific detector in 'Detectors' preference panel
     *
     * @param className The detector to show
     */
    public final void showDetectorInPreferencePanel(String className) {

        // Print
        Message.print("TorviBexApplication", "Show detector '" + className + "' in 'Detectors' preference panel");

        // Open the 'Detectors' preference panel
        this.openPreferenceItem(DefaultPreferencePanel.PREFERENCE_GROUP_EXTRACT, "detectors");

        // Get TorviBex preferences window
        PreferencesWindow pw = this.mainModule.getActionCenter().getPreferencesWindow(true);

        // Show the detector
        PreferencesView pv = pw.getView();
        // The 'Detectors' panel was opened just before this step, so the detector is selected in
        // the page being shown.
        PreferencesOfDetectors pd = pv.getDetectorsPreferences();
        pd.showDetector(className);
    }

    /**
     * Dispatch the event to listeners.
     * <pre>
     *     Application.Showing()
     * </pre>
     *
     * @see ToolApplicationListener#applicationFrameShowing(Application)
     */
    protected final void dispatchApplicationFrameShowing() {
        if (this.listeners == null) {
            return;
        }
        // Listeners are called in the order they were added. A listener that adds or removes a
        // listener from inside this callback makes the ArrayList iterator throw
        // ConcurrentModificationException, which stops the dispatch. The same holds for every
        // dispatch method below.
        for (ToolApplicationListener l : this.listeners) {
            l.applicationFrameShowing(this);
        }
    }

    /**
     * Dispatch the event to listeners.
     * <pre>
     *     Application.Showed()
     * </pre>
     *
     * @see ToolApplicationListener#applicationFrameShowed(Application)
     */
    protected final void dispatchApplicationFrameShowed() {
        if (this.listeners == null) {
            return;
        }
        for (ToolApplicationListener l : this.listeners) {
            l.applicationFrameShowed(this);
        }
    }

    /**
     * Dispatch the event to listeners.
     * <pre>
     *     Extension.Created()
     * </pre>
     *
     * @param ext - The application extension
     * @see ToolApplicationListener#applicationExtensionCreated(Application, AppExtension)
     */
    protected final void dispatchApplicationExtensionCreated(AppExtension ext) {
        if (this.listeners == null) {
            return;
        }
        for (ToolApplicationListener l : this.listeners) {
            l.applicationExtensionCreated(this, ext);
        }
    }

    /**
     * Dispatch the event to listeners.
     * <pre>
     *     Extension.OpeningStateChanged(Opening)
     * </pre>
     *
     * @param ext - The application extension
     * @see ToolApplicationListener#applicationExtensionOpening(Application, AppExtension)
     */
    protected final void dispatchApplicationExtensionOpening(AppExtension ext) {
        if (this.listeners == null) {
            return;
        }
        for (ToolApplicationListener l : this.listeners) {
            l.applicationExtensionOpening(this, ext);
        }
    }

    /**
     * Dispatch the event to listeners.
     * <pre>
     *     Extension.OpeningStateChanged(Opened)
     * </pre>
     *
     * @param ext - The application extension
     * @see ToolApplicationListener#applicationExtensionOpened(Application, AppExtension)
     */
    protected final void dispatchApplicationExtensionOpened(AppExtension ext) {
        if (this.listeners == null) {
            return;
        }
        for (ToolApplicationListener l : this.listeners) {
            l.applicationExtensionOpened(this, ext);
        }
    }

    /**
     * Dispatch the event to listeners.
     * <pre>
     *     Extensions.Opened()
     * </pre>
     *
     * @see ToolApplicationListener#applicationExtensionsOpened(Application)
     */
    protected final void dispatchApplicationExtensionsOpened() {
        if (this.listeners == null) {
            return;
        }
        for (ToolApplicationListener l : this.listeners) {
            l.applicationExtensionsOpened(this);
        }
    }

    /**
     * Dispatch the event to listeners.
     * <pre>
     *     Extension.ClosingStateChanged(Closing)
     * </pre>
     *
     * @param ext - The application extension
     * @see ToolApplicationListener#applicationExtensionClosing(Application, AppExtension)
     */
    protected final void dispatchApplicationExtensionClosing(AppExtension ext) {
        if (this.listeners == null) {
            return;
        }
        for (ToolApplicationListener l : this.listeners) {
            l.applicationExtensionClosing(this, ext);
        }
    }

    /**
     * Dispatch the event to listeners.
     * <pre>
     *     Extension.ClosingStateChanged(Closed)
     * </pre>
     *
     * @param ext - The application extension
     * @see ToolApplicationListener#applicationExtensionClosed(Application, AppExtension)
     */
    protected final void dispatchApplicationExtensionClosed(AppExtension ext) {
        if (this.listeners == null) {
            return;
        }
        for (ToolApplicationListener l : this.listeners) {
            l.applicationExtensionClosed(this, ext);
        }
    }

    // ---------------------------------------
    // License Application Context
    // ---------------------------------------

    /**
     * Gets the parent component for the license manager.
     *
     * @return The parent component
     */
    public final Component getLicenseParentComponent() {
        // The license manager's dialogs are parented to the same container that getContainer
        // returns. That is the embedded container or the main module frame.
        return getContainer();
    }

    /**
     * Gets the current server login for the license manager.
     *
     * @return The server login
     */
    public final ServerLogin getLicenseServerLogin() {
        return this.getServerLogin();
    }

    /**
     * Gets the current server properties for the license manager.
     *
     * @return The server properties
     */
    public final Properties getLicenseServerProperties() {
        return this.mainModule.getSessionManager().getLoginProperties();
    }
}
