package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

/**
 * The standard functions of a 2D viewport: navigation (pan, zoom, rotate, zoom history),
 * selection, printing, exporting or copying the view and the background color. The group registers itself at its manager
 * under the name "StandardFunctionGroup" and makes the pan function the default function.
 */
public final class StandardFunctionGroup implements ViewportFunctionGroup {

    /** The name of the group */
    public static final String NAME = "StandardFunctionGroup";

    private ViewportFunctionManager manager;
    private PanFunction panFunction;
    private ZoomInFunction zoomInFunction;
    private ZoomOutFunction zoomOutFunction;
    private ZoomSmartFunction zoomSmartFunction;
    private RotateViewFunction rotateViewFunction;
    private ZoomDataSetFunction zoomDataSetFunction;
    private ZoomDataSetsFunction zoomDataSetsFunction;
    private ZoomHistoryFunction zoomHistoryFunction;
    private SelectFunction selectFunction;
    private PrintFunction printFunction;
    private BackgroundColorFunction backgroundColorFunction;
    private ColorDropperFunction colorDropperFunction;
    /** The functions of the group, the standard ones first */
    private ArrayList<ViewportFunction> functions;
    /** The dataset and model new objects are recorded in (set by the edit functions) */
    private I_DataSet newObjectDataSet;
    private ModelDefinition newObjectModel;

    /**
     * Create the standard functions for the viewport component of a manager.
     * @param manager - the function manager
     * @param dataSetList - the dataset list of the viewport
     */
    public StandardFunctionGroup(ViewportFunctionManager manager, DataSetList dataSetList) {
        this.manager = manager;
        I_ViewportComponent viewportComponent = manager.getViewportComponent();
        panFunction = new PanFunction(this, viewportComponent, null);
        zoomInFunction = new ZoomInFunction(this, viewportComponent, null, null);
        zoomOutFunction = new ZoomOutFunction(this, viewportComponent, null, null);
        zoomSmartFunction = new ZoomSmartFunction(this, viewportComponent, null);
        rotateViewFunction = new RotateViewFunction(this, viewportComponent);
        zoomDataSetFunction = new ZoomDataSetFunction(this, viewportComponent, dataSetList);
        zoomDataSetsFunction = new ZoomDataSetsFunction(this, viewportComponent, dataSetList);
        zoomHistoryFunction = new ZoomHistoryFunction(this, viewportComponent);
        selectFunction = new SelectFunction(this, viewportComponent, dataSetList, null, null);
        printFunction = new PrintFunction(this, viewportComponent);
        backgroundColorFunction = new BackgroundColorFunction(this, viewportComponent);
        colorDropperFunction = new ColorDropperFunction(this, viewportComponent);
        functions = new ArrayList<ViewportFunction>();
        functions.add(panFunction);
        functions.add(zoomInFunction);
        functions.add(zoomOutFunction);
        functions.add(zoomSmartFunction);
        functions.add(rotateViewFunction);
        functions.add(zoomDataSetFunction);
        functions.add(zoomDataSetsFunction);
        functions.add(zoomHistoryFunction);
        functions.add(selectFunction);
        functions.add(printFunction);
        functions.add(backgroundColorFunction);
        functions.add(colorDropperFunction);
        functions.add(new ExportViewFunction(this, viewportComponent));
        functions.add(new CopyViewFunction(this, viewportComponent));
        manager.add(this);
        if (manager.getDefaultFunction() == null) {
            manager.setDefaultFunction(panFunction);
        }
    }

    /** Add a function to the group (a function is added once). */
    public void addFunction(ViewportFunction function) {
        if (function != null && !functions.contains(function)) {
            functions.add(function);
        }
    }

    /** Get the pan function. */
    public PanFunction getPanFunction() {
        return panFunction;
    }

    /** Get the zoom in function. */
    public ZoomInFunction getZoomInFunction() {
        return zoomInFunction;
    }

    /** Get the zoom out function. */
    public ZoomOutFunction getZoomOutFunction() {
        return zoomOutFunction;
    }

    /** Get the smart zoom function. */
    public ZoomSmartFunction getZoomSmartFunction() {
        return zoomSmartFunction;
    }

    /** Get the rotate view function. */
    public RotateViewFunction getRotateViewFunction() {
        return rotateViewFunction;
    }

    /** Get the function that zooms to the selected dataset. */
    public ZoomDataSetFunction getZoomDataSetFunction() {
        return zoomDataSetFunction;
    }

    /** Get the function that zooms to all datasets. */
    public ZoomDataSetsFunction getZoomDataSetsFunction() {
        return zoomDataSetsFunction;
    }

    /** Get the zoom history function. */
    public ZoomHistoryFunction getZoomHistoryFunction() {
        return zoomHistoryFunction;
    }

    /** Get the select function. */
    public SelectFunction getSelectFunction() {
        return selectFunction;
    }

    /** Get the print function. */
    public PrintFunction getPrintFunction() {
        return printFunction;
    }

    /** Get the background color function. */
    public BackgroundColorFunction getBackgroundColorFunction() {
        return backgroundColorFunction;
    }

    /** Get the color dropper function. */
    public ColorDropperFunction getColorDropperFunction() {
        return colorDropperFunction;
    }

    /** Set the dataset new objects are recorded in (null if none). */
    public void setNewObjectDataSet(I_DataSet dataSet) {
        this.newObjectDataSet = dataSet;
    }

    /** Set the model new objects are recorded with (null if none). */
    public void setNewObjectModel(ModelDefinition model) {
        this.newObjectModel = model;
    }

    /** See {@link ViewportFunctionGroup#getManager()} */
    @Override
    public ViewportFunctionManager getManager() {
        return manager;
    }

    /** See {@link ViewportFunctionGroup#getName()} */
    @Override
    public String getName() {
        return NAME;
    }

    /** See {@link ViewportFunctionGroup#getFunctions()} */
    @Override
    public ViewportFunction[] getFunctions() {
        return functions.toArray(new ViewportFunction[0]);
    }

    /** See {@link ViewportFunctionGroup#setEnabled(boolean)} */
    @Override
    public void setEnabled(boolean enabled) {
        for (ViewportFunction function : getFunctions()) {
            function.setEnabled(enabled);
        }
    }

    /** The standard functions edit nothing: always null. */
    @Override
    public DataSetEditor getDataSetEditor() {
        return null;
    }

    /** The standard functions show no handle boxes: always null. */
    @Override
    public HandleBoxManager getHandleBoxManager() {
        return null;
    }

    /** The standard functions have no tool bar window: always null. */
    @Override
    public ChildWindow getToolBar() {
        return null;
    }

    /** See {@link ViewportFunctionGroup#close()} */
    @Override
    public void close() {
        for (ViewportFunction function : getFunctions()) {
            try {
                function.close();
            } catch (Exception e) {
                Message.printError("StandardFunctionGroup", e, "Error while closing function '" + function.getName() + "'");
            }
        }
    }

    /** This group has no display hotspot. */
    @Override
    public boolean hasDisplayHotspot() {
        return false;
    }

    /** Does nothing, as this group has no display hotspot. */
    @Override
    public void findDisplayHotspot(MouseEvent event) {
    }

    /** Does nothing, as this group has no display hotspot. */
    @Override
    public void doClickDisplayHotspot() {
    }
}
