/*
 * Acts as a read-only resource driver that turns an OPC file name into a point cloud dataset.
 * openResource only records the name. readResource then builds the dataset on its first call,
 * copies the file's CRS from a short-lived reader, and returns that same instance until
 * closeResource or resetResource drops it. Writing is refused.
 */
package com.torvibex.app.ext.clash_detection;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.tool.Versions;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * Opens an OPC point cloud by its file name, as a point cloud dataset in the CRS of the file: the
 * way the clash detection opens the point cloud of its project with its own orbit client.
 */
public final class PointCloudFileDriver implements ResourceDriver {

    private DataSet context;
    private String resourceName;
    private PointCloudDataSet dataSet;

    public DataSet getContext() {
        return context;
    }

    public void setContext(DataSet context) {
        this.context = context;
    }

    public ResourceDriverInfo getDriverInfo() throws Exception {
        ResourceFormat format = new ResourceFormat("OPC", "Orbit Point Cloud", "1.0", "*.opc", 1.0f, 0.0f, true, false,
                FormatProperties.createDefaultProperties());
        return new ResourceDriverInfo(PointCloudFileDriver.class.getName(), "OPC test driver", "Orbit", Versions.CURRENT_VERSION,
                new ResourceFormat[] {format});
    }

    public void openResource(ResourcePool pool, String name, Properties properties) {
        // Nothing is opened here. The name is only used later by readResource, so this call must
        // come first.
        resourceName = name;
    }

    public void closeResource() throws Exception {
        if (dataSet != null) {
            dataSet.close();
        }
        // Clearing the field makes the next readResource build a fresh dataset from the file.
        dataSet = null;
    }

    public void resetResource() throws Exception {
        closeResource();
    }

    public boolean hasDynamicReading() {
        return false;
    }

    public boolean canReadResource() {
        return true;
    }

    public DataSet readResource(boolean background) throws Exception {
        // The dataset is built once and cached, so repeated calls return the same instance
        // whatever 'background' is.
        if (dataSet == null) {
            dataSet = new PointCloudDataSet(resourceName);
            // The reader is opened only to copy the file's CRS into the dataset description, and
            // it is closed right after.
            PointCloudReaderMR reader = OPCFile.createReader(resourceName);
            dataSet.getDataSetDescription().setCRS(reader.getFileCRS());
            reader.close();
        }
        return dataSet;
    }

    public boolean canWriteResource() {
        return false;
    }

    public void writeResource(DataSet dataSet, boolean checkOnly, StatusList statuses) {
        // Matches canWriteResource returning false: any write attempt fails with this exception.
        throw new IllegalStateException("PointCloudFileDriver : point clouds are not written");
    }
}
