/*
 * Runs the clash detector of this package end to end on a synthetic scene and expects at least one
 * hit point. A flat ground grid and a small raised patch are written to an OPC file. A closed 2D
 * vehicle profile and a straight 3D track are written as vector files. Their paths, together with
 * a result folder, go into an options map for detectObjects. The hits are then read from
 * getIntermediateResults.
 */
package com.torvibex.app.ext.feature_detection.clashes3D_RND;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The clash detection along a track: a vehicle profile 2 m wide from 0.5 m to 4 m over a track
 * 20 m long, and a box hanging 2 m over the middle of the track.
 */
class ClashDetectorTest {

    @Test
    void findsTheBoxOverTheTrack(@TempDir File dir) throws Exception {
        // The program environment is started with its system path inside the temporary folder
        // before the detector runs.
        Start.init(new String[] {"-systempath:" + dir});
        TestClouds.registerDrivers();
        // The ground grid lies at height 0; the second grid, at height 2.0 around x 10, is the box
        // over the track.
        String opc = TestClouds.writeOpc(new File(dir, "cloud.opc"),
                new Points().grid(0, -3, 20, 3, 0.25, 0.0, 2).grid(9.8, -0.2, 10.2, 0.2, 0.1, 2.0, 1));
        // A closed cross-section ring from −1 to 1 across and 0.5 to 4 high. The box at 2 m lies
        // inside it, and the ground at 0 lies under its floor, so only the box can clash.
        SPath profile = SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {new Coord2dDouble(-1, 0.5), new Coord2dDouble(1, 0.5),
                new Coord2dDouble(1, 4), new Coord2dDouble(-1, 4)}, true));
        // An open line along x from the cloud origin to 20 m at height 0, the path the profile is
        // swept along.
        SPath track = SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 0),
                new Coord3dDouble(TestClouds.X0 + 20, TestClouds.Y0, 0)}, false));
        Map<String, Object> options = new TreeMap<String, Object>();
        // The profile is written as an area model and the track as a line model; only their file
        // paths go into the options.
        options.put(ParamsDefinition.SHAPE_FILEPATH, TestClouds.writeVectors(new File(dir, "shape.ovf"), 6, ModelDefinition.AREA, new SpatialArea(profile)));
        options.put(ParamsDefinition.TRACK_FILEPATH, TestClouds.writeVectors(new File(dir, "track.ovf"), 5, ModelDefinition.LINE, new SpatialLine(track)));
        /* The project folder with its point cloud results folder, as the program makes it. */
        new File(dir, "result/detected/pointclouds").mkdirs();
        // The target is the result folder whose detected/pointclouds subfolder was made just
        // above.
        options.put(ParamsDefinition.TARGET_DIRPATH, new File(dir, "result").getPath());
        ArrayList<I_DataSet> clouds = new ArrayList<I_DataSet>();
        clouds.add(TestClouds.dataSet(opc));

        ClashDetector detector = new ClashDetector();
        // detectObjects must return true for the clash feature type with this detector's method
        // name.
        assertTrue(detector.detectObjects(DetectorManager.FEATURETYPE_CLASH_DETECTION, ClashDetector.DETECTION_METHOD, clouds, options,
                new TreeMap<String, Object>(), null));

        /* The box is a hit. */
        ArrayList<SpatialPoint> hits = new ArrayList<SpatialPoint>();
        // getIntermediateResults fills five lists; the third receives the hit points, and the rest
        // are discarded.
        detector.getIntermediateResults(new ArrayList<>(), new ArrayList<>(), hits, new ArrayList<>(), new ArrayList<>());
        assertFalse(hits.isEmpty());
    }
}
