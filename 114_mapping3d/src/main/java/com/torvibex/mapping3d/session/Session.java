package com.torvibex.mapping3d.session;

import com.torvibex.mapping3d.account.Login;
import com.torvibex.mapping3d.account.OnPremiseAccountOperations;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.Mapping3DOperations;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.session.request.SessionRequest;
import com.torvibex.mapping3d.session.request.SessionResponse;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

/**
 * A session with the 3D mapping service, to view ("view") or upload ("upload") the files of
 * resources. Creating it asks the service for a session ({@code POST /api/2/session}), which is
 * touched before it expires ({@code GET /api/2/session/ID/touch}) and ended by {@link #close()}
 * ({@code DELETE /api/2/session/ID}).
 * <p>
 * The files of the opened resources are reached through the session's file store, which is added
 * to the FileSystem under the names {@link #getServerFileName(String)} gives, and through
 * {@link #process(Resource, SessionRequest)}, which posts a request to the storage node
 * ({@code POST NODE/storage/REQUEST}, JSON). The node is the server of the session, or the node of
 * the resource's storage space when that space is "hybrid".
 * <p>
 * The server is given by the properties "server.name", "server.port", "server.prefix" and
 * "secure" (default true); without "server.name" it is the host of {@link Mapping3D#getApiUrl()}.
 */
public final class Session {

    /** The start of the server file names. */
    static final String FILE_PREFIX = "m3dsession://";

    /** The type of the session ("view" or "upload"). */
    private final String type;

    /** The login of the user. */
    private final Login login;

    /** The root URL of the server. */
    private final String baseUrl;

    /** The identifier the service gave the session. */
    private String identifier;

    /** The workspace the resources are seen in (0 for none). */
    private long workspaceId;

    /** The time to wait for an answer of a storage node, in seconds. */
    private double responseTimeout;

    /** The opened resources. */
    private final ArrayList<Resource> resources;

    /** The file store of the opened resources. */
    private SessionFileStore fileStore;

    /** The storage spaces of the user (read on first use). */
    private StorageSpaces storageSpaces;

    /** The context-share access of the session (made on first use). */
    private ContextSharePlugin contextSharePlugin;

    /** Whether the session is closed. */
    private volatile boolean closed;

    /* A session of a user with a server. */
    private Session(String type, Login login, String baseUrl) {
        this.type = type;
        this.login = login;
        this.baseUrl = baseUrl;
        this.workspaceId = 0L;
        this.responseTimeout = 60.0;
        this.resources = new ArrayList<Resource>();
        this.closed = false;
    }

    /**
     * Creates a session with the service.
     *
     * @param type the type of session ("view" or "upload")
     * @param login the login of the user
     * @param properties the server ("server.name", "server.port", "server.prefix", "secure");
     *        empty for the 3D mapping service
     * @return the session
     * @throws Exception when the service refuses or cannot be reached
     */
    public static Session create(String type, Login login, Properties properties) throws Exception {
        Session session = new Session(type, login, getBaseUrl(properties));
        DataKey body = new DataKey("", "");
        body.addChild(new DataKey("type", type));
        MInteger status = new MInteger(0);
        DataKey answer = Mapping3DOperations.fetch(login.getAccessToken(), session.baseUrl + "/api/2/session", null, body, "POST", status);
        session.identifier = (answer == null) ? null : answer.getChildValue("identifier", null);
        if ((!Mapping3D.isOK(status) && !Mapping3D.isCreated(status)) || session.identifier == null) {
            throw new RuntimeException("Session : Failed to create a '" + type + "' session at '" + session.baseUrl + "' (status " + status.get() + ")");
        }
        session.fileStore = new SessionFileStore(session, FILE_PREFIX + session.identifier + "/");
        FileSystem.addStore(session.fileStore);
        Message.print("Session", "Created '" + type + "' session " + session.identifier + " at '" + session.baseUrl + "'");
        session.scheduleTouch(answer);
        return session;
    }

    /* The root URL of the server the properties name, else of the API. */
    private static String getBaseUrl(Properties properties) {
        String name = properties.getProperty("server.name");
        if (name == null) {
            String apiUrl = Mapping3D.getApiUrl();
            return apiUrl.substring(0, apiUrl.lastIndexOf("/api/"));
        }
        boolean secure = Numbers.getBoolean(properties.getProperty("secure"), true);
        int port = Numbers.getInteger(properties.getProperty("server.port"), secure ? 443 : 80);
        String prefix = Strings.rtrim(Strings.ltrim(properties.getProperty("server.prefix", ""), '/'), '/');
        return (secure ? "https" : "http") + "://" + name + ":" + port + ((prefix == null || prefix.length() == 0) ? "" : "/" + prefix);
    }

