package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.Date;

/**
 * Copies the objects of an opened source data set (a file in one of the source formats, with one
 * model) into the data set of a theme: the geometry, the values of the attributes with the same
 * name, and the required attributes of the inventory suite filled in as for a new object.
 */
final class ResourceImport {

	private ResourceImport() {
	}

	/**
	 * Gives the attributes of the source that can become theme attributes: all but the required
	 * ones, marked "add".
	 * @param source the source data set
	 * @return the attributes
	 * @throws Exception when the source cannot be read
	 */
	static ArrayList<ThemaAttribuut> sourceAttributes(I_DataSet source) throws Exception {
		ArrayList<ThemaAttribuut> list = new ArrayList<ThemaAttribuut>();
		AttributeSetDefinition set = firstSet(source.getModelDefinitions()[0]);
		for (int i = 0; set != null && i < set.size(); i++) {
			AttributeDefinition def = set.get(i);
			String name = def.getName().replace(' ', '_');
			if (!InventorySuiteClient.isRequiredAttribute(name))
				continue;
			String type;
			try {
				type = InventorySuiteClient.getDataTypeAttribute(def.getType());
			} catch (IllegalArgumentException ex) {
				/* Other types are kept as text. */
				type = RequiredAttributes.ATTRIBUTE_TYPES_STRING;
			}
			String title = (def.getUserName() == null || def.getUserName().length() == 0) ? def.getName() : def.getUserName();
			list.add(new ThemaAttribuut(name, title, type, true, null, null, null, "add"));
		}
		return list;
	}

	/**
	 * @param source the source data set
	 * @return the spatial type of its objects: "POINT", "LINE", "AREA" or another description
	 * @throws Exception when the source cannot be read
	 */
	static String sourceType(I_DataSet source) throws Exception {
		return SpatialObjectUtil.describeType(source.getModelDefinitions()[0].getSpatialObjectType());
	}

	private static AttributeSetDefinition firstSet(ModelDefinition model) {
		return (model == null || model.getAttributeSetCount() == 0) ? null : model.getAttributeSet(0);
	}

	/**
	 * Copies all objects of the source into the theme data set.
	 * @param client	the inventory suite
	 * @param source	the source data set
	 * @param target	the data set of the theme
	 * @return the number of objects copied
	 * @throws Exception when an object cannot be read or added
	 */
	static int copyObjects(InventorySuiteClient client, I_DataSet source, I_DataSet target) throws Exception {
		ModelDefinition sourceModel = source.getModelDefinitions()[0];
		AttributeSetDefinition sourceSet = firstSet(sourceModel);
		ModelDefinition targetModel = InventorySuiteClient.getModelDefinition(target);
		AttributeSetDefinition targetSet = firstSet(targetModel);
		if (targetSet == null)
			throw new IllegalArgumentException("Theme data set '" + target.getDataSetName() + "' has no attributes");
		String type = SpatialObjectUtil.describeType(targetModel.getSpatialObjectType());

		/* The theme attributes; the object id is given by the data set itself. */
		ArrayList<AttributeDefinition> columns = new ArrayList<AttributeDefinition>();
		for (int i = 0; i < targetSet.size(); i++)
			if (!RequiredAttributes.OG_OBJ_ID.equals(targetSet.get(i).getName()))
				columns.add(targetSet.get(i));
		String[] names = new String[columns.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = columns.get(i).getName();

		SpatialInformationObject[] objects = source.getObjects(sourceModel.getId(), new AttributeRestriction(sourceModel.getId()), null);
		if (objects == null || objects.length == 0)
			return 0;
		String now = InventorySuiteClient.TIMESTAMP_FORMAAT.format(new Date());
		String user = Start.getUsername();

		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		ArrayList<Coordinate> points = new ArrayList<Coordinate>();
		ArrayList<SPath> paths = new ArrayList<SPath>();
		for (SpatialInformationObject object : objects) {
			/* Geometry of the theme's type; other objects are skipped. */
			Object geometry = object.getSpatialObject();
			if ("POINT".equals(type) && geometry instanceof SpatialPoint)
				points.add(((SpatialPoint) geometry).getCoordinate(0));
			else if ("LINE".equals(type) && geometry instanceof SpatialLine)
				paths.add(((SpatialLine) geometry).getPath());
			else if ("AREA".equals(type) && geometry instanceof SpatialArea)
				paths.add(((SpatialArea) geometry).getPath());
			else
				continue;
			AttributeSet values = (sourceSet == null) ? null : object.findAttributeSet(sourceSet.getId());
			Object[] row = new Object[names.length];
			for (int i = 0; i < names.length; i++)
				row[i] = value(columns.get(i), sourceSet, values, object, now, user);
			rows.add(row);
		}
		Message.print("ResourceImport", "Objects copied from '" + source.getDataSetName() + "' to '"
				+ target.getDataSetName() + "' : " + rows.size());
		if (rows.isEmpty())
			return 0;
		Object[][] data = rows.toArray(new Object[0][]);
		if ("POINT".equals(type))
			client.importObjectPoint(target, names, data, points.toArray(new Coordinate[0]));
		else if ("LINE".equals(type))
			client.importObjectLine(target, names, data, paths.toArray(new SPath[0]));
		else
			client.importObjectArea(target, names, data, paths.toArray(new SPath[0]));
		return rows.size();
	}

	/* The value of one theme attribute for a source object. */
	private static Object value(AttributeDefinition column, AttributeSetDefinition sourceSet, AttributeSet values,
			SpatialInformationObject object, String now, String user) {
		String name = column.getName();
		if (name.equals(RequiredAttributes.AIM_CREATE_DATE_TIME) || name.equals(RequiredAttributes.AIM_LAST_MOD_DATE_TIME))
			return now;
		if (name.equals(RequiredAttributes.AIM_CREATE_USER) || name.equals(RequiredAttributes.AIM_LAST_MOD_USER))
			return user;
		if (name.equals(RequiredAttributes.AIM_REF_ID))
			return "0";
		if (!InventorySuiteClient.isRequiredAttribute(name))
			return "";
		/* A source attribute with the same name (spaces as underscores). */
		if (values != null) {
			for (int i = 0; i < sourceSet.size(); i++) {
				AttributeDefinition def = sourceSet.get(i);
				if (!def.getName().replace(' ', '_').equalsIgnoreCase(name))
					continue;
				Object value = values.getObjectAt(object, sourceSet, def, i, null);
				if (value == null)
					break;
				return column.isTypeCompatible(value) ? value : AttributeValue.convert(value, column.getType(), AttributeTypes.getDefaultValue(column.getType()));
			}
		}
		return AttributeTypes.getDefaultValue(column.getType());
	}
}
