/*
 * Runs the template 2D side bar panel end to end in one temporary folder. The test registers
 * TemplateDetector and the OVF driver, builds the extension on a real UIFDesktop with proxied
 * Application and Workspace, writes an empty OVF point cloud and hands it to a ControlPanel, which
 * makes a project beside it. The project is then analysed three times, with seed points, a path
 * and an area as range of interest, and TemplateDetector's static lastRun and lastLevel show what
 * each run received. Last, deleting the analyze folder makes the analysis return false before the
 * detector is reached.
 */
package com.torvibex.app.ext.template2d;

import com.torvibex.app.ext.template2d.analyze.AnalyzeTemplate2D;
import com.torvibex.app.ext.template2d.control.ControlPanel;
import com.torvibex.app.ext.template2d.datatype.Template2DDataType;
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
 * Intensity template 2D analysis behind its licence check, as the side bar panel runs it on the
 * desktop: choosing a point cloud opens a project beside it (the .oit file, its folders, the
 * detector's parameters saved), and the analysis hands the point cloud, the saved parameters, the
 * range of interest and the result folder to the template 2D detector. Needs a display (the panel).
 */
class Template2DTest {

    /**
     * The temporary folder is the system path, holds the point cloud and its project, and is the
     * parent of the extension folder.
     */
    @TempDir
    Path dir;

    @Test
    void analysesAPointCloudInAProject() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        // Registers the test detector by class name so the analysis finds a detector for the
        // template 2D feature type.
        DetectorManager.addDetector(TemplateDetector.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            ControlPanel panel = new ControlPanel(extension(client));

            /* The point cloud chosen: its project is made beside it. */
            String cloud = dir.resolve("cloud.ovf").toString();
            // Writes an OVF file with no models; only its path and the fact that it opens as a
            // data set matter here.
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            // Choosing the data set makes the panel create the project: for cloud.ovf it is
            // cloud.template_2ds/project_01 beside the file, with project.oit, an analyze folder
            // and the saved parameters.
            panel.setPointCloudDataSet(client.openDataSet(cloud));
            Template2DDataType dataType = panel.getDataType();
            File project = dir.resolve("cloud.template_2ds/project_01").toFile();
            assertEquals(project, dataType.getProjectDirectory());
            assertTrue(new File(project, "project.oit").isFile());
            assertTrue(dataType.getAnalyzeDirectory().isDirectory());
            // The .oit file records the path of its source point cloud, read back here.
            assertEquals(cloud, Template2DDataType.getSourceFile(dataType.getOITFile()));
            TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(dataType.getParametersFile().getPath());
            // The threshold default of 25.0 from TemplateDetector is saved as the string "25.0".
            assertEquals("25.0", saved.get("template2d_threshold"));

            /* On seed points: a semi-automated run on the points file, old results cleared. */
            File stale = new File(dataType.getAnalyzeDirectory(), "stale.txt");
            // A leftover file in the analyze folder lets the test see that the seed-point run
            // clears old results.
            assertTrue(stale.createNewFile());
            panel.getRangeOfInterestComponent().setOptionSeedPoints();
            // Each run gets its own copy of the saved parameters, so all three start from the same
            // values.
            assertTrue(AnalyzeTemplate2D.analyze(panel, dataType, new TreeMap<>(saved), new ProgressMonitor()));
            // Seed points select the semi_automated method, and the preferences carry the
            // threshold, the analyze folder as result target, the extension folder and the points
            // of interest file.
            assertEquals("semi_automated", TemplateDetector.lastLevel);
            assertEquals("25.0", TemplateDetector.lastRun.get("template2d_threshold"));
            assertEquals(dataType.getAnalyzeDirectory().getPath(), TemplateDetector.lastRun.get("detectedFeatures.results_target_dirpath"));
            assertEquals(dir.resolve("ext").toString(), TemplateDetector.lastRun.get("detector.extension_directory"));
            assertEquals(dataType.getPointsOfInterestFile().getPath(), TemplateDetector.lastRun.get("detector.points_path"));
            assertFalse(stale.exists());

            /* Along a path: an automated run on the path file, no seed points. */
            panel.getRangeOfInterestComponent().setOptionPath();
            assertTrue(AnalyzeTemplate2D.analyze(panel, dataType, new TreeMap<>(saved), new ProgressMonitor()));
            assertEquals("automated", TemplateDetector.lastLevel);
            // The path option gives the automated method, a trajectory file under the project's
            // traject folder, and no points file.
            assertTrue(((String) TemplateDetector.lastRun.get("detector.trajectory_path")).startsWith(dataType.getTrajectDirectory().getPath()));
            assertNull(TemplateDetector.lastRun.get("detector.points_path"));

            /* In an area: an automated run on the fence file alone. */
            panel.getRangeOfInterestComponent().setOptionArea();
            assertTrue(AnalyzeTemplate2D.analyze(panel, dataType, new TreeMap<>(saved), new ProgressMonitor()));
            assertEquals("automated", TemplateDetector.lastLevel);
            // The area option passes a fence file under the area folder, and the trajectory entry
            // of the previous run is gone, since each run's preferences are built anew.
            assertTrue(((String) TemplateDetector.lastRun.get("detector.areas_path")).startsWith(dataType.getAreaDirectory().getPath()));
            assertNull(TemplateDetector.lastRun.get("detector.trajectory_path"));

            /* Without its analyze folder the analysis refuses to run. */
            assertTrue(dataType.getAnalyzeDirectory().delete());
            // Reset so that a run which never reaches the detector leaves lastRun null.
            TemplateDetector.lastRun = null;
            // With the analyze folder deleted, analyze returns false and detectObjects is not
            // called.
            assertFalse(AnalyzeTemplate2D.analyze(panel, dataType, new TreeMap<>(saved), new ProgressMonitor()));
            assertNull(TemplateDetector.lastRun);
            // The panel is closed before the client is closed in the finally block.
            panel.close();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** The extension on a desktop of the program, with its detector settings: two editable parameters. */
    private Template2DExtension extension(I_OrbitClient client) throws Exception {
        // Fills the desktop with what is set here: preferences, tasks, a data set list, a 200 by
        // 100 map viewport with its function manager, an editor on a selection list, the fence
        // function group, and the selection and measure managers.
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
        functions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), new StandardFunctionGroup(functions, null), desktop, null));
        // The same array trick as in the other tests: the workspace proxy returns a side bar that
        // is built after it.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The application answers getWorkspace, getDesktop and getOrbitClient; any other call gets
        // null, false or an empty array.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
        // The extension properties form the key tree properties/detectors/<template 2D
        // type>/editable, with two parameter children that mark cell size and threshold as
        // editable.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey(DetectorManager.FEATURETYPE_TEMPLATE_2D, null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "template2d_cell_size"));
        editable.addChild(new DataKey("parameter", "template2d_threshold"));
        Template2DExtension extension = new Template2DExtension();
        // Created directly with dir/ext as its folder, which is the value the runs later receive
        // as detector.extension_directory.
        extension.createExtension(application, null, "template2d", dir.resolve("ext").toString(), null, 0, properties, null);
        assertNotNull(extension.getProperties());
        return extension;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Answers by method name; without an answer it returns FALSE for boolean, an empty array
        // of the right component type for array returns, and null otherwise. It is package-visible
        // so that Template2DRulesTest can reuse it.
        return (T) Proxy.newProxyInstance(Template2DTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            return value != null ? value : result == boolean.class ? Boolean.FALSE
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }
}
