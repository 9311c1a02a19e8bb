package com.torvibex.detection.util.point_cloud;

import java.util.ArrayList;

/**
 * Registry of the converters of point clouds to objects. A request goes to every registered
 * converter with the first registered one as handler, so that one converter acts on it.
 */
public final class ConvertPointCloudToObject {

    /** Registered converters, in registration order */
    private static final ArrayList<IConvertPointCloudToObjects> listeners = new ArrayList<IConvertPointCloudToObjects>();

    private ConvertPointCloudToObject() {
    }

    /**
     * Register a converter; a converter already registered is not added twice.
     *
     * @param listener converter
     */
    public static void addListener(IConvertPointCloudToObjects listener) {
        if (listener == null)
            return;
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Checks if a converter is registered.
     *
     * @return has converter?
     */
    public static boolean hasListeners() {
        synchronized (listeners) {
            return !listeners.isEmpty();
        }
    }

    /**
     * Copy of the converters.
     */
    private static ArrayList<IConvertPointCloudToObjects> copy() {
        synchronized (listeners) {
            return new ArrayList<IConvertPointCloudToObjects>(listeners);
        }
    }

    /**
     * Ask to convert a point cloud selection to objects.
     *
     * @param sourceFile point cloud file
     * @param targetFile selection file
     */
    public static void setPointCloudSelectionFile(String sourceFile, String targetFile) {
        ArrayList<IConvertPointCloudToObjects> all = copy();
        if (all.isEmpty())
            return;
        IConvertPointCloudToObjects handler = all.get(0);
        for (IConvertPointCloudToObjects listener : all)
            listener.setPointCloudSelectionFile(handler, sourceFile, targetFile);
    }

    /**
     * Ask to convert the point clouds of a directory to objects.
     *
     * @param srcDirectory   name of the source (dataset)
     * @param targetFileName directory of the point clouds
     */
    public static void setPointCloudDirectory(String srcDirectory, String targetFileName) {
        ArrayList<IConvertPointCloudToObjects> all = copy();
        if (all.isEmpty())
            return;
        IConvertPointCloudToObjects handler = all.get(0);
        for (IConvertPointCloudToObjects listener : all)
            listener.setPointCloudDirectory(handler, srcDirectory, targetFileName);
    }
}
