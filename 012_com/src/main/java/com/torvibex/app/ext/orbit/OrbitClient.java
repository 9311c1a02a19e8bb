/*
 * Plugs the Orbit client module into the host application: createExtension reads the workspace
 * configuration into an OrbitClientProperties, copies its query and metadata maps into two lists,
 * and builds the inspector and map panels around one shared ClientManager. openExtension must run
 * after createExtension, because it reads the stored properties and client manager to add toolbar
 * buttons, optional panels and a default dataset list, then registers this object as an
 * application listener that closeExtension removes again. Toolbar clicks come back through
 * actionPerformed, which matches the action by reference against the stored fields. The geocode
 * methods open a network service at the logged-in server and pass the request through it, while
 * the meta lookups delegate to static searches over the metadata list.
 */
package com.torvibex.app.ext.orbit;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EventManager;
import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.WorkspaceElement;
import com.torvibex.orbitx.geocode.model.GeocodeResult;
import com.torvibex.orbitx.geocode.model.GeocodeResultList;
import com.torvibex.orbitx.geocode.model.InformationObject;
import com.torvibex.orbitx.geocode.model.InformationObjectList;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.application.ToolApplicationListener;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Main extension class for the Orbit client module.
 */
public final class OrbitClient extends AbstractExtension implements I_OrbitModuleClient, AppExtension, ToolAction.Listener, ToolApplicationListener {

    /**
     * Set only in createExtension; most other methods dereference it, so they throw
     * NullPointerException if called before that.
     */
    private Application application;

    private String extensionName;

    private String extensionLabel;

    private String extensionType;

    private UserLevel userLevel;

    private OrbitClientProperties properties;

    private ClientManager clientManager;

    /**
     * Filled from the configuration in createExtension and extended by addToQueryList;
     * getQueryProperties returns the first entry whose TYPE matches ignoring case.
     */
    private ArrayList<DataObjectMap> queryList;

    /**
     * Searched front to back by the getMeta* methods, so the first entry with a matching METANAME
     * wins.
     */
    private ArrayList<DataObjectMap> metaDataList;

    /**
     * Both are created only when the main toolbar is hidden; otherwise they stay null and their
     * branches in actionPerformed never match.
     */
    private ToolAction measureAction;
    private ToolAction printAction;

    /**
     * Created in openExtension, so getOpenAnnotationsAction returns null until that has run.
     */
    private ToolAction openAnnotationsAction;
    private ToolAction clearQueryAction;

    private JTabbedPane tabbedPane;

    private MapExtraPanel mapPanel;

    private InspectorPanel2 inspectorPanel;



    /**
     * Order matters here: properties must exist before the two lists are filled, and both lists
     * must exist before addToQueryList and addToMetaDataList append to them. The clientManager
     * must exist before the panels, which each receive it.
     */
    public final void createExtension(Application application, final I_Service service, String extensionName, String extensionLabel, String extensionType, int userLevel, DataKey workspaceElement,
                                      Properties properties) throws Exception {

        this.application = application;
        this.extensionName = extensionName;
        this.extensionLabel = extensionLabel;
        this.extensionType = extensionType;

        this.userLevel = new UserLevel(userLevel);

        // Created here rather than in openExtension so the action exists before openExtension may
        // add its button.
        this.clearQueryAction = ToolActionFactory.create("", "orbit.action.clearobjectsquery", this);

        // Add the module properties for all meta-id's etc
        Settings.addLanguage(properties);

        // Clear the previous listeners
        EventManager.clearListeners();

        // Falls back to an empty configuration map when the workspace element has no
        // CLIENTCONFIGURATION, so later getString calls return their defaults.
        this.properties = new OrbitClientProperties(workspaceElement);

        // Save all query tags
        this.queryList = new ArrayList<DataObjectMap>();
        addToQueryList(this.properties.getQueryMaps());

        // Save all meta-data
        this.metaDataList = new ArrayList<DataObjectMap>();
        addToMetaDataList(this.properties.getMetaDataMaps());

        // Built only after properties and both lists are set, so the manager receives a fully
        // configured client.
        this.clientManager = new ClientManager(this);

        // Create the map panel and connect to the ClientManager
        this.mapPanel = new MapExtraPanel(this.clientManager);

        // Create the object inspector panel and connect to the ClientManager
        this.inspectorPanel = new InspectorPanel2(this.clientManager);

        // Now combine the inspector and map to a tabbed panel
        tabbedPane = OrbitComponents.createTabbedPane();
        // These tab titles are fixed strings, unlike the map tab label in openExtension, which
        // comes from Settings.getLanguage.
        tabbedPane.addTab("Objects", inspectorPanel.getComponent());
        tabbedPane.addTab("Map", mapPanel.getComponent());

        // Set the login user to all meta-mappings
        String userName = application.getUserLoginName();

        // When a login name exists, later Settings.replaceMetaMappings calls (dataset names,
        // server location) substitute it for "<EDLUSERNAME>"; with no name, the mapping is left as
        // it was.
        if (userName!=null)
            Settings.setMetaMapping("<EDLUSERNAME>", userName);
    }

