package com.torvibex.app.ext.search_location;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.search_location.components.SearchPanel;
import com.torvibex.app.ext.search_location.model.SearchPropertiesTags;
import com.torvibex.app.ext.search_location.model.SearchQuery;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * Extension that adds a search tab to the workspace and can also build extra search panels on
 * request. It registers itself as a listener of that tab area.
 */
public final class SearchLocationExtension extends AbstractExtension implements
        DefaultTabArea.ITabAreaListener {

    // Map to store all JPanel->SearchPanel pairs created by getSearchPanel
    private HashMap<JPanel, SearchPanel> tabMap = new HashMap<>();
    // Environment values given to the extension on creation
    private String extensionName;
    private String extensionHome;
    private String extensionType;
    private DataObjectMap dataObjectMap;
    private ArrayList<SearchQuery> searchQueries;
    // SearchPanel shown in the workspace tab area
    private SearchPanel searchPanel;

    private TabArea tabArea;
    private Application application;
    // Plugin panel wrapping the search panel in the tab area
    private PluginPanel pluginPanel;

    @Override
    public final String getExtensionName() {
        return extensionName;
    }

    @Override
    public final String getExtensionType() {
        return extensionType;
    }

    public final String getExtensionHome() {
        return extensionHome;
    }

    public final UIFDesktop getDesktop() {
        return application.getDesktop();
    }

    public final I_OrbitClient getOrbitClient() {
        return application.getOrbitClient();
    }

    @Override
    public final void saveToWorkspace(String workspaceDir, DataKey dataKey) {

    }

    @Override
    public final void loadFromWorkspace(String workspaceDir, DataKey dataKey) {

    }

    @Override
    public final Object getComponent(String uri) {
        return null;
    }

    @Override
    public final void activateWizard(String wizardName) {


    }

    @Override
    public final Object doAction(String actionName, Object... args)
            throws Exception {
        return null;
    }

    @Override
    public final void createExtension(Application application, I_Service service,
                                      String name, String home , String type, int port, DataKey dataKey, Properties settings) throws Exception {
        this.application=application;
        extensionName = name;
        extensionHome = home;
        extensionType = type;

        // Built once from the data key. Every SearchPanel made later reads its queries from this
        // same map.
        dataObjectMap = (dataKey == null) ? new DataObjectMap() : new DataObjectMap(dataKey);

        // Create the SearchPanel which will be added to the tab area
        searchPanel = new SearchPanel(this, 0);
        // Queries are read for this panel and then passed to its combo box. The list is kept in
        // searchQueries as well.
        ArrayList<SearchQuery> queries = SearchPropertiesTags.readSearchQueries(searchPanel, dataObjectMap);
        searchQueries = queries;
        searchPanel.fillComboBox(queries);

        // Associate the pluginPanel to the existing tab area
        tabArea = application.getWorkspace().getTabArea();
        // The tab label is looked up in the language settings, with "Search Location" given as the
        // default text.
        pluginPanel = new PluginPanel(this, searchPanel.getComponent()).setLabel(Settings.getLanguage("search_location.tab.name", "Search Location"));
        tabArea.addPanel(pluginPanel);
        // Registered last, after every field that showPanel and the other callbacks use has been
        // set.
        tabArea.addListener(this);
    }

    @Override
    public final void openExtension() throws Exception {

    }

    @Override
    public final void closeExtension() throws Exception {
        tabArea.removeListener(this);
    }

    /**
     * Tell me if the search panel of the tab area is showing
     *
     * @return true if the panel is showing
     */
    public final boolean isSearchPluginPanelVisible() {
        // Only valid after createExtension has run; before that searchPanel is null.
        return searchPanel.getComponent().isShowing();
    }

    /**
     * This method returns the search panel component shown in the tab area
     *
     * @return the JPanel of the search panel
     */
    public final JPanel getSearchComponent() {
        return searchPanel.getComponent();
    }

    /**
     * Creates a new SearchPanel instance, registers it and returns the reference to its JPanel
     * container.
     *
     * @return The JPanel made by the created SearchPanel
     */
    public final JPanel getSearchPanel() {
        // Each call builds a separate panel with its own queries. It is registered in tabMap by
        // its JPanel so clearLocation can find it later.
        SearchPanel searchPanel = new SearchPanel(this, 1);
        ArrayList<SearchQuery> queries = SearchPropertiesTags.readSearchQueries(searchPanel, dataObjectMap);
        searchPanel.fillComboBox(queries);

        JPanel panel = searchPanel.getComponent();
        tabMap.put(panel, searchPanel);

        return panel;
    }

    /**
     * Empty the location of the SearchPanel associated to the given panel
     *
     * @param containerPanel panel returned by getSearchPanel
     */
    public final void clearLocation(final JPanel containerPanel) {
        // Panels that were not returned by getSearchPanel, including the tab panel, are not in the
        // map and are ignored.
        SearchPanel searchPanel = tabMap.get(containerPanel);
        if (searchPanel == null) {
            return;
        }
        searchPanel.setLocation(null);
    }

    @Override
    public final void showPanel(PluginPanel panel) {
        // Showing the plugin panel triggers a render of the 2D viewport.
        this.getDesktop().getViewportComponent2D().render(false);
    }

    @Override
    public final void refreshPositionObjectInspector(boolean missionEnded) {

    }
}
