package com.torvibex.orbitx.driver.memory;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.Versions;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * Resource driver of in-memory datasets, named "*.memory": such a dataset starts empty, holds the
 * models set into it for as long as it is open, and is never written to a file.
 */
public final class MemoryDriver implements ResourceDriver {

    private DataSet context;
    private final Object lock = new Object();
    private String resourceName;
    /* The models held, null until the first read and after a close or reset. */
    private DataSet dataSet;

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
        Properties properties = FormatProperties.createDefaultProperties();
        for (String name : new String[] {"ALLOWS_MULTIPLE_MODELS", "ALLOWS_NO_MODELS", "ALLOWS_EMPTY_MODELS", "PRESERVES_MODEL_IDENTIFIERS",
                "PRESERVES_MODEL_NAMES", "STORES_POINT_SPATIAL_OBJECTS", "STORES_PATH_SPATIAL_OBJECTS", "DISTINCT_LINE_OR_AREA_GEOMETRY",
                "STORES_Z_COORDINATE", "STORES_M_COORDINATE", "ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", "PRESERVES_ATTRIBUTE_TABLE_IDENTIFIERS",
                "PRESERVES_ATTRIBUTE_TABLE_NAMES", "PRESERVES_ATTRIBUTE_TYPES", "PRESERVES_OBJECT_IDENTIFIERS",
                "ALLOWS_MULTIPLE_ATTRIBUTE_ROWS", "ALLOWS_NO_ATTRIBUTE_ROWS"})
            FormatProperties.setBoolean(properties, name, true);
        ResourceFormat format = new ResourceFormat("MEMORY", "In-memory dataset", "1", "*.memory", 1.0f, 1.0f, true, false, properties);
        return new ResourceDriverInfo(MemoryDriver.class.getName(), "Memory Driver", "Orbit", Versions.CURRENT_VERSION,
                new ResourceFormat[] {format});
    }

    @Override
    public void openResource(ResourcePool pool, String name, Properties properties) throws Exception {
        this.resourceName = name;
    }

    @Override
    public void closeResource() throws Exception {
        synchronized (lock) {
            dataSet = null;
        }
    }

    /** A reset keeps the models: there is no file to read them again from. */
    @Override
    public void resetResource() throws Exception {
    }

    /** The changes go straight to the models held. */
    @Override
    public boolean hasDynamicReading() {
        return true;
    }

    @Override
    public boolean canReadResource() throws Exception {
        return true;
    }

    /** The dataset starts without models. */
    @Override
    public DataSet readResource(boolean background) throws Exception {
        synchronized (lock) {
            if (dataSet == null)
                dataSet = new MemoryDataSet(new DataSetDescription(resourceName), DataSetPermissions.FULL_EDITING, new Model[0], null,
                        resourceName, null, null);
            return dataSet;
        }
    }

    @Override
    public boolean canWriteResource() throws Exception {
        return true;
    }

    /** The models written are kept in memory until the resource is closed. */
    @Override
    public void writeResource(DataSet source, boolean checkOnly, StatusList statuses) throws Exception {
        if (checkOnly)
            return;
        Model[] models = ModelMerger.createModels(source);
        synchronized (lock) {
            dataSet = new MemoryDataSet(new DataSetDescription(resourceName), DataSetPermissions.FULL_EDITING, models, null, resourceName,
                    null, null);
        }
    }
}
