package com.torvibex.orbit.core.legend;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.display.LegendDisplayFactory;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Makes the default legends of datasets: one default setup per model, with its display item.
 */
public final class LegendFactory {

    private LegendFactory() {
    }

    /** @return the default legend of models: areas and images first, points last (the last setup is drawn on top) */
    public static Legend createDefaultModelDefinitionsLegend(DataSetDescription description, ModelDefinition[] definitions) {
        definitions = definitions.clone();
        Arrays.sort(definitions, Comparator.comparingInt((ModelDefinition d) -> d.getSpatialObjectType() == 1 ? 2
            : (d.getSpatialObjectType() == 3 || d.getSpatialObjectType() == 6 || d.getSpatialGeometry() == ModelDefinition.AREA) ? 0 : 1));
        Legend legend = Legend.createDefault(description, definitions);
        for (ModelDefinition definition : definitions)
            LegendDisplayFactory.checkDisplay(definition, legend.getForModel(definition.getId()));
        return legend;
    }

    /** @return the default setup of one model, with its display item */
    public static LegendSetup createDefaultModelLegend(DataSetDescription description, ModelDefinition definition) {
        LegendSetup setup = LegendSetup.createDefault(description, definition);
        LegendDisplayFactory.checkDisplay(definition, setup);
        return setup;
    }

    /** @return the default legend of models */
    public static Legend createDefaultModelsLegend(DataSetDescription description, Model[] models) {
        return createDefaultModelDefinitionsLegend(description, Model.getDefinitions(models));
    }

    /**
     * @return the default legend of the models of a dataset
     * @throws Exception when the dataset cannot be read
     */
    public static Legend createDefaultDataSetLegend(DataSet dataSet) throws Exception {
        return createDefaultModelDefinitionsLegend(dataSet.getDataSetDescription(), dataSet.getModelDefinitions());
    }
}
