package com.torvibex.orbitx.uif.resourcebrowser.root;

import com.torvibex.orbitx.uif.resourcebrowser.browser.BrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;

/**
 * The workspace topic of a side panel browser.
 */
public final class WorkspaceSidePanel extends Workspace {

    /**
     * @param browser the side panel browser
     * @param parent the node of the plugin resources
     * @param resourceList the workspace resources
     */
    public WorkspaceSidePanel(BrowserSidePanel browser, CustomNode parent, ResourceList resourceList) {
        super(browser::getResourceActions, browser::getResourceLocationActions, parent, resourceList);
    }
}
