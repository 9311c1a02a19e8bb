package com.torvibex.app.ext.feature_detection.rutting;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A rutting cluster selects the points that lie in its cells, also a point in an edge cell beyond
 * the cell centre.
 */
class RuttingClusterTest {

    @Test
    void aPointInAnEdgeCellBeyondItsCentreBelongsToTheCluster() {
        GridMap map = new GridMap(null, null);
        List<GridMap.GridCell> cells = new ArrayList<GridMap.GridCell>();
        cells.add(map.new GridCell(SpatialBounds.fromXY(0, 0, 1, 1)));
        RuttingCluster cluster = new RuttingCluster(cells);
        assertTrue(cluster.isClusterPoint(new Coord3dDouble(0.2, 0.8, 0)));
        assertFalse(cluster.isClusterPoint(new Coord3dDouble(1.1, 0.5, 0)));
    }
}
