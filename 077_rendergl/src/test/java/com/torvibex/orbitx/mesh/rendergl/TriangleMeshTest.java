/*
 * Builds small triangle meshes in a temporary directory, writes them through the registered
 * drivers, reads them back and opens them as TextureMeshLayer, DrapeMeshLayer and HeightLayer. The
 * meshes are a textured 20 m square, TINs from 3 x 3 height grids, an OBJ quad and a hand-packed
 * object pool file. Every dataset uses the same CRS code and lies near the same origin (X0, Y0),
 * so one 64 x 64 top-down view with half-meter pixels, centred on (X0 + 10, Y0 + 10), covers them
 * all. Layers are drawn through a ViewRenderManager that is asked for frames again until a probe
 * pixel is no longer black. The last two tests check the suffixes each layer claims and the
 * messages of refused inputs.
 */
package com.torvibex.orbitx.mesh.rendergl;

import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OTriangle3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.core.rendergl.mesh.TexturePoint;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.util.GeoreferenceFile;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Triangle meshes written and read through the resource drivers that the program registers, and
 * opened as the view layers the publisher's mesh factory creates: texture, drape and height meshes,
 * then the OBJ and object pool forms and the refused inputs.
 */
class TriangleMeshTest {

    /**
     * CRS code given to every dataset, to the view projection and to the resource CRS settings;
     * the assertions compare it as a string.
     */
    private static final String CRS = "32631";
    /**
     * Origin of all test geometry; the square, the TINs and the pool block are placed relative to
     * (X0, Y0) so the one view sees them.
     */
    private static final double X0 = 500000.0;
    private static final double Y0 = 5500000.0;

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so file names can
     * repeat between tests.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void registerExtensions() {
        // Runs once, before any test writes or reads a file through ResourceDataSet,
        // ImageWriteManager or the readers.
        ExtensionManager.initialize();
    }

    /* ---- Test data ---- */

    /** A 20 m square at height 10 as two triangles, textured with the whole image (V down from the top). */
    private static ArrayList<TextureTriangle> square() {
        // Every corner gets the same upward normal, which the texture test reads back as Z = 1.
        OPoint3D up = new OPoint3D(0, 0, 1, false);
        // Only the south-west corner carries a color; its texture V of 1 is the bottom of the
        // image, because V counts down from the top.
        TexturePoint sw = new TexturePoint(new OPoint3D(X0, Y0, 10, false), up, new OPoint2D(0, 1, false), 0xFF102030);
        TexturePoint se = new TexturePoint(new OPoint3D(X0 + 20, Y0, 10, false), up, new OPoint2D(1, 1, false), 0);
        TexturePoint ne = new TexturePoint(new OPoint3D(X0 + 20, Y0 + 20, 10, false), up, new OPoint2D(1, 0, false), 0);
        TexturePoint nw = new TexturePoint(new OPoint3D(X0, Y0 + 20, 10, false), up, new OPoint2D(0, 0, false), 0);
        ArrayList<TextureTriangle> triangles = new ArrayList<>();
        triangles.add(new TextureTriangle(sw, se, ne));
        triangles.add(new TextureTriangle(sw, ne, nw));
        // Only the second triangle gets a material, so reading back shows both a null and a set
        // material.
        triangles.get(1).setMaterial("facade");
        return triangles;
    }

    /** A 32 x 32 image, red on the left half and blue on the right. */
    private static Path writeImage(Path file) throws Exception {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        // Columns 0 to 15 are red and 16 to 31 blue, so the split falls at the image's middle: 10
        // m east of X0 on the square, or 5.25 m on the 10.5 m wide drape image.
        g.fillRect(0, 0, 16, 32);
        g.setColor(Color.BLUE);
        g.fillRect(16, 0, 16, 32);
        g.dispose();
        // Written beside the mesh file with the same base name, which is where the layers below
        // look for it (site.omi next to site.texmesh.ovf).
        ImageWriteManager.write(file.toString(), image);
        return file;
    }

    /** A TIN of a 3 x 3 height grid with 10 m cells from (X0, Y0 + 20), written through the drivers. */
    private static Path writeTIN(Path file, double[] heights) throws Exception {
        Model tin = Model.create(TIN.createModelDefinition());
        // The transform takes grid node (column, row) to (X0 + 10 * column, Y0 + 20 - 10 * row),
        // so nine nodes span 20 m by 20 m and give 2 x 2 cells of two triangles each, eight in
        // all; -9999 is passed as the value for missing heights.
        TIN.addTrianglesFromRaster(tin, heights, 3, 3, -9999, new AffineTransform(10, 0, 0, -10, X0, Y0 + 20));
        // Writes the single TIN model through the driver chosen by the file name.
        new ResourceDataSet(file.toString()).setModelBuffer(new Model[] {tin}, true);
        // The CRS is recorded separately from the model; without this call TriangleFileReader
        // refuses the file, as the last test shows.
        DataSetCRS.setResourceCRS(file.toString(), CRS);
        return file;
    }

