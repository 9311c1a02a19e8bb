/*
 * Runs the reflectors extension against a real client in three tests. The first registers this
 * folder's stub detector and the OVF driver in static managers and removes them again in finally.
 * It then drives the control panel through project creation, an analysis along the path, a
 * threaded test run, reopening and a refused run. Its steps depend on one another, because each
 * later one reads the project, folders and counts left by the earlier ones. The second builds an
 * application out of dynamic proxies and checks the side bar after the extension opens. The third
 * checks how the detector model splits parameters by method.
 */
package com.torvibex.app.ext.reflectors;

import com.torvibex.app.ext.reflectors.analyze.AnalyzeReflectors;
import com.torvibex.app.ext.reflectors.control.ControlPanel;
import com.torvibex.app.ext.reflectors.datatype.ReflectorsDataType;
import com.torvibex.app.ext.reflectors.model.ReflectorDetector;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reflectors as the side bar panel runs them on the desktop: a point cloud chosen opens a project
 * beside it; the analysis hands the point cloud, the saved parameters and the result folder to the
 * reflector detector, automated along the path, and the panel counts the reflectors found; a test at one point runs into a test folder and keeps the
 * detector's answer. Without a licence the extension adds no panel. Needs a display (the panel).
 */
class ReflectorsTest {

    /**
     * JUnit gives each test its own empty folder; it serves as system path, user data path and,
     * under ext, the extension directory.
     */
    @TempDir
    Path dir;

