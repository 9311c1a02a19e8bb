package com.torvibex.app.ext.orbit.objects;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.AddObjects;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObjects;
import com.torvibex.orbit.system.dataset.operation.change.UpdateSpatialObject;
import com.torvibex.tool.message.Message;

/**
 * Methods to perform operations on areas
 */
public final class AreaOperations{
  // Constructor
  private AreaOperations() {}

  //Create
  private static SpatialInformationObject[] createObjects(CoordinateModel cm, SPath[] paths, AttributeSetDefinition asd, String[] an, Object[][] av){
    // One object is built per path, and av must have at least paths.length rows. An empty paths
    // array yields an empty result.
    SpatialInformationObject[] objects = new SpatialInformationObject[paths.length];

    for(int i = 0; i < objects.length; i++){
      AttributeSet as = PointOperations.createAttributeSet(asd, an, av[i]);
      AttributeSet[] ass = {as};

      // The coordinate model is changed on the copy rather than on paths[i], then the copy becomes
      // the area's outline.
      SPath path = paths[i].copy(true);
      path.changeCoordinateModel(cm);
      SpatialArea spatialArea = new SpatialArea(path);

      // Every new object is built with id 0 and a single attribute set.
      objects[i] = new SpatialInformationObject(0L, spatialArea, ass);
    }

    return objects;
  }

  /**
   * Create the add objects operation
   *
   * @param dsg a DataSetGroup
   * @param set a DataSet
   * @param mi a long
   * @param an an array of String
   * @param at an array of integer
   * @param ask an array of String
   * @param paths an array of SPath
   * @param av an array of Object
   *
   * @return the create DataSetChange[]
   * @exception Exception raises an Exception
   */
  public static DataSetChange[] addObjectsOperation(DataSetGroup dsg, DataSet set, long mi, String[] an, int[] at,
                                                  String[] ask, SPath[] paths, Object[][] av)
  throws
      Exception{

    // The model definition must contain the "Attributes" set, otherwise nothing is built and a
    // RuntimeException is thrown.
    ModelDefinition md = PointOperations.createModelDefinition(mi, 6, 2, an, at);
    AttributeSetDefinition asd = md.findAttributeSet("Attributes");
    if(asd == null){
      throw new RuntimeException("AreaOperations : No default attribute set in model " + md);
    }

    //Create objects
    SpatialInformationObject[] objects = createObjects(md.getCoordinateModel(), paths, asd, an, av);

    //Check that one-time functions have been executed
    for(SpatialInformationObject obj : objects){
      // One-time functions and checkObject both run over the whole batch before any change is
      // created. One invalid object therefore aborts the call with nothing removed or added.
      AttributeFunctionManager.checkOneTimeFunctions(set, md, null, obj);
    }

    //Check
    for(int i = 0; i < objects.length; i++){
      String problem = md.checkObject(objects[i]);
      if(problem != null){
        throw new RuntimeException("AreaOperations : Invalid object to add to model, reason is '" + problem +
                                   "'");
      }
    }

    //Remove
    //Create the AttributeKeyDefinition
    AttributeKeyDefinition akd = new AttributeKeyDefinition("Attributes", ask);

    //Get equivalent AttributeValueLists
    Object[][] aavs = new Object[objects.length][];
    // The key of each new object is read from its own attribute values. Existing objects holding
    // any of these keys are looked up so they can be removed in the same operation as the
    // addition.
    for(int i = 0; i < objects.length; i++){
      AttributeKeyValue key = akd.getKey(md, objects[i]);
      aavs[i] = key.getValue();
    }

    //Get the array of Object Ids of the objects to remove
    long[] objectIds = PointOperations.findObjectIds(dsg, set, mi, ask, aavs);

    //Create the DataSetChanges
    DataSetChange c0 = new RemoveObjects(mi, objectIds);
    DataSetChange c1 = new AddObjects(mi, objects);

    // The changes are returned unapplied, removal first then addition. The caller decides when to
    // apply them.
    return new DataSetChange[]{c0, c1};
  }
  
