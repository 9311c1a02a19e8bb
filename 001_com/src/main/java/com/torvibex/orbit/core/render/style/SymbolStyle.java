/*
 * Draws one symbol per coordinate of a point object, or one at the centroid of any other object,
 * choosing the symbol by library and name. Modifiers are kept per render manager through
 * StyleSupport, keyed by this style instance: resetModifiers clears them, prepareForModifierSet
 * gathers them, and render then reads each parameter from its modifier or else from its
 * description's default. Rendering converts each position to device pixels, may snap it to a pixel
 * grid, and draws in device space. The graphics transform and composite are put back afterwards.
 */
package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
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
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.core.render.symbol.SymbolRenderer;

import java.awt.Color;
import java.awt.Composite;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * Draws a symbol of a symbol library at points, or at the centroid of lines and areas.
 */
public final class SymbolStyle implements RenderStyle {
    /** Whether the symbol is drawn. */
    public static final ParameterDescription _VISIBILITY = ParameterDescription.createBoolean("Visibility",
        "The visibility of the symbol (0=invisible,1=visible)", ParameterContentType.VISIBILITY, true);
    /** The transparency of the symbol. */
    public static final ParameterDescription _TRANSPARENCY = ParameterDescription.createTransparency("Transparency",
        "The transparency of the symbol (0.0=invisible,1.0=non-transparent)", 1.0);
    /** The symbol library. */
    public static final ParameterDescription _LIBRARY = ParameterDescription.create("Library", "The symbol library", 3,
        ParameterContentType.STRING, SymbolLibraryManager.DEFAULT_LIBRARY);
    /** The symbol name in the library. */
    public static final ParameterDescription _NAME = ParameterDescription.create("Name", "The name of the symbol", 3,
        ParameterContentType.STRING, "");
    /** The size of the symbol. */
    public static final ParameterDescription _SIZE = ParameterDescription.createTyped("Size", "The size of the symbol", 2,
        ParameterContentType.SIZE, 3.0, "UNSCALED", "MM");
    /** The orientation of the symbol. */
    public static final ParameterDescription _ORIENTATION = ParameterDescription.createTyped("Orientation",
        "The orientation of the symbol", 2, ParameterContentType.ORIENTATION, 0.0, "ABSOLUTE", "DEG");
    /** The fill color of the symbol. */
    public static final ParameterDescription _FILLCOLOR = ParameterDescription.create("FillColor", "The fill color of the symbol", 4,
        ParameterContentType.COLOR, Color.WHITE);
    /** The outline color of the symbol. */
    public static final ParameterDescription _OUTLINECOLOR = ParameterDescription.create("OutlineColor",
        "The outline color of the symbol", 4, ParameterContentType.COLOR, Color.BLACK);
    /** The pixel grid symbols are snapped to (0 for none). */
    public static final ParameterDescription _PIXEL_RESOLUTION = ParameterDescription.create("PixelResolution",
        "The pixel grid the symbols are placed on (0=exact position)", 1, ParameterContentType.INTEGER, 0);

    /** The visibility of a symbol drawn only on request, such as at the centroid of lines and areas. */
    private static final ParameterDescription HIDDEN_VISIBILITY = ParameterDescription.createBoolean("Visibility",
        "The visibility of the symbol (0=invisible,1=visible)", ParameterContentType.VISIBILITY, false);

    /* The visibility parameter of this style, and all its parameters, visibility first */
    private final ParameterDescription visibility;
    /**
     * Visibility is always element 0, which addParameterDescriptions2 relies on when it starts its
     * style loop at index 1.
     */
    private final ParameterDescription[] parameters;

    /** Creates a symbol style, drawn unless a modifier hides it. */
    public SymbolStyle() {
        // Chooses _VISIBILITY, whose default is true.
        this(true);
    }

    /**
     * Creates a symbol style.
     * @param visibleByDefault False for a symbol drawn only when a modifier makes it visible.
     */
    public SymbolStyle(boolean visibleByDefault) {
        // Both candidates are named "Visibility", so modifiers find the same prefixed name either
        // way; only the default differs, so without a modifier the hidden variant makes isVisible
        // return false.
        visibility = visibleByDefault ? _VISIBILITY : HIDDEN_VISIBILITY;
        // Keep the visibility description first and the others after it, as
        // addParameterDescriptions2 assumes.
        parameters = new ParameterDescription[] { visibility, _TRANSPARENCY, _LIBRARY, _NAME, _SIZE, _ORIENTATION, _FILLCOLOR, _OUTLINECOLOR, _PIXEL_RESOLUTION };
    }

