package com.torvibex.orbitx.driver.geojson;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbit.system.dataset.driver.request.CanWriteDataSetReply;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * The `GeoJSONDriver` class implements a resource driver for the GeoJSON resource format,
 * without dynamic reading.
 *
 */
public final class GeoJSONDriver implements ResourceDriver
 {

	// Compile-time constants.

	/** The resource CRS code, directly based on the GeoJSON format definition. */
	public static final String RESOURCE_CRS = "4326";

	// Context information.

	private DataSet context;

	// Working variables.

	private java.lang.Object lock = new java.lang.Object();

	/**
	 * Set by openResource; the file itself is only read on the first readResource call.
	 */
	private String resourceName;
	private Properties resourceProperties;

	/**
	 * Cached result of readResource, guarded by lock; null until the first read and again after
	 * close or reset.
	 */
	private DataSet dataSet;

	/**
	 * Create a new data-set from the GeoJSON resource identified by the given
	 * name.
	 *
	 * @param name
	 *            The GeoJSON resource name.
	 * @return The newly created data-set.
	 * @throws Exception
	 *             If an error occurs while creating the data-set.
	 */
	public static DataSet createDataSet(String name) throws Exception
	 {
		DataSetDescription description;
		DataSet dataSet;
		Model[] models;

		// Read.read always returns three models, in the order points, lines, areas, even when some
		// are empty.
		models = Read.read(name);

		Message.print("GeoJSONDriver", "Read GeoJSON '" + name + "'");

		description = new DataSetDescription(name);

		// No CRS is taken from the file, so every data-set is tagged with the fixed format CRS.
		description.setCRS(RESOURCE_CRS);

		// The data-set cannot be edited in place; changes reach the file only through
		// writeResource.
		dataSet = new MemoryDataSet(description, DataSetPermissions.NO_EDITING,
				models, null, name, null, null);

		return dataSet;
	 }

   	/**
	 * Get the context to be attached to resources created from this driver. The
	 * context represents an existing data-set that can be used as a reference
	 * from this driver.
	 *
	 * @return The context data-set, or *null* if no contextual data-set exists.
	 */
	@Override
	public final DataSet getContext()
	 {
		return this.context;
	 }

	/**
	 * Set the context to be attached to resources created from this driver. The
	 * context represents an existing data-set that can be used as a reference
	 * from this driver.
	 *
	 * @param context
	 *            The context data-set, or *null* if no contextual data-set
	 *            exists.
	 */
	@Override
	public final void setContext(DataSet context)
	 {
		this.context = context;
	 }

	/**
	 * Get the information describing this driver.
	 *
	 * @return The resource driver information, or *null* if the resource driver
	 *         could not be described.
	 * @throws Exception
	 *             If an error occurs while obtaining resource driver
	 *             information.
	 */
	@Override
	public final ResourceDriverInfo getDriverInfo() throws Exception
	 {
		Properties properties;
		float read_quality;
		float write_quality;
		ResourceFormat format;

		properties = FormatProperties.createDefaultProperties();

		// These flags mirror what Read and Write do: always three fixed models that may be empty,
		// one attribute set, Z kept through the 3D coordinate model, and model names and
		// identifiers regenerated rather than preserved.
		FormatProperties.setBoolean(properties,
				"ALLOWS_MULTIPLE_MODELS", true);
		FormatProperties.setBoolean(properties,
				"ALLOWS_NO_MODELS", false);
		FormatProperties.setBoolean(properties,
				"ALLOWS_EMPTY_MODELS", true);
		FormatProperties.setBoolean(properties,
				"PRESERVES_MODEL_IDENTIFIERS", false);
		FormatProperties.setBoolean(properties,
				"PRESERVES_MODEL_NAMES", false);
		FormatProperties.setBoolean(properties,
				"STORES_POINT_SPATIAL_OBJECTS", true);
		FormatProperties.setBoolean(properties,
				"STORES_PATH_SPATIAL_OBJECTS", true);
		FormatProperties.setBoolean(properties,
				"STORES_IMAGE_SPATIAL_OBJECTS", false);
		FormatProperties.setBoolean(properties,
				"STORES_STRUCTURE_SPATIAL_OBJECTS", false);
		FormatProperties.setBoolean(properties,
				"DISTINCT_LINE_OR_AREA_GEOMETRY", false);
		FormatProperties.setBoolean(properties,
				"STORES_Z_COORDINATE", true);
		FormatProperties.setBoolean(properties,
				"STORES_M_COORDINATE", false);
		FormatProperties.setBoolean(properties,
				"ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", false);
		FormatProperties.setBoolean(properties,
				"PRESERVES_ATTRIBUTE_TABLE_IDENTIFIERS", false);
		FormatProperties.setBoolean(properties,
				"PRESERVES_ATTRIBUTE_TABLE_NAMES", false);
		FormatProperties.setBoolean(properties,
				"PRESERVES_ATTRIBUTE_TYPES", false);
		FormatProperties.setBoolean(properties,
				"PRESERVES_OBJECT_IDENTIFIERS", false);
		FormatProperties.setBoolean(properties,
				"ALLOWS_MULTIPLE_ATTRIBUTE_ROWS", false);
		FormatProperties.setBoolean(properties,
				"ALLOWS_NO_ATTRIBUTE_ROWS", true);
		FormatProperties.setBoolean(properties,
				"STORES_REFERENCES", false);
		FormatProperties.setBoolean(properties,
				"STORES_LAYOUT_OBJECTS", false);

		// 1.0F is the quality used for reading and writing when the setting does not supply one.
		read_quality = Numbers.getFloat(
				Settings.get("driver.geojson.read.quality"), 1.0F);
		write_quality = Numbers.getFloat(
				Settings.get("driver.geojson.write.quality"), 1.0F);

		format = new ResourceFormat("GeoJSON", "GeoJSON Format", "1.0",
				"*.geojson", read_quality, write_quality, true, false,
				properties);

		return new ResourceDriverInfo(GeoJSONDriver.class.getName(),
				"GeoJSON Exchange Format Driver", "Sample Cartography Ltd",
				Versions.CURRENT_VERSION, new ResourceFormat[]
				{ format });
	 }

	/**
	 * Open the resource identified by the given name, which may also be
	 * identified using parameters from the given resource properties, and that
	 * may have been obtained from the given pool. The opened resource remains
	 * closed until it is first explicitly used by other methods and it has no
	 * attached data-set yet.
	 *
	 * @param pool
	 *            The resource pool, or *null* if not from a resource pool.
	 * @param name
	 *            The resource name.
	 * @param properties
	 *            The resource properties.
	 * @throws Exception
	 *             If an error occurs while opening the resource.
	 */
	@Override
	public final void openResource(ResourcePool pool, String name,
			Properties properties) throws Exception
	 {
		// Pooled resources are refused outright; only a plain file name is accepted.
		if (pool != null)
			throw new RuntimeException(
					"GeoJSONDriver : Cannot open resource '" + name
							+ "' from a resource pool");

		this.resourceName = name;
		this.resourceProperties = properties;
	 }

	/**
	 * Close the underlying resource.
	 *
	 * @throws Exception
	 *             If an error occurs while closing the resource.
	 */
	@Override
	public final void closeResource() throws Exception
	 {
		// Close errors are only logged, and the cached data-set is dropped either way, so the next
		// read always parses the file again.
		synchronized (this.lock)
		 {
			if (this.dataSet != null)
			 {
				try
				 {
					this.dataSet.close();
				}
				catch (Exception ex)
				 {
					Message
							.printError("GeoJSONDriver", ex,
									"Error while closing dataset");
				}
			}

			this.dataSet = null;
		}
	 }

	/**
	 * Reset the underlying resource. This method should leave the resource
	 * opened, reset to its original state, and any data should be lost at that
	 * point.
	 *
	 * @throws Exception
	 *             If an error occurs while resetting the resource.
	 */
	@Override
	public final void resetResource() throws Exception
	 {
		// Nothing is held besides the cached data-set, so resetting is the same as closing.
		closeResource();
	 }

	/**
	 * Determine if the underlying resource can be dynamically read, in the sense
	 * that its corresponding data-set serves an inner data model that can
	 * dynamically map to content that is accessed through the underlying
	 * resource.
	 *
	 * @return True if the underlying resource can be dynamically read, false
	 *         otherwise.
	 */
	@Override
	public final boolean hasDynamicReading()
	 {
		return false;
	 }

	/**
	 * Determine if the underlying resource can be read and a corresponding
	 * data-set created from its content.
	 *
	 * @return True if the underlying resource can be read, false otherwise.
	 */
	@Override
	public final boolean canReadResource() throws Exception
	 {
		return true;
	 }

	/**
	 * Read the content of the underlying resource and store it into a data-set.
	 *
	 * @param background
	 *            Whether the reading operation is forced to be performed in the
	 *            background, which can be ignored by the driver if not
	 *            applicable.
	 * @return The resulting data-set.
	 * @throws Exception
	 *             If an error occurs while reading the resource.
	 */
	@Override
	public final DataSet readResource(boolean background) throws Exception
	 {
		// The lock makes concurrent first reads parse the file only once.
		synchronized (this.lock)
		 {
			if (this.dataSet == null)
			 {
				this.dataSet = createDataSet(this.resourceName);
			}

			return this.dataSet;
		}
	 }

	/**
	 * Determine if data-sets can be written to the underlying resource.
	 *
	 * @return True if data-sets can be written to the underlying resource,
	 *         false otherwise.
	 */
	@Override
	public final boolean canWriteResource() throws Exception
	 {
		return true;
	 }

	/**
	 * Write a given data-set to the underlying resource. This method should work
	 * even if the given data-set was not obtained from this driver.
	 *
	 * @param dataSet
	 *            The data-set to write.
	 * @param checkOnly
	 *            False to write and check data-set, true to only check
	 *            data-set.
	 * @param statuses
	 *            The statuses obtained while checking that the data-set can be
	 *            written, if any.
	 * @throws Exception
	 *             If the write operation cannot be performed.
	 */
	@Override
	public final void writeResource(DataSet dataSet, boolean checkOnly,
			StatusList statuses) throws Exception
	 {
		Model[] models;
		boolean ok;
		ModelDefinition definition;

		// Each merged model must be named Points, Lines or Areas and have the matching spatial
		// type. Every mismatch adds its own status rather than stopping at the first one.
		models = ModelMerger.createModels(dataSet);

		for (int i = 0; i < models.length; i++)
		 {
			definition = models[i].getDefinition();

			if (definition.hasName("Points"))
			 {
				// 1 is the point spatial object type.
				if (definition.getSpatialObjectType() != 1)
				 {
					statuses.add(new Status(
							CanWriteDataSetReply.STRUCTURE_UNSUPPORTED_SPATIAL_COMPONENT_TYPE,
							"The '" + definition.getName()
									+ "' Waypoints' model does not have spatial type 'POINT'"));
				}
			}
			else if (definition.hasName("Lines"))
			 {
				// 5 is the path spatial object type.
				if (definition.getSpatialObjectType() != 5)
				 {
					statuses.add(new Status(
							CanWriteDataSetReply.STRUCTURE_UNSUPPORTED_SPATIAL_COMPONENT_TYPE,
							"The '" + definition.getName()
									+ "' model does not have spatial type 'PATH'"));
				}
			}
			else if (definition.hasName("Areas"))
			 {
				// 6 is the area spatial object type.
				if (definition.getSpatialObjectType() != 6)
				 {
					statuses.add(new Status(
							CanWriteDataSetReply.STRUCTURE_UNSUPPORTED_SPATIAL_COMPONENT_TYPE,
							"The '" + definition.getName()
									+ "' model does not have spatial type 'AREA'"));
				}
			}
			else
			 {
				statuses.add(new Status(
						CanWriteDataSetReply.STRUCTURE_MODEL_NAME_INVALID,
						"Invalid model name, should be one of 'Points', 'Lines' or 'Areas'"));
			}
		}

		// In check mode the statuses are the whole result and nothing is thrown.
		if (checkOnly)
			return;

		// Any status in the list blocks the write, including ones the caller added before this
		// call.
		ok = (statuses.size() == 0);

		if (!ok)
			throw new RuntimeException("GeoJSONDriver : Cannot write GeoJSON '"
					+ this.resourceName + "' (" + statuses + ")");
		else
		 {
			// The cached data-set is dropped first so that a later read picks up the rewritten
			// file.
			resetResource();

			Message.print("GeoJSONDriver", "Writing GeoJSON '"
					+ this.resourceName + "'");

			// Passing the format CRS as the input CRS means createGeometry applies no transform;
			// the models are taken to be in that CRS already.
			Write.write(this.resourceName, GeoJSONDriver.RESOURCE_CRS, models);
		}
	 }

 }
