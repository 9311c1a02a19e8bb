package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;

/**
 * Keeps the workspace list of a side panel browser holding the data sets opened in an orbit
 * client (see {@link OrbitClientResourceList}).
 */
public final class OrbitClientResourceListSidePanel {

    /**
     * @param client the orbit client
     * @param list the list to fill
     * @param browser the side panel browser showing the list
     */
    public OrbitClientResourceListSidePanel(I_OrbitClient client, ResourceList list, BrowserSidePanel browser) {
        new OrbitClientResourceList(client, list, () -> browser.reloadTable());
    }
}
