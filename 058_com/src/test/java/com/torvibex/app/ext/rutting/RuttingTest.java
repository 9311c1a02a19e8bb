/*
 * Drives the rutting extension end to end on a desktop built from real components and dynamic
 * proxies. The first two tests point the system and user-data paths at a temporary folder,
 * register RutFinder as the only detector along with the OVF driver, and open a client; their
 * finally blocks close the client and remove that driver and detector. The first test follows a
 * project from a chosen point cloud through analysis, result listing, closing, reopening and a
 * refused run. The second checks that a sorted project tab maps the selected row to its project.
 * The last two check extension loading without settings, and the id and merge rules.
 */
package com.torvibex.app.ext.rutting;

import com.torvibex.app.ext.rutting.analyze.AnalyzeRutting;
import com.torvibex.app.ext.rutting.analyze.MergeRutting;
import com.torvibex.app.ext.rutting.control.ControlPanel;
import com.torvibex.app.ext.rutting.datatype.RuttingDataType;
import com.torvibex.app.ext.rutting.model.RuttingResult;
import com.torvibex.app.ext.rutting.tab.RuttingItem;
import com.torvibex.app.ext.rutting.tab.RuttingTab;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.render.ViewDefinition;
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

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rutting as the side bar panel runs it on the desktop: a point cloud chosen opens a project
 * beside it, the analysis hands the point cloud, the saved parameters, the result folder and the
 * trajectory to the rutting detector, and the panel lists the ruts found. Without a licence the
 * extension opens with no panel. Needs a display.
 */
class RuttingTest {

    /**
     * JUnit gives each test a fresh folder, used below as system path, user-data path, point cloud
     * location and extension folder.
     */
    @TempDir
    Path dir;

