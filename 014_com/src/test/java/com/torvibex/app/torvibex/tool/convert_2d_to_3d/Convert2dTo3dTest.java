/*
 * Runs Convert2dTo3d.convertData on OVF datasets written with CRS "32631", then reads back the
 * result and no-results files named by Convert2dTo3DFiles. model builds a 2D model with one Height
 * attribute, and height wraps one value for it; each test chooses an option and a TreeMap of
 * string parameters. The vertex test lifts points to an attribute height, with a fallback for
 * points that have none. The box test extrudes areas between a fixed bottom and an attribute top,
 * and sends a flat one to the no-results dataset.
 */
package com.torvibex.app.torvibex.tool.convert_2d_to_3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;

import java.io.File;
import java.nio.file.Path;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converting 2D datasets to 3D as the panel's worker runs it: heights from an attribute or fixed
 * values; what gets no height goes to the no-results dataset beside the target.
 */
class Convert2dTo3dTest {

    /**
     * JUnit gives each test a fresh temporary directory for its source and target files.
     */
    @TempDir
    Path dir;

    /* A model of a geometry with a Height attribute, objects with the given heights (null for none). */
    private static Model model(int geometry, int type, SpatialInformationObject... objects) {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Height", null, 7, null));
        ModelDefinition definition = new ModelDefinition(1, "Things", CoordinateModel.CM_2D, type, geometry);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        for (SpatialInformationObject object : objects) {
            model.addObject(object, true);
        }
        return model;
    }

    /**
     * A null value leaves the object without a height.
     */
    private static AttributeSet height(Double value) {
        return new AttributeSet(1, 1, new Object[] {value});
    }

    @Test
    void liftsVerticesToTheHeightOfAnAttribute() throws Exception {
        String source = TestMaps.writeDataSet(dir.resolve("poles.ovf").toString(), "32631", model(ModelDefinition.POINT, 1,
                TestMaps.point(1, 100, 200, height(12.5)), TestMaps.point(2, 300, 400, height(null))));
        // getNewTargetPath puts the target beside the source with _3d before the extension, so
        // poles.ovf becomes poles_3d.ovf, as asserted below.
        File target = new File(Convert2dTo3DFiles.getNewTargetPath(source, "ovf"));
        Convert2dTo3DFiles files = new Convert2dTo3DFiles(new File(source), target);
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        // Heights come from the Height attribute; the fallback is given as the string "-1", and
        // the test expects -1 on an object without a height.
        parameters.put(Convert2dTo3d.PROPERTY_ATTRIBUTE_VALUE, "Height");
        parameters.put(Convert2dTo3d.PROPERTY_FALLBACK_VALUE, "-1");

        // convertData takes an array of source and target pairs and reports success as a boolean;
        // its first and last arguments are null here.
        assertTrue(Convert2dTo3d.convertData(null, new Convert2dTo3DFiles[] {files}, Convert2dTo3d.OPTION_VERTEX, parameters, null));

        assertEquals(dir.resolve("poles_3d.ovf").toString(), target.getPath());
        I_DataSet converted = TestMaps.open(target.getPath());
        Model points = converted.getModels()[0];
        // The converted model has a Z component; pole 1 keeps x 100 and gets z 12.5.
        assertTrue(points.getDefinition().getCoordinateModel().hasComponentZ());
        assertEquals(2, points.getObjectCount());
        Coordinate first = points.getObject(0).getSpatialObject().listCoordinates()[0];
        assertEquals(100, first.getX(), 1e-9);
        assertEquals(12.5, first.getZ(), 1e-9);
        /* The point without a height gets the fallback and is listed in the no-results dataset. */
        assertEquals(-1, points.getObject(1).getSpatialObject().listCoordinates()[0].getZ(), 1e-9);
        // Pole 2 at x 300 is also written to the no-results file, so it appears in both datasets.
        I_DataSet missing = TestMaps.open(files.getTargetFileWithNoResults().getPath());
        assertEquals(1, missing.getModels()[0].getObjectCount());
        assertEquals(300, missing.getModels()[0].getObject(0).getSpatialObject().listCoordinates()[0].getX(), 1e-9);
        // Both datasets opened by the test are closed at the end.
        converted.close();
        missing.close();
    }

    @Test
    void extrudesAreasBetweenTwoHeightsAndRejectsAnEmptyRange() throws Exception {
        double[] square = {0, 0, 10, 0, 10, 10, 0, 10};
        String source = TestMaps.writeDataSet(dir.resolve("houses.ovf").toString(), "32631", model(ModelDefinition.AREA, 6,
                TestMaps.area(1, square, height(8.0)), TestMaps.area(2, square, height(2.0))));
        // Here the target is named directly rather than through getNewTargetPath.
        Convert2dTo3DFiles files = new Convert2dTo3DFiles(new File(source), dir.resolve("houses_3d.ovf").toFile());
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        // The bottom is fixed at 2 and the top comes from Height, so house 1 spans 2 to 8 and
        // house 2 spans 2 to 2.
        parameters.put(Convert2dTo3d.PROPERTY_LOWEST_FIXED_HEIGHT, "2");
        parameters.put(Convert2dTo3d.PROPERTY_HIGHEST_ATTRIBUTE_VALUE, "Height");

        assertTrue(Convert2dTo3d.convertData(null, new Convert2dTo3DFiles[] {files}, Convert2dTo3d.OPTION_3D_BOX, parameters, null));

        /* The house of height 8 becomes a closed box from 2 to 8: bottom, top and four walls. */
        I_DataSet boxes = TestMaps.open(files.getTargetFileWithResults().getPath());
        Model box = boxes.getModels()[0];
        assertEquals(1, box.getObjectCount());
        // The box has six parts: bottom, top and one wall for each side of the square.
        assertEquals(6, box.getObject(0).getSpatialObject().getPath().getPartCount());
        // low and high start at the opposite extremes, so the first Z replaces both.
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        for (Coordinate c : box.getObject(0).getSpatialObject().listCoordinates()) {
            low = Math.min(low, c.getZ());
            high = Math.max(high, c.getZ());
        }
        assertEquals(2, low, 1e-9);
        assertEquals(8, high, 1e-9);
        /* The house whose top equals its bottom is kept, unchanged, in the no-results dataset. */
        I_DataSet rejected = TestMaps.open(files.getTargetFileWithNoResults().getPath());
        Model flat = rejected.getModels()[0];
        assertEquals(1, flat.getObjectCount());
        // The rejected house keeps its 2D coordinate model.
        assertFalse(flat.getDefinition().getCoordinateModel().hasComponentZ());
        boxes.close();
        rejected.close();
    }
}