    /** A top-down view of 64 x 64 half-meter pixels centred on the square. */
    private static ViewDefinition view() {
        // The viewer is 500 m above the square's centre looking straight down; ViewRasterParallel
        // puts that centre at pixel (32, 32) with 0.5 m per pixel, so the 20 m square spans pixels
        // 12 to 52.
        return ViewDefinition.createFromProjection(new ViewProjection(new OPoint3D(X0 + 10, Y0 + 10, 500, false), CRS, 0.0, -90.0, 0.0,
            new ViewRasterParallel(64, 64, 32, 32, 0.5)));
    }

    private static int[] pixel(ViewDefinition view, double x, double y) {
        OPoint3D pixel = OPoint3D.create();
        // Fails the test when the point does not project into the view; height 10 is the square's
        // height.
        assertTrue(view.getProjection().worldToPixel(new OPoint3D(x, y, 10, false), pixel));
        // Fractions are truncated, so a point that lands at 22.5 maps to pixel 22.
        return new int[] {(int)pixel.getX(), (int)pixel.getY()};
    }

    /** Render frames of a layer until a pixel is drawn (textures load in the background). */
    private static BufferedImage render(ViewLayer layer, ViewDefinition view, int[] probe) throws Exception {
        ViewLayerList layers = new ViewLayerList();
        layers.addLayer(layer);
        // A new manager per call, so each test renders from an empty state.
        ViewRenderManager manager = new ViewRenderManager(null, layers);
        BufferedImage frame = manager.render(view, 64, 64);
        // Up to 50 more frames at 100 ms apart, about 5 s, while the probe pixel is still black;
        // the caller picks a probe that must end up colored.
        for (int i = 0; i < 50 && frame.getRGB(probe[0], probe[1]) == Color.BLACK.getRGB(); i++) {
            Thread.sleep(100);
            frame = manager.render(view, 64, 64);
        }
        return frame;
    }

    /** The image is stored compressed: its colors come back within a few levels. */
    private static void assertColor(Color expected, int argb) {
        // The alpha flag keeps the alpha byte, so a pixel left transparent fails the opaque check
        // below.
        Color actual = new Color(argb, true);
        assertEquals(255, actual.getAlpha());
        // Each channel may differ by at most 7 levels from the expected color.
        assertTrue(Math.abs(expected.getRed() - actual.getRed()) < 8 && Math.abs(expected.getGreen() - actual.getGreen()) < 8
            && Math.abs(expected.getBlue() - actual.getBlue()) < 8, "expected " + expected + " but was " + actual);
    }

    /* ---- Jobs ---- */

