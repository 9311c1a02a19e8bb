/*
 * Writes an intensity cloud with a small dense patch in it and a file of calibration points, runs
 * GeoCalibration.calibratePositions on the two paths, and checks the mark it returns. The checks
 * cover where the mark lies, which attribute values it keeps and its quality. points() builds the
 * calibration file; IntensityCloud builds the cloud.
 */
package com.torvibex.app.ext.feature_detection.geo_calibration;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.reflectors.IntensityCloud;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The geo-calibration job: a calibration point 0.2 m off a painted mark on the road is moved onto
 * the middle of the mark, with a high quality; a point with no points around it gives no mark; a
 * file without calibration points gives nothing.
 */
class GeoCalibrationTest {

    /**
     * Writes a 3D point model with one attribute "Id" into the given file, one object per xy pair,
     * with object id i + 1, Id 100 + i and z = 0. It sets the test CRS both on the data set
     * description and as the file's resource CRS. Called with no pairs, it writes a file without
     * calibration points.
     */
    private static String points(File file, double[]... xy) throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Id", null, 4, null));
        Model model = Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, ModelDefinition.POINT, new AttributeSetDefinition[] {set}));
        for (int i = 0; i < xy.length; i++) {
            model.addObject(SpatialInformationObject.create(i + 1, SpatialPoint.create(CoordinateModel.CM_3D,
                    new Coord3dDouble(TestClouds.X0 + xy[i][0], TestClouds.Y0 + xy[i][1], 0)), AttributeSet.create(set, 0L, new Object[] {100 + i}, false)), false);
        }
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(file.getName()), DataSetPermissions.FULL_EDITING, new Model[] {model}, null);
        dataSet.getDataSetDescription().setCRS(TestClouds.CRS);
        OrbitClientFactory.writeDataSet(file.getPath(), dataSet);
        DataSetCRS.setResourceCRS(file.getPath(), TestClouds.CRS);
        return file.getPath();
    }

    @Test
    void aCalibrationPointMovesOntoItsMark(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        IntensityCloud cloud = new IntensityCloud().grid(0, 0, 20, 20, 0.05, 0.0, 1000);
        // This finer grid spans 9.85 to 10.15 in x and 9.7 to 10.3 in y, so its middle is (10,
        // 10), where the moved point is expected to land.
        cloud.grid(9.85, 9.7, 10.15, 10.3, 0.02, 0.005, 40000);
        String opc = cloud.write(new File(dir, "road.opc"));
        // The first point is 0.2 m east and 0.1 m north of that middle. The second, at (40, 40),
        // lies outside the 20 x 20 m cloud, so only one mark comes back.
        String calibration = points(new File(dir, "gcp.ovf"), new double[] {10.2, 10.1}, new double[] {40, 40});

        List<DetectedFeature> marks = GeoCalibration.calibratePositions(opc, calibration, null, null, null, null, null);
        assertEquals(1, marks.size());
        Coordinate c = marks.get(0).getObject().getSpatialObject().listCoordinates()[0];
        assertEquals(10.0, c.getX() - TestClouds.X0, 0.05);
        assertEquals(10.0, c.getY() - TestClouds.Y0, 0.05);
        Object[] values = marks.get(0).getObject().getAttributeSetAt(0).getRawObjects();
        // The mark keeps the attribute values of the calibration point it came from, here the Id
        // 100 of the first point.
        assertEquals(100, ((Number) values[0]).intValue());
        assertTrue(marks.get(0).getQuality() > 0.5, "quality " + marks.get(0).getQuality());

        // A calibration file with no points gives null, not an empty list.
        assertNull(GeoCalibration.calibratePositions(opc, points(new File(dir, "none.ovf")), null, null, null, null, null));
    }
}
