package com.torvibex.tool.gamepad;

/**
 * A game controller: its buttons and axes as last polled. The JDK has no game controller
 * interface, so on the JDK no gamepad is found ({@link #listGamepads()} answers none); a
 * platform that has one provides subclasses.
 */
public abstract class AGamepad {

    private static final AGamepad[] NONE = new AGamepad[0];

    /**
     * @return the gamepads connected; none on the JDK.
     */
    public static AGamepad[] listGamepads() {
        return NONE;
    }

    /**
     * @return the gamepad name.
     */
    public abstract String getName();

    /**
     * @return the identifier of the button mapping of the gamepad (see {@link ButtonMapping}).
     */
    public abstract int getMappingId();

    /**
     * @return the pressed state of each button, as last polled.
     */
    public abstract boolean[] getButtons();

    /**
     * @return the position of each axis, -1 to 1, as last polled.
     */
    public abstract double[] getAxes();
}
