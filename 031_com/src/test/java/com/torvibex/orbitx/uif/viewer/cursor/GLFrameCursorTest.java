/*
 * Checks where a GL map viewer's cursor lands on a flat textured ground. createGroundViewer builds
 * a 128 x 128 pixel viewer over a 64 x 64 pixel image lying at height 0. Each test sets the
 * camera, renders the view, and only then takes the display projection and asks the cursor for the
 * position under pixels. Cursor positions are compared with ViewCursor.intersectHorizontalPlane,
 * the point where the pixel's ray meets the z = 0 plane, within a tolerance that grows with the
 * distance. One test calls ViewCursor.calculateCursorPosition directly on a hand-filled
 * DepthBuffer to show which of two close points is chosen.
 */
package com.torvibex.orbitx.uif.viewer.cursor;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.rendergl.geomodel.GeometryModelLayer;
import com.torvibex.orbit.core.rendergl.geomodel.TextureModel;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.display.BasicViewComponent;
import com.torvibex.tool.image.tile.RGBTileImage;
import com.torvibex.tool.image.tile.RGBTileImageSet;
import com.torvibex.tool.image.util.ImageLoader;
import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cursor of a GL map finds the place under it on the ground of images that the frame shows.
 */
class GLFrameCursorTest {

    @Test
    void cursorFindsTheGroundOfAGLFrame() throws Exception {
        /* A 64 x 64 m image at (500000, 5500000), drawn as the ground of a GL viewer. */
        MapViewer viewer = createGroundViewer(1.0);
        // The cast holds because createGroundViewer installs a BasicViewComponent.
        BasicViewComponent component = (BasicViewComponent) viewer.getViewComponent();
        /* 40 m above the image, looking north 85 degrees down. */
        viewer.setViewPositionAndAngles("32631", new OPoint3D(500032, 5500028, 40, false), 0.0, -85.0, 0.0, 60.0, false);
        // Rendered after the view moves and before projecting, so the projection and the cursor
        // use the new camera.
        component.renderCurrentView();
        /* The cursor at the pixel of the middle of the image finds that place. */
        ViewProjection projection = component.getDisplayViewProjection();
        OPoint3D pixel = OPoint3D.create();
        // The middle of the image is 32 m in from its lower-left corner at 1 m a pixel, so it lies
        // at 500032, 5500032; the call writes its screen pixel into pixel.
        projection.worldToPixel(new OPoint3D(500032, 5500032, 0, false), pixel);
        // Pixel coordinates are cut to whole pixels, so the result can be off by part of a pixel's
        // ground footprint, hence the 1 m tolerance.
        ViewCursorPosition position = viewer.getViewCursor().calculatePosition((int)pixel.getX(), (int)pixel.getY());
        assertNotNull(position, "no position under the cursor");
        assertEquals(500032, position.getPosition().getX(), 1.0);
        assertEquals(5500032, position.getPosition().getY(), 1.0);
        assertEquals(0, position.getPosition().getZ(), 0.1);
    }

    @Test
    void cursorOverAFarGroundGivesThePlaceUnderThePixelOrNone() throws Exception {
        /* A 12.8 km ground, seen from 22 km, 2.2 km and 202 m straight down, and from 241 m obliquely,
           also with the horizon in view and a cluster gap (m) that takes the whole ground. */
        MapViewer viewer = createGroundViewer(200.0);
        BasicViewComponent component = (BasicViewComponent) viewer.getViewComponent();
        // Columns are camera height in m, pitch in degrees and cluster gap size in m, used by
        // setViewPositionAndAngles and setClusterGapSize below.
        double[][] views = {{22300, -90, 0.1}, {2200, -90, 0.1}, {202, -90, 0.1}, {241, -40, 0.1}, {241, -10, 20}};
        for (double[] view : views) {
            // Set before the view is placed and rendered.
            viewer.getViewCursor().getProperties().setClusterGapSize(view[2]);
            viewer.setViewPositionAndAngles("32631", new OPoint3D(506400, 5506400, view[0], false), 0.0, view[1], 0.0, 60.0, false);
            component.renderCurrentView();
            ViewProjection projection = component.getDisplayViewProjection();
            // Samples 16 x 16 pixels, every 8 pixels from 4 to 124, across the 128 pixel view.
            for (int y = 4; y < 128; y += 8) {
                for (int x = 4; x < 128; x += 8) {
                    ViewCursorPosition position = viewer.getViewCursor().calculatePosition(x, y);
                    // Pixels where the cursor finds nothing are skipped; only the positions it
                    // finds are checked.
                    if (position == null) continue;
                    OPoint3D ground = ViewCursor.intersectHorizontalPlane(projection, x, y, 0.0);
                    // Any position found must lie over ground, so the pixel's ray has to meet the
                    // z = 0 plane.
                    assertNotNull(ground, "a position over the sky");
                    double error = position.getPosition().getDistance(ground);
                    // The allowed error is 1 % of the distance from the camera to the ground
                    // point, for example 2.2 m at 220 m.
                    assertTrue(error < 0.01 * projection.getOrigin().getDistance(ground),
                        "at " + view[0] + " m, pixel " + x + "," + y + ": " + position.getPosition() + " for " + ground);
                }
            }
        }
    }