    /* Touches the session a minute before the expiry the answer gives. */
    private void scheduleTouch(DataKey answer) {
        Properties times = new Properties();
        String expiresAt = answer.getChildValue("expires_at", null);
        if (expiresAt == null) return;
        times.setProperty("expires_at", expiresAt);
        Date expiry = OnPremiseAccountOperations.getTouchExpiresAt(times);
        if (expiry == null) return;
        double delay = Math.max(1.0, (expiry.getTime() - Times.currentTimeMillis()) / 1000.0 - 60.0);
        Times.requestDelay(delay).then((v) -> {
            touch();
        }, null);
    }

    /* Extends the session while it is open. */
    private void touch() {
        if (this.closed) return;
        try {
            MInteger status = new MInteger(0);
            DataKey answer = Mapping3DOperations.fetch(this.login.getAccessToken(),
                    this.baseUrl + "/api/2/session/" + this.identifier + "/touch", null, null, "GET", status);
            if (Mapping3D.isOK(status) && answer != null) {
                scheduleTouch(answer);
            } else {
                Message.printWarning("Session", "Touch of session " + this.identifier + " answered " + status.get());
            }
        }
        catch (Exception e) {
            Message.printError("Session", e, "Error while touching session " + this.identifier);
        }
    }

    /**
     * @return the login of the user
     */
    public final Login getLogin() {
        return this.login;
    }

    /**
     * @return the workspace the resources are seen in (0 for none)
     */
    public final long getWorkspaceId() {
        return this.workspaceId;
    }

    /**
     * @param workspaceId the workspace the resources are seen in (0 for none)
     */
    public final void setWorkspaceId(long workspaceId) {
        this.workspaceId = workspaceId;
    }

    /**
     * Sets how long to wait for the answer of a storage node.
     *
     * @param seconds the time in seconds
     */
    public final void setResponseTimeout(double seconds) {
        this.responseTimeout = seconds;
    }

    /**
     * Opens a resource, so its files can be reached; opening it again does nothing.
     *
     * @param resource the resource
     */
    public final void openResource(Resource resource) {
        synchronized (this.resources) {
            for (Resource open : this.resources) {
                if (Objects.equals(open.id, resource.id)) return;
            }
            this.resources.add(resource);
        }
        Message.print("Session", "Opened resource " + resource.id + " in session " + this.identifier);
    }

