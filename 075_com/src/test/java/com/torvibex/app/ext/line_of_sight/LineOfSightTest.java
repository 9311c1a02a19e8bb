/*
 * A single test runs the control panel of a LineOfSightExtension that sits on a desktop and a
 * proxy application. It writes an empty OVF point cloud and selects it, which creates the project.
 * It then checks the project's layout and saved parameters, runs AnalyzeLineOfSight and reads what
 * SightDetector.detectObjects recorded in its static lastRun. Start.init and the detector and
 * driver registrations have to come before the client opens. The static proxy helper is shared
 * with LineOfSightRulesTest.
 */
package com.torvibex.app.ext.line_of_sight;

import com.torvibex.app.ext.line_of_sight.analyze.AnalyzeLineOfSight;
import com.torvibex.app.ext.line_of_sight.control.ControlPanel;
import com.torvibex.app.ext.line_of_sight.datatype.LineOfSightDataType;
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
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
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
 * Line-of-sight analysis behind its licence check, as the side bar panel runs it on the desktop:
 * choosing a point cloud opens a project beside it (points, analyze and parameters folders, the
 * .olos file, the detector's parameters saved), and the analysis hands the point cloud, the saved
 * parameters and the result folder to the line-of-sight detector. Needs a display (the panel).
 */
class LineOfSightTest {

    /**
     * Each run gets a new folder, which serves as system path, point cloud location and extension
     * directory.
     */
    @TempDir
    Path dir;

    @Test
    void analysesAPointCloudInAProject() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        // The analysis is expected to reach this class's detectObjects, whose recorded preferences
        // the assertions read.
        DetectorManager.addDetector(SightDetector.class.getName());
        // The OVF driver lets openDataSet read cloud.ovf; it is removed in the finally block so
        // that it does not stay registered after the test.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            ControlPanel panel = new ControlPanel(extension(client));

            /* The point cloud chosen: its project is made beside it. */
            String cloud = dir.resolve("cloud.ovf").toString();
            // An OVF file with an empty model array is enough, because the analysis only hands the
            // data set over.
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            // Selecting the data set creates the project beside the file: cloud.ovf gives
            // cloud.line_of_sight/project_01.
            panel.setPointCloudDataSet(client.openDataSet(cloud));
            LineOfSightDataType dataType = panel.getDataType();
            File project = dir.resolve("cloud.line_of_sight/project_01").toFile();
            assertEquals(project, dataType.getProjectDirectory());
            assertTrue(new File(project, "project.olos").isFile());
            assertTrue(dataType.getAnalyzeDirectory().isDirectory());
            // The .olos file records the source path, so the project can be traced back to its
            // point cloud.
            assertEquals(cloud, LineOfSightDataType.getSourceFile(dataType.getOLOSFile()));
            TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(dataType.getParametersFile().getPath());
            // The saved radius is the text form of SightDetector's default of 25.0.
            assertEquals("25.0", saved.get("line_of_sight_radius"));

            /* The analysis: the detector gets the cloud, the saved parameters and where to write. */
            File stale = new File(dataType.getAnalyzeDirectory(), "stale.txt");
            // A file placed in the analyze folder before the run shows whether the analysis
            // empties that folder.
            assertTrue(stale.createNewFile());
            // The result is true only because SightDetector returns true for a non-empty list of
            // data sets.
            assertTrue(AnalyzeLineOfSight.analyze(panel, dataType, saved, new ProgressMonitor()));
            assertEquals("25.0", SightDetector.lastRun.get("line_of_sight_radius"));
            assertEquals(dataType.getAnalyzeDirectory().getPath(), SightDetector.lastRun.get("detectedFeatures.results_target_dirpath"));
            // This value comes from the directory argument passed to createExtension in the helper
            // below.
            assertEquals(dir.resolve("ext").toString(), SightDetector.lastRun.get("detector.extension_directory"));
            /* The seed points are the range of interest the panel starts with. */
            assertTrue(dataType.optionSeedPoints());
            assertEquals(dataType.getPointsOfInterestFile().getPath(), SightDetector.lastRun.get("detector.points_path"));
            // Gone, so the analysis clears the folder before handing it to the detector.
            assertFalse(stale.exists());

            /* Without its analyze folder the analysis refuses to run. */
            assertTrue(dataType.getAnalyzeDirectory().delete());
            // Resetting lastRun lets the null check below prove that detectObjects was not called
            // at all.
            SightDetector.lastRun = null;
            assertFalse(AnalyzeLineOfSight.analyze(panel, dataType, saved, new ProgressMonitor()));
            assertNull(SightDetector.lastRun);
            panel.close();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** The extension on a desktop of the program, with its detector settings: two editable parameters. */
    private LineOfSightExtension extension(I_OrbitClient client) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // The same one-element array trick as in the rules test lets the workspace proxy reach the
        // side bar built after it.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The application answers only the workspace, the desktop and the client; every other
        // method gets null or false from the proxy.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
        // The tree properties/detectors/line_of_sight/editable lists the editable parameters, the
        // step before the radius.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("line_of_sight", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "line_of_sight_step"));
        editable.addChild(new DataKey("parameter", "line_of_sight_radius"));
        LineOfSightExtension extension = new LineOfSightExtension();
        // The directory dir/ext reaches the detector as detector.extension_directory.
        extension.createExtension(application, null, "line_of_sight", dir.resolve("ext").toString(), null, 0, properties, null);
        assertNotNull(extension.getProperties());
        return extension;
    }

    /**
     * Proxies answer by method name alone and ignore the arguments. A null answer becomes FALSE
     * for methods that return boolean, because an invocation handler cannot return null for a
     * primitive type; methods with any other primitive return type must be answered by the
     * function.
     */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(LineOfSightTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