    @Test
    void textureMeshIsWrittenReadAndDrawnWithItsImage() throws Exception {
        Path file = dir.resolve("site.texmesh.ovf");
        // Writes the two textured triangles of square() with their CRS.
        TextureTriangleFileWriter.writeTriangleFile(file.toString(), CRS, square());

        // The file is a TIN dataset of the OVF driver: one area model of two triangles, with its CRS.
        ResourceDataSet dataSet = new ResourceDataSet(file.toString());
        // Opened through the plain dataset API, without any of the mesh classes, to check the
        // stored form.
        Model[] models = dataSet.getModelBuffer();
        assertEquals(1, models.length);
        assertEquals(2, models[0].getObjectCount());
        assertTrue(models[0].getObject(0).getSpatialObject() instanceof SpatialArea);
        assertEquals(CRS, dataSet.getDataSetDescription().getCRS());
        dataSet.close();

        // The texture data comes back per corner.
        ArrayList<TextureTriangle> read = new ArrayList<>();
        // readTriangleFile returns the CRS it found and appends the triangles to the list given.
        assertEquals(CRS, TextureTriangleFileReader.readTriangleFile(file.toString(), read));
        assertEquals(2, read.size());
        TexturePoint corner = read.get(0).getPoint0();
        assertEquals(X0, corner.getPosition().getX(), 1e-6);
        // The south-west corner was written with texture V = 1 and comes back unchanged.
        assertEquals(1.0, corner.getTexturePosition().getY(), 1e-9);
        assertEquals(1.0, corner.getNormal().getZ(), 1e-9);
        assertEquals(0xFF102030, corner.getColor());
        assertNull(read.get(0).getMaterial());
        assertEquals("facade", read.get(1).getMaterial());

        // The layer draws the left half red and the right half blue, and nothing around.
        writeImage(dir.resolve("site.omi"));
        // The image site.omi must exist before the layer is created; the second argument is passed
        // as null throughout these tests.
        TextureMeshLayer layer = new TextureMeshLayer(file.toString(), null);
        // The layer is ready as soon as the constructor returns, while its texture may still be
        // loading, which is why render() waits.
        assertTrue(layer.isReady().isResolved());
        SpatialBounds bounds = layer.getDataBounds().getBounds();
        assertEquals(CRS, layer.getDataBounds().getCRS());
        assertEquals(X0, bounds.getMinX(), 1e-6);
        assertEquals(Y0 + 20, bounds.getMaxY(), 1e-6);
        // Both triangles of the square come back as one data block.
        assertEquals(1, layer.getDataBlocks().size());
        ViewDefinition view = view();
        // 5 m and 15 m east of X0 sit either side of the texture's red and blue split at 10 m.
        int[] left = pixel(view, X0 + 5, Y0 + 10);
        int[] right = pixel(view, X0 + 15, Y0 + 10);
        // Probing the blue pixel means the loop ends only when textured pixels are drawn.
        BufferedImage frame = render(layer, view, right);
        assertColor(Color.RED, frame.getRGB(left[0], left[1]));
        assertColor(Color.BLUE, frame.getRGB(right[0], right[1]));
        // Pixel (1, 1) is 31 pixels, 15.5 m, west and north of the view centre, outside the
        // square's 10 m half-width.
        assertEquals(Color.BLACK.getRGB(), frame.getRGB(1, 1));
        layer.close(null);
    }

    @Test
    void drapeMeshTakesTheImageWhereItIsGeoreferenced() throws Exception {
        // A flat 20 m TIN; the image covers its west half only (10.5 m by 21 m from the north-west corner).
        Path file = writeTIN(dir.resolve("field.drapemesh.ovf"), new double[] {5, 5, 5, 5, 5, 5, 5, 5, 5});
        writeImage(dir.resolve("field.omi"));
        // 32 pixels of 10.5 / 32 m cover X0 to X0 + 10.5, and 32 pixels of 21 / 32 m cover Y0 +
        // 20.5 down to Y0 - 0.5, so the image encloses the west cells (X0 to X0 + 10) with half a
        // meter to spare but not the east ones.
        GeoreferenceFile.write(dir.resolve("field.omi").toString(), new AffineTransform(10.5 / 32, 0, 0, -21.0 / 32, X0, Y0 + 20.5));

        ArrayList<OTriangle3D> triangles = new ArrayList<>();
        assertEquals(CRS, TriangleFileReader.readTriangleFile(file.toString(), triangles));
        // All eight triangles of the 3 x 3 grid are in the file; the layer filters them, not the
        // reader.
        assertEquals(8, triangles.size());

        // Only the triangles of the west cells lie inside the image and are kept.
        DrapeMeshLayer layer = new DrapeMeshLayer(file.toString(), null);
        SpatialBounds bounds = layer.getDataBounds().getBounds();
        assertEquals(X0, bounds.getMinX(), 1e-6);
        // The bounds stop at the west cells' east edge, 10 m east of X0.
        assertEquals(X0 + 10, bounds.getMaxX(), 1e-6);
        ViewDefinition view = view();
        int[] west = pixel(view, X0 + 2, Y0 + 10);
        // The red and blue halves of the image meet 5.25 m east of X0, so 2 m falls in red and 8 m
        // in blue.
        int[] middle = pixel(view, X0 + 8, Y0 + 10);
        BufferedImage frame = render(layer, view, west);
        assertColor(Color.RED, frame.getRGB(west[0], west[1]));
        assertColor(Color.BLUE, frame.getRGB(middle[0], middle[1]));
        // Row 32 is the view centre row (Y0 + 10); 15 m east of X0 lies in the dropped east cells,
        // so nothing is drawn there.
        assertEquals(Color.BLACK.getRGB(), frame.getRGB(pixel(view, X0 + 15, Y0 + 10)[0], 32));
        layer.close(null);
    }

