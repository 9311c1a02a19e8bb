/*
 * Colors each object by the midpoint of its elevation, taken as a fraction of an elevation range
 * and turned into one fixed color, a blend of two colors, or a point on a named palette. The
 * parameters are registered and prepared through StyleSupport under a caller-given prefix, and
 * each rendering resets and prepares the modifiers before render reads their values per object.
 * render computes the fraction, getColor turns it into a color, and the device shape is filled
 * under the combined transparency of this style and the renderer's basic style.
 */
package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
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
import com.torvibex.tool.Colors;
import com.torvibex.tool.gradient.ColorPosition;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Colors objects by their elevation: one color, two colors or a palette over the elevation
 * range of the data or a fixed range.
 */
public final class ElevationStyle implements RenderStyle {
    /** A rainbow palette. */
    public static final ColorPosition[] PALETTE_BASIC = {
        new ColorPosition(Color.BLUE, 0.0), new ColorPosition(Color.CYAN, 0.25), new ColorPosition(Color.GREEN, 0.5),
        new ColorPosition(Color.YELLOW, 0.75), new ColorPosition(Color.RED, 1.0) };
    /** A palette of terrain colors from lowland to snow. */
    public static final ColorPosition[] PALETTE_ALTITUDE = {
        new ColorPosition(new Color(0, 97, 71), 0.0), new ColorPosition(new Color(16, 122, 47), 0.2),
        new ColorPosition(new Color(232, 215, 125), 0.4), new ColorPosition(new Color(161, 67, 0), 0.6),
        new ColorPosition(new Color(130, 30, 30), 0.8), new ColorPosition(new Color(245, 245, 245), 1.0) };
    /** A blue to orange palette. */
    public static final ColorPosition[] PALETTE_ORBIT = {
        new ColorPosition(new Color(0, 32, 96), 0.0), new ColorPosition(new Color(0, 128, 192), 0.35),
        new ColorPosition(new Color(240, 240, 240), 0.5), new ColorPosition(new Color(255, 160, 0), 0.75),
        new ColorPosition(new Color(192, 48, 0), 1.0) };
    /** A palette of soft colors. */
    public static final ColorPosition[] PALETTE_SOFT = {
        new ColorPosition(new Color(158, 202, 225), 0.0), new ColorPosition(new Color(199, 233, 192), 0.33),
        new ColorPosition(new Color(255, 237, 160), 0.66), new ColorPosition(new Color(252, 187, 161), 1.0) };
    /** A black to white palette. */
    public static final ColorPosition[] PALETTE_GREY = { new ColorPosition(Color.BLACK, 0.0), new ColorPosition(Color.WHITE, 1.0) };

    /**
     * Names and palettes are parallel arrays: the name at index i belongs to the palette at index
     * i, which getPalette and getPaletteName rely on, so change both together.
     */
    private static final String[] PALETTE_NAMES = { "BASIC", "ALTITUDE", "ORBIT", "SOFT", "GREY" };
    private static final ColorPosition[][] PALETTES = { PALETTE_BASIC, PALETTE_ALTITUDE, PALETTE_ORBIT, PALETTE_SOFT, PALETTE_GREY };

    /** Whether the elevation is drawn. */
    public static final ParameterDescription _VISIBILITY = ParameterDescription.createBoolean("Visibility",
        "The visibility of the elevation (0=invisible,1=visible)", ParameterContentType.VISIBILITY, true);
    /** The transparency of the elevation. */
    public static final ParameterDescription _TRANSPARENCY = ParameterDescription.createTransparency("Transparency",
        "The transparency of the elevation (0.0=invisible,1.0=non-transparent)", 1.0);
    /** The coloring: OneColor, TwoColors or Palette. */
    public static final ParameterDescription _COLOR_TYPE = ParameterDescription.createValueList("ColorType",
        "The type of coloring", 3, ParameterContentType.STRING_CHOICE, "TwoColors", new String[] { "OneColor", "TwoColors", "Palette" });
    /** The palette: BASIC, ALTITUDE, ORBIT, SOFT or GREY. */
    public static final ParameterDescription _COLOR_PALETTE = ParameterDescription.createValueList("ColorPalette",
        "The palette of the coloring", 3, ParameterContentType.STRING_CHOICE, "BASIC", PALETTE_NAMES);
    /** The color of the lowest elevation (and of a fixed coloring). */
    public static final ParameterDescription _COLOR1 = ParameterDescription.create("Color1", "The first color", 4,
        ParameterContentType.COLOR, Color.YELLOW);
    /** The color of the highest elevation. */
    public static final ParameterDescription _COLOR2 = ParameterDescription.create("Color2", "The second color", 4,
        ParameterContentType.COLOR, Color.RED);
    /** The shift of the colors along the elevation range, as a fraction of it. */
    public static final ParameterDescription _COLOR_FIXED_OFFSET = ParameterDescription.createTypedMinMax("ColorFixedOffset",
        "The shift of the colors along the elevation range", 2, ParameterContentType.OFFSET, 0.0, "ABSOLUTE", null, -1.0, 1.0);
    /** The elevation range of the colors from the lowest elevation (0 for the range of the data). */
    public static final ParameterDescription _COLOR_FIXED_RANGE = ParameterDescription.createTyped("ColorFixedRange",
        "The elevation range of the colors (0=range of the data)", 2, ParameterContentType.SIZE, 0.0, "ABSOLUTE", "METER");
    /** Whether the outline of the elevation cells is drawn. */
    public static final ParameterDescription _WIREFRAME = ParameterDescription.createBoolean("Wireframe",
        "Is the outline of the elevation cells drawn (0=false,1=true)", ParameterContentType.BOOLEAN, false);