    public final void openExtension() throws Exception {

        // The select button and the clear-selection button below both come from this one
        // SelectFunction.
        SelectFunction selectFunction = this.application.getDesktop().getStandardFunctionGroup().getSelectFunction();

        DataObjectMap configurationMap = properties.getConfiguration();

        // Set the default datasetlist
        String setName = properties.getDefaultDatasetlist();
        // A null or empty name skips selection, so the client manager keeps its current dataset
        // group.
        if (setName!=null && setName.length()>0) {
            Message.print("OrbitClient", "Set default datasetlist '" + setName + "'");

            this.clientManager.selectDataSetGroup(setName);
        }

        openAnnotationsAction = ToolActionFactory.create("", "orbit.wizard.annotaties.tool", this);

        // Add buttons
        if (WorkspaceElement.isVisible("torvibex_main_toolbar")==false) {
            // The same visibility check guards the measure and print buttons below; when the main
            // toolbar is shown, none of these buttons are added.
            this.application.addCenterMapToolBar(selectFunction.getAction().createButton());
        }

        // Each option matches "true" ignoring case, so "TRUE" enables it; a missing key defaults
        // to "false", and any other value leaves it off.
        if (configurationMap.getString("add.clear.selectionlist.toolbar.button","false").equalsIgnoreCase("true"))
            this.application.addCenterMapToolBar(selectFunction.getClearAction().createButton());

        if (configurationMap.getString("add.clear.querylist.toolbar.button","false").equalsIgnoreCase("true"))
            this.application.addCenterMapToolBar(clearQueryAction.createButton());

        if (WorkspaceElement.isVisible("torvibex_main_toolbar")==false) {
            // Create the measure and print actions and add the buttons
            measureAction = ToolAction.create("", "torvibex.measure.action", "Measure", null, this);
            measureAction.setIcon(Resources.getImageIcon("action_measure.gif"));
            printAction = ToolAction.create("", "torvibex.print.action", "Print", null, this);
            printAction.setIcon(Resources.getImageIcon("action_print.gif"));

            this.application.addCenterMapToolBar(measureAction.createButton());
            this.application.addCenterMapToolBar(printAction.createButton());
        }

        // Now replace the object-inspector with our own (default=false)
        if (configurationMap.getString("replace.objectinspector","false").equalsIgnoreCase("true"))
            this.application.getWorkspace().setObjectInspector(inspectorPanel.getComponent());

        // Now add the map-tab to the tab area (default=false)
        if (configurationMap.getString("add.maptab","false").equalsIgnoreCase("true")) {
            // The label is localised with "Map" as fallback, and the intern name "orbit_map"
            // identifies the panel inside the tab area.
            PluginPanel pluginPanel = new PluginPanel(null, mapPanel.getComponent()).setLabel(Settings.getLanguage("orbit.maptab.name", "Map"));
            pluginPanel.setInternName("orbit_map");
            application.getWorkspace().getTabArea().addPanel(pluginPanel);
        }

        // Registered last, after all UI is in place; closeExtension removes the same listener.
        this.application.addListener(this);
    }


    public final void closeExtension() throws Exception {
        this.application.removeListener(this);

        this.application.getWorkspace().getTabArea().removeAll(this);
    }


    public final String getExtensionName() {
        return this.extensionName;
    }


    public final String getExtensionType() {
        return this.extensionType;
    }


    /**
     * No workspace state is stored or restored; both methods do nothing.
     */
    public final void saveToWorkspace(String workspaceName, DataKey workspaceElement) {
    }


