/*
 * Tests the key-based object operations of PointOperations, LineOperations and AreaOperations
 * against a real OVF dataset written to a temporary folder. Each test builds its own dataset
 * through dataSet(), which writes three empty models to an OVF file and opens it through the
 * client set up in open(). open registers the OVF driver before creating the client, and close
 * undoes both steps in reverse. The tests add objects under the single key attribute ID, then
 * find, move and remove them by that key. They check that a repeated key replaces an object rather
 * than duplicating it, that moves by 3D paths are stored as 2D, and that mismatched input is
 * refused.
 */
package com.torvibex.app.ext.orbit.objects;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The object operations the extensions use to keep their objects in a dataset: points, lines and
 * areas added under a key (an object with the same key is replaced), found, moved and removed by
 * that key, on an OVF dataset opened in an orbit client.
 */
class ObjectOperationsTest {

    /**
     * JUnit gives each test method a fresh temporary folder, so each test's objects.ovf starts
     * empty and no test sees another test's objects.
     */
    @TempDir
    Path dir;

    /**
     * Created and opened before each test and closed after it; every dataset in these tests is
     * opened through it.
     */
    private I_OrbitClient client;

    @BeforeEach
    void open() throws Exception {
        // The driver is registered before the client exists and removed only after it is closed,
        // so the registration does not outlive the test.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
    }

    @AfterEach
    void close() throws Exception {
        // Closed before the driver is removed, the reverse of the order in open.
        client.close();
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    /** A dataset of empty models 1 (points), 2 (lines) and 3 (areas), each with ID and NAME. */
    private I_DataSet dataSet() throws Exception {
        // Model ids are i + 1, so 1, 2 and 3, matching the model numbers the tests pass; each row
        // of kinds pairs a model's fourth constructor argument with its geometry: model 1 gets 1
        // and POINT, model 2 gets 5 and LINE, model 3 gets 6 and AREA.
        Model[] models = new Model[3];
        int[][] kinds = {{1, ModelDefinition.POINT}, {5, ModelDefinition.LINE}, {6, ModelDefinition.AREA}};
        for (int i = 0; i < 3; i++) {
            // Each model gets its own set named "Attributes", the name the tests pass to the
            // overloads that take a set; the refusal test relies on no set named "Other" existing.
            AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            // ID, added first, is the only attribute in KEY; NAME holds the text the tests read
            // back.
            set.add(new AttributeDefinition("ID", "", 4, null));
            set.add(new AttributeDefinition("NAME", "", 8, null));
            ModelDefinition definition = new ModelDefinition(i + 1, "M" + (i + 1), CoordinateModel.CM_2D, kinds[i][0], kinds[i][1]);
            definition.addAttributeSet(set);
            models[i] = Model.create(definition);
        }
        // The models are written to the file first and then opened, so the dataset starts with no
        // objects.
        String file = dir.resolve("objects.ovf").toString();
        OVFFile.writeFile(file, 1, false, false, false, models);
        return client.openDataSet(file);
    }

    /**
     * Turns flat x,y pairs into a one-part 2D path: path(0, 0, 10, 0) gives the coordinates (0,0)
     * and (10,0). An odd count drops the last value, because xy.length / 2 rounds down. The area
     * paths the tests pass repeat their first point as their last.
     */
    private static SPath path(double... xy) {
        Coordinate[] coordinates = new Coordinate[xy.length / 2];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new Coord2dDouble(xy[2 * i], xy[2 * i + 1]);
        }
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.addPart(SPart.fromCoordinates(coordinates, false));
        return path;
    }

    /**
     * NAMES gives the attribute order of every value row; KEY names the attribute whose value
     * identifies an object.
     */
    private static final String[] NAMES = {"ID", "NAME"};
    private static final String[] KEY = {"ID"};

    @Test
    void pointsAreKeptByTheirKey() throws Exception {
        I_DataSet ds = dataSet();

        /* Two points added; the key value is given as text and read as the attribute's integer. */
        PointOperations.addObjects(ds, 1, NAMES, null, KEY,
                new Coordinate[] {new Coord2dDouble(10, 20), new Coord2dDouble(30, 40)},
                new Object[][] {{"7", "well"}, {8, "pole"}});
        // Found by the integer 7 although it was added as the text "7".
        SpatialInformationObject well = PointOperations.findObject(ds, 1, KEY, new Object[] {7});
        assertNotNull(well);
        assertEquals("well", well.getAttribute(ds.getModelDefinition(1), "Attributes", "NAME"));
        // A point's bounds start at the point itself, so the minimum x is its own x, 10.
        assertEquals(10.0, well.getSpatialObject().getBounds().getMin2D().getX(), 1e-9);

        /* The same key again replaces the point rather than adding a second one. */
        PointOperations.addObjects(ds, 1, "Attributes", NAMES, null, KEY,
                new Coordinate[] {new Coord2dDouble(11, 21)}, new Object[][] {{7, "well2"}});
        // Still exactly one object with ID 7 after the second add: the point was replaced, not
        // duplicated.
        assertEquals(1, PointOperations.findObjectIds(ds, 1, KEY, new Object[][] {{7}}).length);
        // The overload that names the attribute set finds the replaced point, now carrying its new
        // NAME.
        assertEquals("well2", PointOperations.findObject(ds, 1, "Attributes", KEY, new Object[] {7})
                .getAttribute(ds.getModelDefinition(1), "Attributes", "NAME"));

        /* Moved by key, then removed by key; a key of no object removes nothing. */
        PointOperations.updateSpatialObject(ds, 1, KEY, new Object[] {8}, new Coord2dDouble(50, 60));
        // The moved point's bounds now start at x 50, not 30.
        assertEquals(50.0, PointOperations.findObject(ds, 1, KEY, new Object[] {8})
                .getSpatialObject().getBounds().getMin2D().getX(), 1e-9);
        PointOperations.removeObject(ds, 1, KEY, new Object[] {7});
        // Key 99 matches no object; the call must not throw, and the next two asserts check that
        // only point 7 is gone.
        PointOperations.removeObjects(ds, 1, KEY, new Object[][] {{99}});
        assertNull(PointOperations.findObject(ds, 1, KEY, new Object[] {7}));
        assertNotNull(PointOperations.findObject(ds, 1, KEY, new Object[] {8}));
    }

