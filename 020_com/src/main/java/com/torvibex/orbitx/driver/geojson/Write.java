package com.torvibex.orbitx.driver.geojson;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.geojson.GeoJSONFeature;
import com.torvibex.orbitx.geojson.GeoJSONGeometry;
import com.torvibex.orbitx.geojson.GeoJSONStorage;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The `Write` class contains methods to write GeoJSON files.
 */
public class Write
 {

	//
	// Methods.
	//

	/**
	 * Create a new geometry from a given spatial object.
	 *
	 * @param object
	 *            The spatial object from which the geometry should be created.
	 * @param CRS
	 *            The input spatial object CRS, or *null* for none.
	 * @return The newly created geometry, or *null* if the geometry could not be
	 *         created.
	 */
	public static GeoJSONGeometry createGeometry(SpatialObject object,
			String CRS)
	 {
		SpatialPoint point;
		SpatialLine line;
		SpatialArea area;

		// The transform is applied to the result of copy(), not to the given object. It is skipped
		// when the CRS is absent or already the format CRS.
		if ((CRS != null) && !Strings.equals(CRS, GeoJSONDriver.RESOURCE_CRS))
		 {
			object = object.copy();
			object.transform(new CRSTransform(CRS, GeoJSONDriver.RESOURCE_CRS),
					false);
		}

		if (object instanceof SpatialPoint)
		 {
			point = (SpatialPoint) object;

			// A point with several coordinates becomes a MultiPoint and one coordinate becomes a
			// Point; zero coordinates falls through and yields null.
			if (point.getCoordinateCount() > 1)
				return GeoJSONGeometry.createMultiPoint(point
						.listCoordinates());
			else if (point.getCoordinateCount() == 1)
				return GeoJSONGeometry.createPoint(point.getCoordinate(0));
		}

		if (object instanceof SpatialLine)
		 {
			line = (SpatialLine) object;

			// A line with several parts becomes a MultiLineString and one part becomes a
			// LineString; a line with no parts yields null.
			if (line.getPartCount() > 1)
				return GeoJSONGeometry.createMultiLineString(line.getPath()
						.listParts());
			else if (line.getPartCount() == 1)
				return GeoJSONGeometry.createLineString(line.getPath().getPart(
						0));
		}

		if (object instanceof SpatialArea)
		 {
			area = (SpatialArea) object;

			// An area always becomes a single Polygon, matching Read, which rejects MultiPolygon.
			return GeoJSONGeometry.createPolygon(area.getPath());
		}

		return null;
	 }

	/**
	 * Add a new feature to a given set of features.
	 *
	 * @param CRS
	 *            The input spatial object CRS, or *null* for none.
	 * @param model
	 *            The model containing the spatial information object.
	 * @param object
	 *            The spatial information object to write.
	 * @param features
	 *            The set of features.
	 * @throws Exception
	 *             If an error occurs while adding the feature.
	 */
	private static void addFeature(String CRS, Model model,
			SpatialInformationObject object, List<GeoJSONFeature> features)
			throws Exception
	 {
		String identifier;
		TreeMap<String, String> properties;
		AttributeSet attributeSet;
		AttributeSet[] attributeSets;
		AttributeSetDefinition ASD;
		GeoJSONGeometry geometry;
		ModelDefinition definition;
		SpatialBounds bounds;

		identifier = null;

		properties = new TreeMap<String, String>();

		definition = model.getDefinition();

		// The set named "Attributes", as Read creates it, is preferred, then the first set. With
		// no set at all, the feature gets no properties.
		ASD = definition.findAttributeSet("Attributes");

		if ((ASD == null) && (definition.getAttributeSetCount() > 0))
			ASD = definition.getAttributeSet(0);

		if (ASD == null)
			properties = null;

		else
		 {
			attributeSets = object.getAttributeSets(null, definition, ASD);

			if (attributeSets.length == 0)
				properties = null;

			else
			 {
				attributeSet = attributeSets[0];

				// Every column, including _feature_id, is read as a string value.
				for (int i = 0; i < ASD.size(); i++)
				 {
					properties
							.put(ASD.get(i).getName(), attributeSet.getStringAt(
									object, ASD, ASD.get(i), i, null));
				}
			}
		}

		if (properties != null)
		 {
			// _feature_id is moved out of the properties and into the feature identifier,
			// reversing what Read added.
			identifier = properties.get("_feature_id");
			properties.remove("_feature_id");
		}

		geometry = createGeometry(object.getSpatialObject(), CRS);

		bounds = object.getSpatialObject().getBoundingBox();

		// An empty bounding box is written as no bbox at all.
		if (bounds.isEmpty())
			bounds = null;

		// Bounds are transformed whenever a CRS is given, even when it already equals the format
		// CRS.
		if (bounds != null)
			if (CRS != null)
				bounds.transformCRS(CRS, GeoJSONDriver.RESOURCE_CRS);

		features.add(GeoJSONFeature.create(identifier, bounds, geometry,
				properties));
	 }

	/**
	 * Find a model with a given name, from a given array of models.
	 *
	 * @param models
	 *            The array of models where the model should be found.
	 * @param name
	 *            The name of the model to find.
	 * @return The found model, or *null* if no model has that name.
	 */
	private static Model findModel(Model[] models, String name)
	 {
		for (int i = 0; i < models.length; i++)
			if (models[i].getDefinition().hasName(name))
				return models[i];

		return null;
	 }

	/**
	 * Write a set of models to the GeoJSON resource identified by the given name.
	 *
	 * @param path
	 *            The resource name.
	 * @param CRS
	 *            The input spatial object CRS, or *null* for none.
	 * @param models
	 *            The set of models.
	 * @throws Exception
	 *             If an error occurs while writing models.
	 */
	public static void write(String path, String CRS, Model[] models)
			throws Exception
	 {
		String text;
		String tempName;
		byte[] data;
		File file;
		File tempFile;
		List<GeoJSONFeature> features;
		Model model;
		Properties properties;
		GeoJSONFeature collection;

		// Output goes first to a ".part" file and is renamed onto the target only once complete. A
		// failure before the rename leaves any existing target file untouched.
		tempName = path + ".part";

		tempFile = new File(tempName);

		properties = Resources.getProperties(Files.replaceExtension(
				tempName, "ini"));

		if (properties == null)
			properties = new Properties();

		// Collect features.

		features = new ArrayList<GeoJSONFeature>();

		// Features are written points first, then lines, then areas. Models with any other name
		// are ignored.
		model = Write.findModel(models, "Points");

		if (model != null)
			for (int i = 0; i < model.getObjectCount(); i++)
				Write.addFeature(CRS, model, model.getObject(i), features);

		model = Write.findModel(models, "Lines");

		if (model != null)
			for (int i = 0; i < model.getObjectCount(); i++)
				Write.addFeature(CRS, model, model.getObject(i), features);

		model = Write.findModel(models, "Areas");

		if (model != null)
			for (int i = 0; i < model.getObjectCount(); i++)
				Write.addFeature(CRS, model, model.getObject(i), features);

		// Save file.

		collection = GeoJSONFeature.createCollection(null,
				features.toArray(new GeoJSONFeature[0]));
		text = GeoJSONStorage.save(collection, true);

		// The text is encoded as UTF-8 before saving.
		data = Strings.stringToBytes(text, "utf-8");

		FileSystem.writeFile(tempName, data);

		file = new File(path);

		// The target is deleted first because File.renameTo may fail when the destination exists.
		// If the rename still fails, the exception names both files and only the ".part" file
		// remains.
		if (file.exists())
			file.delete();

		if (!tempFile.renameTo(file))
			throw new RuntimeException("Write : Failed to rename file '"
					+ tempName + "' to '" + path + "'");
	 }

 }