    public final void loadFromWorkspace(String workspaceName, DataKey workspaceElement) {
    }


    /**
     * Returns null for every element name.
     */
    public final Object getComponent(String elementName) {
        return null;
    }


    public final void activateWizard(String elementName) {
    }


    @Override
    public final I_ClientManager getClientManager() {
        return this.clientManager;
    }

    @Override
    public final JComponent getDataSetListComponent() {
        return null;
    }


    @Override
    public final JComponent getToolsComponent() {
        return null;
    }


    @Override
    public final JComponent getMapComponent() {
        // Returns the workspace's own map component, not the MapExtraPanel built in
        // createExtension.
        return this.application.getWorkspace().getMapComponent();
    }


    /**
     * Both arguments are ignored.
     */
    @Override
    public final void addMapPanel(String s, JComponent c) {
    }

    /**
     * Appends in order and keeps duplicates; because lookups return the first TYPE match, an
     * earlier entry shadows a later one with the same TYPE. A null array throws
     * NullPointerException at queries.length.
     */
    @Override
    public final void addToQueryList(DataObjectMap[] queries) {
        for (int i = 0; i < queries.length; i++) {
            queryList.add(queries[i]);
        }
    }


    /**
     * Appends in order without removing duplicates, so an earlier dataset with the same METANAME
     * takes precedence in every meta lookup.
     */
    @Override
    public final void addToMetaDataList(DataObjectMap[] metaDatas) {
        for (int i = 0; i < metaDatas.length; i++) {
            metaDataList.add(metaDatas[i]);
        }
    }


    @Override
    public final ToolAction getOpenAnnotationsAction() {
        return openAnnotationsAction;
    }


    /**
     * Null input and a missing server login both throw IllegalArgumentException before any network
     * call. The service name comes from "geocodeserver.service" (default "GeocodeService"), and
     * the server location passes through replaceMetaMappings, so mapped placeholders such as the
     * user name are substituted.
     */
    @Override
    public final GeocodeResult geocode(InformationObject io) throws Exception {
        if (io==null)
            throw new IllegalArgumentException("OrbitClient : Leeg geocode request");

        if (application.getServerLogin()==null)
            throw new IllegalArgumentException("OrbitClient : Kan niet geocoderen zonder server login");

        String serverName = application.getServerLogin().getServerLocation();
        String serviceName = properties.getObjectMap().getString("geocodeserver.service",
                "GeocodeService");

        I_Service service = Network.openService(Settings.replaceMetaMappings(serverName),
                serviceName);

        // A service that cannot be opened yields null rather than an exception, so callers must
        // check the result.
        if (service==null)
            return null;

        // The reply is cast without a check, so a reply of any other type throws
        // ClassCastException.
        return (GeocodeResult)service.process(io);
    }


    /**
     * Same steps as the single-object variant, with the reply cast to GeocodeResultList instead.
     */
    @Override
    public final GeocodeResultList geocode(InformationObjectList ioList) throws Exception {
        if (ioList==null)
            throw new IllegalArgumentException("OrbitClient : Leeg geocode request");

        if (application.getServerLogin()==null)
            throw new IllegalArgumentException("OrbitClient : Kan niet geocoderen zonder server login");

        String serverName = application.getServerLogin().getServerLocation();
        String serviceName = properties.getObjectMap().getString("geocodeserver.service",
                "GeocodeService");

        I_Service service = Network.openService(Settings.replaceMetaMappings(serverName),
                serviceName);

        if (service==null)
            return null;

        return (GeocodeResultList)service.process(ioList);
    }


    /**
     * Actions are compared by reference; the checks are separate ifs, but the stored actions are
     * distinct objects, so at most one branch runs per call.
     */
    public final void actionPerformed(ToolAction action) {
        if (action==openAnnotationsAction) {
            this.application.getWorkspace().setElementVisible("torvibex_tools_annotation"); 
        }

        if (action==clearQueryAction) {
            // The viewport is re-rendered after clearing so the removed query objects disappear
            // from the map.
            this.clientManager.getQueryObjectList().clear();
            this.application.getDesktop().getViewportComponent().render();
        }

        if (action==measureAction) {
        	// Failures are logged instead of rethrown, because this listener method declares no
        	// exceptions.
        	try {
				application.doAction("doMeasure", new Object[0]);
			} catch (Exception e) {
				Message.printError("OrbitClient", e, "Error while starting measure");
			}
        }

        if (action==printAction) {
        	try {
				application.doAction("doPrint", new Object[0]);
			} catch (Exception e) {
				Message.printError("OrbitClient", e, "Error while starting print");
			}
        }
    }


