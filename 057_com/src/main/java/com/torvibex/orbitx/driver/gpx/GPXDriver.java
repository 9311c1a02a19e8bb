package com.torvibex.orbitx.driver.gpx;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbit.system.dataset.driver.request.CanWriteDataSetReply;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * Resource driver for reading and writing data in the GPS eXchange format
 */
public final class GPXDriver implements ResourceDriver {

  /**
   * Return the default CRS of the data in the file
   */
  public final static String RESOURCE_CRS = "4326";
  private DataSet context;
  private String resourcePath;
  private Properties resourceProperties;
  /**
   * Guards dataSet so that loading in readResource and closing in closeResource never interleave.
   */
  private Object lock = new Object();
  private DataSet dataSet;

  /** Return the context this driver is linked to */
  public final DataSet getContext() {
    return context;
  }

  /** Set the context this driver is linked to */
  public final void setContext(DataSet context) {
    this.context = context;
  }

  /**
   * Return the info of this driver
   * 
   * @see ResourceDriver#getDriverInfo()
   */
  public final ResourceDriverInfo getDriverInfo() throws Exception {

    // Define the input format properties
    Properties formatProperties;
    // These flags describe what a GPX file keeps. Elevation is kept as Z. Model and object
    // identifiers, names and attribute types are not kept, because the reader assigns fixed model
    // ids and numbers objects from 1.
    FormatProperties.setBoolean(formatProperties = FormatProperties
        .createDefaultProperties(), "ALLOWS_MULTIPLE_MODELS",
        true);
    FormatProperties
        .setBoolean(formatProperties, "ALLOWS_NO_MODELS", false);
    FormatProperties.setBoolean(formatProperties,
            "ALLOWS_EMPTY_MODELS", true);
    FormatProperties.setBoolean(formatProperties,
            "PRESERVES_MODEL_IDENTIFIERS", false);
    FormatProperties.setBoolean(formatProperties,
            "PRESERVES_MODEL_NAMES", false);
    FormatProperties.setBoolean(formatProperties,
            "STORES_POINT_SPATIAL_OBJECTS", true);
    FormatProperties.setBoolean(formatProperties,
            "STORES_PATH_SPATIAL_OBJECTS", true);
    FormatProperties.setBoolean(formatProperties,
            "STORES_IMAGE_SPATIAL_OBJECTS", false);
    FormatProperties.setBoolean(formatProperties,
            "STORES_STRUCTURE_SPATIAL_OBJECTS", false);
    FormatProperties.setBoolean(formatProperties,
            "DISTINCT_LINE_OR_AREA_GEOMETRY", false);
    FormatProperties.setBoolean(formatProperties,
            "STORES_Z_COORDINATE", true);
    FormatProperties.setBoolean(formatProperties,
            "STORES_M_COORDINATE", false);
    FormatProperties.setBoolean(formatProperties,
            "ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", false);
    FormatProperties.setBoolean(formatProperties,
            "PRESERVES_ATTRIBUTE_TABLE_IDENTIFIERS", false);
    FormatProperties.setBoolean(formatProperties,
            "PRESERVES_ATTRIBUTE_TABLE_NAMES", false);
    FormatProperties.setBoolean(formatProperties,
            "PRESERVES_ATTRIBUTE_TYPES", false);
    FormatProperties.setBoolean(formatProperties,
            "PRESERVES_OBJECT_IDENTIFIERS", false);
    FormatProperties.setBoolean(formatProperties,
            "ALLOWS_MULTIPLE_ATTRIBUTE_ROWS", false);
    FormatProperties.setBoolean(formatProperties,
            "ALLOWS_NO_ATTRIBUTE_ROWS", true);
    FormatProperties.setBoolean(formatProperties,
            "STORES_REFERENCES", false);
    FormatProperties.setBoolean(formatProperties,
            "STORES_LAYOUT_OBJECTS", false);

    // Create the driver format description
    float readQuality = Numbers.getFloat(Settings
        .get("driver.gpx.read.quality"), 1.0f);
    float writeQuality = Numbers.getFloat(Settings
        .get("driver.gpx.write.quality"), 1.0f);
    // Only *.gpx is advertised, though readResource also accepts files ending in .trk.
    ResourceFormat[] formats = new ResourceFormat[] {
      new ResourceFormat("GPX", "GPS Exchange Format", "1.1", "*.gpx",
          readQuality, writeQuality, true, false, formatProperties),
    };

    // Return the driver info
    return new ResourceDriverInfo(GPXDriver.class.getName(),
        "GPS Exchange Format Driver", "Example Mapping Vendor",
        Versions.CURRENT_VERSION, formats);
  }

