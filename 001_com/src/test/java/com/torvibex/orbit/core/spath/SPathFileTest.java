package com.torvibex.orbit.core.spath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.geom.GeometryFile;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Point files written with {@link GeometryFile} and paths loaded with {@link SPathFile}, both
 * through the resource driver registered for the name ("*.mem" resources kept in memory).
 */
class SPathFileTest {

    private static final String DRIVER = "com.torvibex.orbit.engine.client.DefaultClientTest$MemoryStoreDriver";

    @BeforeEach
    void register() {
        ResourceDriverManager.addDriver(DRIVER);
    }

    @AfterEach
    void unregister() {
        ResourceDriverManager.removeDriver(DRIVER);
    }

    @Test
    void writesPointsAndLoadsAxisAndOutline() throws Exception {
        // An axis written as a line is loaded as a line, not as an area.
        GeometryFile.writePointFile2D("axis.mem", new ArrayList<OPoint2D>(Arrays.asList(
                new OPoint2D(10, 20, false), new OPoint2D(10, 25, false))), true);
        ArrayList<SPath> paths = new ArrayList<SPath>();
        SPathFile.load(paths, false, "axis.mem");
        assertEquals(1, paths.size());
        assertEquals(25.0, paths.get(0).getPart(0).getCoordinate(1).getY());
        paths.clear();
        SPathFile.load(paths, true, "axis.mem");
        assertEquals(0, paths.size());

        // Points are written one object each, with Z, and are no path.
        GeometryFile.writePointFile3D("points.mem", new ArrayList<OPoint3D>(Arrays.asList(
                new OPoint3D(1, 2, 3, false), new OPoint3D(4, 5, 6, false))), false);
        Model points = new ResourceDataSet("points.mem").getModelBuffer()[0];
        assertEquals(2, points.getObjectCount());
        assertEquals(6.0, ((SpatialPoint) points.getObject(1).getSpatialObject()).getCoordinate(0).getZ());
        SPathFile.load(paths, false, "points.mem");
        assertEquals(0, paths.size());

        // An outline is loaded as an area; moving it in place leaves the file as it was.
        Model outline = Model.create(new ModelDefinition(1, "Areas", CoordinateModel.CM_2D, 6, ModelDefinition.AREA));
        outline.addObject(SpatialInformationObject.create(1, new SpatialArea(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {
                CoordinateModel.CM_2D.createXY(0, 0), CoordinateModel.CM_2D.createXY(4, 0), CoordinateModel.CM_2D.createXY(4, 2)}, true))), null), true);
        new ResourceDataSet("vehicle.mem").setModelBuffer(new Model[] {outline}, true);
        SPathFile.load(paths, true, "vehicle.mem");
        assertEquals(1, paths.size());
        assertTrue(paths.get(0).isClosed());
        paths.get(0).transformAffine(AffineTransform.getTranslateInstance(100, 0));
        paths.clear();
        SPathFile.load(paths, true, "vehicle.mem");
        assertEquals(4.0, paths.get(0).getPart(0).getCoordinate(1).getX());

        // A name no registered driver serves is refused.
        assertThrows(RuntimeException.class, () -> SPathFile.load(new ArrayList<SPath>(), true, "zone.none"));
    }
}
