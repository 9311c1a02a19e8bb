/*
 * Exercises trajectory adjustments, which map a time to an offset, and the OPC tools that select
 * and shift points by their GPS time. A TAdjustment gets a time range and control points through
 * addPoint, and must be calculated before getAdjustment fills an offset. TAdjustments then picks
 * the adjustment whose range holds a given time. The second test writes a two-layer grid with GPS
 * times, clips out the first layer by time and moves the second layer east.
 */
package com.torvibex.orbitx.pointcloud.tool.trajectory;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Trajectory adjustments: offsets interpolated between control points over a time range, and the
 * point cloud parts they clip and move.
 */
class TrajectoryAdjustmentTest {

    private static TControlPoint offsetX(double dx) {
        // The first OPoint3D holds the shift dx along x; its other coordinates and the whole
        // second OPoint3D are zero.
        return new TControlPoint("28992", new OPoint3D(dx, 0, 0, false), new OPoint3D(0, 0, 0, false));
    }

    /**
     * The boolean result of getAdjustment is ignored, so outside the range this returns whatever x
     * the freshly created point keeps.
     */
    private static double x(TAdjustment adjustment, double t) {
        OPoint3D offset = OPoint3D.create();
        adjustment.getAdjustment(t, offset);
        return offset.getX();
    }

    @Test
    void offsetsAreInterpolatedWithinTheRange() {
        TAdjustment line = new TAdjustment("Adjust", 100, 200);
        line.addPoint(120, offsetX(1));
        line.addPoint(160, offsetX(3));
        line.calculate();
        assertEquals(2, line.size());
        // Linear between the points, to zero at the range ends (cap 0), zero outside.
        assertEquals(0.5, x(line, 110), 1e-9);
        // Traced: at 140, halfway between (120, 1) and (160, 3), the offset is 2; at 180, halfway
        // between (160, 3) and the range end (200, 0), it is 1.5; at 110 it is 0.5, halfway from
        // (100, 0) to (120, 1).
        assertEquals(2.0, x(line, 140), 1e-9);
        assertEquals(1.5, x(line, 180), 1e-9);
        assertEquals(0.0, x(line, 250), 1e-9);
        assertFalse(line.getAdjustment(250, OPoint3D.create()));

        // Extending the end cap keeps the last offset; a (natural cubic) curve passes through the
        // points and bends between them: through (100,0), (120,1), (160,1) it reaches 1.25 at 140.
        TAdjustment curve = new TAdjustment("Adjust", 100, 200);
        curve.addPoint(120, offsetX(1));
        curve.addPoint(160, offsetX(1));
        curve.setEndCap(1);
        curve.calculate("curve");
        assertEquals(1.0, x(curve, 120), 1e-9);
        assertEquals(1.25, x(curve, 140), 1e-9);
        // At 190, after the last point at 160, the held end offset of 1 applies instead of falling
        // to zero at 200.
        assertEquals(1.0, x(curve, 190), 1e-9);

        // The list finds the adjustment of a time.
        TAdjustment neutral = new TAdjustment(300, 400);
        neutral.calculate();
        TAdjustments all = new TAdjustments(new TAdjustment[] { line, neutral });
        OPoint3D offset = OPoint3D.create();
        assertSame(neutral, all.getAdjustment(350, offset));
        assertTrue(offset.isZero());
        // 250 lies in neither range, 100 to 200 or 300 to 400, so the list returns null.
        assertNull(all.getAdjustment(250, offset));
    }

    /** An OPC file of a 10 x 10 x 2 grid whose point i has GPS time 1e9 + i. */
    private static String opc(File dir) throws Exception {
        File grid = new File(dir, "run.testgrid");
        // 10 x 10 x 2 gives 200 points, and x runs from 1000 to 1004.5 in steps of 0.5.
        Files.write(grid.toPath(), "origin.x=1000\norigin.y=2000\ncount.x=10\ncount.y=10\ncount.z=2\nspacing=0.5\n".getBytes("UTF-8"));
        File opc = new File(dir, "run.opc");
        Properties options = new Properties();
        // Stores the GPS time attribute in the OPC file; the clipping and moving below select
        // points by it.
        options.setProperty("write.attribute." + StandardAttributes.GPS_TIME.getName(), "true");
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        assertNull(OPCFile.writeFile(opc.getPath(), "28992", source, options, null));
        source.close();
        return opc.getPath();
    }

    @Test
    void partsOfAPointCloudAreClippedAndMovedByTime(@TempDir File dir) throws Exception {
        String opc = opc(dir);

        // The first layer has times 1e9 .. 1e9 + 99.
        File part = new File(dir, "part.opc");
        assertNull(OPCTrajectory.clipPart(opc, 1.0e9, 1.0e9 + 99, false, part.getPath(), null));
        PointCloudReaderMR clipped = OPCTrajectory.openPointCloud(part.getPath());
        // Times 1e9 to 1e9 + 99 are 100 values, so both ends of the clip range are included.
        assertEquals(100, clipped.getPointCount());
        clipped.close();

        // Moving the second layer 2 m east.
        TAdjustment move = new TAdjustment("Adjust", 1.0e9 + 100, 1.0e9 + 199);
        move.addPoint(1.0e9 + 100, offsetX(2));
        // With caps of 1 at both ends and a single point at the range start, the offset of 2 is
        // expected over the whole second layer, as the loop below checks.
        move.setStartCap(1);
        move.setEndCap(1);
        move.calculate();
        PointCloudReaderMR reader = OPCTrajectory.openPointCloud(opc);
        File moved = new File(dir, "moved.opc");
        assertNull(OPCTrajectory.adjustPart(reader, move, "./run.opc", moved.getPath(), null));
        reader.close();
        PointCloudProvider points = StandardProvider.create(moved.getPath(), ReadRequest.getGeometryAndAttributes());
        int n = 0;
        for (CloudPoint p; (p = points.nextPoint()) != null; n++) {
            AttributeValue t = p.getNamedAttributeValue(StandardAttributes.GPS_TIME.getName());
            // Each layer spans 4.5 m in x, so a point must lie within 4.5 m east of 1000, or east
            // of 1002 once its time is in the moved range.
            double expectedMinX = (t.getFloat8() >= 1.0e9 + 100) ? 1002.0 : 1000.0;
            assertTrue(p.getX() >= expectedMinX - 1e-3 && p.getX() <= expectedMinX + 4.5 + 1e-3, "x " + p.getX());
        }
        points.close();
        assertEquals(200, n);
    }
}
