/*
 * Turns the viewer's current measurement into new features of the recordable dataset, and can also
 * store the measure manager's detected features as point objects. Measure and dataset-list events
 * call updateActions, which checks the recordable dataset and its model's spatial object type
 * against the measure manager's state and reports the result through enableSecondActions. When one
 * of the two tool actions fires, addNewObjects or addNewPointObjects collects measure objects in
 * the dataset CRS, builds a SpatialInformationObject with default attributes for each, and commits
 * them all in one Transaction. After the commit, the new wrappers are linked back to their measure
 * objects, identifier attributes are filled in, and the selection, object inspector and viewports
 * are refreshed. The fields modelItem, measureMode, measurePosition and measureObject are set by
 * the callbacks and read later by the add methods.
 */
package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.detector.function.DetectorAttributeFunctionLibrary;
import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.functions.attribute.StandardAttributeFunctions;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.Segment;
import com.torvibex.orbit.core.spath.SegmentIterator;
import com.torvibex.orbit.core.spath.SegmentUtil;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.transaction.CommitResult;
import com.torvibex.orbitx.uif.dataseteditor.transaction.NewObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.objectinspector.function.EditACFunctionGroup;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunctionLibrary;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureObjectUtil;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.clipboard.ClipboardUtil;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Acts as the listener for three sources: the dataset list (recordable item changes), the measure
 * manager (finished positions and objects), and its own two tool actions, which actionPerformed
 * tells apart by identity.
 */
