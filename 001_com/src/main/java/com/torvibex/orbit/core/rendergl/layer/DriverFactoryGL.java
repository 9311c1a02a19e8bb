package com.torvibex.orbit.core.rendergl.layer;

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
}
