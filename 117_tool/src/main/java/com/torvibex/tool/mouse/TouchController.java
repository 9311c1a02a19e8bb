package com.torvibex.tool.mouse;

import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.touch.FTouch;
import com.torvibex.tool.mouse.touch.FTouchEvent;
import com.torvibex.tool.mouse.touch.FTouchList;

import java.util.ArrayList;

/**
 * Passes touch input to hand gestures. A touch surface reports each change of the touches
 * through {@link #touchStarted}, {@link #touchMoved} and {@link #touchEnded}; the JDK has no
 * touch input of its own, so on the JDK the gestures get input only from such a surface.
 * When touches go down, the first active {@link HandDrag} for that many touches that accepts the
 * press gets the drag, and the first such {@link HandClick} waits for a tap: touches released
 * within half a second that moved less than 10 pixels.
 */
public final class TouchController {

    private static final double TAP_SECONDS = 0.5;
    private static final double TAP_DISTANCE = 10.0;

    private final ArrayList<MouseGesture> gestures = new ArrayList<MouseGesture>();
    private HandDrag activeDrag;
    private HandClick pendingTap;
    private FTouchEvent tapStart;
    private double positionUserTime;
    private FTouchList touches = new FTouchList(new ArrayList<FTouch>());

    /**
     * @param gesture a hand gesture to add after the others.
     */
    public synchronized void addGesture(MouseGesture gesture) {
        gestures.add(gesture);
    }

    /**
     * @param gesture a gesture to remove.
     */
    public synchronized void removeGesture(MouseGesture gesture) {
        gestures.remove(gesture);
        if (activeDrag == gesture) activeDrag = null;
        if (pendingTap == gesture) pendingTap = null;
    }

    /**
     * @return the time in seconds the user last moved the view by touch, 0 if never.
     */
    public synchronized double getPositionUserTime() {
        return positionUserTime;
    }

    /**
     * @return the touches down now, as the touch surface last reported them; empty when none.
     */
    public synchronized FTouchList getTouchList() {
        return touches;
    }

    /**
     * Touches went down.
     * @param event the touches down now.
     */
    public void touchStarted(FTouchEvent event) {
        int count = event.getTouches().size();
        synchronized (this) {
            touches = event.getTouches();
        }
        abortAll();
        ArrayList<MouseGesture> list;
        synchronized (this) {
            list = new ArrayList<MouseGesture>(gestures);
        }
        HandDrag drag = null;
        HandClick tap = null;
        for (MouseGesture g : list) {
            if (!g.isActive()) continue;
            try {
                if (drag == null && g instanceof HandDrag && ((HandDrag)g).getTouchCount() == count
                        && ((HandDrag)g).acceptsPress(event)) drag = (HandDrag)g;
                if (tap == null && g instanceof HandClick && ((HandClick)g).getTouchCount() == count
                        && ((HandClick)g).acceptsPress(event)) tap = (HandClick)g;
            }
            catch (RuntimeException e) {
                Message.printError("TouchController", e, "Error in hand gesture '" + g.getName() + "'");
            }
        }
        synchronized (this) {
            activeDrag = drag;
            pendingTap = tap;
            tapStart = event;
        }
        if (drag != null) drag.surfacePressed(event);
    }

    /**
     * Touches moved.
     * @param event the touches down now.
     */
    public void touchMoved(FTouchEvent event) {
        HandDrag drag;
        HandClick tap = null;
        synchronized (this) {
            touches = event.getTouches();
            drag = activeDrag;
            if (pendingTap != null && moved(tapStart, event)) {
                tap = pendingTap;
                pendingTap = null;
            }
        }
        if (tap != null) tap.abort();
        if (drag != null) {
            drag.surfaceDragged(event);
            synchronized (this) {
                positionUserTime = Times.currentTime();
            }
        }
    }

    /**
     * Touches were lifted.
     * @param event the touches still down.
     */
    public void touchEnded(FTouchEvent event) {
        HandDrag drag;
        HandClick tap;
        FTouchEvent start;
        synchronized (this) {
            touches = event.getTouches();
            drag = activeDrag;
            tap = pendingTap;
            start = tapStart;
            activeDrag = null;
            pendingTap = null;
        }
        if (drag != null) drag.surfaceReleased(event);
        if (tap != null) {
            if (event.getTime() - start.getTime() <= TAP_SECONDS) tap.surfaceClicked(start);
            else tap.abort();
        }
    }

    private void abortAll() {
        HandDrag drag;
        HandClick tap;
        synchronized (this) {
            drag = activeDrag;
            tap = pendingTap;
            activeDrag = null;
            pendingTap = null;
        }
        if (drag != null) drag.abort();
        if (tap != null) tap.abort();
    }

    /* True when a touch moved further than a tap allows. */
    private static boolean moved(FTouchEvent start, FTouchEvent now) {
        for (int i = 0; i < now.getTouches().size(); i++) {
            FTouch t = now.getTouches().get(i);
            for (int j = 0; j < start.getTouches().size(); j++) {
                FTouch s = start.getTouches().get(j);
                if (s.getIdentifier() == t.getIdentifier()
                        && s.getPosition().distance(t.getPosition()) > TAP_DISTANCE) return true;
            }
        }
        return false;
    }
}
