package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.setting.Settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The fine adjustment of a template projection: a projection lying below its points is moved up
 * onto them; and its match score stays a number when one side's points are all equally bright. A
 * trajectory scan takes the ground points at the ground height below the trajectory.
 */
class Template2DDetectorTest {

    private static SPath square(double x0, double y0, double x1, double y1) {
        return Utils.getSPath(new Coord2dDouble[] { new Coord2dDouble(x0, y0), new Coord2dDouble(x1, y0),
                new Coord2dDouble(x1, y1), new Coord2dDouble(x0, y1) });
    }

    @Test
    void theProjectionMovesUpOntoItsPoints() {
        /* A 1 x 1 projection over a narrow column of points from y 0.575 to 1.225: only a shift
           up by 0.25 or more takes them all in. Rotations are left out. */
        List<Coord2dDouble> points = new ArrayList<Coord2dDouble>();
        for (int row = 0; row < 13; row++) {
            points.add(new Coord2dDouble(0.475, 0.575 + 0.05 * row));
            points.add(new Coord2dDouble(0.525, 0.575 + 0.05 * row));
        }
        Template2DDetector detector = new Template2DDetector();
        detector.params._maxAngle = 0;
        TemplateProjection adjusted = ProjectionUtils.adjustProjection(new TemplateProjection(square(0, 0, 1, 1), "t"), points, detector);
        for (Coord2dDouble p : points)
            assertTrue(adjusted.getSPath().contains(p.getX(), p.getY()), "point " + p.getX() + ", " + p.getY() + " outside");
    }

    /** The match of a 1 x 1 projection over points inside it and in a ring 0.1 outside it. */
    private static double match(int inside1, int inside2, int outside1, int outside2) {
        List<CloudPoint> points = new ArrayList<CloudPoint>();
        for (int i = 0; i < 9; i++) {
            double a = 0.2 + 0.075 * i;
            points.add(CloudPoint.create(0, a, 0.4, 0, 0, i % 2 == 0 ? inside1 : inside2));
            points.add(CloudPoint.create(0, a, 0.6, 0, 0, i % 2 == 0 ? inside1 : inside2));
            points.add(CloudPoint.create(0, a, -0.1, 0, 0, i % 2 == 0 ? outside1 : outside2));
            points.add(CloudPoint.create(0, a, 1.1, 0, 0, i % 2 == 0 ? outside1 : outside2));
        }
        TemplateProjection projection = new TemplateProjection(square(0, 0, 1, 1), "t");
        projection.analyze(points, 0.3, 100);
        return projection.getMatch();
    }

    @Test
    void theMatchStaysANumberWhenOneSideIsUniform() {
        /* Inside all 500: none is above the inside mean. Outside 200 and 300: all below the
           inside mean, the 200s below the outside mean, so the outside side scores 1. */
        assertEquals(0.5, match(500, 500, 200, 300), 1e-9);
        /* Outside all 200: none is below the outside mean; inside the 600s are bright. */
        assertEquals(0.5, match(400, 600, 200, 200), 1e-9);
    }

    @Test
    void aTrajectoryScanTakesTheGroundBelowTheTrajectory(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        /* A 1 x 1 marking on the ground, and one stray point 1 m below the ground beside it. */
        Points points = new Points().grid(0, 0, 1, 1, 0.05, 0, 2).add(3, 0.5, -1, 2);
        String opc = TestClouds.writeOpc(new File(dir, "road.opc"), points);
        File library = new File(dir, "templates2D");
        library.mkdirs();
        TestClouds.writeVectors(new File(library, "square.ovf"), 6, ModelDefinition.AREA,
                new SpatialArea(SpatialBounds.fromXY(0, 0, 1, 1).getPath2D()));
        /* The trajectory runs north 2 m above the ground, 1 m west of the marking. */
        String trajectory = TestClouds.writeVectors(new File(dir, "trajectory.ovf"), 5, ModelDefinition.LINE,
                new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {
                        new Coord3dDouble(TestClouds.X0 - 1, TestClouds.Y0 - 10, 2), new Coord3dDouble(TestClouds.X0 - 1, TestClouds.Y0 + 10, 2)}, false))));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.TRAJECTORY_PATH, trajectory);
        parameters.put(Params.TRAJECTORY_SECTION, 40);
        parameters.put(Params.GROUND_TRAJECTORY_OFFSET, -2);
        parameters.put(Params.INTENSITY_MIN, 0);
        parameters.put(Params.POINTS_MIN, 10);
        parameters.put(Params.MATCH_PERCENT_MIN, 0);
        parameters.put(Params.HIGH_INTENS_PTS_PERCENT_MIN, 0);
        parameters.put(Params.TARGET_DIR_PATH, new File(dir, "result").getPath());
        parameters.put(Params.TARGET_FEATURES_PATH, "features.ovf");
        String libraryBefore = Settings.get(ReferenceTemplate.LIBRARY_SETTING, "<SYSTEMPATH>/templates2D");
        Settings.set(ReferenceTemplate.LIBRARY_SETTING, library.getPath());
        List<DetectedFeature> features;
        try {
            features = new Template2DDetector().detectFeatures("template2D", TestClouds.dataSet(opc), null, null, parameters,
                    new TreeMap<String, Object>(), null);
        } finally {
            Settings.set(ReferenceTemplate.LIBRARY_SETTING, libraryBefore);
            /* The detector writes each cluster to a fixed debug file in the working directory. */
            File[] debug = new File(".").listFiles((d, name) -> name.startsWith("D:\\DEV"));
            if (debug != null)
                for (File f : debug)
                    f.delete();
        }
        assertEquals(1, features.size());
    }
}
