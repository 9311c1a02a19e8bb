package com.torvibex.orbit.core.render.style;

/**
 * Base of the settings of a style that are not render parameters (such as the slices of a pie
 * chart).
 */
public abstract class RenderStyleProperties {
}
