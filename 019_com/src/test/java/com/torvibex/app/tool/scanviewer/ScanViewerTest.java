/*
 * Drives a ScanViewer over a live client, with the OVF driver registered only for the length of
 * the test. Two OVF files are written, each with one line in a 2D model, the second shifted 1000
 * units in x. Opening the second file must replace the first in the viewer, and the client must
 * drop the first. Opening a path that was never written must return false and leave the viewer
 * with no dataset. Closing the client and removing the driver happen in finally, so a failed
 * assertion still leaves the driver registry as it was.
 */
package com.torvibex.app.tool.scanviewer;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scan viewer opens a dataset file into its view (without a frame), and replaces it by the next one;
 * a dataset that can't be opened leaves it without one.
 */
class ScanViewerTest {

    @TempDir
    Path dir;

    /**
     * Builds model 1, "Lines", holding one object: a line from (offset, 0) to (offset + 100, 50).
     * It writes the model to the temporary directory and returns the file path.
     */
    private String writeLines(String name, double offset) throws Exception {
        Model lines = Model.create(new ModelDefinition(1, "Lines", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.addPart(SPart.fromCoordinates(new Coordinate[] {CoordinateModel.CM_2D.createXY(offset, 0),
                CoordinateModel.CM_2D.createXY(offset + 100, 50)}, false));
        lines.addObject(new SpatialInformationObject(1, new SpatialLine(path), new AttributeSet[0]), true);
        String file = dir.resolve(name).toString();
        OVFFile.writeFile(file, 1, false, false, false, new Model[] {lines});
        return file;
    }

    @Test
    void opensADataSetIntoTheViewAndReplacesIt() throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // The third argument false opens the viewer without a frame, so the test needs no
            // window.
            ScanViewer viewer = new ScanViewer(client, "scan", false);
            String first = writeLines("first.ovf", 0);
            String second = writeLines("second.ovf", 1000);

            assertTrue(viewer.openDataSet(first));
            assertEquals(first, viewer.getDataSet().getDataSetName());
            assertTrue(viewer.openDataSet(second));
            assertEquals(second, viewer.getDataSet().getDataSetName());
            // Replacing the dataset also removes the first one from the client, so findDataSet
            // returns null for its name.
            assertNull(client.findDataSet(first));

            // No file named absent.xyz exists, so the open fails, and the dataset opened before it
            // is gone afterwards too.
            assertFalse(viewer.openDataSet(dir.resolve("absent.xyz").toString()));
            assertNull(viewer.getDataSet());
        }
        finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }
}
