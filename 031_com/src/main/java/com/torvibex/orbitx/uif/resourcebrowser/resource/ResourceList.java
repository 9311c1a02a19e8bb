package com.torvibex.orbitx.uif.resourcebrowser.resource;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * An ordered list of resources without duplicates (see {@link Resource#equals(Object)}). Its
 * listeners are told of every change.
 */
public final class ResourceList {

    /**
     * Told when a resource list changes.
     */
    public interface Listener {

        /**
         * The list has changed (resources added, removed or refreshed).
         *
         * @param list the list
         */
        void resourceListChanged(ResourceList list);
    }

    private final ArrayList<Resource> resources = new ArrayList<Resource>();
    private final ArrayList<Listener> listeners = new ArrayList<Listener>();

    /**
     * @param listener told of the changes (added once)
     */
    public void addListener(Listener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Adds a resource at the end (a resource already in the list is not added again).
     *
     * @param resource the resource
     */
    public void add(Resource resource) {
        synchronized (resources) {
            if (resource == null || resources.contains(resource)) {
                return;
            }
            resources.add(resource);
        }
        fireChanged();
    }

    /**
     * @param resource the resource to remove
     */
    public void remove(Resource resource) {
        boolean removed;
        synchronized (resources) {
            removed = resources.remove(resource);
        }
        if (removed) {
            fireChanged();
        }
    }

    /**
     * @param resource a resource
     * @return true if a resource of the same data set is in the list
     */
    public boolean contains(Resource resource) {
        synchronized (resources) {
            return resources.contains(resource);
        }
    }

    /**
     * @return the number of resources
     */
    public int count() {
        synchronized (resources) {
            return resources.size();
        }
    }

    /**
     * @param index the index
     * @return the resource at the index
     */
    public Resource get(int index) {
        synchronized (resources) {
            return resources.get(index);
        }
    }

    /* A copy of the resources. */
    Resource[] toArray() {
        synchronized (resources) {
            return resources.toArray(new Resource[0]);
        }
    }

    /**
     * Reads the file properties (size, date, format) of the resources again and tells the
     * listeners.
     */
    public void refresh() {
        Resource[] array = toArray();
        for (int i = 0; i < array.length; i++) {
            try {
                Resource.updateFilesystemProperties(array[i]);
            } catch (RuntimeException e) {
                Message.printError("ResourceList", e, "Error while reading the properties of " + array[i]);
            }
        }
        fireChanged();
    }

    /* Tells the listeners that the list changed. */
    void fireChanged() {
        Listener[] array;
        synchronized (listeners) {
            array = listeners.toArray(new Listener[0]);
        }
        for (int i = 0; i < array.length; i++) {
            array[i].resourceListChanged(this);
        }
    }
}
