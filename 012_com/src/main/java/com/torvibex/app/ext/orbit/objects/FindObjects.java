/*
 * Scans one model of a named dataset and returns, as a long array result, the ids of the objects
 * whose attribute key matches any of the given key values, leaving the dataset unchanged. The four
 * fields can be set directly by the first constructor or filled through an initializer.
 * getPropertyValue and setPropertyValue expose the same fields, keyed by the static property
 * definitions. runOperation reads the model block by block and works out each object's key with
 * the key definition. It keeps an object's id on the first key value that matches.
 */
package com.torvibex.app.ext.orbit.objects;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.dataset.operation.DataObjectResult;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.standard.LongArrayDataObject;

import java.util.ArrayList;

/**
 * This dataset operation does not change the dataset, it simply return the id of the objects
 * found
 * @see com.torvibex.orbit.system.dataset.operation.DataSetOperation
 */
public final class FindObjects implements DataSetOperation{
    /**
     * These definitions are compared by reference in getPropertyValue and setPropertyValue, so
     * callers must pass these exact static instances; an equal but distinct definition ends in
     * PropertyNotFoundException.
     */
    private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition(
        "DataSetName", "d", "9", false
    );
    private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition(
        "ModelId", "m", "5", false
    );
    private static final DataPropertyDefinition attributeKeyDefinitionProperty = new DataPropertyDefinition(
        "AttributeKeyDefinition", "k", AttributeKeyDefinition.class.getName(), false
    );
    /**
     * The fourth argument is true only here, for the one property that is read and written as an
     * array of objects rather than a single value.
     */
    private static final DataPropertyDefinition attributeKeyValueProperty = new DataPropertyDefinition(
        "AttributeKeyValue", "v", AttributeKeyValue.class.getName(), true
    );
    /**
     * The order of this array is the order handed to DataPropertyDefinitionList in
     * getPropertyDefinitions.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{
        dataSetNameProperty, modelIdProperty, attributeKeyDefinitionProperty, attributeKeyValueProperty
    };
    
    private String dataSetName;
    private long modelId;
    private AttributeKeyDefinition keyDefinition;
    private AttributeKeyValue[] keyValues;
    
    public FindObjects(String dataSetName, long modelId, AttributeKeyDefinition keyDefinition, AttributeKeyValue[] keyValues){
        this.dataSetName = dataSetName;
        this.modelId = modelId;
        this.keyDefinition = keyDefinition;
        this.keyValues = keyValues;
    }
    
    /**
     * Any field the initializer does not set keeps its Java default, so keyDefinition and
     * keyValues stay null and modelId stays 0.
     */
    public FindObjects(I_DataObjectInitializer initializer) throws Exception{
        initializer.setPropertyValues(this);
    }
    
    public DataPropertyDefinitionList getPropertyDefinitions(){
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }
    
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException{
        if (definition == dataSetNameProperty){
            valueSetter.setString(dataSetName);
        }else if (definition == modelIdProperty){
            valueSetter.setLong(modelId);
        }else if (definition == attributeKeyDefinitionProperty){
            valueSetter.setObject(keyDefinition);
        }else if (definition == attributeKeyValueProperty){
            valueSetter.setObjects(keyValues);
        }else{
            throw new PropertyNotFoundException(definition);
        }
    }
    
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter)
        throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if (definition == dataSetNameProperty){
            dataSetName = valueGetter.getString();
        }else if (definition == modelIdProperty){
            modelId = valueGetter.getLong();
        }else if (definition == attributeKeyDefinitionProperty){
            keyDefinition = (AttributeKeyDefinition)valueGetter.getObject();
        }else if (definition == attributeKeyValueProperty){
            // The target array is sized from valueGetter.getCount() and typed as
            // AttributeKeyValue, so keyValues ends up with that many elements of the element type
            // runOperation compares against.
            keyValues = Types.getTypedArray(valueGetter.getObjects(), new AttributeKeyValue[valueGetter.getCount()]);
        }else{
            throw new PropertyNotFoundException(definition);
        }
    }
    
    /**
     * The operation reads only the single dataset named by dataSetName.
     */
    public String[] getDataSetNames(){
        return new String[]{dataSetName};
    }
    
    public DataSetOperationResult runOperation(DataSetGroup dataSets) throws Exception{
        ArrayList list = new ArrayList();
        DataSet dataSet = dataSets.getDataSet(dataSetName);
        // The iterator is requested with the key definition's mask.
        ModelIterator iterator = dataSet.getModel(modelId, null, false, true, keyDefinition.getMask());
        Model model;
        // nextBlock hands back one Model per block and null after the last one, which ends the
        // loop.
        for(;(model=iterator.nextBlock())!=null;){
            for(int i=0;i<model.getObjectCount();i++){
                SpatialInformationObject object = model.getObject(i);
                // The key is computed against the current block's model definition, so each object
                // is read with the definition of the block it came from.
                AttributeKeyValue objectKeyValue = keyDefinition.getKey(model.getDefinition(), object);
                // An empty keyValues array matches nothing. The break keeps each id at most once:
                // with key values {A, B} and an object whose key is the same as A, the id is added
                // once and B is never tested.
                for(int j=0;j<keyValues.length;j++){
                    if (objectKeyValue.same(keyValues[j])){
                        list.add(new Long(object.getObjectId()));
                        break;
                    }
                }
            }
        }
        iterator.close();
        // The boxed Longs are unpacked into a long array in scan order, which is the order of the
        // returned ids.
        long[] objectIds = new long[list.size()];
        for(int i=0;i<objectIds.length;i++){
            objectIds[i] = ((Long)list.get(i)).longValue();
        }
        return new DataObjectResult(new LongArrayDataObject(objectIds));
    }
}
