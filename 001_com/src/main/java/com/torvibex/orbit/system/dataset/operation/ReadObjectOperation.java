/*
 * Describes a request to read one object, given by model and object identifier, from a named
 * dataset, and returns it wrapped in a ReadObjectResult. The three fields are set by the
 * constructor or by setPropertyValue, which matches definitions by identity. runOperation fetches
 * a one-element batch with no view, then searches what comes back for an entry whose own
 * identifier matches. If no entry matches, the result carries null.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reads one object of a dataset model.
 */
public final class ReadObjectOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition objectIdProperty = new DataPropertyDefinition("ObjectId","o","5",false);
	private static final DataPropertyDefinition[] propertyDefinitions = { dataSetNameProperty,modelIdProperty,objectIdProperty };

	/**
	 * Both identifiers are plain longs, so a blank instance built by newDataObject holds 0 for
	 * each until the initializer sets them.
	 */
	private String dataSetName; private long modelId; private long objectId;

	/**
	 * @param dataSetName Dataset to read
	 * @param modelId Model of the object
	 * @param objectId Identifier of the object
	 */
	public ReadObjectOperation(String dataSetName, long modelId, long objectId) {
		this.dataSetName = dataSetName; this.modelId = modelId; this.objectId = objectId;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The name starts as null and both identifiers as 0, and these values remain for any
		// property the initializer leaves unset.
		return init.setPropertyValues(new ReadObjectOperation(null,0L,0L));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Uses == against the static definitions, so only those exact instances are recognised.
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==objectIdProperty) vs.setLong(objectId);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==objectIdProperty) objectId = vg.getLong();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { dataSetName }; }
	/**
	 * The result holds null when the model has no object with this identifier.
	 */
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet dataSet = group.getDataSet(dataSetName);
		// The single identifier is wrapped in an array because getObjects takes a batch, and the
		// null cast picks the overload that takes a ViewDefinition.
		SpatialInformationObject[] objects = dataSet.getObjects(modelId,new long[] { objectId },(ViewDefinition)null);
		SpatialInformationObject object = null;
		// The loop ends at the first match, or when the array is null or exhausted. The same
		// target is found whatever the order of the returned array or however many entries it has.
		for (int i=0;(object==null) && (objects!=null) && (i<objects.length);i++) {
			// Each entry is checked by its getObjectId, not by its position; for example, if the
			// array came back as {null, object 7} while asking for 7, the second entry is chosen.
			if ((objects[i]!=null) && (objects[i].getObjectId()==objectId)) object = objects[i];
		}
		// object is still null when nothing matched, which gives the null result that the method
		// comment describes.
		return new ReadObjectResult(object);
	}
}
