/*
 * Runs one operation, fixed at construction, on annotations of the group under the mouse. Its
 * start action either deletes the current selection at once or makes the function active through
 * the manager; activate then adds the mouse listeners to the viewport component and deactivate
 * removes them and clears the drag state. A click hands the annotation under the mouse to the
 * group method of the operation. A press, the drags that follow and the release form one edit: the
 * press records the start in system units, each drag applies the step since the last event, and
 * the release reports the change once.
 */
package com.torvibex.orbitx.uif.annotation.function;

import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

/**
 * A viewport function that works on the annotation under the mouse of the current annotation
 * dataset: select and move, copy or paste the appearance, move a vertex, delete, show the
 * properties, rotate or reset the size. Its start action makes it the active function.
 */
public class AnnotationFunction extends AbstractFunction implements MouseListener, MouseMotionListener,
        ToolAction.Listener {

    /* The operations. */
    static final int SELECT = 1;
    static final int COPY_FORMAT = 2;
    static final int PASTE_FORMAT = 3;
    static final int MOVE_VERTEX = 4;
    static final int DELETE = 5;
    static final int SHOW_PROPERTIES = 6;
    static final int ROTATE = 7;
    static final int RESET_SIZE = 8;

    final AnnotationFunctionGroup group;
    private final int operation;
    private final String name;
    private final ToolAction startAction;

    /* State of a drag: the last mouse position in system units, the object and vertex dragged. */
    private Point2D.Double dragLast;
    private ObjectReference dragObject;
    /**
     * Index of the vertex being dragged, -1 while no vertex is held.
     */
    private int dragVertex;
    /**
     * Set by any drag step and cleared only by the next press, so it outlives the release and lets
     * mouseClicked skip the click that ends a drag.
     */
    private boolean dragged;

    /**
     * @param group     The annotation group
     * @param operation The operation of the function
     * @param name      The name of the function
     * @param key       Language key of the start action
     * @param label     Label of the start action
     * @param toolTip   Tool tip of the start action
     */
    AnnotationFunction(AnnotationFunctionGroup group, int operation, String name, String key, String label,
                       String toolTip) {
        this.group = group;
        this.operation = operation;
        this.name = name;
        this.startAction = ToolActionFactory.create(name, key, label, toolTip, this);
        this.dragVertex = -1;
    }

    /**
     * @return the action that makes this function the active function
     */
    public ToolAction getStartAction() {
        return startAction;
    }

    @Override
    public ToolAction getAction() {
        return startAction;
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setEnabled(boolean enabled) {
        startAction.setEnabled(enabled);
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // Only the own start action counts; any other action is ignored.
        if (action != startAction) {
            return;
        }
        // Deleting works at once on a selection; without one, the next click deletes.
        if (operation == DELETE && group.getSelection().length > 0) {
            group.deleteObjects(group.getSelection());
            return;
        }
        group.getManager().setActiveFunction(this);
    }

    @Override
    public void activate() {
        setActiveCursor(Cursor.getPredefinedCursor(operation == SELECT ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
        getComponent().getComponent().addMouseListener(this);
        getComponent().getComponent().addMouseMotionListener(this);
    }

    @Override
    public void deactivate() {
        getComponent().getComponent().removeMouseListener(this);
        getComponent().getComponent().removeMouseMotionListener(this);
        // Clearing the drag state means a drag cut off by a change of function leaves mouseDragged
        // nothing to apply.
        dragLast = null;
        dragObject = null;
        dragVertex = -1;
    }

    final I_ViewportComponent getComponent() {
        return group.getManager().getViewportComponent();
    }

    final Point2D.Double toSystem(Point point) {
        return PlacePointFunction.screenToSystem(getComponent(), point, false);
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        if (!SwingUtilities.isLeftMouseButton(event) || dragged) {
            return;
        }
        // Null when nothing is under the mouse; SELECT and the drag operations still pass it to
        // select, the others do nothing then.
        ObjectReference reference = group.findObject(event.getPoint());
        switch (operation) {
            case SELECT:
                group.select(reference, event.isShiftDown());
                break;
            case COPY_FORMAT:
                if (reference != null) {
                    group.copyFormat(reference);
                }
                break;
            case PASTE_FORMAT:
                if (reference != null) {
                    group.pasteFormat(reference);
                }
                break;
            case DELETE:
                if (reference != null) {
                    group.deleteObjects(new ObjectReference[]{reference});
                }
                break;
            case SHOW_PROPERTIES:
                if (reference != null) {
                    group.showProperties(reference);
                }
                break;
            case RESET_SIZE:
                if (reference != null) {
                    group.resetSize(new ObjectReference[]{reference});
                }
                break;
            case MOVE_VERTEX:
            case ROTATE:
                // These work by dragging; a click selects the annotation to work on.
                group.select(reference, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // Every press starts from an empty drag state, so a drag with another button or on nothing
        // does nothing.
        dragged = false;
        dragLast = null;
        dragObject = null;
        dragVertex = -1;
        if (!SwingUtilities.isLeftMouseButton(event)) {
            return;
        }
        if (operation == SELECT) {
            ObjectReference reference = group.findObject(event.getPoint());
            // A move only starts on an annotation that is already selected; pressing on another
            // one starts no drag, and the click then selects it.
            if (reference != null && group.isSelected(reference)) {
                dragLast = toSystem(event.getPoint());
            }
        } else if (operation == MOVE_VERTEX) {
            // The first selected annotation with a vertex at the mouse wins; with none, dragLast
            // stays null and no drag follows.
            for (ObjectReference reference : group.getSelection()) {
                int vertex = group.findVertex(reference, event.getPoint());
                if (vertex >= 0) {
                    dragObject = reference;
                    dragVertex = vertex;
                    dragLast = toSystem(event.getPoint());
                    break;
                }
            }
        } else if (operation == ROTATE && group.getSelection().length > 0) {
            // Rotation needs a selection to turn around its center.
            dragLast = toSystem(event.getPoint());
        }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        // Null when the press started no drag.
        if (dragLast == null) {
            return;
        }
        Point2D.Double position = toSystem(event.getPoint());
        if (operation == SELECT) {
            // The move is the step since the last event, not since the press: last (10, 5), now
            // (12, 4) moves the selection by (2, -1).
            group.moveSelection(position.x - dragLast.x, position.y - dragLast.y);
        } else if (operation == MOVE_VERTEX) {
            group.moveVertex(dragObject, dragVertex, position);
        } else if (operation == ROTATE) {
            Point2D.Double center = group.getSelectionCenter();
            if (center != null) {
                // The angle turned around the selection center between two events: center (0, 0),
                // last (1, 0) gives 0, now (0, 1) gives pi/2, so the selection turns by 90
                // degrees.
                double before = Math.atan2(dragLast.y - center.y, dragLast.x - center.x);
                double after = Math.atan2(position.y - center.y, position.x - center.x);
                group.rotateSelection(Math.toDegrees(after - before));
            }
        }
        // Moving the reference point keeps every step relative to the previous event, so steps add
        // up instead of repeating.
        dragLast = position;
        dragged = true;
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        if (dragged) {
            // One report per drag, after all its steps, and none for a plain click.
            group.finishedChange();
        }
        dragLast = null;
        dragObject = null;
        dragVertex = -1;
    }

    @Override
    public void mouseMoved(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }
}
