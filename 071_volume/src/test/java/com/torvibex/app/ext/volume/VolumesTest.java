/*
 * Drives the volumes extension end to end on a desktop built by open: a stockpile area dataset is
 * written and opened, the panel creates a project beside it, a ground height is entered, and Start
 * runs the registered CutFillDetector; the result fields, the detector inputs and the reopened
 * project are then checked. The second test calls AnalyzeVolumeDetection directly to check a 3D
 * dataset reference, a fence, a negative fill and a missing analyze directory. Each test
 * initialises the program with the temporary directory as system path and removes the OVF driver
 * in finally. The field, find and proxy helpers reach private state, nested widgets and program
 * interfaces.
 */
package com.torvibex.app.ext.volume;

import com.torvibex.app.ext.volume.analyze.AnalyzeVolumeDetection;
import com.torvibex.app.ext.volume.control.ControlPanel;
import com.torvibex.app.ext.volume.datatype.VolumeDataType;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Volumes as the side bar panel runs them: choosing a dataset opens a project beside it, the
 * typed ground height is the reference, Start has the volume detector compute cut and fill into
 * the project and the panel shows cut, fill, their difference and sum; the settings stay in the
 * project file for the next opening. Needs a display (the panel).
 */
class VolumesTest {

    @TempDir
    Path dir;

