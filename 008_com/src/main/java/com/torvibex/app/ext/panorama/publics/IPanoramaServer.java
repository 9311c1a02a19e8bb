package com.torvibex.app.ext.panorama.publics;

import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.services.login.publics.Login;

/**
 * Public interface of the panorama server, the service side of the mapping extension.
 */
public interface IPanoramaServer {

    /**
     * Add a listener told about each access to a panorama.
     * @param listener the listener to add
     */
    public void addPanoramaServiceListener(IPanoramaServiceListener listener);

    /**
     * Remove a listener added with addPanoramaServiceListener.
     * @param listener the listener to remove
     */
    public void removePanoramaServiceListener(IPanoramaServiceListener listener);

    /**
     * Get the publisher service the server publishes its projects with.
     * @return the publisher service
     */
    public I_PublisherService getPublisherService();

    /**
     * Check whether a login has access to a project.
     * @param projectName the name of the project
     * @param login the login to check
     * @return true when the login has user access to the project
     */
    public boolean hasProjectAccess(String projectName, Login login);
}
