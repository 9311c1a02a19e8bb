package com.torvibex.app.torvibex.application;
import com.torvibex.app.torvibex.sidebar.LibrarySideBar;
import com.torvibex.app.torvibex.sidebar.ToolsOther;
import com.torvibex.app.torvibex.sidebar.ToolsOtherContext;
import com.torvibex.app.torvibex.sidebar.ToolsSideBar2D;
import com.torvibex.app.torvibex.sidebar.ToolsSideBar3D;
import com.torvibex.app.torvibex.sidebar.ToolsSideBarGL;
import com.torvibex.app.torvibex.sidebar.ToolsTypes;
import com.torvibex.app.torvibex.tool.geocode.GeocodeWizard;
import com.torvibex.app.torvibex.ui.DataSetListToolBar;
import com.torvibex.app.torvibex.ui.MainMenu;
import com.torvibex.app.torvibex.ui.MainToolBar;
import com.torvibex.app.torvibex.ui.MapToolBar;
import com.torvibex.app.torvibex.ui.ResourcesMenu;
import com.torvibex.app.torvibex.util.EventManager;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.UndoManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowser;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowserRegistry;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowserWindow;
import com.torvibex.orbitx.uif.resourcebrowser.browser.BrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.node.server.ServerConnectionList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceFilter;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.annotation.AnnotationControlPanel;
import com.torvibex.orbitx.uif.viewer.clip.ISliceViewExport;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.WizardDialog;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JPopupMenu;

/**
 * Holds the application's {@link ToolAction}s and lazily creates menus, toolbars, side bars
 * and resource browsers.
 */
