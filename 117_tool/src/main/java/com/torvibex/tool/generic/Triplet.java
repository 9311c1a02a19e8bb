package com.torvibex.tool.generic;

/**
 * Three values held together.
 * @param <A> Type of the first element.
 * @param <B> Type of the second element.
 * @param <C> Type of the third element.
 */
public class Triplet<A, B, C> {

    /** First element. */
    private final A element0;

    /** Second element. */
    private final B element1;

    /** Third element. */
    private final C element2;

    /**
     * Constructor.
     * @param element0 First element.
     * @param element1 Second element.
     * @param element2 Third element.
     */
    public Triplet(A element0, B element1, C element2) {
        this.element0 = element0;
        this.element1 = element1;
        this.element2 = element2;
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

    /**
     * @return The third element.
     */
    public C getElement2() {
        return element2;
    }
}
