package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.util.MouseDragMove;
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
import java.awt.geom.Point2D;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Pans the 2D viewport: dragging moves the view, clicking centers it on the clicked point. The
 * popup action centers the view on the position of the popup menu.
 */
public final class PanFunction extends AbstractFunction implements ViewportListener, ViewportFunction,
        ToolAction.Listener, MouseListener, MouseMotionListener {

    /** The name of this function */
    public static final String NAME = "Pan";

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private Cursor activeCursor;
    private ToolAction panAction;
    private ToolAction popupAction;
    private JMenuItem popupItem;
    private MouseDragMove dragMove;

    /**
     * Create the pan function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component
     * @param cursor - the cursor while panning (null for the default pan cursor)
     */
    public PanFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent, Cursor cursor) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        this.activeCursor = (cursor == null) ? CursorFactory.create("function.pan.cursor") : cursor;
        panAction = ToolActionFactory.create("", "function.pan.activate", this);
        popupAction = ToolActionFactory.create("", "function.pan.popup", this);
        dragMove = new MouseDragMove(viewportComponent);
        updateEnabled();
        viewportComponent.getViewport().addListener(this);
        viewportComponent.getComponent().addMouseListener(this);
        viewportComponent.getComponent().addMouseMotionListener(this);
        group.getManager().getKeyboardManager().add(panAction);
    }

    /** Get the action that activates this function. */
    @Override
    public ToolAction getAction() {
        return panAction;
    }

    /** Enable the actions while the view has a system area. */
    private void updateEnabled() {
        boolean enabled = viewportComponent.getViewport().getViewDefinition().hasSystemArea();
        panAction.setEnabled(enabled);
        popupAction.setEnabled(enabled);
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

    /** Add the "center here" item to the popup menu. */
    @Override
    public void addToPopup(JPopupMenu popup) {
        if (popupItem == null) {
            popupItem = popupAction.addTo(popup);
        } else {
            popup.add(popupItem);
        }
    }

    /** See {@link ViewportFunction#setEnabled(boolean)} */
    @Override
    public void setEnabled(boolean enabled) {
        panAction.setEnabled(enabled);
        popupAction.setEnabled(enabled);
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
    }

    /** Handle the actions of the function. */
    @Override
    public void actionPerformed(ToolAction action) {
        if (action == panAction) {
            group.getManager().setActiveFunction(this);
        } else if (action == popupAction) {
            Point p = group.getManager().getLastPopupMenuLocation();
            if (p != null) {
                centerAt(p.x, p.y);
            }
        }
    }

    /**
     * Center the view on a viewport position, keeping the scale.
     * @param x - the viewport x-position
     * @param y - the viewport y-position
     */
    private void centerAt(int x, int y) {
        try {
            I_Viewport viewport = viewportComponent.getViewport();
            ViewDefinition definition = viewport.getViewDefinition();
            if (!definition.hasSystemArea()) {
                return;
            }
            CursorManager.setBusyCursor();
            definition.zoomToPoint(x, y, 1.0);
            viewport.setViewDefinition(definition);
            viewportComponent.render();
        } catch (Exception e) {
            Message.printError("PanFunction", e, "Error while panning viewport (" + x + "," + y + ")");
            CursorManager.clearBusyCursor();
        }
    }

    /**
     * Move the view by a part of its size.
     * @param dx - the part of the width to move (positive to the right)
     * @param dy - the part of the height to move (positive downwards)
     */
    private void pan(double dx, double dy) {
        ViewDefinition definition = viewportComponent.getViewport().getViewDefinition();
        int width = definition.getViewWidth();
        int height = definition.getViewHeight();
        centerAt((int) Math.round(width / 2.0 + dx * width), (int) Math.round(height / 2.0 + dy * height));
    }

    /** Move the view a quarter of its width to the left. */
    public void panLeft() {
        pan(-0.25, 0.0);
    }

    /** Move the view a quarter of its width to the right. */
    public void panRight() {
        pan(0.25, 0.0);
    }

    /** Move the view a quarter of its height up. */
    public void panUp() {
        pan(0.0, -0.25);
    }

    /** Move the view a quarter of its height down. */
    public void panDown() {
        pan(0.0, 0.25);
    }

    /** Start dragging with the left button. */
    @Override
    public void mousePressed(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        dragMove.mousePressed(e);
    }

    /** End a drag: move the view by the drag offset. */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        int[] d = dragMove.mouseReleased(e);
        // A release without movement is a click, handled by mouseClicked.
        if (d == null || (d[0] == 0 && d[1] == 0)) {
            return;
        }
        ViewDefinition definition = viewportComponent.getViewport().getViewDefinition();
        centerAt(definition.getViewWidth() / 2 - d[0], definition.getViewHeight() / 2 - d[1]);
    }

    /** Center the view on the clicked point. */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        Point2D p = viewportComponent.getComponentToViewportTransform().transform(new Point2D.Double(e.getX(), e.getY()), null);
        centerAt((int) Math.round(p.getX()), (int) Math.round(p.getY()));
    }

    /** Follow a drag. */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }
        dragMove.mouseDragged(e);
    }

    /** See {@link MouseListener#mouseEntered(MouseEvent)}: nothing to do. */
    @Override
    public void mouseEntered(MouseEvent e) {
        // Panning starts with a press.
    }

    /** See {@link MouseListener#mouseExited(MouseEvent)}: nothing to do. */
    @Override
    public void mouseExited(MouseEvent e) {
        // A drag continues outside the component.
    }

    /** See {@link MouseMotionListener#mouseMoved(MouseEvent)}: nothing to do. */
    @Override
    public void mouseMoved(MouseEvent e) {
        // Only drags move the view.
    }

    /** See {@link ViewportListener#viewportPreRender(I_Viewport)}: nothing to do. */
    @Override
    public void viewportPreRender(I_Viewport viewport) {
        // The enabled state follows the result of the rendering.
    }

    /** Update the enabled state after each rendering, as the system area may appear or vanish. */
    @Override
    public void viewportPostRender(I_Viewport viewport) {
        updateEnabled();
    }
}
