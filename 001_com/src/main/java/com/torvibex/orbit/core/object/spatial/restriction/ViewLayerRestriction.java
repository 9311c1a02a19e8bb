package com.torvibex.orbit.core.object.spatial.restriction;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.modifier.ModifierSet;

/**
 * A view restriction for drawing a layer, carrying the layer, its Z model, legend setup and
 * modifiers, so that a dataset can read only what the drawing needs.
 */
public final class ViewLayerRestriction extends ViewRestriction {
    private final Layer layer;
    private final ZModel zModel;
    private final LegendSetup legendSetup;
    private final ModifierSet modifierSet;

    /**
     * @param view the view
     * @param layer the layer, may be null
     * @param zModel the Z model, may be null
     * @param legendSetup the legend setup, may be null
     * @param modifierSet the modifiers of the layer, may be null
     */
    public ViewLayerRestriction(ViewDefinition view, Layer layer, ZModel zModel, LegendSetup legendSetup, ModifierSet modifierSet) {
        super(view);
        this.layer = layer;
        this.zModel = zModel;
        this.legendSetup = legendSetup;
        this.modifierSet = modifierSet;
    }

    ViewRestriction withView(ViewDefinition view) {
        return new ViewLayerRestriction(view, layer, zModel, legendSetup, modifierSet);
    }

    /** @return the legend setup, or null */
    public LegendSetup getLegendSetup() {
        return legendSetup;
    }

    /** @return the modifiers of the layer, or null */
    public ModifierSet getModifierSet() {
        return modifierSet;
    }
}
