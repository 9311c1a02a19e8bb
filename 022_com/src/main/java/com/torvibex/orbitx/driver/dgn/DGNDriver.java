/*
 * Implements the Orbit resource driver for MicroStation DGN files. Reading delegates to
 * DGNModelReader.openDataSet and caches the resulting dataset under a lock until closeResource or
 * resetResource drops it. Writing goes through writeFile, which merges the dataset into models,
 * writes only the first one to a temporary file through writeModel, and then renames that file
 * onto the target. writeModel drives the native SDK in a fixed order: open a seed file, save it as
 * the target, import a schema, save, add one element per object, save again and close.
 * openResource must run before reading or writing, because it sets the resource name those calls
 * use.
 */
package com.torvibex.orbitx.driver.dgn;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;
import com.sun.jna.WString;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class handles the communication with MicroStation files, implementing a
 * Orbit ResourceDriver.
 * 
 * For reading, it reads the elements of the file, and aggregates them by class
 * to create Orbit SpatialModel.
 * 
 * For writing, it writes the SpatialModel objects in the file. But it does not
 * save the legend which is used to represent those objects in Orbit.
 */
public final class DGNDriver implements ResourceDriver {

	/**
	 * Returns true if this PC holds the DGN SDK
	 */
	public static boolean hasDgnPlatformSdk() {
		// Delegates to LibHost; DGNExtension uses the same check to decide whether to register
		// this driver at all.
		return LibHost.hasDgnPlatformSdk();
	}

	/** Lock for the data set */
	private Object lock = new Object();
	/** Reference to the dataset */
	private DataSet dataSet;
	/** Reference to the dataset context */
	private DataSet context;
	/** Reference to the resource name */
	private String resourceName;
	/** Reference to the resource properties */
	@SuppressWarnings("unused")
	private Properties resourceProperties;

	/**
	 * Returns the target dataset.
	 * 
	 * @return A reference to a DataSet
	 */
	public final DataSet getContext() {
		return context;
	}

	/**
	 * Sets the target dataset.
	 * 
	 * @param dataSet
	 *            A reference to a DataSet
	 */
	public final void setContext(DataSet dataSet) {
		this.context = dataSet;
	}

	/**
	 * Returns the descriptor of the driver.
	 * 
	 * @throws Exception
	 */
	public final ResourceDriverInfo getDriverInfo() throws Exception {
		ResourceFormat format;
		Properties formatProperties;
		float defaultReadQuality;
		float defaultWriteQuality;

		// Starts from the framework defaults and overrides only the flags below: several, empty or
		// no models; point and path objects with Z; a single attribute table with at most one row
		// per object.
		formatProperties = FormatProperties.createDefaultProperties();

		FormatProperties.setBoolean(formatProperties,
				"ALLOWS_MULTIPLE_MODELS", true);
		FormatProperties.setBoolean(formatProperties,
				"ALLOWS_NO_MODELS", true);
		FormatProperties.setBoolean(formatProperties,
				"ALLOWS_EMPTY_MODELS", true);
		FormatProperties.setBoolean(formatProperties,
				"PRESERVES_MODEL_IDENTIFIERS", false);
		FormatProperties.setBoolean(formatProperties,
				"PRESERVES_MODEL_NAMES", true);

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

		// Read and write qualities come from settings, with 0.5 and 0.95 as the fallback values
		// passed to Numbers.getFloat.
		defaultReadQuality = Numbers.getFloat(Settings
				.get("driver.dgnwriter.read.quality"), 0.5f);
		defaultWriteQuality = Numbers.getFloat(Settings
				.get("driver.dgnwriter.write.quality"), 0.95f);
		format = new ResourceFormat("DGN", "MicroStation", "17", "*.dgn",
				defaultReadQuality, defaultWriteQuality, true, false,
				formatProperties);
		return new ResourceDriverInfo(DGNDriver.class.getName(),
				"MicroStation Driver", "Example Mapping Vendor",
				Versions.CURRENT_VERSION, new ResourceFormat[] { format });
	}

