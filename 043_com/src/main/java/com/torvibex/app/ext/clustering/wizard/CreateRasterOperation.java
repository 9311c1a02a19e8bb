/*
 * Builds a 2D model of rectangular grid cells over the bounds of a named dataset, or of one object
 * in it, and sets it as the model list of the dataset unit being changed. The six property
 * definitions, getPropertyValue, setPropertyValue and the initializer constructor let the
 * operation's settings be written out and read back. The two direct constructors differ only in
 * whether useObjectId is set. change reads the bounds through a bounds operation on the group and
 * lays out a grid centred on them. It keeps only cells that touch the source data, then sets the
 * model and adjusts the legend.
 */
package com.torvibex.app.ext.clustering.wizard;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.filter.ext.SpatialObjectFilter;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.FilterObjectsOperation;
import com.torvibex.orbit.system.dataset.operation.FilterObjectsResult;
import com.torvibex.orbit.system.dataset.operation.GetBoundsOperation;
import com.torvibex.orbit.system.dataset.operation.GetBoundsResult;
import com.torvibex.orbit.system.dataset.operation.GetObjectBoundsOperation;
import com.torvibex.orbit.system.dataset.operation.ReadObjectOperation;
import com.torvibex.orbit.system.dataset.operation.ReadObjectResult;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

/**
 * Operation to create a raster of cells covering the bounds of a dataset or an object.
 */
public final class CreateRasterOperation implements DataSetChange
{
	/**
	 * The property accessors match definitions by reference, so only these exact instances are
	 * recognised.
	 */
	private static final DataPropertyDefinition MODEL_ID = new DataPropertyDefinition("ModelId", "m", "5", false);
	private static final DataPropertyDefinition OBJECT_ID = new DataPropertyDefinition("ObjectId", "o", "5", false);
	private static final DataPropertyDefinition USE_OBJECT_ID = new DataPropertyDefinition("UseObjectId", "uo", "1", false);
	private static final DataPropertyDefinition CELL_WIDTH = new DataPropertyDefinition("CellWidth", "sw", "7", false);
	private static final DataPropertyDefinition CELL_HEIGHT = new DataPropertyDefinition("CellHeight", "sh", "7", false);
	private static final DataPropertyDefinition EXTERNAL_DATA_SET_NAME = new DataPropertyDefinition("ExternalDataSetName", "ed", "9", false);

	/**
	 * Every entry here needs a branch in both property accessors, otherwise reading or writing it
	 * throws PropertyNotFoundException.
	 */
	private static final DataPropertyDefinition[] PROPERTY_DEFINITIONS = {MODEL_ID, OBJECT_ID, USE_OBJECT_ID, CELL_WIDTH, CELL_HEIGHT, EXTERNAL_DATA_SET_NAME};

	/** Id of target model. */
	private long modelId;
	
	/** Use bounds of a given object. */
	private boolean useObjectId;
	
	/** Id of object to use bounds from. */
	private long objectId;
	
	/** Size of a cell. */
	private double cellWidth;
	
	/** Size of a cell. */
	private double cellHeight;
	
	/** Name of dataset to use for reading bounds. */
	private String externalDataSetName;
	
	/** Source object (if needed). */
    private SpatialObject spatialObject;
    
	/**
	 * Create the operation.
	 * 
	 * @param modelId Id of target model
	 * @param cellWidth Width of a cell
	 * @param cellHeight Height of a cell
	 * @param externalDataSetName Name of dataset to read bounds from
	 */
	public CreateRasterOperation(long modelId, double cellWidth, double cellHeight, String externalDataSetName)
	{
		// useObjectId stays false and objectId stays 0 here, so change uses the bounds of the
		// whole dataset and tests each cell against its objects.
		this.modelId = modelId;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.externalDataSetName = externalDataSetName;
	}
	
	/**
	 * Create the operation.
	 * 
	 * @param modelId Id of target model
	 * @param objectId Id of object to use bounds from
	 * @param cellWidth Width of a cell
	 * @param cellHeight Height of a cell
	 * @param externalDataSetName Name of dataset to read bounds from
	 */
	public CreateRasterOperation(long modelId, long objectId, double cellWidth, double cellHeight, String externalDataSetName)
	{
		this.modelId = modelId;
		this.objectId = objectId;
		// With this flag set, change uses the bounds of the single object and tests cells for
		// overlap with that object's own path.
		useObjectId = true;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.externalDataSetName = externalDataSetName;
	}

