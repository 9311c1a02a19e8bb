package com.torvibex.orbitx.uif.resourcebrowser;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.resourcebrowser.browser.BrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceFilter;

/**
 * A resource browser for a side panel of the library: one topic, chosen by the panel id
 * ("LIBRARY_RESOURCE_FILES", "LIBRARY_RESOURCE_WORKSPACE", "LIBRARY_RESOURCE_SERVER"...).
 */
public final class ResourceBrowserSidePanel {

    private final BrowserSidePanel browser;

    /**
     * @param id the panel id
     * @param registry the lists shared by the side panels
     * @param orbitClient the orbit client
     * @param dataSetList the data set list of the desktop
     * @param filter the filter of the readable resources
     * @throws Exception when the browser cannot be built
     */
    public ResourceBrowserSidePanel(String id, ResourceBrowserRegistry registry, I_OrbitClient orbitClient,
            DataSetList dataSetList, ResourceFilter filter) throws Exception {
        browser = new BrowserSidePanel(id, registry, orbitClient, filter, dataSetList);
    }

    /**
     * @return the browser (set up with setupTopic or setupServerTopic, then init)
     */
    public BrowserSidePanel getBrowser() {
        return browser;
    }
}
