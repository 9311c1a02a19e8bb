/*
 * Serves a geodatabase as a resource the Orbit driver framework can read and write. openResource
 * only records the resource name and properties, so the geodatabase is not touched until the first
 * read or write. Both of those go through getFeatureClassGroup, which sets up ArcObjects and opens
 * the FeatureClassGroup once. A read turns the group's content into models and caches them in a
 * read-only in-memory dataset. A write merges the incoming dataset into models and pushes them
 * into the group. closeResource releases both the cached dataset and the group, each under its own
 * lock.
 */
package com.torvibex.orbitx.driver.arcgis.geodatabase;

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
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * This is the GeoDatabase driver main class.
 */
public final class GeoDatabaseDriver implements ResourceDriver {

	/**
	 * Set and returned as is; nothing else in this driver reads it.
	 */
	private DataSet context;

	private String resourceName;
	private Properties properties;

	/**
	 * Guards buffer, which caches the dataset readResource builds; every read returns that same
	 * instance until closeResource sets it back to null.
	 */
	private Object bufferLock = new Object();
	private DataSet buffer;

	/**
	 * Guards featureClassGroup: its lazy creation in getFeatureClassGroup and its close.
	 */
	private Object groupLock = new Object();
	private FeatureClassGroup featureClassGroup;

	@Override
	public final DataSet getContext() {
		return context;
	}

	@Override
	public final void setContext(DataSet context) {
		this.context = context;
	}

	@Override
	public final ResourceDriverInfo getDriverInfo() throws Exception {

		Properties fp;
		// fp is assigned inside the call; each flag after this overrides one of the framework
		// defaults.
		FormatProperties.setBoolean(fp=FormatProperties.createDefaultProperties(), "ALLOWS_MULTIPLE_MODELS", true);
		FormatProperties.setBoolean(fp, "ALLOWS_NO_MODELS", true);
		FormatProperties.setBoolean(fp, "ALLOWS_EMPTY_MODELS", true);
		FormatProperties.setBoolean(fp, "PRESERVES_MODEL_IDENTIFIERS", true);
		FormatProperties.setBoolean(fp, "PRESERVES_MODEL_NAMES", true);

		FormatProperties.setBoolean(fp, "STORES_POINT_SPATIAL_OBJECTS", true);
		FormatProperties.setBoolean(fp, "STORES_PATH_SPATIAL_OBJECTS", true);
		FormatProperties.setBoolean(fp, "STORES_IMAGE_SPATIAL_OBJECTS", false);
		FormatProperties.setBoolean(fp, "STORES_STRUCTURE_SPATIAL_OBJECTS", false);

		FormatProperties.setBoolean(fp, "DISTINCT_LINE_OR_AREA_GEOMETRY", true);
		FormatProperties.setBoolean(fp, "STORES_Z_COORDINATE", true);
		FormatProperties.setBoolean(fp, "STORES_M_COORDINATE", true);

		FormatProperties.setBoolean(fp, "ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", false);
		FormatProperties.setBoolean(fp, "PRESERVES_ATTRIBUTE_TABLE_IDENTIFIERS", false);
		FormatProperties.setBoolean(fp, "PRESERVES_ATTRIBUTE_TABLE_NAMES", false);
		FormatProperties.setBoolean(fp, "PRESERVES_ATTRIBUTE_TYPES", true);
		FormatProperties.setBoolean(fp, "PRESERVES_OBJECT_IDENTIFIERS", false);
		FormatProperties.setBoolean(fp, "ALLOWS_MULTIPLE_ATTRIBUTE_ROWS", false);
		FormatProperties.setBoolean(fp, "ALLOWS_NO_ATTRIBUTE_ROWS", false);

		FormatProperties.setBoolean(fp, "STORES_REFERENCES", false);

		FormatProperties.setBoolean(fp, "STORES_LAYOUT_OBJECTS", false);

		// Read and write quality come from settings, with 1.0F passed to Numbers.getFloat as the
		// default value.
		final float R = Numbers.getFloat(Settings.get("driver.geodatabase.read.quality"), 1.0F);
		final float W = Numbers.getFloat(Settings.get("driver.geodatabase.write.quality"), 1.0F);

		ResourceFormat rf = new ResourceFormat(
				"GeoDatabase",
				"ESRI ArcObject GeoDatabase format",
				"January 2008",
				"*.geodatabase",
				R,W,true,true,fp);

		return new ResourceDriverInfo(
				GeoDatabaseDriver.class.getName(),
				"GeoDatabase Driver",
				"Orbit GeoSpatial Technologies",
				Versions.CURRENT_VERSION,
				new ResourceFormat[] { rf });
	}

