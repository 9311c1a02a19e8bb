/*
 * Builds an in-memory data set with one model holding one 2D point, wraps that object with its
 * data set and model definition, and checks that refetching the wrapper through
 * ObjectWrapper.getObjects with the flag set returns an empty array.
 */
package com.torvibex.orbitx.uif.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;

import org.junit.jupiter.api.Test;

/**
 * Refetching wrapped objects from their data sets.
 */
class ObjectWrapperTest {

    @Test
    void refetchingAnObjectOfAPlainDataSetLeavesItOut() throws Exception {
        // Point model definition in the 2D coordinate model with no attribute set definitions,
        // which matches the empty attribute array of the object added below.
        ModelDefinition definition = ModelDefinition.create(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[0]);
        Model model = Model.create(definition);
        model.addObject(new SpatialInformationObject(1, SpatialPoint.create(CoordinateModel.CM_2D, new Coord2dDouble(1, 1)),
                new AttributeSet[0]), true);
        // The data set allows no editing and holds this one model only.
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription("poles"), DataSetPermissions.NO_EDITING, new Model[] {model}, null);

        ObjectWrapper[] wrappers = {new ObjectWrapper(dataSet, definition, model.getObject(0))};

        // With true as the second argument, the object of this data set is left out: one wrapper
        // goes in and no objects come out.
        assertEquals(0, ObjectWrapper.getObjects(wrappers, true).length);
    }
}
