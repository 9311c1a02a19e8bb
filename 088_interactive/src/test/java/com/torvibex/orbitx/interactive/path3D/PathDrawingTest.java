/*
 * Tests pixel and map conversions, hit tests and measurements against a fixed 2D view in one CRS.
 * Map points are turned into clicks and back, a press is tested for a point inserted on or a hit
 * near the drawn path, and 3D length and surface are checked as formatted strings in true metres.
 * Trajectory line lengths are summed, and a point is projected onto one line. A one-line model
 * loaded into an in-memory dataset gives its GPS start and stop times.
 */
package com.torvibex.orbitx.interactive.path3D;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.SetModels;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.interactive.path3D.model.WKTObject;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.status.StatusList;
import org.junit.jupiter.api.Test;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A path drawn point by point on a 2D map view (clicks turned into map points the way the draw
 * function does) gives the expected 3D length and surface.
 */
class PathDrawingTest {

    /**
     * The CRS code handed to every conversion and measurement. The expected lengths and surfaces
     * below are divided by 0.9996 for it.
     */
    private static final String CRS = "32631";

    /** A 1000 x 1000 pixel view on 100 x 100 m. */
    private static ViewDefinition createView() {
        ViewDefinition view = new ViewDefinition(1000, 1000, 0, 3000.0);
        view.setCRS(CRS);
        // 100 m over 1000 pixels gives 10 pixels per metre, so rounding to a whole pixel moves a
        // point by at most 0.05 m.
        view.setBoxSystemArea(500000, 5000000, 500100, 5000100, 0.0);
        return view;
    }

    private static MouseEvent press(double x, double y) {
        return new MouseEvent(new JPanel(), MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
                (int) Math.round(x), (int) Math.round(y), 1, false, MouseEvent.BUTTON1);
    }

    /** Click on the pixel of a map point and get the map point of the click (z 0, as clicked). */
    private static Coord3dDouble click(ViewDefinition view, double x, double y) {
        // Map point to pixel, then the pixel rounded back to a map point, the way a real click
        // lands. At 10 pixels per metre the whole-metre points here fall on whole pixels and come
        // back unchanged, as the third point's check shows.
        Coord2dDouble pixel = ControlManager.getRenderCoordinate(view, new Coord2dDouble(x, y), CRS);
        Coord2dDouble point = ControlManager.getSystemCoordinate(view,
                new Point2D.Double(Math.round(pixel.getX()), Math.round(pixel.getY())), CRS);
        return new Coord3dDouble(point.getX(), point.getY(), 0.0);
    }

    @Test
    void pathDrawnByClicksHasItsLengthAndSurface() {
        ViewDefinition view = createView();
        ArrayList<Coord3dDouble> points = new ArrayList<Coord3dDouble>();
        points.add(click(view, 500010, 5000010));
        points.add(click(view, 500040, 5000010));
        points.add(click(view, 500040, 5000050));
        assertEquals(500040, points.get(2).getX(), 1e-6);
        assertEquals(5000050, points.get(2).getY(), 1e-6);

        /* A click on the middle of the first segment inserts a point there; a click away does not. */
        Coord2dDouble middle = ControlManager.getRenderCoordinate(view, new Coord2dDouble(500025, 5000010), CRS);
        // The press is at the pixel of (500025, 5000010), midway along the first segment. The
        // result is the path with a fourth point at index 1, between the first two clicks.
        ArrayList<Coord3dDouble> inserted = ControlManager.insideSystemLine(view, false, points,
                press(middle.getX(), middle.getY()), CRS);
        assertNotNull(inserted);
        assertEquals(4, inserted.size());
        assertEquals(500025, inserted.get(1).getX(), 0.1);
        assertEquals(5000010, inserted.get(1).getY(), 0.1);
        // Pixel x 900 is map x 500090, at least 50 m east of every point of the path, so no list
        // is returned.
        assertNull(ControlManager.insideSystemLine(view, false, points, press(900, 100), CRS));
        // A press 3 pixels (0.3 m) right of the second point's pixel still counts as a hit on that
        // point.
        assertTrue(ControlManager.insideSystemPoint(view, points.get(1),
                press(ControlManager.getRenderCoordinate(view, points.get(1), CRS).getX() + 3,
                        ControlManager.getRenderCoordinate(view, points.get(1), CRS).getY()), CRS));

        /*
         * Heights as draping gives them: the length is summed in 3D, in true metres (a UTM grid
         * metre here is 1 / 0.9996 true metre): about 50 + 40 m.
         */
        points.get(1).setZ(40.0);
        // Heights 0, 40 and 40 give a first segment rising 40 over 30 m, which is 50 m in 3D. The
        // flat second segment is 40 m, for 90 grid metres, and 90 / 0.9996 is about 90.04, shown
        // as 90.0.
        points.get(2).setZ(40.0);
        SPath path = new SPath(CoordinateModel.CM_3D);
        for (int i = 0; i < points.size(); i++) {
            // The expected 90 m needs the heights set above to come through this call. The first
            // point starts the path with moveTo and the rest follow with lineTo.
            Coord3dDouble coordinate = ControlManager.getDrapedCoordinate(null, 0.0, points.get(i), CRS);
            if (i == 0) {
                path.moveTo(coordinate);
            } else {
                path.lineTo(coordinate);
            }
        }
        assertEquals("90.0 m", ControlManager.getPathLength(path, CRS));

        /* The closed path is a right triangle of 30 by 40 grid metres: 600 / 0.9996^2 true square metres. */
        SPath area = new SPath(CoordinateModel.CM_2D);
        area.moveTo(new Coord2dDouble(500010, 5000010));
        area.lineTo(new Coord2dDouble(500040, 5000010));
        area.lineTo(new Coord2dDouble(500040, 5000050));
        area.close();
        // 600 / 0.9996^2 is about 600.48, formatted with one decimal and the squared-metre sign.
        assertEquals("600.5 m\u00b2", ControlManager.getAreaSurface(area, CRS));
    }

