package com.torvibex.app.ext.rails;

import com.torvibex.app.ext.rails.analyze.AnalyzeRails;
import com.torvibex.app.ext.rails.control.ControlPanel;
import com.torvibex.app.ext.rails.datatype.RailsDataType;
import com.torvibex.app.ext.rails.model.RailDetector;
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
 * Rails as the side bar panel runs them on the desktop: a point cloud chosen opens a project
 * beside it, the analysis hands the point cloud, the saved parameters, the result folder and the
 * trajectory to the semi-automated rail detector, and the panel counts the rails found; a project
 * queued as a task runs the same way. Without a licence the extension adds no panel. Needs a
 * display (the panel).
 */
class RailsTest {

    /**
     * A new temporary folder per test holds the system path, the extension folder, the point cloud
     * and the project.
     */
    @TempDir
    Path dir;

    @Test
    void railsOfAPointCloudInAProject() throws Exception {
        // Settings go to the test folder, and the <USERDATAPATH> placeholder is mapped to it as
        // well.
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        /* Only the test detector answers (the program may have registered others). */
        DetectorManager.clearDetectors();
        // Registered by class name and removed again in the finally block, so other tests don't
        // meet it.
        DetectorManager.addDetector(RailFinder.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // The panel works on an extension whose settings list two editable parameters, max_gap
            // before gauge.
            ControlPanel panel = new ControlPanel(extension(client));

            /* The point cloud chosen: its project is made beside it with the detector's parameters. */
            String cloud = dir.resolve("track.ovf").toString();
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            panel.setPointCloudDataSet(client.openDataSet(cloud));
            RailsDataType project = panel.getDataType();
            assertNotNull(project);
            File projectFile = project.getORAFile();
            assertTrue(projectFile.isFile());
            // The project file records the path of the cloud it was made for.
            assertEquals(cloud, RailsDataType.getSourceFile(projectFile));
            TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(project.getParametersFile().getPath());
            assertEquals("1.435", String.valueOf(saved.get("rail.gauge")));
            // Before any analysis the count reads "-".
            assertEquals("-", project.getNumberOfDetectedObjects());

            /* Along the trajectory: the detector runs semi-automated with the project's folders. */
            assertTrue(AnalyzeRails.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            // The analysis was given a copy of the saved parameters; the detector's record shows
            // what it added: the analyze folder as results target, dir/ext as passed to
            // createExtension, and path.ovf in the trajectory folder, while max_gap keeps 0.5.
            assertEquals("semi_automated", RailFinder.lastMethod);
            assertEquals(project.getAnalyzeDirectory().getPath(), RailFinder.lastRun.get("detectedFeatures.results_target_dirpath"));
            assertEquals(dir.resolve("ext").toString(), RailFinder.lastRun.get("detector.extension_directory"));
            assertEquals(new File(project.getTrajectDirectory(), "path.ovf").getPath(), RailFinder.lastRun.get("detector.trajectory_path"));
            assertEquals("0.5", String.valueOf(RailFinder.lastRun.get("rail.max_gap")));
            assertTrue(project.hasDetectedFile());
            // RailFinder wrote two lines, so two objects are counted.
            assertEquals("2", project.getNumberOfDetectedObjects());

            /* The project queued as a task, with the trajectory drawn along the track: its label
               follows what the project holds; the task runs it. */
            String trajectory = new File(project.getTrajectDirectory(), "path.ovf").getPath();
            Model[] path = {RailFinder.rails()};
            // The rails model serves as trajectory data, written with a descriptor that gives it a
            // coordinate system.
            OVFFile.writeFile(trajectory, 1, false, false, false, path);
            DataSetDescription description = new DataSetDescription(trajectory);
            description.setCRS("32631");
            ResourceDescriptor.writeFile(trajectory, description, Model.getDefinitions(path));
            assertTrue(panel.delegateTo());
            ProcessTask task = new ProcessTask(new ImportTask("1", "track.rails", "Rails", projectFile.getPath(), "now"));
            assertEquals(TaskSeriesManager.MESSAGE_4, panel.getLabel(task));
            // Reset, so the check after processTask sees only that task's run.
            RailFinder.lastRun = null;
            panel.processTask(task);
            // Ready progress and a gauge of 1.435 show the task ran the detector with the saved
            // parameters.
            assertEquals(TaskSeriesManager.PROGRESS_READY, task.getProgress());
            assertEquals("1.435", String.valueOf(RailFinder.lastRun.get("rail.gauge")));
            // A task whose project file does not exist gets MESSAGE_2; a task of another type,
            // "track.poles", gets no label at all.
            ProcessTask missing = new ProcessTask(new ImportTask("2", "track.rails", "Rails", dir.resolve("none.ora").toString(), "now"));
            assertEquals(TaskSeriesManager.MESSAGE_2, panel.getLabel(missing));
            assertNull(panel.getLabel(new ProcessTask(new ImportTask("3", "track.poles", "Poles", projectFile.getPath(), "now"))));

            /* Closed and opened again from its project file: the rails found are still counted. */
            panel.closeMenuAction();
            // After closing, the panel holds no project until one is opened again.
            assertNull(panel.getDataType());
            panel.openProject(projectFile);
            project = panel.getDataType();
            assertEquals("2", project.getNumberOfDetectedObjects());

            /* Without its analyze folder the analysis refuses to run. */
            project.closeDataSets();
            // The datasets are closed before the files are deleted; File.delete removes a
            // directory only once it is empty, and the assertion makes sure the next analysis
            // really runs without it.
            for (File f : project.getAnalyzeDirectory().listFiles()) {
                f.delete();
            }
            assertTrue(project.getAnalyzeDirectory().delete());
            // Reset, so a null afterwards proves the detector was never called.
            RailFinder.lastRun = null;
            assertFalse(AnalyzeRails.analyze(panel, project, new TreeMap<>(saved), new ProgressMonitor()));
            assertNull(RailFinder.lastRun);
            panel.close();
        } finally {
            client.close();
            /* The task tab rebuilds its rows on the event thread, reading the task files: let it end before the folder goes. */
            SwingUtilities.invokeAndWait(() -> { });
            // Removes the driver and detector added at the start, even when the test failed.
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
            DetectorManager.removeDetector(RailFinder.class.getName());
        }
    }

    @Test
    void withoutLicenceTheExtensionAddsNoPanel() throws Exception {
        // Initializing runs the service registrations, after which RailsExtension is known by
        // class name.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(RailsExtension.class.getName()));
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            // The side bar is created while the application is built, so sidebar[0] is set before
            // the extension exists.
            AppExtensionManager manager = new AppExtensionManager(application(client, sidebar));
            /* As the program creates extensions: no service, no settings. */
            manager.createExtension(RailsExtension.class.getName(), null, "rails", dir.toString(), null, 0, null, null);
            manager.openExtensions();
            assertNotNull(manager.findExtension("rails"));
            // None of the three side-bar groups has items: the extension exists but added nothing.
            assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            manager.closeExtensions();
        } finally {
            client.close();
        }
    }