  /**
   * Open the resource with the passed name
   * 
   * @see ResourceDriver#openResource(ResourcePool, String, Properties)
   */
  public final void openResource(ResourcePool pool, String resourceName,
      Properties resourceProperties) throws Exception {
    // Only plain file paths are accepted, so resourcePath is always a file path and never a pool
    // entry.
    if (pool != null) {
      throw new RuntimeException("GPXDriver : Cannot open resource '"
          + resourceName + "' from a resource pool");
    }
    // Nothing is read here; the file is loaded on the first readResource call.
    this.resourcePath = resourceName;
    this.resourceProperties = resourceProperties;
  }

  /**
   * Close the currently opened resource
   * 
   * @see ResourceDriver#closeResource()
   */
  public final void closeResource() throws Exception {
    // Takes the same lock as readResource, so a dataset is not closed while it is being built.
    synchronized (lock) {

      // Close the in-memory dataset if any
      if (dataSet != null) {
        // A close failure is only logged, so the reference is still cleared and the next read
        // reloads the file.
        try {
          dataSet.close();
        } catch (Exception e) {
          Message.printError("GPXDriver", e, "Error while closing dataset");
        }
      }

      // Clear the dataset
      dataSet = null;
    }
  }

  /**
   * Reset the currently opened resource by closing the loaded dataset.
   * 
   * @see ResourceDriver#resetResource()
   */
  public final void resetResource() throws Exception {
    // Reset is the same as close: the cached dataset is dropped and the next read loads from disk
    // again.
    closeResource();
  }

  /**
   * Get the definitions of the models that may be used for this driver
   */
  public static Model[] getModels() {
    // Empty node arrays give each model its fixed definition, with an 'Attributes' set that has no
    // fields, since no file elements supply any.
    Model model1 = Read.createWaypointModel(new Node[] {});
    Model model2 = Read.createRouteModel(new Node[] {});
    Model model3 = Read.createTrackModel(new Node[] {});
    return new Model[] { model1, model2, model3 };
  }

  /**
   * Get the definition of the default legend to use for this driver
   */
  public static Legend getLegend() {
    return Legends.createLegend();
  }

  /**
   * Do not support streaming
   * 
   * @see ResourceDriver#hasDynamicReading()
   */
  public final boolean hasDynamicReading() {
    return false;
  }

  /**
   * The data set contained in gpx format is always readable.
   * 
   * @see ResourceDriver#canReadResource()
   */
  public final boolean canReadResource() throws Exception {
    return true;
  }

