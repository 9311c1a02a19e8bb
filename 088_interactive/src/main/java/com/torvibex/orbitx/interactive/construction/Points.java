package com.torvibex.orbitx.interactive.construction;

import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.style.SymbolStyle;

import java.awt.Color;

/**
 * The construction points: their model (id {@value #MODEL_ID}), their type flag and the shared
 * drawing style (a dot of the construction colour, as large as the snap proximity).
 */
public final class Points {

    /** The type flag of construction points. */
    public static final int TYPE = 1;

    /** The id of the model of the construction points. */
    public static final long MODEL_ID = 101;

    /* Modifiers shared by every construction legend, changed by the setters. */
    private static final Modifier SIZE = Modifier.create(SymbolStyle._SIZE.addPrefix("Symbol."), 2.0);
    private static final Modifier FILL = Modifier.create(SymbolStyle._FILLCOLOR.addPrefix("Symbol."), Color.magenta);
    private static final Modifier OUTLINE = Modifier.create(SymbolStyle._OUTLINECOLOR.addPrefix("Symbol."), Color.magenta);

    private Points() {
    }

    /**
     * @param type a construction type (flags)
     * @return true if the type includes construction points
     */
    public static boolean hasType(int type) {
        return (type & TYPE) != 0;
    }

    /** @return a new model definition for construction points */
    public static ModelDefinition createModelDefinition() {
        return new ModelDefinition(MODEL_ID, "ConstructionPoints", Constructions.COORDINATE_MODEL, 1, ModelDefinition.POINT);
    }

    /** @return the legend setup drawing the construction points */
    static LegendSetup createLegendSetup() {
        ModifierSet modifiers = new ModifierSet();
        modifiers.add(SIZE);
        modifiers.add(FILL);
        modifiers.add(OUTLINE);
        return new LegendSetup(MODEL_ID, new PointRenderer(), modifiers);
    }

    /**
     * Size the point dots so that they cover the snap proximity on the screen.
     *
     * @param snapProximity the snap proximity in pixels
     * @param view          the view the points are shown in (gives the resolution)
     */
    public static void setSizeConstructionPoint(double snapProximity, ViewDefinition view) {
        double dpi = (view == null || view.getRenderResolutionDPI() <= 0) ? 96.0 : view.getRenderResolutionDPI();
        double pixels = Math.max(2.0, snapProximity);
        SIZE.setDefaultValue(SymbolStyle._SIZE, pixels * 25.4 / dpi);
    }

    /** @param color the colour of the construction points */
    public static void setColorConstructionPoint(Color color) {
        FILL.setDefaultValue(SymbolStyle._FILLCOLOR, color);
        OUTLINE.setDefaultValue(SymbolStyle._OUTLINECOLOR, color.darker());
    }
}
