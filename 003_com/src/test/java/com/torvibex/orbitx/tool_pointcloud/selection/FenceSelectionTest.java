package com.torvibex.orbitx.tool_pointcloud.selection;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.ViewSelection;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.tool_pointcloud.TestClouds;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A fence drawn over the top view of a point cloud selects the points inside it, the way the
 * selection panel does it: the cloud converted to OPC (as AutoConvertToOPC), the fence given to a
 * view selection and written as the work selection file (selectInArea, selectInRectangle and
 * applySelection), and the cloud read clipped to that file (createSelectionReader). The panel
 * itself needs a window (its desktop's viewing manager is a frame), so the test joins its calls.
 */
class FenceSelectionTest {

    /** The selection attribute of the panel. */
    private static final PointAttribute SELECTION = new PointAttribute("Selection", "", 1, AttributeValue.FALSE);

    private static final String CRS = "28992";

    /* The screen point where the top view shows a world position (a click of the user there). */
    private static Point click(ViewDefinition view, double x, double y) {
        OPoint3D pixel = OPoint3D.create();
        view.getProjection().worldCoordinateToPixel(new Coord3dDouble(1000 + x, 2000 + y, 10), pixel);
        return new Point((int) Math.round(pixel.getX()), (int) Math.round(pixel.getY()));
    }

    /* The points that the selection panel's reader gives after the fence was applied. */
    private static List<String> select(String opc, String work, ViewSelection fence) throws Exception {
        OPCFile.createSelectionFile(opc, work, SELECTION, fence, null);
        PointCloudReaderMR reader = OPCFile.createReader(opc);
        PointCloudReaderMR clipped = reader.clipToSelection(new PointCloudSelectionParameters(work));
        List<String> found = TestClouds.readXY(clipped);
        clipped.close();
        reader.close();
        Collections.sort(found);
        return found;
    }

    private static List<String> grid(int x0, int x1, int y0, int y1) {
        List<String> points = new ArrayList<String>();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                points.add((1000 + x) + "," + (2000 + y));
            }
        }
        return points;
    }

    @Test
    void fenceSelectsThePointsInsideIt(@TempDir File dir) throws Exception {
        // An 11 x 11 grid of points, 1 m apart.
        List<double[]> points = new ArrayList<double[]>();
        for (int x = 0; x <= 10; x++) {
            for (int y = 0; y <= 10; y++) {
                points.add(new double[] {1000 + x, 2000 + y, 10});
            }
        }
        File las = TestClouds.writeLas(new File(dir, "street.las"), points);
        String opc = new File(dir, "street.opc").getPath();
        PointCloudReader source = StandardReaders.getReader(las.getPath());
        assertNull(OPCFile.writeFile(opc, CRS, StandardProvider.create(source, false, ReadRequest.READ_ALL), new Properties(), null));
        ViewDefinition view = ViewDefinition.createForBounds(source.getPointBounds(), CRS);
        source.close();
        String work = new File(dir, "orbit.opc.selection.tmp").getPath();

        // A concave polygon (an L): the points in its notch lie inside its bounds but not in it.
        int[][] corners = {{2, 2}, {8, 2}, {8, 5}, {5, 5}, {5, 8}, {2, 8}};
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < corners.length; i++) {
            Point p = click(view, corners[i][0] + 0.5, corners[i][1] + 0.5);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        path.closePath();
        List<String> expected = grid(3, 8, 3, 5);
        expected.addAll(grid(3, 5, 6, 8));
        Collections.sort(expected);
        assertEquals(expected, select(opc, work, new ViewSelection(CRS, view, new Area(path), 0.0)));

        // A rectangle dragged from its lower left to its upper right corner.
        Point a = click(view, -0.5, 6.5), b = click(view, 1.5, 10.5);
        Rectangle rectangle = new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
        List<String> corner = grid(0, 1, 7, 10);
        Collections.sort(corner);
        assertEquals(corner, select(opc, work + ".2", new ViewSelection(CRS, view, rectangle, 0.0)));

        // A fence beside the cloud selects nothing.
        Area outside = new Area(new Rectangle(click(view, 20, 20).x, click(view, 20, 20).y, 5, 5));
        assertEquals(Collections.emptyList(), select(opc, work + ".3", new ViewSelection(CRS, view, outside, 0.0)));
    }
}
