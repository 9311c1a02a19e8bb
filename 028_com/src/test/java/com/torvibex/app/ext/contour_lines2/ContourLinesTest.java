/*
 * Three JUnit tests exercise the contour lines extension at three depths. The first runs the side
 * bar panel down to the detector, the second checks the licence through the application extension
 * manager, and the third tests the parameter list of ContourLinesDetector on its own. The panel
 * test starts the platform in a temporary folder, registers ContourDetector and the OVF driver,
 * and opens a client. It builds the panel through extension(), whose Workspace and Application are
 * proxies made by proxy(), and undoes the client and both registrations in its finally block. Each
 * analysis is read back through ContourDetector.lastRun.
 */
package com.torvibex.app.ext.contour_lines2;

import com.torvibex.app.ext.contour_lines2.analyze.AnalyzeContourLines;
import com.torvibex.app.ext.contour_lines2.control.ControlPanel;
import com.torvibex.app.ext.contour_lines2.datatype.ContourLinesDataType;
import com.torvibex.app.ext.contour_lines2.model.ContourLinesDetector;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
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
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Contour lines (second version) behind their licence check, as the side bar panel runs them on the
 * desktop: a point cloud chosen opens a project beside it, and the analysis hands the point cloud, the
 * saved parameters, the result folder and the drawn area (when one is drawn) to the contour line
 * detector. Needs a display (the panel).
 */
class ContourLinesTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards. The panel test uses it
     * as the system path, the user data path and the cloud folder, and through dir/ext as the
     * extension folder.
     */
    @TempDir
    Path dir;

    @Test
    void contourLinesOfAPointCloudInAProject() throws Exception {
        // Start.init runs before the client is created, so the platform's system path already
        // points into the temporary folder. The next line maps the <USERDATAPATH> placeholder to
        // the same folder.
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        // The detector is registered by class name so the extension can reach ContourDetector. The
        // OVF driver lets the client open the .ovf files written below.
        DetectorManager.addDetector(ContourDetector.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // Constructing the panel needs the whole desktop from extension(), including the map
            // viewport and the fence functions used for areas.
            ControlPanel panel = new ControlPanel(extension(client));

            /* The point cloud chosen: its project is made beside it with the detector's parameters. */
            String cloud = dir.resolve("terrain.ovf").toString();
            // The cloud is an OVF file with no models, which is enough for the client to open it
            // as a data set.
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            panel.setPointCloudDataSet(client.openDataSet(cloud));
            ContourLinesDataType project = panel.getDataType();
            // The project folder is derived from the chosen cloud: terrain.ovf in dir gives
            // dir/terrain.contourlines/project_01, the first project beside it.
            assertEquals(dir.resolve("terrain.contourlines/project_01").toFile(), project.getProjectDirectory());
            assertTrue(project.getOCLFile().isFile());
            assertEquals(cloud, ContourLinesDataType.getSourceFile(project.getOCLFile()));
            // The parameters file written with the project is read back. Its values come back as
            // text, so the interval is compared with the string "0.5", ContourDetector's default.
            TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(project.getParametersFile().getPath());
            assertEquals("0.5", saved.get("contour_interval"));

            /* The analysis: the detector gets the cloud, the parameters and where to write; old results go. */
            File stale = new File(project.getAnalyzeDirectory(), "stale.txt");
            // This file is planted in the analyze folder before the run; its absence afterwards
            // shows the analysis empties that folder first.
            assertTrue(stale.createNewFile());
            // Each call gets its own copy of the saved parameters, so every run starts from the
            // saved values alone, whatever an earlier call did with its map. The call runs
            // synchronously, so lastRun can be read at once.
            assertTrue(AnalyzeContourLines.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            assertEquals("0.5", ContourDetector.lastRun.get("contour_interval"));
            // The results target is the project's analyze folder, and the extension directory is
            // the dir/ext given to createExtension in extension().
            assertEquals(project.getAnalyzeDirectory().getPath(), ContourDetector.lastRun.get("detectedFeatures.results_target_dirpath"));
            assertEquals(dir.resolve("ext").toString(), ContourDetector.lastRun.get("detector.extension_directory"));
            // No area has been drawn yet, so the detector is given no areas path.
            assertNull(ContourDetector.lastRun.get("detector.areas_path"));
            assertFalse(stale.exists());

            /* With an area drawn, the detector gets it too. */
            assertTrue(project.optionArea());
            File fence = new File(project.getAreaDirectory(), "fence.ovf");
            // An OVF file with no models, written as fence.ovf into the area folder, is enough to
            // count as a drawn area.
            OVFFile.writeFile(fence.getPath(), 1, false, false, false, new Model[0]);
            assertTrue(AnalyzeContourLines.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            // Worked example: with dir/terrain.contourlines/project_01 as the project, the
            // detector receives the full path of fence.ovf inside the project's area folder.
            assertEquals(fence.getPath(), ContourDetector.lastRun.get("detector.areas_path"));

            /* Without its analyze folder the analysis refuses to run. */
            assertTrue(project.getAnalyzeDirectory().delete());
            // Cleared so that a null after the next call proves the detector was never reached.
            ContourDetector.lastRun = null;
            assertFalse(AnalyzeContourLines.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            assertNull(ContourDetector.lastRun);
            panel.close();
        } finally {
            // The driver and detector registrations are static, so they are removed here even when
            // an assertion fails, keeping them out of later tests in the same JVM.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
            DetectorManager.removeDetector(ContourDetector.class.getName());
        }
    }

    /** The extension on a desktop of the program, with its detector settings: two editable parameters. */
    private ContourLinesExtension extension(I_OrbitClient client) throws Exception {
        // The desktop gets each service the panel reaches for: preferences, tasks, the data set
        // list, a 2D map viewport with its function manager, the data set editor and the selection
        // manager.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        // The client opens the map viewport under the name "map" on the view defined just above.
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager mapFunctions = new ViewportFunctionManager(map);
        new StandardFunctionGroup(mapFunctions, null);
        desktop.setViewportComponent2D(map);
        desktop.setViewportFunctionManager2D(mapFunctions);
        /* The fence drawing of the program. */
        DataSetEditor editor = new DataSetEditor(mapFunctions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        mapFunctions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        // DefaultSideBarArea takes the workspace in its constructor, so the sidebar can only be
        // built after the workspace proxy exists. This one-element array lets the proxy's lambda
        // return that sidebar later.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // This proxy answers getWorkspace, getDesktop and getOrbitClient. Every other method gets
        // null, or false where it returns boolean.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
        // The tree is properties/detectors/contour_line/editable, with contour_smoothing entered
        // before contour_interval.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("contour_line", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "contour_smoothing"));
        editable.addChild(new DataKey("parameter", "contour_interval"));
        ContourLinesExtension extension = new ContourLinesExtension();
        // The folder given here, dir/ext, is what the analysis later passes on as
        // detector.extension_directory.
        extension.createExtension(application, null, "contour_lines2", dir.resolve("ext").toString(), null, 0, properties, null);
        return extension;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // The handler ignores the proxy object and the arguments and answers by method name alone.
        return (T) Proxy.newProxyInstance(ContourLinesTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            // A proxy that returns null for a primitive boolean method throws
            // NullPointerException, so boolean methods get FALSE. Other methods get null whenever
            // the answer function has nothing for them.
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    @Test
    void withoutLicenceTheExtensionAddsNoPanel() throws Exception {
        // After ExtensionManager.initialize(), the application manager is expected to list
        // ContourLinesExtension's class name, the one ExtensionRegistration adds.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ContourLinesExtension.class.getName()));
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // This application answers only getWorkspace, with no desktop, client or licence. The
        // extension is still created and opened, but it is expected to add nothing.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : null);
        AppExtensionManager manager = new AppExtensionManager(application);
        manager.createExtension(ContourLinesExtension.class.getName(), null, "contour_lines2", "ext", null, 0, null, null);
        manager.openExtensions();
        assertNotNull(manager.findExtension("contour_lines2"));
        // None of the three side bar groups (extensions, manage or extract) may hold an item.
        assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
        manager.closeExtensions();
    }

    @Test
    void parametersAreTheEditableAutomatedOnesInTheEditableOrder() {
        // The wrapper takes ContourDetector and a preference detector over a new
        // PreferenceManager, so no client or desktop is needed.
        ContourLinesDetector detector = new ContourLinesDetector(new ContourDetector(), new PreferenceDetector(new PreferenceManager()));
        assertTrue(detector.isFeatureType("contour_line"));
        // The parameter list is built from the wrapped detector before any getAllParameters call
        // reads it.
        detector.createParameterListFromDetector();
        /* Fixed parameters and those of another method are left out. */
        assertEquals(List.of("contour_interval", "contour_smoothing"), detector.getAllParameters("automated"));
        // ContourDetector's semi_automated parameter is contour_semi, yet the list for that method
        // comes back empty, not null.
        assertEquals(List.of(), detector.getAllParameters("semi_automated"));

        /* Listed names first in their order, unknown names ignored; the unlisted are not editable. */
        detector.sortParameterList(new ArrayList<>(List.of("contour_smoothing", "unknown")));
        // Worked example: the list starts as [contour_interval, contour_smoothing]. The listed
        // contour_smoothing moves to the front, "unknown" matches nothing, and contour_interval
        // follows.
        assertEquals(List.of("contour_smoothing", "contour_interval"), detector.getAllParameters("automated"));
        // setEditModes needs a listener. These methods do nothing, because only the resulting
        // lists are checked.
        IParameterListener listener = new IParameterListener() {
            public void change(String name) { }
            public void enabledComponentsWithDependentParameterNames(String name) { }
            public void selectComponentsWithDependentParameterNames(String name) { }
        };
        // With only contour_smoothing editable, the not-editable list keeps the remaining name,
        // contour_interval.
        detector.setEditModes(listener, new ArrayList<>(List.of("contour_smoothing")));
        assertEquals(List.of("contour_interval"), detector.getNotEditableParameters("automated"));
        // A null edit list makes every automated parameter not editable, in the sorted order from
        // above.
        detector.setEditModes(listener, null);
        assertEquals(List.of("contour_smoothing", "contour_interval"), detector.getNotEditableParameters("automated"));
    }
}
