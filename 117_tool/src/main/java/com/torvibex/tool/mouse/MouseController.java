package com.torvibex.tool.mouse;

import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

/**
 * Passes the mouse input of a component to gestures, in the order they were added: a click to
 * the first active {@link MouseClick} that accepts it, a press to the first active
 * {@link MouseDrag} that accepts it (then the background drag gestures), which then gets the
 * drags and the release, a wheel roll to the first active {@link MouseWheelRoll}, and every move
 * to all active {@link MouseMove} gestures. It also keeps the cursor a gesture asks for, the last
 * pointer position and the time the user last moved the view.
 */
public final class MouseController implements MouseListener, MouseMotionListener, MouseWheelListener {

    private final ArrayList<MouseGesture> gestures = new ArrayList<MouseGesture>();
    private final ArrayList<MouseDrag> backgroundDragGestures = new ArrayList<MouseDrag>();
    private MouseDrag activeDrag;
    private Point lastKnownPosition;
    private double positionUserTime;
    private String gestureCursorName;
    private Cursor gestureCursor;

    /**
     * Creates a controller taking the mouse input of a component.
     * @param component the component.
     */
    public MouseController(Component component) {
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addMouseWheelListener(this);
    }

    /**
     * @param gesture a gesture to add after the others.
     */
    public synchronized void addGesture(MouseGesture gesture) {
        gestures.add(gesture);
    }

    /**
     * @param index the position among the gestures, 0 first.
     * @param gesture a gesture to add there.
     */
    public synchronized void addGestureAt(int index, MouseGesture gesture) {
        gestures.add(Math.max(0, Math.min(index, gestures.size())), gesture);
    }

    /**
     * @param gesture a gesture to remove.
     */
    public synchronized void removeGesture(MouseGesture gesture) {
        gestures.remove(gesture);
        if (activeDrag == gesture) activeDrag = null;
    }

    /**
     * Removes all gestures.
     */
    public synchronized void clearGestures() {
        gestures.clear();
        if (activeDrag != null && !backgroundDragGestures.contains(activeDrag)) activeDrag = null;
    }

    /**
     * @return a copy of the gestures, in order.
     */
    public synchronized ArrayList<MouseGesture> getGestures() {
        return new ArrayList<MouseGesture>(gestures);
    }

    /**
     * @return the drag gestures tried when no gesture takes a press; callers add to and remove
     *         from this list.
     */
    public ArrayList<MouseDrag> getBackgroundDragGestures() {
        return backgroundDragGestures;
    }

    /**
     * @return the drag gesture of the drag going on, or null.
     */
    public synchronized MouseDrag getActiveDrag() {
        return activeDrag;
    }

    /**
     * @return the last position of the pointer over the component, or null when it is outside.
     */
    public synchronized Point getLastKnownPosition() {
        return (lastKnownPosition != null) ? new Point(lastKnownPosition) : null;
    }

    /**
     * @return the time in seconds the user last moved the view, 0 when cleared.
     */
    public synchronized double getPositionUserTime() {
        return positionUserTime;
    }

    /**
     * Notes that the user moved the view now.
     */
    public synchronized void updatePositionUserTime() {
        positionUserTime = Times.currentTime();
    }

    /**
     * Forgets when the user last moved the view.
     */
    public synchronized void clearPositionUserTime() {
        positionUserTime = 0;
    }

    /**
     * Sets the cursor a gesture asks for.
     * @param name the name of the gesture's cursor.
     * @param cursor the cursor.
     */
    public synchronized void setGestureCursor(String name, Cursor cursor) {
        gestureCursorName = name;
        gestureCursor = cursor;
    }

    /**
     * @return the cursor a gesture asks for, or null.
     */
    public synchronized Cursor getGestureCursor() {
        return gestureCursor;
    }

    /**
     * @param name a cursor name.
     * @return true when the gesture cursor of that name is set.
     */
    public synchronized boolean hasGestureCursor(String name) {
        return gestureCursor != null && name != null && name.equals(gestureCursorName);
    }

    /**
     * Clears the cursor a gesture asked for.
     */
    public synchronized void clearGestureCursor() {
        gestureCursorName = null;
        gestureCursor = null;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        for (MouseGesture g : getGestures()) {
            if (!(g instanceof MouseClick) || !g.isActive()) continue;
            MouseClick click = (MouseClick)g;
            try {
                if (!click.acceptsClick(e)) continue;
                click.mouseClicked(e);
            }
            catch (RuntimeException ex) {
                Message.printError("MouseController", ex, "Error in click gesture '" + g.getName() + "'");
            }
            return;
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        setPosition(e);
        ArrayList<MouseDrag> candidates = new ArrayList<MouseDrag>();
        for (MouseGesture g : getGestures())
            if (g instanceof MouseDrag) candidates.add((MouseDrag)g);
        synchronized (this) {
            candidates.addAll(backgroundDragGestures);
        }
        for (MouseDrag drag : candidates) {
            try {
                if (!drag.isActive() || !drag.acceptsPress(e)) continue;
                synchronized (this) {
                    activeDrag = drag;
                }
                drag.mousePressed(e);
            }
            catch (RuntimeException ex) {
                Message.printError("MouseController", ex, "Error in drag gesture '" + drag.getName() + "'");
            }
            return;
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        setPosition(e);
        MouseDrag drag = getActiveDrag();
        if (drag == null) return;
        try {
            drag.mouseDragged(e);
            updatePositionUserTime();
        }
        catch (RuntimeException ex) {
            Message.printError("MouseController", ex, "Error in drag gesture '" + drag.getName() + "'");
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        setPosition(e);
        MouseDrag drag;
        synchronized (this) {
            drag = activeDrag;
            activeDrag = null;
        }
        if (drag == null) return;
        try {
            drag.mouseReleased(e);
        }
        catch (RuntimeException ex) {
            Message.printError("MouseController", ex, "Error in drag gesture '" + drag.getName() + "'");
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        setPosition(e);
        for (MouseGesture g : getGestures()) {
            if (!(g instanceof MouseMove) || !g.isActive()) continue;
            try {
                ((MouseMove)g).mouseMoved(e);
            }
            catch (RuntimeException ex) {
                Message.printError("MouseController", ex, "Error in move gesture '" + g.getName() + "'");
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        setPosition(e);
        for (MouseGesture g : getGestures()) {
            if (!(g instanceof MouseMove) || !g.isActive()) continue;
            try {
                ((MouseMove)g).mouseEntered(e);
            }
            catch (RuntimeException ex) {
                Message.printError("MouseController", ex, "Error in move gesture '" + g.getName() + "'");
            }
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        synchronized (this) {
            lastKnownPosition = null;
        }
        for (MouseGesture g : getGestures()) {
            if (!(g instanceof MouseMove) || !g.isActive()) continue;
            try {
                ((MouseMove)g).mouseExited(e);
            }
            catch (RuntimeException ex) {
                Message.printError("MouseController", ex, "Error in move gesture '" + g.getName() + "'");
            }
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        setPosition(e);
        for (MouseGesture g : getGestures()) {
            if (!(g instanceof MouseWheelRoll) || !g.isActive()) continue;
            try {
                ((MouseWheelRoll)g).mouseWheelMoved(e);
                updatePositionUserTime();
            }
            catch (RuntimeException ex) {
                Message.printError("MouseController", ex, "Error in wheel gesture '" + g.getName() + "'");
            }
            return;
        }
    }

    private synchronized void setPosition(MouseEvent e) {
        lastKnownPosition = e.getPoint();
    }
}