    @Test
    void rutsOfAPointCloudInAProject() throws Exception {
        // Settings and project files made during the test go under the temporary folder, because
        // both the system path and the <USERDATAPATH> meta mapping point there.
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        /* Only the test detector answers (the program may have registered others). */
        DetectorManager.clearDetectors();
        DetectorManager.addDetector(RutFinder.class.getName());
        // The OVF driver is needed so the client can open the .ovf point cloud and the rutting
        // file the detector writes.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // The panel's extension carries the two editable parameters built in extension().
            ControlPanel panel = new ControlPanel(extension(client));

            /* The point cloud chosen: its project is made beside it with the detector's parameters. */
            String cloud = dir.resolve("road.ovf").toString();
            // Writes an OVF file with no models, so a point cloud file exists on disk and can be
            // opened as a data set.
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            panel.setPointCloudDataSet(client.openDataSet(cloud));
            RuttingDataType project = panel.getDataType();
            assertNotNull(project);
            File projectFile = project.getProjectFile();
            assertTrue(projectFile.isFile());
            assertTrue(projectFile.getName().endsWith(".ort"));
            // The project file records the point cloud path it was made for, and getSourceFile
            // reads it back.
            assertEquals(cloud, RuttingDataType.getSourceFile(projectFile));
            TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(project.getParametersFile().getPath());
            // Compared as text, so the check holds whether the saved value is kept as a string or
            // a number.
            assertEquals("0.02", String.valueOf(saved.get("rutting.min_depth")));
            assertFalse(project.hasRuttingResults());

            /* Along the trajectory: the detector runs with the project's folders and parameters. */
            assertTrue(project.optionPath());
            // The analysis runs RutFinder, which writes rutting.ovf into the project's analyze
            // folder; the assertions after it check each preference handed over.
            assertTrue(AnalyzeRutting.analyze(panel, project, new ProgressMonitor()));
            assertEquals("rutting", RutFinder.lastMethod);
            assertEquals(project.getAnalyzeDirectory().getPath(), RutFinder.lastRun.get("detectedFeatures.results_target_dirpath"));
            assertEquals(new File(project.getTrajectDirectory(), "path.ovf").getPath(), RutFinder.lastRun.get("detector.trajectory_path"));
            assertEquals(project.getOPAFile().getPath(), RutFinder.lastRun.get("detector.results_target_filename"));
            assertEquals("0.5", String.valueOf(RutFinder.lastRun.get("rutting.min_area")));
            // No areas path is passed on, so the entry is absent.
            assertNull(RutFinder.lastRun.get("detector.areas_path"));

            /* The ruts found are listed: short id, surface, largest angle. */
            project.openDataSets();
            // The results panel lists the ruts read from the files RutFinder wrote after the data
            // sets were opened: "007" and "012" become 7 and 12.
            panel.setResultsPanel();
            assertTrue(project.hasRuttingResults());
            // The table is a private field, so it is read by reflection.
            JTable table = (JTable) field(panel, "resultsTable");
            assertEquals(2, table.getRowCount());
            assertEquals("7", table.getValueAt(0, 0));
            assertEquals("12", table.getValueAt(1, 0));
            RuttingResult first = project.getRuttingResults().get(0);
            assertEquals(1.25, first.getArea());
            assertEquals(6.0, first.getAngleMaximum());

            /* Closed and opened again from its project file: the ruts are read back. */
            panel.closeMenuAction();
            assertNull(panel.getDataType());
            panel.openProject(projectFile);
            // Reopening from the .ort file alone restores both ruts, so results persist on disk.
            assertEquals(2, panel.getDataType().getRuttingResults().size());

            /* Without its analyze folder the analysis refuses to run. */
            project = panel.getDataType();
            // The project's data sets are closed first, so the files in the analyze folder are no
            // longer held open when they are deleted.
            project.closeDataSets();
            for (File f : project.getAnalyzeDirectory().listFiles()) {
                f.delete();
            }
            // File.delete removes only an empty folder, hence the files are deleted in the loop
            // above.
            assertTrue(project.getAnalyzeDirectory().delete());
            // Resetting lastRun lets the next assertion prove the detector was never called.
            RutFinder.lastRun = null;
            assertFalse(AnalyzeRutting.analyze(panel, project, new ProgressMonitor()));
            assertNull(RutFinder.lastRun);
            panel.close();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
            DetectorManager.removeDetector(RutFinder.class.getName());
        }
    }

    @Test
    void aSortedTabSelectsTheProjectOfTheRow() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        DetectorManager.clearDetectors();
        DetectorManager.addDetector(RutFinder.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            /* Two projects on one point cloud, listed in the tab (the panel is the one a licensed open makes). */
            RuttingExtension extension = extension(client);
            ControlPanel panel = new ControlPanel(extension);
            // The private controlPanel field is set by reflection, so the tab finds the same panel
            // a licensed open would have stored.
            java.lang.reflect.Field controlPanel = RuttingExtension.class.getDeclaredField("controlPanel");
            controlPanel.setAccessible(true);
            controlPanel.set(extension, panel);
            String cloud = dir.resolve("road.ovf").toString();
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            I_DataSet pointCloud = client.openDataSet(cloud);
            panel.setPointCloudDataSet(pointCloud);
            // A second project is created on the same point cloud, so the tab lists two rows.
            panel.newMenuAction();
            RuttingTab tab = new RuttingTab(extension);
            tab.refreshTab(pointCloud);
            JTable table = (JTable) field(tab, "table");
            assertEquals(2, table.getRowCount());

            /* Sorted up, then down, by project: the first row selected is the project it shows. */
            for (int click = 0; click < 2; click++) {
                // A click at (5,5) on the header falls on the first column; the first click sorts
                // it ascending and the second descending.
                table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
                        0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
                table.setRowSelectionInterval(0, 0);
                for (RuttingItem item : tab.getRuttingItems()) {
                    // Only the item whose project equals the text in view row 0 may count as
                    // selected, so the tab must convert view rows to model rows; after the
                    // descending sort a direct index would pick the other project.
                    assertEquals(item.getProject().equals(table.getValueAt(0, 0)), tab.isSelectedProject(item.getProjectFile()));
                }
            }
            panel.close();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
            DetectorManager.removeDetector(RutFinder.class.getName());
        }
    }

    @Test
    void withoutLicenceTheExtensionOpensWithoutPanel() throws Exception {
        // Loads the registered extensions, which puts RuttingExtension's class name into the
        // application extension manager's list.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(RuttingExtension.class.getName()));
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // A one-element array lets the workspace proxy return a side bar that is created only
            // after the workspace exists.
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            Application application = application(client, sidebar);
            AppExtensionManager manager = new AppExtensionManager(application);
            /* As the program creates extensions: no service, no settings. */
            manager.createExtension(RuttingExtension.class.getName(), null, "rutting", dir.toString(), null, 0, null, null);
            manager.openExtensions();
            assertNotNull(manager.findExtension("rutting"));
            // No item of any kind was added to the side bar, so opening the extension added no
            // panel.
            assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            manager.closeExtensions();
        } finally {
            client.close();
        }
    }

    @Test
    void idsAndMergeRules() throws Exception {
        /* Leading zeros are dropped from the id; an all-zero id keeps one digit. */
        CRSCoordinate at = new CRSCoordinate("32631", new Coord3dDouble(1, 2, 3));
        assertEquals("42", new RuttingResult("00042", 1, 0, 0, at).getIdShort());
        // getId gives the id as a number, 0 here.
        assertEquals(0, new RuttingResult("000", 1, 0, 0, at).getId());
        /* A merge needs the point cloud file on disk. */
        I_DataSet missing = proxy(I_DataSet.class, name -> name.equals("getDataSetName") ? dir.resolve("none.opc").toString() : null);
        assertFalse(MergeRutting.merge(missing, new ProgressMonitor()));
        // The parent OPA file is rutting.opa in the point cloud's folder; road.opc itself need not
        // exist.
        assertEquals(new File(dir.toFile(), "rutting.opa"), RuttingDataType.getParentOPAFile(dir.resolve("road.opc").toFile()));
    }

    /** A desktop of the program: map, 3D view (which only renders), tasks, fences, side bar. */
    private Application application(I_OrbitClient client, DefaultSideBarArea[] sidebar) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // A map view is opened on the client and wrapped as the desktop's 2D viewport with its
        // function manager.
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager mapFunctions = new ViewportFunctionManager(map);
        StandardFunctionGroup functions = new StandardFunctionGroup(mapFunctions, null);
        desktop.setViewportComponent2D(map);
        // The 3D viewer is a proxy that answers null, false or an empty array to every call.
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
        desktop.setViewportFunctionManager2D(mapFunctions);
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), functions, desktop, null));
        // The editor works on a selection object list bound to the map view; fence functions are
        // then added on the map's function manager.
        DataSetEditor editor = new DataSetEditor(mapFunctions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        mapFunctions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        // Workspace and side bar refer to each other, so the proxy reads the side bar from the
        // array when it is called.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // Only the workspace, the desktop and the client are answered; other calls get the proxy
        // defaults.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    /** The extension with its detector settings: two editable parameters. */
    private RuttingExtension extension(I_OrbitClient client) throws Exception {
        // Builds properties/detectors/rutting/editable with one parameter child per editable key,
        // min_area and min_depth.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("rutting", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "rutting.min_area"));
        editable.addChild(new DataKey("parameter", "rutting.min_depth"));
        RuttingExtension extension = new RuttingExtension();
        // Each extension gets its own application and side bar, and keeps its files under the ext
        // sub-folder.
        extension.createExtension(application(client, new DefaultSideBarArea[1]), null, "rutting", dir.resolve("ext").toString(),
                null, 0, properties, null);
        return extension;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass is not found and the call throws.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // Answers go by method name alone, so overloads share one answer and arguments are
        // ignored.
        return (T) Proxy.newProxyInstance(RuttingTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            if (value == null && method.getReturnType().isArray()) {
                // A null answer for an array return becomes an empty array of the component type,
                // so callers can iterate without a null check.
                return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            }
            // A boolean return gets false, because returning null for a primitive return type
            // makes the proxy call throw; answers for other primitive types must come from the
            // function.
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
