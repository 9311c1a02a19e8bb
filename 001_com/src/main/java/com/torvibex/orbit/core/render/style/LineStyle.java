/*
 * Draws the outline of an object's path with a stroke made from its width, dash pattern and
 * pattern length, each converted to device units. The color goes through the render manager's
 * color filter. render reads its parameters through StyleSupport and draws in device space. It
 * saves the stroke, transform and composite of the graphics and restores them afterward.
 * addRenderExtent widens the render extent by the line width only when the outline may be visible.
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

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * Draws the outline of lines and areas: color, width and dash pattern.
 */
public final class LineStyle implements RenderStyle {

    /** Whether the outline is drawn. */
    public static final ParameterDescription _VISIBILITY = ParameterDescription.createBoolean("Visibility",
        "The visibility of the outline (0=invisible,1=visible)", ParameterContentType.VISIBILITY, true);
    /** The transparency of the outline. */
    public static final ParameterDescription _TRANSPARENCY = ParameterDescription.createTransparency("Transparency",
        "The transparency of the outline (0.0=invisible,1.0=non-transparent)", 1.0);
    /** The color of the outline. */
    public static final ParameterDescription _COLOR = ParameterDescription.create("Color", "The color of the outline", 4,
        ParameterContentType.COLOR, Color.RED);
    /** The width of the outline. */
    public static final ParameterDescription _WIDTH = ParameterDescription.createTyped("Width", "The width of the outline", 2,
        ParameterContentType.SIZE, 0.25, "UNSCALED", "MM");
    /** The dash pattern: solid, dashed, dotted or dashdot. */
    public static final ParameterDescription _PATTERN_NAME = ParameterDescription.createValueList("PatternName",
        "The dash pattern of the outline", 3, ParameterContentType.STRING_CHOICE, "solid",
        new String[] { "solid", "dashed", "dotted", "dashdot" });
    /** The length of one repetition of the dash pattern. */
    public static final ParameterDescription _PATTERN_LENGTH = ParameterDescription.createTyped("PatternLength",
        "The length of one repetition of the dash pattern", 2, ParameterContentType.SIZE, 5.0, "UNSCALED", "MM");

    /**
     * Visibility must stay first, because addParameterDescriptions2 skips index 0 when adding the
     * style parameters.
     */
    private static final ParameterDescription[] PARAMETERS = { _VISIBILITY, _TRANSPARENCY, _COLOR, _WIDTH, _PATTERN_NAME, _PATTERN_LENGTH };

    @Override
    public String getStyleName() {
        return "LineStyle";
    }

    @Override
    public void addParameterDescriptions(ParameterManager parameterManager, String prefix) {
        StyleSupport.addParameterDescriptions(parameterManager, prefix, PARAMETERS);
    }

    @Override
    public void addParameterDescriptions2(ParameterManager parameterManager, String prefix, boolean visibility, boolean style, boolean children) {
        if (visibility) {
            parameterManager.add(_VISIBILITY.addPrefix(prefix));
        }
        if (style) {
            // The loop starts at 1 so that _VISIBILITY is added only when visibility is requested;
            // children are ignored because there are none.
            for (int i = 1; i < PARAMETERS.length; i++) {
                parameterManager.add(PARAMETERS[i].addPrefix(prefix));
            }
        }
    }

    @Override
    public void setHighlightModifiers(ParameterManager parameterManager, String prefix, ModifierSet modifierSet, Color color,
        double transparency, boolean visibility) {
        if (visibility) {
            modifierSet.add(Modifier.createIntModifier(parameterManager, prefix + _VISIBILITY.getName(), 1));
        }
        modifierSet.add(Modifier.createDoubleModifier(parameterManager, prefix + _TRANSPARENCY.getName(), "ABSOLUTE", null, transparency));
        // Unlike transparency and visibility, the highlight color is applied here directly as the
        // outline color.
        modifierSet.add(Modifier.createColorModifier(parameterManager, prefix + _COLOR.getName(), color));
    }

    @Override
    public void resetModifiers(RenderManager renderManager) {
        StyleSupport.reset(renderManager, this);
    }

    @Override
    public void prepareForModifierSet(RenderManager renderManager, Renderer renderer, String prefix, ModifierSet modifierSet) {
        StyleSupport.prepare(renderManager, this, prefix, modifierSet, PARAMETERS);
    }

    @Override
    public void addRenderExtent(RenderManager renderManager, Renderer renderer, RenderExtent extent) {
        if (StyleSupport.mayBeVisible(renderManager, this, _VISIBILITY)) {
            // A factor of 0.5 is used because a stroke reaches half its width on each side of the
            // path.
            StyleSupport.addExtent(renderManager, this, _WIDTH, extent, 0.5);
        }
    }