    @Test
    void pathOfTrajectoryLinesIsTheSumOfTheirLengths() {
        ArrayList<TrajectoryLine> lines = new ArrayList<TrajectoryLine>();
        // The first line runs 30 by 40 for 50 grid metres, and the second runs 20 north. Together
        // they make 70 grid metres, about 70.028 true metres.
        lines.add(new TrajectoryLine(0, CRS, new Coord3dDouble(500000, 5000000, 0), new Coord3dDouble(500030, 5000040, 0),
                0, 0, 100.0, 101.0, null, null));
        lines.add(new TrajectoryLine(1, CRS, new Coord3dDouble(500030, 5000040, 0), new Coord3dDouble(500030, 5000060, 0),
                0, 0, 101.0, 102.0, null, null));
        /* 50 + 20 grid metres, measured in true metres. */
        assertEquals(70.0 / 0.9996, PathController.getPathLength(lines), 1e-3);
        /* The horizontal line of a trajectory line places a point by x and y only (its z is ignored). */
        assertEquals(0.2, lines.get(0).getProjectedLine(CRS).getProjection(new OPoint3D(500006, 5000008, 55, false)), 1e-6);
    }

    @Test
    void pathOfOneLineGivesItsStartAndStopGpsTimes() throws Exception {
        ExtensionManager.initialize();
        // The set holds a name plus the two GPS time attributes the controller reads.
        AttributeSetDefinition attributes = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        attributes.add(new AttributeDefinition("NAME", null, 8, null));
        attributes.add(new AttributeDefinition(PathController.ATTRIBUTE_GPS_TIME_1, null, 8, null));
        attributes.add(new AttributeDefinition(PathController.ATTRIBUTE_GPS_TIME_2, null, 8, null));
        ModelDefinition definition = new ModelDefinition(1L, "Model", CoordinateModel.CM_3D, 5, 1);
        definition.addAttributeSet(attributes);
        Model model = Model.create(definition);
        SPath line = new SPath(CoordinateModel.CM_3D);
        line.moveTo(new Coord3dDouble(500000, 5000000, 0));
        line.lineTo(new Coord3dDouble(500030, 5000040, 0));
        // Values follow definition order: name "0", first GPS time "100.0", second "101.5". They
        // are expected back as the doubles 100.0 and 101.5.
        model.addObject(new SpatialInformationObject(1, new SpatialLine(line), new AttributeSet[] {new AttributeSet(attributes.getId(),
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, new Object[] {"0", "100.0", "101.5"})}), true);
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // An in-memory dataset opened with full editing rights, so its models can be replaced
            // by the change below.
            I_DataSet path = client.openDataSetWithPermissions("Path.memory", DataSetPermissions.FULL_EDITING);
            path.applyChanges(DataSetChangeList.fromChange(new SetModels(new Model[] {model})), false, new StatusList());
            WKTObject wkt = PathController.getWKTFromSpatialObject(path);
            assertNotNull(wkt);
            assertEquals(100.0, wkt.getStartGPSTime());
            assertEquals(101.5, wkt.getEndGPSTime());
        } finally {
            // Closing in finally keeps a failed assertion from leaving the client open.
            client.close();
        }
    }
}