    @Test
    void drapeMeshOutsideItsImageLoadsWithoutTriangles() throws Exception {
        // The image lies 1 km east of the TIN, so every triangle is rejected.
        Path file = writeTIN(dir.resolve("away.drapemesh.ovf"), new double[] {5, 5, 5, 5, 5, 5, 5, 5, 5});
        writeImage(dir.resolve("away.omi"));
        // Same image size as above, moved 1000 m east, so it overlaps no cell of the TIN.
        GeoreferenceFile.write(dir.resolve("away.omi").toString(), new AffineTransform(10.5 / 32, 0, 0, -21.0 / 32, X0 + 1000, Y0 + 20.5));

        DrapeMeshLayer layer = new DrapeMeshLayer(file.toString(), null);
        // The layer is still created; it just has no data blocks to draw.
        assertEquals(0, layer.getDataBlocks().size());
        layer.close(null);
    }

    @Test
    void heightMeshIsColoredByHeightAndAnswersDepthAndNormals() throws Exception {
        // Rising 10 m a cell to the east.
        Path file = writeTIN(dir.resolve("slope.heightmesh.ovf"), new double[] {0, 10, 20, 0, 10, 20, 0, 10, 20});
        HeightLayer layer = new HeightLayer(file.toString(), null);
        // The height range of the bounds comes from the lowest and highest grid values, 0 and 20.
        assertEquals(0.0, layer.getDataBounds().getBounds().getMinZ(), 1e-9);
        assertEquals(20.0, layer.getDataBounds().getBounds().getMaxZ(), 1e-9);

        ViewDefinition view = view();
        int[] low = pixel(view, X0 + 1, Y0 + 10);
        int[] high = pixel(view, X0 + 19, Y0 + 10);
        BufferedImage frame = render(layer, view, low);
        Color west = new Color(frame.getRGB(low[0], low[1]));
        Color east = new Color(frame.getRGB(high[0], high[1]));
        // Near the west edge the height is about 1 m, near the low end of the range, and near the
        // east edge about 19 m, near the high end; the assertions expect blue for low and red for
        // high heights.
        assertTrue(west.getBlue() > west.getRed(), "blue at the bottom: " + west);
        assertTrue(east.getRed() > east.getBlue(), "red at the top: " + east);

        // The render request finds the slope under pixel (30, 30): its centre is 0.75 m west and north
        // of the viewer, where the slope is at 9.25 m.
        ViewRenderManager manager = new ViewRenderManager(null, new ViewLayerList());
        // Builds a request directly, outside a render loop, so the depth and normal queries can be
        // called on it.
        RenderRequest request = layer.prepareToRender(new FrameDefinition(manager, view, view.getProjection(), 0.0), null, manager, view, null);
        assertEquals(1, request.objectBlocks.size());
        // All 64 x 64 entries start at 0, so a value of 0 afterwards marks a pixel the layer did
        // not fill.
        DepthBuffer depth = new DepthBuffer(new float[64 * 64], 64, 64);
        layer.fillDepthBuffer(request, depth);
        // The value is the squared distance from the viewer: the pixel centre at 30.5 is 1.5
        // pixels, 0.75 m, from the centre 32, so the point is at X0 + 9.25 with height 9.25 on the
        // slope, 490.75 m below the viewer; 490.75² + 2·0.75² is about 240836.7.
        assertEquals(490.75 * 490.75 + 2 * 0.75 * 0.75, depth.getDepth(30, 30), 0.1);
        // Pixel (0, 0) is 16 m from the centre in x and y, outside the 10 m half-width of the
        // mesh.
        assertEquals(0.0, depth.getDepth(0, 0));
        ArrayList<OLine3D> normals = new ArrayList<>();
        layer.getObjectNormals(request, 30, 30, normals);
        assertFalse(normals.isEmpty());
        OPoint3D direction = normals.get(0).getPoint1().subtract(normals.get(0).getPoint0());
        // The slope rises 10 m over each 10 m cell toward the east, so its unit normal leans west
        // at 45 degrees: (-√0.5, 0, √0.5).
        assertEquals(-Math.sqrt(0.5), direction.getX(), 1e-6);
        assertEquals(Math.sqrt(0.5), direction.getZ(), 1e-6);
        layer.close(null);
    }

    /* ---- Rules ---- */

