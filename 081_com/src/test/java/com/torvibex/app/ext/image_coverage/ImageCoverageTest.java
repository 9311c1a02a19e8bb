/*
 * Tests image coverage end to end through three callers: the command-line tool ToolImageCoverage,
 * the side-bar ControlPanel delegating work through the task manager, and the program's extension
 * loading. setUp points the program's system path and user data at a fresh temporary folder and
 * leaves CoverageFinder as the only detector. It also registers the OVF and point cloud drivers.
 * Each test reads CoverageFinder.lastRun to see which preferences reached the detector. makeRun
 * builds a run folder with an omr file and an OPC point cloud. application() assembles a desktop
 * from real UIF parts and dynamic proxies made by proxy().
 */
package com.torvibex.app.ext.image_coverage;

import com.torvibex.app.ext.image_coverage.analyze.ToolImageCoverage;
import com.torvibex.app.ext.image_coverage.control.ControlPanel;
import com.torvibex.app.ext.image_coverage.datatype.ImageCoverageDataType;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDriver;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Image coverage of a mapping run's point cloud: the tool ToolImageCoverage (behind its licence
 * check) and the side bar panel both hand the run, the saved parameters, the target folder and
 * CRS (and the areas of interest) to the image coverage detector, which writes the covered areas
 * there. Needs a display (the panel).
 */
class ImageCoverageTest {

    /**
     * JUnit gives each test a new folder. The system path, the user data, the runs and the
     * template all live inside it.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        // The temporary folder is passed as the system path argument, the same way the program
        // would receive it at start.
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        /* Only the test detector answers (the program may have registered others). */
        DetectorManager.clearDetectors();
        DetectorManager.addDetector(CoverageFinder.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        ResourceDriverManager.addDriver(PointCloudDriver.class.getName());
        // Clearing lastRun lets a later null assertion prove that the detector was not called.
        CoverageFinder.lastRun = null;
    }

    @AfterEach
    void tearDown() {
        // Removes only what setUp added. The detectors cleared in setUp are not put back.
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        ResourceDriverManager.removeDriver(PointCloudDriver.class.getName());
        DetectorManager.removeDetector(CoverageFinder.class.getName());
    }

    @Test
    void theToolCoversARunFromATemplate() throws Exception {
        // The template holds a parameters file, a properties.ini with target CRS 28992 and an
        // empty areas file. Only the path of the areas file is checked, never its content.
        File omr = makeRun();
        File template = dir.resolve("template").toFile();
        template.mkdirs();
        TreeMap<String, Object> parameters = new TreeMap<>();
        parameters.put("coverage.max_distance", "25.0");
        PropertiesUtils.createAndWritePropertiesFile(PropertiesUtils.getParametersFile(template).getPath(), parameters);
        Properties properties = new Properties();
        properties.setProperty(ImageCoverageDataType.PROPERTY_TARGET_CRS, "28992");
        try (FileOutputStream out = new FileOutputStream(new File(template, "properties.ini"))) {
            properties.store(out, null);
        }
        Files.write(new File(template, "areas_of_interest.ovf").toPath(), new byte[0]);
        // The omr file and the template reach the tool as "-name:value" arguments.
        String[] args = {"-source_omr_file:" + omr, "-source_project_template:" + template};

        /* Without a licence the tool stops before its work. */
        ToolImageCoverage.main(args);
        assertNull(CoverageFinder.lastRun);

        /* Behind the check: the run's point cloud, the template's parameters, the default target. */
        Method execute = ToolImageCoverage.class.getDeclaredMethod("executeTool", File.class, File.class);
        // executeTool is private and static, so it is reached by reflection and invoked with a
        // null receiver, skipping the licence check in main. Its arguments come as template first
        // and run second, the reverse of the command-line order.
        execute.setAccessible(true);
        // Reflection wraps any exception from the tool in an InvocationTargetException, which
        // fails the test.
        execute.invoke(null, template, omr);
        assertEquals("automated", CoverageFinder.lastMethod);
        assertEquals(omr.getPath(), CoverageFinder.lastRun.get("detector.project_location"));
        // The omr file sits in runs/run1, so the expected target is runs/run1/run1.image_coverage:
        // the run folder's name plus ".image_coverage", placed inside that folder.
        File target = new File(omr.getParentFile(), "run1.image_coverage");
        assertEquals(target.getPath(), String.valueOf(CoverageFinder.lastRun.get("detectedFeatures.results_target_dirpath")));
        assertEquals("28992", CoverageFinder.lastRun.get("detector.results_target_crs"));
        assertEquals(new File(template, "areas_of_interest.ovf").getPath(), CoverageFinder.lastRun.get("detector.areas_path"));
        assertEquals("25.0", String.valueOf(CoverageFinder.lastRun.get("coverage.max_distance")));
        // This file is written by CoverageFinder.detectObjects into the folder it was handed.
        assertTrue(new File(target, "detected_features.ovf").isFile());

        /* A template without parameters: nothing is run. */
        new File(template, "parameters.xml").delete();
        // Reset so that the null at the next assertion comes from this second call alone.
        CoverageFinder.lastRun = null;
        execute.invoke(null, template, omr);
        assertNull(CoverageFinder.lastRun);
    }

