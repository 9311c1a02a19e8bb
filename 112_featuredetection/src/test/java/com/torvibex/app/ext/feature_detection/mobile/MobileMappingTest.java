/*
 * Checks the static MobileMapping helpers: finding photo positions in a vector data set around a
 * point, projecting world positions into a panorama photo's pixels, and opening a project file.
 * Photo positions are written as 3D points 2 m up, offset from TestClouds.X0 and Y0. They are read
 * through an OrbitClient that is opened before use and closed afterwards.
 */
package com.torvibex.app.ext.feature_detection.mobile;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The mapping facade: photos near a position come nearest first and only within the radius, a
 * panorama sees positions a quarter turn apart a quarter of its width apart, and a missing project
 * is reported.
 */
class MobileMappingTest {

    /**
     * Places a point x east and y north of the test origin at 2 m, the same height as the search
     * position, so distances are purely horizontal.
     */
    private static SpatialPoint at(double x, double y) {
        return SpatialPoint.create(CoordinateModel.CM_3D, new Coord3dDouble(TestClouds.X0 + x, TestClouds.Y0 + y, 2));
    }

    @Test
    void photosNearAPositionComeNearestFirst(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        String file = TestClouds.writeVectors(new File(dir, "photos.ovf"), 1, ModelDefinition.POINT, at(8, 0), at(3, 0), at(30, 0), at(0, 5));
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            I_DataSet photos = client.openDataSet(file);
            // From the origin the four photos lie 8, 3, 30 and 5 m away. With radius 10 the one at
            // 30 is dropped and the rest come back ordered 3, 5, 8, which is why the expected X
            // offsets are 3, 0 and 8.
            ObjectWrapper[] found = MobileMapping.findPhotos(photos, TestClouds.CRS, new OPoint3D(TestClouds.X0, TestClouds.Y0, 2, false), 10);
            assertEquals(3, found.length);
            double[] xs = new double[3];
            for (int i = 0; i < 3; i++) xs[i] = found[i].getObject().getSpatialObject().listCoordinates()[0].getX() - TestClouds.X0;
            assertEquals(3, xs[0], 1e-6);
            assertEquals(0, xs[1], 1e-6);
            assertEquals(8, xs[2], 1e-6);
            // A null data set gives an empty array, not null.
            assertEquals(0, MobileMapping.findPhotos(null, TestClouds.CRS, new OPoint3D(0, 0, 0, false), 10).length);
        } finally {
            // The client is closed even when an assertion fails.
            client.close();
        }
    }

    @Test
    void aPanoramaSeesAQuarterTurnAsAQuarterOfItsWidth() {
        // The panorama is 2048 by 1024 pixels. As the expected values below use, 2048 columns span
        // a full turn and 1024 rows span 180 degrees; the camera stands at the origin, 2 m up.
        PhotoProjection photo = new PhotoProjection(new PanoramaCamera("cam", 0, 2048, 1024, 0.5, 0.5), TestClouds.CRS,
                new OPoint3D(TestClouds.X0, TestClouds.Y0, 2, false), 0, 0, 0);
        Point2D.Double east = MobileMapping.getPixelPosition(photo, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 10, TestClouds.Y0, 2, false));
        Point2D.Double north = MobileMapping.getPixelPosition(photo, TestClouds.CRS, new OPoint3D(TestClouds.X0, TestClouds.Y0 + 10, 2, false));
        Point2D.Double high = MobileMapping.getPixelPosition(photo, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 10, TestClouds.Y0, 7, false));
        assertNotNull(east);
        assertNotNull(north);
        double columns = Math.abs(east.x - north.x);
        // East and north are a quarter turn apart, 2048 / 4 = 512 columns. Taking the smaller of
        // the gap and its wraparound lets the check pass whichever way the columns turn and across
        // the seam at the image edge, within 2 pixels.
        assertEquals(512, Math.min(columns, 2048 - columns), 2);
        /* A horizontal ray is on the middle row; a higher position is nearer the top, same column. */
        assertEquals(512, east.y, 2);
        assertEquals(east.x, high.x, 1e-6);
        // The high point is 5 m up at 10 m, an elevation of atan2(5, 10), about 26.57 degrees. At
        // 1024 rows per 180 degrees that is about 151 rows above the middle, near row 361.
        assertEquals(512 - 1024 * Math.toDegrees(Math.atan2(5, 10)) / 180, high.y, 2);
    }

    @Test
    void aMissingProjectIsReported(@TempDir File dir) {
        // A missing path and a null path must both raise FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> MobileMapping.openProject(new File(dir, "none.omr").getPath()));
        assertThrows(FileNotFoundException.class, () -> MobileMapping.openProject(null));
    }
}
