package com.torvibex.orbit.core.render;

/**
 * The kind of content a render parameter holds. Editors use it to choose how a parameter is
 * shown; the value type itself (integer, double, string or color) is given separately.
 */
public enum ParameterContentType {
    /** An on/off visibility flag. */
    VISIBILITY,
    /** A transparency between 0.0 (invisible) and 1.0 (opaque). */
    TRANSPARENCY,
    /** A boolean flag (0 or 1). */
    BOOLEAN,
    /** A plain integer. */
    INTEGER,
    /** An integer chosen from a list. */
    INTEGER_CHOICE,
    /** A plain double. */
    DOUBLE,
    /** A multiplication factor. */
    FACTOR,
    /** A size (width, font size, ...). */
    SIZE,
    /** An offset along an axis. */
    OFFSET,
    /** An orientation angle. */
    ORIENTATION,
    /** A coordinate value. */
    COORDINATE,
    /** A color. */
    COLOR,
    /** A plain string. */
    STRING,
    /** A string chosen from a list. */
    STRING_CHOICE,
    /** A text to render. */
    TEXT,
    /** The name of a font. */
    FONT_NAME,
    /** The style of a font. */
    FONT_STYLE,
    /** The plain/box/callout style of a text. */
    TEXT_STYLE,
    /** A direction (hotspot) such as Top-Left. */
    DIRECTION,
    /** Absolute or relative orientation. */
    ABSOLUTE_OR_RELATIVE,
    /** A horizontal alignment. */
    HOR_ALIGNMENT,
    /** The name of a color gradient. */
    GRADIENT_NAME
}
