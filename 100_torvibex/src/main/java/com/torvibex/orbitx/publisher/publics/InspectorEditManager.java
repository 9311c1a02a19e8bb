/*
 * Tracks the single map object picked with the select function in the workspace's viewers, and
 * drives editing, updating and deleting it through the measure manager. Three references hold the
 * state: the selected one for display, the edit one that enables edit and delete, and the update
 * one set while a copy of its geometry is being edited. The usual order is a selection callback,
 * then doActionEdit, then doActionUpdate to write the geometry back or doActionDelete to remove
 * the object. Select, update and delete each stop the measure manager, clear all references and
 * notify listeners.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.MapObjectReference;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;
import com.torvibex.orbitx.publisher.mapobject.MapObjectResourceView;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;
import com.torvibex.orbitx.uif.viewer.functions.SelectMapObjectFunction;
import com.torvibex.orbitx.uif.viewer.functions.SelectMapObjectListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.List;

import dalratra.mapping3d.sdk.viewer.MapObject;

/**
 * Inspector edit manager, manage the mapobject select, update,delete
 */
public class InspectorEditManager implements ViewerGroupListener, SelectMapObjectListener
{
    /**
     * Notified in registration order; the list allows a listener to be added more than once.
     */
    private List<InspectorEditListener> listeners;
    /**
     * Reference shown by getSelectedMapObject and getMapObjectAttributes.
     */
    private MapObjectReference selectedReference;
    /**
     * Non-null means canEdit and canDelete are true.
     */
    private MapObjectReference editReference;
    /**
     * Set by doActionEdit; non-null while an edit is in progress and makes canUpdate true.
     */
    private MapObjectReference updateReference;
    /**
     * Passed to MapObjectLayer and the measure manager, and used as the CRS of coordinates written
     * back in doActionUpdate.
     */
    private String resourceId;
    private MeasureManager measureManager;


    /**
     * Registers with each viewer already in the group and then with the group itself, so viewers
     * added later are hooked through addedViewer.
     */
    public InspectorEditManager(M3DWorkspace workspace, MeasureManager measureManager, String resourceId)
    {
        this.resourceId = resourceId;
        this.measureManager = measureManager;
        listeners = new ArrayList<>();
        MapViewer[] addedViewers = workspace.getViewerGroup().getViewers();
        for (int i = 0; i < addedViewers.length; i++) {
            MapViewer addedViewer = addedViewers[i];
            addedViewer(workspace.getViewerGroup(), addedViewer);
        }
        workspace.getViewerGroup().addGroupListener(this);
    }
    public void addListener(InspectorEditListener listener) {
        listeners.add(listener);
    }
    public void removeListener(InspectorEditListener listener) {
        listeners.remove(listener);
    }

    private void fireListeners()
    {
        // Iterates over a snapshot, so a listener may add or remove listeners during the callback
        // without changing this round.
        InspectorEditListener[] listeners = this.listeners.toArray(new InspectorEditListener[0]);
        for (InspectorEditListener listener : listeners) listener.fireEventInspectorEdit();
    }

    /**
     * Resolves the selected reference on each call. Returns null when nothing is selected or the
     * reference no longer resolves.
     */
    public MapObject getSelectedMapObject()
    {
        if (selectedReference != null)
        {
            MapObject mapObject=SDKUtil.getMapObject(selectedReference);
            if (mapObject != null) return mapObject;
        }
        return null;
    }
    public boolean canEdit()
    {
        if (editReference != null) return true;
        return false;
    }
    public boolean canUpdate() {
        if (updateReference != null) return true;
        return false;
    }
    public boolean canDelete() {
        if (editReference != null) return true;
        return false;
    }

