package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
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
 * Reads the text shown for the first object found in an area of a view: the map tip attribute of
 * its model definition, or, for a hyperlink, a named attribute of the map tip attribute set.
 */
public final class GetMapTipOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition layerNameProperty = new DataPropertyDefinition("LayerName","l","9",false);
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition attributeNameProperty = new DataPropertyDefinition("AttributeName","a","9",false);
	private static final DataPropertyDefinition viewProperty = new DataPropertyDefinition("View","v",ViewDefinition.class.getName(),false);
	private static final DataPropertyDefinition boundsProperty = new DataPropertyDefinition("Bounds","b","7",true);
	private static final DataPropertyDefinition hyperlinkProperty = new DataPropertyDefinition("Hyperlink","h","1",false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		layerNameProperty,dataSetNameProperty,attributeNameProperty,viewProperty,boundsProperty,hyperlinkProperty
	};

	private String layerName; private String dataSetName; private String attributeName;
	private ViewDefinition view; private double[] bounds; private boolean hyperlink;

	/**
	 * Map tip of a layer, whose dataset has the layer name.
	 * @param layerName Layer searched
	 * @param view View the area belongs to
	 * @param bounds Area searched: minimum x, minimum y, maximum x, maximum y in the view CRS
	 * @param hyperlink True if the text is used as a hyperlink
	 */
	public GetMapTipOperation(String layerName, ViewDefinition view, double[] bounds, boolean hyperlink) {
		this(layerName,null,null,view,bounds,hyperlink);
	}

	/**
	 * Text of a named attribute of an object of a dataset.
	 * @param layerName Layer searched
	 * @param dataSetName Dataset of the layer (null for the dataset named after the layer)
	 * @param attributeName Attribute read from the map tip attribute set (null for the map tip attribute)
	 * @param view View the area belongs to
	 * @param bounds Area searched: minimum x, minimum y, maximum x, maximum y in the view CRS
	 * @param hyperlink True if the text is used as a hyperlink
	 */
	public GetMapTipOperation(String layerName, String dataSetName, String attributeName, ViewDefinition view, double[] bounds, boolean hyperlink) {
		this.layerName = layerName; this.dataSetName = dataSetName; this.attributeName = attributeName;
		this.view = view; this.bounds = bounds; this.hyperlink = hyperlink;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new GetMapTipOperation(null,null,null,null,new double[0],false));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==layerNameProperty) vs.setString(layerName);
		else if (property==dataSetNameProperty) vs.setString(dataSetName);
		else if (property==attributeNameProperty) vs.setString(attributeName);
		else if (property==viewProperty) vs.setObject(view);
		else if (property==boundsProperty) {
			Object[] values = new Object[bounds.length];
			for (int i=0;i<values.length;i++) values[i] = Double.valueOf(bounds[i]);
			vs.setVariants(values);
		}
		else if (property==hyperlinkProperty) vs.setBoolean(hyperlink);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==layerNameProperty) layerName = vg.getString();
		else if (property==dataSetNameProperty) dataSetName = vg.getString();
		else if (property==attributeNameProperty) attributeName = vg.getString();
		else if (property==viewProperty) view = (ViewDefinition)vg.getObject();
		else if (property==boundsProperty) {
			Object[] values = vg.getVariants();
			bounds = new double[(values==null) ? 0 : values.length];
			for (int i=0;i<bounds.length;i++) bounds[i] = ((Number)values[i]).doubleValue();
		}
		else if (property==hyperlinkProperty) hyperlink = vg.getBoolean();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { (dataSetName!=null) ? dataSetName : layerName }; }
	/**
	 * Models are searched in order; the first object overlapping the area whose text is not null
	 * gives the result. Models without a map tip attribute set are skipped.
	 */
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet dataSet = group.getDataSet(getDataSetNames()[0]);
		if (bounds.length<4) throw new IllegalArgumentException("GetMapTipOperation : The area needs 4 values, not "+bounds.length);
		SpatialBounds area = new SpatialBounds();
		area.addCoordinate(new Coord2dDouble(bounds[0],bounds[1]));
		area.addCoordinate(new Coord2dDouble(bounds[2],bounds[3]));
		ModelDefinition[] definitions = dataSet.getModelDefinitions();
		for (int i=0;i<definitions.length;i++) {
			ModelDefinition definition = definitions[i];
			String setName = definition.getMapTipAttributeSet();
			String name = (attributeName!=null) ? attributeName : definition.getMapTipAttribute();
			if ((setName==null) || (name==null)) continue;
			ModelIterator iterator = dataSet.getModel(definition.getId(),view,false,false,null);
			if (iterator==null) continue;
			try {
				Model block;
				while ((block = iterator.nextBlock()) != null) {
					for (int j=0;j<block.getObjectCount();j++) {
						SpatialInformationObject object = block.getObject(j);
						if (!object.hasBoundingBoxOverlap(area)) continue;
						Object value = object.getAttribute(definition,setName,name);
						if (value!=null) return new GetMapTipResult(value.toString());
					}
				}
			} finally {
				iterator.close();
			}
		}
		return new GetMapTipResult(null);
	}
}