public final class CopyToFeature
    implements DataSetList.Listener, MeasureListener, ToolAction.Listener
{
    /**
     * Kept for the whole lifetime so that remove and the add methods can fetch the current dataset
     * list, editor, selection and viewports from it each time.
     */
    private UIFDesktop desktop;
    private MeasureManager measureManager;
    private MeasureAttributeFunctionLibrary measureFunctionLibrary;
    private StandardAttributeFunctions attributeFunctions;
    private ToolAction copyToFeatureAction;
    private ToolAction copyPointsAction;
    private DataSetList dataSetList;
    /**
     * Written as a side effect of getRecordableDataSet, so getSpatialObjectType and the add
     * methods must run after that call to see the model of the current recordable item. When the
     * dataset list is null it keeps its previous value.
     */
    private ModelItem modelItem;
    /**
     * Holds "point", "object" or null. Each of the two measure callbacks overwrites it, so the
     * latest event decides the mode, and a callback that finds nothing clears the mode even if the
     * other kind of measurement still exists.
     */
    private String measureMode;
    /**
     * Last measured position from measuredPositions. It is read only when measureMode is "point"
     * and multiple parts are off.
     */
    private MeasureObject measurePosition;
    /**
     * Last measured object from measuredObject. getMeasureObjects converts it into the dataset CRS
     * and coordinate model before a new feature is built from it.
     */
    private MeasureObject measureObject;

    /**
     * Both actions start disabled and are registered with the keyboard manager before the
     * listeners are added. They share the same label key and text, so only their ids and their
     * identity in actionPerformed tell them apart.
     */
    public CopyToFeature(UIFDesktop desktop)
    {
        this.desktop = desktop;

        // The measure manager is fetched once here and used by every later method, including
        // remove, which detaches from this same instance.
        measureManager = desktop.getMeasureManager();
        measureFunctionLibrary = new MeasureAttributeFunctionLibrary();
        attributeFunctions = new StandardAttributeFunctions();

        // Create actions.
        copyToFeatureAction = ToolActionFactory.create("copy_to_feature",
                                                       "core_uif.measure.button.copy_to_feature",
                                                       "Copy to Feature",
                                                       null,
                                                       this);
        // Registration with the keyboard manager makes the action reachable from the keyboard.
        // remove does not undo this registration.
        this.desktop.getKeyboardManager().add(copyToFeatureAction);
        copyToFeatureAction.setEnabled(false);

        // The points action reuses the copy-to-feature label key and default text. Only the id
        // "copy_points" differs.
        copyPointsAction = ToolActionFactory.create("copy_points",
                                                    "core_uif.measure.button.copy_to_feature",
                                                    "Copy to Feature",
                                                    null,
                                                    this);
        this.desktop.getKeyboardManager().add(copyPointsAction);
        copyPointsAction.setEnabled(false);

        // Add listeners.
        measureManager.addMeasureListener(this);

        // The dataset list may be null. In that case no dataset-list listener is added and
        // getRecordableDataSet returns null, so updateActions stops at its first check.
        dataSetList = this.desktop.getDataSetList();

        if (dataSetList != null)
            dataSetList.addListener(this);
    }

    /**
     * Detaches both listeners. The dataset list is read again from the desktop, so the listener is
     * removed from whichever list the desktop holds now.
     */
    public final void remove()
    {
        // Remove listeners.
        measureManager.removeMeasureListener(this);

        dataSetList = desktop.getDataSetList();

        if (dataSetList != null)
            dataSetList.removeListener(this);
    }

    public final ToolAction getActionCopyToFeature()
    {
        return copyToFeatureAction;
    }

    public final ToolAction getActionCopyPoints()
    {
        return copyPointsAction;
    }

    /**
     * Returns the dataset of the recordable item, or null when there is no list or no recordable
     * item. As a side effect it refreshes modelItem, which later steps rely on.
     */
    private I_DataSet getRecordableDataSet()
    {
        I_DataSet dataSet = null;

        if (dataSetList == null)
        {
            return null;
        }

        // Stored in the field, not a local variable, because getSpatialObjectType and the add
        // methods read the model from modelItem afterwards.
        modelItem = dataSetList.getRecordable();

        if (modelItem == null)
        {
            return null;
        }

        dataSet = modelItem.getDataSet();

        return dataSet;
    }

    /**
     * Returns -1 as a single "unknown" value for a null dataset, a missing model item or model,
     * and any exception. Callers treat any negative result as "cannot decide".
     */
    private int getSpatialObjectType(I_DataSet dataSet)
    {
        try
        {
            ModelDefinition model = null;

            // The dataset argument is checked only for null. The type itself always comes from the
            // cached modelItem.
            if (dataSet == null || modelItem == null)
                return -1;

            model = modelItem.getModel();

            if (model == null)
                return -1;
            else
                return model.getSpatialObjectType();
        }
        catch (Exception e)
        {
            Message.printError("CopyToFeature", e, "Get spatial object type");
            return -1;
        }
    }

    /**
     * Called when a measured position is available. It records the position, sets the mode to
     * "point" or clears it, and re-evaluates the actions.
     */
    @Override
    public final void measuredPositions(MeasureManager manager)
    {
        measurePosition = manager.getMeasurePosition();

        if (measurePosition != null)
            measureMode = "point";
        else
            measureMode = null;

        updateActions();
    }

    /**
     * Same as measuredPositions, but for a measured object and the "object" mode. Whichever
     * callback ran last decides the mode that getMeasureObjects uses.
     */
    @Override
    public final void measuredObject(MeasureManager manager)
    {
        measureObject = manager.getMeasureObject();

        if (measureObject != null)
            measureMode = "object";
        else
            measureMode = null;

        updateActions();
    }

    /**
     * The per-point, start, stop, deactivate and replace callbacks need no reaction here. Only
     * finished positions and objects change whether copying is possible.
     */
    @Override
    public final void measuredPoint(MeasureManager manager, ViewerMeasurement vm)
    {
    }

    @Override
    public final void startedMeasure(MeasureManager manager)
    {
    }

    @Override
    public final void stoppedMeasure(MeasureManager manager)
    {
    }

    @Override
    public final void deactivatingMeasureFunction(MeasureManager manager)
    {
    }

    @Override
    public final void replaceMeasure(MeasureManager manager)
    {
    }

    /**
     * Answers true in every case. No state of this class affects the answer.
     */
    @Override
    public final boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager manager)
    {
        return true;
    }

    /**
     * Decides whether copying is possible and passes that answer, together with an undo/redo flag,
     * to the measure manager. Example: a line model (type 5) in "point" mode without multiple
     * parts logs "No POINT type!" and reports false, while a point model (type 1) in "object" mode
     * with the point measure function reports true.
     */
    private void updateActions()
    {
        boolean enabled = false;
        boolean isUndoRedo = false;
        int spatialObjectType = -1;
        ArrayList<MeasureObject> objectList = null;
        MeasureObject object = null;
        I_DataSet dataSet = null;

        // Actions are switched off first, so every early return below leaves them disabled rather
        // than in their previous state.
        measureManager.enableSecondActions(false, false);

        // Get recordable dataset.
        dataSet = getRecordableDataSet();

        if (dataSet == null)
        {
            Message.printWarning("CopyToFeature", "No recordable dataset!");
            return;
        }

        // A closed or read-only dataset stops the check here, after the disable call above, so
        // copying stays off.
        if (dataSet.isClosed())
        {
            Message.printError("CopyToFeature", "The dataset is closed!");
            return;
        }
        else if (!dataSet.isContentEditable())
        {
            Message.printError("CopyToFeature", "The dataset is not editable!");
            return;
        }

        // Get spatial object type for the clipboard on the base of the recordable dataset.
        spatialObjectType = getSpatialObjectType(dataSet);

        // A negative type covers every failure case of getSpatialObjectType, so nothing can be
        // enabled without a known model type.
        if (spatialObjectType < 0)
        {
            Message.printWarning("CopyToFeature", "No spatial object type!");
            return;
        }

        isUndoRedo = false;

        // The undo/redo flag can become true only for point models (type 1) while a
        // detected-feature list exists. For every other model type it stays false.
        if (spatialObjectType == 1)
        {
            if (measureManager.getDetectedFeatures() != null)
                isUndoRedo = measureManager.hasResults();
        }

        // The box measure function takes precedence: when it is active, measureMode is not looked
        // at at all.
        if (measureManager.isMeasureFunctionBox())
        {
            if (measureManager.getCopyMultipleParts())
            {
                // Get spatial-object list by type.
                objectList = measureManager.getSpatialObjects(spatialObjectType, null);

                // In multiple-parts mode, any non-empty list of objects of the model type enables
                // copying. The CRS argument is null here because only the existence of objects is
                // checked, not their coordinates.
                if (objectList != null && objectList.size() > 0)
                {
                    Message.print("CopyToFeature", "Has multiple spatial-objects from type : " + spatialObjectType);
                    enabled = true;
                }
            }
            else
            {
                // Point (1), line (5) or area (6).
                if (spatialObjectType == 1 ||
                        spatialObjectType == 5 ||
                        spatialObjectType == 6)
                {
                    // Get spatial-object by type.
                    object = measureManager.getSpatialObject2(spatialObjectType, null);

                    // A single box object is looked up only for point, line or area models. Other
                    // model types fall through to the "No BOX type!" warning.
                    if (object != null)
                    {
                        enabled = true;
                        Message.print("CopyToFeature", "Has box spatial-object from type : " + spatialObjectType);
                    }
                }
                else
                {
                    Message.printWarning("CopyToFeature", "No BOX type!");
                }
            }
        }
        else if (measureMode == null)
        {
            // Without a box function and without a finished measurement there is nothing to copy,
            // so enabled stays false.
            Message.printWarning("CopyToFeature", "No measure mode!");
        }
        else if (measureMode.equals("point"))
        {
            // The multiple-parts check is the same in every mode: a non-empty list of objects of
            // the model type is enough.
            if (measureManager.getCopyMultipleParts())
            {
                // Get spatial-object list by type.
                objectList = measureManager.getSpatialObjects(spatialObjectType, null);

                if (objectList != null && objectList.size() > 0)
                {
                    Message.print("CopyToFeature", "Has multiple spatial-objects from type : " + spatialObjectType);
                    enabled = true;
                }
            }
            else
            {
                if (measurePosition == null)
                {
                    Message.printWarning("CopyToFeature", "No measure-point!");
                }
                else if (spatialObjectType == 1 &&
                         measureManager.isMeasureFunctionPoint())
                {
                    // A single measured position can be copied only into a point model, and only
                    // while the point measure function is active.
                    enabled = true;
                }
                else
                {
                    Message.printWarning("CopyToFeature", "No POINT type!");
                }
            }
        }
        else if (measureMode.equals("object"))
        {
            if (measureManager.getCopyMultipleParts())
            {
                // Get spatial-object list by type.
                objectList = measureManager.getSpatialObjects(spatialObjectType, null);

                if (objectList != null && objectList.size() > 0)
                {
                    Message.print("CopyToFeature", "Has multiple spatial-objects from type : " + spatialObjectType);
                    enabled = true;
                }
            }
            else
            {
                // A measured object is accepted when the model type fits the active measure
                // function: line with line, area with area, or point with point. Any other pairing
                // disables copying.
                if (measureObject == null)
                {
                    Message.printWarning("CopyToFeature", "No measure-object!");
                }
                else if (spatialObjectType == 5 &&
                         measureManager.isMeasureFunctionLine())
                {
                    enabled = true;
                }
                else if (spatialObjectType == 6 &&
                         measureManager.isMeasureFunctionArea())
                {
                    enabled = true;
                }
                else if (spatialObjectType == 1 &&
                         measureManager.isMeasureFunctionPoint())
                {
                    enabled = true;
                }
                else
                {
                    Message.printWarning("CopyToFeature", "No LINE/AREA type!");
                }
            }
        }
        else
        {
            Message.printWarning("CopyToFeature", "Unknown measure mode " + measureMode);
        }

        // Runs only when none of the earlier checks returned. The second argument is the undo/redo
        // flag computed above, whatever the mode.
        measureManager.enableSecondActions(enabled, isUndoRedo);
    }

    /**
     * Pairs measure object i with committed wrapper i. The pairing is by position only. When the
     * sizes differ or no wrappers exist, nothing is linked, and updateParentSoids then skips those
     * objects.
     */
    private static void setLinkedWrappers(ArrayList<MeasureObject> objectList, ObjectWrapper[] wrapperList)
    {
        try
        {
            if (wrapperList == null)
                return;

            // A size mismatch leaves every object unlinked rather than linking only some of them.
            if (objectList.size() != wrapperList.length)
                return;

            for (int i = 0; i < objectList.size(); i++)
            {
                MeasureObject obj = objectList.get(i);

                obj.setLinkedWrapper(wrapperList[i]);
            }
        }
        catch (Exception e)
        {
            Message.printError("CopyToFeature", e, "Error while setting linked object wrappers");
        }
    }

    /**
     * Writes each committed object's id into its ogObjId attribute. Nothing happens without
     * wrappers, without a definition, or when the definition has no ogObjId attribute. Exceptions
     * are only logged, so wrappers handled before a failure keep their new value.
     */
    private static void updateOgObjIds(AttributeSetDefinition attributeSetDefinition, ObjectWrapper[] wrapperList)
    {
        try
        {
            int index = -1;
            int ogObjId = -1;
            ObjectWrapper wrapper = null;
            SpatialInformationObject sio = null;
            AttributeSet attributeSet = null;

            if (wrapperList == null || wrapperList.length == 0)
                return;

            if (attributeSetDefinition == null)
                return;

            // Get index of ogObjId.
            index = SystemAttributes.getIndexOfOgObjId(attributeSetDefinition);

            // A negative index means the attribute set has no ogObjId field, so there is nothing
            // to fill in.
            if (index < 0)
                return;

            for (int i = 0; i < wrapperList.length; i++)
            {
                wrapper = wrapperList[i];
                sio = wrapper.getObject();

                // The attribute set is fetched for the wrapper's own raw dataset and model.
                // Wrappers that have no matching set are skipped.
                attributeSet = sio.getAttributeSet(wrapper.getRawDataSet(), wrapper.getModelDefinition(), attributeSetDefinition);

                if (attributeSet != null)
                {
                    // Update this value through setObject.
                    ogObjId = (int) wrapper.getObjectId();
                    Message.print("CopyToFeature", "Updating '" + SystemAttributes.getNameOgObjId() + "' with value : " + ogObjId);

                    // The id is cast to int before it is stored.
                    attributeSet.setObject(attributeSetDefinition, index, ogObjId);
                }
            }
        }
        catch (Exception e)
        {
            Message.printError("CopyToFeature", e, "Error while updating '" + SystemAttributes.getNameOgObjId() + "'");
        }
    }

    /**
     * Fills the parent-SOID attribute of committed objects with the id of their group's parent.
     * Example: A (group 2, parent), B (group 2) and C (group 3, no parent) give A's id to both A
     * and B, while C is left unchanged.
     */
    private static void updateParentSoids(ArrayList<MeasureObject> objectList, AttributeSetDefinition attributeSetDefinition)
    {
        AttributeDefinition adef = null;
        String expression = null;
        int index = -1;

        if (attributeSetDefinition == null)
            return;

        try
        {
            // The attribute is found by its expression text matching the parent-SOID function, not
            // by attribute name. If no attribute carries that expression, nothing is updated.
            String finalId = DetectionAttributes.getFD(FeatureAttributes.PARENT_SOID);
            index = -1;

            // Get index of the attribute whose expression is the parent-SOID function.
            for (int i = 0; i < attributeSetDefinition.size(); i++)
            {
                adef = attributeSetDefinition.get(i);
                expression = adef.getExpression();

                if (expression != null && expression.equals(finalId))
                {
                    index = i;
                    break;
                }
            }

            Message.print("CopyToFeature", "Index " + finalId + " = " + index);

            if (index < 0)
                return;

            // Get group id list.
            HashMap<Integer, ArrayList<MeasureObject>> groupMap = new HashMap<Integer, ArrayList<MeasureObject>>();
            ObjectWrapper wrapper = null;

            // Objects without a linked wrapper are left out of grouping. Because of this, every
            // object in a group has a wrapper when the later loops dereference it.
            for (int i = 0; i < objectList.size(); i++)
            {
                MeasureObject mobj = objectList.get(i);
                wrapper = mobj.getLinkedWrapper();

                if (wrapper == null)
                {
                    Message.printError("CopyToFeature", "No linked object wrapper to update '" + finalId + "'!");
                    continue;
                }

                // Objects are grouped by their group id. HashMap order does not matter because
                // each group is handled on its own.
                int gid = mobj.getGroupId();

                if (groupMap.containsKey(gid))
                {
                    ArrayList<MeasureObject> glist = groupMap.get(gid);
                    glist.add(mobj);
                }
                else
                {
                    ArrayList<MeasureObject> glist = new ArrayList<MeasureObject>();
                    glist.add(mobj);
                    groupMap.put(gid, glist);
                }
            }

            // Update parent object and set to children objects.
            for (Integer gid : groupMap.keySet())
            {
                ArrayList<MeasureObject> glist = groupMap.get(gid);

                long parentId = -1;

                // The first object in list order that is marked as parent supplies the id. Any
                // later parent flags in the same group are ignored.
                for (int i = 0; i < glist.size(); i++)
                {
                    MeasureObject mobj = glist.get(i);

                    if (mobj.isParentObject())
                    {
                        wrapper = mobj.getLinkedWrapper();
                        parentId = wrapper.getObjectId();
                        break;
                    }
                }

                // Groups with no parent keep the parent-SOID attribute as it is. The parent's own
                // attribute is set as well, to its own id.
                if (parentId >= 0)
                {
                    Message.print("CopyToFeature", "We have an attribute '" + finalId +
                                  "' that can be used : " + parentId);

                    for (int i = 0; i < glist.size(); i++)
                    {
                        MeasureObject mobj = glist.get(i);
                        wrapper = mobj.getLinkedWrapper();
                        SpatialInformationObject sio = wrapper.getObject();

                        // Get default attribute set.
                        AttributeSet attributeSet = sio.getAttributeSet(wrapper.getRawDataSet(),
                                                                        wrapper.getModelDefinition(),
                                                                        attributeSetDefinition);

                        if (attributeSet != null)
                        {
                            attributeSet.setObject(attributeSetDefinition, index, (int) parentId);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Message.printError("CopyToFeature", e, "Error while updating attribute " + "FD_ParentSIO");
        }
    }

    /**
     * Runs the viewport function manager's customize step on each new wrapper, but only while
     * paste-to-new is possible. Any exception reaches the caller's catch, which then reports
     * failure even though the transaction has already been committed.
     */
    private static void checkMemorizeFunctions(UIFDesktop desktop, ObjectWrapper[] wrapperList) throws Exception
    {
        ViewportFunctionManager functionManager = null;

        functionManager = desktop.getDataSetEditor().getUIManager().getViewportFunctionManager();

        // When paste-to-new is not possible, the wrappers are not touched at all.
        if (EditACFunctionGroup.isPasteToNewPossible(functionManager))
        {
            Message.print("CopyToFeature", "Checking for updates of memorize-function values with '" +
                          wrapperList.length + "' wrapper(s).");

            for (int i = 0; i < wrapperList.length; i++)
            {
                EditACFunctionGroup.customize(functionManager, wrapperList[i]);
            }
        }
    }

    /**
     * Replaces path coordinates with the values saved when a measured point was snapped. Each
     * viewer measurement with a world position and a snap coordinate in the target CRS is carried
     * into that CRS. Every path coordinate equal to it (in 3D, or in 2D when the snap Z was
     * changed) gets the snapped values. The path is changed in place.
     */
    private static void updatePathSnapCoordinates(MeasureManager measureManager, SPath path, String crs, String fromCRS)
    {
        List<PointMeasurement> pmeasurements = null;
        PointMeasurement pmeasure = null;
        ViewerMeasurement vmeasure = null;
        OPoint3D wposition = null;
        CRSCoordinate csnap = null;
        CRSCoordinate ctransform = null;
        CRSCoordinate cthis = null;
        Coordinate check = null;
        Coordinate saved = null;
        String crsSnap = null;
        String crsVM = null;

        if (path != null)
        {
            // Every point measurement and every viewer measurement inside it is checked.
            // Measurements without a world position or without a snap coordinate are skipped.
            pmeasurements = measureManager.getPointMeasurementsList();

            // Get list of point measurement by reference.
            for (int i = 0; i < pmeasurements.size(); i++)
            {
                pmeasure = pmeasurements.get(i);

                // Get list of viewer measurement by reference.
                for (int j = 0; j < pmeasure.size(); j++)
                {
                    vmeasure = pmeasure.get(j);
                    wposition = vmeasure.getWorldPosition();

                    if (wposition != null)
                    {
                        // Get snap coordinate.
                        csnap = vmeasure.getSnapCoordinate();

                        if (csnap != null)
                        {
                            crsSnap = csnap.getCRS();

                            Message.print("CopyToFeature", "We have a snap coordinate with snap-CRS '" + crsSnap
                                                         + "' and coutour-CRS '" + crs + "'");

                            // Snap coordinates in any other CRS are ignored, because the values
                            // copied below must already be in the dataset CRS.
                            if (crsSnap.equals(crs))
                            {
                                crsVM = vmeasure.getProjection().getCRS();
                                cthis = new CRSCoordinate(crsVM, wposition.getCoordinate());
                                // The measured position goes from the viewer projection CRS to
                                // INTERN_CRS, then to the measure object's CRS, then to the
                                // dataset CRS. This is the same final step the path took, so equal
                                // points can be matched.
                                ctransform = cthis.transformTo(MeasureManager.INTERN_CRS).transformTo(fromCRS).transformTo(crs);

                                check = ctransform.getCoordinate();
                                Message.print("CopyToFeature", "Can using snap coordinate?");

                                // Check all coordinates from this snap coordinate.
                                for (int k = 0; k < path.getCoordinateCount(); k++)
                                {
                                    Coordinate coordinate = path.getCoordinate(k);

                                    // When the snap Z was changed, only X and Y are compared and
                                    // replaced, so the path coordinate keeps its own Z.
                                    if (!vmeasure.isSnapZChanged())
                                    {
                                        // 3D check.
                                        if (coordinate.isEqual3D(check))
                                        {
                                            Message.print("CopyToFeature", "Set saved snap coordinate (3D)");
                                            // The snapped values overwrite the recomputed ones, so
                                            // the feature stores the exact snapped position rather
                                            // than the result of several transforms.
                                            saved = csnap.getCoordinate();
                                            coordinate.setX(saved.getX());
                                            coordinate.setY(saved.getY());
                                            coordinate.setZ(saved.getZ());
                                        }
                                    }
                                    else
                                    {
                                        // 2D check.
                                        if (coordinate.isEqual2D(check))
                                        {
                                            Message.print("CopyToFeature", "Set saved snap coordinate (2D)");
                                            saved = csnap.getCoordinate();
                                            coordinate.setX(saved.getX());
                                            coordinate.setY(saved.getY());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Single-coordinate form of updatePathSnapCoordinates, with the same CRS chain and the same
     * 3D/2D rule. Every matching measurement overwrites the coordinate, so the last match in list
     * order wins.
     */
    private static void updatePointSnapCoordinate(MeasureManager measureManager, Coordinate coordinate,
                                                  String crs, String fromCRS)
    {
        List<PointMeasurement> pmeasurements = null;
        PointMeasurement pmeasure = null;
        ViewerMeasurement vmeasure = null;
        OPoint3D wposition = null;
        CRSCoordinate csnap = null;
        CRSCoordinate ctransform = null;
        CRSCoordinate cthis = null;
        Coordinate check = null;
        Coordinate saved = null;
        String crsSnap = null;
        String crsVM = null;

        if (coordinate != null)
        {
            // A null coordinate skips the whole search. Otherwise all measurements are scanned
            // even after a match has been found.
            pmeasurements = measureManager.getPointMeasurementsList();

            for (int i = 0; i < pmeasurements.size(); i++)
            {
                pmeasure = pmeasurements.get(i);

                for (int j = 0; j < pmeasure.size(); j++)
                {
                    vmeasure = pmeasure.get(j);
                    wposition = vmeasure.getWorldPosition();

                    if (wposition != null)
                    {
                        // Get snap coordinate.
                        csnap = vmeasure.getSnapCoordinate();

                        if (csnap != null)
                        {
                            crsSnap = csnap.getCRS();

                            Message.print("CopyToFeature", "We have a snap coordinate with snap-CRS '" + crsSnap
                                                         + "' and coutour-CRS '" + crs + "'");

                            if (crsSnap.equals(crs))
                            {
                                crsVM = vmeasure.getProjection().getCRS();
                                cthis = new CRSCoordinate(crsVM, wposition.getCoordinate());
                                ctransform = cthis.transformTo(MeasureManager.INTERN_CRS).transformTo(fromCRS).transformTo(crs);

                                check = ctransform.getCoordinate();
                                Message.print("CopyToFeature", "Can using snap coordinate?");

                                // The 3D or 2D choice is made per viewer measurement, from its own
                                // isSnapZChanged flag.
                                if (!vmeasure.isSnapZChanged())
                                {
                                    // 3D check.
                                    if (coordinate.isEqual3D(check))
                                    {
                                        Message.print("CopyToFeature", "Set saved snap coordinate (3D)");
                                        saved = csnap.getCoordinate();
                                        coordinate.setX(saved.getX());
                                        coordinate.setY(saved.getY());
                                        coordinate.setZ(saved.getZ());
                                    }
                                }
                                else
                                {
                                    // 2D check.
                                    if (coordinate.isEqual2D(check))
                                    {
                                        Message.print("CopyToFeature", "Set saved snap coordinate (2D)");
                                        saved = csnap.getCoordinate();
                                        coordinate.setX(saved.getX());
                                        coordinate.setY(saved.getY());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the measure objects to store, already in the dataset CRS. It never returns null: when
     * there is nothing to copy or a transform fails, the list is empty. The model is dereferenced
     * at once, so it must not be null. Box mode and multiple parts hand the work to the measure
     * manager; the other cases convert the single position or object here.
     */
    public static ArrayList<MeasureObject> getMeasureObjects(MeasureManager measureManager,
            String crs, ModelDefinition model, String measureMode, MeasureObject measurePosition,
            MeasureObject measureObject)
    {
        String fromCRS;
        ArrayList<MeasureObject> objectList;
        ArrayList<MeasureObject> partList;
        MeasureObject mobj, mobj2;
        SpatialObject spatialObject = null;
        SPath path = null;
        CRSCoordinate ctransform = null;
        Coordinate coordinate = null;
        int spatialObjectType = model.getSpatialObjectType();
        CoordinateModel coordinateModel = model.getCoordinateModel();

        objectList = new ArrayList<>();

        // As in updateActions, the box function takes precedence over measureMode. Here, though,
        // the CRS is passed so the measure manager returns objects ready for the dataset.
        if (measureManager.isMeasureFunctionBox())
        {
            if (measureManager.getCopyMultipleParts())
            {
                // Get spatial-object list by type.
                partList = measureManager.getSpatialObjects(spatialObjectType, crs);

                if (partList != null)
                    objectList.addAll(partList);
            }
            else
            {
                // Get spatial-object by type.
                mobj = measureManager.getSpatialObject2(spatialObjectType, crs);

                if (mobj != null)
                    objectList.add(mobj);
            }
        }
        else
        {
            // A null mode adds nothing, so the caller receives an empty list.
            if (measureMode == null)
            {
                // Nothing here because we don't know the mode.
            }
            else if (measureMode.equals("point"))
            {
                if (measureManager.getCopyMultipleParts())
                {
                    // Get spatial-object list by type.
                    partList = measureManager.getSpatialObjects(spatialObjectType, crs);

                    if (partList != null)
                        objectList.addAll(partList);
                }
                else
                {
                    if (measurePosition != null)
                    {
                        // A failed transform returns null. The method then returns the list, which
                        // is still empty at this point.
                        ctransform = measurePosition.transformCoordinateTo(crs);

                        if (ctransform == null)
                        {
                            Message.printError("CopyToFeature", "Wrong measure-point after transform CRS");
                            return objectList;
                        }

                        coordinate = ctransform.getCoordinate();

                        fromCRS = measurePosition.getCRS();
                        // The snap correction is made before the point is built, so the new
                        // feature carries the snapped values.
                        updatePointSnapCoordinate(measureManager, coordinate, crs, fromCRS);

                        spatialObject = SpatialPoint.create(coordinateModel, coordinate);
                        // The new measure object is created in the dataset CRS and built from the
                        // original measure position.
                        mobj = MeasureObjectUtil.createNewMeasureObject(crs, spatialObject, measurePosition);
                        objectList.add(mobj);
                    }
                }
            }
            else if (measureMode.equals("object"))
            {
                if (measureManager.getCopyMultipleParts())
                {
                    // Get spatial-object list by type.
                    partList = measureManager.getSpatialObjects(spatialObjectType, crs);

                    if (partList != null)
                        objectList.addAll(partList);
                }
                else
                {
                    if (measureObject != null)
                    {
                        spatialObject = measureObject.getSpatialObject();

                        // Point objects are converted coordinate by coordinate. Any other object
                        // type is converted through its path in the else branch.
                        if (spatialObject instanceof SpatialPoint)
                        {
                            SpatialPoint point = (SpatialPoint) spatialObject;
                            ArrayList<Coord3dDouble> coordinates = new ArrayList<>();

                            for (int i = 0; i < point.getCoordinateCount(); i++)
                            {
                                coordinate = point.getCoordinate(i);
                                fromCRS = measureObject.getCRS();

                                // Copy the coordinate and transform it to the dataset CRS when needed.
                                Coordinate copied = coordinate.copy();
                                Coordinate transformed;

                                // When the two CRSs match, the result of copy() is used as it is.
                                // Otherwise the original coordinate is transformed, but only if
                                // Transform.canTransform allows it; if not, converted stays null.
                                if (fromCRS.equals(crs))
                                {
                                    transformed = copied;
                                }
                                else
                                {
                                    Coord3dDouble converted = null;

                                    if (Transform.canTransform(fromCRS, crs))
                                        converted = new CRSTransform(fromCRS, crs).transform(coordinate);

                                    transformed = converted;
                                }

                                // A coordinate that could not be transformed is skipped on its
                                // own. The rest of the point's coordinates are still used.
                                if (transformed == null)
                                {
                                    Message.printError("CopyToFeature", "Wrong measure-point after transform CRS");
                                    continue;
                                }

                                coordinates.add((Coord3dDouble) transformed);
                            }

                            // If every coordinate failed, no object is added. The point object
                            // keeps only the coordinates that were transformed.
                            if (coordinates.size() > 0)
                            {
                                spatialObject = new SpatialPoint(coordinateModel, coordinates.toArray(new Coord3dDouble[0]));
                                mobj = MeasureObjectUtil.createNewMeasureObject(crs, spatialObject, measureObject);
                                objectList.add(mobj);
                            }
                        }
                        else
                        {
                            // Transform measure-object to this CRS.
                            path = spatialObject.getPath();
                            fromCRS = measureObject.getCRS();

                            // The path is copied before the transform, so the transform and the
                            // snap correction below work on the copy and not on the measured
                            // object's path.
                            SPath copiedPath = path.copy(true);

                            if (!fromCRS.equals(crs))
                            {
                                // When no transform exists between the two CRSs, the copy is
                                // discarded, and the null check below ends the method with the
                                // list as it is.
                                if (Transform.canTransform(fromCRS, crs))
                                    copiedPath.transform(new CRSTransform(fromCRS, crs), false);
                                else
                                    copiedPath = null;
                            }

                            // After this line the path is in the dataset CRS. It then gets the
                            // snap correction and the model's coordinate model, in that order,
                            // before it is wrapped.
                            path = copiedPath;

                            if (path == null)
                            {
                                Message.printError("CopyToFeature", "Wrong measure-object after transform CRS");
                                return objectList;
                            }

                            // Update path snap coordinates.
                            updatePathSnapCoordinates(measureManager, path, crs, measureObject.getCRS());

                            // Change coordinate model.
                            path.changeCoordinateModel(coordinateModel);

                            // Line (5) or area (6).
                            if (spatialObjectType == 5)
                            {
                                // The wrapping follows the model type: line models get a
                                // SpatialLine and area models a SpatialArea. Any other model type,
                                // such as a point model with a path object, adds nothing.
                                spatialObject = new SpatialLine(path);
                                mobj2 = MeasureObjectUtil.createNewMeasureObject(crs, spatialObject, measureObject);
                                objectList.add(mobj2);
                            }
                            else if (spatialObjectType == 6)
                            {
                                spatialObject = new SpatialArea(path);
                                mobj2 = MeasureObjectUtil.createNewMeasureObject(crs, spatialObject, measureObject);
                                objectList.add(mobj2);
                            }
                        }
                    }
                }
            }
        }

        return objectList;
    }

    /**
     * Runs the copy-to-feature action. It returns false when a check fails, when no objects can be
     * built, when the commit returns no objects, or when any exception occurs. It returns true
     * after the objects are committed and the selection and views are updated.
     */
    private boolean addNewObjects()
    {
        try
        {
            Message.print("CopyToFeature", "Creating new object(s)");

            // The enabled flag is checked again here, so nothing is added while the action is
            // disabled.
            if (!copyToFeatureAction.isEnabled())
            {
                Message.printError("CopyToFeature", "Action is disabled");
                return false;
            }

            // This call also refreshes modelItem, so the model below belongs to the item that is
            // recordable now.
            I_DataSet dataSet = getRecordableDataSet();

            if (dataSet == null || modelItem == null)
            {
                Message.printError("CopyToFeature", "No dataset to add");
                return false;
            }

            if (dataSet.isClosed())
            {
                Message.printError("CopyToFeature", "The dataset is closed");
                return false;
            }
            else if (!dataSet.isContentEditable())
            {
                Message.printError("CopyToFeature", "The dataset is not editable");
                return false;
            }

            ModelDefinition model = modelItem.getModel();

            if (model == null)
            {
                Message.printError("CopyToFeature", "No model to add");
                return false;
            }

            // Get current CRS of dataset.
            String crs = dataSet.getDataSetDescription().getCRS();

            // Without a dataset CRS, no measure object can be transformed, so the method stops
            // before building anything.
            if (crs == null)
            {
                Message.printError("CopyToFeature", "No dataset CRS");
                return false;
            }

            // Get measure-object list.
            ArrayList<MeasureObject> objectList = getMeasureObjects(measureManager, crs, model, measureMode, measurePosition, measureObject);

            // Box mode and multiple-parts mode can give several objects. A single position or a
            // single measured object gives at most one.
            Message.print("CopyToFeature", "Number of measure objects to add = " + objectList.size());

            // An empty list covers a null mode, failed transforms and type mismatches inside
            // getMeasureObjects.
            if (objectList.size() == 0)
            {
                Message.printError("CopyToFeature", "No measure object to add");
                return false;
            }

            // Check measure object type according to model spatial object type.
            boolean enabled = true;
            int modelSpatialObjectType = model.getSpatialObjectType();

            // The whole batch must match the model's spatial type. One mismatch rejects all
            // objects before any transaction is created.
            for (int i = 0; i < objectList.size(); i++)
            {
                MeasureObject mobj = objectList.get(i);

                if (!mobj.sameObjectType(modelSpatialObjectType))
                {
                    enabled = false;
                    break;
                }
            }

            if (!enabled)
            {
                Message.printError("CopyToFeature", "This model spatial type " +
                                   modelSpatialObjectType + " does not contain match spatial object type");
                return false;
            }

            // All new objects go into one transaction and are committed together. The empty
            // wrapper array means no existing objects are part of it.
            Transaction transaction = new Transaction(desktop.getDataSetEditor(), "Copy to Feature", new ObjectWrapper[0]);

            // The attribute set named "Attributes" is preferred. The same definition is later used
            // for ogObjId, parent-SOID and the asset inventory notice.
            AttributeSetDefinition attributeSetDefinition = model.findAttributeSet("Attributes");

            // Get max attribute function.
            int index = MeasureAttributeFunctionLibrary.getMaxAttribute(dataSet, model, attributeSetDefinition);
            // The max-attribute value read above is computed once and passed to the
            // measure-function check of every object in this batch.
            Message.print("CopyToFeature", "Value of max attribute = " + index);

            // Get global linear reference attributes.
            TreeMap<String, Object> linearAttributes = measureManager.getLinearReferenceAttributes();

            // Build new spatial object.
            for (int i = 0; i < objectList.size(); i++)
            {
                // Get measure object.
                MeasureObject measureObject = objectList.get(i);

                // This spatial object has his own CRS.
                SpatialObject spatialObject = measureObject.getSpatialObject();
                // The spatial object is already in the dataset CRS, because getMeasureObjects
                // transformed it.
                SpatialInformationObject info = new SpatialInformationObject(0, spatialObject, null);

                Message.print("CopyToFeature", "Adding new object (crs '" + crs + "')");

                // attributeSetDefinition is declared outside the loop, so this fallback happens at
                // most once, on the first pass, and the chosen set is also used by the post-commit
                // updates.
                if (attributeSetDefinition == null && model.getAttributeSetCount() > 0)
                {
                    // We get the first attribute set.
                    attributeSetDefinition = model.getAttributeSet(0);
                }

                if (attributeSetDefinition != null)
                {
                    boolean shouldHaveAttributeSets = attributeSetDefinition.getShouldHaveAttributeSets();

                    Message.print("CopyToFeature", "Should have attribute sets = " + shouldHaveAttributeSets);

                    if (shouldHaveAttributeSets)
                    {
                        // Attribute values are attached only when the definition asks for
                        // attribute sets. Otherwise the object is committed without one and only
                        // the function checks below can fill it.
                        AttributeSet attributeSet = AttributeSet.createDefault(attributeSetDefinition, 0);
                        info.addAttributeSet(attributeSet);

                        // Try to set linear-reference attribute values.
                        if (linearAttributes != null)
                        {
                            // Linear-reference values are matched to attributes by name and
                            // replace the defaults. Names missing from the map keep their default
                            // values.
                            Message.print("CopyToFeature", "Try to get linear reference values");

                            // Check for all attribute definitions.
                            for (int count = 0; count < attributeSetDefinition.size(); count++)
                            {
                                AttributeDefinition attributeDefinition = attributeSetDefinition.get(count);
                                String attributeName = attributeDefinition.getName();

                                // Get value in global linear-reference attribute variable.
                                Object attributeValue = linearAttributes.get(attributeName);

                                Message.print("CopyToFeature", attributeName + " --> " + attributeValue);

                                if (attributeValue != null)
                                {
                                    attributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf(attributeName),
                                                           attributeValue);
                                }
                            }
                        }
                    }
                }

                // One-time values are filled in a fixed order: the standard attribute functions,
                // then the measure functions with the batch max index, then the detector functions
                // fed from this measure object's own attributes.
                Message.print("CopyToFeature", "Check one time functions");

                // Fill in the attribute functions.
                attributeFunctions.checkOneTimeFunctions(dataSet, model, dataSet.getModel(model.getId()), info);

                // Check one time measure functions.
                measureFunctionLibrary.checkOneTimeMeasureFunctions(dataSet, model, null, info, true, index);

                // Check one time detector functions.
                LinkedHashMap<String,String> detectorAttributes = measureObject.getAttributes();
                DetectorAttributeFunctionLibrary.checkOneTimeDetectorFunctions(detectorAttributes, model, info);

                // The object is only queued here. It becomes part of the dataset when the
                // transaction is committed after the loop.
                transaction.getNewList().add(new NewObject(new ObjectWrapper(dataSet, model, info)));
            }

            CommitResult result = transaction.commit();
            ObjectWrapper[] wrapperList = result.getNewObjects();
            // An empty result stops the method before linking. After this point the order of the
            // steps matters: wrappers must be linked before updateParentSoids, because it reads
            // the linked wrappers, and the attribute values are finished before the memorize
            // functions run.
            if (wrapperList.length == 0)
            {
                Message.printError("CopyToFeature", "Unable to get the result objects");
                return false;
            }

            // Update "measureObject" with object wrapper of result objects.
            setLinkedWrappers(objectList, wrapperList);

            // Update this linked object identifier with the ogObjId attribute field.
            updateOgObjIds(attributeSetDefinition, wrapperList);

            // Update this linked parent object identifier with the 'FD_ParentSIO' attribute field.
            updateParentSoids(objectList, attributeSetDefinition);

            // Call update function after attribute value finalization.
            checkMemorizeFunctions(desktop, wrapperList);

            // Notify the asset inventory and update the selection.
            DataSetItem dataSetItem = desktop.getDataSetList().find(dataSet);

            // The asset inventory is told about the new objects only when the dataset appears in
            // the dataset list as an asset item.
            if (dataSetItem != null)
            {
                if (dataSetItem.isAssetItem())
                {
                    desktop.getAssetInventoryManager().addedCopyToFeatures(dataSet, attributeSetDefinition, objectList.toArray(new MeasureObject[0]));
                }
            }

            // The selection is replaced by the new objects, so the object inspector shown next
            // displays them.
            desktop.getSelectionManager().getSelectedObjects().replace(wrapperList);

            showObjectInspector();
            renderViewports();

            // The measurement is reset only when the measure manager allows it. The second
            // argument depends on whether detected features exist.
            if (measureManager.canResetAfterCopyToFeature())
            {
                // check for detected features.
                if (measureManager.getDetectedFeatures() == null)
                {
                    measureManager.reset(false, -1);
                }
                else
                {
                    measureManager.reset(false, 0);
                }
            }

            // The clipboard receives a coordinate table only when exactly one object was added.
            if (objectList.size() == 1)
                copyToClipboard(objectList.get(0));

            return true;
        }
        catch (Exception e)
        {
            Message.printError("CopyToFeature", e, "Error while adding result objects");
            return false;
        }
    }

    /**
     * Both the 2D viewport and the 3D viewer are redrawn, so the new objects appear in each view.
     */
    private void renderViewports()
    {
        desktop.getViewportComponent2D().render(true);
        desktop.getViewerComponent3D().render(true);
    }

    /**
     * If the inspector has a window, that window is made visible first, and then the inspector is
     * shown. Nothing happens without an inspector.
     */
    private void showObjectInspector()
    {
        ObjectInspector objInsp = null;

        objInsp = desktop.getObjectInspector();

        if (objInsp != null)
        {
            if (objInsp.getWindow() != null)
                objInsp.getWindow().getWindow().setVisible(true);
        }

        if (objInsp != null)
            objInsp.showObjectInspector();
    }

    /**
     * Writes a tab-separated table with a "Type X Y Z" header and CRLF line ends. Points give one
     * "Point" row per coordinate. Paths give rows per segment, and a segment with two coordinates
     * gives "<type>:0" and "<type>:1" rows. Other object types give only the header.
     */
    private static void copyToClipboard(MeasureObject measureObject)
    {
        SPath path = null;
        Coordinate coordinate = null;
        Segment segment = null;
        String content = null;
        String type = null;
        int spatialObjectType = -1;
        SegmentIterator siter = null;
        int pointCount = -1;
        SpatialObject spatialObject = null;

        if (measureObject == null)
            return;

        spatialObject = measureObject.getSpatialObject();
        // The casts below depend on this type: type 1 is treated as a SpatialPoint, and types 5
        // and 6 as a SpatialPath.
        spatialObjectType = spatialObject.getType();

        content = "Type\tX\tY\tZ\r\n";

        // Point (1), area (6) or line (5).
        if (spatialObjectType == 1)
        {
            SpatialPoint point = (SpatialPoint) spatialObject;

            for (int i = 0; i < point.getCoordinateCount(); i++)
            {
                coordinate = point.getCoordinate(i);
                content += "Point\t" + coordinate.getX() + "\t" + coordinate.getY() + "\t" + coordinate.getZ() + "\r\n";
            }
        }
        else if (spatialObjectType == 6 ||
                 spatialObjectType == 5)
        {
            SpatialPath spatialPath = (SpatialPath) spatialObject;
            path = spatialPath.getPath();

            siter = path.getSegmentIterator();

            while (siter.hasNext())
            {
                segment = siter.next();
                type = SegmentUtil.getTypeName(segment.getType());
                pointCount = segment.getCoordinateCount();

                for (int j = 0; j < pointCount; j++)
                {
                    coordinate = segment.getCoordinate(j);
                    // The ":index" suffix is added only when a segment has more than one
                    // coordinate, so single-coordinate segments show the bare type name.
                    content += type + (pointCount > 1 ? ":" + j : "") +
                               "\t" + coordinate.getX() +
                               "\t" + coordinate.getY() +
                               "\t" + coordinate.getZ() +
                               "\r\n";
                }

                // A segment without coordinates still gets a row, with its type name and empty X,
                // Y and Z cells.
                if (pointCount == 0)
                {
                    content += type + "\t\t\t\r\n";
                }
            }
        }

        Message.print("CopyToFeature", "Copy list spatial component to clipboard = " + content);

        ClipboardUtil.setString(content);
    }

    /**
     * Runs the copy-points action. It stores every detected feature, transformed to the dataset
     * CRS, as a new object. Unlike addNewObjects, it does not check spatial types against the
     * model, applies no linear-reference values, runs only the detector functions, and does not
     * copy anything to the clipboard.
     */
    private boolean addNewPointObjects()
    {
        try
        {
            Message.print("CopyToFeature", "Creating new point object(s)");

            if (!copyPointsAction.isEnabled())
            {
                Message.printError("CopyToFeature", "Action is disabled");
                return false;
            }

            I_DataSet dataSet = getRecordableDataSet();

            if (dataSet == null || modelItem == null)
            {
                Message.printError("CopyToFeature", "No dataset to add");
                return false;
            }

            if (dataSet.isClosed())
            {
                Message.printError("CopyToFeature", "The dataset is closed");
                return false;
            }
            else if (!dataSet.isContentEditable())
            {
                Message.printError("CopyToFeature", "The dataset is not editable");
                return false;
            }

            ModelDefinition model = modelItem.getModel();

            if (model == null)
            {
                Message.printError("CopyToFeature", "No model to add");
                return false;
            }

            // Get current CRS of dataset.
            String crs = dataSet.getDataSetDescription().getCRS();

            if (crs == null)
            {
                Message.printError("CopyToFeature", "No dataset CRS");
                return false;
            }

            // Get detected feature list.
            ArrayList<MeasureObject> dfeatures = measureManager.getDetectedFeatures();

            // A missing or empty detected-feature list returns false before any transaction is
            // created.
            if (dfeatures == null || dfeatures.size() == 0)
            {
                Message.printError("CopyToFeature", "No detected features");
                return false;
            }

            AttributeSetDefinition attributeSetDefinition = model.findAttributeSet("Attributes");

            Transaction transaction = new Transaction(desktop.getDataSetEditor(), "Copy Points", new ObjectWrapper[0]);

            // Build new spatial object.
            for (int i = 0; i < dfeatures.size(); i++)
            {
                // Get measure object.
                MeasureObject mobj = dfeatures.get(i);

                // Update measure object.
                MeasureObject crsSpatialObject = mobj.transformTo(crs);

                // This spatial object has his own CRS.
                SpatialObject spatialObject = crsSpatialObject.getObject();
                // Each feature is transformed to the dataset CRS with transformTo. The detected
                // feature in the list is still what gets linked to its wrapper after the commit.
                SpatialInformationObject info = new SpatialInformationObject(0, spatialObject, null);

                Message.print("CopyToFeature", "Adding new point object (crs '" + crs + "')");

                if (attributeSetDefinition == null && model.getAttributeSetCount() > 0)
                {
                    // Get the first attribute set.
                    attributeSetDefinition = model.getAttributeSet(0);
                }

                // Default attribute values are attached under the same rule as in addNewObjects.
                // The same fallback to the first attribute set applies here.
                if (attributeSetDefinition != null)
                {
                    boolean shouldHaveAttributeSets = attributeSetDefinition.getShouldHaveAttributeSets();

                    Message.print("CopyToFeature", "Should have attribute sets = " + shouldHaveAttributeSets);

                    if (shouldHaveAttributeSets)
                    {
                        AttributeSet attributeSet = AttributeSet.createDefault(attributeSetDefinition, 0);
                        info.addAttributeSet(attributeSet);
                    }
                }

                Message.print("CopyToFeature", "Check one time functions");

                // Check one time detector functions.
                LinkedHashMap<String,String> detectorAttributes = mobj.getAttributes();
                // Only the detector functions run for detected features. The feature's own
                // attribute map is their input.
                DetectorAttributeFunctionLibrary.checkOneTimeDetectorFunctions(detectorAttributes, model, info);

                transaction.getNewList().add(new NewObject(new ObjectWrapper(dataSet, model, info)));
            }

            // After the commit, the same post-commit sequence runs as in addNewObjects, applied to
            // the detected-feature list.
            CommitResult result = transaction.commit();
            ObjectWrapper[] wrapperList = result.getNewObjects();
            if (wrapperList.length == 0)
            {
                Message.printError("CopyToFeature", "Unable to get the result point objects");
                return false;
            }

            // Update "measureObject" with object wrapper of result objects.
            setLinkedWrappers(dfeatures, wrapperList);

            // Update this linked object identifier with the ogObjId attribute field.
            updateOgObjIds(attributeSetDefinition, wrapperList);

            // Update this linked parent object identifier with the 'FD_ParentSIO' attribute field.
            updateParentSoids(dfeatures, attributeSetDefinition);

            // Call update function after attribute value finalization.
            checkMemorizeFunctions(desktop, wrapperList);

            // Notify the asset inventory and update the selection.
            DataSetItem dataSetItem = desktop.getDataSetList().find(dataSet);

            if (dataSetItem != null)
            {
                if (dataSetItem.isAssetItem())
                {
                    desktop.getAssetInventoryManager().addedCopyToFeatures(dataSet, attributeSetDefinition, dfeatures.toArray(new MeasureObject[0]));
                }
            }

            desktop.getSelectionManager().getSelectedObjects().replace(wrapperList);

            showObjectInspector();
            renderViewports();

            // Here the reset argument depends on whether the measure manager still returns a
            // spatial object for a null CRS, not on detected features.
            if (measureManager.canResetAfterCopyToFeature())
            {
                // check for viewer measurement.
                if (measureManager.getSpatialObject(null) == null)
                {
                    measureManager.reset(false, -1);
                }
                else
                {
                    measureManager.reset(false, 1);
                }
            }

            return true;
        }
        catch (Exception e)
        {
            Message.printError("CopyToFeature", e, "Error while adding point objects");
            return false;
        }
    }

    /**
     * Dispatches by action identity. A warning dialog is shown only when copy-to-feature adds
     * nothing and resetting after copy is allowed. The result of the points action is ignored.
     */
    public final void actionPerformed(ToolAction action)
    {
        boolean isAdded;

        if (action == copyToFeatureAction)
        {
            isAdded = addNewObjects();
            Message.print("CopyToFeature", "Object is added ? " + isAdded);

            if (!isAdded && measureManager.canResetAfterCopyToFeature())
            {
                // Localised texts come from Settings, with the given defaults used when no
                // translation exists.
                String title = Settings.getLanguage("uif.copy_to_feature.dialog.title", "Add Object");
                String message = Settings.getLanguage("uif.copy_to_feature.dialog.message", "There is no object added to the selected dataset.");

                MessageDialog.showWarningDialog(null, message, title);
            }
        }
        else if (action == copyPointsAction)
        {
            addNewPointObjects();
        }
    }

    /**
     * Only changes of the recordable item matter to this class, so the other dataset-list events
     * are ignored.
     */
    @Override
    public final void changedItem(DataSetList dataSetList, int order, DataSetListItem item)
    {
    }

    @Override
    public final void changedItems(DataSetList dataSetList)
    {
    }

    @Override
    public final void changedRecordableItem(DataSetList dataSetList, DataSetListItem item)
    {
        // A new recordable item can mean a different model type and editability, so the action
        // state is evaluated again.
        updateActions();
    }

    @Override
    public final void changedPrimaryItem(DataSetList dataSetList, DataSetListItem item)
    {
    }

    @Override
    public final void moved(DataSetList dataSetList, DataSetListItem item)
    {
    }

    @Override
    public final void save(DataSetList dataSetList, DataSetListItem item)
    {
    }

    @Override
    public final void showContextMenu(DataSetList dataSetList, DataSetListItem  item, Component component, int x, int y)
    {
    }

    @Override
    public final void changedSelectedItem(DataSetList dataSetList, DataSetListItem item)
    {
    }
}
