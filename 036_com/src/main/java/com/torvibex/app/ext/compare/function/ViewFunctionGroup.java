package com.torvibex.app.ext.compare.function;

import com.torvibex.app.ext.compare.panel.CompareView;
import com.torvibex.app.ext.compare.viewport.OverlayViewportComponent;
import com.torvibex.app.ext.compare.viewport.SplitViewportComponent;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * Compare viewport functions.
 * <p/>
 *
 */
public class ViewFunctionGroup implements ViewportFunctionGroup {

    // Viewport functions

    /**
     * Active viewport function
     */
    private ViewportFunction activeFunction;

    /**
     * Function to pan the viewport
     */
    private PanFunction panFunction;

    /**
     * Zoom smart function
     */
    private ZoomSmartFunction zoomSmartFunction;

    private SplitViewportComponent splitViewport;

    private OverlayViewportComponent overlayViewport;

    private CompareView compareView;

    private ZoomDataSetsFunction zoomDataSetsFunction;

    private ZoomHistoryFunction zoomHistoryFunction;
    private ZoomInFunction zoomInFunction;
    private ZoomOutFunction zoomOutFunction;

    /**
     * -1 means no mode has been selected yet, so a first selection of 2002 still clears the zoom
     * history.
     */
    private int mode = -1;

    /**
     * Build the function group for the viewports of a compare view.
     *
     * @param compareView The compare view holding the viewports
     * @param dataSetList The data set list
     */
    public ViewFunctionGroup(CompareView compareView, DataSetList dataSetList) {
        super();
        this.compareView = compareView;
        splitViewport = compareView.getSplitViewport();
        overlayViewport = compareView.getOverlayViewport();
        // -----------------------------------------------
        // Create the components for the viewport functions
        // -----------------------------------------------
        panFunction = new PanFunction(this,
                new I_ViewportComponent[]{overlayViewport, splitViewport}, null);

        zoomSmartFunction = new ZoomSmartFunction(this,
                new I_ViewportComponent[]{overlayViewport, splitViewport}, null);

        zoomDataSetsFunction = new ZoomDataSetsFunction(this, dataSetList);

        zoomHistoryFunction = new ZoomHistoryFunction(this, overlayViewport.getViewport());

        zoomInFunction = new ZoomInFunction(this,
                new I_ViewportComponent[]{overlayViewport, splitViewport}, null, null);
        zoomOutFunction = new ZoomOutFunction(this,
                new I_ViewportComponent[]{overlayViewport, splitViewport}, null, null);
    }//end ViewFunctionGroup(CompareView, DataSetList)


    /**
     * The order of these calls sets the order of the buttons.
     */
    public void addToContainer(Container container) {
        container.add(panFunction.getAction().createButton());
        container.add(zoomInFunction.getAction().createButton());
        container.add(zoomOutFunction.getAction().createButton());
        container.add(zoomSmartFunction.getAction().createButton());
        container.add(zoomDataSetsFunction.getAction().createButton());
        container.add(zoomHistoryFunction.getPreviousAction().createButton());
        container.add(zoomHistoryFunction.getNextAction().createButton());
    }

    /**
     * Returns whether the specified function is the active function
     *
     * @param function Viewport function
     * @return True if the specified function is the active one
     */
    public boolean isActiveFunction(ViewportFunction function) {
        if (function == activeFunction) {
            return true;
        }
        return false;
    }//end isActiveFunction(ViewportFunction)

    /**
     * Set the specified function as the active one.
     * This has the effect of deactivating the current active one first.
     *
     * @param function New active function (can be null)
     */
    public void setActiveFunction(ViewportFunction function) {
        // Reselecting the active function does nothing, so it is not deactivated and reactivated.
        if (isActiveFunction(function)) {
            return;
        }
        if (activeFunction != null) {
            try {
                Message.printDebug("ViewFunctionGroup", "Deactivating function '" + activeFunction.getName() + "'");
                activeFunction.deactivate();
            } catch (RuntimeException ex) {
                Message.printError("ViewFunctionGroup", ex, "Error while deactivating function");
            }
            // Both cursors reset to default even when no new function follows.
            activeFunction = null;
            splitViewport.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            overlayViewport.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        if (function == null) {
            return;
        }
        activeFunction = function;
        Message.printDebug("ViewFunctionGroup", "Activated function '" + activeFunction.getName() + "'");
        try {
            activeFunction.activate();
        } catch (Exception ex) {
            Message.printError("ViewFunctionGroup", ex, "Error during function activation");
        }
        // Only the split viewport is repainted here.
        splitViewport.getComponent().repaint();
        Cursor c = activeFunction.getActiveCursor();
        if (c == null) {
            c = new Cursor(Cursor.DEFAULT_CURSOR);
        }
        splitViewport.getComponent().setCursor(c);
        overlayViewport.getComponent().setCursor(c);
    }//end setActiveFunction(ViewportFunction)

    /**
     * Returns all functions in this group.
     *
     * @return All functions
     */
    public ViewportFunction[] getFunctions() {
        // Only pan and smart zoom are returned; the zoom in, zoom out, data set and history
        // functions are not listed.
        return new ViewportFunction[]{
                panFunction, zoomSmartFunction
        };
    }//end getFunctions()

    /**
     * Returns whether the split viewport's view definition has a system area.
     */
    public boolean hasSystemArea() {
        // Enables pan in every mode, even when the overlay viewport is the current one.
        return splitViewport.getViewport().getViewDefinition().hasSystemArea();
    }//end hasSystemArea()

    @Override
    public ViewportFunctionManager getManager() {
        return null;
    }//end getManager()

    @Override
    public String getName() {
        return null;
    }//end getName()

    @Override
    public void setEnabled(boolean b) {
    }//end setEnabled(boolean)

    @Override
    public DataSetEditor getDataSetEditor() {
        return null;
    }//end getDataSetEditor()

    @Override
    public HandleBoxManager getHandleBoxManager() {
        return null;
    }//end getHandleBoxManager()

    @Override
    public ChildWindow getToolBar() {
        return null;
    }//end getToolBar()

    @Override
    public void close() {
    }//end close()

    @Override
    public boolean hasDisplayHotspot() {
        return false;
    }//end hasDisplayHotspot()

    @Override
    public void findDisplayHotspot(MouseEvent e) {
    }//end findDisplayHotspot(MouseEvent)

    @Override
    public void doClickDisplayHotspot() {
    }//end doClickDisplayHotspot()

    /**
     * The mode is read from the compare view, not from the field set by modeSelected.
     */
    public I_ViewportComponent getCurrentViewportComponent() {
        // mode 2002 uses the overlay viewport
        if (compareView.getMode() == CompareView.MODE_OVERLAY) {
            return overlayViewport;
        } else {
            return splitViewport;
        }

    }

    /**
     * History is cleared only when moving into or out of 2002. Example: -1 to 2002 and 2002 to 1
     * clear it; 1 to 3 and 2002 to 2002 keep it.
     */
    public void modeSelected(int mode) {
        if ((this.mode == CompareView.MODE_OVERLAY) || (mode == CompareView.MODE_OVERLAY)) {
            if ((this.mode != CompareView.MODE_OVERLAY) || (mode != CompareView.MODE_OVERLAY)) {
                //si le mode a été changé, dans quelquesoit les deux sens il faut vider
                //la liste des zooms
                zoomHistoryFunction.clearZooms();
            }
        }
        this.mode = mode;
        // Buttons are readjusted on every call, whether or not the history was cleared.
        zoomHistoryFunction.adjustButtons();
    }
}
