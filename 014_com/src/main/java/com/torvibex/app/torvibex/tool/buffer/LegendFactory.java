package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.AreaRenderer;

import java.awt.Color;

/**
 * Legend of buffer datasets: half transparent orange areas with a dark orange outline.
 */
public final class LegendFactory {

    /** Fill of the buffer areas. */
    private static final Color FILL_COLOR = new Color(255, 170, 60);
    /** Outline of the buffer areas. */
    private static final Color OUTLINE_COLOR = new Color(200, 100, 0);

    private LegendFactory() {
    }

    /**
     * Create the legend of a buffer model.
     * @param modelId the id of the model
     * @return the legend
     */
    public static Legend createLegend(long modelId) {
        AreaRenderer renderer = new AreaRenderer();
        ParameterManager parameters = renderer.getParameterManager();
        ModifierSet modifiers = new ModifierSet();
        modifiers.add(Modifier.createIntModifier(parameters, "Fill.Visibility", 1));
        modifiers.add(Modifier.createColorModifier(parameters, "Fill.Color", FILL_COLOR));
        modifiers.add(Modifier.createDoubleModifier(parameters, "Fill.Transparency", "ABSOLUTE", null, 0.5));
        modifiers.add(Modifier.createColorModifier(parameters, "Outline.Color", OUTLINE_COLOR));
        return new Legend("Buffer", false, new LegendSetup[]{new LegendSetup(modelId, renderer, modifiers)});
    }
}
