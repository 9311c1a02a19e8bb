/*
 * Fetches one named attribute for a list of objects of one model and returns the values in the
 * order the identifiers were given. runOperation resolves the dataset and the model definition,
 * then loads the objects by identifier without a view. It matches each requested identifier to a
 * loaded object and reads that object's attribute through the model definition. The five fields
 * are both the request and its data object properties. The identifiers travel as Long variants and
 * are read back from any Number.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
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
 * Reads the value of one attribute for a list of objects of a dataset model.
 */
public final class GetAttributesOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	/**
	 * Its last argument is true, as for the other array-valued properties of this package, while
	 * the single-valued ones pass false.
	 */
	private static final DataPropertyDefinition objectIdsProperty = new DataPropertyDefinition("ObjectIds","o","5",true);
	private static final DataPropertyDefinition setNameProperty = new DataPropertyDefinition("AttributeSetName","s","9",false);
	private static final DataPropertyDefinition attributeNameProperty = new DataPropertyDefinition("AttributeName","a","9",false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		dataSetNameProperty,modelIdProperty,objectIdsProperty,setNameProperty,attributeNameProperty
	};

	private String dataSetName; private long modelId; private long[] objectIds; private String attributeSetName; private String attributeName;

	/**
	 * @param dataSetName Dataset to read
	 * @param modelId Model of the objects
	 * @param objectIds Identifiers of the objects
	 * @param attributeSetName Attribute set holding the attribute
	 * @param attributeName Attribute to read
	 */
	public GetAttributesOperation(String dataSetName, long modelId, long[] objectIds, String attributeSetName, String attributeName) {
		this.dataSetName = dataSetName; this.modelId = modelId; this.objectIds = objectIds;
		this.attributeSetName = attributeSetName; this.attributeName = attributeName;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The empty identifier array, not null, lets getPropertyValue and runOperation read its
		// length even when the initializer sets no identifiers.
		return init.setPropertyValues(new GetAttributesOperation(null,0L,new long[0],null,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==objectIdsProperty) {
			// Primitive identifiers are boxed one by one because setVariants takes an object
			// array.
			Long[] ids = new Long[objectIds.length];
			for (int i=0;i<ids.length;i++) ids[i] = Long.valueOf(objectIds[i]);
			vs.setVariants(ids);
		}
		else if (property==setNameProperty) vs.setString(attributeSetName);
		else if (property==attributeNameProperty) vs.setString(attributeName);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==objectIdsProperty) {
			Object[] values = vg.getVariants();
			// A null variant list becomes an empty array, and each value is narrowed through
			// Number, so an Integer 42 is stored as 42L.
			objectIds = new long[(values==null) ? 0 : values.length];
			for (int i=0;i<objectIds.length;i++) objectIds[i] = ((Number)values[i]).longValue();
		}
		else if (property==setNameProperty) attributeSetName = vg.getString();
		else if (property==attributeNameProperty) attributeName = vg.getString();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { dataSetName }; }
	/**
	 * The values follow the order of the requested identifiers; an object that is missing, or
	 * has no such attribute, gives null.
	 */
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet dataSet = group.getDataSet(dataSetName);
		ModelDefinition definition = dataSet.getModelDefinition(modelId);
		// A missing model fails the whole request, while missing objects only yield null values.
		if (definition==null) throw new RuntimeException("GetAttributesOperation : Model "+modelId+" not found in dataset '"+dataSetName+"'");
		// The cast on null selects the getObjects overload that takes a view, with no view
		// applied.
		SpatialInformationObject[] objects = dataSet.getObjects(modelId,objectIds,(ViewDefinition)null);
		Object[] values = new Object[objectIds.length];
		for (int i=0;i<objectIds.length;i++) {
			// Each requested identifier scans the loaded objects and takes the first match,
			// passing over null entries and a null array. For identifiers {7,3,7} and loaded
			// objects [o3,o7], the values are [attribute of o7, attribute of o3, attribute of o7].
			// Duplicates therefore repeat a value, and the cost is identifiers times objects.
			for (int j=0;(objects!=null) && (j<objects.length);j++) {
				if ((objects[j]!=null) && (objects[j].getObjectId()==objectIds[i])) {
					values[i] = objects[j].getAttribute(definition,attributeSetName,attributeName);
					break;
				}
			}
		}
		return new GetAttributesResult(values);
	}
}