	/**
	 * Opens a resource.
	 * 
	 * @throws Exception
	 */
	public final void openResource(ResourcePool resources, String name,
			Properties properties) throws Exception {

		// A non-null pool is rejected before any field changes, so resourceName keeps whatever
		// value it had before.
		if (resources != null)
			throw new RuntimeException("DGNDriver : Cannot open resource '"
					+ name + "' from a resource pool");
		this.resourceName = name;
		resourceProperties = properties;
	}

	/**
	 * Closes the resource.
	 * 
	 * @throws Exception
	 */
	public final void closeResource() throws Exception {

		// Uses the same lock as readResource, so a close never interleaves with an open. A close
		// error is only logged, and dataSet is cleared either way, so the next readResource
		// reopens the file.
		synchronized (lock) {
			if (dataSet != null)
				try {
					dataSet.close();
				} catch (Exception e) {
					Message.printError("DGNDriver", e,
							"Error while closing dataset");
				}
			dataSet = null;
		}
	}

	/**
	 * Reset the resource.
	 * 
	 * @throws Exception
	 */
	public final void resetResource() throws Exception {

		// Resetting is just closing; the next readResource opens the file again from resourceName.
		closeResource();
	}

	/**
	 * Returns the flag to tell if this resource driver uses a dynamic reading
	 * method (with a dataset filter) or needs to load the dataset in memory.
	 */
	public final boolean hasDynamicReading() {

		return false;
	}

	/**
	 * Returns the flag to tell if this driver can read the associated resource
	 * 
	 * @throws Exception
	 */
	public final boolean canReadResource() throws Exception {

		return true;
	}

	/**
	 * Reads the resource and generate a dataset.
	 * 
	 * @throws Exception
	 */
	public final DataSet readResource(boolean dynamicReading) throws Exception {

		// The first call opens and caches the dataset; later calls return the same instance until
		// it is closed. The dynamicReading flag plays no part here.
		synchronized (lock) {
			if (dataSet != null)
				return dataSet;
			dataSet = DGNModelReader.openDataSet(resourceName);
			return dataSet;
		}
	}

	/**
	 * Returns the flag to tell if this driver can write to the associated
	 * resource.
	 * 
	 * @throws Exception
	 */
	public final boolean canWriteResource() throws Exception {

		return true;
	}

	/**
	 * Writes the resource from the dataset.
	 * 
	 * @throws Exception
	 */
	public final void writeResource(DataSet dataSet, boolean cancel,
			StatusList status) throws Exception {

		// A cancelled write returns quietly, without touching the file or raising an error.
		if (cancel)
			return;
		// writeFile reports failure as false, and that result is turned into an exception here so
		// the caller sees it.
		if (!writeFile(resourceName, dataSet))
			throw new Exception("DGNDriver : Cannot write resource '"
					+ resourceName + "'");
	}

