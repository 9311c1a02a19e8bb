/*
 * Tests the fixed height parallel maker two ways. The first test runs it as the program does: it
 * writes a kerb line to an OVF file and opens it through an Orbit client. It then makes the line
 * model recordable and opens the tool from the side bar through the extension manager. Create is
 * clicked with no selection, then with a zero offset, then with offset 2 and height 5, checking
 * the object count and the new path each time. The second test calls createParallel directly on
 * small paths, and the helpers build models and paths, print a part's points, search Swing trees
 * and fake framework interfaces.
 */
package com.torvibex.app.ext.constructiontools;

import com.torvibex.app.ext.constructiontools.parallel.FixedHeightParallelMaker;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The fixed height parallel maker as the program runs it: opened on the side bar, it draws beside
 * the selected kerb line, 2 to its right, a line at height 5 in the recordable model; a zero
 * offset or an empty selection adds nothing. Needs a display (the dataset list).
 */
class FixedHeightParallelTest {

    /**
     * JUnit supplies a fresh temporary directory for the OVF file.
     */
    @TempDir
    Path dir;

    @Test
    void drawsTheParallelOfTheSelectedLineAtItsHeight() throws Exception {
        // After initialize, the construction tools' extension manager class name must be among the
        // registered names, as ExtensionRegistration.register adds it.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames())
                .contains(com.torvibex.app.ext.constructiontools.ExtensionManager.class.getName()));
        // The OVF driver lets openDataSet read the file; the finally block closes the client and
        // removes the driver again.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            /* A kerb east then north, recordable, and selected. */
            String file = dir.resolve("kerbs.ovf").toString();
            OVFFile.writeFile(file, 1, false, false, false, new Model[] {kerbs()});
            I_DataSet kerbs = client.openDataSet(file);
            UIFDesktop desktop = new UIFDesktop();
            ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
            desktop.setViewportComponent2D(new ViewportComponent(client.openViewport("map", view), false, false));
            DataSetList list = new DataSetList(client, true);
            desktop.setDataSetList(list);
            // Model 1 of the kerbs dataset becomes the recordable target; it is a 3D line model,
            // which createParallels requires.
            list.setRecordable(list.find(kerbs.getDataSetName()).findModelItem(1));
            desktop.setSelectionManager(new SelectionManager(desktop));

