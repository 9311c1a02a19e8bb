/*
 * Runs the traffic sign extension end to end against a temporary system folder: it writes an empty
 * OVF point cloud, opens it through the side bar panel, and checks the project layout and saved
 * parameters that the panel creates. It then runs the analysis once for each range of interest:
 * seed points, path and area. Each time it reads what the registered SignDetector recorded in its
 * static fields lastLevel and lastRun. The extension helper builds a desktop and an application
 * from interface proxies, so no real program window or workspace is needed.
 */
package com.torvibex.app.ext.traffic_signs;

import com.torvibex.app.ext.traffic_signs.analyze.AnalyzeTrafficSigns;
import com.torvibex.app.ext.traffic_signs.control.ControlPanel;
import com.torvibex.app.ext.traffic_signs.datatype.TrafficSignsDataType;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Traffic sign detection behind its licence check, as the side bar panel runs it on the
 * desktop: choosing a point cloud opens a project beside it (the .ots file, its folders, the
 * detector's parameters saved), and the analysis hands the point cloud, the saved parameters, the
 * range of interest and the result folder to the traffic sign detector. Needs a display (the panel).
 */
class TrafficSignsTest {

    /**
     * Each test run gets a fresh folder, and every file the test touches lives under it: the
     * system path, the cloud, its project and the extension folder "ext".
     */
    @TempDir
    Path dir;

    @Test
    void analysesAPointCloudInAProject() throws Exception {
        // The program starts with the temporary folder as its system path, given in the same
        // "-systempath:" option form a command line uses.
        Start.init(new String[] {"-systempath:" + dir});
        // Registers the detector by class name; every analysis below is checked only through what
        // this class stores in lastLevel and lastRun.
        DetectorManager.addDetector(SignDetector.class.getName());
        // Registers the OVF driver so that the client can open the .ovf cloud; the finally block
        // removes it again.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            ControlPanel panel = new ControlPanel(extension(client));

            /* The point cloud chosen: its project is made beside it. */
            String cloud = dir.resolve("cloud.ovf").toString();
            // An OVF file with an empty model array is enough for the panel to accept it as the
            // chosen point cloud.
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            panel.setPointCloudDataSet(client.openDataSet(cloud));
            TrafficSignsDataType dataType = panel.getDataType();
            // For cloud.ovf the project is expected at cloud.trafficsigns/project_01 in the same
            // folder as the cloud.
            File project = dir.resolve("cloud.trafficsigns/project_01").toFile();
            assertEquals(project, dataType.getProjectDirectory());
            assertTrue(new File(project, "project.ots").isFile());
            assertTrue(dataType.getAnalyzeDirectory().isDirectory());
            // The .ots file must lead back to the cloud: getSourceFile reads the cloud's path out
            // of it.
            assertEquals(cloud, TrafficSignsDataType.getSourceFile(dataType.getOTSFile()));
            // Parameters come back as strings from the saved file, which is why the check compares
            // with "2.0" and not a number.
            TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(dataType.getParametersFile().getPath());
            assertEquals("2.0", saved.get("traffic_sign_min_height"));

            /* On seed points: a semi-automated run on the points file, old results cleared. */
            File stale = new File(dataType.getAnalyzeDirectory(), "stale.txt");
            // createNewFile returns true only if the file did not exist, so this also proves the
            // analyze folder was empty before the first run.
            assertTrue(stale.createNewFile());
            panel.getRangeOfInterestComponent().setOptionSeedPoints();
            // Each run gets its own TreeMap copy, so the saved map keeps the values read from the
            // file, whatever a run does with its map.
            assertTrue(AnalyzeTrafficSigns.analyze(panel, dataType, new TreeMap<>(saved), new ProgressMonitor()));
            assertEquals("semi_automated", SignDetector.lastLevel);
            assertEquals("2.0", SignDetector.lastRun.get("traffic_sign_min_height"));
            assertEquals(dataType.getAnalyzeDirectory().getPath(), SignDetector.lastRun.get("detectedFeatures.results_target_dirpath"));
            // This is the folder given to createExtension in the helper below, dir/ext, passed
            // through to the detector unchanged.
            assertEquals(dir.resolve("ext").toString(), SignDetector.lastRun.get("detector.extension_directory"));
            assertEquals(dataType.getPointsOfInterestFile().getPath(), SignDetector.lastRun.get("detector.points_path"));
            // The stale file is gone, which shows a seed point run clears earlier results from the
            // analyze folder.
            assertFalse(stale.exists());

            /* Along a path: an automated run on the path file, no seed points. */
            panel.getRangeOfInterestComponent().setOptionPath();
            assertTrue(AnalyzeTrafficSigns.analyze(panel, dataType, new TreeMap<>(saved), new ProgressMonitor()));
            assertEquals("automated", SignDetector.lastLevel);
            // Only the prefix is checked, because the test does not fix the name of the path file
            // inside the trajectory folder.
            assertTrue(((String) SignDetector.lastRun.get("detector.trajectory_path")).startsWith(dataType.getTrajectDirectory().getPath()));
            // With the path option no seed points file reaches the detector.
            assertNull(SignDetector.lastRun.get("detector.points_path"));

            /* In an area: an automated run on the fence file alone. */
            panel.getRangeOfInterestComponent().setOptionArea();
            assertTrue(AnalyzeTrafficSigns.analyze(panel, dataType, new TreeMap<>(saved), new ProgressMonitor()));
            assertEquals("automated", SignDetector.lastLevel);
            // The area run passes a file under the area folder and, as the next check shows, no
            // trajectory.
            assertTrue(((String) SignDetector.lastRun.get("detector.areas_path")).startsWith(dataType.getAreaDirectory().getPath()));
            assertNull(SignDetector.lastRun.get("detector.trajectory_path"));

            /* Without its analyze folder the analysis refuses to run. */
            assertTrue(dataType.getAnalyzeDirectory().delete());
            // lastRun is cleared so that a null after the call proves the detector was not reached
            // at all.
            SignDetector.lastRun = null;
            assertFalse(AnalyzeTrafficSigns.analyze(panel, dataType, new TreeMap<>(saved), new ProgressMonitor()));
            assertNull(SignDetector.lastRun);
            panel.close();
        } finally {
            // The client is closed and the driver removed even when an assertion fails, so later
            // tests in the same JVM do not see the OVF driver.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** The extension on a desktop of the program, with its detector settings: two editable parameters. */
    private TrafficSignsExtension extension(I_OrbitClient client) throws Exception {
        // The desktop gets only the managers the panel and extension use: preferences, tasks,
        // dataset list, a 2D map, editor, selection and measures.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        /* The map with its functions: the fence drawing of the program. */
        ViewportComponent map = new ViewportComponent(client.openViewport("map",
                new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false);
        desktop.setViewportComponent2D(map);
        ViewportFunctionManager functions = new ViewportFunctionManager(map);
        desktop.setViewportFunctionManager2D(functions);
        DataSetEditor editor = new DataSetEditor(functions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        // The fence function group is added to the map's function manager, giving the area option
        // a way to draw fences.
        functions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), new StandardFunctionGroup(functions, null), desktop, null));
        // The sidebar and workspace need each other, so a one-element array holds the sidebar; the
        // lambda below reads it after it is built on the next lines.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The application proxy answers only getWorkspace, getDesktop and getOrbitClient; any
        // other method falls back to the proxy defaults.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
        DataKey properties = new DataKey("properties", null);
        // Builds the settings tree properties/detectors/<traffic sign feature type>/editable,
        // whose two parameter children name the detector parameters the panel may edit.
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey(DetectorManager.FEATURETYPE_TRAFFIC_SIGN, null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "traffic_sign_max_size"));
        editable.addChild(new DataKey("parameter", "traffic_sign_min_height"));
        TrafficSignsExtension extension = new TrafficSignsExtension();
        // The fourth argument, dir/ext, is the extension directory that the detector later
        // receives as detector.extension_directory.
        extension.createExtension(application, null, "traffic_signs", dir.resolve("ext").toString(), null, 0, properties, null);
        assertNotNull(extension.getProperties());
        return extension;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Answers each call by method name only, so overloads share an answer. A null answer
        // becomes Boolean.FALSE for boolean results, an empty array for array results, and null
        // otherwise. A method returning any other primitive type must therefore get a non-null
        // answer, since null cannot be unboxed.
        return (T) Proxy.newProxyInstance(TrafficSignsTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            return value != null ? value : result == boolean.class ? Boolean.FALSE
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }
}
