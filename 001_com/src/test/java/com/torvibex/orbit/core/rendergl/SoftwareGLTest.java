/*
 * Checks that the software GL draws points on the same pixels that the projection computes for
 * them, when driven the way the point cloud renderer drives it. block packs points into
 * interleaved 16-byte vertices, three position floats then four color bytes, and draw uploads that
 * block through the render manager with the manager's view and projection matrices. assertPointAt
 * then reads each expected pixel back from the image. A separate test runs the pool's garbage
 * collection on empty blocks, ordered by access time.
 */
package com.torvibex.orbit.core.rendergl;

import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRaster;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.graphics.GLProgram;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.tool.buffers.ByteBuffer;
import com.torvibex.tool.buffers.Float32Buffer;
import com.torvibex.tool.buffers.Int8Buffer;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The software GL as a point cloud renderer drives it: a block of colored points in a pool,
 * uploaded by the render manager and drawn with the render manager's matrices.
 */
class SoftwareGLTest {

    private static final String CRS = "32631";
    /** Point, XY, Z and RGBA: 16 bytes a point. */
    private static final int FORMAT = ObjectFormat.TYPE_POINT | ObjectFormat.ATTR_POS_XY | ObjectFormat.ATTR_POS_Z | ObjectFormat.ATTR_COLOR_RGBA;

    /** Pack points (x, y, z relative to the origin) with one RGB color each. */
    private static ObjectBlock block(double[][] points, int[] rgb) {
        int size = ObjectFormat.getObjectSize(FORMAT);
        ByteBuffer data = new ByteBuffer(points.length * size);
        // Float view of the same bytes. With 16-byte points, point i has its floats at index i *
        // 4, and float slot i * 4 + 3 overlaps the color bytes. Point 1, for example, has x, y, z
        // at floats 4..6 (bytes 16..27) and its color at bytes 28..31.
        Float32Buffer floats = new Float32Buffer(data, 0, points.length * size / 4);
        Int8Buffer bytes = new Int8Buffer(data, 0, points.length * size);
        OBounds3D bounds = new OBounds3D();
        for (int i = 0; i < points.length; i++) {
            for (int k = 0; k < 3; k++)
                floats.set(i * 4 + k, (float)points[i][k]);
            // The color sits after the 12 position bytes in R, G, B, A order. Alpha is 0xFF, so
            // drawn pixels are opaque, which is why assertPointAt ORs 0xFF000000 into the expected
            // color.
            bytes.set(i * size + 12, rgb[i] >> 16);
            bytes.set(i * size + 13, rgb[i] >> 8);
            bytes.set(i * size + 14, rgb[i]);
            bytes.set(i * size + 15, 0xFF);
            // The bounds are in the same origin-relative coordinates as the stored floats.
            bounds.addXYZ(points[i][0], points[i][1], points[i][2]);
        }
        return new ObjectBlock(7, points.length, data, bounds);
    }

    /** Draw the points of a pool in a view and return the image. */
    private static BufferedImage draw(ViewProjection projection, ObjectPool pool, ObjectBlock block) {
        BufferedImage image = new BufferedImage(projection.getWidth(), projection.getHeight(), BufferedImage.TYPE_INT_ARGB);
        GLGraphics g = new GLGraphics(image);
        ViewRenderManager manager = new ViewRenderManager(null, new ViewLayerList());
        GLProgram program = g.createProgram();
        // Attribute indexes are bound before linking so they match the indexes 0 and 1 that
        // vertexAttribPointer uses below.
        g.bindAttribLocation(program, 0, "attribute_Position");
        g.bindAttribLocation(program, 1, "attribute_Color");
        g.linkProgram(program);
        g.useProgram(program);
        g.uniformMatrix4fv(g.getUniformLocation(program, "uniform_mMatrix"), false, new GLMatrix().getFloatElements());
        // The view matrix comes from the pool and the projection, so the block's origin-relative
        // floats are placed at their world positions.
        g.uniformMatrix4fv(g.getUniformLocation(program, "uniform_vMatrix"), false, ViewRenderManager.createModelViewMatrix(pool, projection).getFloatElements());
        // Near and far limits of 1 and 1000. In the first test the points lie about 57 to 91 m
        // from the viewer, well inside this range.
        g.uniformMatrix4fv(g.getUniformLocation(program, "uniform_pMatrix"), false, ViewRenderManager.createProjectionMatrix(projection, Range.create(1.0, 1000.0)).getFloatElements());
        // The upload has to happen before the attribute pointers are set, because they use the
        // offset of the uploaded buffer.
        BufferedDataBlock buffered = manager.bufferBlock(g, block);
        g.vertexAttribPointer(0, 3, GLGraphics.FLOAT, false, 16, buffered.getGLBufferOffset());
        // Four unsigned bytes, normalized, 12 bytes into each 16-byte vertex.
        g.vertexAttribPointer(1, 4, GLGraphics.UNSIGNED_BYTE, true, 16, buffered.getGLBufferOffset() + 12);
        g.drawArrays(GLGraphics.POINTS, 0, block.getObjectCount());
        g.dispose();
        return image;
    }

