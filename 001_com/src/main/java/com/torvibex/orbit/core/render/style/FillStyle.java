/*
 * Fills the area of an object's path with a color, or with a top-to-bottom gradient to a second
 * color when one is set. It registers its prefixed parameters, takes modifiers per rendering
 * through StyleSupport, and reads their values per object in render, which fills the device shape
 * under the combined transparency of this style and the renderer's basic style.
 */
package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.object.spatial.SpatialObject;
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
import com.torvibex.orbit.core.spath.SPath;

import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Fills areas with a color, optionally a vertical gradient to a second color.
 */
public final class FillStyle implements RenderStyle {
    /** Whether the fill is drawn. */
    public static final ParameterDescription _VISIBILITY = ParameterDescription.createBoolean("Visibility",
        "The visibility of the fill (0=invisible,1=visible)", ParameterContentType.VISIBILITY, true);
    /** The transparency of the fill. */
    public static final ParameterDescription _TRANSPARENCY = ParameterDescription.createTransparency("Transparency",
        "The transparency of the fill (0.0=invisible,1.0=non-transparent)", 1.0);
    /** The color of the fill. */
    public static final ParameterDescription _COLOR = ParameterDescription.create("Color", "The color of the fill", 4,
        ParameterContentType.COLOR, Color.LIGHT_GRAY);
    /** The transparency of the fill color itself. */
    public static final ParameterDescription _COLOR_TRANSPARENCY = ParameterDescription.createTransparency("ColorTransparency",
        "The transparency of the fill color (0.0=invisible,1.0=non-transparent)", 1.0);
    /** The second color of a gradient fill, from top to bottom; none for a plain fill. */
    public static final ParameterDescription _GRADIENT_COLOR = ParameterDescription.create("GradientColor",
        "The second color of a gradient fill", 4, ParameterContentType.COLOR, null);

    /**
     * _VISIBILITY must stay first: addParameterDescriptions2 registers index 0 only as the
     * visibility and the rest as style parameters.
     */
    private static final ParameterDescription[] PARAMETERS = { _VISIBILITY, _TRANSPARENCY, _COLOR, _COLOR_TRANSPARENCY, _GRADIENT_COLOR };

    @Override
    public String getStyleName() {
        return "FillStyle";
    }

    @Override
    public void addParameterDescriptions(ParameterManager parameterManager, String prefix) {
        StyleSupport.addParameterDescriptions(parameterManager, prefix, PARAMETERS);
    }

    @Override
    public void addParameterDescriptions2(ParameterManager parameterManager, String prefix, boolean visibility, boolean style, boolean children) {
        // The children flag is ignored, as this style has no child styles.
        if (visibility) {
            parameterManager.add(_VISIBILITY.addPrefix(prefix));
        }
        if (style) {
            for (int i = 1; i < PARAMETERS.length; i++) {
                parameterManager.add(PARAMETERS[i].addPrefix(prefix));
            }
        }
    }

    /**
     * A highlight sets the fill color and transparency but no gradient color; visibility is forced
     * to 1 only when asked.
     */
    @Override
    public void setHighlightModifiers(ParameterManager parameterManager, String prefix, ModifierSet modifierSet, Color color,
        double transparency, boolean visibility) {
        if (visibility) {
            modifierSet.add(Modifier.createIntModifier(parameterManager, prefix + _VISIBILITY.getName(), 1));
        }
        modifierSet.add(Modifier.createDoubleModifier(parameterManager, prefix + _TRANSPARENCY.getName(), "ABSOLUTE", null, transparency));
        modifierSet.add(Modifier.createColorModifier(parameterManager, prefix + _COLOR.getName(), color));
    }

    /**
     * Forgets earlier modifiers; call it before prepareForModifierSet in each rendering.
     */
    @Override
    public void resetModifiers(RenderManager renderManager) {
        StyleSupport.reset(renderManager, this);
    }

    @Override
    public void prepareForModifierSet(RenderManager renderManager, Renderer renderer, String prefix, ModifierSet modifierSet) {
        StyleSupport.prepare(renderManager, this, prefix, modifierSet, PARAMETERS);
    }

    /**
     * Adds nothing, so a fill never widens the render bounds.
     */
    @Override
    public void addRenderExtent(RenderManager renderManager, Renderer renderer, RenderExtent extent) {
        // A fill stays inside the geometry
    }

    /**
     * Fills an area object.
     * @param ro The object.
     * @param r The renderer.
     * @param graphics The graphics.
     * @throws Exception on error.
     */
    public void render(RenderObject ro, Renderer r, ViewGraphics graphics) throws Exception {
        // Returns early when this style's visibility is off, before any geometry is fetched.
        if (!StyleSupport.isVisible(ro, r, this, _VISIBILITY)) {
            return;
        }
        // Objects without a spatial object or a path draw nothing.
        SpatialObject so = ro.getSpatialObject(r, null, null);
        SPath path = so == null ? null : so.getPath();
        if (path == null) {
            return;
        }
        RenderManager rm = ro.getRenderManager();
        // Two transparencies apply: ColorTransparency goes into the colors through
        // StyleSupport.withTransparency after filterColor, while Transparency goes into the
        // composite.
        double colorTransparency = StyleSupport.getDouble(ro, r, this, _COLOR_TRANSPARENCY);
        Color color = StyleSupport.withTransparency(rm.filterColor(StyleSupport.getColor(ro, r, this, _COLOR)), colorTransparency);
        // The gradient color defaults to none, which keeps a plain fill.
        Color gradient = StyleSupport.getColor(ro, r, this, _GRADIENT_COLOR);
        Shape shape = StyleSupport.toDeviceShape(ro, path, true);
        Paint paint = color;
        if (gradient != null) {
            // The gradient runs vertically through the middle of the shape's device bounds, from
            // the fill color at the top edge to the gradient color at the bottom: bounds from y =
            // 10 to y = 90 put the pure colors at 10 and 90, and both ends get the same color
            // transparency.
            Rectangle2D b = shape.getBounds2D();
            paint = new GradientPaint((float) b.getCenterX(), (float) b.getMinY(), color, (float) b.getCenterX(), (float) b.getMaxY(),
                StyleSupport.withTransparency(rm.filterColor(gradient), colorTransparency));
        }
        // Multiplies the clamped fill transparency by the basic style's transparency of the
        // object; the returned previous composite is restored in finally.
        Composite composite = r.getBasicStyle().setComposite(ro, r, graphics, StyleSupport.getDouble(ro, r, this, _TRANSPARENCY));
        AffineTransform transform = graphics.getTransform();
        try {
            // The shape is filled under an identity transform, as toDeviceShape returns it, and
            // transform and composite are restored even if filling throws.
            graphics.setTransform(new AffineTransform());
            graphics.setPaint(paint);
            graphics.fillShape(shape);
        } finally {
            graphics.setTransform(transform);
            graphics.setComposite(composite);
        }
    }

    @Override
    public int getChildStyleCount() {
        return 0;
    }

    @Override
    public String getChildStyleParameterNamePrefix(int index) {
        // No index is valid, as the child style count is 0.
        throw new RuntimeException("FillStyle : This style has no child styles");
    }

    @Override
    public RenderStyle getChildStyle(int index) {
        throw new RuntimeException("FillStyle : This style has no child styles");
    }

    @Override
    public RenderStyleProperties getProperties() {
        return null;
    }

    @Override
    public void setProperties(RenderStyleProperties properties) {
        // Only null is accepted, matching getProperties.
        if (properties != null) {
            throw new RuntimeException("FillStyle : This style has no properties");
        }
    }
}
