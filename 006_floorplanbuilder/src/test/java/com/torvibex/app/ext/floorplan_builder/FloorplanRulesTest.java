/*
 * Checks the editing rules of the floor plan side bar against a FloorplanDesktop whose Rooms model
 * already holds one room, object 7, with corners (20,20), (80,20), (80,60) and (20,60). Each test
 * makes a model recordable, starts a side bar function, and feeds it points through place() the
 * way a click does. It then reads the stored objects back from the dataset to check object counts
 * and outlines. Every test gets a new temporary folder and desktop, so each starts with one room
 * and no symbols.
 */
package com.torvibex.app.ext.floorplan_builder;

import static com.torvibex.app.ext.floorplan_builder.FloorplanBuilderTest.ROOMS;
import static com.torvibex.app.ext.floorplan_builder.FloorplanBuilderTest.SYMBOLS;
import static com.torvibex.app.ext.floorplan_builder.FloorplanBuilderTest.assertXY;
import static com.torvibex.app.ext.floorplan_builder.FloorplanBuilderTest.symbol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the floor plan functions keep: what an area needs, where an added corner goes, what
 * placing a symbol needs, and when the side bar takes in a change of the datasets.
 */
class FloorplanRulesTest {

    /**
     * JUnit gives each test a new folder, into which FloorplanDesktop writes floorplan.ovf.
     */
    @TempDir
    Path dir;

    /**
     * Built in open() before each test and closed in close() after it.
     */
    private FloorplanDesktop map;

    @BeforeEach
    void open() throws Exception {
        /* A room (20,20)-(80,60) is already drawn. */
        Model rooms = Model.create(ROOMS);
        // The outline of the room, whose last side runs from (20,60) back to (20,20); the adjust
        // test inserts a corner into that side.
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.addPart(SPart.fromCoordinates(new Coordinate[] {xy(20, 20), xy(80, 20), xy(80, 60), xy(20, 60)}, true));
        // The fixed id 7 lets the tests read the room back with readObject(ROOMS.getId(), 7)
        // without a selection.
        rooms.addObject(new SpatialInformationObject(7, new SpatialArea(path), new AttributeSet[0]), true);
        // Both models are written into the OVF file that the desktop opens, so the room is stored
        // before the side bar starts.
        map = new FloorplanDesktop(dir, rooms, Model.create(SYMBOLS));
    }

    @AfterEach
    void close() throws Exception {
        map.close();
    }

    private static Coordinate xy(double x, double y) {
        return CoordinateModel.CM_2D.createXY(x, y);
    }

    /**
     * The cast throws ClassCastException when no place function is active, so the check that
     * adjusting does not start uses instanceof instead.
     */
    private PlacePointFunction3D placing() {
        return (PlacePointFunction3D) map.manager.getActiveFunction();
    }

    /**
     * The point goes into the function's list before the side bar is told, the same order as a
     * click, so the side bar sees it among the placed points.
     */
    private void place(PlacePointFunction3D function, double x, double y) {
        OPoint3D point = new OPoint3D(x, y, 0.0, false);
        function.getPointList().add(point);
        map.sideBar.pointPlaced(function, point);
    }

    /**
     * Reads the count from the dataset on each call, so it reflects every stored edit.
     */
    private int count(long modelId) throws Exception {
        return map.dataSet.getModel(modelId).getObjectCount();
    }

    /**
     * Two corners are too few for an area, and three corners make nothing while a point model is
     * recordable.
     */
    @Test
    void anAreaNeedsThreeCornersAndAModelOfAreas() throws Exception {
        map.record(ROOMS);
        map.sideBar.startCreateArea();
        PlacePointFunction3D function = placing();
        place(function, 100, 20);
        place(function, 150, 20);
        function.doFinishPlacing();
        assertEquals(1, count(ROOMS.getId()));
        // The placed points are cleared even though no area was stored, so the next attempt starts
        // with no corners.
        assertEquals(0, function.getPointCount());

        /* With the symbols (points) recordable, three corners make nothing either. */
        map.record(SYMBOLS);
        // The same function is still active; record() changes only the model that would receive
        // the area.
        place(function, 100, 20);
        place(function, 150, 20);
        place(function, 150, 80);
        function.doFinishPlacing();
        assertEquals(1, count(ROOMS.getId()));
        assertEquals(0, count(SYMBOLS.getId()));
    }