    @Test
    void computesCutAndFillOfADatasetAgainstAGroundHeight() throws Exception {
        // The program is initialised with the temporary directory as system path before
        // ExtensionManager.initialize, whose registered extension class names the next assertion
        // checks.
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(VolumeExtension.class.getName()));
        // The recording detector and the OVF driver are registered before the client opens, so the
        // analysis can find CutFillDetector and stockpile.ovf can be read; the driver is removed
        // again in finally.
        DetectorManager.addDetector(CutFillDetector.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            AppExtensionManager manager = open(client);
            // The panel is a private field of the extension read by reflection, so renaming
            // controlPanel breaks this lookup.
            ControlPanel panel = (ControlPanel) field(manager.findExtension("volumes"), "controlPanel");

            /* A stockpile (areas) chosen: its project is made beside it. */
            String stockpile = dir.resolve("stockpile.ovf").toString();
            // The stockpile model is written as an OVF file into the temporary directory and
            // opened through the client before the panel sees it.
            OVFFile.writeFile(stockpile, 1, false, false, false, new Model[] {stockpile()});
            I_DataSet dataSet = client.openDataSet(stockpile);
            panel.openProjectWithDataSet(dataSet);
            VolumeDataType project = panel.getVolumeDataType();
            // The first project of stockpile.ovf is expected in stockpile.volumes/project_01 next
            // to it, holding project.ovl, and the project file names the stockpile as its source.
            File projectDirectory = dir.resolve("stockpile.volumes/project_01").toFile();
            assertEquals(projectDirectory, project.getProjectDirectory());
            assertTrue(new File(projectDirectory, "project.ovl").isFile());
            assertEquals(stockpile, VolumeDataType.getSourceFile(project.getProjectFile()));
            // A new project starts with the ground height option chosen and no cut result, which
            // reads as an empty string.
            assertTrue(project.isGroundHeightOption());
            assertEquals("", project.getCutValue());

            /* The ground height typed, Start: the detector computes the volumes. */
            Container component = (Container) panel.getComponent();
            // The ground height field is the text field whose parent also holds a JSlider; find
            // searches the parent's whole subtree, so a nested slider counts too, and orElseThrow
            // fails the test if no such field exists.
            JTextField groundHeight = find(component, JTextField.class).stream()
                    .filter(f -> !find(f.getParent(), javax.swing.JSlider.class).isEmpty()).findFirst().orElseThrow();
            groundHeight.setText("100.5");
            // Instead of typing, a released Enter key is handed straight to the field's key
            // listeners on the event thread; invokeAndWait returns only after they have run, so
            // whatever they do with 100.5 is done before Start is looked up.
            KeyEvent enter = new KeyEvent(groundHeight, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
            SwingUtilities.invokeAndWait(() -> Arrays.stream(groundHeight.getKeyListeners()).forEach(l -> l.keyReleased(enter)));
            JButton start = find(component, JButton.class).stream().filter(b -> "Start".equals(b.getText()))
                    .findFirst().orElseThrow();
            // With a ground height entered, Start is expected to be enabled.
            assertTrue(start.isEnabled());
            // The cut colour is set to red on the project before Start; the detector later
            // receives it as the string 255.255.0.0.
            project.setColorCut(Color.RED);
            // The click runs on the event thread and returns once its handlers have run, but the
            // analysis itself runs in a thread of its own.
            SwingUtilities.invokeAndWait(start::doClick);
            // The result fields are those whose parent uses TableLayout2; they are collected now
            // and their texts read after the analysis, in the order cut, fill, difference, sum.
            List<JTextField> results = find(component, JTextField.class).stream()
                    .filter(f -> f.getParent().getLayout() instanceof com.torvibex.tool.layout.TableLayout2).toList();
            /* The analysis runs in a thread of its own. */
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Every live thread named AnalyzeVolumeDetection is joined for up to ten seconds
                // each; a thread that has already ended is not listed and needs no wait.
                if (thread.getName().equals("AnalyzeVolumeDetection")) {
                    thread.join(10000);
                }
            }
            // From 12.5 and 4.25: difference 12.5 - 4.25 = 8.25 and sum 12.5 + 4.25 = 16.75, each
            // shown with three decimals and cubic metres.
            assertEquals(List.of("12.500 m\u00b3", "4.250 m\u00b3", "8.250 m\u00b3", "16.750 m\u00b3"),
                    results.stream().map(JTextField::getText).toList());
            assertEquals(100.5, ((Number) CutFillDetector.lastRun.get(DetectionParameters.VOLUME_REFERENCE_FIXED_HEIGHT)).doubleValue());
            assertEquals(project.getAnalyzeDirectory().getPath(), CutFillDetector.lastRun.get(DetectionParameters.RESULTS_TARGET_DIRPATH));
            assertEquals("255.255.0.0", CutFillDetector.lastRun.get(DetectionParameters.VOLUME_COLOR_CUT));
            assertEquals("0.5", String.valueOf(CutFillDetector.lastRun.get("volume_detector.pixel_size")));
            assertNull(CutFillDetector.lastRun.get(DetectionParameters.AREAS_PATH));

            /* The project opened again keeps its reference, colour and results. */
            File projectFile = project.getProjectFile();
            // Closing clears the panel's project; reopening from the project file must bring back
            // the height, the red cut colour and the cut result of the earlier run.
            panel.closeMenuAction();
            assertNull(panel.getVolumeDataType());
            panel.openProject(projectFile);
            VolumeDataType reopened = panel.getVolumeDataType();
            assertEquals(100.5, reopened.getReferenceGroundHeight());
            assertEquals(Color.RED, reopened.getColorCut());
            assertEquals("12.500 m\u00b3", reopened.getCutValue());

            /* A 3D dataset as reference: Start waits until one is chosen. */
            JRadioButton dataSet3D = find(component, JRadioButton.class).stream().filter(b -> "3D Dataset".equals(b.getText()))
                    .findFirst().orElseThrow();
            // Choosing the 3D Dataset radio button turns the ground height option off; with no
            // reference dataset chosen Start is disabled, while the list of datasets barred as
            // reference already exists.
            SwingUtilities.invokeAndWait(dataSet3D::doClick);
            assertFalse(reopened.isGroundHeightOption());
            assertNull(reopened.getReference3DDataSet());
            assertFalse(start.isEnabled());
            assertNotNull(reopened.getBlackListDataSets());
            // The extensions are closed inside try, before the client is closed in finally.
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** The extension opened on the side bar of a desktop of the program. */
    private AppExtensionManager open(I_OrbitClient client) throws Exception {
        /* The extension on the side bar of the desktop. */
        UIFDesktop desktop = new UIFDesktop();
        // The desktop gets a preference manager and a list of the client's datasets before any
        // extension is created.
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // The 2D map is a viewport opened on the client under the name map and wrapped in a
        // viewport component.
        ViewportComponent map = new ViewportComponent(client.openViewport("map",
                new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false);
        desktop.setViewportComponent2D(map);
        /* The map's functions, with the fence drawing of the program. */
        ViewportFunctionManager functions = new ViewportFunctionManager(map);
        desktop.setViewportFunctionManager2D(functions);
        // The fence function group takes the dataset editor, so the editor, built on the map's
        // selection object list, is created first.
        DataSetEditor editor = new DataSetEditor(functions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        functions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new com.torvibex.orbitx.uif.selection.SelectionManager(desktop));
        // The workspace proxy must exist before the DefaultSideBarArea that takes it, yet must
        // return that area; the one-element array lets the lambda return the area assigned
        // afterwards.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The application proxy answers only getWorkspace, getDesktop and getOrbitClient; other
        // boolean methods give false and everything else null.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
        AppExtensionManager manager = new AppExtensionManager(application);
        // The extension is created under the name volumes, which both tests pass to findExtension,
        // with dir/ext as its directory and the settings from properties().
        manager.createExtension(VolumeExtension.class.getName(), null, "volumes", dir.resolve("ext").toString(), null, 0,
                properties(), null);
        // Opening places the extension on the side bar, which the assertion checks before the
        // manager is handed back.
        manager.openExtensions();
        assertTrue(sidebar[0].hasItemsExtensions());
        return manager;
    }

    /**
     * The analysis is called directly rather than through Start, so no thread needs joining and
     * its boolean result can be checked.
     */
    @Test
    void referenceFenceAndResultRules() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        DetectorManager.addDetector(CutFillDetector.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            AppExtensionManager manager = open(client);
            ControlPanel panel = (ControlPanel) field(manager.findExtension("volumes"), "controlPanel");
            String stockpile = dir.resolve("stockpile.ovf").toString();
            OVFFile.writeFile(stockpile, 1, false, false, false, new Model[] {stockpile()});
            panel.openProjectWithDataSet(client.openDataSet(stockpile));
            VolumeDataType project = panel.getVolumeDataType();

            /* A 3D dataset reference must be chosen; once chosen it is passed instead of a height. */
            project.set3DDataSetOption();
            // lastRun is cleared so the null check after the refused analysis proves the detector
            // was not called when no 3D reference is chosen.
            CutFillDetector.lastRun = null;
            assertFalse(AnalyzeVolumeDetection.analyze(project, new java.util.TreeMap<>(), new ProgressMonitor()));
            assertNull(CutFillDetector.lastRun);
            // With a reference path set the analysis runs, passing that path and leaving the fixed
            // height out.
            project.setReference3DDataSet("design.ovf");
            assertTrue(AnalyzeVolumeDetection.analyze(project, new java.util.TreeMap<>(), new ProgressMonitor()));
            assertEquals("design.ovf", CutFillDetector.lastRun.get(DetectionParameters.VOLUME_REFERENCE_3D_DATASET_PATH));
            assertNull(CutFillDetector.lastRun.get(DetectionParameters.VOLUME_REFERENCE_FIXED_HEIGHT));

            /* A fence: passed to the detector; the ground plane spans it at the height. */
            assertNull(VolumeDataType.getGroundPlane(project, 7));
            // Without a fence there is no ground plane; the fence built here is a square from (2,
            // 2) to (8, 8) at z 0 in a file under the project's fence directory.
            File fenceFile = new File(project.getFenceDirectory(), "fence.ovf");
            Model fence = Model.create(new ModelDefinition(1, "Fence", CoordinateModel.CM_3D, 6, ModelDefinition.AREA));
            SPath square = new SPath(CoordinateModel.CM_3D);
            square.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(2, 2, 0), new Coord3dDouble(8, 2, 0),
                    new Coord3dDouble(8, 8, 0), new Coord3dDouble(2, 8, 0)}, true));
            fence.addObject(new SpatialInformationObject(1, new SpatialArea(square), new AttributeSet[0]), true);
            DataSetDescription description = new DataSetDescription(fenceFile.getPath());
            description.setCRS("32631");
            OrbitClientFactory.writeDataSet(fenceFile.getPath(), new MemoryDataSet(description, DataSetPermissions.NO_EDITING,
                    new Model[] {fence}, null));
            // Both the dataset and its resource descriptor are written before the file is opened
            // through the client and set as the project's fence.
            ResourceDescriptor.writeFile(fenceFile.getPath(), description, Model.getDefinitions(new Model[] {fence}));
            project.setFence(client.openDataSet(fenceFile.getPath()));
            assertTrue(project.hasFence());
            // With the fence set, its file path is passed to the detector as AREAS_PATH.
            assertTrue(AnalyzeVolumeDetection.analyze(project, new java.util.TreeMap<>(), new ProgressMonitor()));
            assertEquals(fenceFile.getPath(), CutFillDetector.lastRun.get(DetectionParameters.AREAS_PATH));
            // The bounds of the ground plane at height 7 run from the fence corners (2, 2) to (8,
            // 8) with z 7 at both ends, so the plane spans the fence and lies flat at the given
            // height.
            com.torvibex.orbit.core.object.spatial.SpatialBounds plane = new com.torvibex.orbit.core.object.spatial.SpatialBounds();
            VolumeDataType.getGroundPlane(project, 7).getObject().getPath().addBounds(plane);
            assertEquals("2.0 2.0 7.0 8.0 8.0 7.0", plane.getMinX() + " " + plane.getMinY() + " " + plane.getMinZ() + " "
                    + plane.getMaxX() + " " + plane.getMaxY() + " " + plane.getMaxZ());

