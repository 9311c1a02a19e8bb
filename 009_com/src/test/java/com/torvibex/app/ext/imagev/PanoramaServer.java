/*
 * Keeps the panorama service listeners that other services in the container add and remove through
 * the IPanoramaServer methods, and access hands each view of a panorama to every listener in turn.
 * The list is copy-on-write, so a listener that is added or removed during access leaves the
 * running loop on its old snapshot. The life cycle methods and the remaining interface methods do
 * nothing, or answer null or false.
 */
package com.torvibex.app.ext.imagev;

import com.torvibex.app.ext.panorama.publics.IPanoramaServer;
import com.torvibex.app.ext.panorama.publics.IPanoramaServiceListener;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.user.publics.IUser;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test stand-in for the mobile mapping service: it tells its listeners of each panorama a user
 * looks at.
 */
public final class PanoramaServer implements IPanoramaServer, I_ServiceProvider {

    /**
     * Package-visible so tests can count the listeners registered.
     */
    final List<IPanoramaServiceListener> listeners = new CopyOnWriteArrayList<IPanoramaServiceListener>();

    /** A user looks at the panorama at a position. */
    void access(IUser user, Coordinate position, String crs) {
        for (IPanoramaServiceListener listener : listeners) {
            listener.panoramaAccess(user, position, crs);
        }
    }

    public void load(I_ServiceContainer container, ServiceDeclaration declaration) { }
    public void unload() { }
    public Object process(Object request) { return null; }

    public void addPanoramaServiceListener(IPanoramaServiceListener listener) { listeners.add(listener); }
    public void removePanoramaServiceListener(IPanoramaServiceListener listener) { listeners.remove(listener); }
    public I_PublisherService getPublisherService() { return null; }
    public boolean hasProjectAccess(String projectName, Login login) { return false; }
}
