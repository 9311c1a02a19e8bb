package com.torvibex.orbitx.photo.photo;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbitx.photo.project.PhotoProject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class PhotoDriverTest {
    private static final String CRS = "31370";
    private static final int RED = 0xFF0000;

    @TempDir
    Path dir;

    /** A 200x100 white photo with a red 5x5 square around pixel (100, 40). */
    private String writePhoto() throws Exception {
        final BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 100);
        g.setColor(Color.RED);
        g.fillRect(98, 38, 5, 5);
        g.dispose();
        final File file = dir.resolve("photo.png").toFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    void photoOfAProjectProjectsAWorldPointOntoItsPixel() throws Exception {
        final String file = writePhoto();
        // A planar camera with a focal of 100 pixels, at 10 m height, looking east
        final PhotoProject project = new PhotoProject("photos", CRS, PhotoProject.createModelDefinition());
        final PlanarCamera camera = new PlanarCamera("cam", 200, 100, 0.5, 0.5, 0.01, 0.0001);
        final DataSetObject photo = project.addPhoto("p1", "g1", file, "0", new PhotoProjection(camera, CRS, new OPoint3D(1000, 2000, 10, false), 90, 0, 0));

        // The photo opened from the project, its camera read back from the attributes
        final PhotoImage image = PhotoProject.createPhotoImage(photo, new String[] { file }, null);
        assertEquals(200, image.getWidth());
        final PhotoProjection projection = image.getProjection();
        assertEquals(90.0, projection.getPan(), 1e-9);

        // 50 m east and 5 m up lands 10 pixels above the image centre, on the red square
        final BufferPixelPosition pixel = BufferPixelPosition.create();
        assertTrue(projection.getPixelPositionWorld(new OPoint3D(1050, 2000, 15, false), pixel, true));
        assertEquals(100.0, pixel.fx, 1e-6);
        assertEquals(40.0, pixel.fy, 1e-6);
        final Object[] access = image.getPixelAccess(null);
        assertEquals(RED, image.getPixelColor(access, image.getPixelCursor(), pixel) & 0xFFFFFF);
        image.closePixelAccess(access);

        // The ray of that pixel goes back through the point
        final OPoint3D direction = OPoint3D.create();
        projection.getDirectionWorld(0, 100, 40, direction);
        assertEquals(0.0, direction.crossProduct(new OPoint3D(50, 0, 5, false).normalize()).getLength(), 1e-9);

        // Behind the camera there is no pixel; beside the image only without the inside check
        assertFalse(projection.getPixelPositionWorld(new OPoint3D(950, 2000, 10, false), pixel, false));
        assertFalse(projection.getPixelPositionWorld(new OPoint3D(1050, 2100, 10, false), pixel, true));
        assertTrue(projection.getPixelPositionWorld(new OPoint3D(1050, 2100, 10, false), pixel, false));
        assertFalse(pixel.isValid());
    }

    @Test
    void cameraMountTurnsAndMovesTheCamera() {
        final PanoramaCamera camera = new PanoramaCamera("pano", 0, 3600, 1800, 0.5, 0.5);
        // Vehicle heading east; the camera 2 m forward and 1 m up on it, turned 10 degrees right
        final PhotoProjection projection = new PhotoProjection(camera, CRS, new ReferenceFrame(new OPoint3D(1000, 2000, 10, false), 90, 0, 0),
                new ReferenceFrame(new OPoint3D(0, 2, 1, false), 10, 0, 0));
        assertEquals(1002.0, projection.getPosition().getX(), 1e-9);
        assertEquals(2000.0, projection.getPosition().getY(), 1e-9);
        assertEquals(11.0, projection.getPosition().getZ(), 1e-9);
        assertEquals(100.0, projection.getPan(), 1e-9);
        assertEquals(0.0, projection.getTilt(), 1e-9);

        // A point at pan 130 and tilt 20 from the camera: 30 degrees right and 20 up in the panorama
        final double p = Math.toRadians(130), t = Math.toRadians(20);
        final OPoint3D world = new OPoint3D(1002 + 10 * Math.cos(t) * Math.sin(p), 2000 + 10 * Math.cos(t) * Math.cos(p), 11 + 10 * Math.sin(t), false);
        final BufferPixelPosition pixel = BufferPixelPosition.create();
        assertTrue(projection.getPixelPositionWorld(world, pixel, true));
        assertEquals(1800 + 30 * 10, pixel.fx, 1e-6);
        assertEquals(900 - 20 * 10, pixel.fy, 1e-6);

        // Pan, tilt and roll of a camera on a tilted vehicle read back as those of a view
        final PhotoProjection tilted = new PhotoProjection(camera, CRS, new OPoint3D(0, 0, 0, false), 30, -20, 15);
        assertEquals(30.0, tilted.getPan(), 1e-9);
        final PhotoProjection mounted = new PhotoProjection(camera, CRS, new ReferenceFrame(OPoint3D.ZERO, 30, -20, 15), new ReferenceFrame(OPoint3D.ZERO, 0, 0, 1e-9));
        assertEquals(30.0, mounted.getPan(), 1e-6);
        assertEquals(-20.0, mounted.getTilt(), 1e-6);
        assertEquals(15.0, mounted.getRoll(), 1e-6);
        assertTrue(PhotoProjection.isZero(null));
    }

    @Test
    void projectionMovedToAnotherCRSSeesTheSamePixels() {
        // A tilted planar camera in Belgian Lambert 72, moved to Lambert 2008 and to WGS 84 and back
        final PlanarCamera camera = new PlanarCamera("cam", 200, 100, 0.5, 0.5, 0.01, 0.0001);
        final PhotoProjection lambert72 = new PhotoProjection(camera, CRS, new ReferenceFrame(new OPoint3D(150000, 170000, 50, false), 60, -20, 3),
                new ReferenceFrame(new OPoint3D(0.5, 1, 2, false), 5, 2, 0));
        final OPoint3D point = new OPoint3D(150030, 170012, 40, false);
        final BufferPixelPosition expected = BufferPixelPosition.create(), pixel = BufferPixelPosition.create();
        assertTrue(lambert72.getPixelPositionWorld(point, expected, true));

        final PhotoProjection lambert08 = lambert72.transformToCRS("3812");
        assertEquals("3812", lambert08.getPositionCRS());
        assertTrue(lambert08.getPixelPositionWorld(com.torvibex.orbit.core.coordinate.transform.CRSTransform.transformPoint(point, CRS, "3812"), pixel, true));
        assertEquals(expected.fx, pixel.fx, 0.05);
        assertEquals(expected.fy, pixel.fy, 0.05);

        final PhotoProjection back = lambert72.transformToCRS("4326").transformToCRS(CRS);
        assertTrue(back.getPixelPositionWorld(point, pixel, true));
        assertEquals(expected.fx, pixel.fx, 0.05);
        assertEquals(expected.fy, pixel.fy, 0.05);
    }

    @Test
    void cubePanoramaBecomesASphericalPanorama() throws Exception {
        // Six 20x20 faces of six colors
        final int[] colors = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF };
        final int[][] faces = new int[6][20 * 20];
        for (int f = 0; f < 6; f++) java.util.Arrays.fill(faces[f], colors[f]);
        final PanoramaCamera cube = new PanoramaCamera("cube", 1, 20, 20, 0.5, 0.5);
        final PhotoImageBuffer image = new PhotoImageBuffer(faces, new PhotoProjection(cube, CRS, new OPoint3D(0, 0, 0, false), 0, 0, 0));
        final PhotoImageBuffer sphere = PhotoImageBuffer.createNormalizedPanoramaSphericImage(image, 0, 0, null);
        assertEquals(80, sphere.getWidth());
        assertEquals(40, sphere.getHeight());
        final int[] pixels = sphere.getPixelBuffer(0);
        // Forward at the centre, then right, back and left every quarter, up at the top row
        assertEquals(colors[PanoramaCamera.FRONT], pixels[20 * 80 + 40]);
        assertEquals(colors[PanoramaCamera.RIGHT], pixels[20 * 80 + 60]);
        assertEquals(colors[PanoramaCamera.BACK], pixels[20 * 80 + 1]);
        assertEquals(colors[PanoramaCamera.LEFT], pixels[20 * 80 + 20]);
        assertEquals(colors[PanoramaCamera.UP], pixels[40]);
        assertEquals(colors[PanoramaCamera.DOWN], pixels[39 * 80 + 40]);

        // Every face pixel maps back onto itself
        final OPoint3D direction = OPoint3D.create();
        final BufferPixelPosition pixel = BufferPixelPosition.create();
        for (int face = 0; face < 6; face++) {
            cube.pixelToDirection(face, 3.5, 15.5, direction);
            assertTrue(cube.directionToPixel(direction.getX(), direction.getY(), direction.getZ(), pixel));
            assertEquals(face, pixel.buffer);
            assertEquals(3.5, pixel.fx, 1e-9);
            assertEquals(15.5, pixel.fy, 1e-9);
        }
    }

    @Test
    void gridCorrectionMovesPixelsOntoTheRealImage() throws Exception {
        // A constant correction of 3 columns right and 2 rows up
        final float[] dx = new float[4], dy = new float[4];
        java.util.Arrays.fill(dx, 3f);
        java.util.Arrays.fill(dy, -2f);
        final GridCorrection correction = new GridCorrection(0, 0, 100, 100, 2, 2, dx, dy);
        final String file = writePhoto();
        GridCorrectionFile.writeToDisk(file, correction);
        assertTrue(GridCorrectionFile.existsOnDisk(file));

        // The corrected image shows the red square 3 columns left and 2 rows down
        final GridCorrectedImage corrected = new GridCorrectedImage(file);
        final int[] argb = new int[200 * 100];
        corrected.grabIntARGB(0, 0, 200, 100, argb);
        corrected.close(true);
        assertEquals(RED, argb[42 * 200 + 97] & 0xFFFFFF);
        assertEquals(0xFFFFFF, argb[40 * 200 + 100] & 0xFFFFFF);

        // A camera with the correction sees a point at the corrected pixel, and back
        final PlanarCamera camera = new PlanarCamera("cam", 200, 100, 0.5, 0.5, 0.01, 0.0001);
        camera.setPixelGridCorrection(GridCorrectionFile.readFromDisk(file));
        final PhotoProjection projection = new PhotoProjection(camera, CRS, new OPoint3D(0, 0, 0, false), 0, 0, 0);
        final BufferPixelPosition pixel = BufferPixelPosition.create();
        assertTrue(projection.getPixelPositionWorld(new OPoint3D(0, 50, 0, false), pixel, true));
        assertEquals(103.0, pixel.fx, 1e-6);
        assertEquals(48.0, pixel.fy, 1e-6);
        final OPoint3D direction = OPoint3D.create();
        projection.getDirectionWorld(0, 103, 48, direction);
        assertEquals(0.0, direction.getX(), 1e-9);
        assertEquals(0.0, direction.getZ(), 1e-9);
    }

    @Test
    void footprintOfADownwardPhotoIsItsGroundRectangle() {
        // 100 m above the ground, looking straight down, north up in the image: 200x100 pixels of 0.5 m
        final PlanarCamera camera = new PlanarCamera("cam", 200, 100, 0.5, 0.5, 0.01, 0.00005);
        final PhotoProjection projection = new PhotoProjection(camera, CRS, new OPoint3D(1000, 2000, 100, false), 0, -90, 0);
        final com.torvibex.orbit.core.spath.SPart footprint = projection.getFootprintArea(0.0);
        assertEquals(200.0 * 0.5 * 100 * 0.5, footprint.calculateArea(), 1e-3);
        assertNull(new PhotoProjection(new PanoramaCamera("pano", 0, 360, 180, 0.5, 0.5), CRS, OPoint3D.ZERO, 0, 0, 0).getFootprintArea(0.0));
    }

    @Test
    void fisheyeProjectionRoundTrip() {
        // A planar checkerboard of 16-pixel squares, made into an equisolid fisheye image by the
        // inverse projection, comes back from equisolidToPlanar
        final int size = 256;
        final double r0 = size / 2.0, focal = 0.83 * r0, scale = 0.83 * r0 / Math.sin(Math.PI / 8) / 2.0;
        final BufferedImage fisheye = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int sy = 0; sy < size; sy++) {
            for (int sx = 0; sx < size; sx++) {
                final double u = sx - r0, v = -(sy - r0), dist = Math.hypot(u, v);
                final double theta = 2.0 * Math.asin(Math.min(1.0, dist / (2.0 * scale)));
                final double radius = focal * Math.tan(theta);
                final double x = (dist == 0) ? r0 : r0 - 0.5 + radius * u / dist, y = (dist == 0) ? r0 : r0 - 0.5 - radius * v / dist;
                fisheye.setRGB(sx, sy, checker((int) Math.round(x), (int) Math.round(y)));
            }
        }
        final BufferedImage planar = FisheyeTools.equisolidToPlanar(fisheye, null, 0.83, 0.83);
        int checked = 0;
        for (int y = 8; y < size; y += 16) {
            for (int x = 8; x < size; x += 16) {
                assertEquals(checker(x, y), planar.getRGB(x, y) & 0xFFFFFF, "pixel " + x + "," + y);
                checked++;
            }
        }
        assertEquals(256, checked);
    }

    private static int checker(int x, int y) {
        return (((x >> 4) + (y >> 4)) & 1) == 0 ? 0x000000 : 0xFFFFFF;
    }
}
