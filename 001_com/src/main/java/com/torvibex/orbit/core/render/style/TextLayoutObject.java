package com.torvibex.orbit.core.render.style;

/**
 * Where and how a label is laid out: its anchor and callout point in view coordinates, its
 * orientation (radians), stretch and text.
 */
public final class TextLayoutObject {

    /** The x of the anchor. */
    public double x;
    /** The y of the anchor. */
    public double y;
    /** The x of the callout point. */
    public double calloutX;
    /** The y of the callout point. */
    public double calloutY;
    /** The orientation in radians. */
    public double orientation;
    /** True to draw the text along the line of the object. */
    public boolean curved;
    /** The horizontal stretch of the text. */
    public double stretchX = 1.0;
    /** The vertical stretch of the text. */
    public double stretchY = 1.0;
    /** The text (may be null). */
    public String text;
    /** The text with its attachments (may be null). */
    public TextValue textValue;
}
