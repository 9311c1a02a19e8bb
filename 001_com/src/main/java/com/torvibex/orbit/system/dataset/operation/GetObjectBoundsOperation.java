/*
 * Computes one spatial bounds that covers a list of referenced objects in a named dataset. The
 * references are split per model through ObjectReference helpers, which are given the operation's
 * own dataset name. Each model's objects are fetched in a single call with no view, and every
 * bounding box found is added to one SpatialBounds. GetBoundsOperation.createResult then builds
 * the result from the dataset and those bounds, so this operation gives the same kind of result as
 * that one. Properties are read and written through the same identity-matched definitions as the
 * other operations.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reads the bounds covering a list of objects of a dataset. References to other datasets are
 * ignored.
 */
public final class GetObjectBoundsOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition referencesProperty = new DataPropertyDefinition("References","r",ObjectReference.class.getName(),true);
	private static final DataPropertyDefinition[] propertyDefinitions = { dataSetNameProperty,referencesProperty };

	/**
	 * references may point into several datasets; runOperation uses only those whose dataset
	 * matches dataSetName.
	 */
	private String dataSetName; private ObjectReference[] references;

	/**
	 * @param dataSetName Dataset to read
	 * @param references Objects whose bounds are wanted
	 */
	public GetObjectBoundsOperation(String dataSetName, ObjectReference[] references) {
		this.dataSetName = dataSetName; this.references = references;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The blank instance carries an empty references array rather than null, so an initializer
		// that omits References leaves a list with no entries.
		return init.setPropertyValues(new GetObjectBoundsOperation(null,new ObjectReference[0]));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else if (property==referencesProperty) vs.setObjects(references);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// The references array is rebuilt from the getter's objects into a new ObjectReference
		// array sized by vg.getCount().
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else if (property==referencesProperty) references = Types.getTypedArray(vg.getObjects(),new ObjectReference[vg.getCount()]);
		else throw new PropertyNotFoundException(property);
	}

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { dataSetName }; }
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet dataSet = group.getDataSet(dataSetName);
		// Starts as freshly constructed and changes only through add; if no reference matches, it
		// reaches createResult unchanged.
		SpatialBounds bounds = new SpatialBounds();
		// Passing dataSetName here is what drops references to other datasets, as the class
		// comment describes.
		long[] modelIds = ObjectReference.getModels(references,dataSetName);
		for (int i=0;i<modelIds.length;i++) {
			// Identifiers are gathered per model so that each model needs a single getObjects call
			// instead of one per object.
			long[] objectIds = ObjectReference.getObjects(references,dataSetName,modelIds[i]);
			// The cast on null selects the getObjects overload that takes a ViewDefinition, and
			// null asks for no view limit.
			SpatialInformationObject[] objects = dataSet.getObjects(modelIds[i],objectIds,(ViewDefinition)null);
			// A null array and null entries are both skipped, so objects that are not returned add
			// nothing to the bounds.
			for (int j=0;(objects!=null) && (j<objects.length);j++) {
				if (objects[j]!=null) bounds.add(objects[j].getBoundingBox());
			}
		}
		// The bounds are handed over together with the dataset, so createResult can use both when
		// it builds the returned result.
		return GetBoundsOperation.createResult(dataSet,bounds);
	}
}
