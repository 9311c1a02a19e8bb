package com.torvibex.tool.mouse;

/**
 * A gesture a {@link MouseController} or {@link TouchController} passes input to. The kind of
 * gesture (click, move, drag, wheel roll, hand click or hand drag) decides which input it gets;
 * an inactive gesture gets none.
 */
public abstract class MouseGesture {

    /**
     * @return the gesture name.
     */
    public abstract String getName();

    /**
     * @return true when the gesture takes input now.
     */
    public abstract boolean isActive();

    @Override
    public String toString() {
        return getName();
    }
}
