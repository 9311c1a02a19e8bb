package com.torvibex.app.ext.gis;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EDLUtils;
import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.gis.client.GisAttributesPanel;
import com.torvibex.app.ext.gis.publics.I_GisModuleClient;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.SearchPanel;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;

import java.util.Properties;

public class GisModuleClient  extends AbstractExtension implements AppExtension, I_GisModuleClient {
    /** Name of this module */
    public static final String MODULE_NAME = "gis";
    /** the node of the wizard associated to this module*/
    public static final  String WIZARD_NODE = "gis";

    /** The Application this module belongs */
    private Application app;
    /** The name of the extension (unique in the application) */
    private String extensionName;
    /** The type of the extension for the application definition */
    private String extensionType;
    /** The current user level */
    private UserLevel userLevel;
    /** The module server */
    private ModuleServer server;
    /** The DataObjectMap object which contains all the properties of the extension */
    private DataObjectMap dataMap;

    //********************************************Implements AppExtension interface***************************************
    @Override
    public void createExtension(Application app, I_Service service, String extensionName, String extensionType, String dbBase,
                                int userLevel, DataKey configName, Properties language) throws Exception {
        // Wraps the raw arguments in the module's own types and delegates to the typed overload.
        createExtension(extensionName, app, new ModuleServer(service), extensionType, new UserLevel(userLevel), new DataObjectMap(configName), language);
    }

    /**
     * Create the extension: stores the given values and adds the language properties to the settings.
     * @param extensionName The name of the extension
     * @param app The Application this module belongs
     * @param server the ModuleServer to talk to
     * @param extensionType the type of this extension
     * @param userLevel The current user level
     * @param dataMap The DataObjectMap instance containing the table values for this extension
     * @param language The current value of the language
     */
    public void createExtension(String extensionName, Application app, ModuleServer server, String extensionType, UserLevel userLevel, DataObjectMap dataMap, Properties language) throws Exception {
        this.app = app;
        this.extensionName = extensionName;
        this.extensionType = extensionType;
        this.userLevel = userLevel;
        this.server = server;
        this.dataMap = dataMap;
        // Language properties go into the shared Settings, so the "gis.tab.title" lookup in
        // openExtension can resolve.
        Settings.addLanguage(language);
    }

    /**
     * Requires createExtension to have run first, because it reads dataMap and app.
     */
    @Override
    public void openExtension() throws Exception {
        //add the attribute panel
        getOrbitClient().addMapPanel(Settings.getLanguage("gis.tab.title", MODULE_NAME), new GisAttributesPanel(this).getComponent());
        //load the queries to the query list

        DataObjectMap queries = dataMap.getDataObjectMap("QUERIES");
        // Every QUERY child of the QUERIES section is passed to the orbit client's query list.
        getOrbitClient().addToQueryList(EDLUtils.getDataObjectMaps(queries, "QUERY"));
    }

    @Override
    public void activateWizard(String wizardNode) {
    }

    @Override
    public void closeExtension() throws Exception {

    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getExtensionType() {
        return extensionType;
    }

    @Override
    public void saveToWorkspace(String nodeName, DataKey configName) {

    }

    @Override
    public void loadFromWorkspace(String nodeName, DataKey configName) {

    }

    @Override
    public Object getComponent(String componentId) {
        return null;
    }


    //**************************************************GisModule public methods**********************************************

    /**
     * This method returns the searchPanel of the workspace
     * @return
     */
    public SearchPanel getSearchPanel(){
        return getApplication().getWorkspace().getSearchPanel();
    }

    /**
     * Get the "ADD_TO_QUERY_TAB" field (default "true").
     * @return true if the field value is "true", ignoring case
     */
    public boolean addToQueryTab(){
        String s = dataMap.getString("ADD_TO_QUERY_TAB", "true");
        // Only "true" in any case counts as true; for example "TRUE" gives true, while "yes" or
        // "1" give false.
        return s.equalsIgnoreCase("true");
    }

    /**
     * the application
     * @return
     */
    public Application getApplication() {
        return app;
    }

    /**
     * the orbit module client
     * @return
     */
    public I_OrbitModuleClient getOrbitClient() throws Exception {
        // Throws ClassCastException if the extension named "orbit" is not an I_OrbitModuleClient.
        return ((I_OrbitModuleClient) app.getExtension("orbit"));
    }

    /**
     * Is the named module active in the application
     * @param name the name of the module
     * @return
     * @throws Exception
     */
    public boolean isActiveModule(String name) throws Exception {
        // Only the presence of the extension is tested; a found object that is not an AppExtension
        // throws ClassCastException rather than returning false.
        AppExtension ext = (AppExtension) app.findExtension(name);
        if(ext==null)
            return false;
        else
            return true;
    }


    /**
     * Reads LIMIT from the extension's data map as a decimal int.
     */
    public int getLimit() {
        String limit = dataMap.getString("LIMIT");
        // For example "100" gives 100, while "10.5" or "abc" throws NumberFormatException.
        return Integer.parseInt(limit);
    }
}
