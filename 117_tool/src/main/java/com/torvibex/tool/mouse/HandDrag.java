package com.torvibex.tool.mouse;

import com.torvibex.tool.mouse.touch.FTouchEvent;

/**
 * A touch gesture of drags with a number of fingers: the first active drag gesture with that
 * many touches that accepts the press gets the drag.
 */
public abstract class HandDrag extends MouseGesture {

    /**
     * @return the number of fingers of the drag.
     */
    public abstract int getTouchCount();

    /**
     * @param event the touch press.
     * @return true to take the drag.
     */
    public abstract boolean acceptsPress(FTouchEvent event);

    /**
     * @param event the accepted press.
     */
    public abstract void surfacePressed(FTouchEvent event);

    /**
     * @param event a move of the touches.
     */
    public abstract void surfaceDragged(FTouchEvent event);

    /**
     * @param event the release.
     */
    public abstract void surfaceReleased(FTouchEvent event);

    /**
     * The drag ended otherwise than by release, such as by another number of touches.
     */
    public abstract void abort();
}