    @Test
    void aCornerGoesIntoTheSideItLengthensLeastAndOnlyOneAreaIsAdjusted() throws Exception {
        /* Nothing selected: adjusting does not start. */
        map.sideBar.startAdjustArea();
        // With no selection, startAdjustArea leaves the active function as it was.
        assertFalse(map.manager.getActiveFunction() instanceof PlacePointFunction3D);

        // Selects room 7 the way the desktop selection holds it, wrapped with its dataset and
        // model.
        map.desktop.getSelectedObjectList().replace(new ObjectWrapper[] {
            new ObjectWrapper(map.dataSet, ROOMS, map.dataSet.readObject(ROOMS.getId(), 7))});
        map.sideBar.startAdjustArea();
        PlacePointFunction3D function = placing();
        /* Left of the room: into the closing side (20,60)-(20,20); then right of it: into (80,20)-(80,60). */
        place(function, 10, 40);
        place(function, 90, 40);
        // For (10,40), the closing side grows from 40 to 22.36 + 22.36 = 44.72, a growth of 4.72,
        // while the lower side would grow from 60 to 22.36 + 72.80 = 95.16. The new corner is
        // therefore appended after (20,60). For (90,40), the right side also grows by 4.72 and
        // takes the corner between (80,20) and (80,60), which moves the later corners up by one
        // index.
        Coordinate[] outline = map.dataSet.readObject(ROOMS.getId(), 7).getSpatialObject().listCoordinates();
        assertXY(80, 20, outline[1]);
        assertXY(90, 40, outline[2]);
        assertXY(80, 60, outline[3]);
        assertXY(20, 60, outline[4]);
        assertXY(10, 40, outline[5]);
    }

    @Test
    void aSymbolNeedsOneChosenAndAModelOfPoints() throws Exception {
        map.record(ROOMS);
        map.sideBar.symbolSelected(null, symbol("window"));
        // The place function started by choosing the symbol; it is reused after each record()
        // call.
        PlacePointFunction3D function = placing();
        place(function, 40, 40);
        // With the area model recordable, the point adds nothing to the rooms.
        assertEquals(1, count(ROOMS.getId()));

        /* Points without a legend reading their symbol name are placed all the same. */
        map.record(SYMBOLS);
        place(function, 40, 40);
        assertEquals(1, count(SYMBOLS.getId()));
        ObjectWrapper placed = map.desktop.getSelectedObjectList().get(0);
        // With no legend set, the point is stored without attribute sets. In FloorplanBuilderTest,
        // linkSymbolName sets a legend, and the name then lands in attribute set 0.
        assertEquals(0, map.dataSet.readObject(SYMBOLS.getId(), placed.getObject().getObjectId()).getAttributeSetCount());

        /* Once no symbol is chosen, points place nothing. */
        map.sideBar.symbolSelected(null, null);
        // The function is still active, but with the choice cleared the click stores nothing.
        place(function, 60, 40);
        assertEquals(1, count(SYMBOLS.getId()));
    }

    @Test
    void theSideBarTakesInOpenedAndClosedDatasetsButNotEditsOfTheFloorPlan() throws Exception {
        List<I_OrbitClient> told = new ArrayList<>();
        // Records the client passed to each init call, so the size of told counts the
        // notifications.
        map.client.addDataSetListener(new OrbitClientAdapter() {
            @Override
            public void init(I_OrbitClient client) {
                told.add(client);
            }
        });
        String file = dir.resolve("level2.ovf").toString();
        // A second dataset with the same Rooms definition, in its own file.
        OVFFile.writeFile(file, 1, false, false, false, new Model[] {Model.create(ROOMS)});
        I_DataSet level2 = map.client.openDataSet(file);
        // Opening it gives exactly one init call.
        assertEquals(1, told.size());

        /* Drawing in the floor plan changes a dataset that is no point cloud. */
        map.record(ROOMS);
        map.sideBar.startCreateArea();
        PlacePointFunction3D function = placing();
        place(function, 100, 20);
        place(function, 150, 20);
        place(function, 150, 80);
        function.doFinishPlacing();
        // The preset room plus the new one proves the edit was stored, yet no further init call
        // follows.
        assertEquals(2, count(ROOMS.getId()));
        assertEquals(1, told.size());

        // Closing level2 by its name gives a second init call, with the desktop's client as
        // argument.
        map.client.closeDataSet(level2.getDataSetName());
        assertEquals(2, told.size());
        assertEquals(map.client, told.get(1));
    }
}
