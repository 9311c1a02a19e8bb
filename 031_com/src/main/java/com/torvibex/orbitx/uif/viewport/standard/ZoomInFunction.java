package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.util.MouseDragBox;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Zooms the 2D viewport in: a click zooms in twice around the clicked point, a dragged box
 * becomes the new view. The popup action zooms in around the position of the popup menu.
 */
public final class ZoomInFunction extends AbstractFunction implements ViewportListener, ViewportFunction,
        ToolAction.Listener, MouseListener, MouseMotionListener {

    /** The name of this function */
    public static final String NAME = "ZoomIn";

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private Cursor activeCursor;
    private ToolAction activateAction;
    private ToolAction popupAction;
    private JMenuItem popupItem;
    private MouseDragBox dragBox;

    /**
     * Create the zoom in function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component
     * @param cursor - the cursor (null for the default zoom in cursor)
     * @param boxColor - the color of the dragged box (null for dark blue)
     */
    public ZoomInFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent, Cursor cursor, Color boxColor) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        this.activeCursor = (cursor == null) ? CursorFactory.create("function.zoomin.cursor") : cursor;
        activateAction = ToolActionFactory.create("", "function.zoomin.activate", this);
        popupAction = ToolActionFactory.create("", "function.zoomin.popup", this);
        dragBox = new MouseDragBox(viewportComponent, (boxColor == null) ? Color.blue.darker() : boxColor);
        updateEnabled();
        viewportComponent.getViewport().addListener(this);
        viewportComponent.getComponent().addMouseListener(this);
        viewportComponent.getComponent().addMouseMotionListener(this);
        group.getManager().getKeyboardManager().add(activateAction);
    }

    /** Get the action that activates this function. */
    @Override
    public ToolAction getAction() {
        return activateAction;
    }

    /** Enable the actions while the view has a system area. */
    private void updateEnabled() {
        boolean enabled = viewportComponent.getViewport().getViewDefinition().hasSystemArea();
        activateAction.setEnabled(enabled);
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

    /** Add the "zoom in here" item to the popup menu. */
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
        activateAction.setEnabled(enabled);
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
        if (action == activateAction) {
            group.getManager().setActiveFunction(this);
        } else if (action == popupAction) {
            Point p = group.getManager().getLastPopupMenuLocation();
            if (p != null) {
                zoomAt(p.x, p.y);
            }
        }
    }

    /** Zoom in twice around a viewport position. */
    private void zoomAt(int x, int y) {
        try {
            I_Viewport viewport = viewportComponent.getViewport();
            ViewDefinition definition = viewport.getViewDefinition();
            if (!definition.hasSystemArea()) {
                return;
            }
            CursorManager.setBusyCursor();
            definition.zoomToPoint(x, y, 2.0);
            viewport.setViewDefinition(definition);
            viewportComponent.render();
        } catch (Exception e) {
            Message.printError("ZoomInFunction", e, "Error while zooming into the view (" + x + "," + y + ")");
            CursorManager.clearBusyCursor();
        }
    }

    /** Start a box with the left button. */
    @Override
    public void mousePressed(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        dragBox.mousePressed(e);
    }

    /** End a box: the box becomes the new view. */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        int[] box = dragBox.mouseReleased(e);
        // A small box is a click, handled by mouseClicked.
        if (box == null || Math.abs(box[2] - box[0]) <= 3 || Math.abs(box[3] - box[1]) <= 3) {
            return;
        }
        try {
            I_Viewport viewport = viewportComponent.getViewport();
            ViewDefinition definition = viewport.getViewDefinition();
            if (!definition.hasSystemArea()) {
                return;
            }
            AffineTransform componentToViewport = viewportComponent.getComponentToViewportTransform();
            AffineTransform renderToSystem = definition.getWorkSet().getRenderToSystemTransform();
            Point2D p1 = renderToSystem.transform(componentToViewport.transform(new Point2D.Double(box[0], box[1]), null), null);
            Point2D p2 = renderToSystem.transform(componentToViewport.transform(new Point2D.Double(box[2], box[3]), null), null);
            CursorManager.setBusyCursor();
            definition.setBoxSystemArea(p1.getX(), p1.getY(), p2.getX(), p2.getY(), definition.getOrientation());
            viewport.setViewDefinition(definition);
            viewportComponent.render();
        } catch (Exception x) {
            Message.printError("ZoomInFunction", x, "Error while zooming into viewport");
            CursorManager.clearBusyCursor();
        }
    }

    /** Zoom in twice around the clicked point. */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        Point2D p = viewportComponent.getComponentToViewportTransform().transform(new Point2D.Double(e.getX(), e.getY()), null);
        zoomAt((int) Math.round(p.getX()), (int) Math.round(p.getY()));
    }

    /** Follow the dragged box. */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }
        dragBox.mouseDragged(e);
    }

    /** See {@link MouseListener#mouseEntered(MouseEvent)}: nothing to do. */
    @Override
    public void mouseEntered(MouseEvent e) {
        // Zooming starts with a press.
    }

    /** See {@link MouseListener#mouseExited(MouseEvent)}: nothing to do. */
    @Override
    public void mouseExited(MouseEvent e) {
        // A box continues outside the component.
    }

    /** See {@link MouseMotionListener#mouseMoved(MouseEvent)}: nothing to do. */
    @Override
    public void mouseMoved(MouseEvent e) {
        // Only drags draw a box.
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
