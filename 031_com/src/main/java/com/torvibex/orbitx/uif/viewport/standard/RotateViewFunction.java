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

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

/**
 * Rotates the 2D view around its center: a drag turns the view by the angle the mouse turned
 * around the center. The clear action turns the view back to north up.
 */
public final class RotateViewFunction extends AbstractFunction implements ViewportListener, ViewportFunction,
        ToolAction.Listener, MouseListener, MouseMotionListener {

    /** The name of this function */
    public static final String NAME = "RotateView";

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private ToolAction activateAction;
    private ToolAction clearAction;
    /** The angle of the mouse around the view center when the drag started (null if none) */
    private Double startAngle;

    /**
     * Create the rotate function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component
     */
    public RotateViewFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        activateAction = ToolActionFactory.create("", "function.rotateview.activate", this);
        clearAction = ToolActionFactory.create("", "function.rotateview.clear", this);
        setActiveCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        updateEnabled();
        viewportComponent.getViewport().addListener(this);
        viewportComponent.getComponent().addMouseListener(this);
        viewportComponent.getComponent().addMouseMotionListener(this);
    }

    /** Get the action that activates this function. */
    @Override
    public ToolAction getAction() {
        return activateAction;
    }

    /** Get the action that turns the view back to north up. */
    public ToolAction getClearAction() {
        return clearAction;
    }

    /** Enable the actions while the view has a system area. */
    private void updateEnabled() {
        ViewDefinition definition = viewportComponent.getViewport().getViewDefinition();
        activateAction.setEnabled(definition.hasSystemArea());
        clearAction.setEnabled(definition.hasSystemArea() && definition.getOrientation() != ViewDefinition.ORIENTATION_TOP);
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
        clearAction.setEnabled(enabled);
    }

    /** Forget a drag that was going on. */
    @Override
    public void deactivate() {
        startAngle = null;
    }

    /** Remove the listeners of the function. */
    @Override
    public void close() {
        viewportComponent.getViewport().removeListener(this);
        viewportComponent.getComponent().removeMouseListener(this);
        viewportComponent.getComponent().removeMouseMotionListener(this);
    }

    /** Handle the actions of the function. */
    @Override
    public void actionPerformed(ToolAction action) {
        if (action == activateAction) {
            group.getManager().setActiveFunction(this);
        } else if (action == clearAction) {
            setOrientation(ViewDefinition.ORIENTATION_TOP);
        }
    }

    /** Turn the view to an orientation (in radians) and render it. */
    private void setOrientation(double orientation) {
        try {
            I_Viewport viewport = viewportComponent.getViewport();
            ViewDefinition definition = viewport.getViewDefinition();
            if (!definition.hasSystemArea()) {
                return;
            }
            CursorManager.setBusyCursor();
            definition.setOrientation(orientation);
            viewport.setViewDefinition(definition);
            viewportComponent.render();
        } catch (Exception e) {
            Message.printError("RotateViewFunction", e, "Error while rotating the view");
            CursorManager.clearBusyCursor();
        }
    }

    /** Get the angle of a mouse position around the view center. */
    private double getAngle(MouseEvent e) {
        ViewDefinition definition = viewportComponent.getViewport().getViewDefinition();
        Point2D p = viewportComponent.getComponentToViewportTransform().transform(new Point2D.Double(e.getX(), e.getY()), null);
        return Math.atan2(p.getY() - definition.getViewHeight() / 2.0, p.getX() - definition.getViewWidth() / 2.0);
    }

    /** Start a rotation with the left button. */
    @Override
    public void mousePressed(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        startAngle = getAngle(e);
    }

    /** End a rotation: turn the view by the angle the mouse turned. */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1 || startAngle == null) {
            return;
        }
        double delta = getAngle(e) - startAngle;
        startAngle = null;
        if (delta == 0.0) {
            return;
        }
        double orientation = viewportComponent.getViewport().getViewDefinition().getOrientation() + delta;
        double fullTurn = 2.0 * Math.PI;
        orientation = ((orientation % fullTurn) + fullTurn) % fullTurn;
        setOrientation(orientation);
    }

    /** See {@link MouseListener#mouseClicked(MouseEvent)}: a click does not rotate. */
    @Override
    public void mouseClicked(MouseEvent e) {
        // Only drags rotate.
    }

    /** See {@link MouseListener#mouseEntered(MouseEvent)}: nothing to do. */
    @Override
    public void mouseEntered(MouseEvent e) {
        // Rotating starts with a press.
    }

    /** See {@link MouseListener#mouseExited(MouseEvent)}: nothing to do. */
    @Override
    public void mouseExited(MouseEvent e) {
        // A drag continues outside the component.
    }

    /** See {@link MouseMotionListener#mouseDragged(MouseEvent)}: the view turns on release. */
    @Override
    public void mouseDragged(MouseEvent e) {
        // The rotation is applied when the button is released.
    }

    /** See {@link MouseMotionListener#mouseMoved(MouseEvent)}: nothing to do. */
    @Override
    public void mouseMoved(MouseEvent e) {
        // Only drags rotate.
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