    /**
     * Builds localized "name:value" lines for object type, resource id, object id and label,
     * skipping null fields. The array is empty when nothing is selected or the reference does not
     * resolve.
     */
    public String[] getMapObjectAttributes()
    {
        List<String> list = new ArrayList<>();
        if (selectedReference != null)
        {
            MapObject o = SDKUtil.getMapObject(selectedReference);
            if (o != null)
            {
                if (o.objectType != null) list.add(Settings.getLanguage("core_uif.inspector_edit.text.object_type", "Object Type") + ":"+ o.objectType);
                if (o.resourceId != null) list.add(Settings.getLanguage("core_uif.inspector_edit.text.resource_id", "Resource ID") + ":" + o.resourceId);
                if (o.objectId != null) list.add(Settings.getLanguage("core_uif.inspector_edit.text.object_id", "Object ID")+":" + o.objectId);
                if (o.label != null) list.add(Settings.getLanguage("core_uif.inspector_edit.text.label", "Label")+":" + o.label);
            }
        }
        return list.toArray(new String[0]);
    }
    /**
     * Resets all three references and notifies listeners; the measure manager is left as it is, so
     * callers stop it themselves.
     */
    private void clearSelection() {
        selectedReference = null;
        editReference = null;
        updateReference = null;
        fireListeners();
    }
    public void doActionSelect()
    {
        measureManager.stop();
        clearSelection();
        fireListeners();
    }
    public void doActionEdit()
    {
        if (editReference != null)
        {
            // Marking the object as being updated enables canUpdate and makes a later selection
            // callback stop the measure manager.
            updateReference = editReference;
            InspectorEditManager manager = this;
            MapObject mapObject;
            SpatialObject spatialObject, copy;
            // Works on a copy of the object's spatial geometry. copy stays null when the
            // reference, the map object or its geometry cannot be resolved.
            if (manager.updateReference != null && (mapObject = SDKUtil.getMapObject(manager.updateReference)) != null && (spatialObject = MapObjectLayer.getSpatialObject(mapObject, manager.resourceId)) != null) copy = spatialObject.copy();
            else  copy = null;

            // The measure mode passed to start depends on whether the copy is a point, line or
            // area. A null copy or another type starts nothing but still refreshes and notifies.
            if (copy instanceof SpatialPoint)
            {
                measureManager.start(1);
                measureManager.setNewSpatialObject(resourceId, copy);
            }
            else  if (copy instanceof SpatialLine)
            {
                measureManager.start(10);
                measureManager.setNewSpatialObject(resourceId, copy);
            }
            else    if (copy instanceof SpatialArea)
            {
                measureManager.start(11);
                measureManager.setNewSpatialObject(resourceId, copy);
            }
            measureManager.refresh(false);
            fireListeners();
        }
    }
    /**
     * Writes the geometry edited in the measure manager back into the map object. A point becomes
     * an SDK coordinate and a line or area an SDK coordinate path, all in the resourceId CRS. It
     * then passes the object to its owning resource for update and returns it, or null when
     * nothing was being updated.
     */
    public MapObject doActionUpdate()
    {
        MapObject mapObject=null;
        if (updateReference != null)
        {
            mapObject=SDKUtil.getMapObject(updateReference);
            //update map object
            MeasureObject measureObject= measureManager.getSpatialObject(resourceId);
            SpatialObject spatialObject=measureObject==null? null : measureObject.getSpatialObject();
            if (spatialObject != null && mapObject != null)
            {
                if (spatialObject instanceof SpatialPoint)
                {
                    SpatialPoint point = (SpatialPoint) spatialObject;
                    mapObject.spatialPoint=SDKCoordinate.unwrap(SDKUtil.createSDKCoordinateFromCRSCoordinate( new CRSCoordinate(resourceId, point.getCoordinate(0))));
                }
                else if (spatialObject instanceof SpatialLine)
                {
                    SpatialLine line = (SpatialLine) spatialObject;
                    mapObject.spatialLine=SDKUtil.createSDKCoordinatePath(resourceId, line, false);
                }
                else if (spatialObject instanceof SpatialArea)
                {
                    SpatialArea area = (SpatialArea) spatialObject;
                    mapObject.spatialArea= SDKUtil.createSDKCoordinatePath(resourceId, area, false);
                }
            }
            // The owning resource is reached through the reference's parent layer and that layer's
            // factory. The object is still sent for update when no edited geometry was found, as
            // long as it resolved.
            MapObjectLayer mapObjectLayer = (MapObjectLayer) updateReference.getParentLayer();
            MapObjectResourceView mapObjectResourceView= (MapObjectResourceView) mapObjectLayer.getFactory();
            if (mapObjectResourceView != null && mapObject != null) mapObjectResourceView.getResource().updateMapObject(mapObject);
        }
        // Editing ends in every case, including when nothing was being updated.
        measureManager.stop();
        clearSelection();
        fireListeners();
        return mapObject;
    }
    /**
     * Deletes the object in the edit reference through its owning resource, ends any measuring and
     * clears the selection. Returns the resolved object, or null when there was none.
     */
    public MapObject doActionDelete()
    {
        MapObject mapObject=null;
        if (editReference != null)
        {
            mapObject=SDKUtil.getMapObject(editReference);
            if (mapObject != null)
            {
                MapObjectLayer mapObjectLayer = (MapObjectLayer) editReference.getParentLayer();
                MapObjectResourceView mapObjectResourceView= (MapObjectResourceView) mapObjectLayer.getFactory();
                if (mapObjectResourceView != null) mapObjectResourceView.getResource().deleteMapObject(mapObject);
            }
        }
        measureManager.stop();
        clearSelection();
        fireListeners();
        return mapObject;
    }

    /**
     * Selection callback from the select function. It first clears the previous state, stopping an
     * edit in progress, and notifies listeners. The new selection is kept only when exactly one
     * reference is given and it resolves to a map object; otherwise nothing is selected.
     * Exceptions are logged and not rethrown.
     */
    @Override
    public void selectedMapObjects(MapObjectReference[] references)  throws  Exception {
        try
        {
            selectedReference = null;
            editReference = null;
            // Only an edit in progress started the measure manager, so only then is it stopped.
            if (updateReference != null) {
                measureManager.stop();
                updateReference = null;
            }
            fireListeners();
            if (references == null) return;
            if (references.length != 1) return;
            MapObjectReference reference = references[0];
            MapObject mapObject = SDKUtil.getMapObject(reference);
            if (mapObject == null) return;
            selectedReference = reference;
            editReference = reference;
            // Listeners are notified a second time once the new selection is in place.
            fireListeners();
        }
        catch (Exception e)
        {
            Message.printError("InspectorEditManager", e, "Error while get selected map object.");
        }
    }

    /**
     * Hooks this manager to the viewer's standard SelectMapObjectFunction; null viewers and
     * viewers without that function are skipped.
     */
    public void addedViewer(ViewerGroup viewerGroup, MapViewer viewer) {
        if (viewer == null) return;

        SelectMapObjectFunction selectMapObjectFunction = (SelectMapObjectFunction) viewer.getViewFunctionManager().findFunction("StandardFunctions", "SelectMapObjectFunction");
        if (selectMapObjectFunction == null) return;
        selectMapObjectFunction.addListener(this);
    }

    /**
     * Mirror of addedViewer, detaching this manager from the same function.
     */
    public void removedViewer(ViewerGroup viewerGroup, MapViewer viewer) {
        if (viewer == null) return;

        SelectMapObjectFunction selectMapObjectFunction = (SelectMapObjectFunction) viewer.getViewFunctionManager().findFunction("StandardFunctions", "SelectMapObjectFunction");
        if (selectMapObjectFunction == null) return;
        selectMapObjectFunction.removeListener(this);
    }

    @Override
    public void changedViewers(ViewerGroup viewerGroup) {

    }

}
