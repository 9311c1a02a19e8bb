package com.torvibex.tool.mouse.touch;

/**
 * A change of the touches on a surface, with all touches down after it.
 */
public final class FTouchEvent {

    private final FTouchList touches;
    private final double time;

    /**
     * @param touches the touches down.
     * @param time the time of the event in seconds.
     */
    public FTouchEvent(FTouchList touches, double time) {
        this.touches = touches;
        this.time = time;
    }

    /**
     * @return the touches down.
     */
    public FTouchList getTouches() {
        return touches;
    }

    /**
     * @return the time of the event in seconds.
     */
    public double getTime() {
        return time;
    }
}
