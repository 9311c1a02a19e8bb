package com.torvibex.mapping3d.session;

import com.torvibex.platform.bentley.contextshare.FileAccessKey;
import com.torvibex.platform.bentley.contextshare.RealityDataInstance;
import com.torvibex.platform.bentley.contextshare.RealityDataService;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.AsyncValueLoader;
import com.torvibex.toolx.storage.azure.AzureCloudFileStore;

import java.util.ArrayList;

/**
 * The access of a session to context-share reality data: the reality data service (its URL and a
 * token, or a loader that gives the token) and the reality data opened with it, read-only.
 */
public final class ContextSharePlugin {

    /** The only scheme the reality data service takes tokens in. */
    private static final String AUTHENTICATION_TOKEN = "Token";

    /** The authentication scheme of the token (null for the default, "Token"). */
    private String authenticationType;

    /** The URL of the reality data service. */
    private String serviceURL;

    /** The token. */
    private String token;

    /** The loader of the token, used instead of the token when set. */
    private AsyncValueLoader<String> tokenLoader;

    /** The open reality data. */
    private final ArrayList<ContextShareResource> resources;

    /**
     * Creates the access, not configured yet.
     */
    ContextSharePlugin() {
        this.resources = new ArrayList<ContextShareResource>();
    }

    /**
     * @param type the authentication scheme of the token; the reality data service takes "Token"
     */
    public final void setAuthenticationType(String type) {
        this.authenticationType = type;
    }

    /**
     * @param serviceURL the URL of the reality data service
     */
    public final void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }

    /**
     * @param token the token
     */
    public final void setToken(String token) {
        this.token = token;
    }

    /**
     * @param tokenLoader the loader of the token (used instead of the token), or null
     */
    public final void setTokenLoader(AsyncValueLoader<String> tokenLoader) {
        this.tokenLoader = tokenLoader;
    }

    /**
     * Opens a reality data read-only; one already open is returned as it is.
     *
     * @param projectId the context-share project id
     * @param realityDataId the reality data id
     * @return the opened reality data
     * @throws Exception when the service refuses or the reality data is not found
     */
    public final synchronized ContextShareResource openResource(String projectId, String realityDataId) throws Exception {
        ContextShareResource open = findResource(realityDataId);
        if (open != null) return open;
        if (this.serviceURL == null) {
            throw new IllegalStateException("ContextSharePlugin : No reality data service URL set");
        }
        if (this.authenticationType != null && !this.authenticationType.equalsIgnoreCase(AUTHENTICATION_TOKEN)) {
            throw new IllegalStateException("ContextSharePlugin : Authentication type '" + this.authenticationType + "' is not taken by the reality data service");
        }
        RealityDataService service = new RealityDataService(this.serviceURL, this.token);
        if (this.tokenLoader != null) service.setAccessTokenLoader(this.tokenLoader);
        RealityDataInstance realityData = service.getRealityData(projectId, realityDataId);
        if (realityData == null) {
            throw new RuntimeException("ContextSharePlugin : No reality data '" + realityDataId + "' in project '" + projectId + "'");
        }
        FileAccessKey key = service.getRealityDataFileAccessKey(projectId, realityDataId, false);
        AzureCloudFileStore store = AzureCloudFileStore.fromContainerSAS(key.getURL(), true, false);
        if (store == null) {
            throw new RuntimeException("ContextSharePlugin : Invalid access URL for reality data '" + realityDataId + "'");
        }
        FileSystem.addStore(store);
        ContextShareResource resource = new ContextShareResource(projectId, realityDataId, store,
                store.getFileNamePrefix() + realityData.getRootDocument());
        this.resources.add(resource);
        Message.print("ContextSharePlugin", "Opened reality data '" + resource.getResourceName() + "'");
        return resource;
    }

    /* The open reality data with an id. */
    private ContextShareResource findResource(String realityDataId) {
        for (ContextShareResource resource : this.resources) {
            if (resource.getRealityDataId().equals(realityDataId)) return resource;
        }
        return null;
    }

    /**
     * Finds an open reality data by its resource name ("context-share://PROJECT/ID") or main file.
     *
     * @param fileName the resource name or main file name
     * @return the reality data, or null when none is open under this name
     */
    public final synchronized ContextShareResource findResourceByFile(String fileName) {
        for (ContextShareResource resource : this.resources) {
            if (resource.getResourceName().equals(fileName) || resource.getAbsoluteMainFileName().equals(fileName)) return resource;
        }
        return null;
    }

    /**
     * Closes an open reality data; an id that is not open is ignored.
     *
     * @param realityDataId the reality data id
     */
    public final synchronized void closeResource(String realityDataId) {
        ContextShareResource resource = findResource(realityDataId);
        if (resource != null) {
            this.resources.remove(resource);
            resource.close();
        }
    }

    /**
     * Closes all the open reality data.
     */
    final synchronized void closeResources() {
        for (ContextShareResource resource : this.resources) resource.close();
        this.resources.clear();
    }
}
