package com.torvibex.app.ext.mapping.util.pointcloud;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The rules of measuring in a point cloud: a ray that meets no point measures nothing, and the
 * ground under a position is the lowest point within the radius (a circle, not its square).
 */
class PointCloudRulesTest {

    @TempDir
    static File directory;

    private static I_OrbitClient client;
    private static I_DataSet cloud;

    @BeforeAll
    static void openFacade() throws Exception {
        client = OrbitClientFactory.create();
        client.open();
        cloud = Facade.open(client, Facade.write(directory));
    }

    @AfterAll
    static void close() throws Exception {
        client.close();
    }

    @Test
    void rayAwayFromTheCloudMeasuresNothing() throws Exception {
        // 5 m before the facade, looking south (pan 180), away from it.
        assertNull(new LocalPointCloud(cloud).getIntersection(Facade.CRS, new Coord3dDouble(155005, Facade.Y - 5, 1.5), 180, 0));
    }

    @Test
    void groundHeightCountsOnlyPointsWithinTheRadius() {
        // At the facade: its foot.
        assertEquals(0.0, GroundHeight.calculateGroundHeight(cloud, Facade.CRS, 155005, Facade.Y, 0.5), 1e-6);
        // Beyond the east end: the square of radius 0.5 holds facade points, all more than 0.5 away.
        assertNull(GroundHeight.calculateGroundHeight(cloud, Facade.CRS, 155007.4, Facade.Y + 0.4, 0.5));
        // Far from the facade: no point.
        assertNull(GroundHeight.calculateGroundHeight(cloud, Facade.CRS, 155005, Facade.Y + 10, 1));
    }
}
