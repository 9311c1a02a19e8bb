/*
 * Serves one OVF file, named at open, as a resource. The first read loads the whole file into a
 * dataset that cannot be edited, and that dataset is cached under a lock until a close or reset
 * drops it. A write merges the given dataset's models, drops the cache, then rewrites the file as
 * version 4. openResource must run first, since reads and writes use the name it stores.
 */
package com.torvibex.orbitx.driver.ovf;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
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
 * Resource driver of OVF files: reads them whole into memory and writes datasets as version 4,
 * keeping every object and attribute set.
 */
public final class OVFDriver implements ResourceDriver {

    /**
     * Only stored and returned here; nothing else in this class reads it.
     */
    private DataSet context;
    /**
     * Guards dataSet, so that concurrent reads build it only once and a close cannot clear it
     * while a read is creating it.
     */
    private final Object lock = new Object();
    private String resourceName;
    /* Dataset read, null until the first read and after a close or reset. */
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
        // OVF stores the models as they are.
        for (String name : new String[] {"ALLOWS_MULTIPLE_MODELS", "ALLOWS_NO_MODELS", "ALLOWS_EMPTY_MODELS", "PRESERVES_MODEL_IDENTIFIERS",
                "PRESERVES_MODEL_NAMES", "STORES_POINT_SPATIAL_OBJECTS", "STORES_PATH_SPATIAL_OBJECTS", "DISTINCT_LINE_OR_AREA_GEOMETRY",
                "STORES_Z_COORDINATE", "STORES_M_COORDINATE", "ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", "PRESERVES_ATTRIBUTE_TABLE_IDENTIFIERS",
                "PRESERVES_ATTRIBUTE_TABLE_NAMES", "PRESERVES_ATTRIBUTE_TYPES", "PRESERVES_OBJECT_IDENTIFIERS",
                "ALLOWS_MULTIPLE_ATTRIBUTE_ROWS", "ALLOWS_NO_ATTRIBUTE_ROWS"})
            FormatProperties.setBoolean(properties, name, true);
        // Both qualities come from settings, with 1.0 as the fallback given to Numbers.getFloat,
        // and are shared by the two formats below.
        float readQuality = Numbers.getFloat(Settings.get("driver.ovf.read.quality"), 1.0f);
        float writeQuality = Numbers.getFloat(Settings.get("driver.ovf.write.quality"), 1.0f);
        ResourceFormat format = new ResourceFormat("OVF", "Orbit Vector Format", "4", "*.ovf", readQuality, writeQuality, true, false,
                properties);
        /* Photo sets (projects of photos) are OVF files named *.spr. */
        ResourceFormat photoSet = new ResourceFormat("SPR", "Photo set", "4", "*.spr", readQuality, writeQuality, true, false,
                properties);
        return new ResourceDriverInfo(OVFDriver.class.getName(), "OVF Driver", "Orbit", Versions.CURRENT_VERSION,
                new ResourceFormat[] {format, photoSet});
    }

    @Override
    public void openResource(ResourcePool pool, String name, Properties properties) throws Exception {
        // Only a plain file name is supported; the name is just stored here, so a missing file
        // shows up at the first read.
        if (pool != null)
            throw new RuntimeException("OVFDriver : Cannot open resource '" + name + "' from a resource pool");
        this.resourceName = name;
    }

    @Override
    public void closeResource() throws Exception {
        synchronized (lock) {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception e) {
                    // The error is printed rather than thrown, so dataSet is still cleared below
                    // even when closing fails.
                    Message.printError("OVFDriver", e, "Error while closing dataset");
                }
            }
            dataSet = null;
        }
    }

    @Override
    public void resetResource() throws Exception {
        // A reset does nothing more than a close: the next read loads the file again.
        closeResource();
    }

    @Override
    public boolean hasDynamicReading() {
        return false;
    }

    @Override
    public boolean canReadResource() throws Exception {
        return true;
    }

    /** The file is read once, into a dataset that cannot be edited, kept until the resource is closed. */
    @Override
    public DataSet readResource(boolean background) throws Exception {
        synchronized (lock) {
            if (dataSet == null) {
                Model[] models = OVFFile.readFile(resourceName);
                // OVFFile.readFile returns null only when the file does not exist, which is
                // reported here as not found.
                if (models == null)
                    throw new java.io.FileNotFoundException(resourceName);
                DataSetDescription description = new DataSetDescription(resourceName);
                // The CRS is looked up from the resource name, not read from the file.
                description.setCRS(DataSetCRS.getResourceCRS(resourceName));
                dataSet = new MemoryDataSet(description, DataSetPermissions.NO_EDITING, models, null, resourceName, null, null);
            }
            return dataSet;
        }
    }

    @Override
    public boolean canWriteResource() throws Exception {
        return true;
    }

    /** Any dataset can be written, so checking finds no problem. */
    @Override
    public void writeResource(DataSet dataSet, boolean checkOnly, StatusList statuses) throws Exception {
        if (checkOnly)
            return;
        // The models are merged before resetResource, because the dataset to write may be the one
        // this driver read, which the reset closes.
        Model[] models = ModelMerger.createModels(dataSet);
        // Dropping the cache makes the next read load the file as written rather than the old
        // contents.
        resetResource();
        Message.print("OVFDriver", "Writing OVF '" + resourceName + "'");
        // Writes version 4 with paths kept as they are (polysDegree false), objects without
        // spatial object kept, and undeclared attribute sets kept.
        OVFFile.writeFile(resourceName, 4, false, true, true, models);
    }
}
