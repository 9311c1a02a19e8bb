package com.torvibex.orbitx.interactive.fence.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.interactive.fence.FenceDataSet;
import com.torvibex.orbitx.interactive.support.point.cut.CutByArea;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What lies inside a fence: parts drawn outside it are added, parts drawn from inside it are cut
 * out, buffering widens or narrows it, and cutting keeps only what lies inside.
 */
class FenceRulesTest {

    private static SPath square(double x0, double y0, double x1, double y1) {
        Coordinate[] ring = {new Coord2dDouble(x0, y0), new Coord2dDouble(x1, y0), new Coord2dDouble(x1, y1),
                new Coord2dDouble(x0, y1)};
        return SPath.fromPart(SPart.fromCoordinates(ring, true));
    }

    private static boolean inside(SPath fence, double x, double y) {
        return Areas.pointInside(new Coord2dDouble(x, y), fence, false);
    }

    @Test
    void partsAreAddedOutsideAndCutOutInside() {
        FenceDataSet dataSet = new FenceDataSet();
        assertFalse(dataSet.hasObjects());
        SPath fence = FenceFunctionGroup.addOrRemovePart(dataSet.getPath(), square(0, 0, 10, 10));
        /* A part starting outside joins the fence, overlapping parts are merged into one. */
        fence = FenceFunctionGroup.addOrRemovePart(fence, square(15, 15, 5, 5));
        dataSet.setPath(fence);
        assertTrue(dataSet.hasObjects());
        assertEquals(1, fence.getPartCount());
        assertTrue(inside(fence, 1, 1));
        assertTrue(inside(fence, 12, 12));
        assertFalse(inside(fence, 12, 2));
        /* A part starting inside is cut out: it leaves a hole. */
        fence = FenceFunctionGroup.addOrRemovePart(fence, square(2, 2, 4, 4));
        assertFalse(inside(fence, 3, 3));
        assertTrue(inside(fence, 1, 1));
        /* A separate part drawn outside is kept as its own part. */
        fence = FenceFunctionGroup.addOrRemovePart(fence, square(20, 0, 25, 5));
        assertTrue(inside(fence, 22, 2));
        assertFalse(inside(fence, 18, 2));
    }

    @Test
    void bufferWidensAndNarrowsTheFence() {
        SPath fence = square(0, 0, 10, 10);
        SPath wide = FenceFunctionGroup.buffer(fence, 1.0);
        assertTrue(inside(wide, -0.5, 5));
        assertFalse(inside(wide, -1.5, 5));
        SPath narrow = FenceFunctionGroup.buffer(fence, -1.0);
        assertFalse(inside(narrow, 0.5, 5));
        assertTrue(inside(narrow, 1.5, 5));
        assertEquals(0, FenceFunctionGroup.buffer(square(0, 0, 1, 1), -1.0).getPartCount());
    }

    @Test
    void cuttingKeepsOnlyWhatIsInside() {
        CutByArea cut = new CutByArea(square(0, 0, 10, 10));
        /* A line crossing the fence keeps its inside piece, with the height interpolated. */
        SPath linePath = new SPath(CoordinateModel.CM_3D);
        linePath.moveTo(new Coord3dDouble(-10, 5, 0));
        linePath.lineTo(new Coord3dDouble(20, 5, 30));
        SpatialInformationObject line = new SpatialInformationObject(1, new SpatialLine(linePath), null);
        cut.cut(1, line);
        Coordinate[] kept = line.getSpatialObject().listCoordinates();
        assertEquals(2, kept.length);
        assertEquals(0.0, kept[0].getX(), 1e-9);
        assertEquals(10.0, kept[0].getZ(), 1e-9);
        assertEquals(10.0, kept[1].getX(), 1e-9);
        assertEquals(20.0, kept[1].getZ(), 1e-9);
        /* Points outside the fence are dropped. */
        SpatialInformationObject points = new SpatialInformationObject(2, new SpatialPoint(CoordinateModel.CM_3D,
                new Coordinate[] {new Coord3dDouble(5, 5, 1), new Coord3dDouble(15, 5, 1)}), null);
        cut.cut(0, points);
        assertEquals(1, points.getSpatialObject().listCoordinates().length);
        assertEquals(5.0, points.getSpatialObject().listCoordinates()[0].getX(), 1e-9);
    }
}
