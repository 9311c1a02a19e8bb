package com.torvibex.app.torvibex.tool.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Splitting a dataset by areas, as the split panel runs it (mode 40): one result per area,
 * named after the area, holding the objects that lie in the area, lines cut at its edge.
 */
class SplitByAreaTest {

    @TempDir
    Path dir;

    /* Poles at x 10 and 60 and 150, and a road from x 0 to 100 at y 50. */
    private String source() throws Exception {
        Model poles = Model.create(new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        poles.addObject(TestMaps.point(1, 10, 50), true);
        poles.addObject(TestMaps.point(2, 60, 50), true);
        poles.addObject(TestMaps.point(3, 150, 50), true);
        Model roads = Model.create(new ModelDefinition(2, "Roads", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        roads.addObject(TestMaps.line(7, new double[] {0, 50, 100, 50}), true);
        return TestMaps.writeDataSet(dir.resolve("network.ovf").toString(), null, poles, roads);
    }

    /* Two named districts, west (x 0 to 40) and east (x 40 to 100), and a border line that bounds nothing, as selected on the map. */
    private ArrayList<ObjectWrapper> districts(I_OrbitClient client) throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(new AttributeDefinition("Name", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Districts", CoordinateModel.CM_2D, 6, ModelDefinition.AREA);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        model.addObject(TestMaps.area(1, new double[] {0, 0, 40, 0, 40, 100, 0, 100}, new AttributeSet(1, 1, new Object[] {"West"})),
                false);
        model.addObject(TestMaps.area(2, new double[] {40, 0, 100, 0, 100, 100, 40, 100},
                new AttributeSet(1, 1, new Object[] {"East"})), false);
        model.addObject(TestMaps.line(3, new double[] {0, 0, 200, 100}, new AttributeSet(1, 1, new Object[] {"Border"})), false);
        String file = TestMaps.writeDataSet(dir.resolve("districts.ovf").toString(), null, model);
        I_DataSet dataSet = client.openDataSet(file);
        Model read = dataSet.getModel(1L);
        ArrayList<ObjectWrapper> areas = new ArrayList<ObjectWrapper>();
        for (int i = 0; i < read.getObjectCount(); i++) {
            areas.add(new ObjectWrapper(dataSet, read.getDefinition(), read.getObject(i)));
        }
        return areas;
    }

    @Test
    void splitsTheDatasetByAreas() throws Exception {
        String source = source();
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        ArrayList<I_DataSet> results = new ArrayList<I_DataSet>();
        ArrayList<String> existing = new ArrayList<String>();
        assertTrue(DataSetSplit.split(results, existing, DataSetSplit.MODE_AREA, client, source, dir.toString(), null, districts(client),
                null, null));

        /* One result per closed area, named after it; the open line makes none. */
        assertEquals(2, results.size());
        I_DataSet west = results.get(0);
        I_DataSet east = results.get(1);
        assertEquals(new File(dir.toFile(), "network_West.ovf").getPath(), west.getDataSetName());
        assertEquals(new File(dir.toFile(), "network_East.ovf").getPath(), east.getDataSetName());

        /* Each holds the poles inside it; the pole outside both is in neither. */
        assertEquals(1, west.getModel(1L).getObjectCount());
        assertEquals(1L, west.getModel(1L).getObject(0).getObjectId());
        assertEquals(1, east.getModel(1L).getObjectCount());
        assertEquals(2L, east.getModel(1L).getObject(0).getObjectId());

        /* The road crosses both and is cut at the border x = 40. */
        Coordinate[] westRoad = west.getModel(2L).getObject(0).getSpatialObject().listCoordinates();
        Coordinate[] eastRoad = east.getModel(2L).getObject(0).getSpatialObject().listCoordinates();
        assertEquals(40, Math.max(westRoad[0].getX(), westRoad[westRoad.length - 1].getX()), 1e-6);
        assertEquals(40, Math.min(eastRoad[0].getX(), eastRoad[eastRoad.length - 1].getX()), 1e-6);
        assertEquals(100, Math.max(eastRoad[0].getX(), eastRoad[eastRoad.length - 1].getX()), 1e-6);

        /* Saved results are kept: a second split reports them instead of replacing them. */
        west.save();
        east.save();
        client.close();
        I_OrbitClient again = OrbitClientFactory.create();
        again.open();
        results.clear();
        assertTrue(DataSetSplit.split(results, existing, DataSetSplit.MODE_AREA, again, source, dir.toString(), null, districts(again),
                null, null));
        assertEquals(0, results.size());
        assertEquals(2, existing.size());
        again.close();
    }
}