	@Override
	public final void openResource(ResourcePool pool,
			String resourceName,
			Properties properties) throws Exception {

		// Only direct opening is supported; any non-null pool is refused before the name is
		// stored.
		if (pool != null) {
			throw new RuntimeException("GeoDatabaseDriver : Cannot open resource '" + resourceName + "' from a resource pool");
		}

		// No connection is made here; the group is created lazily by getFeatureClassGroup on the
		// first read or write.
		this.resourceName = resourceName;
		this.properties = properties;
	}

	@Override
	public final void closeResource() throws Exception {

		// The buffer is released before the group. Close errors are only logged, so the group is
		// still closed even if the buffer fails, and each field is cleared either way.
		synchronized (bufferLock) {
			if (buffer != null) {
				try {buffer.close();} catch (Exception e) {
					Message.printError("GeoDatabaseDriver", e, "Error while closing dataset");
				}
			}
			buffer = null;
		}

		synchronized (groupLock) {
			if (featureClassGroup != null) {
				try {featureClassGroup.close();} catch (Exception e) {
					Message.printError("GeoDatabaseDriver", e,"Error while feature class group");
				}
				featureClassGroup = null;
			}
		}
	}

	@Override
	public final void resetResource() throws Exception {
		// A reset is a full close, so the next read or write reopens the group and rebuilds the
		// buffer.
		closeResource();
	}

	@Override
	public final boolean hasDynamicReading() {
		return false;
	}

	private FeatureClassGroup getFeatureClassGroup() throws Exception {
		synchronized (groupLock) {
			if (featureClassGroup == null) {
				// ArcObjects is initialized before each construction of the group, including after
				// closeResource has dropped it.
				ArcObjectsUtil.initialize();
				Message.print("GeoDatabaseDriver", "Opening ArcObject GeoDatabase configuration '" + resourceName + "'");
				featureClassGroup = new FeatureClassGroup(resourceName);
			}
			return featureClassGroup;
		}
	}

	@Override
	public final boolean canReadResource() throws Exception {
		return true;
	}

	@Override
	public final DataSet readResource(boolean dynamic) throws Exception {

		// groupLock is taken inside bufferLock here through getFeatureClassGroup; closeResource
		// takes the two locks one after the other rather than nested.
		synchronized (bufferLock) {

			if (buffer == null) {

				Message.print("GeoDatabaseDriver", "Creating content buffer of '" + resourceName + "'");
								
				Model[] ms = getFeatureClassGroup().toModels();					

				// The cached content is exposed with NO_EDITING permissions, and changes have to
				// come back through writeResource.
				buffer = new MemoryDataSet(
						new DataSetDescription(resourceName),
						DataSetPermissions.NO_EDITING,
						ms,
						null,
						resourceName,
						null,
						null);
			}
			return buffer;
		}
	}

	@Override
	public final boolean canWriteResource() throws Exception {
		return true;
	}

	@Override
	public final void writeResource(DataSet ds, boolean dynamic, StatusList recentFailures) throws Exception {

		// Dynamic writes are ignored without any error.
		if (dynamic) return;

		// The cached buffer is not cleared here, so a later readResource returns the content
		// cached before this write until closeResource or resetResource runs.
		Model[] models = ModelMerger.createModels(ds);

		getFeatureClassGroup().updateFromModels(models);
	}
}
