/*
 * Runs the reflector detector on a dim road cloud that has three bright patches beside a straight
 * edge line stored in a vector file. The line file, the result folder and a test coordinate reach
 * the detector through the parameter map. The test then loads the written result file and checks
 * the side and offset of each reflector, and the message left in the response map. It runs the
 * detector a second time without a line path to check the no-lines message.
 */
package com.torvibex.app.ext.feature_detection.reflectors;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The reflector job: along a road edge line, the bright patches 0.25 m left and 0.3 m right of the
 * line are reflectors, written to the target folder; the response tells about the test coordinate;
 * without lines nothing is detected and the response says so.
 */
class ReflectorDetectorTest {

    @Test
    void brightPatchesBesideTheLineAreReflectors(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        // The base grid covers x 0 to 20 and y -2 to 2 at 0.05 m spacing, with intensity 1000.
        IntensityCloud cloud = new IntensityCloud().grid(0, -2, 20, 2, 0.05, 0.0, 1000);
        // These patches have intensity 30000 and sit 1 cm up. Two are at x 5 and 15 with y 0.2 to
        // 0.3, left of a line heading +x; one is at x 10 with y -0.35 to -0.25, on the right.
        cloud.grid(4.95, 0.2, 5.05, 0.3, 0.05, 0.01, 30000).grid(14.95, 0.2, 15.05, 0.3, 0.05, 0.01, 30000)
                .grid(9.95, -0.35, 10.05, -0.25, 0.05, 0.01, 30000);
        I_DataSet dataSet = TestClouds.dataSet(cloud.write(new File(dir, "road.opc")));
        String lines = TestClouds.writeVectors(new File(dir, "edge.ovf"), 5, ModelDefinition.LINE, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(
                new Coordinate[] {new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 0), new Coord3dDouble(TestClouds.X0 + 20, TestClouds.Y0, 0)}, false))));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.LINES_PATH, lines);
        parameters.put(Params.TARGET_DIR_PATH, new File(dir, "result").getPath());
        // The test coordinate is the centre of the right-hand patch, so the response should report
        // a reflector found.
        parameters.put(Params.TEST_COORDINATE, new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0 - 0.3, 0));
        parameters.put(Params.TEST_COORDINATE_CRS, TestClouds.CRS);
        TreeMap<String, Object> response = new TreeMap<String, Object>();
        ArrayList<I_DataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        assertTrue(new ReflectorDetector().detectObjects("reflector", "automated", dataSets, parameters, response, null));

        // The result file is read from the target folder, and its first model holds the
        // reflectors.
        List<SpatialInformationObject> reflectors = MemoryDataSet.loadFile(new File(dir, "result/" + Detector.RESULT_FILE).getPath()).getModels()[0].listObjects();
        assertEquals(3, reflectors.size());
        int left = 0;
        for (SpatialInformationObject r : reflectors) {
            Object[] values = r.getAttributeSetAt(0).getRawObjects();
            // The second raw attribute holds the side and the third the offset; each left
            // reflector must be about 0.25 m from the line, and the one other reflector must be
            // the patch at x 10.
            if (Reflector.LEFT.equals(values[1])) {
                left++;
                assertEquals(0.25, ((Number) values[2]).doubleValue(), 0.03);
            } else {
                assertEquals(10.0, r.getSpatialObject().listCoordinates()[0].getX() - TestClouds.X0, 0.05);
            }
        }
        assertEquals(2, left);
        assertTrue(response.get(TestMessages.TEST_MESSAGE).toString().startsWith("Reflector found"));

        /* Without lines. */
        parameters.remove(Params.LINES_PATH);
        // Clearing the response keeps the first run's message from satisfying the check below.
        response.clear();
        // With no line path the call still returns true, and the no-lines message is left in the
        // response.
        assertTrue(new ReflectorDetector().detectObjects("reflector", "automated", dataSets, parameters, response, null));
        assertEquals(TestMessages.noLines(), response.get(TestMessages.TEST_MESSAGE));
    }
}