  /**
   * Read the resource that was opened before for all models and return it in a
   * dataset
   * 
   * @see ResourceDriver#readResource(boolean)
   */
  public final DataSet readResource(boolean onlyPermissions) throws Exception {
    // Loads once and caches; later calls return the same dataset until closeResource or
    // resetResource clears it.
    synchronized (lock) {

      // Check if the dataset is already loaded
      if (dataSet == null) {

        // Read the GPX file
        String file = resourcePath;
        // The extension is lower-cased, so '.GPX' and '.Trk' match as well. Any other extension
        // leaves readModels null.
        String ext = Files.getExtension(new File(file).getName()).toLowerCase();
        Model[] readModels = null;
        if (ext.equals("gpx")) {
          readModels = Read.read(file);
        } else if (ext.equals("trk")) {
          // Track files yield only the 'Tracks' model, not all three.
          readModels = Read.readPCX5Track(ext, file);
        }
        Message.print("GPXDriver", "Read GPX '" + file + "'");

        // Create the default legend
        Legend legend = Legends.createLegend();

        // Create the dataset description
        DataSetDescription datasetDescription = new DataSetDescription(file);
        // The CRS is always RESOURCE_CRS and is never taken from the file contents.
        datasetDescription.setCRS(RESOURCE_CRS);

        // Set the permissions
        DataSetPermissions permissions;
        // Data loaded here is never editable through this dataset.
        permissions = DataSetPermissions.NO_EDITING;

        // Create the in memory dataset
        dataSet = new MemoryDataSet(datasetDescription, permissions,
            readModels, legend, file, null, null);
      }

      // Return the read dataset
      return dataSet;
    }
  }

  /**
   * The dataset can always be written
   * 
   * @see ResourceDriver#canWriteResource()
   */
  public final boolean canWriteResource() throws Exception {
    return true;
  }

  /**
   * Write the currently opened resource from the passed dataset
   * 
   * @see ResourceDriver#writeResource(DataSet, boolean, StatusList)
   */
  public final void writeResource(DataSet dataSet, boolean onlyCheck,
      StatusList statusList) throws Exception {

    // Merge all the input models
    Model[] models = ModelMerger.createModels(dataSet);

    // Check that the model is compatible
    for (int i = 0; i < models.length; i++) {
      // Every model is checked, and each problem is added to statusList instead of stopping at the
      // first one.
      Model model = models[i];
      ModelDefinition definition = model.getDefinition();

      // Check the model
      if (definition.hasName("Waypoints")) {
        // Spatial type 1 is what Read.createWaypointModel declares; 5 is what the route and track
        // models declare. These numbers must stay in step with Read.
        if (definition.getSpatialObjectType() != 1) {
          statusList
              .add(new Status(
                  CanWriteDataSetReply.STRUCTURE_UNSUPPORTED_SPATIAL_COMPONENT_TYPE,
                  "The 'Waypoints' model does not have spatial type 'POINT'"));
        }
      } else if (definition.hasName("Routes")) {
        if (definition.getSpatialObjectType() != 5) {
          statusList
              .add(new Status(
                  CanWriteDataSetReply.STRUCTURE_UNSUPPORTED_SPATIAL_COMPONENT_TYPE,
                  "The 'Routes' model does not have spatial type 'PATH'"));
        }
      } else if (definition.hasName("Tracks")) {
        if (definition.getSpatialObjectType() != 5) {
          statusList
              .add(new Status(
                  CanWriteDataSetReply.STRUCTURE_UNSUPPORTED_SPATIAL_COMPONENT_TYPE,
                  "The 'Tracks' model does not have spatial type 'PATH'"));
        }
      } else {
        // Models with any other name cannot be written.
        statusList.add(new Status(
            CanWriteDataSetReply.STRUCTURE_MODEL_NAME_INVALID,
            "Invalid model name, should be one of 'Waypoints', "
                + "'Routes' or 'Tracks'"));
      }
    }

    // If we need to perform only checks: returns
    if (onlyCheck) {
      // In check-only mode the statuses are the whole result: nothing is written and no exception
      // is thrown.
      return;
    }
    // Check the check status
    boolean validCheck = statusList.size() == 0;

    // If the check is valid; write the models
    if (validCheck) {

      // Reset the context
      resetResource();

      // Write the GPX file
      Message.print("GPXDriver", "Writing GPX '" + resourcePath + "'");
      // resetResource above drops the cached dataset first, so a later readResource reloads the
      // written file and does not return the old data.
      Write.write(resourcePath, RESOURCE_CRS, models);
    } else {
      // Any status in the list blocks the write, including statuses the caller added before this
      // call.
      throw new RuntimeException("GPXDriver : Cannot write GPX '" + resourcePath
          + "' (" + statusList + ")");
    }
  }

}
