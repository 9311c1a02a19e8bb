package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reads the bounds of a dataset, or of one of its models.
 */
public final class GetBoundsOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition dataSetBoundsProperty = new DataPropertyDefinition("DataSetBounds","a","1",false);
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition[] propertyDefinitions = { dataSetNameProperty,dataSetBoundsProperty,modelIdProperty };

	private String dataSetName; private boolean dataSetBounds; private long modelId;

	/**
	 * @param dataSetName Dataset to read
	 * @param dataSetBounds True for the bounds of the whole dataset, false for those of one model
	 * @param modelId Model whose bounds are read when dataSetBounds is false
	 */
	public GetBoundsOperation(String dataSetName, boolean dataSetBounds, long modelId) {
		this.dataSetName = dataSetName; this.dataSetBounds = dataSetBounds; this.modelId = modelId;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new GetBoundsOperation(null,true,0L));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else if (property==dataSetBoundsProperty) vs.setBoolean(dataSetBounds);
		else if (property==modelIdProperty) vs.setLong(modelId);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else if (property==dataSetBoundsProperty) dataSetBounds = vg.getBoolean();
		else if (property==modelIdProperty) modelId = vg.getLong();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { dataSetName }; }
	/**
	 * The result holds null corners when the bounds are not valid, such as for an empty dataset
	 * or an unknown model.
	 */
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet dataSet = group.getDataSet(dataSetName);
		SpatialBounds bounds = dataSetBounds ? dataSet.getBounds() : dataSet.getModelBounds(modelId);
		return createResult(dataSet,bounds);
	}

	/**
	 * Builds a bounds result in the CRS of a dataset.
	 * @param dataSet Dataset the bounds belong to
	 * @param bounds Bounds (may be null)
	 * @return The result
	 * @throws Exception If the dataset description cannot be read
	 */
	static GetBoundsResult createResult(DataSet dataSet, SpatialBounds bounds) throws Exception {
		DataSetDescription description = dataSet.getDataSetDescription();
		String crs = (description==null) ? null : description.getCRS();
		if ((bounds==null) || !bounds.isValid()) return new GetBoundsResult(null,crs);
		return new GetBoundsResult(new Coord2dDouble[] { bounds.getMin2D(),bounds.getMax2D() },crs);
	}
}
