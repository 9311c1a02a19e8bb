package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import javax.swing.JToolBar;

/**
 * Keeps the history of the views of the viewport, so the user can go back to a previous view
 * and forward again.
 */
public final class ZoomHistoryFunction extends AbstractFunction implements ViewportListener, ViewportFunction,
        ToolAction.Listener {

    /** The name of this function */
    public static final String NAME = "ZoomHistory";

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private ToolAction previousAction;
    private ToolAction nextAction;
    /** True while a view of the history is being rendered */
    private boolean navigating;
    private ZoomHistory zoomHistory;
    /** The zoom of the view rendered last */
    private Zoom currentZoom;
    private boolean enabled = true;

    /**
     * Create the zoom history function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component
     */
    public ZoomHistoryFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        this.zoomHistory = new ZoomHistory();
        previousAction = ToolActionFactory.create("", "function.zoomhistory.previous", this);
        nextAction = ToolActionFactory.create("", "function.zoomhistory.next", this);
        adjustActions();
        viewportComponent.getViewport().addListener(this);
    }

    /** Get the action that goes back to the previous view. */
    public ToolAction getPreviousAction() {
        return previousAction;
    }

    /** Get the action that goes forward to the next view. */
    public ToolAction getNextAction() {
        return nextAction;
    }

    /** Enable the actions as the history allows. */
    private void adjustActions() {
        previousAction.setEnabled(enabled && zoomHistory.hasPrevious());
        nextAction.setEnabled(enabled && zoomHistory.hasNext());
    }

    /** Show a zoom of the history, without adding the current view to the history. */
    private void applyZoom(Zoom zoom) {
        CursorManager.setBusyCursor();
        try {
            navigating = true;
            I_Viewport viewport = viewportComponent.getViewport();
            ViewDefinition definition = viewport.getViewDefinition();
            definition.setPointSystemArea(zoom.getX(), zoom.getY(), zoom.getScale(), definition.getOrientation());
            viewport.setViewDefinition(definition);
            viewportComponent.render();
        } catch (Exception e) {
            Message.printError("ZoomHistoryFunction", e, "Error while setting zoom " + zoom);
            CursorManager.clearBusyCursor();
        }
    }

    /** Go back to the previous view. */
    public void previousZoom() {
        if (zoomHistory.hasPrevious()) {
            applyZoom(zoomHistory.getPrevious(currentZoom));
            adjustActions();
        }
    }

    /** Go forward to the next view. */
    public void nextZoom() {
        if (zoomHistory.hasNext()) {
            applyZoom(zoomHistory.getNext(currentZoom));
            adjustActions();
        }
    }

    /** See {@link ViewportFunction#getGroup()} */
    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    /** See {@link ViewportFunction#getName()} */
    @Override
    public String getName() {
        return NAME;
    }

    /** Add the previous and next buttons. */
    @Override
    public void addToToolBar(JToolBar toolBar) {
        toolBar.add(previousAction.createButton());
        toolBar.add(nextAction.createButton());
    }

    /** See {@link ViewportFunction#setEnabled(boolean)} */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        adjustActions();
    }

    /** Stop following the viewport. */
    @Override
    public void close() {
        viewportComponent.getViewport().removeListener(this);
    }

    /** Handle the actions of the function. */
    @Override
    public void actionPerformed(ToolAction action) {
        if (action == previousAction) {
            previousZoom();
        } else if (action == nextAction) {
            nextZoom();
        }
    }

    /** A new view replaces the recorded one: the recorded one goes into the history. */
    @Override
    public void viewportPreRender(I_Viewport viewport) {
        if (!navigating && currentZoom != null) {
            ViewDefinition definition = viewport.getViewDefinition();
            // A rendering of the same view (a repaint) is no step in the history.
            if (!definition.hasSystemArea() || definition.getScale() != currentZoom.getScale()
                    || definition.getOriginX() != currentZoom.getX() || definition.getOriginY() != currentZoom.getY()) {
                zoomHistory.add(currentZoom);
                currentZoom = null;
                adjustActions();
            }
        }
        navigating = false;
    }

    /** Record the view that was rendered. */
    @Override
    public void viewportPostRender(I_Viewport viewport) {
        ViewDefinition definition = viewport.getViewDefinition();
        if (definition.hasSystemArea()) {
            currentZoom = new Zoom(definition.getScale(), definition.getOriginX(), definition.getOriginY());
        }
    }
}
