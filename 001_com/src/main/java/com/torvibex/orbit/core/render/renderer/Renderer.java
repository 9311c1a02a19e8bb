package com.torvibex.orbit.core.render.renderer;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderBounds;
import com.torvibex.orbit.core.render.RenderExtent;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.style.BasicStyle;
import com.torvibex.orbit.core.render.style.RenderStyle;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Draws objects with a set of styles. The parameters of the styles are known by name in the
 * parameter manager: those of the basic style without prefix, the others under the prefix of
 * their style (such as "Outline." or "Fill.").
 * <br>A rendering takes the modifiers of a legend setup with resetModifiers and
 * prepareForModifierSet, then draws each object with render.
 */
public abstract class Renderer {

    private final ParameterManager parameterManager = new ParameterManager();
    private final BasicStyle basicStyle = new BasicStyle();
    private final ArrayList<RenderStyle> styles = new ArrayList<RenderStyle>();
    private final ArrayList<String> prefixes = new ArrayList<String>();

    /** Creates a renderer with the basic style. */
    protected Renderer() {
        basicStyle.addParameterDescriptions(parameterManager, "");
    }

    /**
     * Adds a style and its parameters.
     * @param prefix The prefix of the parameter names of the style.
     * @param style The style.
     */
    protected final void addStyle(String prefix, RenderStyle style) {
        styles.add(style);
        prefixes.add(prefix);
        style.addParameterDescriptions(parameterManager, prefix);
    }

    /** @return The parameters of the renderer. */
    public final ParameterManager getParameterManager() {
        return parameterManager;
    }

    /** @return The basic style (visibility and transparency of the objects). */
    public final BasicStyle getBasicStyle() {
        return basicStyle;
    }

    /**
     * Forgets the modifiers of an earlier legend setup in a rendering.
     * @param renderManager The render manager.
     */
    public void resetModifiers(RenderManager renderManager) {
        basicStyle.resetModifiers(renderManager);
        for (RenderStyle style : styles) {
            style.resetModifiers(renderManager);
        }
    }

    /**
     * Takes modifiers for the rendering, on top of those taken before.
     * @param renderManager The render manager.
     * @param modifierSet The modifiers.
     */
    public void prepareForModifierSet(RenderManager renderManager, ModifierSet modifierSet) {
        basicStyle.prepareForModifierSet(renderManager, this, "", modifierSet);
        for (int i = 0; i < styles.size(); i++) {
            styles.get(i).prepareForModifierSet(renderManager, this, prefixes.get(i), modifierSet);
        }
    }

    /**
     * Widens an extent with how far the styles draw beyond the geometry of the objects.
     * @param renderManager The render manager (with the modifiers of the rendering).
     * @param extent The extent.
     */
    public void addRenderExtent(RenderManager renderManager, RenderExtent extent) {
        for (RenderStyle style : styles) {
            style.addRenderExtent(renderManager, this, extent);
        }
    }

    /**
     * Creates the modifiers that highlight objects.
     * @param color The highlight color.
     * @param transparency The highlight transparency.
     * @return The modifiers.
     */
    public ModifierSet createHighlightModifierSet(Color color, double transparency) {
        ModifierSet set = new ModifierSet();
        basicStyle.setHighlightModifiers(parameterManager, "", set, color, transparency, true);
        for (int i = 0; i < styles.size(); i++) {
            styles.get(i).setHighlightModifiers(parameterManager, prefixes.get(i), set, color, transparency, false);
        }
        return set;
    }

    /**
     * Adds the bounds of the rendering of an object: its geometry in the view, widened by the
     * extent of the styles (scaled extents to the inner bounds, unscaled ones to the outer margins).
     * @param ro The object.
     * @param bounds The bounds to add to.
     * @throws Exception on error.
     */
    public void addRenderBounds(RenderObject ro, RenderBounds bounds) throws Exception {
        SpatialObject so = ro.getSpatialObject(this, null, null);
        if (so == null) {
            return;
        }
        SpatialBounds b = so.getBounds();
        if (b == null || !b.isValid()) {
            return;
        }
        RenderExtent extent = new RenderExtent();
        addRenderExtent(ro.getRenderManager(), extent);
        ViewDefinition vd = ro.getRenderManager().getViewDefinition();
        double scaled = extent.getScaledExtent();
        RenderBounds rb = RenderBounds.fromXY(b.getMinX() - scaled, b.getMinY() - scaled, b.getMaxX() + scaled, b.getMaxY() + scaled);
        // Unscaled extents (paper meters) become outer margins in view units
        double outer = extent.getUnscaledExtent() * vd.getRenderResolutionDPM() / vd.getRenderResolution();
        rb.addOuter(outer, outer, outer, outer);
        bounds.add(rb);
    }

    /**
     * Draws an object, unless the basic style hides it.
     * @param ro The object.
     * @param graphics The graphics.
     * @throws Exception on error.
     */
    public final void render(RenderObject ro, ViewGraphics graphics) throws Exception {
        if (basicStyle.isVisible(ro, this)) {
            renderObject(ro, graphics);
        }
    }

    /**
     * Draws a visible object with the styles.
     * @param ro The object.
     * @param graphics The graphics.
     * @throws Exception on error.
     */
    protected abstract void renderObject(RenderObject ro, ViewGraphics graphics) throws Exception;
}
