package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.functions.AttributeFunctionManager;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.support.part.add.AddPart;
import com.torvibex.orbitx.interactive.util.UtilSpatialObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.CommitResult;
import com.torvibex.orbitx.uif.dataseteditor.transaction.NewObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.util.InputCursorEvent;
import com.torvibex.orbitx.uif.objectinspector.function.EditACFunctionGroup;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.AddPopupMenuItemStop;
import com.torvibex.orbitx.uif.viewport.TransformManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.util.TreeMap;

/**
 * This class is used to create a new object.
 */
public final class NewObjectFunction implements AddPopupMenuItemStop.I_PopupMenuActions {

    /**
     * Contains all necessary objects to work
     */
    private EditFunctionContext context;

    /**
     * A addpart to draw the new object
     */
    private AddPart addPart;

    /**
     * True if the new object function is busy to create an object false other's
     */
    private boolean busy;

    /**
     * A construction line
     */
    private OLine2D constructionLine;

    /**
     * Contructor
     *
     * @param context The context of the function : all necessary object to work
     */
    public NewObjectFunction(EditFunctionContext context, NewObjectBehaviourFunction behaviour) {
        this.context = context;
        // The add part draws the geometry under construction and calls back into this object for
        // popup menu actions such as stop.
        addPart = new AddPart(behaviour, this, context.getRenderManager(), Boolean.TRUE);
    }

    /**
     * The mouse has been pressed
     *
     * @param e The cursor event
     * @return the status returned by the add part, 0 if there is nothing to do
     */
    public int mousePressed(InputCursorEvent e) {
        // busy is set on every press, even one that returns 0 below; only finish or an error resets it.
        try {
            busy = true;
            ItemHolder object = context.getSelectedNewObjectProps();
            boolean ok = false;
            if (object != null) {
                // props[0] holds the target dataset and props[1] its model definition; finish
                // reads the same layout.
                Object[] props = (Object[]) object.getObject();
                ModelDefinition modelDefinition = (ModelDefinition) props[1];
                addPart.setModelDefinition(modelDefinition);
                ok = true;
            }
            // Without a selected model nothing can be drawn, so 0 tells the caller there is
            // nothing to do.
            if (!ok) {
                return 0;
            }

            // Set all point (new object, guide, etc ... ) to snap to
            context.setListToSnap(addPart.getPointList());

            int status = addPart.mousePressed(e);

            // A point is finished with a single click
            if (status == 1 && addPart.getModelDefinition().getSpatialGeometry() == 0) {
                // The press location becomes the point itself, and finish runs in neither center
                // nor radius mode.
                OPoint3D coordinateProjected = e.getCursorLocation();
                finish(coordinateProjected.getX(), coordinateProjected.getY(), coordinateProjected.getZ(), false, false);
                context.getDataSetEditor().getUIManager().getViewportComponent().getComponent().repaint();
            }

            return status;
        } catch (Exception ex) {
            // Errors are shown in a dialog and reported as status 0 rather than rethrown.
            busy = false;
            Message.printError("NewObjectFunction", ex, "Create new object : there has been an error");
            MessageDialog.showWarningDialog(null, "Create new object : there has been an error", "Warning");
        }
        return 0;
    }

    /**
     * The mouse has been moved
     *
     * @param e The cursor event
     */
    public void mouseMoved(InputCursorEvent e) {
        addPart.mouseMoved(e);
    }

    /**
     * There is something to render
     *
     * @param g2 The graphics
     * @param viewDefinition The view definition
     * @param mapRenderInformationObject A list of render information objects to
     * render
     */
    public void renderViewportOverlay(Graphics2D g2, ViewDefinition viewDefinition, TreeMap mapRenderInformationObject) {
        addPart.renderViewportOverlay(g2, viewDefinition, mapRenderInformationObject);
    }

    /**
     * Create a new point list
     */
    public void createNewPointList() {
        addPart.createNewPointList();
        context.getDataSetEditor().getUIManager().getViewportComponent().getComponent().repaint();
    }

    /**
     * Get the stop action
     *
     * @return the stop action to show in the popup menu
     */
    public ToolAction getStopAction() {
        return addPart.getStopAction();
    }