    /**
     * Draws the outline of an object.
     * @param ro The object.
     * @param r The renderer.
     * @param graphics The graphics.
     * @param closed True to close the parts (areas).
     * @throws Exception on error.
     */
    public void render(RenderObject ro, Renderer r, ViewGraphics graphics, boolean closed) throws Exception {
        if (!StyleSupport.isVisible(ro, r, this, _VISIBILITY)) {
            return;
        }
        // Objects without a spatial object or path draw nothing.
        SpatialObject so = ro.getSpatialObject(r, null, null);
        SPath path = so == null ? null : so.getPath();
        if (path == null) {
            return;
        }
        RenderManager rm = ro.getRenderManager();
        // The mean Z of the path is the depth used when sizes are converted to device units.
        double depth = StyleSupport.getMeanZ(path);
        float width = (float) StyleSupport.toDevice(ro, StyleSupport.getDouble(ro, r, this, _WIDTH), StyleSupport.isUnscaled(rm, this, _WIDTH), depth);
        float length = (float) StyleSupport.toDevice(ro, StyleSupport.getDouble(ro, r, this, _PATTERN_LENGTH),
            StyleSupport.isUnscaled(rm, this, _PATTERN_LENGTH), depth);
        // The width is raised to at least 0.5 device units, so a converted width of 0.1 still
        // draws as 0.5 and stays visible.
        Stroke stroke = createStroke(Math.max(width, 0.5f), StyleSupport.getString(ro, r, this, _PATTERN_NAME), length);
        Color color = rm.filterColor(StyleSupport.getColor(ro, r, this, _COLOR));
        Composite composite = r.getBasicStyle().setComposite(ro, r, graphics, StyleSupport.getDouble(ro, r, this, _TRANSPARENCY));
        AffineTransform transform = graphics.getTransform();
        Stroke previous = graphics.getStroke();
        try {
            // An identity transform is set because toDeviceShape already returns device
            // coordinates.
            graphics.setTransform(new AffineTransform());
            graphics.setColor(color);
            graphics.setStroke(stroke);
            graphics.drawShape(StyleSupport.toDeviceShape(ro, path, closed));
        } finally {
            // All three saved graphics settings are restored even if drawing throws.
            graphics.setStroke(previous);
            graphics.setTransform(transform);
            graphics.setComposite(composite);
        }
    }

    /** Creates a stroke with a dash pattern scaled to a pattern length. */
    private static Stroke createStroke(float width, String pattern, float length) {
        // Dashes are fractions of the pattern length. With length 10 and width 1, "dashed" gives
        // {7,3}, "dotted" gives {1,1} and "dashdot" gives {5,2,1,2}. Dots are never shorter than
        // the width.
        float[] dashes = null;
        if (pattern != null && length > 0.0f) {
            if (pattern.equalsIgnoreCase("dashed")) {
                dashes = new float[] { 0.7f * length, 0.3f * length };
            } else if (pattern.equalsIgnoreCase("dotted")) {
                dashes = new float[] { Math.max(width, 0.1f * length), Math.max(width, 0.1f * length) };
            } else if (pattern.equalsIgnoreCase("dashdot")) {
                dashes = new float[] { 0.5f * length, 0.2f * length, Math.max(width, 0.1f * length), 0.2f * length };
            }
        }
        // "solid", any unknown name, a null pattern or a length of 0 or less gives an unbroken
        // stroke with round caps.
        if (dashes == null) {
            return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        }
        // Butt caps keep each dash at its computed length; round caps would lengthen every dash by
        // the line width. The miter limit is 10 and the dash phase is 0.
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10.0f, dashes, 0.0f);
    }

    @Override
    public int getChildStyleCount() {
        return 0;
    }

    @Override
    public String getChildStyleParameterNamePrefix(int index) {
        // There are no child styles, so both child accessors throw for any index.
        throw new RuntimeException("LineStyle : The line style has no child styles");
    }

    @Override
    public RenderStyle getChildStyle(int index) {
        throw new RuntimeException("LineStyle : The line style has no child styles");
    }

    @Override
    public RenderStyleProperties getProperties() {
        return null;
    }

    @Override
    public void setProperties(RenderStyleProperties properties) {
        // Only null is accepted, because this style has no properties.
        if (properties != null) {
            throw new RuntimeException("LineStyle : This style has no properties");
        }
    }
}
