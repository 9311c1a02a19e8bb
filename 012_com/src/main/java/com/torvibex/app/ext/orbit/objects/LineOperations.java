/*
 * Creates, replaces, updates and removes line objects in one model of a client dataset, handing
 * lookups and removals to PointOperations. addObjects puts each geometry into the model's
 * coordinate model and wraps it with one attribute set into a new object. It then runs one-time
 * attribute functions and validates every object before sending a single change list that removes
 * objects with matching key values and adds the new ones. updateSpatialObject needs the key values
 * to match exactly one object and swaps in a new line geometry for it. Each public method comes in
 * two forms: one uses the attribute set named "Attributes" and the other takes the set name from
 * the caller.
 */
package com.torvibex.app.ext.orbit.objects;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.AddObjects;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObjects;
import com.torvibex.orbit.system.dataset.operation.change.UpdateSpatialObject;
import com.torvibex.tool.message.Message;

/**
 * Utility class for creating and modifing lines in a dataset
 * @see com.torvibex.orbit.system.client.I_DataSet
 * @see com.torvibex.orbit.core.object.SpatialInformationObject
 */
public final class LineOperations{
    /**
     * The private constructor means the class is only used through its static methods.
     */
    private LineOperations(){
    }
    /**
     * Geometry i is paired with attributeValues[i], so attributeValues needs at least
     * geometries.length rows or the loop throws ArrayIndexOutOfBoundsException. Each result holds
     * one attribute set and a SpatialLine whose path has been converted into the given coordinate
     * model, and each is given the id 0L.
     */
    private static SpatialInformationObject[] createLineObjects(CoordinateModel model,SPath[] geometries,AttributeSetDefinition attributeSet,
        String[] attributeNames, Object[][] attributeValues){
        SpatialInformationObject[] result = new SpatialInformationObject[geometries.length];
        for(int i=0;i<result.length;i++){
            AttributeSet set = PointOperations.createAttributeSet(attributeSet, attributeNames, attributeValues[i]);
            AttributeSet[] sets = new AttributeSet[]{set};
            SPath ngeometry = geometries[i].copy(true);
            ngeometry.changeCoordinateModel(model);
            SpatialInformationObject object = new SpatialInformationObject(0L,new SpatialLine(ngeometry),sets);
            result[i] = object;
        }
        return result;
    }
    /**
     * Works with the attribute set named "Attributes" for the model lookup, the key definition and
     * the search for objects to replace. It returns the object ids held by the RemoveObjects
     * change that is read back from the dataset's result list.
     */
    public static long[] addObjects(I_DataSet dataSet,long modelId,String[] attributeNames,int[] attributeTypes,
        String[] keyAttributeNames,SPath[] geometries,Object[][] attributeValues) throws Exception{
        Message.print("LineOperations","Adding "+geometries.length+" lines to model "+modelId+" of dataset '"+dataSet.getDataSetName()+"'");
        ModelDefinition modelDefinition = PointOperations.getOrCreateModelDefinition(dataSet,modelId,5,1,attributeNames,attributeTypes);
        AttributeSetDefinition attributeSet = modelDefinition.findAttributeSet("Attributes");
        // Without the "Attributes" set the objects cannot be built, so the call stops before
        // anything is sent to the dataset.
        if (attributeSet == null){
            throw new RuntimeException("LineOperations : No default attribute set in model "+modelDefinition);
        }
        SpatialInformationObject[] objects = createLineObjects(modelDefinition.getCoordinateModel(),geometries, attributeSet, attributeNames, attributeValues);
        // One-time attribute functions run on every object before validation, so checkObject sees
        // the values those functions produce.
        for(int i=0;i<objects.length;i++){
            AttributeFunctionManager.checkOneTimeFunctions(dataSet, modelDefinition, null, objects[i]);
        }
        // All objects are checked before any change is sent, so one invalid object aborts the
        // whole batch and the dataset is left as it was.
        for(int i=0;i<objects.length;i++){
            String message;
            if ((message = modelDefinition.checkObject(objects[i]))!=null){
                throw new RuntimeException("LineOperations : Invalid object to add to model, reason is '"+message+"'");
            }
        }
        // Key values come from the new objects' own attributes. For example, key name "Code" with
        // a new line whose Code is "A1" gives the key row {"A1"}, which is then used to find
        // existing objects to replace.
        AttributeKeyDefinition keyDefinition = new AttributeKeyDefinition("Attributes",keyAttributeNames);
        Object[][] objectsKeyAttributeValues = new Object[objects.length][];
        for(int i=0;i<objects.length;i++){
            objectsKeyAttributeValues[i] = keyDefinition.getKey(modelDefinition, objects[i]).getValue();
        }
        // objects already present with the same key values are replaced
        long[] removedObjectIds = PointOperations.findObjectIds(dataSet,modelId,keyAttributeNames,objectsKeyAttributeValues);
        // The removal comes before the addition in one change list sent with a single
        // dataSet.change call. An existing line keyed "A1" is removed in the same call that adds
        // the new "A1" line.
        RemoveObjects removeObjects = new RemoveObjects(modelId,removedObjectIds);
        AddObjects addObjects = new AddObjects(modelId,objects);
        DataSetChangeList results = dataSet.change(DataSetChangeList.fromArray(new DataSetChange[]{removeObjects,addObjects}),true);
        results.get(0);
        // The entry at index 1 of the result list is cast to RemoveObjects, and its ids become the
        // return value.
        removeObjects = (RemoveObjects)results.get(1);
        Message.print("LineOperations","Added "+geometries.length+" lines to model "+modelId+" of dataset '"+dataSet.getDataSetName()+"'");
        return removeObjects.getObjectIds();
    }
    /**
     * Same steps as the other addObjects, except that attributeSetName is used for the model
     * definition lookup, for finding the attribute set, for the key definition and for the search
     * for objects to replace.
     */
    public static long[] addObjects(I_DataSet dataSet,long modelId,String attributeSetName,String[] attributeNames,
        int[] attributeTypes,String[] keyAttributeNames,SPath[] geometries,Object[][] attributeValues) throws Exception{
        Message.print("LineOperations","Adding "+geometries.length+" lines to model "+modelId+" of dataset '"+dataSet.getDataSetName()+"'");
        ModelDefinition modelDefinition = PointOperations.getOrCreateModelDefinition(dataSet,modelId,attributeSetName,5,1,attributeNames,attributeTypes);
        AttributeSetDefinition attributeSet = modelDefinition.findAttributeSet(attributeSetName);
        if (attributeSet == null){
            throw new RuntimeException("LineOperations : No default attribute set in model "+modelDefinition);
        }
        SpatialInformationObject[] objects = createLineObjects(modelDefinition.getCoordinateModel(),geometries, attributeSet, attributeNames, attributeValues);
        for(int i=0;i<objects.length;i++){
            AttributeFunctionManager.checkOneTimeFunctions(dataSet, modelDefinition, null, objects[i]);
        }
        for(int i=0;i<objects.length;i++){
            String message;
            if ((message = modelDefinition.checkObject(objects[i]))!=null){
                throw new RuntimeException("LineOperations : Invalid object to add to model, reason is '"+message+"'");
            }
        }
        AttributeKeyDefinition keyDefinition = new AttributeKeyDefinition(attributeSetName,keyAttributeNames);
        Object[][] objectsKeyAttributeValues = new Object[objects.length][];
        for(int i=0;i<objects.length;i++){
            objectsKeyAttributeValues[i] = keyDefinition.getKey(modelDefinition, objects[i]).getValue();
        }
        // objects already present with the same key values are replaced
        long[] removedObjectIds = PointOperations.findObjectIds(dataSet,modelId,attributeSetName,keyAttributeNames,objectsKeyAttributeValues);
        RemoveObjects removeObjects = new RemoveObjects(modelId,removedObjectIds);
        AddObjects addObjects = new AddObjects(modelId,objects);
        DataSetChangeList results = dataSet.change(DataSetChangeList.fromArray(new DataSetChange[]{removeObjects,addObjects}),true);
        results.get(0);
        removeObjects = (RemoveObjects)results.get(1);
        Message.print("LineOperations","Added "+geometries.length+" lines to model "+modelId+" of dataset '"+dataSet.getDataSetName()+"'");
        return removeObjects.getObjectIds();
    }
    /**
     * Finding a line is the same keyed lookup as finding a point, so this simply calls
     * PointOperations with the same arguments.
     */
    public static SpatialInformationObject findObject(I_DataSet dataSet,long modelId,String[] keyAttributeNames,Object[] keyAttributeValues) throws Exception{
        return PointOperations.findObject(dataSet,modelId,keyAttributeNames,keyAttributeValues);
    }
    public static SpatialInformationObject findObject(I_DataSet dataSet,long modelId,String attributeSetName,String[] keyAttributeNames,Object[] keyAttributeValues) throws Exception{
        return PointOperations.findObject(dataSet,modelId,attributeSetName,keyAttributeNames,keyAttributeValues);
    }
    /**
     * Removal by key is handed to PointOperations unchanged; only the model id and key values
     * decide what is removed.
     */
    public static void removeObject(I_DataSet dataSet, long modelId, String[] keyAttributeNames, Object[] keyAttributeValues) throws Exception{
        PointOperations.removeObject(dataSet, modelId, keyAttributeNames, keyAttributeValues);
    }
    public static void removeObject(I_DataSet dataSet, long modelId, String attributeSetName, String[] keyAttributeNames, Object[] keyAttributeValues) throws Exception{
        PointOperations.removeObject(dataSet, modelId, attributeSetName, keyAttributeNames, keyAttributeValues);
    }
    /**
     * The batch form takes one row of key values per object to remove.
     */
    public static void removeObjects(I_DataSet dataSet, long modelId, String[] keyAttributeNames, Object[][] keyAttributeValueArray) throws Exception{
        PointOperations.removeObjects(dataSet, modelId, keyAttributeNames, keyAttributeValueArray);
    }
    public static void removeObjects(I_DataSet dataSet, long modelId, String attributeSetName, String[] keyAttributeNames, Object[][] keyAttributeValueArray) throws Exception{
        PointOperations.removeObjects(dataSet, modelId, attributeSetName, keyAttributeNames, keyAttributeValueArray);
    }
    /**
     * The key values must match exactly one object. With zero or two matches a RuntimeException is
     * thrown and no change is sent. Only the geometry of the matched object is replaced, with a
     * SpatialLine in the model's coordinate model.
     */
    public static void updateSpatialObject(I_DataSet dataSet, long modelId, String[] keyAttributeNames,Object[] keyAttributeValues, SPath newGeometry) throws Exception{
        Message.print("LineOperations","Updating a line of model "+modelId+" of dataset '"+dataSet.getDataSetName()+"'");
        long[] objectIds = PointOperations.findObjectIds(dataSet,modelId,keyAttributeNames,new Object[][]{keyAttributeValues});
        if (objectIds.length != 1){
            throw new RuntimeException("LineOperations : The key values "+AttributeKeyValue.toString(keyAttributeValues)+" should map to 1 object, not "+objectIds.length);
        }
        // The coordinate model is read from the dataset's current model definition, so the new
        // path is converted into the same coordinates as the stored lines.
        CoordinateModel model = dataSet.getModelDefinition(modelId).getCoordinateModel();
        SPath ngeometry = newGeometry.copy(true);
        ngeometry.changeCoordinateModel(model);
        SpatialLine newObject = new SpatialLine(ngeometry);
        // The change targets objectIds[0], the single id checked above, and is sent alone in a
        // one-entry change list.
        UpdateSpatialObject updateObjects = new UpdateSpatialObject(modelId,objectIds[0],newObject);
        dataSet.change(DataSetChangeList.fromChange(updateObjects),true);
        Message.print("LineOperations","Updated a line of model "+modelId+" of dataset '"+dataSet.getDataSetName()+"'");
    }
    /**
     * Same as the other updateSpatialObject, but the object is found through the caller-given
     * attribute set instead of "Attributes".
     */
    public static void updateSpatialObject(I_DataSet dataSet, long modelId, String attributeSetName, String[] keyAttributeNames,Object[] keyAttributeValues, SPath newGeometry) throws Exception{
        Message.print("LineOperations","Updating a line of model "+modelId+" of dataset '"+dataSet.getDataSetName()+"'");
        long[] objectIds = PointOperations.findObjectIds(dataSet,modelId,attributeSetName,keyAttributeNames,new Object[][]{keyAttributeValues});
        if (objectIds.length != 1){
            throw new RuntimeException("LineOperations : The key values "+AttributeKeyValue.toString(keyAttributeValues)+" should map to 1 object, not "+objectIds.length);
        }
        CoordinateModel model = dataSet.getModelDefinition(modelId).getCoordinateModel();
        SPath ngeometry = newGeometry.copy(true);
        ngeometry.changeCoordinateModel(model);
        SpatialLine newObject = new SpatialLine(ngeometry);
        UpdateSpatialObject updateObjects = new UpdateSpatialObject(modelId,objectIds[0],newObject);
        dataSet.change(DataSetChangeList.fromChange(updateObjects),true);
        Message.print("LineOperations","Updated a line of model "+modelId+" of dataset '"+dataSet.getDataSetName()+"'");
    }
}