    public final Application getApplication() {
        return application;
    }

    /**
     * Returns null when no entry matches; entries without a TYPE compare as "?".
     */
    final DataObjectMap getQueryProperties(String attributeQueryId) {
        return OrbitClientProperties.findQueryProperties(queryList, attributeQueryId);
    }


    /**
     * The parameter shadows the field, so this.properties is needed to reach the configuration
     * object.
     */
    public final String getDataSetNameForQuery(DataObjectMap properties) {
        return this.properties.getDataSetNameForQuery(properties);
    }

    public final String getMetaDataSetName(String metaDataName) {
        return OrbitClientProperties.getMetaDataSetName(metaDataList, metaDataName);
    }

    public final String getMetaDataSetYear(String metaDataName) {
        return OrbitClientProperties.getMetaDataSetYear(metaDataList, metaDataName);
    }

    /**
     * Returns 0 when the dataset or model is not found (a warning is logged), which a caller
     * cannot tell apart from a configured MODELID of 0.
     */
    public final short getMetaModelId(String metaDataName, String metaModelName) {
        return OrbitClientProperties.getMetaModelId(metaDataList, metaDataName, metaModelName);
    }

    public final String getMetaAttributeSetName(String metaDataName, String metaModelName, String metaAttributeSetName) {
        return OrbitClientProperties.getMetaAttributeSetName(metaDataList, metaDataName, metaModelName, metaAttributeSetName);
    }

    public final String getMetaAttributeName(String metaDataName, String metaModelName, String metaAttributeSetName, String metaAttributeName) {
        return OrbitClientProperties.getMetaAttributeName(metaDataList, metaDataName, metaModelName, metaAttributeSetName,
                metaAttributeName);
    }

    /**
     * Returns null when FOCUSDATASETS is unset, whereas getDefaultVisibleDataSets returns an empty
     * array, so callers must handle both cases.
     */
    public final String[] getDefaultFocusDataSets() {
        return this.properties.getDefaultFocusDataSets();
    }

    public final String[] getDefaultVisibleDataSets() {
        return this.properties.getDefaultVisibleDataSets();
    }

    public final DataSetListContainer getDataSetListContainer() {
        return this.application.getDesktop().getDataSetListContainer();
    }


    /**
     * Both overview getters return an empty string when the key is unset.
     */
    public final String getOverviewDataSetNames() {
        return this.properties.getOverviewDataSetNames();
    }

    public final String getOverviewFocusDataSetNames() {
        return this.properties.getOverviewFocusDataSetNames();
    }


    /**
     * Hands out the same properties object this client uses, not a copy.
     */
    public final OrbitClientProperties getConfiguratie() {
        return properties;
    }

    public final void applicationExtensionClosed(ToolApplication toolApplication, ToolAppExtension toolAppExtension) {
    }

    public final void applicationExtensionClosing(ToolApplication toolApplication, ToolAppExtension toolAppExtension) {
    }

    public final void applicationExtensionCreated(ToolApplication toolApplication, ToolAppExtension toolAppExtension) {
    }

    public final void applicationExtensionOpened(ToolApplication toolApplication, ToolAppExtension toolAppExtension) {
    }

    public final void applicationExtensionOpening(ToolApplication toolApplication, ToolAppExtension toolAppExtension) {
    }

    /**
     * Fires the event with code 101 and no arguments first, then the one carrying the view
     * manager. Only listeners registered since createExtension cleared EventManager receive them.
     * The cast throws ClassCastException if toolApplication is not an Application.
     */
    public final void applicationExtensionsOpened(ToolApplication toolApplication) {
        Message.print("OrbitClient", "- applicationExtensionsOpened -");

        // Send a first init event
        EventManager.fireEvent("orbit", 101, null);

        // Send the view manager to all listeners
        EventManager.fireEvent("orbit", 151815, new Object[] {((Application)toolApplication).getViewManager()});
    }

    public final void applicationFrameShowed(ToolApplication toolApplication) {
    }

    public final void applicationFrameShowing(ToolApplication toolApplication) {
    }
}