    @Test
    void parametersAreTheSemiAutomatedOnesInTheEditableOrder() {
        // The wrapper is built on a RailFinder and a new preference manager, without any client.
        RailDetector detector = new RailDetector(new RailFinder(), new PreferenceDetector(new PreferenceManager()));
        assertTrue(detector.isFeatureType("rail"));
        // The parameter list must be built before parameters can be read.
        detector.createParameterListFromDetector();
        /* Parameters of another method are left out. */
        assertEquals(List.of("rail.gauge", "rail.max_gap"), detector.getAllParameters("semi_automated"));
        assertEquals(List.of(), detector.getAllParameters("automated"));
        /* Listed names first in their order, unknown names ignored; the others are not editable. */
        ArrayList<String> editable = new ArrayList<>(List.of("rail.max_gap", "unknown"));
        // With the list max_gap, unknown: max_gap moves to the front and unknown is dropped,
        // giving max_gap then gauge, and gauge is the only one left not editable.
        detector.sortParameterList(editable);
        detector.setEditModes(null, editable);
        assertEquals(List.of("rail.max_gap", "rail.gauge"), detector.getAllParameters("semi_automated"));
        assertEquals(List.of("rail.gauge"), detector.getNotEditableParameters("semi_automated"));
    }

    /** A desktop of the program: map, 3D view (which only renders), tasks, fences, side bar. */
    private Application application(I_OrbitClient client, DefaultSideBarArea[] sidebar) throws Exception {
        // Builds the parts the extension reaches for: preferences, tasks, dataset list, map,
        // measuring, a dataset editor with fences and selection.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager mapFunctions = new ViewportFunctionManager(map);
        StandardFunctionGroup functions = new StandardFunctionGroup(mapFunctions, null);
        desktop.setViewportComponent2D(map);
        // The 3D viewer is a proxy whose methods all return null, false or an empty array.
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
        desktop.setViewportFunctionManager2D(mapFunctions);
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), functions, desktop, null));
        DataSetEditor editor = new DataSetEditor(mapFunctions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        mapFunctions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        // The workspace proxy reads sidebar[0] on each call, so the side bar created on the next
        // line with this workspace is still the one it returns.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    /** The extension with its detector settings: two editable parameters. */
    private RailsExtension extension(I_OrbitClient client) throws Exception {
        // Builds properties, detectors, rail, editable as a chain of keys and adds two parameter
        // keys, max_gap before gauge.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("rail", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "rail.max_gap"));
        editable.addChild(new DataKey("parameter", "rail.gauge"));
        // Created with dir/ext as extension folder; the first test finds that path again as
        // detector.extension_directory.
        RailsExtension extension = new RailsExtension();
        extension.createExtension(application(client, new DefaultSideBarArea[1]), null, "rails", dir.resolve("ext").toString(),
                null, 0, properties, null);
        return extension;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // Answers by method name only; a null answer becomes an empty array for array results,
        // false for boolean results, and null otherwise.
        return (T) Proxy.newProxyInstance(RailsTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            // An empty array lets callers loop over the result without meeting null.
            if (value == null && method.getReturnType().isArray()) {
                return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            }
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
