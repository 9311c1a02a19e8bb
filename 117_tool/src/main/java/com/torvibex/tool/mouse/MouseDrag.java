package com.torvibex.tool.mouse;

import java.awt.event.MouseEvent;

/**
 * A gesture of mouse drags: the first active drag gesture that accepts a press gets that press,
 * the drags that follow and the release.
 */
public abstract class MouseDrag extends MouseGesture {

    /**
     * @param event the press.
     * @return true to take the drag that starts.
     */
    public abstract boolean acceptsPress(MouseEvent event);

    /**
     * @param event the accepted press.
     */
    public abstract void mousePressed(MouseEvent event);

    /**
     * @param event a drag.
     */
    public abstract void mouseDragged(MouseEvent event);

    /**
     * @param event the release.
     */
    public abstract void mouseReleased(MouseEvent event);
}
