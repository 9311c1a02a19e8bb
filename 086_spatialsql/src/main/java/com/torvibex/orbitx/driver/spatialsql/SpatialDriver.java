package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * Resource driver of spatial database files (".odb"): the file names a database connection and
 * the spatial tables read through it (see {@link SpatialDatabase}). The tables are read on each
 * request, and changes of objects are written to them.
 */
public final class SpatialDriver implements ResourceDriver {

    private DataSet context;
    private final Object lock = new Object();
    private String resourceName;
    /* Dataset of the open database, null until the first read and after a close or reset. */
    private SpatialDataSet dataSet;

    @Override
    public DataSet getContext() {
        return context;
    }

    @Override
    public void setContext(DataSet context) {
        this.context = context;
    }

    /** One format, "*.odb", read with the quality of setting "driver.spatialsql.read.quality" (1 by default); files are not made by saving. */
    @Override
    public ResourceDriverInfo getDriverInfo() throws Exception {
        Properties properties = FormatProperties.createDefaultProperties();
        for (String name : new String[] {"ALLOWS_MULTIPLE_MODELS", "ALLOWS_EMPTY_MODELS", "PRESERVES_MODEL_IDENTIFIERS", "PRESERVES_MODEL_NAMES",
                "STORES_POINT_SPATIAL_OBJECTS", "STORES_PATH_SPATIAL_OBJECTS", "DISTINCT_LINE_OR_AREA_GEOMETRY", "STORES_Z_COORDINATE",
                "PRESERVES_ATTRIBUTE_TYPES", "PRESERVES_OBJECT_IDENTIFIERS"})
            FormatProperties.setBoolean(properties, name, true);
        float readQuality = Numbers.getFloat(Settings.get("driver.spatialsql.read.quality"), 1.0f);
        ResourceFormat format = new ResourceFormat("ODB", "Spatial database tables", "1.0", "*.odb", readQuality, 0.0f, true, true, properties);
        return new ResourceDriverInfo(SpatialDriver.class.getName(), "Spatial SQL Driver", "Orbit", Versions.CURRENT_VERSION,
                new ResourceFormat[] {format});
    }

    @Override
    public void openResource(ResourcePool pool, String name, Properties properties) throws Exception {
        if (pool != null)
            throw new RuntimeException("SpatialDriver : Cannot open resource '" + name + "' from a resource pool");
        this.resourceName = name;
    }

    @Override
    public void closeResource() throws Exception {
        synchronized (lock) {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception e) {
                    Message.printError("SpatialDriver", e, "Error while closing spatial database");
                }
            }
            dataSet = null;
        }
    }

    @Override
    public void resetResource() throws Exception {
        closeResource();
    }

    @Override
    public boolean hasDynamicReading() {
        return true;
    }

    @Override
    public boolean canReadResource() throws Exception {
        return true;
    }

    /** Opens the database of the file once, with the resource descriptor of the context dataset, and keeps it until the resource is closed. */
    @Override
    public DataSet readResource(boolean background) throws Exception {
        synchronized (lock) {
            if (dataSet == null) {
                ResourceDescriptor descriptor = (context == null) ? null : context.getResourceDescriptor();
                dataSet = new SpatialDataSet(resourceName, SpatialDatabase.readDatabaseConfiguration(resourceName, descriptor));
            }
            return dataSet;
        }
    }

    @Override
    public boolean canWriteResource() throws Exception {
        return true;
    }

    /** Replaces the rows of the tables by the objects of the dataset's models, or only checks that each model has a table. */
    @Override
    public void writeResource(DataSet dataSet, boolean checkOnly, StatusList statuses) throws Exception {
        SpatialDataSet target = (SpatialDataSet) readResource(false);
        if (checkOnly)
            target.checkContent(ModelMerger.createModels(dataSet), statuses);
        else
            target.setContent(dataSet, false, statuses);
    }
}