    @Override
    public String getStyleName() {
        return "SymbolStyle";
    }

    @Override
    public void addParameterDescriptions(ParameterManager parameterManager, String prefix) {
        StyleSupport.addParameterDescriptions(parameterManager, prefix, parameters);
    }

    @Override
    public void addParameterDescriptions2(ParameterManager parameterManager, String prefix, boolean visibility, boolean style, boolean children) {
        if (visibility) {
            // Uses the field this.visibility, the description chosen in the constructor, not the
            // boolean argument of the same name.
            parameterManager.add(this.visibility.addPrefix(prefix));
        }
        if (style) {
            // Index 0 is the visibility description, which is added only when the visibility flag
            // asks for it.
            for (int i = 1; i < parameters.length; i++) {
                parameterManager.add(parameters[i].addPrefix(prefix));
            }
        }
    }

    @Override
    public void setHighlightModifiers(ParameterManager parameterManager, String prefix, ModifierSet modifierSet, Color color,
        double transparency, boolean visibility) {
        if (visibility) {
            // The name matches HIDDEN_VISIBILITY as well, so the value 1 shows a highlighted
            // symbol even when the style is hidden by default.
            modifierSet.add(Modifier.createIntModifier(parameterManager, prefix + _VISIBILITY.getName(), 1));
        }
        // A highlight overrides only transparency and outline color; the fill color keeps its
        // normal value.
        modifierSet.add(Modifier.createDoubleModifier(parameterManager, prefix + _TRANSPARENCY.getName(), "ABSOLUTE", null, transparency));
        modifierSet.add(Modifier.createColorModifier(parameterManager, prefix + _OUTLINECOLOR.getName(), color));
    }

    @Override
    public void resetModifiers(RenderManager renderManager) {
        // Drops every modifier that earlier prepare calls stored for this style in this render
        // manager.
        StyleSupport.reset(renderManager, this);
    }

    @Override
    public void prepareForModifierSet(RenderManager renderManager, Renderer renderer, String prefix, ModifierSet modifierSet) {
        // Successive calls add to the stored modifiers by unprefixed name; a parameter with no
        // match in the set keeps any modifier stored earlier.
        StyleSupport.prepare(renderManager, this, prefix, modifierSet, parameters);
    }

    @Override
    public void addRenderExtent(RenderManager renderManager, Renderer renderer, RenderExtent extent) {
        // The extent is skipped only when the visibility modifier, or the default if there is
        // none, can only be false.
        if (StyleSupport.mayBeVisible(renderManager, this, visibility)) {
            // The factor is half the diagonal of a square of the symbol size, so it covers the
            // symbol at any orientation: a size of 3 widens the extent by about 2.12.
            StyleSupport.addExtent(renderManager, this, _SIZE, extent, 0.5 * Math.sqrt(2.0));
        }
    }

