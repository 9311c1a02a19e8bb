package com.torvibex.orbitx.uif.resourcebrowser.root;

import com.torvibex.orbitx.uif.resourcebrowser.browser.BrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;

/**
 * The favorites topic of a side panel browser.
 */
public final class FavoritesSidePanel extends Favorites {

    /**
     * @param browser the side panel browser
     * @param parent the node of the plugin resources
     * @param resourceList the favorite resources
     * @param locations the favorite folders
     */
    public FavoritesSidePanel(BrowserSidePanel browser, CustomNode parent, ResourceList resourceList,
            ResourceLocationList locations) {
        super(browser::getResourceActions, browser::getResourceLocationActions, parent, resourceList, locations);
    }
}
