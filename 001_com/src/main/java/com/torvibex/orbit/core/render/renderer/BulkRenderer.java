package com.torvibex.orbit.core.render.renderer;

import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.modifier.ModifierSet;

/**
 * A style that draws a whole model at once (such as a point cloud) rather than object by object.
 */
public interface BulkRenderer {

    /**
     * Draws a model into a display buffer.
     * @param renderManager The render manager.
     * @param dataSet The dataset.
     * @param modelDef The model.
     * @param zModel The Z model (may be null).
     * @param displayBuffer The display buffer.
     * @param legendSetup The legend setup of the model.
     * @param modifierSet The modifiers of the layer.
     * @param layer The layer.
     * @throws Exception on error.
     */
    void renderModel(RenderManager renderManager, DataSet dataSet, ModelDefinition modelDef, ZModel zModel,
        DisplayBuffer displayBuffer, LegendSetup legendSetup, ModifierSet modifierSet, Layer layer) throws Exception;

    /**
     * Draws a model into graphics.
     * @param renderManager The render manager.
     * @param dataSet The dataset.
     * @param modelDef The model.
     * @param zModel The Z model (may be null).
     * @param viewGraphics The graphics.
     * @param legendSetup The legend setup of the model.
     * @param modifierSet The modifiers of the layer.
     * @param layer The layer.
     * @throws Exception on error.
     */
    void renderModel(RenderManager renderManager, DataSet dataSet, ModelDefinition modelDef, ZModel zModel,
        ViewGraphics viewGraphics, LegendSetup legendSetup, ModifierSet modifierSet, Layer layer) throws Exception;
}