    private static void assertPointAt(BufferedImage image, ViewProjection projection, OPoint3D world, int rgb) {
        OPoint3D pixel = OPoint3D.create();
        assertTrue(projection.worldToPixel(world, pixel));
        // The pixel coordinates are floored to the pixel that contains the projected point.
        assertEquals(0xFF000000 | rgb, image.getRGB((int)Math.floor(pixel.getX()), (int)Math.floor(pixel.getY())), "point " + world + " at " + pixel);
    }

    /** Points land on the pixels of the projection, in a perspective and in a parallel view. */
    @Test
    void pointsLandOnTheirPixels() {
        // The points are stored relative to this large origin, so the floats hold small values and
        // keep their precision.
        OPoint3D poolOrigin = new OPoint3D(500000.0, 5500000.0, 20.0, false);
        double[][] relative = {{10, 40, 0}, {-15, 60, 5}, {0, 90, -8}};
        int[] colors = {0xFF0000, 0x00FF00, 0x0000FF};
        // The same scene is checked once in a perspective view and once in a parallel view.
        ViewRaster[] rasters = {ViewRasterPerspective.create(0.05, 320, 240, 0.05 / 300.0), new ViewRasterParallel(320, 240, 160, 120, 0.5)};
        for (ViewRaster raster : rasters) {
            ViewProjection projection = new ViewProjection(new OPoint3D(500000.0, 5499990.0, 45.0, false), CRS, 5.0, -20.0, 0.0, raster);
            // Each raster gets a fresh pool and block, so the two views share no uploaded state.
            ObjectPool pool = new ObjectPool(CRS, poolOrigin, FORMAT, ObjectFormat.getObjectSize(FORMAT));
            ObjectBlock block = block(relative, colors);
            pool.addBlock(block);
            BufferedImage image = draw(projection, pool, block);
            for (int i = 0; i < relative.length; i++)
                assertPointAt(image, projection, new OPoint3D(poolOrigin.getX() + relative[i][0], poolOrigin.getY() + relative[i][1], poolOrigin.getZ() + relative[i][2], false), colors[i]);
            // Nothing else is drawn: a corner stays empty.
            assertEquals(0, image.getRGB(0, 0));
        }
    }

    /** A point behind a perspective viewer is not drawn. */
    @Test
    void pointBehindTheViewerIsNotDrawn() {
        OPoint3D poolOrigin = new OPoint3D(500000.0, 5500000.0, 20.0, false);
        // The viewer stands at the pool origin, so the single point at relative (0, -50, 0) is 50
        // m from it. Every pixel must stay 0, fully transparent, for nothing to count as drawn.
        ViewProjection projection = new ViewProjection(new OPoint3D(500000.0, 5500000.0, 20.0, false), CRS, 0.0, 0.0, 0.0,
            ViewRasterPerspective.create(0.05, 100, 100, 0.05 / 100.0));
        ObjectPool pool = new ObjectPool(CRS, poolOrigin, FORMAT, ObjectFormat.getObjectSize(FORMAT));
        ObjectBlock block = block(new double[][] {{0, -50, 0}}, new int[] {0xFFFFFF});
        pool.addBlock(block);
        BufferedImage image = draw(projection, pool, block);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                assertEquals(0, image.getRGB(x, y));
    }

    /** Garbage collection drops closed blocks, then the least recently used above the limit. */
    @Test
    void poolGarbageCollection() {
        ObjectPool pool = new ObjectPool(CRS, OPoint3D.create(), FORMAT, ObjectFormat.getObjectSize(FORMAT));
        ViewRenderManager manager = new ViewRenderManager(null, new ViewLayerList());
        // Four empty blocks with access times -10, -9, -8 and -7, so block 0 is the least recently
        // used.
        for (int id = 0; id < 4; id++) {
            ObjectBlock block = new ObjectBlock(id, 0, new ByteBuffer(0), new OBounds3D());
            block.setAccessTime(-10.0 + id);
            pool.addBlock(block);
        }
        pool.findBlock(1).close();
        // With a limit of 2, the closed block 1 is dropped first, then block 0 as the oldest,
        // which gives the count of 2.
        assertEquals(2, pool.doGarbageCollect(manager, 2));
        assertEquals(2, pool.countBlocks());
        assertFalse(pool.findBlock(0) != null, "the oldest block is dropped");
        assertTrue(pool.findBlock(2) != null && pool.findBlock(3) != null);
    }
}
