/*
 * Checks that DataSetUnit.setContent in append mode keeps the existing models and adds the models
 * of the source after them.
 */
package com.torvibex.orbit.core.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;

import org.junit.jupiter.api.Test;

class DataSetUnitTest {

    /**
     * Builds a dataset with one empty point model, so the models differ only by name and id.
     */
    private static DataSetUnit unit(String name, long modelId) {
        ModelDefinition definition = ModelDefinition.create(modelId, name, CoordinateModel.CM_2D, 1, ModelDefinition.POINT, null);
        return DataSetUnit.fromName(name, new Model[] {Model.create(definition)}, null);
    }

    /** With append, the models of the source are added after the existing ones. */
    @Test
    void setContentWithAppendAddsTheModels() throws Exception {
        DataSetUnit target = unit("Roads", 1);
        // The append flag is true, so Roads keeps its model 1 and Rivers' model 2 goes in second
        // place.
        target.setContent(unit("Rivers", 2), true, null);
        assertEquals(2, target.getModels().length);
        assertEquals(2L, target.getModels()[1].getId());
    }
}
