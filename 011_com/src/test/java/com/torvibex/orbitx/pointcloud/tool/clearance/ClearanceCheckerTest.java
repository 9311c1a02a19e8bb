package com.torvibex.orbitx.pointcloud.tool.clearance;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A clearance check of a trajectory through a block of points: the points inside the clearance
 * profile are hits, those just outside near hits.
 */
class ClearanceCheckerTest {

    @Test
    void pointsInAndNearTheProfileAreFound(@TempDir File dir) throws Exception {
        // 10 x 10 x 6 m of points 0.25 m apart.
        File grid = new File(dir, "block.testgrid");
        Files.write(grid.toPath(), "count.x=40\ncount.y=40\ncount.z=24\nspacing=0.25\n".getBytes("UTF-8"));
        File opc = new File(dir, "block.opc");
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        assertNull(OPCFile.writeFile(opc.getPath(), "28992", source, new Properties(), null));
        source.close();

        // Driving east along y = 5 at height 0; the profile is 2 m wide, from 2 m to 4 m high.
        SPath trajectory = SPath.fromPart(SPart.fromCoordinates(
                new Coordinate[] { new Coord3dDouble(-2, 5, 0), new Coord3dDouble(12, 5, 0) }, false));
        SPath shape = SPath.fromPart(SPart.fromCoordinates(new Coordinate[] { new Coord2dDouble(-1, 2),
                new Coord2dDouble(1, 2), new Coord2dDouble(1, 4), new Coord2dDouble(-1, 4) }, true));
        File hitDirectory = new File(dir, "hits");
        assertTrue(hitDirectory.mkdir());
        ClearanceChecker checker = new ClearanceChecker(opc.getPath(), new SPath[] { trajectory }, "28992", "28992",
                shape, true, true, false, false, 0.3, 1.0, null, 1.0, 1.0, 1.0, 10, hitDirectory.getPath(), null, null,
                "not defined");
        checker.startClearanceChecker();
        assertFalse(checker.stop());

        // Hits: 40 x 9 x 9 points in one object.
        ArrayList<ClearanceObject> hits = checker.getClearanceObjectsHit();
        assertEquals(1, hits.size());
        assertEquals(40 * 9 * 9, hits.get(0).getList().size());
        assertEquals("Hit", hits.get(0).getType());
        assertEquals(2.0, hits.get(0).getSpatialBounds().getMinZ(), 1e-6);
        // Near hits: the rows 0.25 m beside, below and above the profile, in one ring.
        ArrayList<ClearanceObject> near = checker.getClearanceObjectsNearHit();
        assertEquals(1, near.size());
        assertEquals(2 * 40 * 9 * 2, near.get(0).getList().size());
        assertEquals(0.25, near.get(0).getDistance(), 1e-6);
        assertTrue(checker.getClearanceObjectsWatchList().isEmpty());
        assertTrue(new File(hitDirectory, "hits.ops").exists());
    }
}