    @Test
    void thePanelCoversTheSelectedRunAsATask() throws Exception {
        File omr = makeRun();
        // The run is loaded so the viewer proxy can hand out its project; it is unloaded in the
        // finally block.
        ServerProject run = ServerProject.loadProject(omr.getPath());
        I_OrbitClient client = OrbitClientFactory.create();
        // The client is opened before the desktop uses it and closed in the finally block.
        client.open();
        try {
            /* A mobile mapping viewer shows the run; the panel lists it. */
            IPanoramaViewer viewer = proxy(IPanoramaViewer.class, name -> name.equals("getProject") ? run.getProject() : null);
            // One proxy implements both ToolAppExtension and IPanoramaExtension. It answers
            // getPanoramaViewer with the viewer, false for boolean methods and null for all
            // others, array methods included.
            Object mapping = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ToolAppExtension.class, IPanoramaExtension.class},
                    (p, method, a) -> method.getName().equals("getPanoramaViewer") ? viewer
                            : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
            // A one-element array lets application() fill the side bar after the workspace proxy
            // that returns it has been created.
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            ImageCoverageExtension extension = new ImageCoverageExtension();
            // properties() supplies the detector's editable parameters to the extension's
            // settings.
            extension.createExtension(application(client, sidebar, (ToolAppExtension) mapping), null, "image_coverage",
                    dir.resolve("ext").toString(), null, 0, properties(), null);
            ControlPanel panel = new ControlPanel(extension);
            // find searches depth first, so index 0 is the first combo box in the component tree.
            JComboBox<?> runs = find((Container) panel.getComponent(), JComboBox.class).get(0);
            // The list must hold two entries. The second is selected, and it is the entry the
            // later assertions treat as the run.
            assertEquals(2, runs.getItemCount());
            runs.setSelectedIndex(1);

            /* Delegated as a task: planned, then analysed by the detector into the target. */
            assertTrue(panel.delegateTo());
            // The task manager keeps the series manager in a private field named "seriesManager",
            // which is read here by reflection.
            TaskSeriesManager series = (TaskSeriesManager) field(extension.getDesktop().getTaskManager(), "seriesManager");
            ImportTask saved = series.getImportTasks().get(0);
            // The import task saved by delegateTo is wrapped in a ProcessTask. Its label moves
            // from MESSAGE_3 before processing to MESSAGE_4 once the progress is ready.
            ProcessTask task = new ProcessTask(saved);
            assertEquals(TaskSeriesManager.MESSAGE_3, panel.getLabel(task));
            panel.processTask(task);
            assertEquals(TaskSeriesManager.PROGRESS_READY, task.getProgress());
            assertEquals(TaskSeriesManager.MESSAGE_4, panel.getLabel(task));
            assertEquals(omr.getPath(), CoverageFinder.lastRun.get("detector.project_location"));
            assertEquals("28992", CoverageFinder.lastRun.get("detector.results_target_crs"));
            assertEquals(new File(omr.getParentFile(), "run1.image_coverage").getPath(),
                    String.valueOf(CoverageFinder.lastRun.get("detectedFeatures.results_target_dirpath")));
            // No template sets coverage.max_distance here, so the detector's own default of 30.0
            // arrives.
            assertEquals("30.0", String.valueOf(CoverageFinder.lastRun.get("coverage.max_distance")));

            /* A task of another tool, and one whose run is gone. */
            assertNull(panel.getLabel(new ProcessTask(new ImportTask("9", "x", "Poles", omr.getPath(), "now"))));
            // The tool name matches but the omr path does not exist, which gives MESSAGE_2. The
            // task named "Poles" above gets no label at all.
            assertEquals(TaskSeriesManager.MESSAGE_2, panel.getLabel(new ProcessTask(new ImportTask("9", "x", "Image_Coverage",
                    dir.resolve("none.omr").toString(), "now"))));
        } finally {
            run.unloadProject();
            client.close();
            /* The task tab rebuilds its rows on the event thread, reading the task files: let it end before the folder goes. */
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    @Test
    void theProgramOpensTheExtension() throws Exception {
        // Runs the extension registrations, after which the image coverage extension's class name
        // must be listed.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ImageCoverageExtension.class.getName()));
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            // With a null mapping extension, the Application proxy answers listExtensions with an
            // empty array.
            AppExtensionManager manager = new AppExtensionManager(application(client, sidebar, null));
            /* As the program creates extensions: no service, no settings. */
            manager.createExtension(ImageCoverageExtension.class.getName(), null, "image_coverage", dir.toString(), null, 0, null, null);
            manager.openExtensions();
            assertNotNull(manager.findExtension("image_coverage"));
            // Opening the extension must have added items to at least one of the three side-bar
            // sections.
            assertTrue(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            manager.closeExtensions();
        } finally {
            client.close();
        }
    }

    /** A mapping run with a point cloud (a small grid). */
    private File makeRun() throws Exception {
        // The run folder is runs/run1 with a pointcloud subfolder. The grid description lies
        // outside the run, under the test folder.
        File run = dir.resolve("runs/run1").toFile();
        File cloudDirectory = new File(run, "pointcloud");
        cloudDirectory.mkdirs();
        File omr = new File(run, "orbit_mm_run.omr");
        Files.write(omr.toPath(), "version=3\n".getBytes(StandardCharsets.UTF_8));
        File grid = dir.resolve("cloud.testgrid").toFile();
        // The grid is described only by origin, count and spacing keys. StandardReaders chooses a
        // provider for this file.
        Files.write(grid.toPath(), "origin.x=500\norigin.y=800\ncount.x=10\ncount.y=10\nspacing=1\n".getBytes(StandardCharsets.UTF_8));
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        // writeFile reports success with null, and the point cloud is written with CRS 28992.
        assertNull(OPCFile.writeFile(new File(cloudDirectory, "point_cloud.opc").getPath(), "28992", source, new Properties(), null));
        // The provider is closed only after the OPC file has been written.
        source.close();
        return omr;
    }

    /** The extension's settings: the detector with its two editable parameters. */
    private static DataKey properties() {
        // Builds the tree properties, then detectors, then image_coverage, then editable. Under
        // editable are two parameter entries naming CoverageFinder's two parameters.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("image_coverage", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "coverage.max_distance"));
        editable.addChild(new DataKey("parameter", "coverage.min_area"));
        return properties;
    }

    /** A desktop of the program: map, 3D view (which only renders), tasks, viewing, side bar. */
    private static Application application(I_OrbitClient client, DefaultSideBarArea[] sidebar, ToolAppExtension mapping) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // The 2D map is a real viewport opened on the client with a 200 by 100 view.
        ViewportComponent map = new ViewportComponent(client.openViewport("map",
                new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false);
        desktop.setViewportComponent2D(map);
        desktop.setViewportFunctionManager2D(new ViewportFunctionManager(map));
        // The 3D viewer is a proxy answering null, false or empty arrays.
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
        desktop.setViewingManager(new ViewingManager(desktop, new BasicViewerGroup()));
        // The workspace reads sidebar[0] only when getSidebarArea is called, so filling it on the
        // next line is soon enough.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        ToolAppExtension[] extensions = mapping == null ? new ToolAppExtension[0] : new ToolAppExtension[] {mapping};
        // The Application proxy answers only the workspace, desktop, client and extension list.
        // Every other method gets what proxy() gives by default.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : name.equals("getDesktop") ? desktop
                : name.equals("getOrbitClient") ? client : name.equals("listExtensions") ? extensions : null);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's exact class, not its superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Recurses into every child container, including one that itself matched, so nested matches
     * come out in depth-first order.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) list.add(type.cast(c));
            if (c instanceof Container) list.addAll(find((Container) c, type));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // Methods are answered by name only, so overloads share one answer. Array return types get
        // an empty array instead of null. Boolean methods get false, because a null for a
        // primitive boolean return would make the proxy call throw.
        return (T) Proxy.newProxyInstance(ImageCoverageTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            if (value == null && method.getReturnType().isArray()) {
                return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            }
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
