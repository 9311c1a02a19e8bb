/*
 * Covers the trajectory path. A CSV file is read into a Trajectory by DataSetReader2, written to
 * an OVF file, and read back through DataSetReader. A line model written as OVF is also read as a
 * trajectory. The tests check SimplifiedTrajectory splitting points into parts, building path
 * lines, and measuring line length. The CSV and OVF drivers are added to the static driver
 * registry before each test and removed after it.
 */
package com.torvibex.app.ext.panorama.trajectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trajectory of a run: imported from a CSV file into the trajectory file of the run and read
 * back; its simplified lines and the path lines the extensions build on.
 */
class TrajectoryTest {

    @TempDir
    Path dir;

    @BeforeEach
    void drivers() {
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    @AfterEach
    void removeDrivers() {
        ResourceDriverManager.removeDriver(CSVDriver.class.getName());
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    /**
     * Every test point has a height of 50.0 and 0.0 as its fourth value. Only x, y and the time
     * string vary.
     */
    private static TPoint point(double x, double y, String time) {
        return new TPoint(x, y, 50.0, 0.0, time);
    }

    @Test
    void importedTrajectoryIsStoredAndReadBack() throws Exception {
        /* A CSV of a drive, not in time order, with a point 20 cm after another. */
        File csv = dir.resolve("import_trajectory.csv").toFile();
        // The rows are separated by semicolons and end in CRLF, with column names in the header
        // row. The 600000.2 row lies 0.2 m from the 600000 row.
        Files.write(csv.toPath(), ("X;Y;Z;GPSTime;Error\r\n"
                + "600010;5700000;50;1002.5;0.08\r\n"
                + "600000;5700000;50;1000.5;0.02\r\n"
                + "600000.2;5700000;50;1000.6;0.02\r\n"
                + "600020;5700000;51;1004.5;0.30\r\n").getBytes(StandardCharsets.UTF_8));
        DataSetReader2 reader = new DataSetReader2(csv.getPath());
        Trajectory imported = new Trajectory();
        imported.read(reader, 1.0, true, "32631");
        reader.close();
        File ovf = dir.resolve("trajectory/trajectory.ovf").toFile();
        // The OVF file goes into a trajectory subfolder that does not exist yet, and the CSV path
        // is passed along with the points.
        DataSetReader2.writeToFile(ovf.getPath(), csv.getPath(), imported, "32631", null);

        /* Read back: time order, the near point left out, times, errors and CRS kept. */
        Trajectory trajectory = (Trajectory) DataSetReader.readFromFile(ovf.getPath(), 1.0);
        assertEquals("32631", trajectory.getCRS());
        assertEquals("32631", DataSetCRS.getResourceCRS(csv.getPath()));
        ArrayList<TPoint> points = trajectory.getPointList();
        // Four rows minus the point 0.2 m from another leave three.
        assertEquals(3, points.size());
        // After sorting by time the order is 1000.5, 1002.5, 1004.5. The middle point is x 600010,
        // which carries the 0.08 error.
        assertEquals("1000.5", points.get(0).getGPSTime());
        assertEquals("1004.5", points.get(2).getGPSTime());
        assertEquals(0.08, points.get(1).e, 1e-9);
        Coord3dDouble last = trajectory.getPoint(2, null);
        assertEquals(600020.0, last.getX(), 1e-6);
        assertEquals(51.0, last.getZ(), 1e-6);
        // The length is three-dimensional. The first step is 10 m flat, and the second is 10 m in
        // x and 1 m up, giving sqrt(100 + 1).
        assertEquals(10.0 + Math.sqrt(101.0), trajectory.getLength(), 1e-9);
        assertTrue(trajectory.isValidPointIndex(2));
        // Valid indexes run from 0 to size minus one, here 0 to 2.
        assertFalse(trajectory.isValidPointIndex(3));
    }

    @Test
    void aTrajectoryDrawnAsALineGivesItsVerticesWithoutTimes() throws Exception {
        // The 3D line model is named Trajectory.
        ModelDefinition definition = new ModelDefinition(1, "Trajectory", CoordinateModel.CM_3D, 5, ModelDefinition.LINE);
        Model model = Model.create(definition);
        model.addObject(new SpatialInformationObject(1, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {
            new Coord3dDouble(0, 0, 1), new Coord3dDouble(10, 0, 1), new Coord3dDouble(10, 10, 1)}, false))), new AttributeSet[0]), true);
        File ovf = dir.resolve("line.ovf").toFile();
        DataSetDescription description = new DataSetDescription("line");
        OrbitClientFactory.writeDataSet(ovf.getPath(), new MemoryDataSet(description, DataSetPermissions.NO_EDITING, new Model[] {model}, null));

