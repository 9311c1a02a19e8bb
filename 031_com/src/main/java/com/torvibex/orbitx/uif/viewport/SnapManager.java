package com.torvibex.orbitx.uif.viewport;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Snaps coordinates of the view to nearby coordinates: those offered by the registered
 * providers and the vertices of the objects shown in the viewport. The snap distance is the
 * maximum number of pixels of the {@link SnapPreferences}.
 */
public final class SnapManager {

    /**
     * Listener for snap results.
     */
    public interface Listener {
        /**
         * Called after each snap search.
         * @param manager - the snap manager
         * @param source - the coordinate to snap
         * @param target - the snapped coordinate, or null if nothing was near
         */
        public void foundSnapCoordinate(SnapManager manager, Coordinate source, Coordinate target);
    }

    /**
     * A source of coordinates to snap to, such as a list of points or construction lines.
     */
    public interface Provider {
        /**
         * Find the coordinate to snap to.
         * @param manager - the snap manager
         * @param coordinate - the coordinate to snap, in the CRS of the view
         * @param maximumDistance - the snap distance in system units
         * @return the nearest coordinate within the distance, or null
         */
        public Coordinate findSnapCoordinate(SnapManager manager, Coordinate coordinate, double maximumDistance);
    }

    /** The function manager of the viewport */
    private ViewportFunctionManager manager;
    /** The snap preferences */
    private SnapPreferences preferences;
    /** The registered providers */
    private ArrayList<Provider> providers;
    /** The registered listeners */
    private ArrayList<Listener> listeners;

    /**
     * Create the snap manager of a function manager.
     * @param manager - the function manager
     */
    public SnapManager(ViewportFunctionManager manager) {
        this.manager = manager;
        this.preferences = new SnapPreferences(manager.getPreferenceManager());
        this.providers = new ArrayList<Provider>();
        this.listeners = new ArrayList<Listener>();
    }

    /** Get the function manager of the viewport. */
    public ViewportFunctionManager getManager() {
        return manager;
    }

    /** Get the snap preferences. */
    public SnapPreferences getPreferences() {
        return preferences;
    }

    /** Add a provider of snap coordinates. */
    public void addProvider(Provider provider) {
        synchronized (providers) {
            if (provider != null && !providers.contains(provider)) {
                providers.add(provider);
            }
        }
    }

    /** Remove a provider of snap coordinates. */
    public void removeProvider(Provider provider) {
        synchronized (providers) {
            providers.remove(provider);
        }
    }

    /** Add a snap listener. */
    public void addListener(Listener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /** Remove a snap listener. */
    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Get the snap distance in system units: the maximum number of pixels of the preferences
     * at the current scale of the view.
     */
    public double getMaximumDistance() {
        return manager.getTransformManager().toSystemSize(preferences.getMaximumPixels());
    }

    /**
     * Snap a coordinate of the view. When snapping is off or nothing is near, the coordinate
     * itself is returned. The listeners are told the result of every search.
     * @param coordinate - the coordinate in the CRS of the view
     * @param excluded - an object whose vertices are not snapped to (may be null)
     * @return the snapped coordinate, or the coordinate itself
     */
    public Coordinate findSnap(Coordinate coordinate, ObjectWrapper excluded) {
        if (coordinate == null || !preferences.isEnabled()) {
            return coordinate;
        }
        Coordinate target = null;
        try {
            double maximumDistance = getMaximumDistance();
            double bestDistance = Double.MAX_VALUE;
            // Coordinates offered by the providers
            Provider[] array;
            synchronized (providers) {
                array = providers.toArray(new Provider[0]);
            }
            for (Provider provider : array) {
                Coordinate candidate = provider.findSnapCoordinate(this, coordinate, maximumDistance);
                double distance = distance(coordinate, candidate);
                if (distance <= maximumDistance && distance < bestDistance) {
                    bestDistance = distance;
                    target = candidate;
                }
            }
            // Vertices of the objects in the viewport
            for (SpatialInformationObject object : findViewObjects(coordinate, maximumDistance, excluded)) {
                Coordinate[] vertices = object.getSpatialObject().listCoordinates();
                for (Coordinate candidate : vertices) {
                    double distance = distance(coordinate, candidate);
                    if (distance <= maximumDistance && distance < bestDistance) {
                        bestDistance = distance;
                        target = candidate;
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("SnapManager", e, "Error while snapping " + coordinate);
        }
        fireFound(coordinate, target);
        return (target == null) ? coordinate : target.copy();
    }

    /** Get the 2D distance of two coordinates (infinite when the candidate is null). */
    private static double distance(Coordinate coordinate, Coordinate candidate) {
        if (candidate == null) {
            return Double.MAX_VALUE;
        }
        return Point2D.distance(coordinate.getX(), coordinate.getY(), candidate.getX(), candidate.getY());
    }

    /**
     * Find the objects of the viewport near a coordinate, in the CRS of the view.
     */
    private ArrayList<SpatialInformationObject> findViewObjects(Coordinate coordinate, double maximumDistance,
            ObjectWrapper excluded) throws Exception {
        ArrayList<SpatialInformationObject> result = new ArrayList<SpatialInformationObject>();
        I_Viewport viewport = manager.getViewport();
        ViewDefinition view = viewport.getViewDefinition();
        if (!view.hasSystemArea()) {
            return result;
        }
        // The search square in render space
        double x = coordinate.getX();
        double y = coordinate.getY();
        SPath area = new SPath(CoordinateModel.CM_2D);
        area.moveTo(new Coord2dDouble(x - maximumDistance, y - maximumDistance));
        area.lineTo(new Coord2dDouble(x + maximumDistance, y - maximumDistance));
        area.lineTo(new Coord2dDouble(x + maximumDistance, y + maximumDistance));
        area.lineTo(new Coord2dDouble(x - maximumDistance, y + maximumDistance));
        area.close();
        area.transformAffine(view.getWorkSet().getSystemToRenderTransform());
        ObjectHolder[] holders = viewport.findObjects(area, null);
        ObjectWrapper[] wrappers = ObjectWrapper.createLenient(viewport.getOrbitClient(), viewport.getLayerList(), holders);
        if (wrappers == null) {
            return result;
        }
        TransformManager transformManager = manager.getTransformManager();
        for (ObjectWrapper wrapper : wrappers) {
            if (wrapper == null || (excluded != null && wrapper.same(excluded))) {
                continue;
            }
            SpatialInformationObject object = transformManager.getViewObject(wrapper);
            if (object != null && object.hasSpatialObject()) {
                result.add(object);
            }
        }
        return result;
    }

    /** Tell the listeners the result of a snap search. */
    private void fireFound(Coordinate source, Coordinate target) {
        Listener[] array;
        synchronized (listeners) {
            array = listeners.toArray(new Listener[0]);
        }
        for (Listener listener : array) {
            try {
                listener.foundSnapCoordinate(this, source, target);
            } catch (Exception e) {
                Message.printError("SnapManager", e, "Error while informing snap listener");
            }
        }
    }
}
