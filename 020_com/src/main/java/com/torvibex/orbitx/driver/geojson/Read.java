/*
 * Turns a GeoJSON file into three models named "Points", "Lines" and "Areas" that
 * `GeoJSONDriver.createDataSet` wraps in a memory data-set. `read` parses the text, checks the
 * root and every feature, and gathers the union of property names. It then builds the three models
 * with the same attribute layout and offers every feature to each `add*Object` method. Each of
 * those keeps only the geometry types it handles, so a feature ends up in at most one model. Every
 * model's first attribute column is `_feature_id`, followed by the sorted property names.
 */
package com.torvibex.orbitx.driver.geojson;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.geojson.GeoJSONFeature;
import com.torvibex.orbitx.geojson.GeoJSONStorage;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The `Read` class contains service methods to read from a GeoJSON file.
 */
public class Read
 {

	// Compile-time constants.

	private final static CoordinateModel coordinateModel = CoordinateModel.CM_3D;

	/**
	 * Identifiers for the point, line and area model definitions; every call to `read` reuses them
	 * for its fresh models.
	 */
	private static long pointModelId = Numbers.intToLong(1);
	private static long lineModelId = Numbers.intToLong(2);
	private static long areaModelId = Numbers.intToLong(3);

	// Private methods.

	private static void addAttributes(AttributeSetDefinition ASD, String[] attributeNames)
	 {
		// Column 0 is reserved for the feature identifier, which `createAttributeSet` fills from
		// `feature.getId()`. `read` rejects any feature with a property of this name so it cannot
		// clash with a real property.
		ASD.add(new AttributeDefinition("_feature_id", null, 8, null));

		// Columns follow the given name order, so column i (i ≥ 1) holds `attributeNames[i - 1]`;
		// `createAttributeSet` relies on this layout.
		for (String attributeName : attributeNames)
			ASD.add(new AttributeDefinition("" + attributeName, null, 8, null));
	 }

	/**
	 * Create a new point model.
	 *
	 * @param attributeNames
	 *            The model attribute names.
	 * @return The newly created model.
	 */
	public static Model createPointModel(String[] attributeNames)
	 {
		AttributeSetDefinition ASD;
		ModelDefinition definition;

		// The three create methods build the same attribute layout and differ only in model id,
		// name, spatial type and the last constructor argument.
		ASD = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

		ASD.setShouldHaveAttributeSets(true);

		Read.addAttributes(ASD, attributeNames);

		// 1 is the point spatial object type.
		definition = new ModelDefinition(pointModelId, "Points",
		Read.coordinateModel, 1, 0);

		definition.addAttributeSet(ASD);

		return Model.create(definition);
	 }

	/**
	 * Create a new line model.
	 *
	 * @param attributeNames
	 *            The model attribute names.
	 * @return The newly created model.
	 */
	public static Model createLineModel(String[] attributeNames)
	 {
		AttributeSetDefinition ASD;
		ModelDefinition definition;

		ASD = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

		ASD.setShouldHaveAttributeSets(true);

		Read.addAttributes(ASD, attributeNames);

		// 5 is the path spatial object type.
		definition = new ModelDefinition(lineModelId, "Lines",
		Read.coordinateModel, 5, 1);

		definition.addAttributeSet(ASD);

		return Model.create(definition);
	 }

	/**
	 * Create a new area model.
	 *
	 * @param attributeNames
	 *            The model attribute names.
	 * @return The newly created model.
	 */
	public static Model createAreaModel(String[] attributeNames)
	 {
		AttributeSetDefinition ASD;
		ModelDefinition definition;

		ASD = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

		ASD.setShouldHaveAttributeSets(true);

		Read.addAttributes(ASD, attributeNames);

		// 6 is the area spatial object type.
		definition = new ModelDefinition(areaModelId, "Areas",
		Read.coordinateModel, 6, 2);

		definition.addAttributeSet(ASD);

		return Model.create(definition);
	 }

	private static AttributeSet createAttributeSet(Model model, GeoJSONFeature feature)
	 {
		Object[] values;
		AttributeSetDefinition ASD;
		AttributeSet attributeSet;

		// Attribute set 0 is the one built by the create methods, so its columns match the order
		// from `addAttributes`.
		ASD = model.getDefinition().getAttributeSet(0);

		values = new Object[ASD.size()];

		values[0] = feature.getId();

		// Values are looked up by column name, so a feature missing a property leaves that column
		// to whatever its properties map returns. A feature with no properties map gets null in
		// every column but still keeps its id.
		for (int i = 1; i < values.length; i++)
			values[i] = (feature.getProperties() == null) ? null
					: feature.getProperties().get(ASD.get(i).getName().substring(Strings.getLength("")));

		attributeSet = AttributeSet.create(ASD, 0L, values, true);

		return attributeSet;
	 }

	private static void addPointObject(Model model, GeoJSONFeature feature)
	 {
		AttributeSet attributeSet;
		List<Coordinate> coordinates;
		SpatialInformationObject object;
		SpatialPoint point;

		// Other geometry types are skipped here because `read` offers every feature to all three
		// models.
		if (!Strings.listContains(new String[]
		{ "Point", "MultiPoint" },
				feature.getGeometry().getType()))
			return;

		attributeSet = createAttributeSet(model, feature);
		coordinates = new ArrayList<Coordinate>();

		// A "Point" supplies one coordinate and a "MultiPoint" a list, so both collections are
		// merged. `Write.createGeometry` turns a point with more than one coordinate back into a
		// MultiPoint.
		if (feature.getGeometry().getCoordinate() != null)
			coordinates.add(feature.getGeometry().getCoordinate());

		if (feature.getGeometry().getCoordinateList() != null)
			for (Coordinate coordinate : feature.getGeometry().getCoordinateList())
				coordinates.add(coordinate);

		point = new SpatialPoint(Read.coordinateModel, coordinates.toArray(new Coordinate[0]));

		// The object id is one more than the current object count, so a model already holding two
		// objects gives the next one id 3.
		object = new SpatialInformationObject(Numbers.intToLong(model.getObjectCount() + 1), point,
				new AttributeSet[]
				{ attributeSet });

		model.addObject(object, true);
	 }

	private static void addLineObject(Model model, GeoJSONFeature feature)
	 {
		AttributeSet attributeSet;
		List<SPart> parts;
		SpatialInformationObject object;
		SpatialLine line;

		if (!Strings.listContains(new String[]
		{ "LineString", "MultiLineString" },
				feature.getGeometry().getType()))
			return;

		attributeSet = createAttributeSet(model, feature);
		parts = new ArrayList<SPart>();

		// A single "LineString" part and a "MultiLineString" part list are merged into one path.
		// `Write` emits a MultiLineString again when there is more than one part.
		if (feature.getGeometry().getPart() != null)
			parts.add(feature.getGeometry().getPart());

		if (feature.getGeometry().getPartList() != null)
			for (SPart part : feature.getGeometry().getPartList())
				parts.add(part);

		line = new SpatialLine(SPath.fromParts(parts.toArray(new SPart[0])));

		object = new SpatialInformationObject(Numbers.intToLong(model.getObjectCount() + 1), line,
				new AttributeSet[]
				{ attributeSet });

		model.addObject(object, true);
	 }

	private static void addAreaObject(Model model, GeoJSONFeature feature)
	 {
		AttributeSet attributeSet;
		SPath path;
		SpatialInformationObject object;
		SpatialArea area;

		// Only "Polygon" is accepted; "MultiPolygon" never gets here because `read` rejects it
		// earlier.
		if (!Strings.listContains(new String[]
		{ "Polygon" },
				feature.getGeometry().getType()))
			return;

		attributeSet = createAttributeSet(model, feature);

		path = feature.getGeometry().getPath();

		area = new SpatialArea(path);

		object = new SpatialInformationObject(Numbers.intToLong(model.getObjectCount() + 1), area,
				new AttributeSet[]
				{ attributeSet });

		model.addObject(object, true);
	 }

	/**
	 * Read a set of models from the GeoJSON resource identified by the given
	 * name.
	 *
	 * @param name
	 *            The GeoJSON resource name.
	 * @return The set of models.
	 * @throws Exception
	 *             If an error occurs while reading models.
	 */
	public static Model[] read(String name) throws Exception
	 {
		List<String> lines;
		String text;

		Model pointModel;
		Model lineModel;
		Model areaModel;

		GeoJSONFeature root;

		// The whole file is loaded into memory and its lines are rejoined with "\n" before
		// parsing.
		lines = FileSystem.readWholeTextFile(name);
		text = Strings.join(lines.toArray(new String[0]), "\n");
		root = GeoJSONStorage.load(text);

		if (!Strings.equals(root.getType(), "FeatureCollection"))
			throw new RuntimeException("Unable to read: root feature is expected to be of type 'FeatureCollection'.");

		// Check features.

		for (GeoJSONFeature feature : root.getFeatures())
		 {
			// This validation loop finishes before any model is built, so a single bad feature
			// aborts `read` and no models are returned.
			if ((feature.getProperties() != null) && feature.getProperties().containsKey("_feature_id"))
				throw new RuntimeException("Unable to read: feature should not have a property named '_feature_id'.");

			if (!Strings.equals(feature.getType(), "Feature"))
				throw new RuntimeException("Unable to read: nested feature collections are not supported.");

			// Checking for null geometry here matters because every `add*Object` method calls
			// `getGeometry().getType()` without checking.
			if (feature.getGeometry() == null)
				throw new RuntimeException("Unable to read: features must have a non-null geometry.");

			else if (Strings.equals(feature.getGeometry().getType(), "MultiPolygon"))
				throw new RuntimeException("Unable to read: multi-polygons are not supported.");
		}

		// Get all properties.

		List<String> attributeNames = new ArrayList<String>();

		// Builds the union of property keys across all features without duplicates, so each model
		// gets a column for every key seen anywhere.
		for (GeoJSONFeature feature : root.getFeatures())
		 {
			if (feature.getProperties() != null)
				for (String propertyName : feature.getProperties().keySet())
					if (!attributeNames.contains(propertyName))
						attributeNames.add(propertyName);
		}

		// The case-insensitive sort makes column order independent of feature order, e.g. keys
		// "name", "Age", "city" become Age, city, name.
		Collections.sort(attributeNames, Strings.getCaseInsensitiveComparator());

		// Read points.

		pointModel = Read.createPointModel(attributeNames.toArray(new String[0]));

		// Each feature goes through all three passes, and the type filters inside the add methods
		// pick the single model that takes it.
		for (GeoJSONFeature feature : root.getFeatures())
			Read.addPointObject(pointModel, feature);

		// Read lines.

		lineModel = Read.createLineModel(attributeNames.toArray(new String[0]));

		for (GeoJSONFeature feature : root.getFeatures())
			Read.addLineObject(lineModel, feature);

		// Read areas.

		areaModel = Read.createAreaModel(attributeNames.toArray(new String[0]));

		for (GeoJSONFeature feature : root.getFeatures())
			Read.addAreaObject(areaModel, feature);

		// All three models are always returned, even when empty, under the names `Write.findModel`
		// and `GeoJSONDriver.writeResource` look for.
		return new Model[]
		{ pointModel, lineModel, areaModel };
	 }

 }
