package com.torvibex.orbitx.interactive.construction;

import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.style.LineStyle;

import java.awt.Color;

/**
 * The construction lines: their model (id {@value #MODEL_ID}), their type flag and the shared
 * drawing style. A construction line is stored as two points; it is drawn across the whole view.
 */
public final class Lines {

    /** The type flag of construction lines. */
    public static final int TYPE = 2;

    /** The id of the model of the construction lines. */
    public static final long MODEL_ID = 201;

    private static final Modifier COLOR = Modifier.create(LineStyle._COLOR.addPrefix("Outline."), Color.magenta);

    private Lines() {
    }

    /**
     * @param type a construction type (flags)
     * @return true if the type includes construction lines
     */
    public static boolean hasType(int type) {
        return (type & TYPE) != 0;
    }

    /** @return a new model definition for construction lines */
    public static ModelDefinition createModelDefinition() {
        return new ModelDefinition(MODEL_ID, "ConstructionLines", Constructions.COORDINATE_MODEL, 5, ModelDefinition.LINE);
    }

    /** @return the legend setup drawing the construction lines */
    static LegendSetup createLegendSetup() {
        ModifierSet modifiers = new ModifierSet();
        modifiers.add(COLOR);
        return new LegendSetup(MODEL_ID, new PathRenderer(), modifiers);
    }

    /** @param color the colour of the construction lines */
    public static void setColorConstructionLine(Color color) {
        COLOR.setDefaultValue(LineStyle._COLOR, color);
    }
}
