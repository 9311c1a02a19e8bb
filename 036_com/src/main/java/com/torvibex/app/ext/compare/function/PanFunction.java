/*
 * Lets the user pan a set of viewport components with the left mouse button, either by dragging or
 * by clicking a point. The constructor adds this object as mouse and mouse-motion listener on
 * every component and as viewport listener on the first component's viewport, and close removes
 * the same registrations. The mouse handlers act only while the owning ViewFunctionGroup reports
 * this as its active function, which panAction sets. Presses, drags and releases go to the
 * MouseDragMove at the same index as the source component. The release offset or the clicked point
 * becomes a new view definition that is set on the viewport and rendered.
 */
package com.torvibex.app.ext.compare.function;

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
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Pan (re-center) function.
 * <p/>
 */
public final class PanFunction extends AbstractFunction implements ViewportListener, ViewportFunction, ToolAction.Listener, MouseListener, MouseMotionListener {

    /**
     * Identifier for this function
     */
    public static final String NAME = "Pan";

    /**
     * Group this function belong to
     */
    private ViewFunctionGroup group;

    /**
     * Cursor to use when active
     */
    private Cursor activeCursor;

    /**
     * Pan action
     */
    private ToolAction panAction;

    /**
     * Popup action
     */
    private ToolAction popupAction;

    /**
     * Popup menu item
     */
    private JMenuItem popupItem;

    /**
     * Viewport components to be affected by this pan
     */
    private I_ViewportComponent[] components;

    /**
     * Drag move for all viewport components
     */
    private MouseDragMove[] dragMoves;

    /**
     * <p>Creates a new pan function belonging to <code>group</code>.</p>
     *
     * <p>If a null cursor is specified, a default pan cursor is used.</p>
     *
     * @param group      Viewport function group
     * @param components Viewport components to be affected by this pan
     * @param cursor     Cursor to use when active (may be null)
     */
    public PanFunction(ViewFunctionGroup group, I_ViewportComponent[] components, Cursor cursor) {
        // components must hold at least one entry, because the viewport listener goes on
        // components[0] and dragMoves is sized from this array.
        this.group = group;
        this.components = components;
        this.activeCursor = cursor;
        if (activeCursor == null) {
            // create a default one
            activeCursor = CursorFactory.create("function.pan.cursor");
        }
        // Both actions report to this object, but only panAction activates the function in
        // actionPerformed; popupAction is just enabled and disabled alongside it.
        panAction = ToolActionFactory.create("", "function.pan.activate", this);
        popupAction = ToolActionFactory.create("", "function.pan.popup", this);
        // Drag moves are built before any mouse listener is added, so every handler finds
        // dragMoves filled and aligned index by index with components.
        createDragMoves();
        updateEnabled();
        // Only the first component's viewport is watched, and its post-render callback keeps the
        // actions' enabled state current.
        this.components[0].getViewport().addListener(this);
        // close() removes these listeners and the viewport listener.
        for (int i = 0; i < components.length; i++) {
            components[i].getComponent().addMouseListener(this);
            components[i].getComponent().addMouseMotionListener(this);
        }
    }//end PanFunction(ViewFunctionGroup, I_ViewportComponent[], Cursor)

    @Override
    public ToolAction getAction() {
        return panAction;
    }//end getAction()

    /**
     * Enabled state follows whether the group's split viewport view has a system area, so panning
     * is offered only once that view shows an area.
     */
    private void updateEnabled() {
        boolean b = group.hasSystemArea();
        panAction.setEnabled(b);
        popupAction.setEnabled(b);
    }//end updateEnabled()

    private void createDragMoves() {
        dragMoves = new MouseDragMove[components.length];
        for (int i = 0; i < components.length; i++) {
            // Each entry wraps the component at the same index, components[i].
            dragMoves[i] = new MouseDragMove(components[i]);
        }
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }//end getGroup()

    @Override
    public String getName() {
        return NAME;
    }//end getName()

    @Override
    public void addToToolBar(JToolBar toolBar) {
        toolBar.add(panAction.createButton());
    }//end addToToolBar(JToolBar)

    @Override
    public void addToPopup(JPopupMenu popup) {
        // The menu item is made once from popupAction and reused for later popups, so repeated
        // calls add the same item rather than new ones.
        if (popupItem == null) {
            popupItem = popupAction.addTo(popup);
        } else {
            popup.add(popupItem);
        }
    }//end addToPopup(JPopupMenu)

    @Override
    public void setEnabled(boolean b) {
        panAction.setEnabled(b);
        popupAction.setEnabled(b);
    }//end setEnabled(boolean)

    @Override
    public Cursor getActiveCursor() {
        return activeCursor;
    }//end getActiveCursor()

    @Override
    public void setActiveCursor(Cursor cursor) {
        activeCursor = cursor;
    }//end setActiveCursor(Cursor)

    @Override
    public void deactivate() {
    }//end deactivate()