public final class ActionCenter
        implements ToolsOtherContext,
        EventManager.Listener,
        LayerUseContext,
        I_DataSetListener, ViewportListener, DataSetEditor.Holder, UndoManager.Listener, DataSetPropertiesView.Listener,
        ButtonWindow.ButtonListener, ISliceViewExport, ToolAction.Listener {

    /**
     * Host module
     */
    private MainModule mainModule;

    /**
     * Viewport function manager
     */
    private ViewportFunctionManager viewportFunctionManager;
    /**
     * Viewport function group
     */
    private StandardFunctionGroup standardFunctionGroup;

    private ToolAction selectionTool;
    private ToolAction logoffAction;
    private ToolAction measureTool;
    private ToolAction loadPositionsAction;
    private ToolAction dataSetCountAction;
    private ToolAction editTool;
    private ToolAction exportTool;
    private ToolAction dataSetOpenAction;
    private ToolAction dataSetCloseAction;
    private ToolAction closeWorkspace;
    private ToolAction dataSetRemoveAction;

    /**
     * Resource browser and its window
     */
    private ResourceBrowser resourceBrowser;
    /**
     * Created together with the resource browser in showResourceBrowser and wraps that browser.
     */
    private ResourceBrowserWindow resourceBrowserWindow;
    /**
     * Properties view
     */
    private DataSetPropertiesView dataSetPropertiesView;
    /**
     * Created by initTools and shared by the 2D, 3D and GL side bars.
     */
    private ToolsTypes toolsTypes;
    private ToolsSideBar2D toolsSideBar2D;
    private ToolsSideBar3D toolsSideBar3D;
    private ToolsSideBarGL toolsSideBarGL;
    private LibrarySideBar librarySideBar;

    /**
     * Registry of the resource lists shared by the library resource browsers
     */
    private ResourceBrowserRegistry resourceBrowserRegistry;
    /**
     * Created once by startGeocodeWizard and reused after that.
     */
    private WizardDialog<GeocodeWizard> geocodeWizardDialog;

    // ---------------------------------
    // GUI instances
    // ---------------------------------

    /**
     * Menu and toolbar instances
     */
    private MainMenu mainMenu;
    private ResourcesMenu resourcesMenu;
    private MainToolBar mainToolBar;
    private DataSetListToolBar dataSetListToolBar;
    private MapToolBar mapToolBar;

    public final ResourceBrowserSidePanel createLibraryResourceBrowser(String id) throws Exception {
        ResourceDriverInfo[] driverInfo = mainModule.getViewModule().getOrbitClient().getResourceDriverInfo();
        // The filter limits browsing to formats the client's drivers can read, and a new one is
        // built on each call.
        ResourceFilter filter = new ResourceFilter(ResourceDriverManager.getReadFormats(driverInfo));

        // set up or reuse registry
        ResourceBrowserRegistry registry;
        // The registry is built on the first call only and then shared by every library browser,
        // so later calls reuse the same resource lists whatever id they pass.
        if (resourceBrowserRegistry == null) {
            // creation
            Map<String, ResourceList> resources = new HashMap<String, ResourceList>();
            // The keys are the panel ids; the favorites key appears in both the resource map and
            // the location map, one for favorite resources and one for favorite locations.
            resources.put("LIBRARY_RESOURCE_FAVORITES", mainModule.getViewModule().getFavoriteResources());
            resources.put("LIBRARY_RESOURCE_RECENTS", mainModule.getViewModule().getRecentResources());
            resources.put("LIBRARY_RESOURCE_WORKSPACE", mainModule.getViewModule().getWorkspaceResources());

            Map<String, ResourceLocationList> local = new HashMap<String, ResourceLocationList>();
            local.put("LIBRARY_RESOURCE_FILES", ResourceBrowser.getLocalResourceLocations());
            local.put("LIBRARY_RESOURCE_FAVORITES", mainModule.getViewModule().getFavoriteLocations());

            Map<String, ServerConnectionList> server = new HashMap<String, ServerConnectionList>();
            server.put("LIBRARY_RESOURCE_SERVER", mainModule.getViewModule().getServerConnections());
            server.put("LIBRARY_RESOURCE_WEB", mainModule.getViewModule().getWebServerConnections());
            resourceBrowserRegistry = new ResourceBrowserRegistry(resources, local, server);
        }
        registry = resourceBrowserRegistry;

        // create resource browser
        ResourceBrowserSidePanel c;
        c = new ResourceBrowserSidePanel(id, registry, mainModule.getViewModule().getOrbitClient(),
                mainModule.getViewModule().getDataSetList(), filter);
        BrowserSidePanel browser = c.getBrowser();

        // The id picks the topic setup: the server panel lists EOS, the web panel lists WMS, WFS
        // and WMTS, and every other id gets its default topic.
        if (id.equals("LIBRARY_RESOURCE_SERVER")) {
            browser.setupServerTopic(new String[]{"EOS"});
        } else if (id.equals("LIBRARY_RESOURCE_WEB")) {
            browser.setupServerTopic(new String[]{"WMS", "WFS", "WMTS"});
        } else {
            browser.setupTopic();
        }

        // The topic is set up before init and before its node is selected.
        browser.init();
        browser.selectTopicNode();

        return c;
    }

    private ResourceBrowser createResourceBrowser() throws Exception {
        // get resource stores
        String eos = Settings.getLanguage("torvibex.resourcebrowser.eos", "EOS");
        String ogc = Settings.getLanguage("torvibex.resourcebrowser.ogc", "OGC");

        ResourceList wres;
        wres = mainModule.getViewModule().getWorkspaceResources();
        ResourceLocationList fres = ResourceBrowser.getLocalResourceLocations();
        ServerConnectionList sgeo = mainModule.getViewModule().getServerConnections();
        ServerConnectionList ssup = mainModule.getViewModule().getWebServerConnections();
        ResourceList fav = mainModule.getViewModule().getFavoriteResources();
        ResourceLocationList sfav = mainModule.getViewModule().getFavoriteLocations();
        ResourceList last = mainModule.getViewModule().getRecentResources();

        // load read formats
        ResourceDriverInfo[] driverInfo = mainModule.getViewModule().getOrbitClient().getResourceDriverInfo();
        ResourceFilter filter = new ResourceFilter(ResourceDriverManager.getReadFormats(driverInfo));

        // create resource browser
        ResourceBrowser browser;
        browser = new ResourceBrowser(mainModule.getViewModule().getOrbitClient(), mainModule.getViewModule().getDataSetList(), filter);
        browser.getBrowser().addWorkspaceTopic(wres);
        browser.getBrowser().addLocalTopic(fres);
        browser.getBrowser().addServerTopic(eos, new String[]{"EOS"}, sgeo);
        // Unlike the library web panel, this topic lists only WMS and WFS.
        browser.getBrowser().addServerTopic(ogc, new String[]{"WMS", "WFS"}, ssup);
        browser.getBrowser().addFavoritesTopic(fav, sfav);
        browser.getBrowser().addRecentlyUsedTopic(last);
        // Recently used is selected only after all topics have been added.
        browser.getBrowser().selectRecentlyUsed();

        return browser;
    }

    private ViewModule getViewModule() {
        return mainModule.getViewModule();
    }

    public final UIFDesktop getDesktop() {
        return mainModule.getViewModule().getDesktop();
    }

    private TorviBexWorkspace getWorkspace() {
        return mainModule.getWorkspace();
    }

    private I_OrbitClient getOrbitClient() {
        return mainModule.getViewModule().getOrbitClient();
    }


    public final Viewer getViewerMap3D() {
        return mainModule.getViewModule().getViewer3D();
    }

    public final Viewer getViewerMapGL() {
        return mainModule.getViewModule().getViewerGL();
    }

    // ---------------------------------
    // Menus / ToolBars api
    // ---------------------------------

    public final MainToolBar getMainToolBar() {
        // Created with the application on the first call; later calls return the same instance.
        if (mainToolBar == null) {
            mainToolBar = new MainToolBar(mainModule.getApplication());
        }
        return mainToolBar;
    }

    public final MainMenu getMainMenu() {
        // Created with the application on the first call; later calls return the same instance.
        if (mainMenu == null) {
            mainMenu = new MainMenu(mainModule.getApplication());
        }
        return mainMenu;
    }

    public final ResourcesMenu getResourcesMenu() {
        // Created with the application on the first call; later calls return the same instance.
        if (resourcesMenu == null) {
            resourcesMenu = new ResourcesMenu(mainModule.getApplication());
        }
        return resourcesMenu;
    }

    public final DataSetListToolBar getDataSetListToolBar() {
        // Created with the application on the first call; later calls return the same instance.
        if (dataSetListToolBar == null) {
            dataSetListToolBar = new DataSetListToolBar(mainModule.getApplication());
        }
        return dataSetListToolBar;
    }

    public final MapToolBar getMapToolBar() {
        // Created with the application on the first call; later calls return the same instance.
        if (mapToolBar == null) {
            mapToolBar = new MapToolBar(mainModule.getApplication());
        }
        return mapToolBar;
    }

    /**
     * Create the tool types and tool side bars if not yet created
     */
    private void initTools() {
        // The types are created first because all three side bars are built on this one shared
        // instance.
        if (toolsTypes == null) {
            toolsTypes = new ToolsTypes(mainModule, this);
        }

        if (toolsSideBar2D == null) {
            toolsSideBar2D = new ToolsSideBar2D(toolsTypes);
        }

        if (toolsSideBar3D == null) {
            toolsSideBar3D = new ToolsSideBar3D(toolsTypes);
        }

        if (toolsSideBarGL == null) {
            toolsSideBarGL = new ToolsSideBarGL(toolsTypes);
        }
    }

    /**
     * Picks the popup for the current viewport mode; any mode not listed here gives null.
     */
    public final JPopupMenu getToolsPopupMenu() {
        initTools();
        String mode = mainModule.getWorkspace().getViewportMode();
        if (mode.equals("viewportMap2d")) {
            return toolsSideBar2D.getPopupMenu();
        } else if (mode.equals("viewportMap3d")) {
            return toolsSideBar3D.getPopupMenu();
        } else if (mode.equals("viewportMapGL")) {
            return toolsSideBarGL.getPopupMenu();
        } else if (mode.equals("viewportPrintLayout")) {
            // The print layout mode takes its popup from the layout component, not from a tools
            // side bar.
            return mainModule.getViewModule().getLayoutComponent().getPopupMenu();
        } else {
            return null;
        }
    }

    public final ToolsOther getToolsOther() {
        initTools();
        return toolsTypes.getOtherTools();
    }

    public final AnnotationControlPanel getAnnotationControlPanel() {
        initTools();
        return toolsTypes.getAnnotationControlPanel();
    }

    public final ToolsSideBar2D getTools2D() {
        initTools();
        return toolsSideBar2D;
    }

    public final ToolsSideBar3D getTools3D() {
        initTools();
        return toolsSideBar3D;
    }

    public final ToolsSideBarGL getToolsGL() {
        initTools();
        return toolsSideBarGL;
    }

    private void initLibrary() {
        // Created with the application on the first call; later calls return the same instance.
        if (librarySideBar == null) {
            librarySideBar = new LibrarySideBar(mainModule.getApplication());
        }
    }

    public final LibrarySideBar getLibrary() {
        initLibrary();
        return librarySideBar;
    }

    /* ------------------------------------------------
   * ------------------------------------------------
   *
   * UI resources
   *
   * ------------------------------------------------
   * ------------------------------------------------ */


    private void startGeocodeWizard() {
        // The dialog is created and centered only once; later calls reuse it.
        if (geocodeWizardDialog == null) {
            GeocodeWizard w = new GeocodeWizard(mainModule.getViewModule().getDesktop());
            geocodeWizardDialog = new WizardDialog<GeocodeWizard>(mainModule.getFrame(), w);
            Components.centerOn(mainModule.getFrame(), geocodeWizardDialog.getWindow());
        }
        // The wizard is restarted on every call, so getting the window also restarts the wizard.
        geocodeWizardDialog.getWizard().start();
    }

    public final WizardDialog<GeocodeWizard> getGeocodeWizardWindow() {
        startGeocodeWizard();
        return geocodeWizardDialog;
    }


    /**
     * Nothing happens once a browser exists, so the size and centering apply only when the browser
     * is first created.
     */
    private void showResourceBrowser(boolean updateVisibility) {
        if (resourceBrowser == null) {
            try {
                resourceBrowser = createResourceBrowser();
                // provide resource browser to the Desktop
                getDesktop().setResourceBrowser(resourceBrowser);
                // wrap in a window
                resourceBrowserWindow = new ResourceBrowserWindow(resourceBrowser, "Resource Browser",
                        0, null);

                // size and center the window if required
                if (updateVisibility) {
                    // The window gets a fixed size of 800 by 600 and is centered on the main
                    // frame.
                    resourceBrowserWindow.getWindow().setSize(800, 600);
                    Components.centerOn(mainModule.getFrame(), resourceBrowserWindow.getWindow());
                }
            } catch (Exception e) {
                // The browser is set back to null so that a later call tries to create it again.
                Message.printError("ActionCenter", e, "Error while creating resource browser component.");
                // reset in case of error
                resourceBrowser = null;
            }
        }
    }

    /**
     * Returns null when creation failed; the error has already been reported through Message.
     */
    public final ResourceBrowser getResourceBrowser() {
        if (resourceBrowser == null) {
            try {
                showResourceBrowser(true);
            } catch (Exception e) {
                Message.printError("ActionCenter", e, "Error while creating resource browser");
            }
        }
        return resourceBrowser;
    }

    /**
     * Get selected dataset from the dataset list. This method is silent and
     * does not send {@link Message}.
     *
     * @return dataset or null if has been closed or none item selected
     */
    private I_DataSet getSelectedDataSet() {
        // Null when nothing is selected in the dataset list.
        DataSetListItem item = getSelectedItem();
        if (item == null) {
            return null;
        } else {
            // A closed dataset counts as no selection, so callers never get one.
            I_DataSet set = item.getDataSet();
            // do not provide closed datasets to window
            if (set.isClosed()) {
                return null;
            }
            return set;
        }
    }

    /**
     * Get selected item from the dataset list.
     *
     * @return selected item, or null if there is no selection
     */
    private DataSetListItem getSelectedItem() {
        return mainModule.getViewModule().getDataSetList().getSelected();
    }

    /* ------------------------------------------------
    * Panels: Properties view
    * ------------------------------------------------ */

    final DataSetPropertiesView getDataSetPropertiesView() {
        initDataSetPropertiesView();
        return dataSetPropertiesView;
    }

    /**
     * Returns null until the view has been created, and never creates it.
     */
    final DataSetPropertiesView getDataSetPropertiesViewIfCreated() {
        return dataSetPropertiesView;
    }

    /* ------------------------------------------------
     * Internal
     * ------------------------------------------------ */

    private boolean isCrsDefined() {
        try {
            I_DataSet set = getSelectedDataSet();
            if (set == null) {
                return false;
            } else if (set.isClosed()) {
                return false;
            } else {
                DataSetDescription desc = set.getDataSetDescription();
                if (desc == null) {
                    return false;
                } else {
                    String crs = desc.getCRS();
                    return crs != null;
                }
            }
        } catch (Exception e) {
            // Any failure while reading the description is reported and counts as no CRS.
            Message.printError("ActionCenter", e, "Error while check CRS dataset");
            return false;
        }
    }
}
