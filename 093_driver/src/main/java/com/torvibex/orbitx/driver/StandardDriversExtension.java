/*
 * Adds five resource drivers to the resource driver manager by class name and removes them again:
 * register adds the OVF, CSV, OVT, memory and OMI image drivers, and unregister removes the same
 * five names.
 */
package com.torvibex.orbitx.driver;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.geoimage.GeoImageDriver;
import com.torvibex.orbitx.driver.memory.MemoryDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovt.OVTDriver;
import com.torvibex.tool.extension.Extension;

/**
 * The Extension interface to the standard resource drivers (OVF vector files, OVT vector tiles, CSV tables, in-memory datasets and OMI raster images).
 */
public final class StandardDriversExtension implements Extension {

    public final String getDescription() {
        return "Standard drivers (OVF, OVT, CSV, memory, OMI) extension to the orbit resource driver API";
    }

    /**
     * Drivers are handed over as class names, not instances. If one addDriver call throws, the
     * exception stops the method, so the drivers after it are not added.
     */
    public final void register() throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
        ResourceDriverManager.addDriver(OVTDriver.class.getName());
        ResourceDriverManager.addDriver(MemoryDriver.class.getName());
        ResourceDriverManager.addDriver(GeoImageDriver.class.getName());
    }

    /**
     * Removes the same class names that register adds, in the same order. A removal that throws
     * leaves the later drivers registered.
     */
    public final void unregister() throws Exception {
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        ResourceDriverManager.removeDriver(CSVDriver.class.getName());
        ResourceDriverManager.removeDriver(OVTDriver.class.getName());
        ResourceDriverManager.removeDriver(MemoryDriver.class.getName());
        ResourceDriverManager.removeDriver(GeoImageDriver.class.getName());
    }
}
