package com.torvibex.tool.generic;

/**
 * Two values held together.
 * @param <A> Type of the first element.
 * @param <B> Type of the second element.
 */
public class Pair<A, B> {

    /** First element. */
    private final A element0;

    /** Second element. */
    private final B element1;

    /**
     * Constructor.
     * @param element0 First element.
     * @param element1 Second element.
     */
    public Pair(A element0, B element1) {
        this.element0 = element0;
        this.element1 = element1;
    }

    /**
     * @return The first element.
     */
    public A getElement0() {
        return element0;
    }

    /**
     * @return The second element.
     */
    public B getElement1() {
        return element1;
    }
}
