package com.torvibex.app.torvibex.tool.centerline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.creator.CreatorManager;

import java.io.File;
import java.nio.file.Path;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The centre line tool: the centre line between two lines comes from the centre line creator of
 * the feature detection extension; the panel writes it to its result dataset with the CRS of the
 * lines and opens it, and removes the earlier result when nothing is found.
 */
class CenterlineResultTest {

    @TempDir
    Path dir;

    @Test
    void writesTheCentreLineAndClearsTheResultWithoutOne() throws Exception {
        TestMaps.registerDrivers();
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        String result = dir.resolve("centerline.ovf").toString();
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Kind", null, 8, null));
        ModelDefinition model = new ModelDefinition(1, "Centerline", CoordinateModel.CM_2D, 5, ModelDefinition.LINE);
        model.addAttributeSet(set);
        DetectedFeature centre = new DetectedFeature(model, "32631",
                TestMaps.line(1, new double[] {500000, 5700005, 500100, 5700005}), null, 1.0);

        CreateCenterlineSidePanel.createOVFFile(client, centre, result, "32631", "Centre");

        I_DataSet written = client.findDataSet(result);
        assertEquals("32631", written.getDataSetDescription().getCRS());
        assertEquals("Centre", written.getDataSetDescription().getUserName());
        assertEquals(1, written.getModels()[0].getObjectCount());
        assertTrue(written.getModels()[0].getObject(0).getSpatialObject() instanceof SpatialLine);

        /* Without the creator (the feature detection extension is not loaded) nothing is detected ... */
        SpatialLine left = (SpatialLine) TestMaps.line(2, new double[] {500000, 5700000, 500100, 5700000}).getSpatialObject();
        SpatialLine right = (SpatialLine) TestMaps.line(3, new double[] {500000, 5700010, 500100, 5700010}).getSpatialObject();
        assertNull(CreatorManager.findCreator(CreatorManager.TYPE_CENTER_LINE));
        DetectedFeature none = CreateCenterlineSidePanel.detectCenterline("32631", left, right, new TreeMap<String, Object>());
        assertNull(none);
        /* ... and the run leaves no result: the earlier one is closed and deleted. */
        CreateCenterlineSidePanel.createOVFFile(client, none, result, "32631", null);
        assertNull(client.findDataSet(result));
        assertFalse(new File(result).exists());
        client.close();
    }
}
