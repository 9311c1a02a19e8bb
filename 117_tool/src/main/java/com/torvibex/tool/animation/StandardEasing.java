package com.torvibex.tool.animation;

/**
 * An easing: how the progress of a tween goes from 0 to 1 as its time goes from 0 to 1.
 */
public abstract class StandardEasing {

    /** Fast at first, slowing down exponentially towards the end. */
    public static final StandardEasing exponentialOut = new StandardEasing() {
        @Override
        public double ease(double t) {
            return (t >= 1) ? 1 : 1 - Math.pow(2, -10 * t);
        }
    };

    /**
     * @param t the time, 0 to 1.
     * @return the progress, 0 to 1.
     */
    public abstract double ease(double t);
}
