/*
 * Runs CreateSegments.segment on a 3D line and checks the segment count, the attributes in
 * SEGMENT_SET_NAME and the interpolated end points, for segments of a fixed length and for equal
 * segments. A second test writes segments the way the panel does, through OrbitClientFactory with
 * a renamed copy of the source description. It then checks that the CRS survives the round trip
 * through the file.
 */
package com.torvibex.app.torvibex.tool.segments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.OrbitClientFactory;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cutting lines into segments: segments of the asked length with the rest at the end, or of one
 * length; distances along the line and interpolated heights.
 */
class CreateSegmentsTest {

    @TempDir
    Path dir;

    /**
     * Reads one attribute by name from the SEGMENT_SET_NAME set of the object at the given index.
     */
    private static Object value(Model model, int index, String name) {
        return model.getObject(index).getAttribute(model.getDefinition(), CreateSegments.SEGMENT_SET_NAME, name);
    }

    @Test
    void cutsALineIntoSegments() {
        /* A 3D line of 25: 20 east rising from height 0 to 10, then 5 north at height 10. */
        SPath path = new SPath(CoordinateModel.CM_3D);
        // The line is 25 long only when measured in the x-y plane (20 + 5); the sloped first leg
        // is about 22.36 long in 3D, so lengths and distances here are horizontal.
        path.moveTo(CoordinateModel.CM_3D.createXYZ(0, 0, 0));
        path.lineTo(CoordinateModel.CM_3D.createXYZ(20, 0, 10));
        path.lineTo(CoordinateModel.CM_3D.createXYZ(20, 5, 10));
        Model lines = Model.create(new ModelDefinition(1, "Kerbs", CoordinateModel.CM_3D, 5, ModelDefinition.LINE));
        lines.addObject(new SpatialInformationObject(9, new SpatialLine(path), new AttributeSet[0]), true);

        // With a length of 10 and no equal split, the line gives segments of 10, 10 and 5, the
        // last from 20 to 25.
        Model segments = CreateSegments.segment(new Model[] {lines}, 10, false, null)[0];
        assertEquals(3, segments.getObjectCount());
        // Segment numbers start at 1, and every segment carries the ID 9 of its source line.
        assertEquals(9L, value(segments, 2, CreateSegments.ATTRIBUTE_LINE_ID));
        assertEquals(3, value(segments, 2, CreateSegments.ATTRIBUTE_NUMBER));
        assertEquals(20.0, (Double) value(segments, 2, CreateSegments.ATTRIBUTE_FROM), 1e-9);
        assertEquals(5.0, (Double) value(segments, 2, CreateSegments.ATTRIBUTE_LENGTH), 1e-9);
        /* The first segment ends halfway up the slope. */
        Coordinate[] first = segments.getObject(0).getSpatialObject().listCoordinates();
        // The end at x 10 is 10 along the 20-long horizontal run, so the height is interpolated
        // halfway from 0 to 10, giving 5.
        assertEquals(10, first[first.length - 1].getX(), 1e-9);
        assertEquals(5, first[first.length - 1].getZ(), 1e-9);
        /* The third runs north from the corner at height 10. */
        Coordinate[] third = segments.getObject(2).getSpatialObject().listCoordinates();
        // The third segment starts at the corner (20, 0) and ends at y 5, at height 10.
        assertEquals(20, third[0].getX(), 1e-9);
        assertEquals(5, third[third.length - 1].getY(), 1e-9);
        assertEquals(10, third[third.length - 1].getZ(), 1e-9);

        /* Equal segments: 25 / 10 rounds to 3 segments of 8.33. */
        Model equal = CreateSegments.segment(new Model[] {lines}, 10, true, null)[0];
        // 25 / 10 = 2.5 rounds to 3 segments, each 25 / 3 ≈ 8.333 long, and the last ends at 25.
        assertEquals(3, equal.getObjectCount());
        assertEquals(25.0 / 3, (Double) value(equal, 0, CreateSegments.ATTRIBUTE_LENGTH), 1e-9);
        assertEquals(25.0, (Double) value(equal, 2, CreateSegments.ATTRIBUTE_TO), 1e-9);
    }

    @Test
    void theResultKeepsTheCRSOfItsSource() throws Exception {
        Model lines = Model.create(new ModelDefinition(1, "Kerbs", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        lines.addObject(TestMaps.line(1, new double[] {155000, 463000, 155025, 463000}), true);
        MemoryDataSet source = MemoryDataSet.loadFile(TestMaps.writeDataSet(dir.resolve("kerbs.ovf").toString(), "28992", lines));

        /* Written as the panel writes it: the description of the source, renamed. */
        String target = dir.resolve("kerbs_segments.ovf").toString();
        // The target uses a copy of the source description, renamed to the target path, so the CRS
        // comes from the source.
        DataSetDescription description = source.getDataSetDescription().copy();
        description.setDataSetName(target);
        OrbitClientFactory.writeDataSet(target, new MemoryDataSet(description, DataSetPermissions.NO_EDITING,
                CreateSegments.segment(source.getModels(), 10, false, null), null));

        MemoryDataSet result = MemoryDataSet.loadFile(target);
        // The CRS is read back from the written file.
        assertEquals("28992", result.getDataSetDescription().getCRS());
        // 25 / 10 gives segments of 10, 10 and 5.
        assertEquals(3, result.getModels()[0].getObjectCount());
    }
}