    @Test
    void linesAndAreasAreKeptByTheirKey() throws Exception {
        I_DataSet ds = dataSet();

        // The same key is added twice, first with a line to x 10 and then with one to x 20; a
        // maximum x of 20 shows that the second line replaced the first.
        LineOperations.addObjects(ds, 2, NAMES, null, KEY, new SPath[] {path(0, 0, 10, 0)}, new Object[][] {{1, "road"}});
        LineOperations.addObjects(ds, 2, "Attributes", NAMES, null, KEY, new SPath[] {path(0, 0, 20, 0)}, new Object[][] {{1, "road"}});
        assertEquals(20.0, LineOperations.findObject(ds, 2, KEY, new Object[] {1})
                .getSpatialObject().getBounds().getMax2D().getX(), 1e-9);

        // Area 5 is added here; the next call replaces it with the 30 by 30 ring and also adds
        // area 6, in one batch.
        AreaOperations.addObjects(ds, 3, NAMES, null, KEY, new SPath[] {path(0, 0, 10, 0, 10, 10, 0, 0)}, new Object[][] {{5, "lot"}});
        AreaOperations.addObjects(ds, 3, "Attributes", NAMES, null, KEY,
                new SPath[] {path(0, 0, 30, 0, 30, 30, 0, 0), path(50, 50, 60, 50, 60, 60, 50, 50)},
                new Object[][] {{5, "lot"}, {6, "park"}});
        assertEquals(30.0, AreaOperations.findObject(ds, 3, KEY, new Object[] {5})
                .getSpatialObject().getBounds().getMax2D().getX(), 1e-9);
        assertNotNull(AreaOperations.findObject(ds, 3, "Attributes", KEY, new Object[] {6}));
        // Removing 6 leaves area 5 untouched.
        AreaOperations.removeObject(ds, 3, KEY, new Object[] {6});
        assertNull(AreaOperations.findObject(ds, 3, KEY, new Object[] {6}));
    }

    @Test
    void movedLinesAndAreasTakeTheModelsCoordinates() throws Exception {
        I_DataSet ds = dataSet();
        LineOperations.addObjects(ds, 2, NAMES, null, KEY, new SPath[] {path(0, 0, 10, 0)}, new Object[][] {{1, "road"}});
        AreaOperations.addObjects(ds, 3, NAMES, null, KEY, new SPath[] {path(0, 0, 10, 0, 10, 10, 0, 0)}, new Object[][] {{5, "lot"}});

        /* A 3D path moves the objects of the 2D models; they are stored with 2D coordinates. */
        SPath line = new SPath(CoordinateModel.CM_3D);
        // Two points at height 5, from x 0 to 40, for a line model defined as CM_2D.
        line.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(0, 0, 5), new Coord3dDouble(40, 0, 5)}, false));
        LineOperations.updateSpatialObject(ds, 2, KEY, new Object[] {1}, line);
        SPath area = new SPath(CoordinateModel.CM_3D);
        area.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(0, 0, 5), new Coord3dDouble(40, 0, 5),
                new Coord3dDouble(40, 40, 5), new Coord3dDouble(0, 0, 5)}, false));
        AreaOperations.updateSpatialObject(ds, 3, KEY, new Object[] {5}, area);

        SpatialInformationObject road = LineOperations.findObject(ds, 2, KEY, new Object[] {1});
        assertEquals(40.0, road.getSpatialObject().getBounds().getMax2D().getX(), 1e-9);
        // The stored object's coordinate model is CM_2D, not the CM_3D of the path it was moved
        // with.
        assertTrue(road.getSpatialObject().getCoordinateModel().same(CoordinateModel.CM_2D));
        SpatialInformationObject lot = AreaOperations.findObject(ds, 3, KEY, new Object[] {5});
        assertEquals(40.0, lot.getSpatialObject().getBounds().getMax2D().getX(), 1e-9);
        assertTrue(lot.getSpatialObject().getCoordinateModel().same(CoordinateModel.CM_2D));
    }

    @Test
    void wrongKeysAndValuesAreRefused() throws Exception {
        // The first call gives one value, {1}, for the two NAMES, so the pairing fails.
        I_DataSet ds = dataSet();

        /* Names and values must pair up. */
        assertThrows(IllegalArgumentException.class, () -> PointOperations.addObjects(ds, 1, NAMES, null, KEY,
                new Coordinate[] {new Coord2dDouble(0, 0)}, new Object[][] {{1}}));

        /* A move needs exactly one object with the key. */
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> PointOperations.updateSpatialObject(ds, 1, KEY, new Object[] {42}, new Coord2dDouble(0, 0)));
        // The message states how many objects the key matched, 0 here because no point has ID 42.
        assertTrue(e.getMessage().contains("should map to 1 object, not 0"), e.getMessage());

        /* A key in a set the model lacks. */
        assertThrows(RuntimeException.class, () -> LineOperations.addObjects(ds, 2, "Other", NAMES, null, KEY,
                new SPath[] {path(0, 0, 1, 1)}, new Object[][] {{1, "x"}}));
    }
}
