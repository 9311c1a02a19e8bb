/*
 * Starts the program for each test with its settings in a temporary folder. The tests exercise
 * file handling through MainModule, ViewModule, ActionCenter and the data set list: workspaces
 * written, saved under another name and opened again, solo view, relative data set paths, closing
 * data sets that hold selected objects, 3D tile sets in the GL viewer, framing and CRS of the GL
 * and 3D maps, hover preferences, zooming Map 3D and the geocode wizard. start fills mainModule,
 * which every test needs, and stop closes the session on the test thread. Many calls go straight
 * from the test thread, followed by an empty invokeAndWait so event-thread work they queued has
 * finished before the assertions.
 */
package com.torvibex.app.torvibex.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.tool.geocode.GeocodeWizard;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewer.functions.GestureZoomWheel;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.message.MessagePrinter;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.wizard2.WizardDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files opened from the program: a workspace written and opened again, a GL dataset drawn in the
 * GL viewer through its driver (and kept in a workspace), the GL map framed on a GL dataset and
 * zooming, and the geocode wizard that takes tables of points without import settings. They need
 * a display.
 */
class OpenFilesTest {

    /**
     * One named point in longitude, latitude order. Tests write it under several file names, so
     * their data sets differ only by path; no .ord file is written for it.
     */
    private static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.35,50.85]},"
            + "\"properties\":{\"name\":\"Tower\"}}]}";

    /**
     * Per-test folder holding the config, the data files, the workspaces and the logs.
     */
    @TempDir
    Path dir;

    /**
     * Stays null when start is skipped for lack of a display; stop checks for that.
     */
    private MainModule mainModule;

    /** Start the explorer in its window, with its settings in the test folder. */
    @BeforeEach
    void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the program shows its map: a display is needed");
        // Backslashes become slashes so Windows paths survive in the ini file; the data folder
        // paths end in a slash.
        Path config = Files.createDirectories(dir.resolve("config")).resolve("torvibex.ini");
        Files.write(config, ("torvibex.product.identifier=269\n"
                + "system.userdatapath=" + dir.resolve("user").toString().replace('\\', '/') + "/\n"
                + "system.systemdatapath=" + dir.resolve("system").toString().replace('\\', '/') + "/\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        Application application = ApplicationStarter.start(null, new String[] { "-systempath:" + dir, "-automated" });
        mainModule = ((TorviBexApplication) application).getMainModule();
    }

    @AfterEach
    void stop() {
        if (mainModule != null) {
            // Runs directly on the test thread, unlike most of the calls in the tests.
            mainModule.closeSessionInternal(true, false);
        }
    }

    @Test
    void aSavedWorkspaceOpensWithItsDataSetsInTheirOrderAndView() throws Exception {
        Path geojson = Files.write(dir.resolve("tower.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        Path upper = Files.write(dir.resolve("upper.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        ViewModule viewModule = mainModule.getViewModule();
        I_OrbitClient client = viewModule.getOrbitClient();
        // Both drops run from the test thread. The empty task after them waits for the
        // event-thread work they queued before the order and the view are read.
        viewModule.dropFile(geojson.toString());
        viewModule.dropFile(upper.toString());
        SwingUtilities.invokeAndWait(() -> { });
        // The data set list's order as file names, each followed by a space, compared after the
        // workspace is reopened.
        String order = listOrder(viewModule);
        ViewDefinition saved = viewModule.getViewport().getViewDefinition();
        String workspace = dir.resolve("work.ogw").toString();
        mainModule.writeWorkspace(workspace);

        /* A new workspace is empty; the saved one brings the dataset and the view back. */
        mainModule.newWorkspace();
        // After newWorkspace the client no longer finds the data set by its path.
        assertNull(client.findDataSet(geojson.toString()));
        assertTrue(mainModule.openWorkspace(workspace));
        assertNotNull(client.findDataSet(geojson.toString()));
        assertEquals(order, listOrder(viewModule));
        ViewDefinition opened = viewModule.getViewport().getViewDefinition();
        // Only the origin X and the scale are compared, with tolerances of 1e-9 and 1e-12 for
        // doubles that pass through the workspace file.
        assertEquals(saved.getOriginX(), opened.getOriginX(), 1e-9);
        assertEquals(saved.getScale(), opened.getScale(), 1e-12);
    }

    @Test
    void saveAsWritesAnotherFileThatSaveKeepsWritingTo() throws Exception {
        Path geojson = Files.write(dir.resolve("tower.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        mainModule.getViewModule().dropFile(geojson.toString());
        Path first = dir.resolve("first.ogw");
        mainModule.writeWorkspace(first.toString());
        // Opening first.ogw makes it the workspace the program has open.
        assertTrue(mainModule.openWorkspace(first.toString()));

        /* Save As asks for a file; a name without extension gets ".ogw". */
        ActionCenter actionCenter = mainModule.getActionCenter();
        // invokeLater, not invokeAndWait, because the modal file chooser would block the test
        // thread until the dialog closed.
        SwingUtilities.invokeLater(() -> actionCenter.actionPerformed(actionCenter.getSaveWorkspaceAs()));
        JFileChooser chooser = null;
        // Polls every 50 ms for up to 10 s through the content panes of all showing dialogs for a
        // JFileChooser; if several are found, the last one wins.
        for (long end = System.currentTimeMillis() + 10000; chooser == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                Component[] shownComponents = (window instanceof JDialog && window.isShowing())
                        ? ((JDialog) window).getContentPane().getComponents() : new Component[0];
                for (Component shown : shownComponents) {
                    chooser = (shown instanceof JFileChooser) ? (JFileChooser) shown : chooser;
                }
            }
        }
        assertNotNull(chooser);
        // An effectively final copy so the lambda below can use it.
        JFileChooser dialog = chooser;
        SwingUtilities.invokeAndWait(() -> {
            // The name has no extension; the test expects Save As to add ".ogw" and write
            // second.ogw.
            dialog.setSelectedFile(dir.resolve("second").toFile());
            dialog.approveSelection();
        });
        // An empty task that runs after the approval has been handled, before the file is read.
        SwingUtilities.invokeAndWait(() -> { });
        Path second = dir.resolve("second.ogw");
        assertTrue(Files.readString(second, StandardCharsets.ISO_8859_1).contains("tower.geojson"));
        // The frame title ends with the name of the new workspace file.
        assertTrue(mainModule.getFrame().getTitle().endsWith(" - second.ogw"));

        /* From then on Save writes to it, not to the file opened. */
        Files.delete(second);
        // Both files are deleted, so whichever file reappears shows where Save wrote.
        Files.delete(first);
        // Called on the test thread; it must write to second.ogw, the file chosen through Save As.
        mainModule.saveWorkspace();
        assertTrue(Files.exists(second));
        assertFalse(Files.exists(first));
    }

    @Test
    void soloViewDrawsTheSelectedDataSetOnly() throws Exception {
        Path lower = Files.write(dir.resolve("lower.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        Path upper = Files.write(dir.resolve("upper.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        ViewModule viewModule = mainModule.getViewModule();
        viewModule.dropFile(lower.toString());
        viewModule.dropFile(upper.toString());
        DataSetList list = viewModule.getDataSetList();
        ActionCenter actionCenter = mainModule.getActionCenter();
        // list.find looks the item up by the dropped file's path.
        SwingUtilities.invokeAndWait(() -> list.setSelected(list.find(lower.toString())));

        /* On, the map draws the selected dataset only, and then the one selected next. */
        SwingUtilities.invokeAndWait(() -> actionCenter.actionPerformed(actionCenter.getToggleSoloView()));
        // checkDataSet tells whether the layer list draws a data set. The list is fetched again
        // from the viewport after every change rather than reusing the reference.
        LayerList layers = viewModule.getViewport().getLayerList();
        assertTrue(layers.checkDataSet(lower.toString()) && !layers.checkDataSet(upper.toString()));
        // With solo view on, selecting the other data set switches which one is drawn.
        SwingUtilities.invokeAndWait(() -> list.setSelected(list.find(upper.toString())));
        layers = viewModule.getViewport().getLayerList();
        assertTrue(layers.checkDataSet(upper.toString()) && !layers.checkDataSet(lower.toString()));

        /* Off, it draws both. */
        SwingUtilities.invokeAndWait(() -> actionCenter.actionPerformed(actionCenter.getToggleSoloView()));
        layers = viewModule.getViewport().getLayerList();
        assertTrue(layers.checkDataSet(upper.toString()) && layers.checkDataSet(lower.toString()));
    }

    @Test
    void theFirstDataSetMenuShowsSoloViewOn() throws Exception {
        Path geojson = Files.write(dir.resolve("tower.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        ViewModule viewModule = mainModule.getViewModule();
        viewModule.dropFile(geojson.toString());
        DataSetList list = viewModule.getDataSetList();
        ActionCenter actionCenter = mainModule.getActionCenter();
        // The data set is selected and solo view turned on before the menu is opened, in separate
        // event-thread tasks.
        SwingUtilities.invokeAndWait(() -> list.setSelected(list.find(geojson.toString())));
        SwingUtilities.invokeAndWait(() -> actionCenter.actionPerformed(actionCenter.getToggleSoloView()));

        /* The first right click on the painted row opens the menu with Solo View checked. */
        JComponent component = list.getComponent();
        // The press goes to the horizontal middle of the list.
        int x = component.getWidth() / 2;
        int y = -1;
        // Polls every 50 ms for up to 10 s, because the row may not be painted yet. It scans down
        // the list one pixel at a time for the first y that has an item and adds 5 px to land
        // inside the row; an item first found at 24 gives y = 29.
        for (long end = System.currentTimeMillis() + 10000; y < 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (int at = 0; y < 0 && at < component.getHeight(); at++) {
                y = (list.findItem(x, at) != null) ? at + 5 : -1;
            }
        }
        assertTrue(y >= 0);
        int row = y;
        // Calls the list's mousePressed directly with a button-3 press whose popupTrigger is true.
        SwingUtilities.invokeAndWait(() -> list.mousePressed(new MouseEvent(component, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, x, row, 1, true, MouseEvent.BUTTON3)));
        JCheckBoxMenuItem[] soloView = new JCheckBoxMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            // While a popup menu is open, the first element of the menu selection path is that
            // popup; its check-box item is found by comparing its text with the solo view action's
            // label.
            for (MenuElement item : ((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]).getSubElements()) {
                if (item instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) item).getText().equals(actionCenter.getToggleSoloView().getLabel())) {
                    soloView[0] = (JCheckBoxMenuItem) item;
                }
            }
        });
        assertTrue(soloView[0].isSelected());
        // Clearing the selection path closes the popup so it is not left open for later tests.
        SwingUtilities.invokeAndWait(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
    }

    @Test
    void aDataSetOpenedByARelativePathIsFoundFromAWorkspaceInAnotherFolder() throws Exception {
        Path outside = Files.write(dir.resolve("outside.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        Path folder = Files.createDirectories(dir.resolve("out"));
        Path inside = Files.write(folder.resolve("inside.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        /* The first as a user types it: relative to the working folder. */
        I_OrbitClient client = mainModule.getViewModule().getOrbitClient();
        // The first path is made relative to the working folder. For example, with the working
        // folder /home/u/proj and the file /tmp/j/outside.geojson, the path becomes
        // ../../../tmp/j/outside.geojson.
        client.openDataSet(Path.of("").toAbsolutePath().relativize(outside).toString());
        client.openDataSet(inside.toString());
        String workspace = folder.resolve("ws.ogw").toString();
        mainModule.writeWorkspace(workspace);

        /* The one outside the workspace folder is written absolute, the one in it relative. */
        String written = Files.readString(Path.of(workspace), StandardCharsets.ISO_8859_1);
        // The data set outside the workspace's folder appears in the file under its full absolute
        // path.
        assertTrue(written.contains("DataSet=" + outside), written);
        // The data set inside that folder is written by its name relative to the workspace.
        assertTrue(written.contains("DataSet=inside.geojson"), written);
        mainModule.newWorkspace();
        assertTrue(mainModule.openWorkspace(workspace));
        // After reopening, both data sets are found by their absolute paths, whichever way they
        // were written.
        assertNotNull(client.findDataSet(outside.toString()));
        assertNotNull(client.findDataSet(inside.toString()));
    }

    /**
     * File.getName keeps only the last path element, so two lists match when their file names
     * match in order, for example "tower.geojson upper.geojson ".
     */
    private static String listOrder(ViewModule viewModule) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < viewModule.getDataSetList().size(); i++) {
            names.append(new File(viewModule.getDataSetList().get(i).getDataSet().getDataSetName()).getName()).append(' ');
        }
        return names.toString();
    }

    @Test
    void aClosingDataSetLeavesTheSelectionWithoutAnError() throws Exception {
        Path geojson = Files.write(dir.resolve("tower.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        Path upper = Files.write(dir.resolve("upper.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        ViewModule viewModule = mainModule.getViewModule();
        I_OrbitClient client = viewModule.getOrbitClient();
        viewModule.dropFile(geojson.toString());
        viewModule.dropFile(upper.toString());
        SwingUtilities.invokeAndWait(() -> { });
        /* The towers of both datasets are selected, as rows picked in their attribute tables select them. */
        ObjectList selection = viewModule.getDesktop().getSelectionManager().getSelectedObjects();
        // The selection is replaced with one wrapper per data set, each built from a reference
        // into that data set's file.
        selection.replace(new ObjectWrapper[] { ObjectWrapper.fromReference(client, new ObjectReference(geojson.toString(), 1, 1)),
            ObjectWrapper.fromReference(client, new ObjectReference(upper.toString(), 1, 1)) });
        assertEquals(2, selection.size());
        File log = dir.resolve("close.log").toFile();
        // From here on, program messages are also printed to close.log, which is searched at the
        // end.
        Message.addListener(new MessagePrinter(log, 0, 1 << 20, false));

        /* Close Dataset on the lower one keeps the tower of the other selected; Close All takes the rest. */
        DataSetList list = viewModule.getDataSetList();
        ActionCenter actionCenter = mainModule.getActionCenter();
        // The lower data set is selected first, because Close Dataset acts on the list's
        // selection.
        SwingUtilities.invokeAndWait(() -> list.setSelected(list.find(geojson.toString())));
        SwingUtilities.invokeAndWait(() -> actionCenter.actionPerformed(actionCenter.getCloseDataSet()));
        assertEquals(1, client.getDataSetCount());
        // The one object left is the other data set's tower; the same ObjectList instance is
        // checked, so the selection is trimmed in place.
        assertEquals(upper.toString(), selection.get(0).getDataSetName());
        SwingUtilities.invokeAndWait(() -> actionCenter.actionPerformed(actionCenter.getCloseAllDataSets()));
        assertEquals(0, client.getDataSetCount());
        // Close All empties the same selection list.
        assertEquals(0, selection.size());
        // No message text containing "is closed" may be logged while the data sets close; the
        // whole log is printed if the check fails.
        assertFalse(Files.readString(log.toPath()).contains("is closed"), Files.readString(log.toPath()));
    }

    @Test
    void aGLDataSetIsDrawnThroughTheViewOfItsDriverUntilItCloses() throws Exception {
        /* A 3D tile set without content: a 20 m box placed at longitude 4, latitude 52. */
        String tileset = Files.write(dir.resolve("tileset.json"), ("{\"asset\":{\"version\":\"1.0\"},\"geometricError\":10,"
                + "\"root\":{\"transform\":[-0.0697564737441253,0.9975640502598242,0,0,-0.7860911990162179,-0.054968851444055694,"
                + "0.6156614753256583,0,0.6141617549148025,0.04294637353882373,0.788010753606722,0,3925375.1007490098,"
                + "274488.96647781425,5002803.34548264,1],\"boundingVolume\":{\"box\":[10,10,0,10,0,0,0,10,0,0,0,5]},"
                + "\"geometricError\":0}}").getBytes(StandardCharsets.UTF_8)).toString();
        ViewModule viewModule = mainModule.getViewModule();
        ViewLayerList layers = viewModule.getViewerGL().getViewLayerList();
        // The layer count before the drop is the baseline, because the GL viewer may already hold
        // layers.
        int before = layers.getLayerCount();

        /* Opened from the program, the tile set's driver gives the GL viewer its layer. */
        viewModule.dropFile(tileset);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(before + 1, layers.getLayerCount());
        // The newest layer is the last one in the list.
        ViewLayer layer = layers.listLayers()[layers.getLayerCount() - 1];
        assertEquals(tileset, layer.getResourceName());
        // The 3D Tiles box lists a centre followed by three half-axis vectors. Its x half-axis is
        // (10, 0, 0), so the box is 2 × 10 = 20 m wide.
        assertEquals(20.0, layer.getDataBounds().getBounds().getSizeX(), 0.01);
        /* Its bounds give the empty 2D map its area. */
        assertTrue(viewModule.getViewport().getViewDefinition().hasSystemArea());

        /* A saved workspace names the tile set itself and opens it again. */
        String workspace = dir.resolve("work.ogw").toString();
        // The workspace is written while the tile set is open, then replaced by a new workspace;
        // the flush lets the layer removal finish before counting.
        mainModule.writeWorkspace(workspace);
        mainModule.newWorkspace();
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(before, layers.getLayerCount());
        assertTrue(mainModule.openWorkspace(workspace));
        SwingUtilities.invokeAndWait(() -> { });
        // Reopening the workspace brings back exactly one layer.
        assertEquals(before + 1, layers.getLayerCount());

        /* Closed, the dataset takes its layer along. */
        /* Close All from its menu item, on the event thread, where the map paints too. */
        ActionCenter actionCenter = mainModule.getActionCenter();
        // Close All runs on the event thread, where the map also paints.
        SwingUtilities.invokeAndWait(() -> actionCenter.actionPerformed(actionCenter.getCloseAllDataSets()));
        assertEquals(before, layers.getLayerCount());
    }

    @Test
    void theGLMapIsFramedOnAGLDataSetAndZoomsIn() throws Exception {
        /* A 3D tile set without content in RD New (its .ord names the CRS): a 300 x 200 m box. */
        Path folder = Files.createDirectories(dir.resolve("tiles"));
        // The 3D Tiles transform is column-major, so its last column moves the box to (120850,
        // 487000, 0). The box's centre (150, 100, 0) and half-axes of 150 and 100 then cover x
        // 120850 to 121150 and y 487000 to 487200, with its centre at (121000, 487100), the points
        // assertFramed checks.
        String tileset = Files.write(folder.resolve("tileset.json"), ("{\"asset\":{\"version\":\"1.0\"},\"geometricError\":10,"
                + "\"root\":{\"transform\":[1,0,0,0,0,1,0,0,0,0,1,0,120850,487000,0,1],"
                + "\"boundingVolume\":{\"box\":[150,100,0,150,0,0,0,100,0,0,0,5]},\"geometricError\":0}}")
                .getBytes(StandardCharsets.UTF_8)).toString();
        // The .ord sidecar names CRS 28992 for the tile set, as for GeoJSON files.
        Files.write(folder.resolve("tileset.ord"), "DataSetCRS=28992\n".getBytes(StandardCharsets.ISO_8859_1));
        ViewModule viewModule = mainModule.getViewModule();
        Viewer viewer = viewModule.getViewerGL();
        viewModule.dropFile(tileset);

        /* Shown, the GL map looks at the data set from the top. */
        SwingUtilities.invokeAndWait(() -> mainModule.getWorkspace().setViewportMode(TorviBexWorkspace.VIEWPORT_MAPGL));
        // assertFramed is called after the switch to the GL map has been handled.
        assertFramed(viewer);

        /* Moved away, "Zoom to Dataset extent" of its item (a placeholder without bounds) brings it back. */
        viewer.setViewPosition("28992", new OPoint3D(140000, 445000, 5000, false), true);
        // Selects every list item that holds GL data sets, because the zoom below works on the
        // selected item.
        for (int i = 0; i < viewModule.getDataSetList().size(); i++) {
            if (viewModule.getDataSetList().get(i).hasGLDataSets()) {
                viewModule.getDataSetList().setSelected(viewModule.getDataSetList().get(i));
            }
        }
        // The zoom runs with the desktop on the event thread and must reframe the view after it
        // was moved far away.
        SwingUtilities.invokeAndWait(() -> NavigationActions.zoomToDataSetExtent(viewModule.getDesktop()));
        assertFramed(viewer);

        /* The zoom of the navigation bar goes towards the view center on the ground. */
        OPoint3D center = new OPoint3D(121000, 487100, 0, false);
        // The distance from the current view position to the box's centre on the ground, taken
        // before the zoom.
        double distance = viewer.getViewPosition().getDistance(center);
        // A render of the GL view in its own event-thread task before the zoom runs.
        SwingUtilities.invokeAndWait(() -> viewer.getViewComponent().render(true));
        SwingUtilities.invokeAndWait(() -> GestureZoomWheel.zoom(viewer, GestureZoomWheel.DEFAULT_STEPS, true));
        // One zoom step with the default steps must bring the view more than 30 % closer to the
        // centre.
        assertTrue(viewer.getViewPosition().getDistance(center) < 0.7 * distance);
    }

    @Test
    void map3DShownBeforeAnyDataTakesTheCRSOfTheDataAddedLater() throws Exception {
        /* A data set without objects (as the GPS photos at start) has no bounds to choose a CRS. */
        Path empty = Files.write(dir.resolve("empty.geojson"), "{\"type\":\"FeatureCollection\",\"features\":[]}".getBytes(StandardCharsets.UTF_8));
        Path rd = Files.write(dir.resolve("rd.geojson"), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[154900,462900],[155100,463100]]},\"properties\":{}}]}")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("rd.ord"), "DataSetCRS=28992\n".getBytes(StandardCharsets.ISO_8859_1));
        ViewModule viewModule = mainModule.getViewModule();
        TorviBexWorkspace workspace = mainModule.getWorkspace();
        // The empty data set opens first, then Map 3D is shown and hidden again before any data in
        // RD New exists.
        SwingUtilities.invokeAndWait(() -> viewModule.dropFile(empty.toString()));
        SwingUtilities.invokeAndWait(() -> workspace.setViewportMode(TorviBexWorkspace.VIEWPORT_MAP3D));
        SwingUtilities.invokeAndWait(() -> workspace.setViewportMode(TorviBexWorkspace.VIEWPORT_MAP2D));

        /* The data set in RD added on the 2D map gives Map 3D its CRS when it is shown again. */
        SwingUtilities.invokeAndWait(() -> viewModule.dropFile(rd.toString()));
        // Showing Map 3D again after the RD set is added must give it CRS 28992.
        SwingUtilities.invokeAndWait(() -> workspace.setViewportMode(TorviBexWorkspace.VIEWPORT_MAP3D));
        assertEquals("28992", viewModule.getViewer3D().getViewCRS());
    }

    @Test
    void aChangedHoverPreferenceReachesTheCursorsOfMap3DAndGL() throws Exception {
        ViewModule viewModule = mainModule.getViewModule();
        PreferenceManager preferences = viewModule.getDesktop().getPreferenceManager();
        // The value is put into the hover package and then signalled.
        preferences.getPackage("hover").put(Hover3DPreferences.CLUSTER_GAP_SIZE, 20.0);
        preferences.signalPackageChanged("hover");
        // No invokeAndWait comes between the signal and these checks, so the test expects both
        // viewers' cursors to be updated by the time signalPackageChanged returns.
        assertEquals(20.0, viewModule.getViewer3D().getViewCursor().getProperties().getClusterGapSize(), 1e-9);
        assertEquals(20.0, viewModule.getViewerGL().getViewCursor().getProperties().getClusterGapSize(), 1e-9);
    }

    @Test
    void zoomInOnMap3DWithNoDataLogsNoError() throws Exception {
        File log = dir.resolve("zoom.log").toFile();
        // Program messages are also printed to zoom.log, which is searched for the navigation
        // error text.
        Message.addListener(new MessagePrinter(log, 0, 1 << 20, false));
        SwingUtilities.invokeAndWait(() -> mainModule.getWorkspace().setViewportMode(TorviBexWorkspace.VIEWPORT_MAP3D));
        // Every window is searched for a showing "+" button, and each one found is clicked, at
        // most one per window.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                JButton plus = findShownButton(window, "+");
                if (plus != null) {
                    plus.doClick();
                }
            }
        });
        // The whole log is printed if the check fails.
        assertFalse(Files.readString(log.toPath()).contains("Error while navigating"), Files.readString(log.toPath()));
    }

    /**
     * Depth-first search that returns the first JButton with exactly this text that is currently
     * showing, or null.
     */
    private static JButton findShownButton(Component component, String text) {
        if (component instanceof JButton && text.equals(((JButton) component).getText()) && component.isShowing()) {
            return (JButton) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                JButton found = findShownButton(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The corners of the tile set are in the view of the GL map and its center is at the view center. */
    private static void assertFramed(Viewer viewer) throws Exception {
        // Flushes queued event-thread work so the projection read reflects the last framing.
        SwingUtilities.invokeAndWait(() -> { });
        ViewProjection projection = viewer.getRenderViewProjection();
        OPoint3D pixel = OPoint3D.create();
        // worldToPixel reports whether the point could be projected, and each corner must also
        // land inside the view.
        for (double[] corner : new double[][] { {120850, 487000}, {121150, 487000}, {120850, 487200}, {121150, 487200} }) {
            assertTrue(projection.worldToPixel(new OPoint3D(corner[0], corner[1], 0, false), pixel) && projection.isPixelInside(pixel));
        }
        projection.worldToPixel(new OPoint3D(121000, 487100, 0, false), pixel);
        // The centre may be off by 5 % of the view's size; a view 1000 px wide accepts x from 450
        // to 550.
        assertEquals(projection.getWidth() / 2.0, pixel.getX(), projection.getWidth() * 0.05);
        assertEquals(projection.getHeight() / 2.0, pixel.getY(), projection.getHeight() * 0.05);
    }

    @Test
    void theGeocodeWizardShowsItsFirstStep() throws Exception {
        // The wizard's dialog is taken from the action centre and shown on the event thread.
        WizardDialog<GeocodeWizard> dialog = mainModule.getActionCenter().getGeocodeWizardWindow();
        SwingUtilities.invokeAndWait(dialog::show);
        /* The wizard starts at its first step, shown in the dialog with the navigation. */
        JComponent first = dialog.getWizard().getStepList().get(0).getComponent();
        assertEquals(0, dialog.getWizard().getStepList().getStepIndex());
        // The first step's component must be inside the dialog's window and showing.
        assertTrue(SwingUtilities.isDescendingFrom(first, dialog.getWindow()));
        assertTrue(first.isShowing());
        // Hidden again so the dialog does not stay open into the teardown.
        SwingUtilities.invokeAndWait(dialog::hide);
    }
}
