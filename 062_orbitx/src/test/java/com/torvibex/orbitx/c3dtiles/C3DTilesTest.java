/*
 * Builds small glTF, OBJ, b3dm and pnts inputs in a per-test temporary directory and reads them
 * back through GLTFLayer, C3DTilesLayer, FormatPNTS and the two tools CalculateLevelPixelSizes and
 * MeshProcessor3DT. The helpers are layered: png and quadData make raw bytes, quadJson describes
 * them, b3dm wraps both in a GLB container behind a b3dm header, and writeTileSet writes three
 * such tiles plus a tileset.json. origin and enu give the same geocentric frame used to write the
 * root transform and to project tool output back into local metres. Each test writes its own files
 * before opening any layer or tool.
 */
package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.layer.DriverFactoryGL;
import com.torvibex.orbitx.c3dtiles.tools.MeshToPointCloud;
import com.torvibex.orbitx.gltf.GLTFLayer;
import com.torvibex.tool.extension.ExtensionManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Reads glTF models and 3D tile sets that the tests write, through the layers, the driver
 * registration and the two command line tools.
 */
class C3DTilesTest {

    /** Tile set origin: longitude 4, latitude 52, on the WGS84 ellipsoid. */
    private static final double LON = Math.toRadians(4.0);
    private static final double LAT = Math.toRadians(52.0);

    /**
     * JUnit gives each test method a fresh directory, so files written by one test are never seen
     * by another.
     */
    @TempDir
    Path dir;

    /* ---- Test data ---- */

    private static double[] origin() {
        // WGS84 semi-major axis and first eccentricity squared; n is the prime vertical radius, so
        // the next line gives the geocentric point at height 0.
        double a = 6378137.0, e2 = 0.00669437999014;
        double n = a / Math.sqrt(1 - e2 * Math.sin(LAT) * Math.sin(LAT));
        return new double[]{n * Math.cos(LAT) * Math.cos(LON), n * Math.cos(LAT) * Math.sin(LON), n * (1 - e2) * Math.sin(LAT)};
    }

    /** East, north and up unit vectors at the origin. */
    private static double[][] enu() {
        // Rows are the east, north and up unit vectors in geocentric axes; they serve as the
        // rotation columns of the root transform and as projection axes in the point cloud test.
        return new double[][]{{-Math.sin(LON), Math.cos(LON), 0},
                {-Math.sin(LAT) * Math.cos(LON), -Math.sin(LAT) * Math.sin(LON), Math.cos(LAT)},
                {Math.cos(LAT) * Math.cos(LON), Math.cos(LAT) * Math.sin(LON), Math.sin(LAT)}};
    }

