/*
 * Builds a small point cloud scene layer package in a temporary folder and checks that the
 * standard point cloud readers read all of it back. stuff packs integer arrays, and encodeXYZ
 * turns grid points into a LEPCC coordinate blob through blob. writePackage zips those blobs
 * together with gzip compressed JSON and class codes. The single test counts the classes, walks
 * every point of the provider, rewinds it and converts it to OPC, then checks that the class
 * counts read from the OPC file equal those read from the package.
 */
package com.torvibex.orbitx.i3s;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.tool.classification.ListClassifications;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A point cloud scene layer package written by the test (a root node and two leaf nodes with
 * LEPCC coordinates, LEPCC intensities and gzip compressed class codes) is read by the standard
 * point cloud readers: its classes are listed and it is converted to an OPC file.
 */
class PointCloudProviderSLPKTest {

    /** Bit stuffs values from the lowest bit up, with the head byte and count of LEPCC. */
    private static void stuff(ByteArrayOutputStream out, int[] values) {
        // The bit width comes from the largest value: for intensities 0 to 900,
        // numberOfLeadingZeros(900) is 22, so each value takes 10 bits; an all-zero array gets 0
        // bits and no packed bytes.
        int max = 0;
        for (int v : values) max = Math.max(max, v);
        int bits = 32 - Integer.numberOfLeadingZeros(max);
        // The low six bits of the head byte hold the width, which is at most 32 for int values,
        // and the top two bits hold a fixed 2.
        out.write(bits | (2 << 6));
        // The count is written as a single byte, so only its low 8 bits are kept; the arrays here
        // hold at most 50 values.
        out.write(values.length);
        // Rounds the total bit count up to whole bytes: 50 values of 10 bits are 500 bits, which
        // take 63 bytes.
        byte[] packed = new byte[(values.length * bits + 7) / 8];
        for (int i = 0; i < values.length; i++) {
            for (int k = 0; k < bits; k++) {
                // Bit k of value i lands at overall bit i*bits+k, and each byte fills from its
                // lowest bit; with 10 bits, the lowest bit of value 1 goes to bit 2 of byte 1.
                if (((values[i] >> k) & 1) != 0) packed[(i * bits + k) / 8] |= (byte) (1 << ((i * bits + k) % 8));
            }
        }
        out.write(packed, 0, packed.length);
    }

    /** A LEPCC blob: key, version, checksum, size, then the given header and body. */
    private static byte[] blob(String key, ByteBuffer header, byte[] body) {
        // The first 16 bytes are the 10-byte key, a 2-byte version and a 4-byte checksum, so the
        // key must be exactly 10 ASCII characters for the offsets below to hold.
        byte[] data = new byte[16 + header.capacity() + body.length];
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        b.put(key.getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).putInt(0).put(header.array()).put(body);
        // Replaces the first 8 bytes of the header, which every caller leaves as a zero
        // placeholder, with the total blob size.
        b.putLong(16, data.length);
        // The checksum covers everything after the first 16 bytes, including the size just
        // written, so it has to be computed last.
        b.putInt(12, LEPCC.checksum(data, 16, data.length - 16));
        return data;
    }

