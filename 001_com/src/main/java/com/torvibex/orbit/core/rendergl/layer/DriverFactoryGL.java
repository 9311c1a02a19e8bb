package com.torvibex.orbit.core.rendergl.layer;

import com.torvibex.orbit.system.viewer.IMapViewer;

import java.util.ArrayList;

/**
 * The registered GL drivers.
 */
public final class DriverFactoryGL {

    /** The drivers, in order of registration. */
    private static final ArrayList<DriverGL> DRIVERS = new ArrayList<DriverGL>();

    private DriverFactoryGL() {
    }

    /**
     * Register a driver (once).
     */
    public static void addDriver(DriverGL driver) {
        synchronized (DRIVERS) {
            if (!DRIVERS.contains(driver))
                DRIVERS.add(driver);
        }
    }

    /**
     * Unregister a driver.
     */
    public static void removeDriver(DriverGL driver) {
        synchronized (DRIVERS) {
            DRIVERS.remove(driver);
        }
    }

    /**
     * Check if a registered driver opens a file.
     */
    public static boolean acceptsFile(String fileName) {
        DriverGL[] drivers;
        synchronized (DRIVERS) {
            drivers = DRIVERS.toArray(new DriverGL[0]);
        }
        for (DriverGL driver : drivers)
            if (driver.acceptsFile(fileName))
                return true;
        return false;
    }

    /**
     * Create the view of a data set in a viewer with the first registered driver that opens its
     * file, or null when no driver opens it.
     */
    public static DataSetViewGL createView(DataSetGL dataSet, IMapViewer viewer) throws Exception {
        DriverGL[] drivers;
        synchronized (DRIVERS) {
            drivers = DRIVERS.toArray(new DriverGL[0]);
        }
        for (DriverGL driver : drivers) {
            if (driver.acceptsFile(dataSet.getFileName())) {
                DataSetViewGL view = driver.createView(dataSet, viewer);
                if (view != null)
                    return view;
            }
        }
        return null;
    }
}
