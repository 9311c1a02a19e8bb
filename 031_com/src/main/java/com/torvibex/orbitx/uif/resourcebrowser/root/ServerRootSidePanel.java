package com.torvibex.orbitx.uif.resourcebrowser.root;

import com.torvibex.orbitx.uif.resourcebrowser.browser.BrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.server.ServerConnectionList;

/**
 * A server topic of a side panel browser.
 */
public final class ServerRootSidePanel extends ServerRoot {

    /**
     * @param serverTypes the server types shown
     * @param browser the side panel browser
     * @param parent the node of the plugin resources
     * @param name the name of the topic
     * @param connections the server connections
     */
    public ServerRootSidePanel(String[] serverTypes, BrowserSidePanel browser, CustomNode parent, String name,
            ServerConnectionList connections) {
        super(serverTypes, browser::getResourceActions, browser::getResourceLocationActions, parent, name, connections);
    }
}