    @Test
    void objAndObjectPoolFormsAndPlainTINs() throws Exception {
        // An OBJ quad: positions as they are, the V of the file turned to count from the top.
        Path obj = Files.write(dir.resolve("wall.texmesh.obj"), ("v 500000 5500000 0\nv 500004 5500000 0\nv 500004 5500000 3\nv 500000 5500000 3\n"
            + "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nf 1/1 2/2 3/3 4/4\n").getBytes(StandardCharsets.UTF_8));
        // The OBJ file carries no CRS of its own, so it is set as a resource CRS before reading.
        DataSetCRS.setResourceCRS(obj.toString(), CRS);
        ArrayList<TextureTriangle> triangles = new ArrayList<>();
        assertEquals(CRS, TextureTriangleFileReader.readTriangleFile(obj.toString(), triangles));
        assertEquals(2, triangles.size());
        TexturePoint first = triangles.get(0).getPoint0();
        assertEquals(X0, first.getPosition().getX(), 1e-6);
        // The first vertex has vt 0 0 in the file; turned to count from the top it reads as V = 1.
        assertEquals(1.0, first.getTexturePosition().getY(), 1e-6);

        // An object pool file: one block of one triangle, 10 m around the origin.
        int format = 7938;
        // The block below is sized by what ObjectFormat reports for this format, while the loop
        // writes 36 bytes per corner.
        int objectSize = ObjectFormat.getObjectSize(format);
        // Header of 36 bytes (4 magic, 4 format, three 8-byte doubles for the origin, 4 for the
        // block count) plus an 8-byte block header, all little-endian.
        ByteBuffer b = ByteBuffer.allocate(36 + 8 + objectSize).order(ByteOrder.LITTLE_ENDIAN);
        // The origin (X0, Y0, 50) and a block count of 1.
        b.put("OPF1".getBytes(StandardCharsets.US_ASCII)).putInt(format).putDouble(X0).putDouble(Y0).putDouble(50).putInt(1);
        // Block header: block id 4, which findBlock(4) looks up below, and one object.
        b.putInt(4).putInt(1);
        // Corner positions relative to the pool origin: x and y from -10 to 10 and z from 0 to 2,
        // which gives the box sizes 20 and 2 checked below.
        float[][] corners = {{-10, -10, 0}, {10, -10, 0}, {0, 10, 2}};
        for (float[] c : corners)
            b.putFloat(c[0]).putFloat(c[1]).putFloat(c[2]).putFloat(0).putFloat(0).putFloat(1).putFloat(0.5f).putFloat(0.5f)
                .put((byte)0x11).put((byte)0x22).put((byte)0x33).put((byte)0xFF);
        // The file name carries the texmesh suffix so the layer below accepts it.
        Path opf = Files.write(dir.resolve("pool.texmesh.opf"), b.array());
        OBounds3D box = new OBounds3D();
        ObjectPool pool = ObjectPoolReader.readFile(opf.toString(), CRS, box);
        assertEquals(1, pool.countBlocks());
        assertEquals(1, pool.findBlock(4).getObjectCount());
        // The box is filled in the origin-relative coordinates of the corners, so its size is 20
        // in x.
        assertEquals(20.0, box.getSize().getX(), 1e-6);
        assertEquals(2.0, box.getSize().getZ(), 1e-6);
        java.nio.ByteBuffer data = com.torvibex.orbit.core.rendergl.graphics.GLGraphics.toNioBuffer(pool.findBlock(4).getBlockData());
        // Offset 36 is the second corner's x: the block data keeps the 36-byte corner layout and
        // its relative values.
        assertEquals(10.0f, data.getFloat(36));
        // Offset 32 is the first color byte, right after the eight floats of the first corner.
        assertEquals(0x11, data.get(32) & 0xFF);
        // The layer of the pool file: its bounds are absolute, the image is beside it.
        DataSetCRS.setResourceCRS(opf.toString(), CRS);
        writeImage(dir.resolve("pool.omi"));
        TextureMeshLayer layer = new TextureMeshLayer(opf.toString(), null);
        // The layer adds the file origin to the relative corners: -10 + X0 in x and 2 + 50 = 52 in
        // z.
        assertEquals(X0 - 10, layer.getDataBounds().getBounds().getMinX(), 1e-6);
        // The highest corner, z = 2, lies at 52 once the origin height 50 is added.
        assertEquals(52.0, layer.getDataBounds().getBounds().getMaxZ(), 1e-6);
        layer.close(null);

        // A plain TIN read as texture triangles: face normals up, no texture position, no color.
        Path tin = writeTIN(dir.resolve("plain.ovf"), new double[] {1, 1, 1, 1, 1, 1, 1, 1, 1});
        triangles.clear();
        TextureTriangleFileReader.readTriangleFile(tin.toString(), triangles);
        assertEquals(8, triangles.size());
        // Only the absolute value is checked, so an upward or downward face normal both pass.
        assertEquals(1.0, Math.abs(triangles.get(0).getPoint1().getNormal().getZ()), 1e-9);
        // Without texture data the texture position and color stay at 0.
        assertEquals(0.0, triangles.get(0).getPoint1().getTexturePosition().getX());
        assertEquals(0, triangles.get(0).getPoint1().getColor());
    }

