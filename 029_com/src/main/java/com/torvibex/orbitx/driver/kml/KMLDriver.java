/*
 * Adapts KML and KMZ files to the ResourceDriver API. openResource only records the path, and
 * readResource builds a MemoryDataSet from the file on first call through createDataSet, then
 * caches it under lock until closeResource or resetResource drops it. writeResource first drops
 * that cache, then merges the given dataset's contents into models and hands them to KMLWrite.
 * getDriverInfo advertises two formats, KMZ and KML, that share one set of capability flags.
 */
package com.torvibex.orbitx.driver.kml;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbitx.kml.KMLFile;
import com.torvibex.orbitx.kml.KMLStorage;
import com.torvibex.tool.Versions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Driver for writting/reading KML/KMZ models.
 */
public final class KMLDriver implements ResourceDriver {

    /**
     * CRS code set on the description of every dataset built by createDataSet, so read data
     * carries this code whatever the file itself declares.
     */
    public final static String RESOURCE_CRS = "4326";

    /**
     * Path given to openResource, used both as the read source and as the write target.
     */
    private String resource;
    private Properties properties;
    private DataSet dataSet;
    /**
     * Held only for getContext and setContext; nothing else in this class reads it.
     */
    private DataSet context;
    /**
     * Guards dataSet so that concurrent readResource and closeResource calls cannot create or
     * close the cached dataset twice.
     */
    private Object lock = new Object();

    /**
     * Loads and converts the file without touching any driver instance, so it can be called
     * directly. Models with no objects are dropped before the legend is built, e.g. three models
     * with object counts 4, 0 and 2 yield a dataset of two models, and if every model is empty the
     * dataset holds none. The result is created with NO_EDITING permissions.
     */
    public static DataSet createDataSet(String resource)throws Exception{
        KMLFile kmlFile = KMLStorage.load(resource);
        if (kmlFile == null)
            throw new RuntimeException(
                    "Failed to read the KML document '" + resource + "'.");

        Model[] models = KMLRead.readModels(kmlFile);
        Message.print("KMLDriver", "Read KML '" + resource + "'");

        //Remove empty models.
        ArrayList<Model> nml = new ArrayList<Model>(models.length);
        for(Model m : models)
            if(m.getObjectCount()!=0)
                nml.add(m);

        //Create legend
        DataSetDescription desc = new DataSetDescription(resource);
        desc.setCRS(RESOURCE_CRS);
        Legend legend  = LegendFactory.createDefaultModelsLegend(desc, nml.toArray(new Model[0]));

        return new MemoryDataSet(desc, DataSetPermissions.NO_EDITING,
                nml.toArray(new Model[0]), legend, resource, null, null);
    }

    public final DataSet getContext() {
        return this.context;
    }

    public final void setContext(DataSet context) {
        this.context = context;
    }

    public final ResourceDriverInfo getDriverInfo() throws Exception {
        // compatibility
        Properties fmtProperties = FormatProperties
            .createDefaultProperties();
        FormatProperties.setBoolean(fmtProperties, "ALLOWS_MULTIPLE_MODELS",
            true);
        FormatProperties.setBoolean(fmtProperties, "ALLOWS_EMPTY_MODELS", true);
        FormatProperties.setBoolean(fmtProperties, "STORES_POINT_SPATIAL_OBJECTS",
            true);
        FormatProperties.setBoolean(fmtProperties, "STORES_PATH_SPATIAL_OBJECTS",
            true);
        FormatProperties.setBoolean(fmtProperties,
            "DISTINCT_LINE_OR_AREA_GEOMETRY", true);
        FormatProperties.setBoolean(fmtProperties, "STORES_Z_COORDINATE",
            true);
        FormatProperties.setBoolean(fmtProperties, "ALLOWS_NO_ATTRIBUTE_ROWS",
            true);
        FormatProperties.setBoolean(fmtProperties,
            "ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", true);
        // formats
        ResourceFormat kmzFormat = new ResourceFormat("KMZ",
            "Keyhole Markup Language Zipped", "2.2", "*.kmz", 1f, 1f, true,
            false, fmtProperties);
        ResourceFormat kmlFormat = new ResourceFormat("KML",
            "Keyhole Markup Language", "2.2", "*.kml", 1f, 1f, true, false,
            fmtProperties);
        // driver info
        return new ResourceDriverInfo(KMLDriver.class.getName(),
            "Keyhole Markup Language", "Orbit", Versions.CURRENT_VERSION,
            new ResourceFormat[] { kmzFormat, kmlFormat });
    }

    public final void openResource(ResourcePool pool, String resource, Properties properties)
            throws Exception {
        // Only direct file access is supported; a non-null pool fails before any field is
        // assigned, so a previously opened path stays in place.
        if(pool != null)
            throw new RuntimeException("KMLDriver : Cannot open resource '"+resource+"' from a resource pool");
        this.resource = resource;
        this.properties = properties;
    }

    public final void closeResource() throws Exception {
        synchronized(lock){
            // A failure in close is logged, not rethrown, so the reference is still cleared below
            // and the next readResource reloads the file.
            if(this.dataSet != null)
                try{
                    this.dataSet.close();
                } catch(Exception e){
                    Message.printError("KMLDriver", e, "Error while closing dataset");
                }
            dataSet = null;
        }
    }

    public final void resetResource() throws Exception {
        this.closeResource();
    }

    public final boolean hasDynamicReading() {
        return false;
    }

    public final boolean canReadResource() throws Exception {
        return true;
    }

    public final DataSet readResource(boolean dynamic) throws Exception {
        synchronized(lock){
            // The dynamic flag is ignored; the same cached instance is returned on repeated calls
            // until closeResource clears it.
            if(dataSet==null) //create the dataset
                dataSet = createDataSet(this.resource);
            return dataSet;
        }
    }

    public final boolean canWriteResource() throws Exception {
        return true;
    }

    public final void writeResource(DataSet dataSet, boolean dynamic, StatusList status)
            throws Exception {
        // Dynamic writes return without writing anything. Otherwise the cached read dataset is
        // closed first, so a later readResource reloads the file just written instead of returning
        // the old contents.
        if(dynamic) return;
        // be sure to release the resource
        resetResource();
        //write the resource 
        Message.print("KMLDriver", "Writing KML to file '" + this.resource + "'");   
        Model[] models = ModelMerger.createModels(dataSet);        
        // The legend and CRS come from the dataset being written, not from RESOURCE_CRS.
        KMLWrite.writeModels(dataSet, resource, dataSet.getLegend(), models, dataSet.getDataSetDescription().getCRS());
    }

}