	/**
	 * Write the model in the DGN file
	 * 
	 * @param fileName
	 *            Name of the DGN file
	 * @param dataSet
	 *            Reference to the dataset
	 * @param model
	 *            Reference to the model to write
	 * @param sdk
	 *            Reference to the DGN library
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean writeModel(String fileName, DataSet dataSet,
			Model model, LibDgnPlatformSDK sdk) throws Exception {
		String seedFileName;
		WString wseedFileName;
		WString wfileName;
		WString modelName;
		WString schemaName;
		WString className;
		WString geometryName;
		AttributeSetDefinition attributeSet;
		SpatialInformationObject soi;
		SpatialBounds sb;
		AttributeSet at;

		long handle;
		boolean is3D;
		WString wSchemaError;
		WString wModelError;
		WString wSaveError;
		WString wCloseError;
		String geomType;
		SpatialObject geometry;
		Coordinate[] coordinates;
		boolean isOk;
		int attrIndex;
		int dgnType;
		AttributeDefinition attrDefinition;
		String dgnName;
		String attrTypeDesc;
		int pointIndex;
		int objectCount, importedCount;
		WString wSeedError;
		ArrayList<Coordinate> cs;
		SpatialLine sl;
		SPart p;
		SpatialPoint ss;
		SpatialArea sa;
		StringBuilder sc;
		Coordinate c;
		StringBuilder sAtts;
		int at_type;
		String at_name;
		String at_dgnType;
		String at_value;

		Message.print("DGNDriver", "Saving model with "
				+ model.getObjectCount() + " objects to DGN file '" + fileName
				+ "'");

		// Check the model (spatial object types: 6 area, 5 line, 1 point)
		isOk = false;
		// Any other spatial object type returns false before the seed file or SDK is touched.
		if (model.getDefinition().getSpatialObjectType() == 6)
			isOk = true;
		if (model.getDefinition().getSpatialObjectType() == 5)
			isOk = true;
		if (model.getDefinition().getSpatialObjectType() == 1)
			isOk = true;
		if (!isOk) {
			Message.print("DGNDriver", "The model has no valid geometry type");
			return false;
		}
		// Only attribute set 0 becomes the DGN class, so a model without one is rejected. Its
		// attribute order fixes the order of the schema lines and of every element's attribute
		// text.
		if (model.getDefinition().getAttributeSetCount() == 0) {
			Message.print("DGNDriver", "The model has no attributes");
			return false;
		}
		attributeSet = model.getDefinition().getAttributeSet(0);
		Message.print("DGNDriver", "Saving " + attributeSet.size()
				+ " attributes as schema class '" + attributeSet.getName()
				+ "' (id " + attributeSet.getId() + ")");

		// Test the model for Z values
		is3D = false;
		// Switches to 3D if any object with valid bounds has a nonzero minimum or maximum Z. For
		// example, objects all at Z 0 stay 2D, while a single object with max Z 12.5 selects 3D.
		for (SpatialInformationObject object : (List<SpatialInformationObject>) (List) model.listObjects()) {
			soi = object;
			sb = soi.getSpatialObjectBounds();
			if (sb.isValid()) {
				if (sb.getMinZ() != 0)
					is3D = true;
				if (sb.getMaxZ() != 0)
					is3D = true;
			}
		}
		// A Z component in the coordinate model forces 3D even when every stored Z is 0.
		if (model.getDefinition().getCoordinateModel().hasComponentZ()) {
			is3D = true;
		}

		Message.print("DGNDriver", "Saving 3D? " + is3D);

		// Open the seed file
		seedFileName = LibHost.getDgnPlatformSdkDir() + "\\Data\\Seed\\seed"
				+ (is3D ? "3" : "2") + "d.dgn";
		// The seed path uses Windows separators under the SDK directory, ending in seed3d.dgn or
		// seed2d.dgn depending on is3D.
		if (!FileSystem.exists(seedFileName)) {
			Message.print("DGNDriver", "The dgn seed file was not found");
			return false;
		}
		Message.print("DGNDriver", "Reading seed file '" + seedFileName + "'");
		wseedFileName = new WString(seedFileName);
		handle = sdk.OpenDgnFile(wseedFileName);
		// A zero handle means the open failed, so there is nothing to close yet.
		if (handle == 0)
			return false;
		wfileName = new WString(fileName);
		// The seed's content is saved under the target name through save-as. The same handle is
		// then used for every later schema, element, save and close call.
		wSeedError = sdk.SaveAsDgnFile(handle, wfileName);
		if (!LibHost.isMethodCallOK(wSeedError, "SaveAsDgnFile")) {
			sdk.CloseDgnFile(handle);
			return false;
		}
		Message.print("DGNDriver", "SaveAs ok");

		// The schema suffix follows the model type and dimension; a 3D line model, for example,
		// gives schema "ModelLine3D". "Default" cannot survive here, because the type was already
		// checked above.
		geomType = "Default";
		if (model.getDefinition().getSpatialObjectType() == 6)
			geomType = is3D ? "Area3D" : "Area2D";
		if (model.getDefinition().getSpatialObjectType() == 5)
			geomType = is3D ? "Line3D" : "Line2D";
		if (model.getDefinition().getSpatialObjectType() == 1)
			geomType = is3D ? "Point3D" : "Point2D";

		// Every element goes into the DGN model "Default", under the schema "Model"+geomType, with
		// the attribute set's name as the class.
		modelName = new WString("Default");
		Message.print("DGNDriver", "Saving with model name '" + modelName + "'");
		schemaName = new WString("Model" + geomType);
		Message.print("DGNDriver", "Saving with schema name '" + schemaName
				+ "'");
		className = new WString(attributeSet.getName());
		Message.print("DGNDriver", "Saving with class name '" + className + "'");

		String attributes;
		String[] schemaAttributeNames;
		String[] schemaAttributeTypes;

		// Create the dgn schema definition
		// (attribute types: 1 boolean, 2-4 int, 5 long, 6-7 double, 8 string)
		attributes = "";
		// Each attribute becomes one "name<TAB>type" line, with lines joined by newlines.
		// Attributes id (type 4) and label (type 8), for example, give "id\tint\nlabel\tstring".
		// Unlisted type codes fall back to "string". Names and type words are also kept in arrays
		// indexed like the attribute set, so the per-object text repeats them exactly.
		schemaAttributeNames = new String[attributeSet.size()];
		schemaAttributeTypes = new String[attributeSet.size()];
		for (attrIndex = 0; attrIndex < attributeSet.size(); attrIndex++) {
			attrDefinition = attributeSet.get(attrIndex);
			dgnType = attrDefinition.getType();
			attrTypeDesc = "string";
			if (dgnType == 1)
				attrTypeDesc = "boolean";
			if (dgnType == 2)
				attrTypeDesc = "int";
			if (dgnType == 3)
				attrTypeDesc = "int";
			if (dgnType == 4)
				attrTypeDesc = "int";
			if (dgnType == 5)
				attrTypeDesc = "long";
			if (dgnType == 6)
				attrTypeDesc = "double";
			if (dgnType == 7)
				attrTypeDesc = "double";
			if (dgnType == 8)
				attrTypeDesc = "string";
			schemaAttributeTypes[attrIndex] = attrTypeDesc;
			dgnName = attrDefinition.getName();
			schemaAttributeNames[attrIndex] = dgnName;
			if (attrIndex > 0)
				attributes += "\n";
			attributes += dgnName;
			attributes += "\t";
			attributes += attrTypeDesc;
			Message.print("DGNDriver", "Adding attribute '"
					+ attrDefinition.getName() + "' ("
					+ attrDefinition.getTypeDescription() + ") as dgn name '"
					+ dgnName + "' type '" + attrTypeDesc + "'");
		}

		// create the schema
		wSchemaError = sdk.ImportDgnSchema(handle, schemaName, className,
				new WString(attributes));
		// Each failed SDK call from here on closes the handle before returning false.
		if (!LibHost.isMethodCallOK(wSchemaError, "ImportDgnSchema")) {
			sdk.CloseDgnFile(handle);
			return false;
		}
		Message.print("DGNDriver", "ImportSchema ok");

		// The schema is saved into the file before any element that refers to it is added.
		wSaveError = sdk.SaveDgnFile(handle);
		if (!LibHost.isMethodCallOK(wSaveError, "SaveDgnFile")) {
			sdk.CloseDgnFile(handle);
			return false;
		}
		Message.print("DGNDriver", "Save ok");

		cs = new ArrayList<Coordinate>();
		// geometryName is fixed by the first point, area or line object met, and then reused for
		// every later element. The counters record how many objects were seen and how many were
		// added.
		geometryName = null;
		importedCount = 0;
		objectCount = 0;
		for (SpatialInformationObject object : (List<SpatialInformationObject>) (List) model.listObjects()) {
			soi = object;
			geometry = soi.getSpatialObject();

			// Read the geometry
			objectCount++;
			// One coordinate list is reused for all objects, so it must be cleared before each
			// object is collected.
			cs.clear();
			if (geometry instanceof SpatialPoint) {
				if (geometryName == null)
					geometryName = new WString("PointString");
				ss = (SpatialPoint) geometry;
				coordinates = ss.getCoordinates();
				for (pointIndex = 0; pointIndex < coordinates.length; pointIndex++) {
					cs.add(coordinates[pointIndex]);
				}
			} else if (geometry instanceof SpatialArea) {
				if (geometryName == null)
					geometryName = new WString("Shape");
				sa = (SpatialArea) geometry;
				// Only part 0 of the area's path is written; any further parts are dropped.
				p = sa.getPath().getPart(0);
				coordinates = p.listCoordinates();
				for (pointIndex = 0; pointIndex < coordinates.length; pointIndex++) {
					cs.add(coordinates[pointIndex]);
				}
			} else if (geometry instanceof SpatialLine) {
				if (geometryName == null)
					geometryName = new WString("LineString");
				sl = (SpatialLine) geometry;
				// As with areas, only the first part of a line's path is written.
				p = sl.getPath().getPart(0);
				coordinates = p.listCoordinates();
				for (pointIndex = 0; pointIndex < coordinates.length; pointIndex++) {
					cs.add(coordinates[pointIndex]);
				}
			} else {
				// Objects of any other geometry are skipped, but they stay in objectCount, so the
				// final log shows them as not added.
				continue;
			}

			// Builds a flat comma-separated list of x, y and z for each point in order. Two points
			// therefore yield six values, and Z is written even for a 2D seed.
			sc = new StringBuilder();
			for (pointIndex = 0; pointIndex < cs.size(); pointIndex++) {
				if (pointIndex > 0)
					sc.append(",");
				c = cs.get(pointIndex);
				sc.append("" + c.getX());
				sc.append(",");
				sc.append("" + c.getY());
				sc.append(",");
				sc.append("" + c.getZ());
			}

			at = soi.getAttributeSet(dataSet, model.getDefinition(),
					attributeSet);
			// Objects without an attribute row are skipped after their geometry text has been
			// built, and they are not counted as added.
			if (at == null)
				continue;

			// Read the attributes
			sAtts = new StringBuilder();
			// Builds one "name<TAB>type<TAB>value" line per attribute. For example, id 7 and label
			// A give "id\tint\t7\nlabel\tstring\tA". Each typed getter receives false, 0 or an
			// empty string as its fallback value. Type codes outside 1 to 8 leave the value empty
			// under the "string" schema type.
			for (attrIndex = 0; attrIndex < attributeSet.size(); attrIndex++) {
				attrDefinition = attributeSet.get(attrIndex);
				at_type = attrDefinition.getType();
				at_name = schemaAttributeNames[attrIndex];
				at_dgnType = schemaAttributeTypes[attrIndex];
				at_value = "";

				if (at_type == 1)
					at_value = "" + at.getBooleanAt(soi, attributeSet,
							attrDefinition, attrIndex, false);
				if (at_type == 2)
					at_value = "" + at.getInt1At(soi, attributeSet,
							attrDefinition, attrIndex, (byte) 0);
				if (at_type == 3)
					at_value = "" + at.getInt2At(soi, attributeSet,
							attrDefinition, attrIndex, (short) 0);
				if (at_type == 4)
					at_value = "" + at.getInt4At(soi, attributeSet,
							attrDefinition, attrIndex, 0);
				if (at_type == 5)
					at_value = "" + at.getInt8At(soi, attributeSet,
							attrDefinition, attrIndex, (long) 0);
				if (at_type == 6)
					at_value = "" + at.getFloat4At(soi, attributeSet,
							attrDefinition, attrIndex, 0.0f);
				if (at_type == 7)
					at_value = "" + at.getFloat8At(soi, attributeSet,
							attrDefinition, attrIndex, 0.0);
				if (at_type == 8)
					at_value = "" + at.getStringAt(soi, attributeSet,
							attrDefinition, attrIndex, "");
				if (attrIndex > 0)
					sAtts.append("\n");
				sAtts.append(at_name);
				sAtts.append("\t");
				sAtts.append(at_dgnType);
				sAtts.append("\t");
				sAtts.append(at_value);
			}

			// Per-object logging happens only for models with fewer than 500 objects.
			if (model.getObjectCount() < 500) {
				Message.print("DGNDriver", "Adding object "
						+ soi.getObjectId() + " with " + cs.size() + " points");
			}
			wModelError = sdk.AddDgnElement(handle, modelName, schemaName,
					className, new WString(sc.toString()), geometryName,
					new WString(sAtts.toString()));
			// A single rejected element ends the whole write. Because writeFile passes a temporary
			// name, the real target file is untouched at that point.
			if (!LibHost.isMethodCallOK(wModelError, "AddDgnElement")) {
				sdk.CloseDgnFile(handle);
				return false;
			}
			importedCount++;
		}

		// The final save persists all elements. A failure in the close that follows still makes
		// the method return false.
		wSaveError = sdk.SaveDgnFile(handle);
		if (!LibHost.isMethodCallOK(wSaveError, "SaveDgnFile")) {
			sdk.CloseDgnFile(handle);
			return false;
		}
		Message.print("DGNDriver", "Save ok, " + importedCount + " of "
				+ objectCount + " objects added");

		wCloseError = sdk.CloseDgnFile(handle);
		if (!LibHost.isMethodCallOK(wCloseError, "CloseDgnFile"))
			return false;
		Message.print("DGNDriver", "Close ok");
		return true;
	}

	/**
	 * Create the file
	 * 
	 * @param fileName
	 *            Name of the dgn file to create
	 * @param dataSet
	 *            Reference to the dataset definition
	 * @return true if ok
	 */
	public static boolean writeFile(String fileName, DataSet dataSet)
			throws Exception {
		LibDgnPlatformSDK sdk;
		Model[] models;
		Model model;
		String tempFileName;
		String resultFileName;
		boolean isOk;

		// Without the native library no file is created, and the caller gets false.
		sdk = LibHost.getLibInstance();
		if (sdk == null) {
			Message.print("DGNDriver", "The DGN library was not found");
			return false;
		}

		// Only the first merged model is written; any further models the merger returns are not
		// saved.
		models = ModelMerger.createModels(dataSet);
		dataSet.getLegend();
		if (models.length < 1) {
			Message.print("DGNDriver",
					"At least one model is needed in the dataset");
			return false;
		}
		model = models[0];

		// Writing goes to a sibling name, for example "roads.dgn.temp" for "roads.dgn", so an
		// existing target stays in place until writeModel succeeds.
		tempFileName = fileName + ".temp";
		Message.print("DGNDriver", "Writing DGN file '" + tempFileName + "'");
		isOk = writeModel(tempFileName, dataSet, model, sdk);
		if (!isOk) {
			Message.print("DGNDriver", "The write of the model failed");
			return false;
		}

		// Any existing file at the target is deleted just before the temporary file is renamed
		// into its place.
		if (FileSystem.exists(fileName))
			FileSystem.deleteFile(fileName);

		resultFileName = fileName;
		isOk = FileSystem.renameFile(tempFileName, resultFileName);
		if (!isOk) {
			Message.print("DGNDriver", "Failed to rename file '"
					+ tempFileName + "' to '" + resultFileName + "'");
			return false;
		}
		Message.print("DGNDriver", "Created DGN file '" + resultFileName + "'");
		return true;
	}
}
