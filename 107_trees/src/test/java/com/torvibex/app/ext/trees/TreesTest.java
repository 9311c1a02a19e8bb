/*
 * Runs the trees extension end to end against TreeFinder and also checks two smaller cases. The
 * main test starts the program in a temporary folder, registers TreeFinder and the OVF driver in
 * static registries, and builds a ControlPanel on a desktop assembled by extension(). It then
 * walks a project through analysis by path, by area and by seed points, through a queued task, and
 * through close, reopen and a deleted analyze folder. Application, Workspace and the 3D viewer are
 * java.lang.reflect proxies that answer by method name through proxy(). A second test checks that
 * without a licence the extension adds no side bar items, and a third checks TreeDetector's
 * parameter filtering and ordering directly.
 */
package com.torvibex.app.ext.trees;

import com.torvibex.app.ext.trees.analyze.AnalyzeTrees;
import com.torvibex.app.ext.trees.control.ControlPanel;
import com.torvibex.app.ext.trees.datatype.TreesDataType;
import com.torvibex.app.ext.trees.model.TreeDetector;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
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
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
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

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Trees behind their licence check, as the side bar panel runs them on the desktop: a point cloud
 * chosen opens a project beside it, the analysis hands the point cloud, the saved parameters, the
 * result folder and the chosen reference (area, path or seed points) to the tree detector, and the
 * panel counts the trees found. Needs a display (the panel).
 */
class TreesTest {

    @TempDir
    Path dir;

