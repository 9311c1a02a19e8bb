package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.util.MouseDragMove;
import com.torvibex.orbitx.uif.util.MouseSmartZoom;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

/**
 * Smart zoom of the 2D viewport: dragging up or down zooms around the view center, dragging
 * with Ctrl or Shift pans, a click centers the view and the mouse wheel zooms in steps.
 */
public final class ZoomSmartFunction extends AbstractFunction implements ViewportListener, ViewportFunction,
        ToolAction.Listener, MouseListener, MouseMotionListener, MouseWheelListener {

    /** The name of this function */
    public static final String NAME = "ZoomSmart";

    /** The scale factor of one wheel step */
    private static final double WHEEL_FACTOR = 1.2;

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private Cursor activeCursor;
    private ToolAction activateAction;
    private MouseSmartZoom zoomTool;
    private MouseDragMove dragMove;
    /** True while panning with Ctrl or Shift */
    private boolean dragging;

    /**
     * Create the smart zoom function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component
     * @param cursor - the cursor (null for the default smart zoom cursor)
     */
    public ZoomSmartFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent, Cursor cursor) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        this.activeCursor = (cursor == null) ? CursorFactory.create("function.zoomsmart.cursor") : cursor;
        activateAction = ToolActionFactory.create("", "function.zoomsmart.activate", this);
        zoomTool = new MouseSmartZoom(viewportComponent);
        dragMove = new MouseDragMove(viewportComponent);
        updateEnabled();
        viewportComponent.getViewport().addListener(this);
        viewportComponent.getComponent().addMouseListener(this);
        viewportComponent.getComponent().addMouseMotionListener(this);
        viewportComponent.getComponent().addMouseWheelListener(this);
        group.getManager().getKeyboardManager().add(activateAction);
    }

    /** Get the action that activates this function. */
    @Override
    public ToolAction getAction() {
        return activateAction;
    }

    /**
     * Set the zoom factor: the speed of the drag zoom (1 for the default).
     * @param factor - the factor
     */
    public void setZoomFactor(double factor) {
        zoomTool.setSpeed(factor);
    }

    /** Enable the action while the view has a system area. */
    private void updateEnabled() {
        activateAction.setEnabled(viewportComponent.getViewport().getViewDefinition().hasSystemArea());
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

    /** See {@link ViewportFunction#setEnabled(boolean)} */
    @Override
    public void setEnabled(boolean enabled) {
        activateAction.setEnabled(enabled);
    }

    /** See {@link ViewportFunction#getActiveCursor()} */
    @Override
    public Cursor getActiveCursor() {
        return activeCursor;
    }

    /** See {@link ViewportFunction#setActiveCursor(Cursor)} */
    @Override
    public void setActiveCursor(Cursor cursor) {
        activeCursor = cursor;
    }

    /** Remove the listeners of the function. */
    @Override
    public void close() {
        viewportComponent.getViewport().removeListener(this);
        viewportComponent.getComponent().removeMouseListener(this);
        viewportComponent.getComponent().removeMouseMotionListener(this);
        viewportComponent.getComponent().removeMouseWheelListener(this);
    }

    /** Activate the function. */
    @Override
    public void actionPerformed(ToolAction action) {
        if (action == activateAction) {
            group.getManager().setActiveFunction(this);
        }
    }

    /**
     * Zoom the view around a viewport position.
     * @param x - the viewport x-position
     * @param y - the viewport y-position
     * @param factor - the zoom factor (above 1 zooms in, 1 only centers)
     */
    private void zoomAt(int x, int y, double factor) {
        try {
            I_Viewport viewport = viewportComponent.getViewport();
            ViewDefinition definition = viewport.getViewDefinition();
            if (!definition.hasSystemArea()) {
                return;
            }
            CursorManager.setBusyCursor();
            definition.zoomToPoint(x, y, factor);
            viewport.setViewDefinition(definition);
            viewportComponent.render();
        } catch (Exception e) {
            Message.printError("ZoomSmartFunction", e, "Error during smartzoom of the viewport");
            CursorManager.clearBusyCursor();
        }
    }

    /** Start a zoom drag, or a pan drag with Ctrl or Shift. */
    @Override
    public void mousePressed(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        dragging = e.isControlDown() || e.isShiftDown();
        if (dragging) {
            dragMove.mousePressed(e);
        } else {
            zoomTool.mousePressed(e);
        }
    }

    /** End a drag: pan by the drag offset, or zoom around the view center. */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        ViewDefinition definition = viewportComponent.getViewport().getViewDefinition();
        int centerX = definition.getViewWidth() / 2;
        int centerY = definition.getViewHeight() / 2;
        if (dragging) {
            int[] d = dragMove.mouseReleased(e);
            if (d != null && (d[0] != 0 || d[1] != 0)) {
                zoomAt(centerX - d[0], centerY - d[1], 1.0);
            }
        } else {
            double factor = zoomTool.mouseReleased(e, new Point());
            if (factor != 1.0) {
                zoomAt(centerX, centerY, factor);
            }
        }
    }

    /** Center the view on the clicked point. */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        Point2D p = viewportComponent.getComponentToViewportTransform().transform(new Point2D.Double(e.getX(), e.getY()), null);
        zoomAt((int) Math.round(p.getX()), (int) Math.round(p.getY()), 1.0);
    }

    /** Follow a drag. */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }
        if (dragging) {
            dragMove.mouseDragged(e);
        } else {
            zoomTool.mouseDragged(e);
        }
    }

    /** Zoom one step per wheel event: away from the user zooms out, towards the user zooms in. */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        ViewDefinition definition = viewportComponent.getViewport().getViewDefinition();
        double factor = (e.getWheelRotation() < 0) ? 1.0 / WHEEL_FACTOR : WHEEL_FACTOR;
        zoomAt(definition.getViewWidth() / 2, definition.getViewHeight() / 2, factor);
    }

    /** See {@link MouseListener#mouseEntered(MouseEvent)}: nothing to do. */
    @Override
    public void mouseEntered(MouseEvent e) {
        // Zooming starts with a press.
    }

    /** See {@link MouseListener#mouseExited(MouseEvent)}: nothing to do. */
    @Override
    public void mouseExited(MouseEvent e) {
        // A drag continues outside the component.
    }

    /** See {@link MouseMotionListener#mouseMoved(MouseEvent)}: nothing to do. */
    @Override
    public void mouseMoved(MouseEvent e) {
        // Only drags zoom.
    }

    /** See {@link ViewportListener#viewportPreRender(I_Viewport)}: nothing to do. */
    @Override
    public void viewportPreRender(I_Viewport viewport) {
        // The enabled state follows the result of the rendering.
    }

    /** Update the enabled state after each rendering. */
    @Override
    public void viewportPostRender(I_Viewport viewport) {
        updateEnabled();
    }
}
