package com.torvibex.orbitx.uif.resourcebrowser.root;

import com.torvibex.orbitx.uif.resourcebrowser.browser.Browser;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceActions;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceLocationActions;
import com.torvibex.orbitx.uif.resourcebrowser.node.AbstractLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.custom.CustomNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.server.ServerConnectionList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;

import java.util.Arrays;
import java.util.function.Supplier;

/**
 * A server topic: the server connections of some types (EOS, WMS...), each a resource opened
 * through its address.
 */
public class ServerRoot extends AbstractLocationNode {

    private final String[] serverTypes;
    private final ServerConnectionList connections;

    /**
     * @param serverTypes the server types shown
     * @param browser the browser
     * @param parent the root of the browser
     * @param name the name of the topic
     * @param connections the server connections
     */
    public ServerRoot(String[] serverTypes, Browser browser, CustomNode parent, String name,
            ServerConnectionList connections) {
        this(serverTypes, browser::getResourceActions, browser::getResourceLocationActions, parent, name, connections);
    }

    /**
     * @param serverTypes the server types shown
     * @param resourceActions gives the actions on resources of the browser
     * @param locationActions gives the actions on locations of the browser
     * @param parent the root of the browser
     * @param name the name of the topic
     * @param connections the server connections
     */
    protected ServerRoot(String[] serverTypes, Supplier<I_ResourceActions> resourceActions,
            Supplier<I_ResourceLocationActions> locationActions, CustomNode parent, String name,
            ServerConnectionList connections) {
        super(parent, new ResourceLocation("SERVER", "", name), null,
                new int[] { COLUMN_NAME, COLUMN_FORMAT, COLUMN_LOCATION }, resourceActions, locationActions);
        this.serverTypes = (serverTypes == null) ? new String[0] : serverTypes.clone();
        this.connections = (connections != null) ? connections : new ServerConnectionList();
    }

    /**
     * @return the server types shown
     */
    public String[] getServerTypes() {
        return serverTypes.clone();
    }

    /** The connections of the types shown, read again at each call. */
    @Override
    public ResourceList getResourceList() {
        ResourceList resources = new ResourceList();
        for (int i = 0; i < connections.count(); i++) {
            ResourceLocation connection = connections.get(i);
            if (Arrays.asList(serverTypes).contains(connection.getType())) {
                resources.add(new Resource(connection.getName(), connection.getType(), "", connection.getLocation(),
                        connection));
            }
        }
        return resources;
    }
}
