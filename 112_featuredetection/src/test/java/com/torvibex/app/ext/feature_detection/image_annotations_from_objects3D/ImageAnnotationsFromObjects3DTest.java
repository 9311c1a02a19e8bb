/*
 * Projects either a selected object of a street cloud or a given 3D point into photos with
 * ImageAnnotationsFromObjects3D.doAction. It checks which photos get an annotation and where the
 * annotation lies. All input goes in through a map keyed by Params, and the annotations come back
 * under Params.ANNOTATIONS in a result map; annotate() wraps this for the selection input. The
 * expected pixel comes separately from MobileMapping.getPixelPosition for the same camera.
 */
package com.torvibex.app.ext.feature_detection.image_annotations_from_objects3D;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.detector.model.ImageAnnotation;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.tool.image.ImageWriteManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Image annotations from a selected board: the photo facing the board gets its pixel rectangle
 * (or the pixel of its centre), the photo looking away gets nothing, and a photo whose depth
 * raster sees a nearer wall at the board's pixel gets nothing either; without images nothing is
 * annotated.
 */
class ImageAnnotationsFromObjects3DTest {

    /**
     * A 64 x 48 pixel planar camera 1 m above the given local x, y, turned by the given pan angle.
     */
    private static PhotoProjection camera(double x, double y, double pan) {
        return new PhotoProjection(new PlanarCamera("cam", 64, 48, 0.5, 0.5, 0.01, 0.0002), TestClouds.CRS,
                new OPoint3D(TestClouds.X0 + x, TestClouds.Y0 + y, 1, false), pan, 0, 0);
    }

    /**
     * Runs the selection input. The cloud path and one selection pointer name the object, output
     * picks a rectangle or a coordinate, and each DepthImage is a photo to test.
     */
    private static ImageAnnotation[] annotate(String opc, String selection, int output, DepthImage... images) throws Exception {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(Params.INPUT_TYPE, Params.INPUT_TYPE_SELECTION);
        parameters.put(Params.OUTPUT_TYPE, output);
        parameters.put(Params.POINTCLOUD_PATH, opc);
        parameters.put(Params.POINT_CLOUD_SELECTION_POINTERS, new PointCloudSelectionPointer[] {new PointCloudSelectionPointer(selection)});
        parameters.put(Params.IMAGES, images);
        Map<String, Object> result = new HashMap<String, Object>();
        new ImageAnnotationsFromObjects3D().doAction(parameters, result, null);
        return (ImageAnnotation[]) result.get(Params.ANNOTATIONS);
    }

