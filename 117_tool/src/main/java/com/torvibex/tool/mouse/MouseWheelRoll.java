package com.torvibex.tool.mouse;

import java.awt.event.MouseWheelEvent;

/**
 * A gesture of mouse wheel rolls: the first active wheel gesture handles each roll.
 */
public abstract class MouseWheelRoll extends MouseGesture {

    /**
     * @param event the roll.
     */
    public abstract void mouseWheelMoved(MouseWheelEvent event);
}