	/**
	 * Create from generic parameters (unmarshalling).
	 * 
	 * @param initializer Initializer
	 * @throws Exception Error while initializing
	 */
	public CreateRasterOperation(I_DataObjectInitializer initializer) throws Exception
	{
		// The initializer calls back into setPropertyValue. Any property it does not supply keeps
		// its Java default (0, false or null), and spatialObject is never among the properties.
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions()
	{
		return new DataPropertyDefinitionList(0, PROPERTY_DEFINITIONS, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException
	{
		// Branches compare identity with the static definitions, so a different instance with the
		// same name falls through to PropertyNotFoundException.
		if(definition == MODEL_ID)
			setter.setLong(modelId);
		else if(definition == CELL_WIDTH)
			setter.setDouble(cellWidth);
		else if(definition == CELL_HEIGHT)
			setter.setDouble(cellHeight);
		else if(definition == EXTERNAL_DATA_SET_NAME)
			setter.setString(externalDataSetName);
		else if(definition == OBJECT_ID)
			setter.setLong(objectId);
		else if(definition == USE_OBJECT_ID)
			setter.setBoolean(useObjectId);
		else
			throw new PropertyNotFoundException(definition);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException
	{
		// Mirrors getPropertyValue branch for branch, reading the getter type that matches each
		// field: long, double, String or boolean.
		if(definition == MODEL_ID)
			modelId = getter.getLong();
		else if(definition == CELL_WIDTH)
			cellWidth = getter.getDouble();
		else if(definition == CELL_HEIGHT)
			cellHeight = getter.getDouble();
		else if(definition == EXTERNAL_DATA_SET_NAME)
			externalDataSetName = getter.getString();
		else if(definition == OBJECT_ID)
			objectId = getter.getLong();
		else if(definition == USE_OBJECT_ID)
			useObjectId = getter.getBoolean();
		else
			throw new PropertyNotFoundException(definition);
	}

	@Override
	public String getDescription()
	{
		return "Create raster for dataset '"+externalDataSetName+"' in model "+modelId;
	}

	@Override
	public boolean isStructureChange()
	{
		// change replaces the unit's models and adjusts its legend, and all three change flags
		// report true.
		return true;
	}

	@Override
	public boolean isContentChange()
	{
		return true;
	}

	@Override
	public boolean isDisplayChange()
	{
		return true;
	}
	
	@Override
	public boolean readModels()
	{
		return false;
	}

	@Override
	public DataSetChange change(DataSetUnit source, DataSet dataSet, DataSetGroup group) throws Exception
	{
		// Create empty model in the dataset unit
		AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
		// Each kept cell stores its 1-based column and row index in these two attributes, filled
		// in the loop below with tx+1 and ty+1.
		attributeSetDefinition.add(new AttributeDefinition("CellX", null, 4, null));
		attributeSetDefinition.add(new AttributeDefinition("CellY", null, 4, null));
		
		// The new model reuses modelId, the same id used below to look up the source object in the
		// external dataset.
		ModelDefinition modelDefinition = new ModelDefinition(modelId, "Model", CoordinateModel.CM_2D, 6, 2);
		modelDefinition.addAttributeSet(attributeSetDefinition);
		
		Model model = Model.create(modelDefinition);

		// Get bounds
		DataSetOperation boundsOperation;

		// Without an object id the bounds cover the whole external dataset; with one they cover
		// only the referenced object, looked up under the same modelId.
		if(!useObjectId)
			boundsOperation = new GetBoundsOperation(externalDataSetName, true, 0);
		else
		{
			ObjectReference objectReference = new ObjectReference(externalDataSetName, modelId, objectId);
			boundsOperation = new GetObjectBoundsOperation(externalDataSetName, new ObjectReference[] {objectReference});
		}

		GetBoundsResult boundsResult = (GetBoundsResult)boundsOperation.runOperation(group);
		Coord2dDouble[] bounds = boundsResult.getBounds();
		// With no bounds nothing is changed: the unit keeps its models and the legend is left
		// alone.
		if(bounds == null)
			return null;

		Message.print("CreateRasterOperation", "Bounds to use = "+bounds);
		// bounds[0] is taken as the minimum corner and bounds[1] as the maximum, so width and
		// height come out as extents.
		double x = bounds[0].getX();
		double y = bounds[0].getY();
		double width = bounds[1].getX()-x;
		double height = bounds[1].getY()-y;

		// Create raster
		int columnCount = (int)Math.ceil(width/cellWidth);
		// Counts round up so the grid covers the whole extent; for example, width 10 with
		// cellWidth 4 gives ceil(2.5)=3 columns. Cell sizes must be positive, because a zero
		// divisor makes the quotient infinite and the cast yields Integer.MAX_VALUE. A zero extent
		// with a positive cell size gives no cells.
		int rowCount = (int)Math.ceil(height/cellHeight);

		double centerX = x+width*.5;
		double centerY = y+height*.5;

		// The grid is centred on the bounds, so overhang from rounding up is split evenly. For
		// example, bounds (0,0)-(10,5) with 4 by 2 cells give 3 columns and 3 rows, centre (5,2.5)
		// and top-left (-1,-0.5). The grid then spans -1..11 and -0.5..5.5.
		double topLeftX = centerX-.5*((double)columnCount)*cellWidth;
		double topLeftY = centerY-.5*((double)rowCount)*cellHeight;

		for(int ty=0; ty<rowCount; ty++)
		{
			for(int tx=0; tx<columnCount; tx++)
			{
				double cx1 = topLeftX+tx*cellWidth;
				double cy1 = topLeftY+ty*cellHeight;

				// Each cell is a closed four-corner rectangle that serves both as the test shape
				// and as the stored geometry.
				SPath path = new SPath(CoordinateModel.CM_2D);
				path.moveTo(new Coord2dDouble(cx1, cy1));
				path.lineTo(new Coord2dDouble(cx1+cellWidth, cy1));
				path.lineTo(new Coord2dDouble(cx1+cellWidth, cy1+cellHeight));
				path.lineTo(new Coord2dDouble(cx1, cy1+cellHeight));
				path.close();

				boolean avaliable;

				// The filter is built for every cell but is read only in the dataset branch below.
				SpatialObjectFilter filter = new SpatialObjectFilter(new SpatialArea(path));
				
                // The source object is read once, on the first cell, and the field then holds it
                // for every later cell and any later call of change on this instance.
                if(useObjectId && (spatialObject == null))
                {
                    ReadObjectOperation readOperation = new ReadObjectOperation(externalDataSetName, modelId, objectId);
                    ReadObjectResult readResult = (ReadObjectResult)readOperation.runOperation(group);
                    spatialObject = readResult.getSpatialInformationObject().getSpatialObject();
                }

				if(useObjectId)
				{
					// A cell is kept when Areas.overlap returns anything non-null for the object's
					// path and the cell path.
					Object overlap = Areas.overlap(spatialObject.getPath(), path);
					avaliable = (overlap != null);
				}
				else
				{
					// Dataset mode runs one filter query per cell against the group, and a cell is
					// kept when at least one object matches the cell's area filter.
					FilterObjectsOperation filterOperation = new FilterObjectsOperation(externalDataSetName, filter);
					FilterObjectsResult filterResult = (FilterObjectsResult)filterOperation.runOperation(group);
					avaliable = filterResult.getObjects().length > 0;
				}

				if(avaliable)
				{
					// For example, the cell at tx=2, ty=0 stores CellX 3 and CellY 1.
					AttributeSet set = AttributeSet.create(attributeSetDefinition, 0, new Object[] {tx+1, ty+1}, true);

					// Ids follow the count of objects already added, so kept cells are numbered 1,
					// 2, 3 in row-major order and skipped cells leave no gaps.
					int id = model.getObjectCount()+1;
					SpatialInformationObject object = new SpatialInformationObject(id, new SpatialArea(path), null);
					object.addAttributeSet(set);
					model.addObject(object, true);
				}
			}
		}

		Model[] models = new Model[] {model};
		// The one-element array replaces the unit's models, and the legend is then adjusted to the
		// same array.
		source.setModels(models);
		
		// Set legend
		Legend legend = source.getLegend();
		legend.adjustToModels(dataSet.getDataSetDescription(), models);
		
		// change returns null on both exit paths.
		return null;
	}
}