  /**
   * Create the add objects operation
   *
   * @param dsg a DataSetGroup
   * @param set a DataSet
   * @param mi a long
   * @param asn a String
   * @param an an array of String
   * @param at an array of integer
   * @param ask an array of String
   * @param paths an array of SPath
   * @param av an array of Object
   *
   * @return the create DataSetChange[]
   * @exception Exception raises an Exception
   */
  public static DataSetChange[] addObjectsOperation(DataSetGroup dsg, DataSet set, long mi, String asn, String[] an, int[] at,
                                                  String[] ask, SPath[] paths, Object[][] av)
  throws
      Exception{

    // Same steps as the overload above, but the key and attribute values live in the set named asn
    // instead of "Attributes".
    ModelDefinition md = PointOperations.createModelDefinition(mi, asn, 6, 2, an, at);
    AttributeSetDefinition asd = md.findAttributeSet(asn);
    if(asd == null){
      throw new RuntimeException("AreaOperations : No default attribute set in model " + md);
    }

    //Create objects
    SpatialInformationObject[] objects = createObjects(md.getCoordinateModel(), paths, asd, an, av);

    //Check that one-time functions have been executed
    for(SpatialInformationObject obj : objects){
      AttributeFunctionManager.checkOneTimeFunctions(set, md, null, obj);
    }

    //Check
    for(int i = 0; i < objects.length; i++){
      String problem = md.checkObject(objects[i]);
      if(problem != null){
        throw new RuntimeException("AreaOperations : Invalid object to add to model, reason is '" + problem +
                                   "'");
      }
    }

    //Remove
    //Create the AttributeKeyDefinition
    AttributeKeyDefinition akd = new AttributeKeyDefinition(asn, ask);

    //Get equivalent AttributeValueLists
    Object[][] aavs = new Object[objects.length][];
    for(int i = 0; i < objects.length; i++){
      AttributeKeyValue key = akd.getKey(md, objects[i]);
      aavs[i] = key.getValue();
    }

    //Get the array of Object Ids of the objects to remove
    long[] objectIds = PointOperations.findObjectIds(dsg, set, mi, asn, ask, aavs);

    //Create the DataSetChanges
    DataSetChange c0 = new RemoveObjects(mi, objectIds);
    DataSetChange c1 = new AddObjects(mi, objects);

    return new DataSetChange[]{c0, c1};
  }

  /**
   * Add objects
   *
   * @param set a I_DataSet
   * @param mi a long
   * @param an an array of String
   * @param at an array of integer
   * @param ask an array of String
   * @param paths an array of SPath
   * @param av an array of Object
   *
   * @return a long[]
   * @exception Exception raises an Exception
   */
  public static long[] addObjects(I_DataSet set, long mi, String[] an, int[] at, String[] ask, SPath[] paths,
                                Object[][] av)
  throws
      Exception{
    // Same validation and key-based replacement as addObjectsOperation, but applied directly to
    // the dataset.
    Message.print("AreaOperations",
                  "Adding " + paths.length + " areas to model " + mi + " of dataset '" + set.getDataSetName() +
                  "'");

    //Get the ModelDefinition of the model
    ModelDefinition md = PointOperations.getOrCreateModelDefinition(set, mi, 6, 2, an, at);
    AttributeSetDefinition asd = md.findAttributeSet("Attributes");
    if(asd == null){
      throw new RuntimeException("AreaOperations : No default attribute set in model " + md);
    }

    //Create objects
    SpatialInformationObject[] objects = createObjects(md.getCoordinateModel(), paths, asd, an, av);

    //Check that one-time functions have been executed
    for(SpatialInformationObject obj : objects){
      AttributeFunctionManager.checkOneTimeFunctions(set, md, null, obj);
    }

    //Check
    for(int i = 0; i < objects.length; i++){
      String problem = md.checkObject(objects[i]);
      if(problem != null){
        throw new RuntimeException("AreaOperations : Invalid object to add to model, reason is '" + problem +
                                   "'");
      }
    }

    //Remove
    //Create the AttributeKeyDefinition
    AttributeKeyDefinition akd = new AttributeKeyDefinition("Attributes", ask);

    //Get equivalent AttributeValueLists
    Object[][] aavs = new Object[objects.length][];
    for(int i = 0; i < objects.length; i++){
      AttributeKeyValue key = akd.getKey(md, objects[i]);
      aavs[i] = key.getValue();
    }

    //Get the array of Object Ids of the objects to remove
    long[] objectIds = PointOperations.findObjectIds(set, mi, ask, aavs);

    //Create the DataSetChanges
    DataSetChange c0 = new RemoveObjects(mi, objectIds);
    DataSetChange c1 = new AddObjects(mi, objects);

    //Apply the DataSetChanges
    DataSetChangeList removeList = set.change(DataSetChangeList.fromArray(new DataSetChange[]{c0, c1}), true);
    removeList.get(0);
    RemoveObjects removeChange = (RemoveObjects)removeList.get(1);

    Message.print("AreaOperations",
                  "Added " + paths.length + " areas to model " + mi + " of dataset '" + set.getDataSetName() +
                  "'");
    // The returned ids are read from the second entry of the list the dataset hands back.
    return removeChange.getObjectIds();
  }

