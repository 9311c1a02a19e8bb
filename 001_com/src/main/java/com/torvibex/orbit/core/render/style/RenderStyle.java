package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderExtent;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.Renderer;

import java.awt.Color;

/**
 * A part of a renderer that draws one aspect of objects (outline, fill, symbol, text, ...) from
 * its parameters. A renderer adds the parameters of its styles under a prefix (such as "Fill.")
 * and keeps the modifiers of a rendering in the render manager.
 */
public interface RenderStyle {

    /** @return The name of the style. */
    String getStyleName();

    /**
     * Adds the parameter descriptions of the style.
     * @param parameterManager The parameter manager of the renderer.
     * @param prefix The prefix of the parameter names.
     */
    void addParameterDescriptions(ParameterManager parameterManager, String prefix);

    /**
     * Adds a part of the parameter descriptions of the style.
     * @param parameterManager The parameter manager of the renderer.
     * @param prefix The prefix of the parameter names.
     * @param visibility Add the visibility parameters (for styles that separate them).
     * @param style Add the parameters of the style.
     * @param children Add the parameters of child styles (for styles that have them).
     */
    void addParameterDescriptions2(ParameterManager parameterManager, String prefix, boolean visibility, boolean style, boolean children);

    /**
     * Adds the modifiers that highlight objects drawn by the style.
     * @param parameterManager The parameter manager of the renderer.
     * @param prefix The prefix of the parameter names.
     * @param modifierSet The set to add to.
     * @param color The highlight color.
     * @param transparency The highlight transparency.
     * @param visibility True to force the style visible.
     */
    void setHighlightModifiers(ParameterManager parameterManager, String prefix, ModifierSet modifierSet, Color color,
        double transparency, boolean visibility);

    /**
     * Forgets the modifiers of the style in a rendering.
     * @param renderManager The render manager.
     */
    void resetModifiers(RenderManager renderManager);

    /**
     * Takes the modifiers of the style from a set (on top of those taken before).
     * @param renderManager The render manager.
     * @param renderer The renderer.
     * @param prefix The prefix of the parameter names.
     * @param modifierSet The modifiers.
     */
    void prepareForModifierSet(RenderManager renderManager, Renderer renderer, String prefix, ModifierSet modifierSet);

    /**
     * Widens an extent with how far the style draws beyond the geometry.
     * @param renderManager The render manager.
     * @param renderer The renderer.
     * @param extent The extent.
     */
    void addRenderExtent(RenderManager renderManager, Renderer renderer, RenderExtent extent);

    /** @return The number of child styles. */
    int getChildStyleCount();

    /**
     * @param index The index of a child style.
     * @return The prefix of its parameter names.
     */
    String getChildStyleParameterNamePrefix(int index);

    /**
     * @param index The index of a child style.
     * @return The child style.
     */
    RenderStyle getChildStyle(int index);

    /** @return The properties of the style (null if it has none). */
    RenderStyleProperties getProperties();

    /** @param properties The properties of the style. */
    void setProperties(RenderStyleProperties properties);
}
