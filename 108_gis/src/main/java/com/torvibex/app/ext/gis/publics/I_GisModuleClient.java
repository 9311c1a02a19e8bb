package com.torvibex.app.ext.gis.publics;

import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.framework.workspace.SearchPanel;

/**
 * What other extensions use of the gis module; they find it with
 * {@code application.findExtension(I_GisModuleClient.class)}.
 */
public interface I_GisModuleClient {

    /**
     * @return The search panel of the workspace.
     */
    public SearchPanel getSearchPanel();

    /**
     * @return True when objects shown by the module may be passed to the query list.
     */
    public boolean addToQueryTab();

    /**
     * @return The most objects the module lists at once.
     * @throws NumberFormatException When the setting is missing or not a number.
     */
    public int getLimit();

    /**
     * @return The orbit module the gis module works on.
     */
    public I_OrbitModuleClient getOrbitClient() throws Exception;

    /**
     * @param name The name of a module.
     * @return True when that module is in the application.
     */
    public boolean isActiveModule(String name) throws Exception;
}
