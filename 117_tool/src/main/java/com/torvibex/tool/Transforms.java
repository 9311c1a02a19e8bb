package com.torvibex.tool;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

/**
 * Affine transform utilities.
 */
public final class Transforms {

    /**
     * Constructor.
     */
    private Transforms() {
    }

    /**
     * Creates an identity transform.
     * @return A new identity transform.
     */
    public static AffineTransform create() {
        return new AffineTransform();
    }

    /**
     * Copies a transform.
     * @param transform Transform to copy.
     * @return A new transform with the same matrix.
     */
    public static AffineTransform copy(AffineTransform transform) {
        return new AffineTransform(transform);
    }

    /**
     * Creates the inverse of a transform.
     * @param transform Transform to invert.
     * @return A new inverse transform.
     * @throws IllegalArgumentException When the transform cannot be inverted.
     */
    public static AffineTransform createInverse(AffineTransform transform) {
        try {
            return transform.createInverse();
        } catch (NoninvertibleTransformException e) {
            throw new IllegalArgumentException("Transforms : Transform can not be inverted: " + transform, e);
        }
    }

    /**
     * Transforms a point and returns its X coordinate.
     * @param transform The transform.
     * @param x Source X.
     * @param y Source Y.
     * @return Transformed X.
     */
    public static double transformX(AffineTransform transform, double x, double y) {
        return transform.getScaleX() * x + transform.getShearX() * y + transform.getTranslateX();
    }

    /**
     * Transforms a point and returns its Y coordinate.
     * @param transform The transform.
     * @param x Source X.
     * @param y Source Y.
     * @return Transformed Y.
     */
    public static double transformY(AffineTransform transform, double x, double y) {
        return transform.getShearY() * x + transform.getScaleY() * y + transform.getTranslateY();
    }
}
