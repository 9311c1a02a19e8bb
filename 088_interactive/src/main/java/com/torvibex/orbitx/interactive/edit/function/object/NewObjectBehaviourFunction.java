package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.uif.dataseteditor.util.InputCursorEvent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * Draws new objects of the model chosen for new objects: while active, the presses on the map go
 * (snapped) to a {@link NewObjectFunction}. A point object is made with one click; lines and
 * areas are ended with a double click or the stop item of the popup menu, where a new part can
 * also be started.
 */
public final class NewObjectBehaviourFunction extends AbstractEditFunction implements MouseListener,
        MouseMotionListener, I_ViewportOverlay {

    private NewObjectFunction newObjectFunction;
    private final ToolAction newPartAction;

    /**
     * @param context the context of the function
     */
    public NewObjectBehaviourFunction(EditFunctionContext context) {
        super(context, "NewObject", "object.new", "New object", "Draw a new object of the chosen model", false);
        this.newPartAction = ToolActionFactory.create("objecteditor_object_new_part", "interactive.editeditor.object.newpart",
                "New part", "Start a new part of the object being drawn", this::newPart);
    }

    /** @return the button of the function */
    @Override
    public JButton getButton() {
        return (JButton) super.getButton();
    }

    /** @return the function drawing the objects (made once) */
    private NewObjectFunction drawing() {
        if (newObjectFunction == null) {
            newObjectFunction = new NewObjectFunction(context, this);
        }
        return newObjectFunction;
    }

    private I_ViewportComponent component() {
        return editor().getUIManager().getViewportComponent();
    }

    /** Become the active function; a second start of an active function stops it. */
    @Override
    protected void start() {
        context.getManager().setActiveFunction(isActive() ? null : this);
    }

    @Override
    public void activate() {
        drawing().setConstructionLine(constructionLine());
        component().getComponent().addMouseListener(this);
        component().getComponent().addMouseMotionListener(this);
        component().addOverlay(this);
    }

    @Override
    public void deactivate() {
        component().getComponent().removeMouseListener(this);
        component().getComponent().removeMouseMotionListener(this);
        component().removeOverlay(this);
        component().getComponent().repaint();
    }

    /** Offer the stop and new part items while an object is being drawn. */
    @Override
    public void addToPopup(JPopupMenu popup) {
        if (isActive() && drawing().isBusyToCreateObject()) {
            drawing().getStopAction().addTo(popup);
            newPartAction.addTo(popup);
        }
    }

    private void newPart(ToolAction action) {
        drawing().createNewPointList();
    }

    /** @return the event with its snapped location in the system coordinates of the view */
    private InputCursorEvent toEvent(MouseEvent e) {
        Point2D.Double p = component().componentToSystem(new Point2D.Double(e.getX(), e.getY()));
        Coordinate c = editor().getSnapManager().findSnap(new Coord2dDouble(p.x, p.y), null);
        double z = Double.isNaN(c.getZ()) ? 0 : c.getZ();
        return new InputCursorEvent(e, new OPoint3D(c.getX(), c.getY(), z, false));
    }

    private boolean accepts(MouseEvent e) {
        return isActive() && component().getViewDefinition().hasSystemArea();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1 || !accepts(e)) {
            return;
        }
        InputCursorEvent event = toEvent(e);
        if (e.getClickCount() >= 2 && drawing().isBusyToCreateObject()) {
            /* The first press of the double click placed the last point: end there. */
            drawing().getStopAction().doAction();
        } else {
            drawing().mousePressed(event);
        }
        component().getComponent().repaint();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        if (accepts(e)) {
            drawing().mouseMoved(toEvent(e));
            component().getComponent().repaint();
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Dragging belongs to the map.
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Points are placed on press.
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Points are placed on press.
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // The position follows with the next move.
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // The drawing keeps its last position.
    }

    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        if (isActive() && viewDefinition.hasSystemArea()) {
            drawing().renderViewportOverlay(g, viewDefinition, providers);
        }
    }
}