    @Override
    public void close() {
        // Must mirror the constructor: components[0] for the viewport listener and every component
        // for both mouse listeners.
        this.components[0].getViewport().removeListener(this);
        for (int i = 0; i < components.length; i++) {
            components[i].getComponent().removeMouseListener(this);
            components[i].getComponent().removeMouseMotionListener(this);
        }
    }//end close()

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == panAction) {
            group.setActiveFunction(this);
        }
    }//end actionPerformed(ToolAction)

    @Override
    public void mousePressed(MouseEvent e) {
        // Events that come while another function is active, or from a button other than the left
        // one, are ignored, so no drag start is recorded for them.
        if (!group.isActiveFunction(this)) {
            return;
        }
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        for (int i = 0; i < components.length; i++) {
            if (e.getSource().equals(components[i].getComponent())) {
                dragMoves[i].mousePressed(e);
            }
        }
    }//end mousePressed(MouseEvent)

    @Override
    public void mouseReleased(MouseEvent e) {
        if (!group.isActiveFunction(this)) {
            return;
        }
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        // d stays null when no component matches the event source; otherwise it holds the x and y
        // offsets returned by the matching drag move.
        int[] d = null;
        for (int i = 0; i < components.length; i++) {
            if (e.getSource().equals(components[i].getComponent())) {
                d = dragMoves[i].mouseReleased(e);
            }
        }
        if (d == null) {
            return;
        }
        /* Detection of pure click events */
        int dx = d[0];
        int dy = d[1];
        // No movement: pure clicks are handled by mouseClicked
        if (dx == 0 && dy == 0) {
            return;
        }
        int x = dx;
        int y = dy;
        try {
            for (int i = 0; i < components.length; i++) {
                if (e.getSource().equals(components[i].getComponent())) {
                    I_ViewportComponent vc = components[i];
                    I_Viewport vp = vc.getViewport();
                    ViewDefinition vd = vp.getViewDefinition();
                    // A view without a system area is left unchanged, which matches the actions
                    // being disabled for it.
                    if (vd.hasSystemArea()) {
                        CursorManager.setBusyCursor();
                        // The point passed is the view centre shifted against the drag: in an 800
                        // by 600 view, a drag of (100, -50) gives (300, 350); the third argument
                        // is 1.0 in both pan paths.
                        vd.zoomToPoint(vd.getViewWidth() / 2 - x, vd.getViewHeight() / 2 - y, 1.0);
                        vp.setViewDefinition(vd);
                        vc.render();
                    }
                }
            }
        } catch (Exception ex) {
            Message.printError("PanFunction", ex, "Error while moving viewport (" + x + "," + y + ")");
            CursorManager.clearBusyCursor();
        }

    }//end mouseReleased(MouseEvent)

    @Override
    public void mouseClicked(MouseEvent e) {
        // The source component is looked up before the active and button checks, and the last
        // matching index wins.
        I_ViewportComponent vc = null;
        for (int i = 0; i < components.length; i++) {
            if (e.getSource().equals(components[i].getComponent())) {
                vc = components[i];
            }
        }
        if (!group.isActiveFunction(this)) {
            return;
        }
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        // Get click point
        Point2D p = new Point2D.Double(e.getX(), e.getY());
        // Mouse coordinates are in component space; the component's transform maps them into
        // viewport coordinates, which are then rounded, so 120.6 becomes 121.
        p = vc.getComponentToViewportTransform().transform(p, null);
        int x = (int) Math.round(p.getX());
        int y = (int) Math.round(p.getY());
        try {
            I_Viewport vp = vc.getViewport();
            ViewDefinition vd = vp.getViewDefinition();
            if (!vd.hasSystemArea()) {
                return;
            }
            CursorManager.setBusyCursor();
            // The clicked point is passed as it is, while the release path passes an offset from
            // the view centre.
            vd = vp.getViewDefinition();
            vd.zoomToPoint(x, y, 1.0);
            vp.setViewDefinition(vd);
            vc.render();
        } catch (Exception ex) {
            Message.printError("PanFunction", ex, "Error while panning viewport (" + x + "," + y + ")");
            CursorManager.clearBusyCursor();
        }
    }//end mouseClicked(MouseEvent)

    @Override
    public void mouseEntered(MouseEvent e) {
    }//end mouseEntered(MouseEvent)

    @Override
    public void mouseExited(MouseEvent e) {
    }//end mouseExited(MouseEvent)

    @Override
    public void mouseMoved(MouseEvent e) {
    }//end mouseMoved(MouseEvent)

    @Override
    public void mouseDragged(MouseEvent e) {
        // Drags have no button check, unlike press and release, so the drag of any button reaches
        // the matching drag move while this function is active.
        if (!group.isActiveFunction(this)) {
            return;
        }
        for (int i = 0; i < components.length; i++) {
            if (e.getSource().equals(components[i].getComponent())) {
                dragMoves[i].mouseDragged(e);
            }
        }
    }//end mouseDragged(MouseEvent)

    @Override
    public void viewportPreRender(I_Viewport viewport) {
    }

    @Override
    public void viewportPostRender(I_Viewport viewport) {
        // Recomputes the enabled state after each render of the watched viewport, so the actions
        // follow whether the view has a system area.
        updateEnabled();
    }

    @Override
    public String getDisplayName() {
        return "Pan";
    }

    @Override
    public Image getDisplayIcon() {
        return null;
    }
}