    @Test
    void resourceNamesAndRefusedInputs() throws Exception {
        // Each layer claims its own suffixes, case-sensitively; null is nobody's.
        assertTrue(TextureMeshLayer.isTextureMeshResource("a.texmesh.obj"));
        assertTrue(TextureMeshLayer.isTextureMeshResource("a.texmesh.opf"));
        // Upper-case suffixes are not recognized.
        assertFalse(TextureMeshLayer.isTextureMeshResource("a.TEXMESH.ovf"));
        assertFalse(TextureMeshLayer.isTextureMeshResource(null));
        assertTrue(DrapeMeshLayer.isDrapeMeshResource("a.draperaster.omi"));
        assertFalse(DrapeMeshLayer.isDrapeMeshResource("a.texmesh.ovf"));
        assertTrue(HeightLayer.isHeightMeshResource("a.heightmesh.ovf"));
        assertFalse(HeightLayer.isHeightMeshResource(null));
        // A plain .ovf name without a drape suffix, in a directory that holds no such file, is
        // refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> new DrapeMeshLayer(dir.resolve("a.ovf").toString(), null));

        // A missing file, and a TIN without CRS.
        String missing = dir.resolve("missing.heightmesh.ovf").toString();
        Exception e = assertThrows(RuntimeException.class, () -> new HeightLayer(missing, null));
        // The messages are matched by substring only, so they can carry the file name around these
        // words.
        assertTrue(e.getMessage().contains("not found"), e.getMessage());
        Path noCRS = dir.resolve("nocrs.ovf");
        Model tin = Model.create(TIN.createModelDefinition());
        // Four nodes with the identity transform, and no setResourceCRS call for this file.
        TIN.addTrianglesFromRaster(tin, new double[] {1, 1, 1, 1}, 2, 2, -9999, new AffineTransform());
        new ResourceDataSet(noCRS.toString()).setModelBuffer(new Model[] {tin}, true);
        e = assertThrows(RuntimeException.class, () -> TriangleFileReader.readTriangleFile(noCRS.toString(), new ArrayList<>()));
        assertTrue(e.getMessage().contains("has no CRS"), e.getMessage());

        // Object pool files: a foreign file, a point format and a cut block.
        Path opf = Files.write(dir.resolve("bad.texmesh.opf"), "not a pool file at all, just text here".getBytes(StandardCharsets.US_ASCII));
        // The 38 bytes of text neither start with the pool file's magic nor look like its header.
        e = assertThrows(RuntimeException.class, () -> ObjectPoolReader.readFile(opf.toString(), CRS, new OBounds3D()));
        assertTrue(e.getMessage().contains("is not an object pool file"), e.getMessage());
        // Header and block header plus only 10 bytes, fewer than one object of the triangle format
        // needs.
        ByteBuffer b = ByteBuffer.allocate(36 + 8 + 10).order(ByteOrder.LITTLE_ENDIAN);
        // The format 0x301 is refused as a non-triangle format before any block is read.
        b.put("OPF1".getBytes(StandardCharsets.US_ASCII)).putInt(0x301).putDouble(0).putDouble(0).putDouble(0).putInt(1);
        Files.write(opf, b.array());
        e = assertThrows(RuntimeException.class, () -> ObjectPoolReader.readFile(opf.toString(), CRS, new OBounds3D()));
        assertTrue(e.getMessage().contains("is not a triangle format"), e.getMessage());
        // Absolute put at byte offset 4 replaces the format with the triangle format of the first
        // pool test.
        b.putInt(4, 7938);
        // Moves to the block header right after the 36-byte header; the absolute put above left
        // the position unchanged.
        b.position(36);
        b.putInt(1).putInt(1);
        Files.write(opf, b.array());
        // With one object announced and only 10 bytes after the block header, the reader runs out
        // of data.
        e = assertThrows(RuntimeException.class, () -> ObjectPoolReader.readFile(opf.toString(), CRS, new OBounds3D()));
        assertTrue(e.getMessage().contains("cut short"), e.getMessage());
    }
}
