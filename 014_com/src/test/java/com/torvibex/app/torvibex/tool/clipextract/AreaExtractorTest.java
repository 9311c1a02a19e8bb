/*
 * Runs AreaExtractor.doExtract on a network dataset, using a selection of zones, and reads back
 * what it writes. select writes network.ovf, with poles and a road, and zones.ovf, then returns a
 * selection of one square area and one open line. The listener receives changedAreas with the
 * number of areas in the selection, and extracted with the file name and object count of each run.
 * The test extracts with cutting, then without it, then clears the selection and extracts once
 * more.
 */
package com.torvibex.app.torvibex.tool.clipextract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.app.torvibex.tool.clipextract.panel.ext.I_ListenerList;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Extracting the objects of a dataset within the areas selected on the map, as the extract
 * wizard runs it: a new OVF dataset beside the source with the objects inside, cut when asked.
 */
class AreaExtractorTest {

    /**
     * JUnit gives each test a fresh temporary directory, and both datasets are written there.
     */
    @TempDir
    Path dir;

    /* Poles at x 10 and 150 and a road from x 0 to 100 at y 50; a square x 0 to 40 selected as area. */
    private ObjectList select(TestMaps maps) throws Exception {
        // Pole 1 at x 10 lies inside the square from x 0 to 40 and pole 2 at x 150 does not; the
        // road from x 0 to 100 crosses the square's edge at x 40.
        Model poles = Model.create(new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        poles.addObject(TestMaps.point(1, 10, 50), true);
        poles.addObject(TestMaps.point(2, 150, 50), true);
        Model roads = Model.create(new ModelDefinition(2, "Roads", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        roads.addObject(TestMaps.line(7, new double[] {0, 50, 100, 50}), true);
        TestMaps.writeDataSet(dir.resolve("network.ovf").toString(), null, poles, roads);

        Model zones = Model.create(new ModelDefinition(1, "Zones", CoordinateModel.CM_2D, 6, ModelDefinition.AREA));
        zones.addObject(TestMaps.area(1, new double[] {0, 0, 40, 0, 40, 100, 0, 100}), false);
        // An open line is placed in the selection, and the extractor must not count it as an area.
        zones.addObject(TestMaps.line(2, new double[] {0, 0, 200, 100}), false);
        I_DataSet zoneSet = maps.client.openDataSet(TestMaps.writeDataSet(dir.resolve("zones.ovf").toString(), null, zones));
        Model read = zoneSet.getModel(1L);
        // The selection is a plain ObjectList, separate from the editor, holding objects read back
        // from the opened zones dataset.
        ObjectList selection = ObjectList.forPlain("selection", null, null);
        selection.replace(new ObjectWrapper[] {new ObjectWrapper(zoneSet, read.getDefinition(), read.findObject(1)),
                new ObjectWrapper(zoneSet, read.getDefinition(), read.findObject(2))});
        return selection;
    }

    @Test
    void extractsAndCutsTheObjectsWithinTheSelectedAreas() throws Exception {
        try (TestMaps maps = new TestMaps()) {
            ObjectList selection = select(maps);
            String source = dir.resolve("network.ovf").toString();
            // The source is opened in the client before the extractor is built on its path.
            maps.client.openDataSet(source);
            AreaExtractor extractor = new AreaExtractor(maps.client, selection, maps.dataSetList, source);
            // One-element arrays hold what the listener reports, because the anonymous class can
            // only capture effectively final locals.
            String[] result = new String[1];
            int[] counts = new int[2];
            extractor.addListener(new I_ListenerList.Listener() {
                @Override
                public void changedAreas(int areaCount) {
                    counts[0] = areaCount;
                }

                @Override
                public void extracted(String resultName, int objectCount) {
                    result[0] = resultName;
                    counts[1] = objectCount;
                }
            });
            /* The open line of the selection is no area. */
            assertEquals(1, counts[0]);

            extractor.setCutObjects(true);
            extractor.doExtract();
            // The result is network_extract.ovf beside the source. The count of 2 is pole 1 plus
            // the road, since pole 2 at x 150 lies outside the square.
            assertEquals(new File(dir.toFile(), "network_extract.ovf").getPath(), result[0]);
            assertEquals(2, counts[1]);
            I_DataSet extracted = TestMaps.open(result[0]);
            assertEquals(1, extracted.getModel(1L).getObjectCount());
            // Model 1 keeps only pole 1, with id 1.
            assertEquals(1, extracted.getModel(1L).getObject(0).getObjectId());
            /* The road is cut at x 40. */
            Coordinate[] road = extracted.getModel(2L).getObject(0).getSpatialObject().listCoordinates();
            // Cut to the square, the road keeps two coordinates, and its far end moves from x 100
            // to x 40.
            assertEquals(2, road.length);
            assertEquals(40, Math.max(road[0].getX(), road[1].getX()), 1e-9);

            /* A second extraction gets a free name; without cut the road keeps its length. */
            extractor.setCutObjects(false);
            extractor.doExtract();
            // network_extract.ovf already exists, so the second run writes network_extract2.ovf.
            assertEquals(new File(dir.toFile(), "network_extract2.ovf").getPath(), result[0]);
            road = TestMaps.open(result[0]).getModel(2L).getObject(0).getSpatialObject().listCoordinates();
            assertEquals(100, Math.max(road[0].getX(), road[1].getX()), 1e-9);

            /* Without areas nothing is written. */
            selection.clear();
            // Clearing the selection reports 0 areas straight away.
            assertEquals(0, counts[0]);
            extractor.doExtract();
            // The run still calls the listener, with a null name and a count of 0.
            assertNull(result[0]);
            assertEquals(0, counts[1]);
        }
    }
}
