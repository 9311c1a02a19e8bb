/*
 * Reads generated grid files through the program's point cloud providers and checks counts, point
 * order and positions. A whole read checks the estimate, the last point and skipping after a
 * rewind. Reads clipped by a box, in 3D and in 2D, and by an AWT area count the points they keep.
 * A group provider reads two files in turn, and a text provider skips over a blank line.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Point cloud sources opened the way the program opens them: a generated grid file through the
 * standard readers, clipped by a box or an area, and several files one after the other.
 */
class PointCloudProvidersTest {

    /**
     * JUnit fills this field for each test, so the grid helper writes into a fresh directory every
     * time.
     */
    @TempDir
    File dir;

    /** A grid file of 10 x 10 x 3 points, 1 m apart, from (100, 200, 10). */
    private String grid(String name) throws Exception {
        File file = new File(dir, name + ".testgrid");
        // Points span x 100 to 109, y 200 to 209 and z 10 to 12, 300 in all.
        Files.write(file.toPath(), ("origin.x=100\norigin.y=200\norigin.z=10\ncount.x=10\ncount.y=10\ncount.z=3\n"
                                    + "spacing=1\n").getBytes("UTF-8"));
        return file.getPath();
    }

    private static int count(PointCloudProvider provider) throws Exception {
        int n = 0;
        while (provider.nextPoint() != null) n++;
        return n;
    }

    @Test
    void gridIsReadWholeOrClippedByBoxOrArea() throws Exception {
        String file = grid("a");
        PointCloudProvider whole = StandardReaders.getProvider(file, new ReadRequest());
        assertEquals(300, whole.getPointCountEstimate());
        assertTrue(whole.hasPointData(StandardAttributes.CLASSIFICATION.getName()));
        CloudPoint last = null;
        for (CloudPoint p; (p = whole.nextPoint()) != null; ) last = p;
        assertEquals(109.0, last.getX());
        assertEquals(12.0, last.getZ());
        assertEquals(2, last.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).asInt());
        whole.rewind();
        assertEquals(10, whole.skipPoints(10));
        // Ten skipped points bring y to 201, so x runs fastest along rows of ten.
        assertEquals(201.0, whole.nextPoint().getY());

        // A box of 4 x 4 x 1.2 m around (104.5, 204.5, 11) holds 4 x 4 points of the middle layer;
        // clipped in 2D it holds all three layers.
        SpatialBox box = new SpatialBox(null, new OPoint3D(104.5, 204.5, 11, false), 2, 2, 0.6);
        // The box spans x 102.5 to 106.5, y 202.5 to 206.5 and z 10.4 to 11.6, which takes x 103
        // to 106, y 203 to 206 and only z 11, giving 16 points; ignoring z gives 16 x 3 = 48.
        assertEquals(16, count(PointCloudUtils.createProvider(file, null, box, null, new Properties())));
        assertEquals(48, count(PointCloudUtils.createProvider(file, "2D", box, null, new Properties())));

        Area area = new Area(new Rectangle2D.Double(99.5, 199.5, 2, 10));
        // The rectangle spans x 99.5 to 101.5 and y 199.5 to 209.5, which takes 2 columns x 10
        // rows x 3 layers = 60 points.
        assertEquals(60, count(new AreaClipProvider(StandardReaders.getProvider(file, null), area)));
    }

    @Test
    void groupReadsFilesInTurn() throws Exception {
        PointCloudProvider group = StandardProvider.createGroup(new String[] { grid("a"), grid("b") },
                                                                ReadRequest.getGeometryAndAttributes(), false);
        assertEquals(600, group.getPointCountEstimate());
        assertEquals(4, group.getPointAttributes().length);
        assertEquals(299, group.skipPoints(299));
        // Point 300 is the last of the first file, at z 12; the next point is the first of the
        // second file, at z 10.
        assertEquals(12.0, group.nextPoint().getZ());
        assertEquals(10.0, group.nextPoint().getZ());
        // One point of the second file has already been read, leaving 299.
        assertEquals(299, count(group));
        group.rewind();
        assertEquals(600, count(group));
        group.close();
    }

    @Test
    void textSkipPassesOverBlankLines() throws Exception {
        File file = new File(dir, "points.xyz");
        Files.write(file.toPath(), "1 2 3\n\n4 5 6\n7 8 9\n".getBytes("UTF-8"));
        TextFileProvider text = new TextFileProvider(file.getPath(), new String[] { "x", "y", "z" }, " ", false);
        assertEquals(2, text.skipPoints(2));
        CloudPoint p = text.nextPoint();
        assertEquals(7.0, p.getX());
        // The index counts points, not lines: 7 8 9 is on the fourth line but is the third point.
        assertEquals(2, p.getIndex());
        text.close();
    }
}
