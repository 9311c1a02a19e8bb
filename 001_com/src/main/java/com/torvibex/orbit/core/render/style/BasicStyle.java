package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.render.ParameterContentType;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderExtent;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.Renderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;

/**
 * The style every renderer has: whether objects are drawn at all, and their overall transparency.
 */
public final class BasicStyle implements RenderStyle {

    /** The parameter name of the visibility. */
    public static final String VISIBILITY = "Visibility";
    /** The parameter name of the transparency. */
    public static final String TRANSPARENCY = "Transparency";

    /** Whether objects are drawn (0 = invisible, 1 = visible). */
    public static final ParameterDescription _VISIBILITY = ParameterDescription.createBoolean(VISIBILITY,
        "The visibility of the objects (0=invisible,1=visible)", ParameterContentType.VISIBILITY, true);
    /** The transparency of the objects. */
    public static final ParameterDescription _TRANSPARENCY = ParameterDescription.createTransparency(TRANSPARENCY,
        "The transparency of the objects (0.0=invisible,1.0=non-transparent)", 1.0);

    @Override
    public String getStyleName() {
        return "BasicStyle";
    }

    @Override
    public void addParameterDescriptions(ParameterManager parameterManager, String prefix) {
        addParameterDescriptions2(parameterManager, prefix, true, true, true);
    }

    @Override
    public void addParameterDescriptions2(ParameterManager parameterManager, String prefix, boolean visibility, boolean style, boolean children) {
        if (visibility) {
            parameterManager.add(_VISIBILITY.addPrefix(prefix));
        }
        if (style) {
            parameterManager.add(_TRANSPARENCY.addPrefix(prefix));
        }
    }

    @Override
    public void setHighlightModifiers(ParameterManager parameterManager, String prefix, ModifierSet modifierSet, Color color,
        double transparency, boolean visibility) {
        if (visibility) {
            modifierSet.add(Modifier.createIntModifier(parameterManager, prefix + VISIBILITY, 1));
        }
        modifierSet.add(Modifier.createDoubleModifier(parameterManager, prefix + TRANSPARENCY, "ABSOLUTE", null, transparency));
    }

    /**
     * @param renderManager The render manager.
     * @return The modifiers of the style in the rendering.
     */
    public BasicStyleState getState(RenderManager renderManager) {
        synchronized (renderManager) {
            BasicStyleState state = (BasicStyleState) renderManager.getRenderState(this);
            if (state == null) {
                state = new BasicStyleState();
                renderManager.setRenderState(this, state);
            }
            return state;
        }
    }

    @Override
    public void resetModifiers(RenderManager renderManager) {
        getState(renderManager).reset();
    }

    @Override
    public void prepareForModifierSet(RenderManager renderManager, Renderer renderer, String prefix, ModifierSet modifierSet) {
        getState(renderManager).prepare(prefix, modifierSet);
    }

    @Override
    public void addRenderExtent(RenderManager renderManager, Renderer renderer, RenderExtent extent) {
        // The basic style draws nothing itself
    }

    /**
     * @param ro The object.
     * @param r The renderer.
     * @return True if the object is drawn.
     * @throws Exception on error.
     */
    public boolean isVisible(RenderObject ro, Renderer r) throws Exception {
        BasicStyleState state = getState(ro.getRenderManager());
        int v = state.visibilityModifier == null ? _VISIBILITY.getDefaultInt() : state.visibilityModifier.getRenderIntValue(ro, r);
        return v != 0;
    }

    /**
     * @param ro The object.
     * @param r The renderer.
     * @return The overall transparency of the object, from 0.0 to 1.0.
     * @throws Exception on error.
     */
    public double getTransparency(RenderObject ro, Renderer r) throws Exception {
        BasicStyleState state = getState(ro.getRenderManager());
        double t = state.transparencyModifier == null ? _TRANSPARENCY.getDefaultDouble() : state.transparencyModifier.getRenderDoubleValue(ro, r);
        return Math.max(0.0, Math.min(1.0, t));
    }

    /**
     * Sets the composite of the graphics for drawing with a transparency, combined with the
     * overall transparency of the object.
     * @param ro The object.
     * @param r The renderer.
     * @param graphics The graphics.
     * @param transparency The transparency of the drawing, from 0.0 to 1.0.
     * @return The composite the graphics had before.
     * @throws Exception on error.
     */
    public Composite setComposite(RenderObject ro, Renderer r, ViewGraphics graphics, double transparency) throws Exception {
        Composite previous = graphics.getComposite();
        double t = Math.max(0.0, Math.min(1.0, transparency)) * getTransparency(ro, r);
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) t));
        return previous;
    }

    @Override
    public int getChildStyleCount() {
        return 0;
    }

    @Override
    public String getChildStyleParameterNamePrefix(int index) {
        throw new RuntimeException("BasicStyle : The basic style has no child styles");
    }

    @Override
    public RenderStyle getChildStyle(int index) {
        throw new RuntimeException("BasicStyle : The basic style has no child styles");
    }

    @Override
    public RenderStyleProperties getProperties() {
        return null;
    }

    @Override
    public void setProperties(RenderStyleProperties properties) {
        if (properties != null) {
            throw new RuntimeException("BasicStyle : This style has no properties");
        }
    }
}