    @Test
    void theClosestPointIsTheOneOnThePixelRayNotTheOneNearestTheViewer() throws Exception {
        MapViewer viewer = createGroundViewer(1.0);
        BasicViewComponent component = (BasicViewComponent) viewer.getViewComponent();
        viewer.setViewPositionAndAngles("32631", new OPoint3D(500032, 5500032, 100, false), 0.0, -90.0, 0.0, 60.0, false);
        component.renderCurrentView();
        ViewProjection projection = component.getDisplayViewProjection();
        /* Two drawn points: one under pixel (64, 64) at 100 m, one two pixels away at 95 m. */
        DepthBuffer depth = new DepthBuffer(new float[128 * 128], 128, 128);
        // Depths are entered as squared distances: 100 m gives 10000 and 95 m gives 9025.
        depth.addDepth(64, 64, 100.0 * 100.0);
        depth.addDepth(66, 64, 95.0 * 95.0);
        ViewCursorProperties properties = new ViewCursorProperties();
        // The two points differ by 5 m in distance, within this 10 m gap.
        properties.setClusterGapSize(10.0);
        // The expected result is the point at 100 m on pixel (64, 64), not the 95 m point two
        // pixels away that is nearer to the camera.
        ViewCursorPosition position = ViewCursor.calculateCursorPosition(projection, depth, 64, 64, properties, true, 96.0);
        assertNotNull(position);
        // Distance measured from the projection origin, the camera position.
        assertEquals(100.0, projection.getOrigin().getDistance(position.getPosition()), 1e-3);
    }

    @Test
    void theClosestPointOverAGroundSeenAtAnAngleIsThePointOfThePixel() throws Exception {
        /* From 106 m, 30 degrees below the horizon, with the default cluster gap of 0.1 m. */
        MapViewer viewer = createGroundViewer(200.0);
        BasicViewComponent component = (BasicViewComponent) viewer.getViewComponent();
        // Snapping is on for this view, and every sampled position must still lie on its pixel's
        // ground point.
        viewer.getViewCursor().getProperties().setSnap(true);
        viewer.setViewPositionAndAngles("32631", new OPoint3D(506400, 5506400, 106, false), 0.0, -30.0, 0.0, 60.0, false);
        component.renderCurrentView();
        ViewProjection projection = component.getDisplayViewProjection();
        for (int y = 4; y < 128; y += 8) {
            for (int x = 4; x < 128; x += 8) {
                OPoint3D ground = ViewCursor.intersectHorizontalPlane(projection, x, y, 0.0);
                // Pixels over the sky, or whose ground is more than 3000 m away, are left out.
                if ((ground == null) || (projection.getOrigin().getDistance(ground) > 3000)) continue;
                ViewCursorPosition position = viewer.getViewCursor().calculatePosition(x, y);
                assertNotNull(position, "pixel " + x + "," + y);
                // The tolerance is 0.2 % of the range, for example 2 m at 1000 m.
                assertTrue(position.getPosition().getDistance(ground) < 0.002 * projection.getOrigin().getDistance(ground),
                    "pixel " + x + "," + y + ": " + position.getPosition() + " for " + ground);
            }
        }
    }

    /** A GL viewer, 128 x 128 pixels, over a ground of 64 x 64 image pixels of a size at (500000, 5500000). */
    private static MapViewer createGroundViewer(double pixelSize) throws Exception {
        // A black 64 x 64 RGB image that the loader below returns from decode, so no file is read.
        final BufferedImage source = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        ImageLoader loader = new ImageLoader(new Rectangle(0, 0, 64, 64), null) {
            @Override
            protected BufferedImage decode() {
                return source;
            }
        };
        // Maps image pixels to world coordinates: x = 500000 + column × size and y = top − row ×
        // size, with top = 5500000 + 64 × size. At size 1 the image covers 500000 to 500064 and
        // 5500000 to 5500064.
        AffineTransform geo = new AffineTransform(pixelSize, 0, 0, -pixelSize, 500000, 5500000 + 64 * pixelSize);
        RGBTileImageSet imageSet = new RGBTileImageSet("ground.png", new RGBTileImage(0, loader, "image/png", 64, 64, geo));
        // The texture uses the same CRS code that the tests pass when placing the view.
        TextureModel textureModel = new TextureModel(TextureModel.TYPE_COLOR, "ground.png", imageSet, "32631", geo);
        MapViewer viewer = new MapViewer(new Properties());
        viewer.getViewLayerList().addBasemapLayers(Arrays.asList(
            new GeometryModelLayer(viewer, "ground.png", textureModel.createPlaneModel("test"), textureModel, null)));
        // The component is attached to the viewer, and its 128 x 128 size is the pixel grid the
        // tests sample.
        BasicViewComponent component = new BasicViewComponent(viewer, true);
        viewer.setViewComponent(component);
        component.setSize(128, 128);
        return viewer;
    }
}
