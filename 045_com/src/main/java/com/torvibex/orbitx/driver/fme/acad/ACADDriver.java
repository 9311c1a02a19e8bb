package com.torvibex.orbitx.driver.fme.acad;

import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMEStringArray;
import COM.safe.fmeobjects.IFMEUniversalReader;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbitx.driver.fme.common.FMECommonReader;
import com.torvibex.orbitx.driver.fme.common.FMEDisplayAttributes;
import com.torvibex.orbitx.driver.fme.common.FMEFormat;
import com.torvibex.orbitx.driver.fme.common.FMELibrary;
import com.torvibex.orbitx.driver.fme.common.FMEModelHolder;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The resource driver for the DWG and DXF files.
 */
public final class ACADDriver implements ResourceDriver {

    /**
     * The dataset of this driver.
     */
    private DataSet context;

    /**
     * The name of the resource.
     */
    private String resourceName;

    /**
     * The properties of the resource.
     */
    private Properties resourceProperties;

    /**
     * The lock for the content buffer.
     */
    private Object lock;

    /**
     * The content buffer.
     */
    private DataSet dataSet;

    /**
     * Creates a new AutoCAD driver.
     */
    public ACADDriver() {

        // initialize internal lock
        lock = new Object();
    }

    /**
     * Gets the dataset of this driver.
     *
     * @return dataset of this driver.
     */
    public final DataSet getContext() {
        return context;
    }

    /**
     * Sets the dataset of this driver.
     *
     * @param context dataset of this driver.
     */
    public final void setContext(DataSet context) {
        // The context is stored for the caller; nothing in this class reads it.
        this.context = context;
    }

    /**
     * Gets the information about this driver.
     *
     * @return information about this driver.
     * @throws Exception if an error occurs.
     */
    public final ResourceDriverInfo getDriverInfo() throws Exception {

        // When FME is missing, the driver still reports info but offers no formats.
        ResourceFormat[] formats;

        // check if the FME library is available
        if (FMELibrary.isFMEAvailable()) {

            // create format properties
            Properties formatProperties = FormatProperties.createDefaultProperties();

            // set our format properties
            FormatProperties.setBoolean(formatProperties, "ALLOWS_MULTIPLE_MODELS", true);
            FormatProperties.setBoolean(formatProperties, "ALLOWS_NO_MODELS", true);
            FormatProperties.setBoolean(formatProperties, "ALLOWS_EMPTY_MODELS", true);
            FormatProperties.setBoolean(formatProperties, "PRESERVES_MODEL_IDENTIFIERS", false);
            FormatProperties.setBoolean(formatProperties, "PRESERVES_MODEL_NAMES", true);
            FormatProperties.setBoolean(formatProperties, "STORES_POINT_SPATIAL_OBJECTS", true);
            FormatProperties.setBoolean(formatProperties, "STORES_PATH_SPATIAL_OBJECTS", true);
            FormatProperties.setBoolean(formatProperties, "STORES_IMAGE_SPATIAL_OBJECTS", false);
            FormatProperties.setBoolean(formatProperties, "STORES_STRUCTURE_SPATIAL_OBJECTS", false);
            FormatProperties.setBoolean(formatProperties, "DISTINCT_LINE_OR_AREA_GEOMETRY", false);
            FormatProperties.setBoolean(formatProperties, "STORES_Z_COORDINATE", true);
            FormatProperties.setBoolean(formatProperties, "STORES_M_COORDINATE", false);
            FormatProperties.setBoolean(formatProperties, "ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", false);
            FormatProperties.setBoolean(formatProperties, "PRESERVES_ATTRIBUTE_TABLE_IDENTIFIERS", false);
            FormatProperties.setBoolean(formatProperties, "PRESERVES_ATTRIBUTE_TABLE_NAMES", false);
            FormatProperties.setBoolean(formatProperties, "PRESERVES_ATTRIBUTE_TYPES", false);
            FormatProperties.setBoolean(formatProperties, "PRESERVES_OBJECT_IDENTIFIERS", false);
            FormatProperties.setBoolean(formatProperties, "ALLOWS_MULTIPLE_ATTRIBUTE_ROWS", false);
            FormatProperties.setBoolean(formatProperties, "ALLOWS_NO_ATTRIBUTE_ROWS", true);
            FormatProperties.setBoolean(formatProperties, "STORES_REFERENCES", false);
            FormatProperties.setBoolean(formatProperties, "STORES_LAYOUT_OBJECTS", false);

            // get the read and write quality
            float readQuality = Numbers.getFloat(Settings.get("driver.fme.acad.read.quality"), 0.95f);
            // Writing is never supported here, since canWriteResource returns false and
            // writeResource throws, so the write quality has no effect on this driver.
            float writeQuality = Numbers.getFloat(Settings.get("driver.fme.acad.write.quality"), 0.00f);

            // create the file formats
            ResourceFormat dwg = new ResourceFormat("DWG", "AutoCAD Drawing", "R9 to R14 and R2000",
                    "*.dwg", readQuality, writeQuality, true, false, formatProperties);
            // Both formats share one properties object and the same qualities, so a change here
            // affects DWG and DXF alike.
            ResourceFormat dxf = new ResourceFormat("DXF", "AutoCAD Drawing Exchange Format", "R9 to R14 and R2000",
                    "*.dxf", readQuality, writeQuality, true, false, formatProperties);
            // Formats are listed with DWG first, then DXF.
            formats = new ResourceFormat[] {dwg, dxf};
        } else {

            // the FME library is not available
            formats = new ResourceFormat[0];
        }

        // create return value
        return new ResourceDriverInfo(ACADDriver.class.getName(), "FME AutoCAD Driver", "Example Vendor",
                Versions.CURRENT_VERSION, formats);
    }

