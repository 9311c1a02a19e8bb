package com.torvibex.orbitx.uif.resourcebrowser.root;

import com.torvibex.orbitx.uif.resourcebrowser.browser.BrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;

/**
 * The recently used topic of a side panel browser.
 */
public final class RecentlyUsedSidePanel extends RecentlyUsed {

    /**
     * @param browser the side panel browser
     * @param parent the node of the plugin resources
     * @param resourceList the recently used resources
     */
    public RecentlyUsedSidePanel(BrowserSidePanel browser, CustomNode parent, ResourceList resourceList) {
        super(browser::getResourceActions, browser::getResourceLocationActions, parent, resourceList);
    }
}
