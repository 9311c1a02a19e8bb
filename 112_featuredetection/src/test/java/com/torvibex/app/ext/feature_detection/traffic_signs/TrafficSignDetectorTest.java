/*
 * Builds an intensity cloud with a ground, a post and a bright square face, runs
 * TrafficSignDetector from a click on the face, and checks where the returned sign lies. Two
 * further tests call the parts directly: merging of TrafficSignCandidate point sets, and
 * VerticalPlane fitted to points on the vertical plane x = y, with its distance, 2D bounds and the
 * shape library size.
 */
package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.reflectors.IntensityCloud;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The traffic sign job: a point on a bright square sign (0.6 m, 2.2 to 2.8 m high) beside the road
 * gives the sign; the vertical plane of the sign points and the shape library; no data set gives
 * nothing.
 */
class TrafficSignDetectorTest {

    @Test
    void aPointOnASignGivesTheSign(@TempDir File dir) throws Exception {
        // Dim ground 10 by 10 m at intensity 1000.
        IntensityCloud cloud = new IntensityCloud().grid(0, 0, 10, 10, 0.1, 0.0, 1000);
        // A grid whose corners coincide at (5, 4.98) is laid at each height from 0.1 to 2.1,
        // forming the post just behind the sign face at y 5.
        for (double z = 0.1; z <= 2.1; z += 0.05) cloud.grid(5, 4.98, 5, 4.98, 0.05, z, 1000);
        // The face spans x 4.7 to 5.3 and z 2.2 to 2.8 at y 5, every 0.02 m, at intensity 50000
        // against 1000 for the ground and post.
        for (double x = 4.7; x <= 5.3 + 1e-9; x += 0.02)
            for (double z = 2.2; z <= 2.8 + 1e-9; z += 0.02) cloud.points.add(new double[] {x, 5.0, z, 50000});
        I_DataSet dataSet = TestClouds.dataSet(cloud.write(new File(dir, "road.opc")));
        TrafficSignDetector detector = new TrafficSignDetector();
        // The click (5, 5, 2.5) is the centre of the face.
        ArrayList<DetectedFeature> features = detector.detectFeatures("semi_automated", dataSet, new Coord3dDouble(TestClouds.X0 + 5, TestClouds.Y0 + 5, 2.5),
                TestClouds.CRS, new TreeMap<String, Object>(), new TreeMap<String, Object>(), null);
        assertEquals(1, features.size());
        SpatialBounds b = features.get(0).getObject().getSpatialObject().getBounds();
        // The sign is placed at the face centre: x within 0.1 m of 5 and height within 0.15 m of
        // 2.5.
        assertEquals(5.0, b.getCenterX() - TestClouds.X0, 0.1);
        assertEquals(2.5, b.getCenterZ(), 0.15);

        // Without a data set the result is null.
        assertNull(detector.detectFeatures("semi_automated", (I_DataSet) null, new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 2.5), TestClouds.CRS,
                new TreeMap<String, Object>(), new TreeMap<String, Object>(), null));
    }

    @Test
    void aCandidateWithoutAValueMergesOneWithAValue() {
        // The first points run x 0 to 0.4 and the second x 1.0 to 1.4, two 0.4 m pieces 0.6 m
        // apart.
        List<CloudPoint> first = new ArrayList<>();
        List<CloudPoint> second = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            first.add(CloudPoint.create(0, i * 0.1, 0, 2, 0, 0));
            second.add(CloudPoint.create(0, 1 + i * 0.1, 0, 2, 0, 0));
        }
        // The cast to Double selects the constructor that takes a value, here none.
        TrafficSignCandidate candidate = new TrafficSignCandidate(first, (Double) null, "first", new String[] {"issue", "description", "advice"});
        candidate.mergeWith(second, 2.5, "second");
        assertEquals(1.4, candidate.getBounds().getMaxX(), 1e-9);
        // 0.7 is both the midpoint of the merged bounds (0 to 1.4) and the mean of all ten x
        // values, so the merged points count either way.
        assertEquals(0.7, candidate.getCenter().getX(), 1e-9);
    }

    @Test
    void theVerticalPlaneOfASignAndItsShape() {
        List<CloudPoint> points = new ArrayList<>();
        // Points lie on the vertical plane x = y, for x 0 to 1 and z 0 to 0.5.
        for (double x = 0; x <= 1.0 + 1e-9; x += 0.1) for (double z = 0; z <= 0.5 + 1e-9; z += 0.1) points.add(CloudPoint.create(0, x, x, z, 0, 0));
        VerticalPlane plane = VerticalPlane.fromCloudPoints(points);
        // (2, 2, 7) lies on x = y, so its distance is 0 whatever its height.
        assertEquals(0, plane.distanceTo(CloudPoint.create(0, 2, 2, 7, 0, 0)), 1e-9);
        // The distance of (1, 0) from the line x = y is |1 − 0| / √2 = √0.5.
        assertEquals(Math.sqrt(0.5), plane.distanceTo(CloudPoint.create(0, 1, 0, 0, 0, 0)), 1e-9);
        SpatialBounds world = new SpatialBounds();
        world.addXYZ(0, 0, 0);
        world.addXYZ(1, 1, 0.5);
        // The world bounds have a height range of 0.5, and the 2D bounds have a y size of 0.5, so
        // the vertical axis becomes the 2D y axis.
        SpatialBounds b = plane.convertBoundsTo2D(world);
        assertEquals(0.5, b.getSizeY(), 1e-9);
        assertEquals(6, Shape.getLibrary().size());
    }
}