  /**
   * Add objects
   *
   * @param set a I_DataSet
   * @param mi a long
   * @param asn a String
   * @param an an array of String
   * @param at an array of int
   * @param ask an array of String
   * @param paths an array of SPath
   * @param av an array of Object
   *
   * @return a long[]
   * @exception Exception raises an Exception
   */
  public static long[] addObjects(I_DataSet set, long mi, String asn, String[] an, int[] at,
                                String[] ask, SPath[] paths, Object[][] av)
  throws
      Exception{
    // Same as the addObjects above, with the key and attributes taken from the set named asn.
    Message.print("AreaOperations",
                  "Adding " + paths.length + " areas to model " + mi + " of dataset '" + set.getDataSetName() +
                  "'");

    ModelDefinition md = PointOperations.getOrCreateModelDefinition(set, mi, asn, 6, 2, an, at);
    AttributeSetDefinition asd = md.findAttributeSet(asn);
    if(asd == null){
      throw new RuntimeException("AreaOperations : No default attribute set in model " + md);
    }

    //Create objects
    SpatialInformationObject[] objects = createObjects(md.getCoordinateModel(), paths, asd, an, av);

    //Check that one-time functions have been executed
    for(SpatialInformationObject obj : objects){
      AttributeFunctionManager.checkOneTimeFunctions(set, md, null, obj);
    }

    //Check
    for(int i = 0; i < objects.length; i++){
      String problem = md.checkObject(objects[i]);
      if(problem != null){
        throw new RuntimeException("AreaOperations : Invalid object to add to model, reason is '" + problem +
                                   "'");
      }
    }

    //Remove
    //Create the AttributeKeyDefinition
    AttributeKeyDefinition akd = new AttributeKeyDefinition(asn, ask);

    //Get equivalent AttributeValueLists
    Object[][] aavs = new Object[objects.length][];
    for(int i = 0; i < objects.length; i++){
      AttributeKeyValue key = akd.getKey(md, objects[i]);
      aavs[i] = key.getValue();
    }

    //Get the array of Object Ids of the objects to remove
    long[] objectIds = PointOperations.findObjectIds(set, mi, asn, ask, aavs);

    //Create the DataSetChanges
    DataSetChange c0 = new RemoveObjects(mi, objectIds);
    DataSetChange c1 = new AddObjects(mi, objects);

    //Apply the DataSetChanges
    DataSetChangeList removeList = set.change(DataSetChangeList.fromArray(new DataSetChange[]{c0, c1}), true);
    removeList.get(0);
    RemoveObjects removeChange = (RemoveObjects)removeList.get(1);

    Message.print("AreaOperations",
                  "Added " + paths.length + " areas to model " + mi + " of dataset '" + set.getDataSetName() +
                  "'");
    return removeChange.getObjectIds();
  }

  /**
   * Find a object
   *
   * @param ds a I_DataSet
   * @param mi a long
   * @param ask an array of String
   * @param av an array of Object
   *
   * @return a SpatialInformationObject
   * @exception Exception raise EXCeption
   */
  public static SpatialInformationObject findObject(I_DataSet ds, long mi, String[] ask, Object[] av)
  throws
      Exception{
    // Lookup and removal by key are shared with points; areas add nothing of their own here.
    return PointOperations.findObject(ds, mi, ask, av);
  }

  /**
   * Find a object
   *
   * @param ds a I_DataSet
   * @param mi a long
   * @param asn a String
   * @param ask an array of String
   * @param av an array of Object
   *
   * @return a SpatialInformationObject
   * @exception Exception raise EXCeption
   */
  public static SpatialInformationObject findObject(I_DataSet ds, long mi, String asn, String[] ask, Object[] av)
  throws
      Exception{
    return PointOperations.findObject(ds, mi, asn, ask, av);
  }

  /**
   * Remove a object
   *
   * @param ds a I_DataSet
   * @param mi a long
   * @param ask an array of String
   * @param av an array of Object
   *
   * @exception Exception raise EXCeption
   */
  public static void removeObject(I_DataSet ds, long mi, String[] ask, Object[] av)
  throws
      Exception{
    PointOperations.removeObject(ds, mi, ask, av);
  }


