package com.torvibex.app.torvibex.tool.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Merging datasets as the merge panel runs it: models of one name become one model with every
 * attribute of them, values matched by name, objects numbered anew; other models are kept.
 */
class DataSetMergeTest {

    @TempDir
    Path dir;

    /* A Poles model with the given attributes (type 8) and one pole per row of values. */
    private static Model poles(String[] names, Object[][] rows) {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        for (String name : names) {
            set.add(new AttributeDefinition(name, null, 8, null));
        }
        ModelDefinition definition = new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        for (int i = 0; i < rows.length; i++) {
            model.addObject(TestMaps.point(i + 1, 10 * i, 0, new AttributeSet(1, 1, rows[i])), true);
        }
        return model;
    }

    @Test
    void mergesModelsOfOneNameAndKeepsTheOthers() throws Exception {
        String north = TestMaps.writeDataSet(dir.resolve("north.ovf").toString(), "32631",
                poles(new String[] {"Name", "Owner"}, new Object[][] {{"N1", "City"}, {"N2", "Grid"}}));
        Model roads = Model.create(new ModelDefinition(2, "Roads", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        roads.addObject(TestMaps.line(1, new double[] {0, 0, 10, 10}), true);
        String south = TestMaps.writeDataSet(dir.resolve("south.ovf").toString(), "32631",
                poles(new String[] {"Colour", "Name"}, new Object[][] {{"Red", "S1"}}), roads);
        String target = dir.resolve("all.ovf").toString();

        assertEquals(4, DataSetMerge.merge(new String[] {north, south}, target, null));

        I_DataSet merged = TestMaps.open(target);
        Model[] models = merged.getModels();
        assertEquals(2, models.length);
        Model poles = models[0];
        ModelDefinition definition = poles.getDefinition();
        assertEquals(3, poles.getObjectCount());
        assertEquals(3, definition.findAttributeSet("Attributes").size());
        /* The pole of the south is the third object; its Name is found by name, it has no Owner. */
        assertEquals(3L, poles.getObject(2).getObjectId());
        assertEquals("S1", poles.getObject(2).getAttribute(definition, "Attributes", "Name"));
        assertEquals("Red", poles.getObject(2).getAttribute(definition, "Attributes", "Colour"));
        assertNull(poles.getObject(2).getAttribute(definition, "Attributes", "Owner"));
        assertEquals("Grid", poles.getObject(1).getAttribute(definition, "Attributes", "Owner"));
        assertEquals("Roads", models[1].getDefinition().getName());
        /* The result keeps the CRS of the sources. */
        assertEquals("32631", merged.getDataSetDescription().getCRS());
        merged.close();

        /* The target may not be one of the sources. */
        assertThrows(IllegalArgumentException.class, () -> DataSetMerge.merge(new String[] {north, south}, north, null));
    }
}
