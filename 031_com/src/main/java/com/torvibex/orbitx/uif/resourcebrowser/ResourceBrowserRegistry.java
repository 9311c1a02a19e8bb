package com.torvibex.orbitx.uif.resourcebrowser;

import com.torvibex.orbitx.uif.resourcebrowser.node.server.ServerConnectionList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocationList;

import java.util.HashMap;
import java.util.Map;

/**
 * The lists shared by the side panel browsers, by panel id: resource lists
 * ("LIBRARY_RESOURCE_FAVORITES", "LIBRARY_RESOURCE_RECENTS", "LIBRARY_RESOURCE_WORKSPACE"),
 * location lists ("LIBRARY_RESOURCE_FILES", "LIBRARY_RESOURCE_FAVORITES") and server connection
 * lists ("LIBRARY_RESOURCE_SERVER", "LIBRARY_RESOURCE_WEB").
 */
public final class ResourceBrowserRegistry {

    private final Map<String, ResourceList> resources;
    private final Map<String, ResourceLocationList> locations;
    private final Map<String, ServerConnectionList> servers;

    /**
     * @param resources the resource lists by panel id
     * @param locations the location lists by panel id
     * @param servers the server connection lists by panel id
     */
    public ResourceBrowserRegistry(Map<String, ResourceList> resources, Map<String, ResourceLocationList> locations,
            Map<String, ServerConnectionList> servers) {
        this.resources = new HashMap<String, ResourceList>(resources);
        this.locations = new HashMap<String, ResourceLocationList>(locations);
        this.servers = new HashMap<String, ServerConnectionList>(servers);
    }

    /** @return the favorite resources */
    public ResourceList getFavoritesList() {
        return resources.get("LIBRARY_RESOURCE_FAVORITES");
    }

    /** @return the recently used resources */
    public ResourceList getRecentlyUsedList() {
        return resources.get("LIBRARY_RESOURCE_RECENTS");
    }

    /** @return the workspace resources */
    public ResourceList getWorkspaceList() {
        return resources.get("LIBRARY_RESOURCE_WORKSPACE");
    }

    /** @return the favorite folders */
    public ResourceLocationList getFavoritesLocationList() {
        return locations.get("LIBRARY_RESOURCE_FAVORITES");
    }

    /** @return the local folders */
    public ResourceLocationList getLocalLocationList() {
        return locations.get("LIBRARY_RESOURCE_FILES");
    }

    /** @return the EOS server connections */
    public ServerConnectionList getEOSLocationList() {
        return servers.get("LIBRARY_RESOURCE_SERVER");
    }

    /** @return the web server connections */
    public ServerConnectionList getWebLocationList() {
        return servers.get("LIBRARY_RESOURCE_WEB");
    }
}
