package com.torvibex.orbitx.interactive.edit.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.interactive.edit.function.object.NewObjectBehaviourFunction;
import com.torvibex.orbitx.interactive.edit.function.point.RemovePointFunction;
import com.torvibex.orbitx.interactive.support.render.Line2DRenderer;
import com.torvibex.orbitx.interactive.support.render.RenderManager;
import com.torvibex.orbitx.interactive.support.snap.SnapToPointList;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.dataseteditor.util.RedoFunction;
import com.torvibex.orbitx.uif.dataseteditor.util.UndoFunction;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.layout.ItemHolder;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A group for a hand-picked set of edit functions embedded in another tool (a side panel): the
 * tool creates the functions with this group as context and adds them. The group registers
 * itself with the function manager, and enables the functions from the selection: the new object
 * function when a model for new objects is set, undo and redo always, the others when objects
 * are selected.
 */
public final class EmbeddedEditFunctions implements EditFunctionContext, ObjectListListener {

    private final ViewportFunctionManager manager;
    private final String name;
    private final DataSetEditor dataSetEditor;
    private final ArrayList<ViewportFunction> functions = new ArrayList<ViewportFunction>();
    private final HandleBoxManager handleBoxManager;
    private final SelectedObjectsGroup selectedObjectsGroup;
    private final SnapToPointList snapPointList;
    private final Cursor selectCursor = Cursor.getDefaultCursor();
    private final Cursor editCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    private RenderManager renderManager;
    private ItemHolder selectedNewObjectProps;
    private boolean enabled = true;

    /**
     * @param manager       the function manager of the viewport edited on
     * @param name          the name of the group
     * @param dataSetEditor the dataset editor
     */
    public EmbeddedEditFunctions(ViewportFunctionManager manager, String name, DataSetEditor dataSetEditor) {
        this.manager = manager;
        this.name = name;
        this.dataSetEditor = dataSetEditor;
        this.selectedObjectsGroup = new SelectedObjectsGroup(dataSetEditor);
        this.handleBoxManager = new HandleBoxManager(this);
        this.handleBoxManager.setHandledObject(selectedObjectsGroup);
        this.snapPointList = new SnapToPointList(dataSetEditor.getSnapManager());
        dataSetEditor.getSnapManager().addProvider(snapPointList);
        dataSetEditor.getSelectedObjects().addListener(this);
        manager.add(this);
    }

    /** Add a function to the group. */
    public void addFunction(ViewportFunction function) {
        functions.add(function);
        updateEnabled();
    }

    /**
     * @param props the dataset and model new objects are made in (Object[] {I_DataSet,
     *              ModelDefinition}), or null
     */
    public void setSelectedNewObjectProps(ItemHolder props) {
        this.selectedNewObjectProps = props;
        updateEnabled();
    }

    @Override
    public ItemHolder getSelectedNewObjectProps() {
        return selectedNewObjectProps;
    }

    @Override
    public ViewportFunctionManager getManager() {
        return manager;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ViewportFunction[] getFunctions() {
        return functions.toArray(new ViewportFunction[0]);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateEnabled();
    }

    @Override
    public DataSetEditor getDataSetEditor() {
        return dataSetEditor;
    }

    @Override
    public HandleBoxManager getHandleBoxManager() {
        return handleBoxManager;
    }

    /** @return null: the functions live in the tool that embeds them */
    @Override
    public ChildWindow getToolBar() {
        return null;
    }

    /** Close the functions and stop following the selection. */
    @Override
    public void close() {
        dataSetEditor.getSelectedObjects().removeListener(this);
        dataSetEditor.getSnapManager().removeProvider(snapPointList);
        for (ViewportFunction function : functions) {
            function.close();
        }
    }

    @Override
    public boolean hasDisplayHotspot() {
        return false;
    }

    @Override
    public void findDisplayHotspot(MouseEvent event) {
        // The group has no display hot spot.
    }

    @Override
    public void doClickDisplayHotspot() {
        // The group has no display hot spot.
    }

    @Override
    public Cursor getSelectCursor() {
        return selectCursor;
    }

    @Override
    public Cursor getEditCursor() {
        return editCursor;
    }

    @Override
    public ObjectWrapper[] getObjectWrappers() {
        return dataSetEditor.getSelectedObjects().list();
    }

    @Override
    public SelectedObjectsGroup getSelectedObjectsGroup() {
        return selectedObjectsGroup;
    }

    @Override
    public boolean isOnlySelectedSymbol() {
        return new SelectedSymbol(dataSetEditor, null).isSingleSymbol();
    }

    /** @return the first remove point function added, or null */
    @Override
    public RemovePointFunction getRemovePointFunction() {
        for (ViewportFunction function : functions) {
            if (function instanceof RemovePointFunction) {
                return (RemovePointFunction) function;
            }
        }
        return null;
    }

    @Override
    public RenderManager getRenderManager() {
        if (renderManager == null) {
            renderManager = new RenderManager();
            renderManager.addLineRendererListener(new Line2DRenderer(dataSetEditor.getUIManager().getViewportComponent(),
                    dataSetEditor.getTransformManager()));
        }
        return renderManager;
    }

    @Override
    public void setListToSnap(List<Coordinate> points) {
        snapPointList.setPointList(points);
    }

    @Override
    public SnapToPointList getListToSnap() {
        return snapPointList;
    }

    /** @return 1: the embedded tools use no object distance of their own */
    @Override
    public double getDistanceObject() {
        return 1.0;
    }

    /** @return 1: the embedded tools use no point distance of their own */
    @Override
    public double getDistancePoint() {
        return 1.0;
    }

    @Override
    public void setDefaultMouseClick(boolean result) {
        selectedObjectsGroup.setDefaultMouseClick(result);
    }

    /** Enable the functions from the selection and the model for new objects. */
    @Override
    public void updateEnabled() {
        ObjectList selection = dataSetEditor.getSelectedObjects();
        boolean selected = selection != null && selection.size() > 0;
        for (ViewportFunction function : functions) {
            if (function instanceof UndoFunction || function instanceof RedoFunction) {
                function.setEnabled(true);
            } else if (function instanceof NewObjectBehaviourFunction) {
                function.setEnabled(enabled && selectedNewObjectProps != null);
            } else {
                function.setEnabled(enabled && selected);
            }
        }
    }

    @Override
    public void changedObjects(ObjectList list) {
        updateEnabled();
    }

    @Override
    public void changedActiveObject(ObjectList list) {
        updateEnabled();
    }
}