    @Test
    void theBoardIsAnnotatedWhereItIsSeen(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points().grid(0, -10, 20, 20, 0.5, 0.0, 2);
        // The board is a vertical sheet at y = 4, 0.8 m wide from x = 9.6 to 10.4, from z = 0.2 to
        // 2.
        for (double x = 9.6; x <= 10.4 + 1e-9; x += 0.05) for (double z = 0.2; z <= 2 + 1e-9; z += 0.05) points.add(x, 4, z, 1);
        // The wall is a larger sheet at y = 8, from x = 8 to 12 and up to z = 4. It stands between
        // the board and the camera placed at y = 14.
        for (double x = 8; x <= 12 + 1e-9; x += 0.1) for (double z = 0.1; z <= 4 + 1e-9; z += 0.1) points.add(x, 8, z, 6);
        String opc = TestClouds.writeOpc(new File(dir, "street.opc"), points);
        // Keeps only the board. The y test drops the wall and all ground rows but the one at y =
        // 4, and z above 0.1 drops that ground row.
        String selection = TestClouds.writeSelection(opc, new File(dir, "board.ops"),
                p -> Math.abs(p.getY() - TestClouds.Y0 - 4) < 0.01 && p.getZ() > 0.1);

        // facing is 10 m from the board on the -y side with pan 0, and away is the same spot with
        // pan 180. behindWall is 10 m from the board on the +y side with pan 180, with the wall 6
        // m in front of it.
        PhotoProjection facing = camera(10, -6, 0), away = camera(10, -6, 180), behindWall = camera(10, 14, 180);
        /* The depth raster of the photo behind the wall: 6 m at every pixel, nearer than the board 10 m away. */
        float[] depths = new float[64 * 48];
        Arrays.fill(depths, 6f);
        // Only this DepthImage gets a directory, and its raster is written to that DepthImage's
        // distance path just below. The other DepthImages are given null.
        DepthImage hidden = new DepthImage(behindWall, dir.getPath(), "behind");
        ImageWriteManager.writeRasterFloat32(hidden.getRasterDistancePath(), 64, 48, depths, -9999, null, null);

        ImageAnnotation[] annotations = annotate(opc, selection, Params.OUTPUT_TYPE_BOUNDS, new DepthImage(facing, null, "facing"),
                new DepthImage(away, null, "away"), hidden);
        // Only the facing photo is annotated. away does not see the board, and the raster of
        // behind reports a nearer surface at the board's pixel.
        assertEquals(1, annotations.length);
        assertEquals("facing", annotations[0].getPhotoName());
        Rectangle2D rectangle = (Rectangle2D) annotations[0].getPixelObjects()[0].getSpatialObject();
        Point2D.Double board = MobileMapping.getPixelPosition(facing, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 10, TestClouds.Y0 + 4, 1, false));
        assertTrue(rectangle.contains(board), rectangle + " " + board);
        /* 0.8 m wide at 10 m is 4 pixels. */
        assertEquals(4, rectangle.getWidth(), 1.5);

        annotations = annotate(opc, selection, Params.OUTPUT_TYPE_COORDINATE, new DepthImage(facing, null, "facing"));
        Point2D centre = (Point2D) annotations[0].getPixelObjects()[0].getSpatialObject();
        assertEquals(board.x, centre.getX(), 1.0);
        // With coordinate output the annotation is flagged to use its centre.
        assertTrue(annotations[0].useCenter());

        /* Without its depth raster, the photo behind the wall sees the board. */
        assertEquals(1, annotate(opc, selection, Params.OUTPUT_TYPE_BOUNDS, new DepthImage(behindWall, null, "behind")).length);
        // No images give an empty array, not null.
        assertEquals(0, annotate(opc, selection, Params.OUTPUT_TYPE_BOUNDS).length);
    }

    @Test
    void aPointObjectInViewIsAnnotatedAtItsPixel() throws Exception {
        // No cloud or selection is needed here: the point object itself is projected, so its pixel
        // must match getPixelPosition to within 0.01 in both axes.
        PhotoProjection facing = camera(10, -6, 0);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(Params.INPUT_TYPE, Params.INPUT_TYPE_POINT);
        parameters.put(Params.OUTPUT_TYPE, Params.OUTPUT_TYPE_COORDINATE);
        parameters.put(Params.OBJECTS_3D, new Object[] {SpatialPoint.create(CoordinateModel.CM_3D,
                new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0 + 4, 1))});
        parameters.put(Params.IMAGES, new DepthImage[] {new DepthImage(facing, null, "facing")});
        Map<String, Object> result = new HashMap<String, Object>();
        new ImageAnnotationsFromObjects3D().doAction(parameters, result, null);
        ImageAnnotation[] annotations = (ImageAnnotation[]) result.get(Params.ANNOTATIONS);

        assertEquals(1, annotations.length);
        Point2D centre = (Point2D) annotations[0].getPixelObjects()[0].getSpatialObject();
        Point2D.Double pole = MobileMapping.getPixelPosition(facing, TestClouds.CRS, new OPoint3D(TestClouds.X0 + 10, TestClouds.Y0 + 4, 1, false));
        assertEquals(pole.x, centre.getX(), 0.01);
        assertEquals(pole.y, centre.getY(), 0.01);
    }
}
