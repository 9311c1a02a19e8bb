package com.torvibex.tool.mouse;

import java.awt.event.MouseEvent;

/**
 * A gesture following the mouse pointer: every active move gesture is told of every move, and of
 * the pointer entering and leaving the component.
 */
public abstract class MouseMove extends MouseGesture {

    /**
     * @param event the move.
     */
    public abstract void mouseMoved(MouseEvent event);

    /**
     * The pointer entered the component; move gestures that care override this.
     * @param event the event.
     */
    public void mouseEntered(MouseEvent event) {
        // Entering needs no handling unless a gesture overrides it.
    }

    /**
     * The pointer left the component; move gestures that care override this.
     * @param event the event.
     */
    public void mouseExited(MouseEvent event) {
        // Leaving needs no handling unless a gesture overrides it.
    }
}
