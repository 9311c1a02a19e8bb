package com.torvibex.orbitx.uif.resourcebrowser.root;

import com.torvibex.orbitx.uif.resourcebrowser.browser.BrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;

/**
 * The local files topic of a side panel browser.
 */
public final class LocalSidePanel extends Local {

    /**
     * @param browser the side panel browser
     * @param parent the node of the plugin resources
     * @param locations the local folders shown
     */
    public LocalSidePanel(BrowserSidePanel browser, CustomNode parent, ResourceLocationList locations) {
        super(browser::getResourceActions, browser::getResourceLocationActions, parent, locations);
    }
}
