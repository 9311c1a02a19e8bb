/*
 * Writes a single flat 10 × 10 m area as an OVF file with CRS "28992", and opens it through an
 * Orbit client. Before that, the start-up is initialised on the temporary directory and the OVF
 * driver is registered. The first test runs VolumeDetector in "automated" mode against a fixed
 * reference height and reads cut and fill both from the outputs map (as MDouble) and from the
 * results file written under the target directory. The second test checks how VolumeDataType
 * classifies datasets and how Params turns string inputs into colours and numbers. Each test
 * closes its client in a finally block.
 */
package com.torvibex.app.ext.feature_detection.volume;

import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.detection.util.volume.VolumeUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The volume detector as the volumes extension runs it: a stockpile given as an area dataset is
 * made a TIN, compared with a fixed ground height, and the cut and fill go to the outputs and to
 * the results file the extension reads.
 */
class VolumeDetectorTest {

    /**
     * JUnit injects a fresh directory per test; it serves as the system path and holds the written
     * datasets.
     */
    @TempDir
    Path dir;

    /** A flat square stockpile 10 x 10 m at the given height, in a metric CRS. */
    private I_DataSet stockpile(I_OrbitClient client, String name, double z) throws Exception {
        // Model id 1 with 3D coordinates and area geometry, so the dataset is treated as an area
        // dataset.
        Model model = Model.create(new ModelDefinition(1, "Stockpile", CoordinateModel.CM_3D, 6, ModelDefinition.AREA));
        SPath path = new SPath(CoordinateModel.CM_3D);
        // The four corners span 10 m in x and y, all at height z, and the part is closed.
        path.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(1000, 2000, z), new Coord3dDouble(1010, 2000, z),
                new Coord3dDouble(1010, 2010, z), new Coord3dDouble(1000, 2010, z)}, true));
        model.addObject(new SpatialInformationObject(1, new SpatialArea(path), new AttributeSet[0]), true);
        String file = dir.resolve(name).toString();
        OVFFile.writeFile(file, 1, false, false, false, new Model[] {model});
        // The CRS is attached to the file before it is opened, so the dataset carries a metric
        // CRS.
        DataSetCRS.setResourceCRS(file, "28992");
        return client.openDataSet(file);
    }

    @Test
    void computesFillOfAStockpileAboveAFixedHeight() throws Exception {
        // The order matters: start-up init, then driver registration, then client creation and
        // open, before any dataset can be opened.
        Start.init(new String[] {"-systempath:" + dir});
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            VolumeDetector detector = new VolumeDetector();
            // The detector must claim the volume feature type in "automated" mode before
            // detectObjects is called.
            assertTrue(detector.canDetectFeatures(DetectorManager.FEATURETYPE_VOLUME, "automated"));
            ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
            dataSets.add(stockpile(client, "stockpile.ovf", 12.0));
            File target = dir.resolve("analyze").toFile();
            Map<String, Object> inputs = new TreeMap<String, Object>();
            inputs.put(DetectionParameters.RESULTS_TARGET_DIRPATH, target.getPath());
            inputs.put(DetectionParameters.VOLUME_REFERENCE_FIXED_HEIGHT, 10.0);
            // The cut colour is given as text in the same form the second test parses into a
            // java.awt.Color.
            inputs.put(DetectionParameters.VOLUME_COLOR_CUT, "255.255.0.0");
            Map<String, Object> outputs = new TreeMap<String, Object>();

            // detectObjects returns true on success and writes its responses into the outputs map.
            assertTrue(detector.detectObjects(DetectorManager.FEATURETYPE_VOLUME, "automated", dataSets, inputs, outputs, null));

            /* 10 x 10 m, 2 m above the ground: 200 m3 of fill, no cut. */
            assertEquals(200.0, ((MDouble) outputs.get(Params.RESPONSE_POSITIVE_VOLUME)).doubleValue(), 1e-6);
            // The whole stockpile lies above 10 m, so nothing is below the reference and the cut
            // is zero.
            assertEquals(0.0, ((MDouble) outputs.get(Params.RESPONSE_NEGATIVE_VOLUME)).doubleValue(), 1e-6);
            // The results file in the target directory holds the fill as its first value, here 200
            // m³ again.
            MDouble[] results = VolumeUtils.readResults(MultisetWriteSimplified.getProjectMainResultsFile(target));
            assertEquals(200.0, results[0].doubleValue(), 1e-6);
        } finally {
            // The client is closed even when an assertion fails.
            client.close();
        }
    }

    @Test
    void tellsTheKindsOfDataset() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            I_DataSet areas = stockpile(client, "areas.ovf", 5.0);
            // The OVF area file is recognised as an area dataset and not as a point cloud.
            // isTINDataSet accepts null and answers false.
            assertTrue(VolumeDataType.isAreaDataSet(areas));
            assertFalse(VolumeDataType.isPointCloudDataSet(areas));
            assertFalse(VolumeDataType.isTINDataSet(null));
            /* The colours and heights come from the text the extension writes. */
            Params params = new Params();
            // All inputs are strings here. For example, "100.5" becomes the double 100.5 and
            // "0.25" becomes the pixel size. The reference 3D dataset path stays null because it
            // is not given.
            Map<String, Object> inputs = new TreeMap<String, Object>();
            inputs.put(DetectionParameters.VOLUME_COLOR_CUT, "255.255.0.0");
            inputs.put(DetectionParameters.VOLUME_REFERENCE_FIXED_HEIGHT, "100.5");
            inputs.put("volume_detector.pixel_size", "0.25");
            params.setDetectionParameters(inputs);
            assertEquals(new java.awt.Color(255, 0, 0), params._colorCut);
            assertEquals(100.5, params._referenceFixedHeight);
            assertEquals(0.25, params._pixelSize);
            assertEquals(null, params._reference3DatasetPath);
        } finally {
            client.close();
        }
    }
}
