/*
 * Opens a georeferenced multiresolution image file as a read-only dataset. openResource records
 * the name. The first readResource checks that a local file exists, wraps a SingleImageDatabase in
 * a GeoImageDataSet, sets its CRS from the resource name, and caches it under the lock.
 * closeResource and resetResource close the cached dataset and drop it. Writing is refused.
 */
package com.torvibex.orbitx.driver.geoimage;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbit.tool.image.database.SingleImageDatabase;
import com.torvibex.tool.Versions;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * Resource driver of georeferenced raster images (OMI files, placed by their ".oiw" world file):
 * reads them through {@link GeoImageDataSet}, a read-only dataset of the image.
 */
public final class GeoImageDriver implements ResourceDriver {

    private DataSet context;
    private final Object lock = new Object();
    private String resourceName;
    /* Dataset read, null until the first read and after a close or reset. */
    private GeoImageDataSet dataSet;

    @Override
    public DataSet getContext() {
        return context;
    }

    @Override
    public void setContext(DataSet context) {
        this.context = context;
    }

    @Override
    public ResourceDriverInfo getDriverInfo() throws Exception {
        // Read quality is 1.0 and write quality is 0.0, with no capability properties, matching
        // canWriteResource returning false.
        ResourceFormat format = new ResourceFormat("OMI", "Orbit Multiresolution Image", "1", "*.omi", 1.0f, 0.0f, false, false, null);
        return new ResourceDriverInfo(GeoImageDriver.class.getName(), "GeoImage Driver", "Orbit", Versions.CURRENT_VERSION,
                new ResourceFormat[] {format});
    }

    @Override
    public void openResource(ResourcePool pool, String name, Properties properties) throws Exception {
        // Only a plain file name is accepted; a pool is refused before any name is stored.
        if (pool != null)
            throw new RuntimeException("GeoImageDriver : Cannot open resource '" + name + "' from a resource pool");
        this.resourceName = name;
    }

    @Override
    public void closeResource() throws Exception {
        synchronized (lock) {
            if (dataSet != null) {
                try {
                    // An error while closing is printed rather than rethrown, so the cached
                    // dataset is still cleared.
                    dataSet.close();
                } catch (Exception e) {
                    Message.printError("GeoImageDriver", e, "Error while closing dataset");
                }
            }
            dataSet = null;
        }
    }

    @Override
    public void resetResource() throws Exception {
        // Closing the dataset also closes its opened images, and the next read builds a fresh
        // dataset.
        closeResource();
    }

    @Override
    public boolean hasDynamicReading() {
        // The image pixels are opened only when the dataset's objects are first asked for, not by
        // readResource.
        return true;
    }

    @Override
    public boolean canReadResource() throws Exception {
        return true;
    }

    /** The image is placed once, by its world file, and its pixels are read when first drawn. */
    @Override
    public DataSet readResource(boolean background) throws Exception {
        synchronized (lock) {
            if (dataSet == null) {
                // Existence is checked only for local files. Other names go straight to the image
                // database.
                if (FileSystem.isLocalFile(resourceName) && !FileSystem.fileExists(resourceName))
                    throw new java.io.FileNotFoundException(resourceName);
                GeoImageDataSet read = new GeoImageDataSet(resourceName, new SingleImageDatabase(resourceName));
                DataSetDescription description = read.getDataSetDescription();
                // getDataSetDescription returns the dataset's own description field, so setting
                // the CRS here changes the dataset itself.
                description.setCRS(DataSetCRS.getResourceCRS(resourceName));
                // The cache is filled only after the CRS is set, so a failure leaves it null and
                // the next read tries again.
                dataSet = read;
            }
            return dataSet;
        }
    }

    @Override
    public boolean canWriteResource() throws Exception {
        return false;
    }

    @Override
    public void writeResource(DataSet source, boolean checkOnly, StatusList statuses) throws Exception {
        // Every write fails, check-only calls included.
        throw new RuntimeException("GeoImageDriver : Cannot write resource '" + resourceName + "'");
    }
}