    @Test
    void treesOfAPointCloudInAProject() throws Exception {
        // The system path and the <USERDATAPATH> mapping both point into the temporary folder, so
        // every file the program writes lands there and is removed with it.
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        // These registrations are static and outlive the test, so the finally block removes both
        // of them.
        DetectorManager.addDetector(TreeFinder.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            ControlPanel panel = new ControlPanel(extension(client));

            /* The point cloud chosen: its project is made beside it with the detector's parameters. */
            String cloud = dir.resolve("park.ovf").toString();
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            // Choosing the point cloud is what creates the project; the empty OVF written just
            // before is enough for it to open as a data set.
            panel.setPointCloudDataSet(client.openDataSet(cloud));
            TreesDataType project = panel.getDataType();
            assertNotNull(project);
            assertTrue(project.getOTRFile().isFile());
            assertEquals(cloud, TreesDataType.getSourceFile(project.getOTRFile()));
            TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(project.getParametersFile().getPath());
            // "2.0" is the default given to tree.min_height in TreeFinder's definitions, so this
            // shows the parameters file was filled from the detector.
            assertEquals("2.0", String.valueOf(saved.get("tree.min_height")));
            // Before any analysis the count reads "-", not "0".
            assertEquals("-", project.getNumberOfDetectedObjects());

            /* Along a path (the first option): the detector runs automated with the trajectory file. */
            assertTrue(project.optionPath());
            // Each analysis gets a fresh copy of the saved map, so values added during one run
            // cannot leak into the next.
            assertTrue(AnalyzeTrees.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            assertEquals("automated", TreeFinder.lastMethod);
            assertEquals(project.getAnalyzeDirectory().getPath(), TreeFinder.lastRun.get("detectedFeatures.results_target_dirpath"));
            // This is the extension folder passed to createExtension in extension(), resolved as
            // dir/ext.
            assertEquals(dir.resolve("ext").toString(), TreeFinder.lastRun.get("detector.extension_directory"));
            assertNotNull(TreeFinder.lastRun.get("detector.trajectory_path"));
            assertEquals("2.0", String.valueOf(TreeFinder.lastRun.get("tree.min_height")));
            assertTrue(project.hasDetectedFile());
            // The count of 2 comes from the two points that TreeFinder.trees() writes.
            assertEquals("2", project.getNumberOfDetectedObjects());

            /* Inside an area: automated with the fence file; at seed points: semi-automated with the points. */
            panel.getRangeOfInterestComponent().setOptionArea();
            // The option is changed on the range component first and then reported to the panel;
            // the following analysis asserts that the area path is used.
            panel.methodOptionChanged();
            assertTrue(AnalyzeTrees.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            assertEquals("automated", TreeFinder.lastMethod);
            assertEquals(new File(project.getAreaDirectory(), "fence.ovf").getPath(), TreeFinder.lastRun.get("detector.areas_path"));
            panel.getRangeOfInterestComponent().setOptionSeedPoints();
            panel.methodOptionChanged();
            String seeds = dir.resolve("seeds.ovf").toString();
            Model[] seedPoints = {TreeFinder.trees()};
            OVFFile.writeFile(seeds, 1, false, false, false, seedPoints);
            DataSetDescription description = new DataSetDescription(seeds);
            // The seed file gets a CRS description and a resource descriptor as well as its OVF
            // models before it is offered to the panel.
            description.setCRS("32631");
            ResourceDescriptor.writeFile(seeds, description, Model.getDefinitions(seedPoints));
            // A null return, followed by hasPointsOfInterest, is taken as acceptance of the seed
            // file.
            assertNull(panel.addPointsOfInterest(new File(seeds)));
            assertTrue(project.hasPointsOfInterest());
            assertTrue(AnalyzeTrees.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            // Seed points switch the run to the "semi_automated" method, the only case here that
            // is not "automated".
            assertEquals("semi_automated", TreeFinder.lastMethod);
            assertEquals(project.getPointsOfInterestFile().getPath(), TreeFinder.lastRun.get("detector.points_path"));

            /* The project queued as a task: its label follows what the project holds; the task runs it. */
            assertTrue(panel.delegateTo());
            ProcessTask task = new ProcessTask(new ImportTask("1", "park.trees", "Trees", project.getOTRFile().getPath(), "now"));
            assertEquals(TaskSeriesManager.MESSAGE_4, panel.getLabel(task));
            // Clearing lastRun means the assertion after processTask can only pass if the task
            // really ran the detector.
            TreeFinder.lastRun = null;
            panel.processTask(task);
            assertEquals(TaskSeriesManager.PROGRESS_READY, task.getProgress());
            assertEquals(project.getPointsOfInterestFile().getPath(), TreeFinder.lastRun.get("detector.points_path"));
            // A task pointing to a project file that does not exist gets a different label,
            // MESSAGE_2.
            ProcessTask missing = new ProcessTask(new ImportTask("2", "park.trees", "Trees", dir.resolve("none.otr").toString(), "now"));
            assertEquals(TaskSeriesManager.MESSAGE_2, panel.getLabel(missing));
            // The project file is kept now because getDataType returns null once the project is
            // closed.
            File projectFile = project.getOTRFile();

            /* Closed and opened again from its project file: the option is kept. */
            panel.closeMenuAction();
            assertNull(panel.getDataType());
            panel.openProject(projectFile);
            // Reopening from the file restores the seed-points option chosen before closing.
            assertTrue(panel.getDataType().optionSeedPoints());

            /* Without its analyze folder the analysis refuses to run. */
            project = panel.getDataType();
            // The folder's files are deleted first because File.delete only removes an empty
            // directory; the assertion below checks that it succeeded.
            for (File f : project.getAnalyzeDirectory().listFiles()) {
                f.delete();
            }
            assertTrue(project.getAnalyzeDirectory().delete());
            TreeFinder.lastRun = null;
            assertFalse(AnalyzeTrees.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            // lastRun staying null shows the detector was never called.
            assertNull(TreeFinder.lastRun);
            panel.close();
        } finally {
            client.close();
            /* The task tab rebuilds its rows on the event thread, reading the task files: let it end before the folder goes. */
            SwingUtilities.invokeAndWait(() -> { });
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
            DetectorManager.removeDetector(TreeFinder.class.getName());
        }
    }

    /** The extension on a desktop of the program, with its detector settings: two editable parameters. */
    private TreesExtension extension(I_OrbitClient client) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // A 200 by 100 view with the same box gives the 2D viewport a fixed extent to draw the
        // fence in.
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager mapFunctions = new ViewportFunctionManager(map);
        StandardFunctionGroup functions = new StandardFunctionGroup(mapFunctions, null);
        desktop.setViewportComponent2D(map);
        /* The 3D view, which only renders. */
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
        desktop.setViewportFunctionManager2D(mapFunctions);
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), functions, desktop, null));
        /* The fence drawing of the program. */
        DataSetEditor editor = new DataSetEditor(mapFunctions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        // Adding the fence functions to the map is what lets the area option use the program's
        // fence drawing.
        mapFunctions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        // A one-element array lets the workspace proxy return the side bar that is built
        // afterwards from that same workspace; the lambda reads sidebar[0] only when it is called.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The application answers only getWorkspace, getDesktop and getOrbitClient; every other
        // call returns null or false.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
        DataKey properties = new DataKey("properties", null);
        // These keys build the path properties/detectors/tree/editable, and the entries below list
        // the two automated parameter names to be made editable.
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("tree", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "tree.crown_diameter"));
        editable.addChild(new DataKey("parameter", "tree.min_height"));
        TreesExtension extension = new TreesExtension();
        // The extension folder given here is the value the analysis passes on as
        // detector.extension_directory.
        extension.createExtension(application, null, "trees", dir.resolve("ext").toString(), null, 0, properties, null);
        return extension;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(TreesTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            // Returning null from a proxy method with a primitive boolean return type would throw
            // NullPointerException, so false is returned for those methods instead.
            Object value = answer.apply(method.getName());
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    @Test
    void withoutLicenceTheExtensionAddsNoPanel() throws Exception {
        ExtensionManager.initialize();
        // The extension is found among the known extension classes, so the empty side bar checked
        // below is not caused by the extension being missing.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(TreesExtension.class.getName()));
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // This application answers only getWorkspace; the desktop and the client are null.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : null);
        AppExtensionManager manager = new AppExtensionManager(application);
        manager.createExtension(TreesExtension.class.getName(), null, "trees", "ext", null, 0, null, null);
        manager.openExtensions();
        assertNotNull(manager.findExtension("trees"));
        // The extension is created and found, yet none of the three kinds of side bar items is
        // present.
        assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
        manager.closeExtensions();
    }

    @Test
    void parametersAreTheEditableAutomatedOnesInTheEditableOrder() {
        // No desktop or panel is needed: the detector is built directly around TreeFinder and a
        // new preference holder.
        TreeDetector detector = new TreeDetector(new TreeFinder(), new PreferenceDetector(new PreferenceManager()));
        assertTrue(detector.isFeatureType("tree"));
        detector.createParameterListFromDetector();
        /* Parameters of another method are left out. */
        assertEquals(List.of("tree.min_height", "tree.crown_diameter"), detector.getAllParameters("automated"));
        assertEquals(List.of(), detector.getAllParameters("semi_automated"));
        /* Listed names first in their order, unknown names ignored. */
        detector.sortParameterList(new ArrayList<>(List.of("tree.crown_diameter", "unknown")));
        assertEquals(List.of("tree.crown_diameter", "tree.min_height"), detector.getAllParameters("automated"));
    }
}
