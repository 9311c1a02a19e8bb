/*
 * Checks the measuring arithmetic without a display. MeasureObjectUtil splits the length of a line
 * into three parts: in space, on the ground and in height. It also gives the height and slope of a
 * line. DrawUtil finds vertices by index and the crossing of two lines. The last test opens a
 * geographic map window and measures by clicks through the distance measure function. Its listener
 * collects length, area and angle for each update, and the test reads the last entry.
 */
package com.torvibex.orbitx.uif.measure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.MapWindow;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureObjectUtil;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * The arithmetic of the measurements: lengths split into ground and height, the height and slope
 * of a measured line, and the 2D measure of a geographic view in metres on the ground.
 */
class MeasureArithmeticTest {

    /**
     * The arguments are flat x, y, z triples. Integer division drops any values that do not fill a
     * whole triple. The result is one part in a 3D path.
     */
    private static MeasureObject line(String crs, double... xyz) {
        Coordinate[] coordinates = new Coordinate[xyz.length / 3];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new Coord3dDouble(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]);
        }
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.addPart(SPart.fromCoordinates(coordinates, false));
        return new MeasureObject(crs, new SpatialLine(path));
    }

    @Test
    void lengthsAddUpSegmentsInSpaceOnTheGroundAndInHeight() {
        /* 30 m east rising 2 m, then 40 m north on the level, then straight up 15 m. */
        MeasureObject polyline = line("32631", 500000, 5600000, 10, 500030, 5600000, 12, 500030, 5600040, 12,
                500030, 5600040, 27);
        // Expected results: in space, hypot(30, 2) + 40 + 15 ≈ 30.067 + 55 = 85.067. On the
        // ground, 30 + 40 = 70, since the vertical leg adds nothing. In height, 2 + 0 + 15 = 17. A
        // tolerance of 1e-6 expects plain grid metres.
        assertArrayEquals(new double[] {Math.hypot(30, 2) + 40 + 15, 70, 17},
                MeasureObjectUtil.calculateLengths(polyline, "32631"), 1e-6);
        // A null object must give three zeros, not an exception.
        assertArrayEquals(new double[] {0, 0, 0}, MeasureObjectUtil.calculateLengths(null, "32631"));
    }

    @Test
    void aVerticalMeasurementGivesItsHeightAndARisingOneItsSlope() {
        MeasureObject vertical = line("32631", 500000, 5600000, 10, 500000, 5600000, 25);
        assertEquals(15, MeasureObjectUtil.getDistanceZ(vertical), 1e-3);
        assertEquals(0, MeasureObjectUtil.getDistanceXY(vertical), 1e-3);
        MeasureObject rising = line("32631", 500000, 5600000, 10, 500030, 5600000, 12);
        assertEquals(2, MeasureObjectUtil.getDistanceZ(rising), 1e-3);
        // The slope is in percent: 2 m over 30 m gives 2 / 30 * 100 ≈ 6.67.
        assertEquals(2 / 30.0 * 100, MeasureObjectUtil.getSlope(rising), 1e-2);
    }

    @Test
    void aVertexPastTheLastOneIsNoCoordinate() {
        MeasureObject line = line("32631", 500000, 5600000, 10, 500030, 5600000, 12);
        // A two-vertex line has the indices 0 and 1, so index 2 is past the end and gives null.
        assertNotNull(DrawUtil.getCoordinateIndex(line.getSpatialObject(), 1));
        assertNull(DrawUtil.getCoordinateIndex(line.getSpatialObject(), 2));
    }

    @Test
    void twoParallelLinesHaveNoAnglePoint() {
        /* The angle of two lines is measured at their intersection; parallel lines have none. */
        OPoint3D corner = DrawUtil.getAnglePointWith4Points(new OPoint3D(0, 0, 0, false), new OPoint3D(10, 0, 0, false),
                new OPoint3D(0, 5, 0, false), new OPoint3D(10, 5, 0, false));
        // The lines y = 0 and y = 5 are parallel and never cross.
        assertNull(corner);
        // The second segment runs from (4, 3) to (4, 8) and never reaches y = 0. It is the line
        // through it, x = 4, that crosses y = 0 at (4, 0).
        corner = DrawUtil.getAnglePointWith4Points(new OPoint3D(0, 0, 0, false), new OPoint3D(10, 0, 0, false),
                new OPoint3D(4, 3, 0, false), new OPoint3D(4, 8, 0, false));
        assertEquals(4, corner.getX(), 1e-9);
        assertEquals(0, corner.getY(), 1e-9);
    }

    @Test
    void aGeographicViewMeasuresMetresOnTheGround() throws Exception {
        try (MapWindow map = new MapWindow("4326", 0, 0)) {
            /* 0.002 degrees of longitude by 0.001 of latitude at 50.5 N, 1e-5 degrees a pixel. */
            ViewDefinition view = map.viewport.getViewDefinition();
            // Across 200 pixels, 0.002 degrees is 1e-5 degrees a pixel, and 0.001 degrees over 100
            // pixels is the same.
            view.setBoxSystemArea(3.0, 50.5, 3.002, 50.501, 0.0);
            // The edited definition is handed back to the viewport so the new box is the one the
            // clicks are read in.
            map.viewport.setViewDefinition(view);
            MeasureFunctionGroup group = new MeasureFunctionGroup(map.manager);
            ArrayList<Double[]> measures = new ArrayList<Double[]>();
            group.getDistanceMeasureFunction().addMeasureListener(
                    (function, length, area, angle) -> measures.add(new Double[] {length, area, angle}));
            group.getDistanceMeasureFunction().getStartAction().doAction();

            // Pixel (0, 100) is world (3.0, 50.5) and pixel (200, 100) is (3.002, 50.5), so both
            // points lie on the 50.5 N parallel.
            map.click(0, 100, 1);
            map.click(200, 100, 1);
            /* The parallel's radius on the WGS 84 ellipsoid times the angle. */
            double lat = Math.toRadians(50.5);
            // 0.00669437999014 is the squared first eccentricity of WGS 84, and 6378137 m is its
            // semi-major axis.
            double e2 = 0.00669437999014;
            // The prime vertical radius a / sqrt(1 - e2 sin² lat) times cos lat gives the
            // parallel's radius, about 4 065 100 m here. Times 0.002 degrees in radians, that is
            // about 141.9 m.
            double radius = 6378137 * Math.cos(lat) / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
            Double[] last = measures.get(measures.size() - 1);
            assertEquals(radius * Math.toRadians(0.002), last[0], 0.1);
            // Two points enclose no area and make no angle, so both of these stay null.
            assertNull(last[1]);
            assertNull(last[2]);
        }
    }
}