  /**
   * Remove a object
   *
   * @param ds a I_DataSet
   * @param mi a long
   * @param asn a String
   * @param ask an array of String
   * @param av an array of Object
   * @exception Exception raise EXCeption
   */
   public static void removeObject(I_DataSet ds, long mi, String asn, String[] ask, Object[] av)
  throws
      Exception{
    PointOperations.removeObject(ds, mi, asn, ask, av);
  }

  /**
   * Remove objects
   *
   * @param set a I_DataSet
   * @param mi a long
   * @param ask an array of String
   * @param av an array of Object
   *
   * @exception Exception raises an Exception
   */
  public static void removeObjects(I_DataSet set, long mi, String[] ask, Object[][] av)
  throws
      Exception{
      PointOperations.removeObjects(set, mi, ask, av);
  }

  /**
   * Remove objects
   *
   * @param set a I_DataSet
   * @param mi a long
   * @param asn a String
   * @param ask an array of String
   * @param av an array of Object
   *
   * @exception Exception raises an Exception
   */
  public static void removeObjects(I_DataSet set, long mi, String asn, String[] ask, Object[][] av)
  throws
      Exception{
      PointOperations.removeObjects(set, mi, asn, ask, av);
  }

  /**
   * Update the spatial object of an object
   *
   * @param set a I_DataSet
   * @param mi a long
   * @param ask an array of String
   * @param av an array of Object
   * @param argPath a SPath
   *
   * @exception Exception raise EXCeption
   */
  public static void updateSpatialObject(I_DataSet set, long mi, String[] ask, Object[] av, SPath argPath)
  throws
          Exception {
    Message.print("AreaOperations",
                  "Updating an area of model " + mi + " of dataset '" + set.getDataSetName() + "'");

    //Get the Object Id of the object to update
    long[] objectIds = PointOperations.findObjectIds(set, mi, ask, new Object[][]{av});
    // The key must identify exactly one object. Zero or several matches throw before any change is
    // made, and the message shows the key values and the count.
    if(objectIds.length != 1){
      throw new RuntimeException("AreaOperations : The key values " + AttributeKeyValue.toString(av) +
                                 " should map to 1 object, not " + objectIds.length);
    }

    //Create a new SpatialArea corresponding to the new SPath
    ModelDefinition md = set.getModelDefinition(mi);
    CoordinateModel cm = md.getCoordinateModel();
    SPath path = argPath.copy(true);
    path.changeCoordinateModel(cm);
    SpatialArea spatialArea = new SpatialArea(path);

    // Only the spatial part of the matched object is replaced; its attributes are left as they
    // are.
    UpdateSpatialObject c = new UpdateSpatialObject(mi, objectIds[0], spatialArea);
    set.change(DataSetChangeList.fromChange(c), true);

    Message.print("AreaOperations",
                  "Updated an area of model " + mi + " of dataset '" + set.getDataSetName() + "'");
  }

  /**
   * Update the spatial object of an object
   *
   * @param set a I_DataSet
   * @param mi a long
   * @param asn a String
   * @param ask an array of String
   * @param av an array of Object
   * @param argPath a SPath
   *
   * @exception Exception raise EXCeption
   */
  public static void updateSpatialObject(I_DataSet set, long mi, String asn, String[] ask, Object[] av,
                                         SPath argPath) throws Exception {
    Message.print("AreaOperations",
                  "Updating an area of model " + mi + " of dataset '" + set.getDataSetName() + "'");

    //Get the Object Id of the object to update
    long[] objectIds = PointOperations.findObjectIds(set, mi, asn, ask, new Object[][]{av});
    // Same rule as above: the key, looked up in set asn, must match exactly one object.
    if(objectIds.length != 1){
      throw new RuntimeException("AreaOperations : The key values " + AttributeKeyValue.toString(av) +
                                 " should map to 1 object, not " + objectIds.length);
    }

    //Create a new SpatialArea corresponding to the new SPath
    ModelDefinition md = set.getModelDefinition(mi);
    CoordinateModel cm = md.getCoordinateModel();
    SPath path = argPath.copy(true);
    path.changeCoordinateModel(cm);
    SpatialArea spatialArea = new SpatialArea(path);

    UpdateSpatialObject c = new UpdateSpatialObject(mi, objectIds[0], spatialArea);
    set.change(DataSetChangeList.fromChange(c), true);

    Message.print("AreaOperations",
                  "Updated an area of model " + mi + " of dataset '" + set.getDataSetName() + "'");
  }
}
