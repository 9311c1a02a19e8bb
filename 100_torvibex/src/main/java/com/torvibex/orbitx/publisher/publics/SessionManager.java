/*
 * Wraps one Session through its lifecycle: connect builds a deferred CloudLogin from the token
 * loader given at construction and creates the session, and close ends it and clears the field. In
 * between, the other methods forward to the session's context-share plugin or to its resources and
 * workspace id. Before connect and after close the session is null. Only getWorkspaceId and
 * closeResource check for that; the rest throw NullPointerException.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.mapping3d.account.CloudLogin;
import com.torvibex.mapping3d.model.Mapping3D;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.ContextShareResource;
import com.torvibex.mapping3d.session.Session;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.promise.AsyncValueLoader;

import java.util.Properties;

public class SessionManager {

    private Session session;
    /**
     * Kept from construction and reused by every connect to build the deferred login.
     */
    private AsyncValueLoader<String> tokenLoader;
    private CloudLogin login;

    // Creates a manager
    public SessionManager(AsyncValueLoader<String> tokenLoader) {
        this.tokenLoader = tokenLoader;
    }

    // Gets the session
    public Session getSession() {
        return session;
    }

    /**
     * Sets a fixed token and clears the plugin's token loader, removing any loader set earlier by
     * setContextShareServiceLoader.
     */
    public void setContextShareService(String serviceURL, String type, String token) throws Exception {
        session.getContextSharePlugin().setAuthenticationType(type);
        session.getContextSharePlugin().setServiceURL(serviceURL);
        session.getContextSharePlugin().setToken(token);
        session.getContextSharePlugin().setTokenLoader(null);
    }

    /**
     * Sets a token loader instead of a fixed token; a token set earlier is not cleared here.
     */
    public void setContextShareServiceLoader(String serviceURL, String type, AsyncValueLoader<String> tokenLoader) {
        session.getContextSharePlugin().setAuthenticationType(type);
        session.getContextSharePlugin().setServiceURL(serviceURL);
        session.getContextSharePlugin().setTokenLoader(tokenLoader);
    }

    public ContextShareResource openContextShareResource(String uniqueName, String url) throws Exception {
        ContextShareResource csResource = session.getContextSharePlugin().openResource(uniqueName, url);
        return csResource;
    }

    public ContextShareResource findContextShareResourceByFile(String cacheFileName) throws Exception {
        ContextShareResource csResource = session.getContextSharePlugin().findResourceByFile(cacheFileName);
        return csResource;
    }

    public void closeContextShareResource(String uniqueName, String url) throws Exception {
        session.getContextSharePlugin().closeResource(url);
    }

    // Gets the workspace id
    public Long getWorkspaceId() {
        // Returns null when no session is open instead of throwing.
        return session == null ? null : new Long(session.getWorkspaceId());
    }

    // Sets the workspace id
    public void setWorkspaceId(int workspaceId) {
        session.setWorkspaceId(Numbers.intToLong(workspaceId));
    }

    // Connect
    public Session connect() throws Exception {
        Properties properties = new Properties();
        // Server properties are set only in the publisher environment; elsewhere the session gets
        // an empty Properties. The secure flag and the port become text by concatenation, e.g.
        // port 8443 gives "8443".
        if ("publisher".equals(Mapping3D.getEnvironment())) {
            properties.setProperty(
                    "secure",
                    "" + Mapping3D.getPublisherSecure());
            properties.setProperty(
                    "server.name",
                    Mapping3D.getPublisherName());
            properties.setProperty(
                    "server.prefix",
                    Mapping3D.getPublisherPathPrefix());
            properties.setProperty(
                    "server.port",
                    "" + Mapping3D.getPublisherPort());
        }
        Message.print(
                "SessionManager",
                "Creating session with properties " + properties);

        // Each call makes a new login and view session and overwrites both fields, whatever they
        // held before.
        login = CloudLogin.createDeferred(tokenLoader);
        session = Session.create("view", login, properties);
        return session;
    }

    // Close
    public void close() throws Exception {
        // Closes the session before its resources, then nulls the field; calling this with no open
        // session throws.
        session.close();
        session.closeResources();
        session = null;
    }

    // Gets a server file name
    public String getServerFileName(String id) {
        return session.getServerFileName(id);
    }

    // Opens a resource
    public Resource openResource(
            Long resourceId) throws NumberFormatException, Exception {
        MInteger instances = new MInteger(0);
        // Metadata is fetched with the session login's access token and the workspace id before
        // the session opens the resource, so a failed lookup opens nothing.
        Resource resource = Mapping3D.getResource(
                null,
                session.getLogin().getAccessToken(),
                resourceId,
                new Long(session.getWorkspaceId()),
                "resource_metadata",
                instances);
        session.openResource(resource);
        return resource;
    }

    // Closes a resource
    public void closeResource(Long resourceId) {
        if (session != null) {
            Resource resource = null;
            // Linear scan in which the first resource whose id equals resourceId is closed; an
            // unknown id or a missing session changes nothing.
            for (int index = 0; index < session.getResourceCount(); index++) {
                Resource resourceIn = session.getResource(index);
                if (resourceIn.id.equals(resourceId)) {
                    resource = resourceIn;
                    break;
                }
            }
            if (resource != null) {
                session.closeResource(resource);
            }
        }
    }

}
