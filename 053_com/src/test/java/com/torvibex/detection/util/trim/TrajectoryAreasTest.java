/*
 * Checks that getTrajectoryAreas builds, for one line, a left and a right band at the given offset
 * ranges from the trajectory, and omits a band whose range is empty.
 */
package com.torvibex.detection.util.trim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;

import org.junit.jupiter.api.Test;

/**
 * The areas beside a trajectory where a detection looks.
 */
class TrajectoryAreasTest {

    @Test
    void buildsTheBandsBesideTheTrajectory() {
        /* A trajectory going east, then north. */
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(CoordinateModel.CM_3D.createXYZ(0, 0, 10));
        path.lineTo(CoordinateModel.CM_3D.createXYZ(100, 0, 10));
        path.lineTo(CoordinateModel.CM_3D.createXYZ(100, 100, 10));

        /* Left 2 to 5 m, right 0 to 3 m. */
        SpatialArea[] areas = TrajectoryAreas.getTrajectoryAreas(null, new SpatialLine[]{new SpatialLine(path)}, "32631",
                2, 5, 0, 3);
        // Two non-empty offset ranges give two areas, with the left band first.
        assertEquals(2, areas.length);
        SPath left = areas[0].getPath();
        SPath right = areas[1].getPath();
        // At x = 50 the first leg runs along y = 0, so y = 3.5 lies in the 2 to 5 m left band,
        // while 1 and 6 fall short of it and beyond it.
        assertTrue(left.contains(50, 3.5));
        assertFalse(left.contains(50, 1));
        assertFalse(left.contains(50, 6));
        // The right band spans y 0 to -3 along the east leg and x 100 to 103 along the north leg,
        // so (102, 50) lies inside it.
        assertTrue(right.contains(50, -2));
        assertTrue(right.contains(102, 50));
        assertFalse(right.contains(50, 1));

        /* An empty band is left out. */
        assertEquals(1, TrajectoryAreas.getTrajectoryAreas(null, new SpatialLine[]{new SpatialLine(path)}, "32631",
                0, 0, 0, 3).length);
    }
}
