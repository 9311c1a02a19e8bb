package com.torvibex.orbitx.pointcloud.orbit;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.tool.Versions;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * Resource driver of OPC point clouds opened by their file name: a {@link PointCloudDataSet} in the
 * CRS of the file, read block by block as it is asked for. Point clouds are written by their own
 * tools, not through this driver.
 */
public final class PointCloudDriver implements ResourceDriver {

    private DataSet context;
    private final Object lock = new Object();
    private String resourceName;
    /* Dataset opened, null until the first read and after a close or reset. */
    private PointCloudDataSet dataSet;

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
        ResourceFormat format = new ResourceFormat("OPC", "Orbit Point Cloud", "1.0", "*.opc", 1.0f, 0.0f, true, false,
                FormatProperties.createDefaultProperties());
        return new ResourceDriverInfo(PointCloudDriver.class.getName(), "OPC Driver", "Orbit", Versions.CURRENT_VERSION,
                new ResourceFormat[] {format});
    }

    @Override
    public void openResource(ResourcePool pool, String name, Properties properties) throws Exception {
        this.resourceName = name;
    }

    @Override
    public void closeResource() throws Exception {
        synchronized (lock) {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception e) {
                    Message.printError("PointCloudDriver", e, "Error while closing point cloud");
                }
            }
            dataSet = null;
        }
    }

    @Override
    public void resetResource() throws Exception {
        closeResource();
    }

    /** The points are read by block when asked for, never all at once. */
    @Override
    public boolean hasDynamicReading() {
        return true;
    }

    @Override
    public boolean canReadResource() throws Exception {
        return true;
    }

    @Override
    public DataSet readResource(boolean background) throws Exception {
        synchronized (lock) {
            if (dataSet == null) {
                if (FileSystem.isLocalFile(resourceName) && !FileSystem.fileExists(resourceName))
                    throw new java.io.FileNotFoundException(resourceName);
                PointCloudDataSet opened = new PointCloudDataSet(resourceName);
                PointCloudReaderMR reader = OPCFile.createReader(resourceName);
                try {
                    opened.getDataSetDescription().setCRS(reader.getFileCRS());
                } finally {
                    reader.close();
                }
                dataSet = opened;
            }
            return dataSet;
        }
    }

    @Override
    public boolean canWriteResource() throws Exception {
        return false;
    }

    /** Never called, since the driver writes nothing: point clouds are written by their own tools. */
    @Override
    public void writeResource(DataSet source, boolean checkOnly, StatusList statuses) throws Exception {
        throw new IllegalStateException("PointCloudDriver : Point clouds are not written through the dataset API");
    }
}
