package com.torvibex.app.ext.orbit.objects;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.DataObjectResult;
import com.torvibex.orbit.system.dataset.operation.change.AddObjects;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObjects;
import com.torvibex.orbit.system.dataset.operation.change.UpdateSpatialObject;
import com.torvibex.tool.dataobject.standard.LongArrayDataObject;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Primitive functions to manipulate points datasets.
 */
public final class PointOperations
{
	/** Should never be used **/
	private PointOperations()
	{
	}

	/**
	 * Create an attribute key definition with the set name 'Attributes'.
	 */
	private static AttributeKeyDefinition attributeKeyDefinition(
		String[] names)
	{
		// "Attributes" matches the set name given by the createModelDefinition overload that takes
		// no set name.
		return new AttributeKeyDefinition("Attributes", names);
	}

	/**
	 * Create an attribute key definition with the set name as passed.
	 */
	private static AttributeKeyDefinition attributeKeyDefinition(String setName,
		String[] names)
	{
		return new AttributeKeyDefinition(setName, names);
	}

	/**
	 * Finds a set of objects with key values
	 */
	static long[] findObjectIds(DataSetGroup dataSet, DataSet ds, long modelId, String[] names,
		Object[][] values) throws Exception
	{
		DataObjectResult result = (DataObjectResult) dataSet.runOperation(
			new FindObjects(ds.getDataSetName(), modelId,
				attributeKeyDefinition(names), AttributeKeyValue.create(values)));

		// A null operation result is passed on as null rather than as an empty array.
		if (result == null)
		{
			return null;
		}
		// The result is expected to hold a LongArrayDataObject; any other type throws
		// ClassCastException.
		LongArrayDataObject lado = (LongArrayDataObject) result.getResult();
		return lado.getArray();
	}

	/**
	 * Finds a set of objects with key values
	 */
	static long[] findObjectIds(DataSetGroup dataSet, DataSet ds, long modelId, String setName,
		String[] names, Object[][] values) throws Exception
	{
		DataObjectResult result = (DataObjectResult) dataSet.runOperation(
			new FindObjects(ds.getDataSetName(), modelId,
				attributeKeyDefinition(setName, names), AttributeKeyValue.create(values)));

		// A null operation result is passed on as null rather than as an empty array.
		if (result == null)
		{
			return null;
		}
		LongArrayDataObject lado = (LongArrayDataObject) result.getResult();
		return lado.getArray();
	}

	/**
	 * Finds a set of objects with key values
	 */
	static long[] findObjectIds(I_DataSet ds, long modelId, String[] names,
		Object[][] values) throws Exception
	{
		DataObjectResult result = (DataObjectResult) ds.runOperation(
			new FindObjects(ds.getDataSetName(), modelId,
				attributeKeyDefinition(names), AttributeKeyValue.create(values)));

		// A null operation result is passed on as null rather than as an empty array.
		if (result == null)
		{
			return null;
		}
		LongArrayDataObject lado = (LongArrayDataObject) result.getResult();
		return lado.getArray();
	}

	/**
	 * Finds a set of objects with key values
	 */
	static long[] findObjectIds(I_DataSet ds, long modelId, String setName,
		String[] names, Object[][] values) throws Exception
	{
		DataObjectResult result = (DataObjectResult) ds.runOperation(
			new FindObjects(ds.getDataSetName(), modelId,
				attributeKeyDefinition(setName, names), AttributeKeyValue.create(values)));

		// A null operation result is passed on as null rather than as an empty array.
		if (result == null)
		{
			return null;
		}
		LongArrayDataObject lado = (LongArrayDataObject) result.getResult();
		return lado.getArray();
	}

