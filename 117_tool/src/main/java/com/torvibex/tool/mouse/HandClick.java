package com.torvibex.tool.mouse;

import com.torvibex.tool.mouse.touch.FTouchEvent;

/**
 * A touch gesture of taps with a number of fingers: the first active tap gesture with that many
 * touches that accepts the press gets the tap.
 */
public abstract class HandClick extends MouseGesture {

    /**
     * @return the number of fingers of the tap.
     */
    public abstract int getTouchCount();

    /**
     * @param event the touch press.
     * @return true to take the tap.
     */
    public abstract boolean acceptsPress(FTouchEvent event);

    /**
     * @param event the tap.
     */
    public abstract void surfaceClicked(FTouchEvent event);

    /**
     * The touches turned out not to be a tap.
     */
    public abstract void abort();
}
