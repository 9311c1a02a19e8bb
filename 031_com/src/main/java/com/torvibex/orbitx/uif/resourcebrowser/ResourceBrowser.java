package com.torvibex.orbitx.uif.resourcebrowser;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.resourcebrowser.browser.Browser;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceFilter;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;

import java.io.File;

/**
 * The resource browser of the application: a {@link Browser} whose topics are added by the
 * application (workspace, local files, servers, favorites, recently used).
 */
public final class ResourceBrowser {

    private final Browser browser;

    /**
     * @param orbitClient the orbit client
     * @param dataSetList the data set list of the desktop
     * @param filter the filter of the readable resources
     * @throws Exception when the browser cannot be built
     */
    public ResourceBrowser(I_OrbitClient orbitClient, DataSetList dataSetList, ResourceFilter filter) throws Exception {
        browser = new Browser(orbitClient, filter, dataSetList);
    }

    /**
     * @return the browser
     */
    public Browser getBrowser() {
        return browser;
    }

    /**
     * @return the resources of the workspace topic (an empty list before the topic is added)
     */
    public ResourceList getWorkspaceList() {
        return (browser.getWorkspace() == null) ? new ResourceList() : browser.getWorkspace().getResourceList();
    }

    /**
     * @return the local folders: the home folder of the user, then the file system roots
     */
    public static ResourceLocationList getLocalResourceLocations() {
        ResourceLocationList locations = new ResourceLocationList();
        File home = new File(System.getProperty("user.home"));
        locations.add(new ResourceLocation("LOCAL", home.getPath(), home.getName()));
        File[] roots = File.listRoots();
        for (int i = 0; roots != null && i < roots.length; i++) {
            locations.add(new ResourceLocation("LOCAL", roots[i].getPath(), roots[i].getPath()));
        }
        return locations;
    }
}
