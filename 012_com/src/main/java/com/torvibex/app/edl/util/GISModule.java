package com.torvibex.app.edl.util;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowser;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.detail.DetailComponent;
import com.torvibex.orbitx.uif.viewport.overview.OverviewComponent;

/**
 * Read-only access to the GIS parts a module works with: client, desktop, dataset list, viewport
 * manager, overview and detail views, and resource browser. No setters are declared.
 */
public interface GISModule
{
    /**
     * Gets the orbit client.
     * @return
     *      I_OrbitClient instance
     */
    public abstract I_OrbitClient getOrbitClient();

    /**
     * Gets the desktop
     * @return
     *      Gets the desktop
     */
    public abstract UIFDesktop getDesktop();

    /**
     * Gets the dataset list
     * @return
     *      Gets the dataset list
     */
    public abstract DataSetList getDataSetList();

    /**
     * Get the view manager
     * @return
     *      Gets the view manager
     */
    public abstract ViewportFunctionManager getViewManager();

    /**
     * Get the overview component.
     * @return
     *      Gets the overview
     */
    public abstract OverviewComponent getOverviewComponent();

    /**
     * Get detail component
     * @return
     *      Get detail component
     */
    public abstract DetailComponent getDetailComponent();

    /**
     * Gets resource browser
     * @return
     *      Gets resource browser
     */
    public abstract ResourceBrowser getResourceBrowser();
}
