package com.torvibex.tool.mouse.touch;

import java.util.List;

/**
 * The touch points of a touch event.
 */
public final class FTouchList {

    private final FTouch[] touches;

    /**
     * @param touches the touch points.
     */
    public FTouchList(List<FTouch> touches) {
        this.touches = touches.toArray(new FTouch[0]);
    }

    /**
     * @return the number of touch points.
     */
    public int size() {
        return touches.length;
    }

    /**
     * @param index the index.
     * @return the touch point.
     */
    public FTouch get(int index) {
        return touches[index];
    }
}
