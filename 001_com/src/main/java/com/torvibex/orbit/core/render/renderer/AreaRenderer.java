package com.torvibex.orbit.core.render.renderer;

/**
 * Draws areas: their fill ("Fill."), outline ("Outline.") and a symbol ("Symbol.").
 */
public final class AreaRenderer extends PathRenderer {
}