            // A one-element array lets the workspace proxy return a side bar that can only be
            // built after the workspace exists, since DefaultSideBarArea takes the workspace.
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
            sidebar[0] = new DefaultSideBarArea(workspace);
            Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                    : name.equals("getDesktop") ? desktop : null);
            AppExtensionManager manager = new AppExtensionManager(application);
            manager.createExtension(com.torvibex.app.ext.constructiontools.ExtensionManager.class.getName(), null,
                    "constructiontools", null, null, 0, null, null);
            manager.openExtensions();
            // The tool is reached through the side bar's popup menu entry with this exact label;
            // orElseThrow fails the test if no such entry was added.
            JMenuItem open = Arrays.stream(sidebar[0].getPopupMenuExtensions().getComponents())
                    .filter(c -> c instanceof JMenuItem && "Fixed Height Parallel Maker...".equals(((JMenuItem) c).getText()))
                    .map(c -> (JMenuItem) c).findFirst().orElseThrow();
            // Clicking on the Swing event thread and waiting for it makes the tool panel visible
            // before it is searched.
            SwingUtilities.invokeAndWait(open::doClick);
            Container tool = (Container) sidebar[0].getVisiblePanel().getComponent();
            // find walks the panel depth first, so the fields come in the order the tool adds
            // them, offset then height; the button is the only one, and the status label is the
            // last label.
            List<JTextField> fields = find(tool, JTextField.class);
            JButton create = find(tool, JButton.class).get(0);
            JLabel status = find(tool, JLabel.class).get(find(tool, JLabel.class).size() - 1);

            /* Nothing selected: nothing added. */
            create.doClick();
            // With nothing selected createParallels throws, actionPerformed shows its message, and
            // the model keeps only the kerb.
            assertEquals(1, kerbs.getModels()[0].getObjectCount());
            assertEquals("Select one or more lines first.", status.getText());

            /* The kerb selected, offset 2 at height 5. */
            desktop.getSelectionManager().selectedObjects(new ObjectWrapper[] {
                    ObjectWrapper.fromReference(client, new ObjectReference(kerbs.getDataSetName(), 1, 1))}, false, false);
            // A zero offset is refused in actionPerformed before any model work, so there is still
            // one object.
            fields.get(0).setText("0");
            create.doClick();
            assertEquals(1, kerbs.getModels()[0].getObjectCount());
            fields.get(0).setText("2");
            fields.get(1).setText("5");
            create.doClick();
            Model model = kerbs.getModels()[0];
            assertEquals(2, model.getObjectCount());
            // The east segment (0,0)-(10,0) moves 2 to its right, to y = -2, and the north segment
            // (10,0)-(10,10) moves to x = 12. They meet at (12,-2), the open ends stay square at
            // (0,-2) and (12,10), and every z becomes 5 instead of the kerb's 1.
            assertEquals("[0.0 -2.0 5.0, 12.0 -2.0 5.0, 12.0 10.0 5.0]", xyz(model.getObject(1).getSpatialObject().getPath()));
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void cornersAreMitredLeftIsNegativeClosedStaysClosed() {
        /* A square, counterclockwise: to the left is inside. */
        SPath square = path(true, 0, 0, 10, 0, 10, 10, 0, 10);
        // Offset -1 is to the left, which for this counterclockwise square is inside: each edge
        // moves in by 1 and the mitred corners land at 1 and 9.
        SPath inside = FixedHeightParallelMaker.createParallel(square, -1, 3, CoordinateModel.CM_3D);
        assertTrue(inside.listParts()[0].isClosed());
        // The replace drops a trailing repeat of the first point, so the check holds whether or
        // not the closed part lists its start again at the end.
        assertEquals("[1.0 1.0 3.0, 9.0 1.0 3.0, 9.0 9.0 3.0, 1.0 9.0 3.0]", xyz(inside).replace(", 1.0 1.0 3.0]", "]"));
        /* Points in line keep their place along it; a single point gives no part. */
        SPath straight = path(false, 0, 0, 5, 0, 10, 0);
        // The middle point (5,0) joins two segments in line, which have no intersection, so the
        // corner falls back to the start of the next moved segment, (5,-1).
        assertEquals("[0.0 -1.0 0.0, 5.0 -1.0 0.0, 10.0 -1.0 0.0]",
                xyz(FixedHeightParallelMaker.createParallel(straight, 1, 0, CoordinateModel.CM_3D)));
        // Both points are the same, so one distinct point is left and the part is skipped, leaving
        // an empty path.
        assertEquals(0, FixedHeightParallelMaker.createParallel(path(false, 4, 4, 4, 4), 1, 0, CoordinateModel.CM_3D)
                .listParts().length);
    }

    /**
     * A 3D line model named Kerbs holding one kerb object, from (0,0) east to (10,0) then north to
     * (10,10), all at z 1.
     */
    private static Model kerbs() {
        Model model = Model.create(new ModelDefinition(1, "Kerbs", CoordinateModel.CM_3D, 5, ModelDefinition.LINE));
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(0, 0, 1), new Coord3dDouble(10, 0, 1),
                new Coord3dDouble(10, 10, 1)}, false));
        model.addObject(new SpatialInformationObject(1, new SpatialLine(path), new AttributeSet[0]), true);
        return model;
    }

    /**
     * Pairs the values as x and y, all at z 0, in one part; a trailing odd value is ignored by the
     * integer division.
     */
    private static SPath path(boolean closed, double... xy) {
        Coordinate[] coordinates = new Coordinate[xy.length / 2];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new Coord3dDouble(xy[2 * i], xy[2 * i + 1], 0);
        }
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.addPart(SPart.fromCoordinates(coordinates, closed));
        return path;
    }

    /**
     * Lists only the first part's points as "x y z" strings, so a whole path compares as one
     * string.
     */
    private static String xyz(SPath path) {
        List<String> points = new ArrayList<>();
        for (Coordinate c : LineSegmentIterator.getPartPoints(path.listParts()[0])) {
            points.add(c.getX() + " " + c.getY() + " " + c.getZ());
        }
        return points.toString();
    }

    /**
     * Collects every component of the type, recursing into each nested container; a match comes
     * before its own descendants.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) list.add(type.cast(c));
            if (c instanceof Container) list.addAll(find((Container) c, type));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(FixedHeightParallelTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