    /**
     * Draws the symbol at each point of a point object, or at the centroid of other objects.
     * @param ro The object.
     * @param r The renderer.
     * @param graphics The graphics.
     * @throws Exception on error.
     */
    public void render(RenderObject ro, Renderer r, ViewGraphics graphics) throws Exception {
        if (!StyleSupport.isVisible(ro, r, this, visibility)) {
            return;
        }
        // An object without spatial data draws nothing.
        SpatialObject so = ro.getSpatialObject(r, null, null);
        if (so == null) {
            return;
        }
        // The centroid can be null; the loop below skips null positions.
        Coordinate[] positions = so instanceof SpatialPoint ? so.listCoordinates() : new Coordinate[] { so.getCentroid() };
        RenderManager rm = ro.getRenderManager();
        String libraryName = StyleSupport.getString(ro, r, this, _LIBRARY);
        String name = StyleSupport.getString(ro, r, this, _NAME);
        // An empty name, which is the default of _NAME, gives no symbol, and a dot is drawn
        // instead.
        Symbol symbol = findSymbol(rm, libraryName, name);
        double orientation = StyleSupport.getDouble(ro, r, this, _ORIENTATION);
        double sizeValue = StyleSupport.getDouble(ro, r, this, _SIZE);
        // Taken from the size modifier if there is one, else from the description, whose default
        // is unscaled.
        boolean unscaled = StyleSupport.isUnscaled(rm, this, _SIZE);
        int grid = StyleSupport.getInt(ro, r, this, _PIXEL_RESOLUTION);
        Color fill = rm.filterColor(StyleSupport.getColor(ro, r, this, _FILLCOLOR));
        Color outline = rm.filterColor(StyleSupport.getColor(ro, r, this, _OUTLINECOLOR));
        // setComposite returns the previous composite, which the finally block restores.
        Composite composite = r.getBasicStyle().setComposite(ro, r, graphics, StyleSupport.getDouble(ro, r, this, _TRANSPARENCY));
        AffineTransform transform = graphics.getTransform();
        try {
            for (Coordinate c : positions) {
                if (c == null) {
                    continue;
                }
                Point2D.Double p = StyleSupport.toDevicePoint(ro, c);
                if (grid > 0) {
                    // Rounds to the nearest multiple of the grid: with grid 4, x = 9.7 gives
                    // floor(2.925) = 2, so 8, while x = 10.1 gives floor(3.025) = 3, so 12.
                    p.x = grid * Math.floor(p.x / grid + 0.5);
                    p.y = grid * Math.floor(p.y / grid + 0.5);
                }
                // Computed per position because in 3D a scaled size depends on each coordinate's Z
                // as its depth.
                double size = StyleSupport.toDevice(ro, sizeValue, unscaled, c.getZ());
                // Positions and sizes are already in device units, so drawing uses the identity
                // transform.
                graphics.setTransform(new AffineTransform());
                if (symbol != null) {
                    SymbolRenderer.renderSymbolDirect(symbol, graphics, p.x, p.y, size, orientation, outline, fill);
                } else {
                    // Without a symbol, a dot of the symbol size marks the point
                    Ellipse2D.Double dot = new Ellipse2D.Double(p.x - 0.5 * size, p.y - 0.5 * size, size, size);
                    // Filling before stroking keeps the outline on top of the fill.
                    graphics.setColor(fill);
                    graphics.fillShape(dot);
                    graphics.setColor(outline);
                    graphics.drawShape(dot);
                }
            }
        } finally {
            // Restoring in finally leaves the graphics unchanged even when drawing a symbol
            // throws.
            graphics.setTransform(transform);
            graphics.setComposite(composite);
        }
    }

    /** Finds a symbol in the library registered with the render manager, else in the known libraries. */
    private static Symbol findSymbol(RenderManager rm, String libraryName, String name) throws Exception {
        if (name == null || name.length() == 0) {
            // Without a name no library is searched.
            return null;
        }
        // A library registered with the render manager under this name takes precedence over the
        // globally known libraries.
        SymbolLibrary library = libraryName == null ? null : rm.getSymbolLibrary(libraryName);
        if (library == null) {
            // A null library name falls back to the default library; an unknown name gives null
            // here.
            SymbolLibraryWrapper wrapper = libraryName == null ? SymbolLibraryManager.getDefaultLibrary() : SymbolLibraryManager.findLibrary(libraryName);
            library = wrapper == null ? null : wrapper.getLibrary();
        }
        // A symbol that is not found yields null, and render draws a dot.
        return library == null ? null : library.findSymbol(name);
    }

    @Override
    public int getChildStyleCount() {
        return 0;
    }

    @Override
    public String getChildStyleParameterNamePrefix(int index) {
        // With no child styles, every index is out of range.
        throw new RuntimeException("SymbolStyle : This style has no child styles");
    }

    @Override
    public RenderStyle getChildStyle(int index) {
        throw new RuntimeException("SymbolStyle : This style has no child styles");
    }

    @Override
    public RenderStyleProperties getProperties() {
        return null;
    }

    @Override
    public void setProperties(RenderStyleProperties properties) {
        // Null is accepted, matching getProperties, which returns null; setting null changes
        // nothing.
        if (properties != null) {
            throw new RuntimeException("SymbolStyle : This style has no properties");
        }
    }
}