    @Test
    void reflectorsAlongThePathAndAtATestPoint() throws Exception {
        // The program's system path is pointed at the test folder.
        Start.init(new String[] {"-systempath:" + dir});
        // Paths written with the <USERDATAPATH> placeholder resolve into the test folder.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        /* Only the test detector answers (the program may have registered others). */
        DetectorManager.clearDetectors();
        DetectorManager.addDetector(ReflectorFinder.class.getName());
        // The OVF driver lets the client open both the point cloud and the detector's output file.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // The panel gets an extension whose settings list both parameters as editable.
            ControlPanel panel = new ControlPanel(extension(client));

            /* The point cloud chosen: its project is made beside it with the detector's parameters. */
            String cloud = dir.resolve("tunnel.ovf").toString();
            // An OVF file with no models is enough; the point cloud only has to exist and open.
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            panel.setPointCloudDataSet(client.openDataSet(cloud));
            ReflectorsDataType project = panel.getDataType();
            assertNotNull(project);
            File projectFile = project.getOREFile();
            assertTrue(projectFile.isFile());
            assertEquals(cloud, ReflectorsDataType.getSourceFile(projectFile));
            TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(project.getParametersFile().getPath());
            // String.valueOf lets the check pass whether the saved value comes back as a number or
            // as text.
            assertEquals("2.0", String.valueOf(saved.get("reflector.search_radius")));
            // Before any analysis the count is shown as "-".
            assertEquals("-", project.getNumberOfDetectedObjects());

            /* Along the path (the option the panel offers): automated, with the path file. */
            assertTrue(project.optionPath());
            // A copy of the saved parameters is handed in, so the same saved map can be used again
            // for the refused run below.
            assertTrue(AnalyzeReflectors.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            assertEquals("automated", ReflectorFinder.lastMethod);
            assertEquals(project.getAnalyzeDirectory().getPath(), ReflectorFinder.lastRun.get("detectedFeatures.results_target_dirpath"));
            // This is the extension directory given in extension(), dir/ext.
            assertEquals(dir.resolve("ext").toString(), ReflectorFinder.lastRun.get("detector.extension_directory"));
            assertEquals(new File(project.getTrajectDirectory(), "path.ovf").getPath(), ReflectorFinder.lastRun.get("detector.lines_path"));
            assertNull(ReflectorFinder.lastRun.get("detector.points_path"));
            // The count matches the two points that ReflectorFinder.reflectors() wrote into the
            // analyze folder.
            assertEquals("2", project.getNumberOfDetectedObjects());

            /* A test at one point: the detector writes into the test folder and its answer is kept. */
            assertFalse(panel.hasTestCoordinate());
            // The point lies exactly on the first stub reflector, (10, 2, 1).
            panel.setTestCoordinate(new CRSCoordinate("32631", new Coord3dDouble(10, 2, 1)));
            assertTrue(panel.hasTestCoordinate());
            // The call returns once the run is started, so the checks below wait for the worker
            // thread first.
            assertTrue(panel.startTestService(new ProgressMonitor()));
            // The thread name is the only link to the panel's worker; dialogs it shows are
            // dismissed so it can end.
            awaitClosingDialogs("AnalyzeReflectors");
            assertEquals(project.getTestDirectory().getPath(), ReflectorFinder.lastRun.get("detectedFeatures.results_target_dirpath"));
            assertEquals("32631", ReflectorFinder.lastRun.get("detector.test_coordinates_crs"));
            // The coordinate object reaches the detector's preferences as a Coord3dDouble, not as
            // text.
            assertEquals(10.0, ((Coord3dDouble) ReflectorFinder.lastRun.get("detector.test_coordinates")).getX());
            assertTrue(new File(project.getTestDirectory(), "test.ini").isFile());
            // The message the detector put into its variables is kept in the test folder's
            // test.ini.
            assertTrue(java.nio.file.Files.readString(new File(project.getTestDirectory(), "test.ini").toPath()).contains("2 reflectors found"));

            /* Closed and opened again from its project file: the reflectors found are still counted. */
            panel.closeMenuAction();
            // Closing clears the project held by the panel.
            assertNull(panel.getDataType());
            // Reopening from the project file alone must restore the count from the results on
            // disk.
            panel.openProject(projectFile);
            project = panel.getDataType();
            assertEquals("2", project.getNumberOfDetectedObjects());

            /* Without its analyze folder the analysis refuses to run. */
            project.closeDataSets();
            // A folder can be deleted only when empty, so its files go first. listFiles covers
            // direct children only, so a subfolder would make the delete below fail.
            for (File f : project.getAnalyzeDirectory().listFiles()) {
                f.delete();
            }
            assertTrue(project.getAnalyzeDirectory().delete());
            // Resetting the record lets the next assertion prove that the detector was never
            // called.
            ReflectorFinder.lastRun = null;
            assertFalse(AnalyzeReflectors.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            assertNull(ReflectorFinder.lastRun);
            panel.close();
        } finally {
            // Undoes what this test added to the shared managers. The client is closed last, after
            // the panel that uses it.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
            DetectorManager.removeDetector(ReflectorFinder.class.getName());
        }
    }

    /** Wait for a thread of the panel, closing the message dialogs it shows. */
    private static void awaitClosingDialogs(String threadName) throws Exception {
        // Up to 200 rounds of 50 ms, about ten seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // Disposal goes through the event dispatch thread, as Swing requires.
                    SwingUtilities.invokeLater(window::dispose);
                }
            }
            // The wait ends as soon as no live thread carries that name, including when it never
            // started.
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(threadName))) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(threadName + " did not end");
    }

    @Test
    void withoutLicenceTheExtensionAddsNoPanel() throws Exception {
        // Loading the registrations runs ExtensionRegistration.register, which is what puts the
        // class name into the list checked next.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ReflectorsExtension.class.getName()));
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // A one-slot array lets the proxies built in application() hand out the side bar that
            // is created after them.
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            AppExtensionManager manager = new AppExtensionManager(application(client, sidebar));
            /* As the program creates extensions: no service, no settings. */
            manager.createExtension(ReflectorsExtension.class.getName(), null, "reflectors", dir.toString(), null, 0, null, null);
            manager.openExtensions();
            // The extension is created and found, yet none of the three side bar groups receives
            // an item.
            assertNotNull(manager.findExtension("reflectors"));
            assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            manager.closeExtensions();
        } finally {
            client.close();
        }
    }

    @Test
    void parametersAreSplitByMethod() {
        // The detector model is built directly around the stub, with an empty preference manager.
        ReflectorDetector detector = new ReflectorDetector(new ReflectorFinder(), new PreferenceDetector(new PreferenceManager()));
        assertTrue(detector.isFeatureType("reflector"));
        // This builds the per-method lists from the stub's definitions, whose first argument names
        // the method.
        detector.createParameterListFromDetector();
        /* The automated ones are the candidates' parameters, the semi-automated ones the detector's. */
        assertEquals(List.of("reflector.min_intensity"), detector.getAllParameters("automated"));
        assertEquals(List.of("reflector.search_radius"), detector.getAllParameters("semi_automated"));
        // Only the search radius is listed as editable, so the minimum intensity becomes the one
        // non-editable parameter, found under the automated method.
        detector.setEditModes(null, new ArrayList<>(List.of("reflector.search_radius")));
        assertEquals(List.of(), detector.getNotEditableParameters("semi_automated"));
        assertEquals(List.of("reflector.min_intensity"), detector.getNotEditableParameters("automated"));
    }

    /** A desktop of the program: map, 3D view (which only renders), tasks, fences, side bar. */
    private Application application(I_OrbitClient client, DefaultSideBarArea[] sidebar) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // A 200 by 100 view whose area box spans the same size.
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager mapFunctions = new ViewportFunctionManager(map);
        StandardFunctionGroup functions = new StandardFunctionGroup(mapFunctions, null);
        desktop.setViewportComponent2D(map);
        // The 3D viewer is a proxy that answers every call with null, false or an empty array.
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
        desktop.setViewportFunctionManager2D(mapFunctions);
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), functions, desktop, null));
        DataSetEditor editor = new DataSetEditor(mapFunctions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        mapFunctions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        // The workspace proxy reads sidebar[0] on each call, so it is filled in after the side bar
        // is constructed with this workspace.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // Only these three getters answer; every other call on the application gets the proxy
        // defaults.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    /** The extension with its detector settings: two editable parameters. */
    private ReflectorsExtension extension(I_OrbitClient client) throws Exception {
        // The settings form the tree properties, detectors, reflector, editable, with one
        // parameter child per editable name.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("reflector", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "reflector.search_radius"));
        editable.addChild(new DataKey("parameter", "reflector.min_intensity"));
        ReflectorsExtension extension = new ReflectorsExtension();
        // The extension gets its own application with a side bar that is not checked, and dir/ext
        // as its directory.
        extension.createExtension(application(client, new DefaultSideBarArea[1]), null, "reflectors", dir.resolve("ext").toString(),
                null, 0, properties, null);
        return extension;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // Answers are looked up by method name alone, so all overloads of a name get the same
        // value.
        return (T) Proxy.newProxyInstance(ReflectorsTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            // An unanswered array-returning method gets an empty array of its component type
            // instead of null.
            if (value == null && method.getReturnType().isArray()) {
                return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            }
            // Among primitive return types only boolean gets a default, false; a proxy cannot
            // return null for the others.
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
