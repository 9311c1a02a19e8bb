/*
 * Three JUnit tests exercise the point cloud change extension, each at a different depth. The
 * panel test starts the platform in a temporary folder, registers the recording ChangeDetector and
 * the OVF driver, and opens a client. It then builds the panel through extension(), whose
 * Workspace and Application are proxies made by proxy(), and undoes the client and both
 * registrations in its finally block. The licence test goes through the application extension
 * manager with a proxy that answers only the workspace. The parameter test drives
 * PointCloudChangeDetector directly, with no client or desktop. ChangeDetector's static lastRun is
 * how the panel test sees what each analysis passed on.
 */
package com.torvibex.app.ext.point_cloud_change;

import com.torvibex.app.ext.point_cloud_change.analyze.AnalyzePointCloudChange;
import com.torvibex.app.ext.point_cloud_change.control.ControlPanel;
import com.torvibex.app.ext.point_cloud_change.datatype.PointCloudChangeDataType;
import com.torvibex.app.ext.point_cloud_change.model.PointCloudChangeDetector;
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
import com.torvibex.orbitx.interactive.path3D.pointcloud.PointCloudComponent;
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
 * Point cloud change detection behind its licence check, as the side bar panel runs it on the
 * desktop: a point cloud chosen opens a project beside it, a second point cloud is linked to compare
 * with (a file that is no point cloud is refused), and the analysis hands both, the saved parameters and the result folder to the change
 * detector. Needs a display (the panel).
 */
class PointCloudChangeTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards. The panel test uses it
     * as the system path, the user data path and the point cloud folder, and through dir/ext as
     * the extension folder.
     */
    @TempDir
    Path dir;

    @Test
    void comparesTwoPointCloudsInAProject() throws Exception {
        // Start.init runs before the client is created, so the platform's system path already
        // points into the temporary folder. The next line maps the <USERDATAPATH> placeholder to
        // the same folder.
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        // The detector is registered by class name so the extension can reach the recording
        // detector. The OVF driver lets the client open the .ovf files written below.
        DetectorManager.addDetector(ChangeDetector.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // Constructing the panel needs the whole desktop built by extension(), including the
            // map viewport and the fence functions.
            ControlPanel panel = new ControlPanel(extension(client));

            /* The point cloud chosen: its project is made beside it with the detector's parameters. */
            String cloud = dir.resolve("survey2019.ovf").toString();
            String later = dir.resolve("survey2024.ovf").toString();
            // Both clouds are written as OVF files with no models, which is enough for the client
            // to open them as data sets.
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            OVFFile.writeFile(later, 1, false, false, false, new Model[0]);
            panel.setPointCloudDataSet(client.openDataSet(cloud));
            PointCloudChangeDataType project = panel.getDataType();
            // The project folder is derived from the chosen cloud: survey2019.ovf in dir gives
            // dir/survey2019.point_cloud_change/project_01, the first project beside it.
            assertEquals(dir.resolve("survey2019.point_cloud_change/project_01").toFile(), project.getProjectDirectory());
            assertTrue(project.getOPCCFile().isFile());
            assertEquals(cloud, PointCloudChangeDataType.getSourceFile(project.getOPCCFile()));
            // The parameters file written with the project is read back. Its values come back as
            // text, so the voxel size is compared with the string "0.5".
            TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(project.getParametersFile().getPath());
            assertEquals("0.5", saved.get("change_voxel_size"));

            /* A file that is no point cloud is refused; a point cloud is linked into the project as its check lets it. */
            assertFalse(project.hasComparePointCloud());
            // addComparePointCloud answers with a message instead of throwing. For this plain OVF
            // file the test expects the message to start with "No ord file found" and the project
            // to still have no compare cloud.
            assertTrue(project.addComparePointCloud(new File(later)).startsWith("No ord file found"));
            assertFalse(project.hasComparePointCloud());
            // Linking through PointCloudComponent into the project's compare file is expected to
            // return null. After that, the project reports the later file's path as its compare
            // cloud.
            assertNull(PointCloudComponent.addPointCloud(project.getComparePointCloudFile(), new File(later)));
            assertEquals(later, project.getFileComparePointCloud());

            /* The analysis: the detector gets the clouds, the parameters and where to write; old results go. */
            File stale = new File(project.getAnalyzeDirectory(), "stale.txt");
            // This file is planted in the analyze folder before the run; its absence afterwards
            // shows the analysis empties that folder first.
            assertTrue(stale.createNewFile());
            // This call runs synchronously, so lastRun can be read as soon as it returns true.
            assertTrue(AnalyzePointCloudChange.analyze(panel, project, saved, new ProgressMonitor()));
            assertEquals("0.5", ChangeDetector.lastRun.get("change_voxel_size"));
            // The detector's point cloud path is the compare cloud, survey2024.ovf, not the cloud
            // the project was opened on.
            assertEquals(later, ChangeDetector.lastRun.get("detector.point_cloud_path"));
            assertEquals(project.getAnalyzeDirectory().getPath(), ChangeDetector.lastRun.get("detectedFeatures.results_target_dirpath"));
            // The extension directory is the folder handed to createExtension in extension(),
            // dir/ext.
            assertEquals(dir.resolve("ext").toString(), ChangeDetector.lastRun.get("detector.extension_directory"));
            assertFalse(stale.exists());

            /* Without its analyze folder the analysis refuses to run. */
            assertTrue(project.getAnalyzeDirectory().delete());
            // Cleared so that a null after the next call proves the detector was never reached.
            ChangeDetector.lastRun = null;
            assertFalse(AnalyzePointCloudChange.analyze(panel, project, saved, new ProgressMonitor()));
            assertNull(ChangeDetector.lastRun);

            /* A run that fails before it analyzes (no viewer for its drawer) still ends: it is no longer busy. */
            AnalyzePointCloudChange run = new AnalyzePointCloudChange(panel);
            run.setAttributes(project, null, null, saved, new ProgressMonitor());
            run.startAnalyze();
            // Polls every 10 ms for at most 30 seconds, so a run that never ends fails the
            // assertion below instead of hanging the test.
            for (long end = System.currentTimeMillis() + 30000; run.busy() && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            assertFalse(run.busy());
            panel.close();
        } finally {
            // The driver and detector registrations are static, so they are removed here even when
            // an assertion fails, keeping them out of later tests in the same JVM.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
            DetectorManager.removeDetector(ChangeDetector.class.getName());
        }
    }

    /** The extension on a desktop of the program, with its detector settings: two editable parameters. */
    private PointCloudChangeExtension extension(I_OrbitClient client) throws Exception {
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
        // The tree is properties/detectors/point_cloud_change/editable, with one parameter entry
        // per editable name in the order the entries are added.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("point_cloud_change", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "change_min_cluster"));
        editable.addChild(new DataKey("parameter", "change_voxel_size"));
        PointCloudChangeExtension extension = new PointCloudChangeExtension();
        // The folder given here, dir/ext, is what the analysis later passes on as
        // detector.extension_directory.
        extension.createExtension(application, null, "point_cloud_change", dir.resolve("ext").toString(), null, 0, properties, null);
        return extension;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // The handler ignores the proxy object and the arguments and answers by method name alone.
        return (T) Proxy.newProxyInstance(PointCloudChangeTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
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
        // PointCloudChangeExtension's class name among its extensions.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(PointCloudChangeExtension.class.getName()));
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // This application answers only getWorkspace, with no desktop, client or licence. The
        // extension is still created and opened, but it is expected to add nothing.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : null);
        AppExtensionManager manager = new AppExtensionManager(application);
        manager.createExtension(PointCloudChangeExtension.class.getName(), null, "point_cloud_change", "ext", null, 0, null, null);
        manager.openExtensions();
        assertNotNull(manager.findExtension("point_cloud_change"));
        // None of the three side bar groups (extensions, manage or extract) may hold an item.
        assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
        manager.closeExtensions();
    }

    @Test
    void parametersAreTheEditableAutomatedOnesInTheEditableOrder() {
        // The wrapper takes the recording ChangeDetector and a preference detector over a new
        // PreferenceManager, so no client or desktop is needed.
        PointCloudChangeDetector detector = new PointCloudChangeDetector(new ChangeDetector(), new PreferenceDetector(new PreferenceManager()));
        assertTrue(detector.isFeatureType("point_cloud_change"));
        // The parameter list is built from the wrapped detector before any getAllParameters call
        // reads it.
        detector.createParameterListFromDetector();
        /* Fixed parameters and those of another method are left out. */
        assertEquals(List.of("change_voxel_size", "change_min_cluster"), detector.getAllParameters("automated"));
        // A method with no matching parameters gives an empty list, not null.
        assertEquals(List.of(), detector.getAllParameters("semi_automated"));

        /* Listed names first in their order, unknown names ignored; the unlisted are not editable. */
        detector.sortParameterList(new ArrayList<>(List.of("change_min_cluster", "unknown")));
        // Worked example: the list starts as [change_voxel_size, change_min_cluster]. The listed
        // change_min_cluster moves to the front, "unknown" matches nothing, and the unlisted voxel
        // size follows, giving [change_min_cluster, change_voxel_size].
        assertEquals(List.of("change_min_cluster", "change_voxel_size"), detector.getAllParameters("automated"));
        // setEditModes needs a listener. These methods do nothing, because only the resulting
        // lists are checked.
        IParameterListener listener = new IParameterListener() {
            public void change(String name) { }
            public void enabledComponentsWithDependentParameterNames(String name) { }
            public void selectComponentsWithDependentParameterNames(String name) { }
        };
        // With only change_min_cluster editable, the not-editable list keeps the remaining name,
        // change_voxel_size.
        detector.setEditModes(listener, new ArrayList<>(List.of("change_min_cluster")));
        assertEquals(List.of("change_voxel_size"), detector.getNotEditableParameters("automated"));
        // A null edit list makes every automated parameter not editable, in the sorted order from
        // above.
        detector.setEditModes(listener, null);
        assertEquals(List.of("change_min_cluster", "change_voxel_size"), detector.getNotEditableParameters("automated"));
    }
}
