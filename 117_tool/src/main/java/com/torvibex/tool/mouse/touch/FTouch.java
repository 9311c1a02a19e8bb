package com.torvibex.tool.mouse.touch;

import java.awt.Point;

/**
 * One touch point on a surface, in component pixels.
 */
public final class FTouch {

    private final int identifier;
    private final int x;
    private final int y;

    /**
     * @param identifier the identifier of the finger, the same while it touches.
     * @param x the x position.
     * @param y the y position.
     */
    public FTouch(int identifier, int x, int y) {
        this.identifier = identifier;
        this.x = x;
        this.y = y;
    }

    /**
     * @return the identifier of the finger.
     */
    public int getIdentifier() {
        return identifier;
    }

    /**
     * @return the x position.
     */
    public int getX() {
        return x;
    }

    /**
     * @return the y position.
     */
    public int getY() {
        return y;
    }

    /**
     * @return the position.
     */
    public Point getPosition() {
        return new Point(x, y);
    }
}
