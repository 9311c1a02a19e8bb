/*
 * Writes LAS files from plain coordinates and reads point clouds back as rounded "x,y" strings for
 * assertions. writeLas fills a fixed-size little-endian buffer: a 227-byte header with scale,
 * offset, count and bounds, then one 20-byte record per point. readXY walks every tile index a
 * reader gives and collects the points of each tile.
 */
package com.torvibex.orbitx.tool_pointcloud;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Point clouds the tests make: LAS 1.2 files (point format 0) and reading their points back. */
public final class TestClouds {

    private TestClouds() {
    }

    /** Writes the points (x, y, z each) as a LAS 1.2 file with scale 0.01 and offset (1000, 2000, 0). */
    public static File writeLas(File file, List<double[]> points) throws Exception {
        // 227 bytes is the LAS 1.2 header size, and 20 bytes is the record length of point format
        // 0.
        int header = 227, length = 20;
        ByteBuffer b = ByteBuffer.allocate(header + points.size() * length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("LASF".getBytes("US-ASCII"));
        b.put(24, (byte) 1).put(25, (byte) 2);
        // The header size also goes in as the offset of point data, with zero extra records, so
        // points start right after the header.
        b.putShort(94, (short) header).putInt(96, header).putInt(100, 0);
        b.put(104, (byte) 0).putShort(105, (short) length).putInt(107, points.size());
        b.putDouble(131, 0.01).putDouble(139, 0.01).putDouble(147, 0.01);
        b.putDouble(155, 1000).putDouble(163, 2000).putDouble(171, 0);
        // Bounds start at ±1e9 and are narrowed by each point; an empty list leaves max below min
        // in the header.
        double[] min = {1e9, 1e9, 1e9}, max = {-1e9, -1e9, -1e9};
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            for (int a = 0; a < 3; a++) {
                min[a] = Math.min(min[a], p[a]);
                max[a] = Math.max(max[a], p[a]);
            }
            int r = header + i * length;
            // Stored integers are (value - offset) / scale; for example, x 1003 becomes (1003 -
            // 1000) / 0.01 = 300.
            b.putInt(r, (int) Math.round((p[0] - 1000) / 0.01)).putInt(r + 4, (int) Math.round((p[1] - 2000) / 0.01))
                    .putInt(r + 8, (int) Math.round(p[2] / 0.01));
            // Return 1 of 1.
            b.put(r + 14, (byte) 0x09);
        }
        // Bounds are written max then min for each of x, y and z.
        b.putDouble(179, max[0]).putDouble(187, min[0]).putDouble(195, max[1]).putDouble(203, min[1])
                .putDouble(211, max[2]).putDouble(219, min[2]);
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** The points of the base level, as "x,y" with centimetres rounded to whole metres. */
    public static List<String> readXY(PointCloudReader reader) throws Exception {
        List<String> found = new ArrayList<String>();
        // One list is reused for every tile and emptied before each read, so the loop sees only
        // the current tile's points.
        CloudPointList list = new CloudPointList(null);
        for (TileIndex tile : reader.getAllTileIndexes(true)) {
            list.getList().clear();
            reader.readTilePoints(tile, ReadRequest.READ_ALL, list);
            for (CloudPoint p : list.getList()) {
                // Coordinates round to whole units, so a point at 1003.0 shows as 1003.
                found.add(Math.round(p.getX()) + "," + Math.round(p.getY()));
            }
        }
        return found;
    }
}