    public boolean isBusyToCreateObject() {
        return busy;
    }

    /**
     * Create the new object
     *
     * @param mapX
     * @param mapY
     * @param mapZ
     * @param isCenterOfTheArea
     * @param isRadius
     */
    public void finish(double mapX, double mapY, double mapZ, boolean isCenterOfTheArea, boolean isRadius) {
        // busy is cleared first, so it is false even when building or committing the object fails.
        busy = false;

        Transaction transaction = null;
        try {
            Coordinate[] coordinates = addPart.finishDraw(mapX, mapY, mapZ, isCenterOfTheArea, isRadius);

            ObjectWrapper newObject = null;
            NewObjectFunction inst = this;
            UtilSpatialObject utilSpatialObject = new UtilSpatialObject();
            ItemHolder object = inst.context.getSelectedNewObjectProps();
            if (object != null) {

                Object[] props = (Object[]) object.getObject();

                I_DataSet dataSet = (I_DataSet) props[0];
                ModelDefinition modelDefinition = (ModelDefinition) props[1];

                int geom = modelDefinition.getSpatialGeometry();

                // Convert all view coordinate to dataset coordinates
                TransformManager trf = inst.context.getDataSetEditor().getTransformManager();
                coordinates = trf.getDataSetCoordinates(dataSet, coordinates);


                SpatialObject so = null;
                // Geometry 0 builds a point directly from the coordinates; 1 and 2 wrap an empty
                // path as a line or an area and let the add part fill it. Any other value leaves
                // so null.
                if (geom == 0) {
                    so = new SpatialPoint(modelDefinition.getCoordinateModel(), coordinates);
                } else if (geom == 2) {
                    SPath spath = new SPath(modelDefinition.getCoordinateModel());                    
                    so = new SpatialArea(spath);

                    inst.addPart.finishSpatialObject(so, coordinates);
                     

                } else if (geom == 1) {

                    SPath spath = new SPath(modelDefinition.getCoordinateModel());   
                    so = new SpatialLine(spath);

                    inst.addPart.finishSpatialObject(so, coordinates);
                }

                // The new object is given id 0L; the objects selected afterwards are the ones
                // returned by the commit.
                SpatialInformationObject sio = new SpatialInformationObject(0L, so, null);
                ObjectWrapper objectWrapper = new ObjectWrapper(dataSet, modelDefinition, sio);
                // Set default functions
                inst.addPart.setModelDefinition(modelDefinition);
                // Default functions, one-row attribute sets and one-time functions are applied to
                // the wrapper before it is added to the transaction.
                EditACFunctionGroup.customize(inst.context.getManager(), objectWrapper);
                utilSpatialObject.checkOneRowAttributeSets(dataSet, modelDefinition, sio);
                
                AttributeFunctionManager.checkOneTimeFunctions(dataSet, modelDefinition, null, sio);                
                
                newObject = objectWrapper;
            }

            transaction = new Transaction(context.getDataSetEditor(), "New object");

            transaction.getNewList().add(new NewObject(newObject));

            
            CommitResult commitResult = transaction.commit();     
            // A null commit result or a null array becomes an empty array, so the selection is
            // still replaced, with nothing.
            ObjectWrapper[] objectWrapper = (commitResult == null ? null : commitResult.getNewObjects());
            if (objectWrapper == null) {
                objectWrapper = new ObjectWrapper[0];
            }

            context.getDataSetEditor().getSelectedObjects().replace(objectWrapper);
    
        } catch (Exception ex) {

            // Errors from cancel are swallowed so that the original exception is the one logged.
            try {
                if (transaction != null) {
                    transaction.cancel();
                }
            } catch (Exception cancelError) {
                // Ignore it
            }
            Message.printError("NewObjectFunction", ex, "Can't create object !!!!");

        }
    }

    /**
     * The line is kept here for getConstructionLine and also passed on to the add part.
     */
    public void setConstructionLine(OLine2D line2Cos) {
        constructionLine = line2Cos;
        addPart.setConstructionLine(line2Cos);
    }

    public OLine2D getConstructionLine() {
        return constructionLine;
    }
}
