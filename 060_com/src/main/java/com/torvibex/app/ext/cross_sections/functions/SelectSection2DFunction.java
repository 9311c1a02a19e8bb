/*
 * A 2D viewport function that selects a section on mouse click and pans the view with a
 * right-button drag. Its mouse listeners are attached in the constructor and stay until close().
 * Each handler first asks the group's manager whether this function is active, so an inactive
 * instance ignores events. The dragging flag, raised during a right drag and cleared on release or
 * plain movement, blocks the default popup while panning.
 */
package com.torvibex.app.ext.cross_sections.functions;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.orbitx.uif.util.MouseDragMove;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.message.Message;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public final class SelectSection2DFunction extends AbstractFunction implements MouseListener, MouseMotionListener {

    public static final String NAME = "Select Section";

    private ControlPanel panel;
    private ViewportFunctionGroup group;
    private I_ViewportComponent viewport;

    private Cursor activeCursor;

    private MouseDragMove dragMove;

    private boolean dragging;

    /**
     * Listeners are registered here rather than in activate, so they exist for the object's
     * lifetime and only close() detaches them.
     */
    public SelectSection2DFunction(ControlPanel panel){
        this.panel = panel;
        this.group = this.panel.getStandardFunctionGroup();
        this.viewport = this.panel.getViewportComponent2D();

        activeCursor = CursorFactory.create("function.select.cursor");

        this.dragMove = new MouseDragMove(this.viewport);

        this.viewport.getComponent().addMouseListener(this);
        this.viewport.getComponent().addMouseMotionListener(this);
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public Image getDisplayIcon() {
        return null;
    }

    @Override
    public void addToToolBar(JToolBar toolBar) {

    }

    @Override
    public void addToPopup(JPopupMenu popupMenu) {

    }

    /**
     * The default popup is suppressed only while a right drag is in progress, so a right click
     * without movement still gets it.
     */
    @Override
    public boolean allowsDefaultPopup() {
        if(!dragging){
            return true;
        }
        return false;
    }

    /**
     * Enabling is not tracked here; each mouse handler checks the manager's active function
     * instead.
     */
    @Override
    public void setEnabled(boolean enabled) {
        return;
    }

    @Override
    public Cursor getActiveCursor() {
        return activeCursor;
    }

    @Override
    public void setActiveCursor(Cursor activeCursor) {
        this.activeCursor = activeCursor;
    }

    @Override
    public void deactivate() {
        return;
    }

    @Override
    public void activate() {
        Message.print("SelectSection2DFunction", "Activate 2D-function 'Open Section'");
        return;
    }

    @Override
    public void close() {
        this.viewport.getComponent().removeMouseListener(this);
        this.viewport.getComponent().removeMouseMotionListener(this);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }
        // Only the right button starts a pan; left presses are left to mouseClicked for selection.
        if(SwingUtilities.isRightMouseButton(e)){
            this.dragMove.mousePressed(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }
        if(SwingUtilities.isRightMouseButton(e)){
            // Dragging is cleared before the pan finishes, so the next right click can open the
            // popup again.
            dragging = false;
            MouseDragMove.mouseReleasedPan(dragMove,this.viewport, e);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }
        // Clicks of every button are forwarded to the sections manager, which decides from the
        // event what to select.
        panel.getSectionsManager().setSectionSelection(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }
        if(SwingUtilities.isRightMouseButton(e)){
            this.dragging = true;
            this.dragMove.mouseDragged(e);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (!group.getManager().isActiveFunction(this)) {
            return;
        }
        // Plain movement means no button is held, so a drag that ended without a release event
        // cannot keep the popup suppressed.
        this.dragging = false;
    }
}