	/**
	 * Creates a model definition for the given parameters.
	 */
	static ModelDefinition createModelDefinition(long modelId, int geometryType,
		int geometryDimension, String[] attributeNames, int[] attributeTypes)
	{
		ArrayList<AttributeDefinition> ads = new ArrayList<AttributeDefinition>();

		for (int i = 0; i < attributeNames.length; i++)
		{
			// With no types given, every attribute gets type 8. Otherwise attributeTypes must be
			// at least as long as attributeNames or indexing throws.
			if (attributeTypes == null)
			{
				ads.add(new AttributeDefinition(attributeNames[i], "",
					8, null));
			}
			else
			{
				ads.add(new AttributeDefinition(attributeNames[i], "",
					attributeTypes[i], null));
			}
		}

		// The set name must stay "Attributes": the addObjects overload without a set name looks
		// the set up by that name.
		AttributeSetDefinition asd = new AttributeSetDefinition(
			AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

		for (AttributeDefinition ad : ads)
		{
			asd.add(ad);
		}

		ArrayList<AttributeSetDefinition> asets = 
			new ArrayList<AttributeSetDefinition>();

		asets.add(asd);

		// Every model created here is 2D, named "Model", and holds exactly one attribute set.
		return ModelDefinition.create2(modelId, "Model", CoordinateModel.CM_2D,
			geometryType, geometryDimension, asets);
	}

	/**
	 * Creates a Model definition for the given parameters.
	 */
	static ModelDefinition createModelDefinition(long modelId, String attributeSet,
		int geometryType, int geometryDimension, String[] attributeNames,
		int[] attributeTypes)
	{
		ArrayList<AttributeDefinition> ads = new ArrayList<AttributeDefinition>();

		for (int i = 0; i < attributeNames.length; i++)
		{
			// With no types given, every attribute gets type 8. Otherwise attributeTypes must be
			// at least as long as attributeNames or indexing throws.
			if (attributeTypes == null)
			{
				ads.add(new AttributeDefinition(attributeNames[i], "",
					8, null));
			}
			else
			{
				ads.add(new AttributeDefinition(attributeNames[i], "",
					attributeTypes[i], null));
			}
		}

		AttributeSetDefinition asd = new AttributeSetDefinition(
			AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, attributeSet);

		for (AttributeDefinition ad : ads)
		{
			asd.add(ad);
		}

		ArrayList<AttributeSetDefinition> asets = 
			new ArrayList<AttributeSetDefinition>();

		asets.add(asd);

		return ModelDefinition.create2(modelId, "Model", CoordinateModel.CM_2D,
			geometryType, geometryDimension, asets);
	}

	/**
	 * Create or gets the existing model definition for the given model.
	 */
	static ModelDefinition getOrCreateModelDefinition(I_DataSet ds,
		long modelId, int geometryType, int geometryDimension,
		String[] attributeNames, int[] attributeTypes) throws Exception
	{
		// An existing definition is returned unchanged; the geometry and attribute arguments are
		// then ignored, even if they differ from it.
		ModelDefinition md = ds.getModelDefinition(modelId);

		if (md != null)
		{
			return md;
		}

		return createModelDefinition(modelId, geometryType, geometryDimension,
			attributeNames, attributeTypes);
	}

	/**
	 * Create or get a model definition.
	 */
	static ModelDefinition getOrCreateModelDefinition(I_DataSet ds,
		long modelId, String attributeSet, int geometryType,
		int geometryDimension, String[] attributeNames, int[] attributeTypes)
		throws Exception
	{
		// An existing definition is returned unchanged; the geometry and attribute arguments are
		// then ignored, even if they differ from it.
		ModelDefinition md = ds.getModelDefinition(modelId);

		if (md != null)
		{
			return md;
		}

		return createModelDefinition(modelId, attributeSet, geometryType,
			geometryDimension, attributeNames, attributeTypes);
	}

	/**
	 * Creates an attribute set given the names and values
	 */
	static AttributeSet createAttributeSet(AttributeSetDefinition asd,
		String[] names, Object[] values)
	{
		// Names and values are paired by index, so both arrays must have the same length.
		if (values.length != names.length)
		{
			throw new IllegalArgumentException("PointOperations : "
				+ "The number of names " + names.length + " does not match the"
				+ " number of values " + values.length);
		}

		AttributeSet atts = AttributeSet.createDefault(asd, 1L);
		String o;
		Object obj;
		AttributeDefinition ad;

		for (int i = 0; i < names.length; i++)
		{
			String name = names[i];
			obj = values[i];

			if (obj == null)
			{
				o = null;
			}
			else
			{
				// Each value goes through its string form and is parsed back by the attribute
				// definition, so any type whose toString the definition can parse is accepted; for
				// example Integer 42 becomes "42" and is then read as the attribute's own type. A
				// null value stays null.
				o = obj.toString();
			}

			int index = (asd.indexOf(name));

			// An unknown attribute name is only logged, not fatal; that attribute keeps the value
			// given by createDefault.
			if (index < 0)
			{
				Message.print("PointOperations", "Attribute '" + name
					+ "' not found in table " + asd);
			}
			else
			{
				ad = asd.get(index);
				atts.setObject(asd, index, ad.valueFromString(o));
			}
		}

		return atts;
	}

	/**
	 * Creates the objects.
	 */
	private static SpatialInformationObject[] createObjects(
		CoordinateModel model, Coordinate[] points, AttributeSetDefinition asd,
		String[] names, Object[][] values)
	{
		SpatialPoint geom;
		Coordinate coord;
		SpatialInformationObject[] objects = 
			new SpatialInformationObject[points.length];

		// One object per point; values must have at least points.length rows, and row i supplies
		// the attributes of point i.
		for (int i = 0; i < objects.length; i++)
		{
			AttributeSet atts = PointOperations.createAttributeSet(asd, names,
				values[i]);
			AttributeSet[] atsets = new AttributeSet[] { atts };
			coord = points[i];
			//Recreate the coordinate in the model's coordinate system
			coord = model.createXYZ(
				coord.getX(),
				coord.getY(),
				coord.getZ());
			
			geom = SpatialPoint.create(model, coord);
			// Every new object is built with id 0 and a single attribute set.
			objects[i] = new SpatialInformationObject(0L, geom, atsets);
		}

		return objects;
	}

	/**
	 * Add a list of points to the model.<br/>
	 * If objects already exist in the model with the same key(s), they are
	 * deleted before the new ones are added.
	 */
	public static long[] addObjects(I_DataSet ds, long modelId,
		String[] attributeNames, int[] attributeTypes, String[] keys,
		Coordinate[] points, Object[][] values) throws Exception
	{
		Message.print("PointOperations", "Adding " + points.length
			+ " points to model " + modelId + " of dataset '"
			+ ds.getDataSetName() + "'");
		//Creates the model definition if necessary
		ModelDefinition md = getOrCreateModelDefinition(ds, modelId,
			1,
			0, attributeNames,
			attributeTypes);
		//Gets the default attribute set
		AttributeSetDefinition asd = md.findAttributeSet("Attributes");

		// This is reached when an existing model definition has no set named "Attributes".
		if (asd == null)
		{
			throw new RuntimeException("PointOperations : No default attribute"
				+ " set in model " + md);
		}

		//Creates a list of objects with the attributes in the default
		//attribute set
		SpatialInformationObject[] objects = PointOperations.createObjects(
			md.getCoordinateModel(), points, asd, attributeNames, values);

		//Check the one time functions
		for (SpatialInformationObject object : objects)
		{
			AttributeFunctionManager.checkOneTimeFunctions(ds, md, null, object);
		}

		//Check the objects
		for (SpatialInformationObject object : objects)
		{
			String errorMessage = md.checkObject(object);

			if (errorMessage != null)
			{
				throw new RuntimeException("PointOperations : Invalid object"
					+ " to add to model, reason is '" + errorMessage + "'");
			}
		}

		//Finds the objects to remove
		AttributeKeyDefinition akd = new AttributeKeyDefinition("Attributes", keys);
		// Key values are read back from the built objects rather than from the raw values array,
		// so each key has already been converted through its attribute definition's
		// valueFromString and matches how stored objects hold it.
		Object[][] keyValues = new Object[objects.length][];

		for (int i = 0; i < objects.length; i++)
		{
			keyValues[i] = akd.getKey(md, objects[i]).getValue();
		}

		//Get the ids to change
		long[] ids = PointOperations.findObjectIds(ds, modelId, keys, keyValues);
		//Prepares the changes
		RemoveObjects removeChange = new RemoveObjects(modelId, ids);
		AddObjects addChange = new AddObjects(modelId, objects);
		//Do those changes
		DataSetChangeList result = ds.change(DataSetChangeList.fromArray(
			new DataSetChange[]
			{
				removeChange,
				addChange
			}), true);
		//Get the list of the objets ids
		removeChange = (RemoveObjects) result.get(1);
		Message.print("PointOperations", "Added " + points.length
			+ " points to model " + modelId + " of dataset '"
			+ ds.getDataSetName() + "'");

		return removeChange.getObjectIds();
	}

	/**
	 * Add a list of points to the model.<br/>
	 * If objects already exist in the model with the same key(s), they are
	 * deleted before the new ones are added.
	 */
	public static long[] addObjects(I_DataSet ds, long modelId,
		String setName, String[] attributeNames, int[] attributeTypes,
		String[] keys, Coordinate[] points, Object[][] values) throws Exception
	{
		Message.print("PointOperations", "Adding " + points.length
			+ " points to model " + modelId + " of dataset '"
			+ ds.getDataSetName() + "'");
		//Creates the model definition if necessary
		ModelDefinition md = getOrCreateModelDefinition(ds, modelId, setName,
			1,
			0, attributeNames,
			attributeTypes);
//		Gets the default attribute set
		AttributeSetDefinition asd = md.findAttributeSet(setName);

		// This is reached when an existing model definition has no set with the requested name.
		if (asd == null)
		{
			throw new RuntimeException("PointOperations : No default attribute"
				+ " set in model " + md);
		}

		//Creates a list of objects with the attributes in the default
		//attribute set
		SpatialInformationObject[] objects = PointOperations.createObjects(
			md.getCoordinateModel(), points, asd, attributeNames, values);

		//Check the one time functions
		for (SpatialInformationObject object : objects)
		{
			AttributeFunctionManager.checkOneTimeFunctions(ds, md, null, object);
		}

		//Check the objects
		for (SpatialInformationObject object : objects)
		{
			String errorMessage = md.checkObject(object);

			if (errorMessage != null)
			{
				throw new RuntimeException("PointOperations : Invalid object"
					+ " to add to model, reason is '" + errorMessage + "'");
			}
		}

		//Finds the objects to remove
		AttributeKeyDefinition akd =
			new AttributeKeyDefinition(setName, keys);
		// Key values are read back from the built objects rather than from the raw values array,
		// so each key has already been converted through its attribute definition's
		// valueFromString.
		Object[][] keyValues = new Object[objects.length][];

		for (int i = 0; i < objects.length; i++)
		{
			keyValues[i] = akd.getKey(md, objects[i]).getValue();
		}

		//Get the ids to change
		long[] ids = PointOperations.findObjectIds(ds, modelId, setName, keys,
			keyValues);

		//Prepares the changes
		RemoveObjects removeChange = new RemoveObjects(modelId, ids);
		AddObjects addChange = new AddObjects(modelId, objects);

		//Do those changes
		DataSetChangeList result = ds.change(DataSetChangeList.fromArray(
			new DataSetChange[]
			{
				removeChange,
				addChange
			}), true);

		//Get the list of the objets ids
		removeChange = (RemoveObjects) result.get(1);
		Message.print("PointOperations", "Added " + points.length
			+ " points to model " + modelId + " of dataset '"
			+ ds.getDataSetName() + "'");

		return removeChange.getObjectIds();
	}

	/**
	 * Add an new object to the model.<br/>
	 * If an object already exists in the model with the same key values,
	 * it is deleted before the new one is added.
	 */
	public static long[] addObject(I_DataSet ds, long modelId, String setName,
		String[] attributeNames, int[] attributeTypes, String[] keys,
		Coordinate[] points, Object[][] values) throws Exception
	{
		Message.print("PointOperations", "Adding point to model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");
		//Creates the model definition if necessary
		ModelDefinition md = getOrCreateModelDefinition(ds, modelId, setName,
			1,
			0, attributeNames,
			attributeTypes);
		//Gets the default attribute set
		AttributeSetDefinition asd = md.findAttributeSet(setName);
		if (asd == null)
		{
			throw new RuntimeException("PointOperations : No default attribute"
				+ " set in model " + md);
		}
		
		//Creates a list of objects with the attributes in the default
		//attribute set
		//Get the model's coordinate system
		CoordinateModel model = md.getCoordinateModel();
		
		//Create the coordinates with the model's coordinate system
		Coordinate[] coords = new Coordinate[points.length];
		Coordinate coord;
		// Each coordinate is rebuilt in the model's coordinate model before all of them form one
		// geometry.
		for (int i = 0; i < coords.length; i++)
		{
			coord = points[i];
			coords[i] = model.createXYZ(
				coord.getX(), coord.getY(), coord.getZ());
		}
		// All coordinates go into one SpatialPoint geometry, and only values[0] is used for its
		// attributes; further rows are ignored.
		SpatialPoint geom = new SpatialPoint(model, coords);
		AttributeSet atts = PointOperations.createAttributeSet(asd,
			attributeNames, values[0]);
		AttributeSet[] atsets = new AttributeSet[] { atts };
		SpatialInformationObject o = new SpatialInformationObject(0L, geom,
			atsets);
		SpatialInformationObject[] objects = new SpatialInformationObject[]
		{
			o
		};

		//Check the one time functions
		for (int i = 0; i < objects.length; i++)
		{
			AttributeFunctionManager.checkOneTimeFunctions(ds, md, null,
				objects[i]);
		}

		//Check the objects
		for (int i = 0; i < objects.length; i++)
		{
			String errorMessage = md.checkObject(objects[i]);

			if (errorMessage != null)
			{
				throw new RuntimeException("PointOperations : Invalid object"
					+ " to add to model, reason is '" + errorMessage + "'");
			}
		}

		//Finds the objects to remove
		AttributeKeyDefinition akd =
			new AttributeKeyDefinition(setName, keys);
		// Key values come from the single built object, after string conversion, so the lookup
		// compares like with like.
		Object[][] keyValues = new Object[objects.length][];

		for (int i = 0; i < objects.length; i++)
		{
			keyValues[i] = akd.getKey(md, objects[i]).getValue();
		}

		//Get the ids to change
		long[] ids = PointOperations.findObjectIds(ds, modelId, setName, keys,
			keyValues);

		//Prepares the changes
		RemoveObjects removeChange = new RemoveObjects(modelId, ids);
		AddObjects addChange = new AddObjects(modelId, objects);

		//Do those changes
		DataSetChangeList result = ds.change(DataSetChangeList.fromArray(
			new DataSetChange[]
			{
				removeChange,
				addChange
			}), true);

		//Get the list of the objets ids
		removeChange = (RemoveObjects) result.get(1);
		Message.print("PointOperations", "Added point to model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");

		return removeChange.getObjectIds();
	}

	/**
	 * Finds an object in a model, given a set of keys.
	 */
	public static SpatialInformationObject findObject(I_DataSet ds,
		long modelId, String[] keys, Object[] values) throws Exception
	{
		Message.print("PointOperations", "Finding objects in model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");

		Object[] v2 = values;
		String[] k2 = keys;

		AttributeRestriction ar = new AttributeRestriction(modelId);

		// Each key becomes a restriction with a single allowed value; keys and values are paired
		// by index, so values must be at least as long as keys.
		for (int i = 0; i < k2.length; i++)
		{
			ar.add(new AttributeRestrictionItem("Attributes", k2[i],
				new Object[]
				{
					v2[i]
				}, false));
		}

		SpatialInformationObject[] objects = ds.getObjects(modelId, ar, null);
		Message.print("PointOperations", "Found " + objects.length
			+ " object in model " + modelId + " of dataset '"
			+ ds.getDataSetName() + "'");

		// When several objects match, only the first returned by getObjects is used; none gives
		// null.
		if (objects.length == 0)
		{
			return null;
		}
		else
		{
			return objects[0];
		}
	}

	/**
	 * Finds an object in a model, given a set of keys.
	 */
	public static SpatialInformationObject findObject(I_DataSet ds,
		long modelId, String setName, String[] keys, Object[] values)
		throws Exception
	{
		Message.print("PointOperations", "Finding objects in model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");

		Object[] v2 = values;
		String[] k2 = keys;

		AttributeRestriction ar = new AttributeRestriction(modelId);

		// Each key becomes a restriction with a single allowed value in the given set; keys and
		// values are paired by index.
		for (int i = 0; i < k2.length; i++)
		{
			ar.add(new AttributeRestrictionItem(setName, k2[i],
				new Object[]
				{
					v2[i]
				}, false));
		}

		SpatialInformationObject[] objects = ds.getObjects(modelId, ar, null);
		Message.print("PointOperations", "Found " + objects.length
			+ " object in model " + modelId + " of dataset '"
			+ ds.getDataSetName() + "'");

		// When several objects match, only the first returned by getObjects is used; none gives
		// null.
		if (objects.length == 0)
		{
			return null;
		}
		else
		{
			return objects[0];
		}
	}

	/**
	 * Removes an object in a model, given a set of keys.
	 */
	public static void removeObject(I_DataSet ds, long modelId,
		String[] keys, Object[] values) throws Exception
	{
		// The single key tuple is wrapped as one row so the list version does the work.
		PointOperations.removeObjects(ds, modelId, keys, new Object[][]
			{
				values
			});
	}

	/**
	 * Removes an object in a model, given a set of keys.
	 */
	public static void removeObject(I_DataSet ds, long modelId,
		String setName, String[] names, Object[] values) throws Exception
	{
		// The single key tuple is wrapped as one row so the list version does the work.
		PointOperations.removeObjects(ds, modelId, setName, names, new Object[][]
			{
				values
			});
	}

	/**
	 * Removes a list of objects in a model, given a set of keys.
	 */
	public static void removeObjects(I_DataSet ds, long modelId,
		String[] keys, Object[][] values) throws Exception
	{
		long[] objectIds = PointOperations.findObjectIds(ds, modelId, keys,
			values);

		// With no match, the method returns before logging or issuing any change.
		if (objectIds.length == 0)
		{
			return;
		}

		Message.print("PointOperations", "Removing objects in model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");

		//Do the change
		ds.change(
			DataSetChangeList.fromChange(new RemoveObjects(modelId, objectIds)),
			true);
		Message.print("PointOperations", "Removed objects in model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");
	}

	/**
	 * Removes a list of objects in a model, given a set of keys.
	 */
	public static void removeObjects(I_DataSet ds, long modelId,
		String setName, String[] keys, Object[][] values) throws Exception
	{
		long[] objectIds = PointOperations.findObjectIds(ds, modelId, setName,
			keys, values);

		// With no match, the method returns before logging or issuing any change.
		if (objectIds.length == 0)
		{
			return;
		}

		Message.print("PointOperations", "Removing objects in model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");

		//Do the change
		ds.change(
			DataSetChangeList.fromChange(new RemoveObjects(modelId, objectIds)),
			true);
		Message.print("PointOperations", "Removed objects in model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");
	}

	/**
	 * Updates the geometry of an object of a model, given a set of keys.
	 */
	public static void updateSpatialObject(I_DataSet ds, long modelId,
		String[] keys, Object[] values, Coordinate point) throws Exception
	{
		Message.print("PointOperations", "Updating a point of model "
			+ modelId + " of dataset '" + ds.getDataSetName() + "'");
		// The key values are wrapped as one row, since the lookup takes a row per object.
		long[] objectIds = PointOperations.findObjectIds(ds, modelId, keys,
			new Object[][]
			{
				values
			});

		// The update needs exactly one matching object; zero or several throw before any change is
		// made.
		if (objectIds.length != 1)
		{
			throw new RuntimeException("PointOperations : The key values "
				+ AttributeKeyValue.toString(values) + " should map to 1"
				+ " object, not " + objectIds.length);
		}

		//Creates the geometry
		CoordinateModel model = ds.getModelDefinition(modelId).getCoordinateModel();
		// The new point is rebuilt in the stored model's coordinate model, not the caller's.
		SpatialPoint geom = SpatialPoint.create(model,
			model.createXYZ(point.getX(), point.getY(), point.getZ()));
		//Do the change
		ds.change(DataSetChangeList.fromChange(new UpdateSpatialObject(modelId,
			objectIds[0], geom)), true);
		Message.print("PointOperations", "Updated a point of model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");

	}

	/**
	 * Updates the geometry of an object of a model, given a set of keys.
	 */
	public static void updateSpatialObject(I_DataSet ds, long modelId,
		String setName, String[] keys, Object[] values, Coordinate point)
		throws Exception
	{
		Message.print("PointOperations", "Updating a point of model "
			+ modelId + " of dataset '" + ds.getDataSetName() + "'");
		// The key values are wrapped as one row, since the lookup takes a row per object.
		long[] objectIds = PointOperations.findObjectIds(ds, modelId, setName,
			keys, new Object[][]
				{
					values
				});

		// The update needs exactly one matching object; zero or several throw before any change is
		// made.
		if (objectIds.length != 1)
		{
			throw new RuntimeException("PointOperations : The key values "
				+ AttributeKeyValue.toString(values) + " should map to 1"
				+ " object, not " + objectIds.length);
		}

		//Creates the geometry
		CoordinateModel model = ds.getModelDefinition(modelId).getCoordinateModel();
		SpatialPoint geom = SpatialPoint.create(model,
			model.createXYZ(point.getX(), point.getY(), point.getZ()));

		//Do the change
		ds.change(DataSetChangeList.fromChange(new UpdateSpatialObject(modelId,
			objectIds[0], geom)), true);
		Message.print("PointOperations", "Updated a point of model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");

	}

	/**
	 * Updates the geometry of an object of a model, given a set of keys.
	 */
	public static void updateSpatialObject(I_DataSet ds, long modelId,
		String setName, String[] keys, Object[] values, Coordinate[] points)
		throws Exception
	{
		Message.print("PointOperations", "Updating a point of model "
			+ modelId + " of dataset '" + ds.getDataSetName() + "'");
		// The key values are wrapped as one row, since the lookup takes a row per object.
		long[] objectIds = PointOperations.findObjectIds(ds, modelId, setName,
			keys, new Object[][]
				{
					values
				});

		// The update needs exactly one matching object; zero or several throw before any change is
		// made.
		if (objectIds.length != 1)
		{
			throw new RuntimeException("PointOperations : The key values "
				+ AttributeKeyValue.toString(values) + " should map to 1"
				+ " object, not " + objectIds.length);
		}

		//Creates the geometry
		CoordinateModel model = ds.getModelDefinition(modelId).getCoordinateModel();

		//Create the coordinates with the model's coordinate system
		Coordinate[] coords = new Coordinate[points.length];
		Coordinate coord;

		// Each coordinate is rebuilt in the stored model's coordinate model before all of them
		// form one geometry.
		for (int i = 0; i < coords.length; i++)
		{
			coord = points[i];
			coords[i] = model.createXYZ(
				coord.getX(),
				coord.getY(),
				coord.getZ());
		}

		SpatialPoint geom = new SpatialPoint(model, coords);

		//Do the change
		ds.change(DataSetChangeList.fromChange(new UpdateSpatialObject(modelId,
			objectIds[0], geom)), true);

		Message.print("PointOperations", "Updated a point of model " + modelId
			+ " of dataset '" + ds.getDataSetName() + "'");
	}
}