    /**
     * _VISIBILITY must stay first: addParameterDescriptions2 registers index 0 only as the
     * visibility and indices 1 onward as the style parameters.
     */
    private static final ParameterDescription[] PARAMETERS = { _VISIBILITY, _TRANSPARENCY, _COLOR_TYPE, _COLOR_PALETTE, _COLOR1, _COLOR2, _COLOR_FIXED_OFFSET, _COLOR_FIXED_RANGE, _WIREFRAME };

    @Override
    public String getStyleName() {
        return "ElevationStyle";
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

    @Override
    public void setHighlightModifiers(ParameterManager parameterManager, String prefix, ModifierSet modifierSet, Color color,
        double transparency, boolean visibility) {
        // A highlight forces a fixed color: the type becomes OneColor and Color1 the highlight
        // color, so getColor returns it whatever the elevation; visibility is forced to 1 only
        // when asked.
        if (visibility) {
            modifierSet.add(Modifier.createIntModifier(parameterManager, prefix + _VISIBILITY.getName(), 1));
        }
        modifierSet.add(Modifier.createDoubleModifier(parameterManager, prefix + _TRANSPARENCY.getName(), "ABSOLUTE", null, transparency));
        modifierSet.add(Modifier.createStringModifier(parameterManager, prefix + _COLOR_TYPE.getName(), "OneColor"));
        modifierSet.add(Modifier.createColorModifier(parameterManager, prefix + _COLOR1.getName(), color));
    }

    @Override
    public void resetModifiers(RenderManager renderManager) {
        // Forgets the modifiers of an earlier legend setup; call it before prepareForModifierSet
        // in each rendering.
        StyleSupport.reset(renderManager, this);
    }

    @Override
    public void prepareForModifierSet(RenderManager renderManager, Renderer renderer, String prefix, ModifierSet modifierSet) {
        // Hands the prefixed parameter list to StyleSupport, so the values read in render come
        // from this modifier set.
        StyleSupport.prepare(renderManager, this, prefix, modifierSet, PARAMETERS);
    }

    @Override
    public void addRenderExtent(RenderManager renderManager, Renderer renderer, RenderExtent extent) {
        // The coloring stays inside the geometry
    }

    /**
     * @param paletteName A palette name (BASIC, ALTITUDE, ORBIT, SOFT or GREY).
     * @param colorPositions Returned for an unknown name.
     * @return The palette.
     */
    public static ColorPosition[] getPalette(String paletteName, ColorPosition[] colorPositions) {
        // Names match case-insensitively, so "soft" finds PALETTE_SOFT; a null or unknown name
        // returns the fallback, which may itself be null.
        for (int i = 0; i < PALETTE_NAMES.length; i++) {
            if (PALETTE_NAMES[i].equalsIgnoreCase(paletteName)) {
                return PALETTES[i];
            }
        }
        return colorPositions;
    }

    /**
     * @param colorPositions One of the palettes of this style.
     * @return Its name, or null for another array.
     */
    public static String getPaletteName(ColorPosition[] colorPositions) {
        // Compares by reference: only the shared arrays of this class are found, and an equal copy
        // gives null.
        for (int i = 0; i < PALETTES.length; i++) {
            if (PALETTES[i] == colorPositions) {
                return PALETTE_NAMES[i];
            }
        }
        return null;
    }

    /**
     * Fills an area (or marks a point or line) with the color of its mean elevation.
     * @param ro The object.
     * @param r The renderer.
     * @param graphics The graphics.
     * @throws Exception on error.
     */
    public void render(RenderObject ro, Renderer r, ViewGraphics graphics) throws Exception {
        // Returns early when this style's visibility is off for the object, before any geometry is
        // fetched.
        if (!StyleSupport.isVisible(ro, r, this, _VISIBILITY)) {
            return;
        }
        // The elevation comes from the object's own spatial object and the drawn path from the
        // renderer's; both must exist and the latter must have a path.
        SpatialObject original = ro.getObject().getSpatialObject();
        SpatialObject so = ro.getSpatialObject(r, null, null);
        if (original == null || so == null || so.getPath() == null) {
            return;
        }
        RenderManager rm = ro.getRenderManager();
        SpatialBounds bounds = original.getBounds();
        // The object's elevation is the midpoint of its Z extent: bounds from 180 to 220 give z =
        // 200.
        double z = 0.5 * (bounds.getMinZ() + bounds.getMaxZ());
        // A positive fixed range keeps its length but starts at the data set's lowest elevation,
        // or the object's without valid data bounds: range 50 from 100 with z = 200 gives t = 2,
        // clamped to 1.
        double range = StyleSupport.getDouble(ro, r, this, _COLOR_FIXED_RANGE);
        double zmin;
        if (range > 0.0) {
            zmin = bounds.getMinZ();
            SpatialBounds data = ro.getDataSet().getBounds();
            if (data != null && data.isValid()) {
                zmin = data.getMinZ();
            }
        } else {
            // Otherwise start and length come from the data set bounds, falling back to the
            // object's: data from 100 to 300 give zmin = 100 and range = 200, so z = 200 gives t =
            // 0.5.
            SpatialBounds data = ro.getDataSet().getBounds();
            zmin = data == null || !data.isValid() ? bounds.getMinZ() : data.getMinZ();
            range = data == null || !data.isValid() ? bounds.getSizeZ() : data.getSizeZ();
        }
        // A zero range, as in flat data, puts every object at t = 0 and avoids dividing by zero.
        double t = range > 0.0 ? (z - zmin) / range : 0.0;
        // The offset shifts the fraction before clamping to 0..1: t = 0.5 with offset 0.2 gives
        // 0.7, and t = 0.9 gives 1.
        t = Math.max(0.0, Math.min(1.0, t + StyleSupport.getDouble(ro, r, this, _COLOR_FIXED_OFFSET)));
        Color color = getColor(ro, r, t);
        Shape shape = StyleSupport.toDeviceShape(ro, so.getPath(), true);
        // Combines this style's transparency with the basic style's transparency of the object;
        // the returned previous composite is restored in the finally block.
        Composite composite = r.getBasicStyle().setComposite(ro, r, graphics, StyleSupport.getDouble(ro, r, this, _TRANSPARENCY));
        AffineTransform transform = graphics.getTransform();
        try {
            // The shape is drawn under an identity transform, as StyleSupport.toDeviceShape
            // returns it, and transform and composite are restored even when drawing throws.
            graphics.setTransform(new AffineTransform());
            graphics.setColor(rm.filterColor(color));
            graphics.fillShape(shape);
            // With the wireframe on, the same shape is outlined in a darker version of the fill
            // color, also passed through filterColor.
            if (StyleSupport.getInt(ro, r, this, _WIREFRAME) != 0) {
                graphics.setColor(rm.filterColor(color.darker()));
                graphics.drawShape(shape);
            }
        } finally {
            graphics.setTransform(transform);
            graphics.setComposite(composite);
        }
    }

    /** Returns the color at a position (0 to 1) in the elevation range. */
    private Color getColor(RenderObject ro, Renderer r, double t) throws Exception {
        // Any type other than OneColor or Palette, including the default TwoColors, falls through
        // to the two-color blend at the end.
        String type = StyleSupport.getString(ro, r, this, _COLOR_TYPE);
        Color c1 = StyleSupport.getColor(ro, r, this, _COLOR1);
        if ("OneColor".equalsIgnoreCase(type)) {
            return c1;
        }
        if ("Palette".equalsIgnoreCase(type)) {
            // Unknown names fall back to the rainbow palette. The loop stops at the first stop at
            // or above t, or the last one, and blends with the stop before: t = 0.6 lies between
            // green at 0.5 and yellow at 0.75, so f = (0.6 - 0.5) / 0.25 = 0.4.
            ColorPosition[] palette = getPalette(StyleSupport.getString(ro, r, this, _COLOR_PALETTE), PALETTE_BASIC);
            for (int i = 1; i < palette.length; i++) {
                if (t <= palette[i].getPosition() || i == palette.length - 1) {
                    double p0 = palette[i - 1].getPosition(), p1 = palette[i].getPosition();
                    // Two stops at the same position would divide by zero, so f is 0 there and the
                    // lower color is used; f is also clamped for t outside the stops.
                    double f = p1 > p0 ? Math.max(0.0, Math.min(1.0, (t - p0) / (p1 - p0))) : 0.0;
                    return new Color(Colors.interpolate(palette[i - 1].getColor().getRGB(), palette[i].getColor().getRGB(), f), true);
                }
            }
            // Reached only for a palette with fewer than two stops, since the last stop always
            // matches inside the loop.
            return palette[0].getColor();
        }
        Color c2 = StyleSupport.getColor(ro, r, this, _COLOR2);
        // Passes both ARGB values and t to Colors.interpolate; the true flag keeps the alpha of
        // the result.
        return new Color(Colors.interpolate(c1.getRGB(), c2.getRGB(), t), true);
    }

    @Override
    public int getChildStyleCount() {
        return 0;
    }

    @Override
    public String getChildStyleParameterNamePrefix(int index) {
        throw new RuntimeException("ElevationStyle : This style has no child styles");
    }

    @Override
    public RenderStyle getChildStyle(int index) {
        throw new RuntimeException("ElevationStyle : This style has no child styles");
    }

    @Override
    public RenderStyleProperties getProperties() {
        return null;
    }

    @Override
    public void setProperties(RenderStyleProperties properties) {
        if (properties != null) {
            throw new RuntimeException("ElevationStyle : This style has no properties");
        }
    }
}