    /**
     * Opens a resource; resources inside a resource pool are not supported.
     *
     * @param pool resource pool (must be NULL).
     * @param resourceName name of the resource.
     * @param resourceProperties properties of the resource.
     * @throws Exception if the resource is inside a resource pool.
     */
    public final void openResource(ResourcePool pool, String resourceName, Properties resourceProperties)
            throws Exception {

        // resource pool cannot be opened
        if (pool != null) {
            // The check runs before the members are assigned, so a rejected call leaves the
            // previous resource name and properties in place.
            throw new RuntimeException("ACADDriver : Cannot open resource '" + resourceName +
                    "' from a resource pool");
        }

        // initialize members
        this.resourceName = resourceName;
        // Only the references are stored here. Nothing is read until readResource, and an existing
        // buffer is not cleared, so call closeResource before reading a different resource.
        this.resourceProperties = resourceProperties;
    }

    /**
     * Closes the resource.
     *
     * @throws Exception if the resource cannot be closed.
     */
    public final void closeResource() throws Exception {
        synchronized (lock) {

            // try to close the dataset
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception e) {
                    // Close failures are logged and not rethrown, so closeResource itself does not
                    // fail on them.
                    Message.printError("ACADDriver", e, "Error while closing dataset");
                }
            }
            // The buffer is cleared even when close fails, so the next read always rebuilds it.
            this.dataSet = null;
        }
    }

    /**
     * Resets the resource.
     *
     * @throws Exception if the resource cannot be reset.
     */
    public final void resetResource() throws Exception {
        // A reset is the same as a close, so the next readResource reads the file again.
        closeResource();
    }

    /**
     * Checks if the driver supports dynamic reading.
     *
     * @return TRUE if the driver supports dynamic reading.
     */
    public final boolean hasDynamicReading() {
        // The whole file is read into memory at once, in readResource.
        return false;
    }

    /**
     * Checks if the driver can read the resource.
     *
     * @return TRUE if the driver can read the resource.
     * @throws Exception if this method cannot be accurately determined.
     */
    public final boolean canReadResource() throws Exception {
        // No check of the file content is made; failures only surface when readResource runs.
        return true;
    }

    /**
     * Opens and reads the resource, gets the dataset.
     *
     * @param forceRefresh flag for forcing a refresh of the resource.
     * @return dataset of the resource.
     * @throws Exception if the resource cannot be opened for reading.
     */
    public final DataSet readResource(boolean forceRefresh) throws Exception {
        // One lock guards building and clearing the buffer. A concurrent caller waits and then
        // gets the same dataset. forceRefresh is not consulted; the buffer is rebuilt only after
        // closeResource or resetResource.
        synchronized (lock) {

            // create the content buffer if it has not been created
            if (dataSet == null) {

                // get local resource
                String localResource = resourceName;

                // get resource properties
                Properties resourceProperties = this.resourceProperties;

                // read the ACAD file
                Message.print("ACADDriver", "Creating content buffer of '" + localResource + "'");

                // create FME session
                IFMESession fmeSession = FMECommonReader.createSession();
                IFMEUniversalReader fmeReader = null;
                FMEModelHolder[] fmeModelHolders;
                Legend legend;
                try {

                    // create optional format properties
                    IFMEStringArray formatProperties = fmeSession.createStringArray();

                    // get the name of the driver
                    String driverName = Settings.get("acad-fme.driver.format.name", "DWG");

                    // create the reader
                    Message.print("ACADDriver", "Creating acad-fme reader with format '" + driverName + "'");
                    // The format name comes only from the setting, so .dxf files are also opened with
                    // "DWG" unless that setting says otherwise.
                    fmeReader = fmeSession.createReader(driverName, false, formatProperties);

                    // dispose format properties
                    formatProperties.dispose();

                    // create read directives backed by the resource properties
                    if (resourceProperties == null) {
                        // Null resource properties act as an empty set, so only the two default
                        // directives are sent.
                        resourceProperties = new Properties();
                    }
                    // This wraps the caller's properties as defaults instead of copying them. Writes
                    // below go only to the new object, while lookups and propertyNames() still see
                    // every caller entry.
                    Properties strippedProperties = new Properties(resourceProperties);

                    // resolve blocks unless specified otherwise
                    if (strippedProperties.getProperty("RESOLVE_BLOCKS") == null) {
                        // This is set only when neither the caller nor its defaults name the
                        // directive, so an explicit caller value always wins.
                        strippedProperties.setProperty("RESOLVE_BLOCKS", "yes");
                    }

                    // read visible attributes as text unless specified otherwise
                    if (strippedProperties.getProperty("VISIBLE_ATTRIBUTES_AS_TEXT") == null) {
                        // Same rule as RESOLVE_BLOCKS: "yes" is supplied only when the key is absent.
                        strippedProperties.setProperty("VISIBLE_ATTRIBUTES_AS_TEXT", "yes");
                    }

                    // create read properties
                    IFMEStringArray readProperties = fmeSession.createStringArray();

                    // add read properties
                    for (Enumeration i = strippedProperties.propertyNames(); i.hasMoreElements();) {

                        // get property key and value
                        String key = (String) i.nextElement();
                        // A value that is not a String comes back as null from getProperty, so it is
                        // sent as an empty string.
                        String value = strippedProperties.getProperty(key, "");

                        // Each directive is logged, including the two defaults added above.
                        Message.print("ACADDriver", "Setting FME read directive '" + key + "' to '" + value + "'");

                        // add the property to the read properties
                        readProperties.append(key);
                        // Directives go in as flat key, value pairs, so the two appends must stay
                        // together and in this order.
                        readProperties.append(value);
                    }

                    // open data file
                    fmeReader.open(localResource, readProperties);

                    // dispose read properties
                    readProperties.dispose();

                    // create metadata
                    IFMEStringArray metadata = fmeSession.createStringArray();

                    // add metadata values
                    metadata.append("AutoCAD DWG/DXF");
                    metadata.append("FILE");
                    metadata.append("BOTH");
                    // The filter alternates a description and a semicolon-separated pattern list, all
                    // joined by '|'.
                    metadata.append("DWG Files(*.dwg)/DXF Files(*.dxf)|*.dwg;*.dxf|DWG Files(*.dwg)|*.dwg|DXF Files(*.dxf)|*.dxf|All Files|*.*");
                    metadata.append("NO");
                    metadata.append("YES");
                    metadata.append("YES");
                    metadata.append("BOTH");

                    // create FME format
                    FMEFormat format = new FMEFormat("DWG", metadata, new String[] {"autocad", "extended_data"});

                    // dispose metadata
                    metadata.dispose();

                    // read models
                    fmeModelHolders = new ACADReader().readObjects(format, fmeSession, fmeReader);

                    // create legend
                    legend = FMEDisplayAttributes.createLegend(fmeModelHolders);
                } catch (Exception e) {

                    // release the FME reader and session before passing the error on
                    if (fmeReader != null) {
                        try {
                            fmeReader.close();
                        } catch (Exception closeError) {
                            Message.printError("ACADDriver", closeError, "Error while closing FME reader");
                        }
                    }
                    fmeSession.dispose();
                    throw e;
                }

                // close FME reader
                fmeReader.close();

                // dispose FME session
                fmeSession.dispose();

                // split into models
                Model[] models = new Model[fmeModelHolders.length];
                // Models keep the order of the holders, one model per holder.
                for (int i = 0; i < fmeModelHolders.length; i++) {
                    models[i] = fmeModelHolders[i].getModel();
                }

                // create memory dataset
                this.dataSet = new MemoryDataSet(new DataSetDescription(localResource), DataSetPermissions.NO_EDITING,
                        models, legend, localResource, null, null);
            }

            // return the content buffer
            return dataSet;
        }
    }

    /**
     * Checks if the driver can write the resource.
     *
     * @return TRUE if the driver can write the resource.
     * @throws Exception if this method cannot be accurately determined.
     */
    public final boolean canWriteResource() throws Exception {
        // This always matches writeResource, which throws on every call.
        return false;
    }

    /**
     * Writes the resource from the dataset.
     *
     * @param dataSet dataset to be written.
     * @param overwrite overwrite flag of the resource.
     * @param statusList status list to be set with information.
     * @throws Exception if the resource cannot be written.
     */
    public final void writeResource(DataSet dataSet, boolean overwrite, StatusList statusList) throws Exception {

        // not supported
        throw new RuntimeException("ACADDriver : This resource driver does not support writing");
    }
}
