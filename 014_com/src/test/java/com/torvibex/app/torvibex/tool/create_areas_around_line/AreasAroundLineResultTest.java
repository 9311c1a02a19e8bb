/*
 * Builds two detected areas in one area model, has the panel's static writer save them to a
 * dataset file in a temporary folder, and reads that dataset back through the same client to check
 * its CRS, object count and attribute sets. It then asks the detector for the areas of a line with
 * an empty parameter map, gets null, and hands that null to the writer at the same path, after
 * which the file must be gone. The client is opened before any call and closed at the end.
 */
package com.torvibex.app.torvibex.tool.create_areas_around_line;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.detection.DetectedFeature;

import java.io.File;
import java.nio.file.Path;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The areas-around-a-line tool: the areas left and right of a line come from the areas-from-line
 * creator of the feature detection extension; the panel writes them, with default attributes and
 * the CRS of the line, to its result dataset and opens it.
 */
class AreasAroundLineResultTest {

    @TempDir
    Path dir;

    @Test
    void writesTheAreasOfTheLine() throws Exception {
        TestMaps.registerDrivers();
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        String result = dir.resolve("areas.ovf").toString();
        // Set id 1 is the only set the model definition gets, which is why the object read back
        // below reports exactly one attribute set.
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Side", null, 8, "Left"));
        ModelDefinition model = new ModelDefinition(1, "Areas", CoordinateModel.CM_2D, 6, ModelDefinition.AREA);
        model.addAttributeSet(set);
        // The two rings share the edge from (0, 0) to (100, 0), one above it up to y 5 and one
        // below it down to y -5, the two sides of the line along the x axis used later.
        DetectedFeature[] areas = {
            new DetectedFeature(model, "32631", TestMaps.area(1, new double[] {0, 0, 100, 0, 100, 5, 0, 5}), null, 1.0),
            new DetectedFeature(model, "32631", TestMaps.area(2, new double[] {0, 0, 100, 0, 100, -5, 0, -5}), null, 1.0)};

        CreateAreasAroundLineSidePanel.createOVFFile(client, areas, result, "32631", "Lanes");

        // The dataset is looked up by its path through the client that wrote it, with no separate
        // open.
        I_DataSet written = client.findDataSet(result);
        assertEquals("32631", written.getDataSetDescription().getCRS());
        Model read = written.getModels()[0];
        // Two features in give two objects out; getObject(1) is the second of them, as indexes
        // start at 0.
        assertEquals(2, read.getObjectCount());
        assertEquals(1, read.getObject(1).getAttributeSetCount());

        /* Without the creator nothing is detected, and writing nothing removes the earlier result. */
        SpatialLine line = (SpatialLine) TestMaps.line(3, new double[] {0, 0, 100, 0}).getSpatialObject();
        // With an empty parameter map the detector returns null here.
        DetectedFeature[] none = CreateAreasAroundLineSidePanel.detectAreasFromLine("32631", line, new TreeMap<String, Object>());
        assertNull(none);
        // The same result path as before, now with a null feature array and a null last argument.
        CreateAreasAroundLineSidePanel.createOVFFile(client, none, result, "32631", null);
        // The check goes to the file system, not to the client.
        assertFalse(new File(result).exists());
        client.close();
    }
}