    /**
     * Closes a resource (found by id).
     *
     * @param resource the resource
     */
    public final void closeResource(Resource resource) {
        synchronized (this.resources) {
            for (int i = 0; i < this.resources.size(); i++) {
                if (Objects.equals(this.resources.get(i).id, resource.id)) {
                    this.resources.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Closes all the resources, context-share ones included.
     */
    public final void closeResources() {
        synchronized (this.resources) {
            this.resources.clear();
        }
        if (this.contextSharePlugin != null) this.contextSharePlugin.closeResources();
    }

    /**
     * @return the number of open resources
     */
    public final int getResourceCount() {
        synchronized (this.resources) {
            return this.resources.size();
        }
    }

    /**
     * @param index the index of an open resource
     * @return the resource
     */
    public final Resource getResource(int index) {
        synchronized (this.resources) {
            return this.resources.get(index);
        }
    }

    /**
     * Finds the open resource a declaration file name belongs to: its main file, or a file in its
     * data directory.
     *
     * @param declarationName the declaration file name
     * @return the resource, or null
     */
    final Resource findResource(String declarationName) {
        synchronized (this.resources) {
            for (Resource resource : this.resources) {
                String directory = resource.getDataDirectory();
                if (declarationName.equals(resource.file)) return resource;
                if (directory != null && (declarationName.startsWith(directory) || (declarationName + "/").equals(directory))) return resource;
            }
        }
        return null;
    }

    /**
     * Gives the name under which a file of an open resource is reached through the FileSystem.
     *
     * @param file the declaration file name (e.g. the resource's file), or null
     * @return the server file name, or null for null
     */
    public final String getServerFileName(String file) {
        if (file == null) return null;
        if (file.startsWith(FILE_PREFIX)) return file;
        return this.fileStore.getFileNamePrefix() + (file.startsWith("/") ? file.substring(1) : file);
    }

    /**
     * @return the file store of the open resources
     */
    public final FileStore getFileStore() {
        return this.fileStore;
    }

    /**
     * Sends a request to the storage node of a resource.
     *
     * @param resource the resource the request is about
     * @param request the request
     * @return the answer (its status tells whether it was done)
     * @throws Exception when the node cannot be reached or fails
     */
    public final SessionResponse process(Resource resource, SessionRequest request) throws Exception {
        if (this.closed) {
            throw new IllegalStateException("Session : Session " + this.identifier + " is closed");
        }
        String url = getNodeUrl(resource) + "/storage/" + request.getRequestName();
        HTTPDownloader downloader = new HTTPDownloader();
        int timeout = (int)Math.round(this.responseTimeout * 1000.0);
        downloader.setTimeouts(timeout, timeout);
        Properties requestHeaders = new Properties();
        requestHeaders.setProperty("Content-Type", "application/json; charset=utf-8");
        Properties responseHeaders = new Properties();
        Object answer = downloader.downloadAsync("POST", url, requestHeaders,
                Strings.stringToBytes(JSON.encode(request.toDataKey()), "UTF-8"), responseHeaders, HTTPDownloader.RESPONSE_JSON).waitFor();
        int status = HTTPDownloader.getResponseCode(responseHeaders);
        if (status != 200 || !(answer instanceof DataKey)) {
            throw new RuntimeException("Session : Request " + request + " to '" + url + "' failed with status " + status);
        }
        return request.readResponse((DataKey)answer);
    }

    /* The root URL of the node that stores a resource. */
    private String getNodeUrl(Resource resource) {
        if (resource != null && resource.storage_spaceId != null) {
            StorageSpace space = getStorageSpaces().findById(resource.storage_spaceId);
            if (space != null && Strings.equals(space.type, "hybrid")) {
                ServerNode node = ServerNode.fromProperties(space.hybrid_settings);
                return (node.secure ? "https" : "http") + "://" + node.nodeAddress + ":" + node.nodePort;
            }
        }
        return this.baseUrl;
    }

    /**
     * Gives the storage spaces of the user, read from the service on first use (none when the
     * service refuses).
     *
     * @return the storage spaces
     */
    public final synchronized StorageSpaces getStorageSpaces() {
        if (this.storageSpaces == null) {
            StorageSpace[] spaces = null;
            MInteger status = new MInteger(0);
            try {
                spaces = Mapping3D.listStorageSpaces(this.login.getAccessToken(), null, status);
            }
            catch (Exception e) {
                Message.printError("Session", e, "Error while listing the storage spaces");
            }
            if (spaces == null) {
                Message.printWarning("Session", "No storage spaces for session " + this.identifier + " (status " + status.get() + ")");
                spaces = new StorageSpace[0];
            }
            this.storageSpaces = new StorageSpaces(spaces);
        }
        return this.storageSpaces;
    }

    /**
     * Gives the login to reach a storage space with: the session's login, which the service
     * accepts for every storage space of the user.
     *
     * @param space the storage space, or null for the default one
     * @return the login
     * @throws IllegalArgumentException when the space is not one of the user's
     */
    public final Login getStorageSpaceLogin(StorageSpace space) {
        if (space != null && !getStorageSpaces().contains(space)) {
            throw new IllegalArgumentException("Session : Storage space " + space + " is not one of session " + this.identifier);
        }
        return this.login;
    }

    /**
     * @return the context-share access of the session
     */
    public final synchronized ContextSharePlugin getContextSharePlugin() {
        if (this.contextSharePlugin == null) this.contextSharePlugin = new ContextSharePlugin();
        return this.contextSharePlugin;
    }

    /**
     * Ends the session with the service and removes its file store; the resources stay listed
     * until {@link #closeResources()}.
     */
    public final void close() {
        if (this.closed) return;
        this.closed = true;
        FileSystem.removeStore(this.fileStore);
        try {
            MInteger status = new MInteger(0);
            Mapping3DOperations.fetch(this.login.getAccessToken(), this.baseUrl + "/api/2/session/" + this.identifier, null, null, "DELETE", status);
            Message.print("Session", "Closed session " + this.identifier + " (status " + status.get() + ")");
        }
        catch (Exception e) {
            Message.printError("Session", e, "Error while closing session " + this.identifier);
        }
    }

    @Override
    public String toString() {
        return "Session[" + this.type + "," + this.identifier + "," + this.baseUrl + "]";
    }
}
