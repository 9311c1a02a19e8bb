package com.torvibex.orbit.core.legend.display;

import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;

/**
 * Makes the display items of legend setups.
 */
public final class LegendDisplayFactory {

    private LegendDisplayFactory() {
    }

    /**
     * Gives a legend setup a display item when it has none: an icon of the geometry of the
     * model, drawn with the fixed values of the modifiers of the setup.
     * @param model the model definition
     * @param setup the setup, may be null
     */
    public static void checkDisplay(ModelDefinition model, LegendSetup setup) {
        if (setup == null || setup.getDisplayItem() != null)
            return;
        ParameterValueList parameters = new ParameterValueList();
        ModifierSet modifiers = setup.getModifierSet();
        for (int i = 0; i < modifiers.size(); i++) {
            Modifier modifier = modifiers.get(i);
            if (modifier.getAttributeQuery() == null && modifier.getRawDefaultValue() != null)
                parameters.add(new ParameterValue(modifier.getParameterName(), modifier.getRawDefaultValue()));
        }
        setup.setDisplayItem(new LegendDisplayItem(describe(model), parameters, null));
    }

    /* The icon kind of the geometry of a model. */
    private static String describe(ModelDefinition model) {
        switch (model.getSpatialObjectType()) {
            case 1: return "point";
            case 3: return "image";
            default:
                if (model.getSpatialGeometry() == ModelDefinition.AREA)
                    return "area";
                return model.getSpatialGeometry() == ModelDefinition.POINT ? "point" : "line";
        }
    }
}