            /* A fill written as a negative volume counts as its size. */
            com.torvibex.detection.util.volume.VolumeUtils.createResultsFile(
                    com.torvibex.detection.multiset.publics.MultisetWriteSimplified.getProjectMainResultsFile(project.getAnalyzeDirectory()),
                    new com.torvibex.tool.mutable.MDouble(3), new com.torvibex.tool.mutable.MDouble(-1));
            // A results file with cut 3 and fill -1 is loaded: fill shows as 1.000, difference 3 -
            // 1 = 2.000 and sum 3 + 1 = 4.000.
            project.loadResults();
            assertEquals(List.of("3.000 m\u00b3", "1.000 m\u00b3", "2.000 m\u00b3", "4.000 m\u00b3"),
                    List.of(project.getCutValue(), project.getFillValue(), project.getDeltaValue(), project.getSumValue()));

            /* Without its analyze directory nothing is computed. */
            for (File f : project.getAnalyzeDirectory().listFiles()) {
                // File.delete removes only an empty directory, so the files go first; without the
                // directory the analysis then returns false.
                f.delete();
            }
            assertTrue(project.getAnalyzeDirectory().delete());
            assertFalse(AnalyzeVolumeDetection.analyze(project, new java.util.TreeMap<>(), new ProgressMonitor()));
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** The extension's settings: the volume detector with its two editable parameters. */
    private static DataKey properties() {
        // Builds properties/detectors/volume/editable with one parameter key per editable
        // property; the names match the property ids CutFillDetector defines.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("volume", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "volume_detector.pixel_size"));
        editable.addChild(new DataKey("parameter", "volume_detector.threshold"));
        return properties;
    }

    /** A stockpile: one 3D area. */
    private static Model stockpile() {
        // One 3D area over the square (0, 0) to (10, 10) with heights 101 to 103, all above the
        // ground height of 100.5 used in the first test.
        Model model = Model.create(new ModelDefinition(1, "Stockpile", CoordinateModel.CM_3D, 6, ModelDefinition.AREA));
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(0, 0, 101), new Coord3dDouble(10, 0, 102),
                new Coord3dDouble(10, 10, 103), new Coord3dDouble(0, 10, 101)}, true));
        model.addObject(new SpatialInformationObject(1, new SpatialArea(path), new AttributeSet[0]), true);
        return model;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static <T> List<T> find(Container container, Class<T> type) {
        // Depth first in component order: a match is added and, being a Container, searched
        // further too, so nested matches follow their parent.
        List<T> list = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) list.add(type.cast(c));
            if (c instanceof Container) list.addAll(find((Container) c, type));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Each interface call is answered by method name; a null answer becomes FALSE for a
        // boolean return type and stays null otherwise.
        return (T) Proxy.newProxyInstance(VolumesTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