    /** Encodes points whose coordinates are multiples of 0.1 m, sorted by row and column. */
    private static byte[] encodeXYZ(double[][] points) {
        // low and high start far outside the test coordinates, so the first point sets both; the
        // low corner becomes the grid origin.
        double[] low = {1e9, 1e9, 1e9};
        double[] high = {-1e9, -1e9, -1e9};
        for (double[] p : points) for (int a = 0; a < 3; a++) { low[a] = Math.min(low[a], p[a]); high[a] = Math.max(high[a], p[a]); }
        ArrayList<Integer> rowDeltas = new ArrayList<>(), rowCounts = new ArrayList<>();
        int[] columnDeltas = new int[points.length], heights = new int[points.length];
        int row = 0, column = 0;
        for (int i = 0; i < points.length; i++) {
            // Grid indices count 0.1 m steps from the low corner, and rounding absorbs floating
            // point error, so x 1000.3 gives index 3.
            int iy = (int) Math.round((points[i][1] - low[1]) / 0.1), ix = (int) Math.round((points[i][0] - low[0]) / 0.1);
            // A row starts at the first point or whenever the row index changes: its delta is
            // taken from the previous row index (from 0 for the first row) and the column restarts
            // at 0. For each 10 x 5 node grid this gives row deltas 0,1,1,1,1 and row counts of
            // 10.
            if (i == 0 || iy != row) { rowDeltas.add(iy - row); rowCounts.add(0); row = iy; column = 0; }
            rowCounts.set(rowCounts.size() - 1, rowCounts.get(rowCounts.size() - 1) + 1);
            // Column deltas are taken within the row, which gives 0 followed by nine 1s for every
            // row here.
            columnDeltas[i] = ix - column;
            column = ix;
            // Heights count 0.1 m steps above the lowest point, so ground at 10 m gives 0 and
            // buildings at 12 m give 20.
            heights[i] = (int) Math.round((points[i][2] - low[2]) / 0.1);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int[] values : new int[][]{rowDeltas.stream().mapToInt(Integer::intValue).toArray(), rowCounts.stream().mapToInt(Integer::intValue).toArray(), columnDeltas, heights}) {
            // Each of the four arrays is preceded by a one-value block that holds 0 and is written
            // with 0 bits.
            stuff(body, new int[]{0});
            stuff(body, values);
        }
        // The 88 bytes are an 8-byte size placeholder, nine doubles (low corner, high corner and
        // three values of 0.05) and two ints, the point count and 0.
        ByteBuffer header = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
        header.putLong(0);
        for (double v : new double[]{low[0], low[1], low[2], high[0], high[1], high[2], 0.05, 0.05, 0.05}) header.putDouble(v);
        header.putInt(points.length).putInt(0);
        return blob("LEPCC     ", header, body.toByteArray());
    }