        // The three line vertices become points without timestamps. The description set no CRS, so
        // getCRS gives null.
        Trajectory trajectory = (Trajectory) DataSetReader.readFromFile(ovf.getPath(), 0.0);
        assertEquals(3, trajectory.getPointList().size());
        assertFalse(trajectory.getPointList().get(1).hasTimestamp());
        assertNull(trajectory.getCRS());
    }

    @Test
    void simplifiedPartsSplitAtGapsAndKeepTheirEnds() {
        ArrayList<TPoint> points = new ArrayList<TPoint>();
        points.add(point(0, 0, "1"));
        points.add(point(2, 0, "2"));    // closer than 5 to the kept point: left out
        points.add(point(6, 0, "3"));
        points.add(point(8, 0, "4"));    // last of the part: kept
        points.add(point(100, 0, "5"));  // 92 after the last: a new part
        points.add(point(110, 0, "6"));
        points.add(point(500, 0, "7"));  // a part of one point: dropped
        // Traced with 5.0 and 50.0, the x values 0, 6 and 8 form the first part, and 100 and 110
        // form the second. That gives parts of 3 and 2 points.
        ArrayList<ArrayList<TPoint>> parts = SimplifiedTrajectory.simplify(points, null, 5.0, 50.0);
        assertEquals(2, parts.size());
        assertEquals(3, parts.get(0).size());
        assertEquals("4", parts.get(0).get(2).getGPSTime());
        assertEquals(2, parts.get(1).size());
    }

    @Test
    void pathLinesAreLoweredToTheGroundAndCarryTheirTimes() {
        Trajectory trajectory = new Trajectory();
        trajectory.setCRS("32631");
        for (int i = 0; i < 5; i++) {
            // Five points run 2 m apart, from x 600000 to 600008, with times "100" to "104".
            trajectory.addPoint(point(600000 + 2 * i, 5700000, "" + (100 + i)));
        }
        // Without simplifying, five points give four segments. The height 50.0 is lowered by 2.2
        // to 47.8.
        ArrayList<DataSetPathLine> all = SimplifiedTrajectory.getDataSetPathLines(new Trajectory[] {trajectory}, null, false, 2.2);
        assertEquals(4, all.size());
        assertEquals(47.8, all.get(0).getLine().getPoint0().getZ(), 1e-9);
        // Each line carries the times of its start and end points.
        assertEquals("100", all.get(0).getGPSTime1());
        assertEquals("101", all.get(0).getGPSTime2());
        assertEquals("32631", all.get(0).getCRS());
        /* Simplified: points 2 m apart are kept 6 m apart, the end included. */
        ArrayList<DataSetPathLine> simplified = SimplifiedTrajectory.getDataSetPathLines(new Trajectory[] {trajectory}, null, true, 2.2);
        assertEquals(2, simplified.size());
        // The kept x values are 600000, 600006 and the end 600008, which gives two lines. The
        // second ends at the last point, time 104.
        assertEquals("104", simplified.get(1).getGPSTime2());
        // A null trajectory array gives an empty list.
        assertTrue(SimplifiedTrajectory.getDataSetPathLines(null, null, true, 2.2).isEmpty());
    }

    @Test
    void distanceOfTheSimplifiedLinesIsMetric() throws Exception {
        // The model carries SimplifiedTrajectory.MODEL_NAME as its name.
        ModelDefinition definition = new ModelDefinition(1, SimplifiedTrajectory.MODEL_NAME, CoordinateModel.CM_3D, 5, ModelDefinition.LINE);
        Model model = Model.create(definition);
        model.addObject(new SpatialInformationObject(1, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {
            new Coord3dDouble(600000, 5700000, 0), new Coord3dDouble(600003, 5700004, 0), new Coord3dDouble(600003, 5700014, 0)}, false))), new AttributeSet[0]), true);
        DataSetDescription description = new DataSetDescription("simplified");
        description.setCRS("32631");
        MemoryDataSet dataSet = new MemoryDataSet(description, DataSetPermissions.NO_EDITING, new Model[] {model}, null);
        // The first step is 3 by 4, which is 5 m, and the second is 10 m. All heights are 0, so
        // the total is 15 in CRS 32631 units.
        assertEquals(15.0, SimplifiedTrajectory.calculateDistance(dataSet, "32631"), 1e-6);
    }
}
