package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbitx.publisher.publics.model.SelectionListener;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunctionListener;

import java.util.ArrayList;

/**
 * Manages what happens when objects are selected, highlighted 
 */
public class SelectionManager implements SelectFunctionListener {
  
  /**
   * A single list is shared by every viewer; getObjectList ignores its viewer argument.
   */
  private ObjectList selectionList = ObjectList.forPlain("Selection",null, null);
  private ArrayList<SelectionListener> selectionListeners = new ArrayList();  

  /**
   * Get the selection list
   * @param viewer the map viewer
   * @return the selection list
   */
  public ObjectList getObjectList(MapViewer viewer) {
    return selectionList;
  }
  
  /**
   * Add a new selection listener
   * @param selectionListener the listener
   */
  public void addSelectionListener(SelectionListener selectionListener) {
    // The same listener can be added twice and is then notified twice. remove drops only one
    // occurrence.
    selectionListeners.add(selectionListener);
  }

  /**
   * Remove a selection listener
   * @param selectionListener the listener
   */
  public void removeSelectionListener(SelectionListener selectionListener) {
    selectionListeners.remove(selectionListener);
  }

  /**
   * Notify selection listeners that something has changed
   */
  private void notifySelectionListeners() {
    // Listeners are called synchronously in registration order. Adding or removing listeners from
    // inside a callback makes the ArrayList iterator throw ConcurrentModificationException.
    for (SelectionListener sl: selectionListeners) sl.selectionChanged();
  }

  /* (non-Javadoc)
   * @see com.torvibex.orbitx.uif.viewport.standard.SelectFunctionListener#selectedObjects(com.torvibex.orbitx.uif.selection.ObjectWrapper[], boolean, boolean)
   */
  @Override
  public void selectedObjects(ObjectWrapper[] selectedObjects, boolean controlKeyPressed, boolean shiftKeyPressed) {
    // The selected objects and key flags are not used; this only forwards a change notification.
    notifySelectionListeners();
  }

  /**
   * Set the active highligted object
   * @param object the new active object
   */
  public void setActiveObject(DataSetObject object) {
    // Changing the active object does not notify selection listeners.
    selectionList.setActiveObject(object!=null ? ObjectWrapper.fromObject(object) : null);
  }

  /**
   * Clear the selection list
   */
  public void clearSelectionList() {
    selectionList.clear();
    notifySelectionListeners();
  }

  /**
   * Remove the objects in the selection list whose source dataSet is the given one
   * @param dataSetName the DataSet name to use to remove the matching objects
   */
  public void removeObjectsWithDataSetName(String dataSetName) {
    SDKUtil.removeObjectsWithDataSetName(selectionList,dataSetName);
    notifySelectionListeners();
  }

  /**
   * Remove a given object from the selectionList (if it exists)
   * @param object the object to remove from the selectionList
   */
  public void removeObject(DataSetObject object) {
    // object must be non-null. Only the first wrapper with the same reference is removed, and
    // listeners are notified even when nothing matched.
    ObjectReference ref = object.getReference();
    ObjectWrapper wrapper = null;
    for (ObjectWrapper w : selectionList.list()) {
      if (w.sameReference(ref)) {
        wrapper= w;
        break;
      }
    }
    if (wrapper!=null) {
      selectionList.remove(new ObjectWrapper[]{wrapper});
    }
    notifySelectionListeners();
  }

  /**
   * Set the object list with the given objects, replacing existing ones
   * @param objects DataSetObjects instances to add
   */
  public void setObjectListWithDataSetObjects(ArrayList<DataSetObject> objects) {
    SDKUtil.setObjectListWithDataSetObjects(selectionList,objects);
    notifySelectionListeners();
  }
 
  /**
   * Get the CRSCoordinate associated to the currently active object (if any)
   * @return the coordinate
   */
  public CRSCoordinate getCoordinateActiveObject() throws Exception {
    return SDKUtil.getCoordinateActiveObject(selectionList);
  }

  /**
   * Get an attribute URL from an object 
   * @param o the object
   * @param attributeSetName the attribute set name
   * @param attributeSetIndex the attribute set index
   * @param attributeName the attribute name
   * @return the URL string
   * @throws the Exception with details on why it fails
   */
  public String getAttributeURL(DataSetObject o, String attributeSetName, int attributeSetIndex, String attributeName) throws Exception {
    DataSet dataSet = o.getDataSet();
    ModelDefinition definition = o.getModel();
    SpatialInformationObject attributesObject = o.getObject();
    
    AttributeSetDefinition asd = definition.findAttributeSet(attributeSetName);
    if (asd==null) {
      throw new RuntimeException("Attribute set "+attributeSetName+" not found.");
    }
    
    AttributeSet[] describingSets = attributesObject.getAttributeSets(dataSet,definition,asd);
    // There must be at least index+1 sets; for example, index 2 needs 3.
    if (describingSets.length<attributeSetIndex+1) {
      throw new RuntimeException("Attribute set index "+attributeSetIndex+" not found.");
    }
    // A negative index passes the check above and is clamped to the first set.
    AttributeSet describingSet = describingSets[Math.max(attributeSetIndex, 0)];
    
    AttributeDefinition ad = asd.find(attributeName);
    if (ad==null) {
      throw new RuntimeException("Attribute definition "+attributeName+" not found.");
    }
    // An attribute without the "url" property gives null, not an exception.
    if (AttributeContentTypes.hasProperty(ad,"url")) {
      String url = AttributeContentTypes.getURL(asd,asd.indexOf(attributeName),dataSet.getDataSetName(),attributesObject,describingSet);
      return url;
    }
    else {
      return null;
    }
  }

}
