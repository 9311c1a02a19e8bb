package com.torvibex.app.ext.panorama.publics;

import com.torvibex.app.ext.panorama.project.online.orbit.OrbitPublicationProject;

/**
 * A listener asked to connect an online publication project to its server.
 */
public interface IConnectPublicationListener {

    /**
     * Connect the given publication project.
     * @param project the publication project to connect
     */
    public void connectToPublication(OrbitPublicationProject project);
}