    /**
     * Compresses the whole array into one gzip stream; closing the stream writes the gzip trailer
     * before the bytes are taken.
     */
    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Writes the package: points 0.1 m apart on two 10 x 5 grids (x 1000 to 1000.9, y 2000 to
     * 2000.4 and 2000.5 to 2000.9), ground (class 2) at 10 m where x is below 1000.5, buildings
     * (class 6) at 12 m elsewhere; intensity 100 times the column.
     */
    private static File writePackage(File dir) throws Exception {
        File file = new File(dir, "cloud.slpk");
        // The attribute keys 2 and 8 declared here match the attribute entries 2.bin.pccint and
        // 8.bin.gz written for each node below.
        String layer = "{\"id\":0,\"layerType\":\"PointCloud\",\"name\":\"cloud\",\"spatialReference\":{\"wkid\":31370},"
                + "\"store\":{\"profile\":\"PointCloud\",\"version\":\"2.0\",\"index\":{\"nodeVersion\":1,\"nodesPerPage\":64,\"boundingVolumeType\":\"obb\"},"
                + "\"defaultGeometrySchema\":{\"geometryType\":\"points\",\"topology\":\"PerAttributeArray\",\"encoding\":\"lepcc-xyz\"}},"
                + "\"attributeStorageInfo\":[{\"key\":\"1\",\"name\":\"ELEVATION\",\"encoding\":\"embedded-elevation\"},"
                + "{\"key\":\"2\",\"name\":\"INTENSITY\",\"encoding\":\"lepcc-intensity\"},"
                + "{\"key\":\"8\",\"name\":\"CLASS_CODE\",\"attributeValues\":{\"valueType\":\"UInt8\",\"valuesPerElement\":1}}]}";
        // A single oriented box, centred at 1000.45, 2000.45, 11 with half sizes 0.5, 0.5, 1,
        // covers both leaf grids and is shared by all three nodes.
        String obb = "\"obb\":{\"center\":[1000.45,2000.45,11],\"halfSize\":[0.5,0.5,1],\"quaternion\":[0,0,0,1]}";
        // The root names nodes 1 and 2 as its children; only those two get geometry and attribute
        // entries below, with 50 points each.
        String nodes = "{\"nodes\":[{\"resourceId\":0,\"firstChild\":1,\"childCount\":2,\"vertexCount\":4," + obb + "},"
                + "{\"resourceId\":1,\"firstChild\":0,\"childCount\":0,\"vertexCount\":50," + obb + "},"
                + "{\"resourceId\":2,\"firstChild\":0,\"childCount\":0,\"vertexCount\":50," + obb + "}]}";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("3dSceneLayer.json.gz"));
            zip.write(gzip(layer.getBytes(StandardCharsets.UTF_8)));
            zip.putNextEntry(new ZipEntry("nodepages/0.json.gz"));
            zip.write(gzip(nodes.getBytes(StandardCharsets.UTF_8)));
            for (int node = 1; node <= 2; node++) {
                double[][] points = new double[50][];
                byte[] classes = new byte[50];
                int[] intensities = new int[50];
                for (int i = 0; i < 50; i++) {
                    int ix = i % 10;
                    // Point i sits at column i % 10 and row i / 10, and the rows of node 2 are
                    // shifted 0.5 m in y so the two grids do not overlap.
                    points[i] = new double[]{1000 + ix * 0.1, 2000 + (node - 1) * 0.5 + (i / 10) * 0.1, ix < 5 ? 10 : 12};
                    classes[i] = (byte) (ix < 5 ? 2 : 6);
                    intensities[i] = ix * 100;
                }
                zip.putNextEntry(new ZipEntry("nodes/" + node + "/geometries/0.bin.pccxyz"));
                zip.write(encodeXYZ(points));
                zip.putNextEntry(new ZipEntry("nodes/" + node + "/attributes/8.bin.gz"));
                zip.write(gzip(classes));
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                stuff(body, intensities);
                // The 16-byte intensity header starts with the size placeholder that blob fills
                // in, followed by the point count 50.
                ByteBuffer header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                header.putLong(0).putInt(50).putShort((short) 1).put((byte) 10).put((byte) 0);
                zip.putNextEntry(new ZipEntry("nodes/" + node + "/attributes/2.bin.pccint"));
                zip.write(blob("Intensity ", header, body.toByteArray()));
            }
        }
        return file;
    }

    @Test
    void packageIsListedAndConverted(@TempDir File dir) throws Exception {
        File slpk = writePackage(dir);

        /* The classes of the leaf points. */
        TreeMap<String, Long> counts = ListClassifications.readClassCounts(slpk.getPath(), null);
        // Only the leaf points are counted: each node has 25 ground and 25 building points, which
        // makes 50 of class 2 and 50 of class 6.
        assertEquals(2, counts.size());
        assertEquals(50L, counts.get("2"));
        assertEquals(50L, counts.get("6"));

        /* Each point keeps its class and intensity. */
        PointCloudProvider provider = StandardReaders.getProvider(slpk.getPath(), ReadRequest.READ_ALL);
        // The estimate equals the 50 points of each of the two leaf nodes.
        assertEquals(100, provider.getPointCountEstimate());
        CloudPoint p;
        int n = 0;
        while ((p = provider.nextPoint()) != null) {
            // The column recovered from x decides the expected height, class and intensity as
            // writePackage set them; x 1000.7 gives column 7, height 12, class 6 and intensity
            // 700.
            int column = (int) Math.round((p.getX() - 1000) / 0.1);
            assertEquals(column < 5 ? 10.0 : 12.0, p.getZ(), 1e-9);
            assertEquals(column < 5 ? 2 : 6, p.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).getInt1());
            assertEquals(column * 100, p.getIntensity());
            n++;
        }
        assertEquals(100, n);
        // The loop read the provider to its end, so it is rewound before the OPC writer reads it
        // again.
        provider.rewind();

        /* The conversion to OPC, as the conversion jobs write it. */
        File opc = new File(dir, "cloud.opc");
        Properties options = new Properties();
        options.setProperty("write.attribute.Classification", "true");
        OPCFile.writeFile(opc.getPath(), "31370", provider, options, null);
        provider.close();
        PointCloudReader reader = StandardReaders.getReader(opc.getPath());
        assertEquals(100, reader.getPointCount());
        SpatialBounds bounds = reader.getPointBounds();
        // The bounds reach the last grid point of node 2, at x 1000.9 and y 2000.9.
        assertEquals(1000.9, bounds.getMaxX(), 1e-3);
        assertEquals(2000.9, bounds.getMaxY(), 1e-3);
        assertTrue(reader.hasPointData(StandardAttributes.CLASSIFICATION.getName()));
        reader.close();
        // Equal counts after the conversion show that every point kept its class.
        assertEquals(counts, ListClassifications.readClassCounts(opc.getPath(), null));
    }
}
