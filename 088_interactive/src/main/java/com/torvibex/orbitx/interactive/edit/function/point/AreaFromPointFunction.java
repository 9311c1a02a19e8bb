/*
 * Builds area (or line) objects in a target dataset from point positions, using the first model of
 * the dataset selected in the dataset list as the source for AreaFromPoint.createArea. It runs in
 * two ways. When the start action fires with point objects selected, it converts each selected
 * point and copies same-named attribute sets. Otherwise it makes itself the active viewport
 * function, and each mouse release on the viewport converts the clicked map position. Both paths
 * first pass canOperate, and every object made in one run goes into a single Transaction committed
 * at the end.
 */
package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.uif.dataseteditor.transaction.NewObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.objectinspector.function.EditACFunctionGroup;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToolBar;

/**
 * This class is used to transform a point layer in an area layer from a one to
 * one relation.
 *
 * Function generate area for all selected objects or can generate area from
 * mouse location if there is no selection
 */
public final class AreaFromPointFunction extends AbstractFunction implements ViewportFunction,
        ToolAction.Listener, MouseListener {

    /**
     * Name of this function
     */
    public final static String NAME = "AreaFromPoint";
    /**
     * contains the main object of the editor
     */
    private EditFunctionContext context;

    /**
     * Action to start the function
     */
    private ToolAction startAction;

    /**
     * Constructor
     *
     * @param context Contains all main object
     */
    public AreaFromPointFunction(EditFunctionContext context) {
        // The context is kept before the action is created, because the keyboard registration
        // below reaches the manager through it.
        this.context = context;
        startAction = ToolActionFactory.create("", "interactive.editeditor.area_from_point", this);
        // Registering with the keyboard manager lets the action fire from a key binding as well as
        // from the tool bar button added in addToToolBar.
        this.context.getManager().getKeyboardManager().add(startAction);
    }

    /**
     * Get the action used to start the function
     *
     * @return the start action
     */
    public ToolAction getStartAction() {
        return startAction;
    }

    /**
     * Get the context for this viewport function
     *
     * @return the context
     */
    @Override
    public ViewportFunctionGroup getGroup() {
        return context;
    }

    /**
     * Get the unique name of this viewport function
     *
     * @return the name
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Get the display name that can be used to represent this viewport
     * function
     *
     * @return the display name
     */
    public String getDisplayName() {
        return startAction.getLabel();
    }

    /**
     * Get the display icon that can be used to represent this viewport
     * function
     *
     * @return the display icon
     */
    public Image getDisplayIcon() {
        return getDisplayIcon(startAction);
    }

    /**
     * Add the relevant tool bar button to the specified tool bar
     *
     * @param toolBar the tool bar
     */
    public void addToToolBar(JToolBar toolBar) {
        startAction.addTo(toolBar);
    }

    /**
     * Enable or disable the viewport function
     *
     * @param enabled true to enable the viewport function, false to disable it
     */
    @Override
    public void setEnabled(boolean enabled) {
        startAction.setEnabled(enabled);
    }

    /**
     * Get the cursor associated with this viewport function
     *
     * @return the active cursor
     */
    public Cursor getActiveCursor() {
        // The cursor comes from the shared context, so every edit function using it shows the same
        // cursor; setActiveCursor below ignores its argument.
        return context.getEditCursor();
    }

    /**
     * Set the active cursor associated with this viewport function
     */
    public void setActiveCursor(Cursor cursor) {
    }

    /**
     * Close this particular action
     */
    @Override
    public void close() {
    }

    /**
     * Create areas from point, and save it in a dataset
     *
     * @param source
     * @param pointList
     * @param objectList
     * @param pointTargetDataSet
     * @param areaModelDefinition
     * @throws Exception
     */
    private void createAreasFromPoints(I_DataSet source, List<OPoint2D> pointList, List<ObjectWrapper> objectList,
            I_DataSet pointTargetDataSet, ModelDefinition areaModelDefinition) throws Exception {

        // Only the first model definition of the source dataset is used; any further models in it
        // are not read.
        ModelDefinition[] m = source.getModelDefinitions();
        ModelDefinition sourceModelDefinition = m[0];
        // A source whose first model is not of spatial object type 5 makes the whole call a no-op:
        // nothing is logged and no transaction is committed.
        if (sourceModelDefinition.getSpatialObjectType() != 5) {
            return;
        }

        Model sourceModel = source.getModel(sourceModelDefinition.getId());

        // createArea receives the source model wrapped in a one-element array.
        Model[] sourceTableArray = new Model[]{sourceModel};

        // One transaction collects every new object, so the whole run ends in a single commit
        // instead of one per point.
        Transaction transaction = new Transaction(context.getDataSetEditor(),
                "AreaFromPoint", new ObjectWrapper[0]);


        int countOfPoints = 0;
        int countOfAreas = 0;
        // pointList and objectList are parallel: index i in both refers to the same selected
        // object, so they must be built together.
        for (int i = 0; i < pointList.size(); i++) {
            try {
                // Progress is logged every hundred points after the first; for 240 points,
                // messages appear at i = 100 and i = 200.
                if (i % 100 == 0 && i > 0) {
                    Message.print(AreaFromPointFunction.class.getSimpleName(),
                            "Processing point " + i + " of " + pointList.size());
                }
                OPoint2D point = pointList.get(i);

                ObjectWrapper source2 = null;
                SpatialInformationObject sourceSpatialInformationObject = null;

                // The mouse path passes a null objectList, so a clicked point gets no attributes
                // copied, only geometry.
                if (objectList != null) {
                    source2 = objectList.get(i);
                    sourceSpatialInformationObject = source2.getObject();
                }

                // countOfPoints counts every point reached, while countOfAreas counts only those
                // for which createArea returned a part.
                countOfPoints++;

                // A null part means no area was produced for this point; it is skipped silently
                // and the loop moves on.
                SPart spart = AreaFromPoint.createArea(sourceTableArray, point);
                if (spart != null) {
                    countOfAreas++;


                    // The part is moved into the target model's coordinate model before being
                    // wrapped, so the new object matches the model it is stored under.
                    spart.changeCoordinateModel(areaModelDefinition.getCoordinateModel());
                    SpatialObject spatialObject;

                    // Geometry 2 gives a closed area; any other value stores the same part as a
                    // line.
                    if (areaModelDefinition.getSpatialGeometry() == 2) {
                        spatialObject = new SpatialArea(SPath.fromPart(spart));
                    } else {
                        spatialObject = new SpatialLine(SPath.fromPart(spart));

                    }
                    // An id of 0 is passed for the new object.
                    SpatialInformationObject areaSpatialInformationObject =
                            new SpatialInformationObject(0L, spatialObject, null);

                    // Attributs
                    if (sourceSpatialInformationObject != null) {
                        // Attribute sets are matched by name: each source set's definition is
                        // found by id in the source model, then a set with the same name is looked
                        // up in the area model; sets without a counterpart on either side are
                        // dropped.
                        for (int j = 0; j < sourceSpatialInformationObject.getAttributeSetCount(); j++) {
                            AttributeSet o1 = sourceSpatialInformationObject.getAttributeSetAt(j);
                            AttributeSetDefinition o1Definition = source2.getModelDefinition().findAttributeSetId(o1.getSetDefinitionId());
                            if (o1Definition != null) {
                                AttributeSetDefinition o2Definition = areaModelDefinition.findAttributeSet(o1Definition.getName());

                                if (o2Definition != null) {
                                    // The new set is created with defaults and keeps the source
                                    // set id before the values are converted into it.
                                    AttributeSet o2 = AttributeSet.createDefault(o2Definition, o1.getSetId());
                                    AttributeSet.convert(o2Definition, o2, sourceSpatialInformationObject,
                                            o1Definition, o1, true, false);
                                    areaSpatialInformationObject.addAttributeSet(o2);
                                }
                            }
                        }

                    }

                    final ObjectWrapper objectWrapper = new ObjectWrapper(pointTargetDataSet, areaModelDefinition,
                            areaSpatialInformationObject);

                    // EditACFunctionGroup.customize is applied to each new wrapper before it joins
                    // the transaction, as NewObjectFunction does for drawn objects.
                    EditACFunctionGroup.customize(context.getManager(), objectWrapper);

                    transaction.getNewList().add(new NewObject(objectWrapper));

                }

            } catch (Exception ex) {
                // A failure on one point is logged with that point and the loop continues, so the
                // other points are still converted and committed.
                Message.printError(AreaFromPointFunction.class.getSimpleName(), ex, "Error while creating area from point "
                        + pointList.get(i));
            }
        }

        // The commit runs even when no area was produced.
        transaction.commit();
        Message.print(AreaFromPointFunction.class.getSimpleName(), "" + countOfAreas + " area objects created from " + countOfPoints + " point objects");

    }

    /**
     * Test if this function can works
     *
     * @return true if this function can works, false otherwise
     */
    public boolean canOperate() {
        // No chosen new-object type means nothing to create into.
        ItemHolder object = context.getSelectedNewObjectProps();
        if (object == null) {
            return false;
        }

        Object[] props = (Object[]) object.getObject();
        ModelDefinition selectedModelDefinition = (ModelDefinition) props[1];
        // The target model chosen for new objects must be of spatial object type 6.
        if (selectedModelDefinition.getSpatialObjectType() != 6) {
            return false;
        }

        // Get the selected dataset
        DataSetList dataSetList = context.getDataSetEditor().getUIManager().getDataSetList();
        // The source is the dataset currently selected in the dataset list, not the dataset of the
        // new-object props.
        DataSetListItem dataSetListItem = dataSetList.getSelected();
        if (dataSetListItem == null) {
            return false;
        }

        I_DataSet dataSet = dataSetListItem.getDataSet();
        try {

            ModelDefinition[] m = dataSet.getModelDefinitions();
            ModelDefinition modelDefinition = m[0];
            // Reading the model definitions can throw; that error is logged and the method answers
            // false.
            if (modelDefinition.getSpatialObjectType() == 5) {
                return true;
            }

        } catch (Exception ex) {
            Message.printError("AreaFromPointFunction", ex, "Error");
        }

        return false;
    }

    /**
     * Call the function
     *
     * @param action
     */
    public void actionPerformed(ToolAction action) {
        // Only this function's own start action is handled.
        if (action != startAction) {
            return;
        }

        if (!canOperate()) {
            return;
        }


        ObjectList selectedObjects = context.getDataSetEditor().getSelectedObjects();

        boolean someRecord = false;
        // A scan checks for at least one selected object of spatial object type 1 with a
        // coordinate. It stops at the first match, and that match decides between converting the
        // selection and waiting for a click.
        if (selectedObjects != null && selectedObjects.size() != 0) {

            // Some point records ?
            for (int i = 0; i < selectedObjects.size(); i++) {
                ObjectWrapper o = selectedObjects.get(i);


                int geometry = o.getModelDefinition().getSpatialObjectType();
                if (geometry == 1) {
                    SpatialInformationObject spatialInformationObject = o.getObject();
                    // Objects whose model has spatial object type 1 are treated as SpatialPoint
                    // here.
                    SpatialPoint so = (SpatialPoint) spatialInformationObject.getSpatialObject();


                    int size = so.getCoordinateCount();

                    if (size != 0) {
                        someRecord = true;
                        break;
                    }
                }
            }
        }
        if (someRecord) {

            if (!canOperate()) {
                return;
            }

            try {

                // canOperate has just succeeded, so the props holder and the selected list item
                // used below are not null.
                ItemHolder object = context.getSelectedNewObjectProps();

                Object[] props = (Object[]) object.getObject();

                I_DataSet dataSet = (I_DataSet) props[0];
                ModelDefinition modelDefinition = (ModelDefinition) props[1];

                // Get the selected dataset
                DataSetList dataSetList = context.getDataSetEditor().getUIManager().getDataSetList();
                DataSetListItem dataSetListItem = dataSetList.getSelected();
                // This selected list dataset is the source, while the props dataset receives the
                // new areas.
                I_DataSet pointDataSet = dataSetListItem.getDataSet();

                ObjectList currentSelection = context.getDataSetEditor().getSelectedObjects();

                // The busy cursor is cleared in the finally block, so it is reset even when
                // creation throws.
                CursorManager.setBusyCursor();


                // The whole current selection is passed; objects that are not points with
                // coordinates are filtered out in the overload.
                createAreasFromPoints(currentSelection, pointDataSet, modelDefinition, dataSet);

            } catch (Exception ex) {
                Message.printError("AreaFromPointFunction", ex, "Error while creating areas from points");
            } finally {
                CursorManager.clearBusyCursor();
            }

            return;

        } else {

            // Have we an active function ?
            if (context.getDataSetEditor().getFunctionManager().getActiveFunction()
                    != this) {
                // With nothing selected to convert, the function becomes active, which calls
                // activate and starts listening for mouse releases on the viewport.
                context.getDataSetEditor().getFunctionManager().setActiveFunction(this);
            }


        }

    }

    /**
     * Set active the viewport function
     */
    @Override
    public void activate() {
        super.activate();

        I_ViewportComponent c = context.getDataSetEditor().getUIManager().getViewportComponent();
        // The listener added here is removed in deactivate. AWT allows duplicate listeners, so an
        // activate without a matching deactivate would make each release create areas more than
        // once.
        c.getComponent().addMouseListener(this);

    }

    /**
     * Collects the X and Y of the first coordinate of each selected point into parallel lists,
     * then delegates to the list-based overload.
     */
    private void createAreasFromPoints(ObjectList selectedObjects, I_DataSet pointDataSet, ModelDefinition modelDefinition, I_DataSet dataSet1) throws Exception {


        List<OPoint2D> pointList = new ArrayList<OPoint2D>();
        List<ObjectWrapper> objectList = new ArrayList<ObjectWrapper>();

        // Get all points
        for (int i = 0; i < selectedObjects.size(); i++) {
            ObjectWrapper ao = selectedObjects.get(i);
            SpatialInformationObject sio = ao.getObject();
            int geometry = ao.getModelDefinition().getSpatialObjectType();
            if (geometry == 1) {
                SpatialPoint point = (SpatialPoint) sio.getSpatialObject();
                // Points without coordinates are skipped in both lists, keeping their indexes
                // aligned; for 250 selected objects with 240 usable points, both lists hold 240
                // entries.
                if (point.getCoordinateCount() != 0) {
                    Coordinate c = point.getCoordinate(0);

                    objectList.add(ao);

                    pointList.add(new OPoint2D(c.getX(), c.getY(), false));
                }

            }

        }

        Message.print(AreaFromPointFunction.class.getSimpleName(),
                "Processed " + selectedObjects.size() + " selected objects and found " + pointList.size() + " resulting coordinates.");

        // The argument order differs from this method's: the selected list dataset becomes the
        // source and dataSet1 becomes the target.
        createAreasFromPoints(pointDataSet, pointList, objectList, dataSet1, modelDefinition);

    }

    /**
     * Deactivate the viewport function
     */
    public void deactivate() {
        // Removing the listener stops mouse releases from creating areas once another function is
        // active.
        I_ViewportComponent c = context.getDataSetEditor().getUIManager().getViewportComponent();
        c.getComponent().removeMouseListener(this);

    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // A mouse release turns the click into one map position and builds at most one area from
        // it.
        I_ViewportComponent vc = context.getDataSetEditor().getUIManager().getViewportComponent();

        I_Viewport viewport = vc.getViewport();
        ViewDefinition viewDefinition = viewport.getViewDefinition();

        // Without a system area the view has no map frame, so a click cannot be placed and is
        // ignored.
        if (!viewDefinition.hasSystemArea()) {
            // No map ?
            return;
        }
        // Pixel coordinates are first taken into viewport space; when no component-to-viewport
        // transform exists they are used unchanged.
        Point2D.Double pt2Ds = new Point2D.Double(e.getX(), e.getY());
        AffineTransform afc2v = vc.getComponentToViewportTransform();

        if (afc2v != null) {
            afc2v.transform(pt2Ds, pt2Ds);
        }

        // The second transform takes render coordinates into the system coordinates that
        // createArea receives; without it the click is dropped.
        afc2v = viewDefinition.getWorkSet().getRenderToSystemTransform();
        if (afc2v == null) {
            return;
        }

        afc2v.transform(pt2Ds, pt2Ds);


        OPoint2D mapped = new OPoint2D(pt2Ds.getX(), pt2Ds.getY(), false);



        // The check runs after the transform but before any dataset is read, so an invalid setup
        // does nothing beyond the coordinate math.
        if (!canOperate()) {
            return;
        }

        try {

            // canOperate guarantees the props holder and the selected list item are not null here.
            ItemHolder object = context.getSelectedNewObjectProps();

            Object[] props = (Object[]) object.getObject();

            I_DataSet dataSet = (I_DataSet) props[0];
            ModelDefinition modelDefinition = (ModelDefinition) props[1];

            // Get the selected dataset
            DataSetList dataSetList = context.getDataSetEditor().getUIManager().getDataSetList();
            DataSetListItem dataSetListItem = dataSetList.getSelected();
            I_DataSet pointDataSet = dataSetListItem.getDataSet();


            // A one-element list lets the click reuse the batch method, with a null objectList so
            // no attributes are copied.
            List<OPoint2D> pointList = new ArrayList<OPoint2D>();
            pointList.add(mapped);

            CursorManager.setBusyCursor();

            createAreasFromPoints(pointDataSet, pointList, null, dataSet, modelDefinition);

        } catch (Exception ex) {
            Message.printError("AreaFromPointFunction", ex, "Error while creating areas from points");
        } finally {
            // Clearing in finally resets the busy cursor even when creation fails.
            CursorManager.clearBusyCursor();
        }

    }
}
