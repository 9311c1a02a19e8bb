/*
 * Applies one coordinate transform in place to the spatial object of every object in a data set,
 * with two entry points. transform() works on a DataSet directly: it checks that the set accepts
 * changes and validates every model's spatial object type, then reads each model block by block,
 * transforms each object and writes it back through applyChanges as an UpdateSpatialObject change.
 * change() runs the same type check and in-place transform over the models already held by a
 * DataSetUnit, with no write-back. The single transformation field is also exposed as a
 * data-object property, so the change can be stored and rebuilt through the initializer
 * constructor.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

/**
 * This class applies a transformation to the spatial objects of a DataSet.
 * This operation is not undoable.
 *
 */

public final class TransformDataSet implements DataSetChange
{
    /**
     * Property descriptor for the transform; the getter and setter below compare against it by
     * identity, so this exact instance must be passed in.
     */
    private final static DataPropertyDefinition transformationDefinition;

    static
    {
        // The descriptor's type is given as the CoordinateTransform class name.
        transformationDefinition = new DataPropertyDefinition("Transformation", "t",
            CoordinateTransform.class.getName(), false);
    }

    /**
     * Backs getPropertyDefinitions; it holds the one descriptor this change exposes.
     */
    private final static DataPropertyDefinition[] propertyDefinitions =
            new DataPropertyDefinition[] {
                    transformationDefinition
                };

    /**
     * Not final because setPropertyValue replaces it when the change is rebuilt from an
     * initializer.
     */
    private CoordinateTransform transformation;

    public TransformDataSet(CoordinateTransform transformation)
    {
        this.transformation = transformation;
    }

    /**
     * The field starts as null and is only set if the initializer calls setPropertyValue with the
     * transformation descriptor.
     */
    public TransformDataSet(I_DataObjectInitializer init)
        throws Exception
    {
        init.setPropertyValues(this);
    }

    public final DataPropertyDefinitionList getPropertyDefinitions()
    {
        // A new list object is built on each call around the shared static array.
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter peger)
            throws PropertyNotFoundException
    {
        if(definition == transformationDefinition)
        {
            // Only a transform that is also a data object can be stored.
            peger.setObject((I_DataObject)transformation);
            return;
        }
        throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if(definition == transformationDefinition)
        {
            // The value is cast, so an object that is not a CoordinateTransform raises
            // ClassCastException here.
            transformation = (CoordinateTransform)getter.getObject();
            return;
        }
        throw new PropertyNotFoundException(definition);
    }

//-- PUBLIC --/

    public final CoordinateTransform getTransformation() { return transformation; }

    public final String getDescription()
    {
        return "Transforming spatial objects";
    }

    public final boolean isStructureChange()
    {
        return false;
    }

    /**
     * The flags report a content change only: object geometry changes, not the set's structure or
     * display.
     */
    public final boolean isContentChange()
    {
        return true;
    }

    public final boolean isDisplayChange()
    {
        return false;
    }

    public final boolean readModels()
    {
        return true;
    }

    public final void transform(DataSet dataset)
        throws Exception
    {
        // Checked before any model is read, so a read-only data set is left untouched.
        if(!dataset.canApplyChanges())
        {
            throw new RuntimeException("TransformDataSet : Dataset '" +
                    dataset.getDataSetName() + "' does not accept changes");
        }
        // Every definition is checked before any object is transformed; a set with types 1 and 3
        // fails on type 3 before the type-1 model is changed.
        ModelDefinition[] definitions = dataset.getModelDefinitions();
        // only spatial object types 1, 5 and 6 can be transformed
        for(ModelDefinition definition : definitions)
        {
            int spatialObjectType = definition.getSpatialObjectType();
            switch(spatialObjectType)
            {
                case 1:
                case 5:
                case 6:
                    break;
                default:
                    throw new RuntimeException("TransformDataSet : Cannot transform model of type " +
                            SpatialObjectUtil.describeType(spatialObjectType));
            }
        }
        for(ModelDefinition definition : definitions)
        {
            // The model is read through an iterator in blocks rather than loaded whole; each block
            // is handled before the next is fetched.
            ModelIterator iterator = dataset.getModel(definition.getId(), null, true, false, null);
            try
            {
            Model model;
            // nextBlock returns null when the model has no more blocks.
            while((model = iterator.nextBlock()) != null)
            {
                int objectCount = model.getObjectCount();
                for(int objIndex = 0 ; objIndex < objectCount ; objIndex++)
                {
                    SpatialInformationObject spatialInfo = model.getObject(objIndex);
                    SpatialObject spatialObject = spatialInfo.getSpatialObject();
                    // Objects without a spatial object are skipped and produce no change.
                    if(spatialObject != null)
                    {
                        spatialObject.transform(transformation, false);
                        // Each transformed object is sent as its own one-change list with a fresh
                        // status list, so a model with 500 spatial objects makes 500 applyChanges
                        // calls.
                        dataset.applyChanges(DataSetChangeList.fromChange(new UpdateSpatialObject
                                (definition.getId(), spatialInfo.getObjectId(), spatialObject)),
                                 false, new StatusList());
                    }
                }
                // Bounds are cleared once per block after its objects have moved.
                model.clearBounds();
            }
            }
            finally
            {
                // In finally so the iterator is closed even when a transform or applyChanges
                // throws.
                iterator.close();
            }
        }
    }

    public final DataSetChange change(DataSetUnit dataSetUnit, DataSet dataset,
        DataSetGroup dataSetGroup)
        throws Exception
    {
        Message.print("TransformDataSet", "Transforming dataset '" +
            dataset.getDataSetName() + "'");
        // Works only on models already held by the unit; the type check runs over all of them
        // before any object is moved.
        Model[] models = dataSetUnit.getModels();
        for(int modIndex = 0 ; modIndex < models.length ; modIndex++)
        {
            Model model = models[modIndex];
            ModelDefinition modelDefinition = model.getDefinition();
            int spatialObjectType = modelDefinition.getSpatialObjectType();
            switch(spatialObjectType)
            {
                case 1:
                case 5:
                case 6:
                    break;
                default:
                    throw new RuntimeException("TransformDataSet : Cannot transform model of type " +
                            SpatialObjectUtil.describeType(spatialObjectType));
            }
        }
        // Second pass transforms the objects in place; nothing is written back through the data
        // set here.
        for(int modIndex = 0 ; modIndex < models.length ; modIndex++)
        {
            Model model = models[modIndex];
            model.getDefinition();
            int objectCount = model.getObjectCount();
            for(int objIndex = 0 ; objIndex < objectCount ; objIndex++)
            {
                SpatialInformationObject spatialInfo = model.getObject(objIndex);
                SpatialObject spatialObject = spatialInfo.getSpatialObject();
                if(spatialObject != null)
                {
                    spatialObject.transform(transformation, false);
                }
            }
            // Cleared after the model's objects have moved.
            model.clearBounds();
        }
        // Returns null rather than an inverse change.
        return null;
    }
}