    /**
     * A solid colour square PNG; its size sets the pixel count that the level pixel-size
     * statistics divide by.
     */
    private static byte[] png(int size, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The binary data of a textured square in the Z-up world, stored Y-up as glTF wants. */
    private static byte[] quadData(double x0, double y0, double size) {
        // 92 bytes: 48 for four VEC3 float positions, 32 for four VEC2 float UVs, 12 for six
        // unsigned short indices, matching the views at offsets 0, 48 and 80 in quadJson.
        ByteBuffer b = ByteBuffer.allocate(92).order(ByteOrder.LITTLE_ENDIAN);
        double[][] corners = {{x0, y0}, {x0 + size, y0}, {x0 + size, y0 + size}, {x0, y0 + size}};
        for (double[] c : corners) {
            // World x stays x, world y becomes -z and height 0 becomes y; corner (10, 10) is
            // stored as (10, 0, -10).
            b.putFloat((float) c[0]).putFloat(0f).putFloat((float) -c[1]);
        }
        // UVs (0,0), (1,0), (1,1), (0,1), one per corner in the same order, so both triangles
        // reach u or v = 1.
        b.putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(1).putFloat(1).putFloat(0).putFloat(1);
        // Two triangles, 0-1-2 and 0-2-3, split the square along the diagonal from corner 0 to
        // corner 2.
        b.putShort((short) 0).putShort((short) 1).putShort((short) 2).putShort((short) 0).putShort((short) 2).putShort((short) 3);
        return b.array();
    }

    /**
     * buffer is spliced in after the third buffer view, so it either closes the view list and
     * declares the buffers or adds a fourth view for an embedded image first; minMax adds a fixed
     * position range on accessor 0.
     */
    private static String quadJson(String buffer, String image, boolean minMax) {
        return "{\"asset\":{\"version\":\"2.0\"},\"scene\":0,\"scenes\":[{\"nodes\":[0]}],\"nodes\":[{\"mesh\":0}],"
                + "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0,\"TEXCOORD_0\":1},\"indices\":2,\"material\":0}]}],"
                + "\"materials\":[{\"pbrMetallicRoughness\":{\"baseColorTexture\":{\"index\":0}}}],"
                + "\"textures\":[{\"source\":0}],\"images\":[" + image + "],"
                + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":4,\"type\":\"VEC3\""
                + (minMax ? ",\"min\":[-1000,0,-1000],\"max\":[1000,0,1000]" : "") + "},"
                + "{\"bufferView\":1,\"componentType\":5126,\"count\":4,\"type\":\"VEC2\"},"
                + "{\"bufferView\":2,\"componentType\":5123,\"count\":6,\"type\":\"SCALAR\"}],"
                + "\"bufferViews\":[{\"buffer\":0,\"byteOffset\":0,\"byteLength\":48},{\"buffer\":0,\"byteOffset\":48,\"byteLength\":32},"
                + "{\"buffer\":0,\"byteOffset\":80,\"byteLength\":12}" + buffer + "]}";
    }

    /** A b3dm tile: the square with an embedded PNG texture in a GLB container. */
    private static byte[] b3dm(double x0, double y0, double size, byte[] png) {
        byte[] quad = quadData(x0, y0, size);
        // Quad data and image share the binary chunk, rounded up to 4 bytes; 92 + 70 bytes gives
        // (162 + 3) / 4 * 4 = 164.
        int binLength = (quad.length + png.length + 3) / 4 * 4;
        // The fourth view starts at byte 92, right after the quad data, and the buffer has no uri
        // so it refers to the GLB binary chunk.
        byte[] json = pad(quadJson(",{\"buffer\":0,\"byteOffset\":92,\"byteLength\":" + png.length + "}],\"buffers\":[{\"byteLength\":"
                + binLength + "}", "{\"bufferView\":3,\"mimeType\":\"image/png\"}", true));
        // 12-byte GLB header, 8-byte chunk header and padded JSON, 8-byte chunk header and binary
        // data.
        int glbLength = 12 + 8 + json.length + 8 + binLength;
        ByteBuffer b = ByteBuffer.allocate(28 + glbLength).order(ByteOrder.LITTLE_ENDIAN);
        // b3dm magic, version 1, total length including the 28-byte header, then four zero table
        // lengths so the GLB starts right after the header.
        b.put("b3dm".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(28 + glbLength).putInt(0).putInt(0).putInt(0).putInt(0);
        // GLB magic, version 2 and GLB length, as the glTF binary format defines.
        b.putInt(0x46546C67).putInt(2).putInt(glbLength);
        b.putInt(json.length).putInt(0x4E4F534A).put(json);
        // Padding bytes after the PNG stay zero because ByteBuffer.allocate zero-fills the array.
        b.putInt(binLength).putInt(0x004E4942).put(quad).put(png);
        return b.array();
    }

    /**
     * GLB chunks must be 4-byte aligned; space padding keeps the JSON valid, and character count
     * equals byte count because the text is ASCII.
     */
    private static byte[] pad(String json) {
        StringBuilder s = new StringBuilder(json);
        while (s.length() % 4 != 0) {
            s.append(' ');
        }
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A 3D Tiles box: centre (cx, cy, 0) followed by three half-axis vectors, half along x and y
     * and 5 along z.
     */
    private static String box(double cx, double cy, double half) {
        return "{\"box\":[" + cx + "," + cy + ",0," + half + ",0,0,0," + half + ",0,0,0,5]}";
    }

    /**
     * A tile set at the origin (ENU to ECEF root transform): a red 20 m root square with a 64 px
     * texture, refined by a green and a blue 10 m square with 128 px textures.
     */
    private Path writeTileSet() throws Exception {
        double[] o = origin();
        double[][] e = enu();
        StringBuilder transform = new StringBuilder();
        // Column-major 4x4: the east, north and up axes form the rotation columns with w 0, then
        // the origin with w 1, so local metres map to geocentric coordinates.
        for (double[] axis : e) {
            transform.append(axis[0]).append(',').append(axis[1]).append(',').append(axis[2]).append(",0,");
        }
        transform.append(o[0]).append(',').append(o[1]).append(',').append(o[2]).append(",1");
        String json = "{\"asset\":{\"version\":\"1.0\"},\"geometricError\":100,\"root\":{\"transform\":[" + transform + "],"
                + "\"boundingVolume\":" + box(10, 10, 10) + ",\"geometricError\":10,\"refine\":\"REPLACE\","
                + "\"content\":{\"uri\":\"root.b3dm\"},\"children\":["
                + "{\"boundingVolume\":" + box(5, 5, 5) + ",\"geometricError\":0,\"content\":{\"uri\":\"tiles/a.b3dm\"}},"
                + "{\"boundingVolume\":" + box(15, 15, 5) + ",\"geometricError\":0,\"content\":{\"uri\":\"tiles/b.b3dm\"}}]}}";
        Files.createDirectories(dir.resolve("tiles"));
        // The root covers 0..20 m on both axes; child a covers 0..10 and child b 10..20, matching
        // their boxes centred at 5 and 15.
        Files.write(dir.resolve("root.b3dm"), b3dm(0, 0, 20, png(64, 0xFF0000)));
        Files.write(dir.resolve("tiles/a.b3dm"), b3dm(0, 0, 10, png(128, 0x00FF00)));
        Files.write(dir.resolve("tiles/b.b3dm"), b3dm(10, 10, 10, png(128, 0x0000FF)));
        Path tileset = dir.resolve("tileset.json");
        Files.write(tileset, json.getBytes(StandardCharsets.UTF_8));
        return tileset;
    }

    /* ---- Tests ---- */

    @Test
    void gltfLayerReadsModelWithExternalFiles() throws Exception {
        // Positions are read from the .bin file (no min/max), turned Z-up and moved by the .ini.
        Files.write(dir.resolve("quad.bin"), quadData(0, 0, 10));
        Files.write(dir.resolve("quad.png"), png(16, 0x808080));
        // The buffer text closes the view list and points at the external .bin; the image is
        // referenced by file name instead of a view.
        Files.write(dir.resolve("quad.gltf"), quadJson("],\"buffers\":[{\"uri\":\"quad.bin\",\"byteLength\":92}",
                "{\"uri\":\"quad.png\"}", false).getBytes(StandardCharsets.UTF_8));
        // The .ini sidecar shifts the model 100 along X, so bounds go from 0..10 to 100..110.
        Files.write(dir.resolve("quad.ini"), "translationX=100\n".getBytes(StandardCharsets.UTF_8));

        GLTFLayer layer = new GLTFLayer(dir.resolve("quad.gltf").toString());
        layer.isReady().waitFor();
        CRSSpatialBounds bounds = layer.getDataBounds();
        assertEquals("3395", bounds.getCRS());
        SpatialBounds b = bounds.getBounds();
        assertEquals(100.0, b.getMinX(), 1e-6);
        assertEquals(110.0, b.getMaxX(), 1e-6);
        // Y spans 0..10 again because the stored -y is turned back when converting to Z-up.
        assertEquals(0.0, b.getMinY(), 1e-6);
        assertEquals(10.0, b.getMaxY(), 1e-6);
        assertEquals(0.0, b.getMaxZ(), 1e-6);
        layer.close(null);
    }

    @Test
    void gltfLayerSettlesReadinessForObjWithoutFaces() throws Exception {
        // An OBJ file with vertices only imports no model; waiting for the layer must not hang.
        Files.write(dir.resolve("points.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\n".getBytes(StandardCharsets.UTF_8));

        GLTFLayer layer = new GLTFLayer(dir.resolve("points.obj").toString());
        // Readiness must be settled, neither pending nor resolved, so any waitFor returns instead
        // of blocking.
        assertFalse(layer.isReady().isPending());
        assertFalse(layer.isReady().isResolved());
    }

    @Test
    void driverIsRegisteredAndOpensTileSet() throws Exception {
        Path tileset = writeTileSet();
        // Drivers are registered here, so it must run before acceptsFile.
        ExtensionManager.initialize();
        assertTrue(DriverFactoryGL.acceptsFile(tileset.toString()));

        // Geocentric data is shown in a local metric CRS centred on the root volume.
        C3DTilesLayer layer = new C3DTilesLayer(tileset.toString(), null, null);
        assertSame(layer, layer.isReady().waitFor());
        // The tile set is geocentric (EPSG 4978), while the layer works in a derived local CRS.
        assertEquals("4978", layer.getOriginalFileCRS());
        assertNotEquals("4978", layer.getFileCRS());
        Tile root = layer.getTileSet().getRootTile();
        assertEquals(2, root.getChildCount());
        // Child paths are the parent path plus the child index.
        assertEquals("0/1", root.getChildren().get(1).getPath());
        SpatialBounds b = layer.getDataBounds().getBounds();
        // The root box is 20 m wide and the local CRS is centred on its centre, hence centre 0 and
        // size 20.
        assertEquals(20.0, b.getSizeX(), 0.01);
        assertEquals(20.0, b.getSizeY(), 0.01);
        assertEquals(0.0, b.getCenterX(), 0.01);
        assertEquals(0.0, b.getCenterY(), 0.01);
        layer.close(null);
    }

    @Test
    void calculateLevelPixelSizesWritesStatistics() throws Exception {
        Path tileset = writeTileSet();
        Path out = dir.resolve("sizes.txt");
        CalculateLevelPixelSizes.calculateLevelPixelSizes(tileset.toString(), out.toString(), null);

        List<String> lines = Files.readAllLines(out);
        // Three tiles with two triangles each make 6 triangles, one image per tile.
        assertTrue(lines.contains("Found 3 tiles"), lines.toString());
        assertTrue(lines.contains("Found 2 leafs"));
        assertTrue(lines.contains("Found 6 triangles"));
        assertTrue(lines.contains("Found 3 images"));
        // 400 m2 over 64x64 px at level 0, 2 x 100 m2 over 2 x 128x128 px at level 1.
        assertEquals(0.3125, average(lines, 0), 1e-3);
        // Square root of area over pixels: sqrt(400 / 4096) = 20 / 64 = 0.3125 and sqrt(100 /
        // 16384) = 10 / 128 = 0.078125.
        assertEquals(0.078125, average(lines, 1), 1e-3);
    }

    private static double average(List<String> lines, int level) {
        // The value follows the 21-character prefix " pixelSize average = "; the scan stops at the
        // next "Level" header so one level cannot read another's average.
        int start = lines.indexOf("Level " + level + ":");
        for (int i = start + 1; i < lines.size() && !lines.get(i).startsWith("Level"); i++) {
            if (lines.get(i).startsWith(" pixelSize average = ")) {
                return Double.parseDouble(lines.get(i).substring(21));
            }
        }
        throw new AssertionError("No average for level " + level + " in " + lines);
    }

    @Test
    void meshProcessorWritesLeafTrianglesAsColoredPoints() throws Exception {
        Path tileset = writeTileSet();
        Path out = dir.resolve("points.xyz");
        new MeshProcessor3DT(tileset.toString(), new MeshToPointCloud(MeshToPointCloud.MODE_CENTER, false, out.toString(), 1), true)
                .process(null);

        // One point per leaf triangle, in geocentric coordinates (local CRS disabled).
        List<String> lines = Files.readAllLines(out);
        // Only leaves are output: 2 leaf tiles times 2 triangles; the red root is refined away.
        assertEquals(4, lines.size());
        double[] o = origin();
        double[][] e = enu();
        for (String line : lines) {
            String[] v = line.split(" ");
            // Subtracting the origin and projecting on the ENU rows turns each geocentric point
            // back into local east, north and up metres.
            double[] d = {Double.parseDouble(v[0]) - o[0], Double.parseDouble(v[1]) - o[1], Double.parseDouble(v[2]) - o[2]};
            double east = d[0] * e[0][0] + d[1] * e[0][1] + d[2] * e[0][2];
            double north = d[0] * e[1][0] + d[1] * e[1][1] + d[2] * e[1][2];
            double up = d[0] * e[2][0] + d[1] * e[2][1] + d[2] * e[2][2];
            assertEquals(0.0, up, 1e-2, line);
            String color = v[3] + " " + v[4] + " " + v[5];
            // Triangle centres in tile a have east 3.33 or 6.67 and in tile b 13.33 or 16.67, so
            // east 10 separates the two tiles.
            if (east < 10) {
                assertTrue(north > 0 && north < 10, line);
                assertEquals("0 255 0", color);
            } else {
                assertTrue(north > 10 && north < 20 && east < 20, line);
                assertEquals("0 0 255", color);
            }
        }
    }

    @Test
    void meshProcessorPixelModeKeepsTrianglesThatReachTextureEdge() throws Exception {
        // Every square triangle has a corner at u or v = 1, the far edge of its texture.
        Path tileset = writeTileSet();
        Path out = dir.resolve("pixels.xyz");
        new MeshProcessor3DT(tileset.toString(), new MeshToPointCloud(MeshToPointCloud.MODE_PIXEL, false, out.toString(), 8), true)
                .process(null);

        List<String> lines = Files.readAllLines(out);
        assertFalse(lines.isEmpty());
        for (String line : lines) {
            String[] v = line.split(" ");
            String color = v[3] + " " + v[4] + " " + v[5];
            // Pixel mode also reads only the leaf textures, so red never appears.
            assertTrue(color.equals("0 255 0") || color.equals("0 0 255"), line);
        }
    }

    @Test
    void meshProcessorFailsOnUndecodableTexture() throws Exception {
        byte[] notAnImage = "not an image".getBytes(StandardCharsets.US_ASCII);
        // The embedded bytes are not an image, so texture decoding fails while the tool writes
        // points.
        Files.write(dir.resolve("tile.b3dm"), b3dm(0, 0, 10, notAnImage));
        Files.write(dir.resolve("tile.json"), ("{\"asset\":{\"version\":\"1.0\"},\"geometricError\":1,\"root\":{"
                + "\"boundingVolume\":" + box(5, 5, 5) + ",\"geometricError\":0,\"content\":{\"uri\":\"tile.b3dm\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        Path out = dir.resolve("tile.xyz");
        MeshProcessor3DT processor = new MeshProcessor3DT(dir.resolve("tile.json").toString(),
                new MeshToPointCloud(MeshToPointCloud.MODE_CENTER, false, out.toString(), 1), true);

        // The failure reaches the caller (the program's point cloud tool) instead of ending the
        // program, and the output file is closed.
        Exception error = assertThrows(Exception.class, () -> processor.process(null));
        assertTrue(error.getMessage().contains("texture"), error.getMessage());
        // The output file is created before the failure and still exists afterwards.
        assertTrue(Files.exists(out));
    }

    @Test
    void brokenTileContentFailsOnceAndCountsAsRead() throws Exception {
        ByteBuffer broken = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        // A 40-byte b3dm whose feature table JSON claims 500 bytes, far past the end of the file,
        // so its content cannot be parsed.
        broken.put("b3dm".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(40).putInt(500).putInt(0).putInt(0).putInt(0);
        Files.write(dir.resolve("broken.b3dm"), broken.array());
        Files.write(dir.resolve("broken.json"), ("{\"asset\":{\"version\":\"1.0\"},\"geometricError\":1,\"root\":{"
                + "\"boundingVolume\":{\"sphere\":[0,0,0,10]},\"geometricError\":0,\"content\":{\"uri\":\"broken.b3dm\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        Properties config = new Properties();
        config.setProperty("disable.local.crs", "true");

        // readContent is called directly on the root, without waiting for the layer to be ready.
        Tile root = new C3DTilesLayer(dir.resolve("broken.json").toString(), config, null).getTileSet().getRootTile();
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, root::readContent);
        assertTrue(error.getMessage().contains("broken.b3dm"), error.getMessage());
        assertNull(root.getContent());
        // The failure is kept: the tile is not asked for again and reading it is not retried.
        assertTrue(root.isContentLoaded());
        // A second call must return without throwing, as the failure was recorded.
        root.readContent();
    }

    @Test
    void pointTileWithoutRgbLoadsUncoloured() throws Exception {
        byte[] json = "{\"POINTS_LENGTH\":2,\"POSITION\":{\"byteOffset\":0}}".getBytes(StandardCharsets.UTF_8);
        // 28-byte header, the JSON feature table, then 24 bytes of binary: two points of three
        // floats.
        ByteBuffer pnts = ByteBuffer.allocate(28 + json.length + 24).order(ByteOrder.LITTLE_ENDIAN);
        // Lengths: total, feature table JSON, feature table binary 24, and two zero batch table
        // lengths.
        pnts.put("pnts".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(pnts.capacity()).putInt(json.length).putInt(24).putInt(0).putInt(0);
        pnts.put(json).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(2).putFloat(3);

        FormatPNTS points = new FormatPNTS(null, "points.pnts", pnts.array());
        // Only positions are read, so the model has one accessor and no colour accessor.
        assertEquals(1, points.getGLTFModel().getAccessorCount());
        // The second point (1, 2, 3) gives the largest Z.
        assertEquals(3, points.getGLTFModel().getSpatialBounds().getMaxZ(), 1e-6);
    }
}
