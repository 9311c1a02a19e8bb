package com.torvibex.app.ext.point_cloud_detection;

import com.torvibex.app.ext.point_cloud_detection.analyze.AnalyzePointCloudDetection;
import com.torvibex.app.ext.point_cloud_detection.analyze.ToolPointCloudDetection;
import com.torvibex.app.ext.point_cloud_detection.datatype.PointCloudDetectionDataType;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.util.point_cloud.ConvertPointCloudToObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Point cloud annotations to objects: the extension opens in the side bar of the program, takes
 * the annotated point clouds of a folder handed over by another part, and its analysis has the
 * detectors of the program make one object a point cloud; the command-line tool starts behind its
 * licence. The side bar panel needs a display.
 */
class PointCloudDetectionTest {

    @TempDir
    Path dir;

    private I_OrbitClient client;

    @BeforeEach
    void setUp() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        /* The drivers and detectors of the program, registered as it starts. */
        ExtensionManager.initialize();
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
    }

    @AfterEach
    void tearDown() throws Exception {
        client.close();
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    @Test
    void annotatedPointCloudsOfAFolderBecomeObjectsFromTheSideBar() throws Exception {
        /* Two annotated objects, one in a subfolder, and a file of another kind. */
        Clouds.block(dir.resolve("scans/a.opc"), 0, 0, 0.5, 2.0);
        Clouds.block(dir.resolve("scans/part2/b.opc"), 5, 0, 0.0, 1.0);
        Files.writeString(dir.resolve("scans/notes.txt"), "not a point cloud");

        /* The extension, found through its registration and opened by the program's manager. */
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(PointCloudDetectionExtension.class.getName()));
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        AppExtensionManager manager = new AppExtensionManager(application(sidebar));
        manager.createExtension(PointCloudDetectionExtension.class.getName(), null, "point_cloud_detection",
                dir.resolve("ext").toString(), null, 0, null, null);
        manager.openExtensions();
        PluginPanel panel = sidebar[0].findPluginPanelByInternName("point_cloud_detection");
        assertNotNull(panel);
        Container component = (Container) panel.getComponent();

        /* Another part hands over the folder; boxes only, started now. */
        ConvertPointCloudToObject.setPointCloudDirectory("scans", dir.resolve("scans").toString());
        AbstractButton start = find(component, AbstractButton.class, "Start Now");
        SwingUtilities.invokeAndWait(() -> {
            find(component, AbstractButton.class, "Seed Points").doClick();
            find(component, AbstractButton.class, "Voxels").doClick();
            start.doClick();
        });
        Thread.sleep(200);
        for (int i = 0; i < 300 && !start.isEnabled(); i++) {
            Thread.sleep(50);
        }
        assertTrue(start.isEnabled());

        /* One box a point cloud, in the folder under the default name; nothing else was asked. */
        assertEquals(2, objectCount(dir.resolve("scans/new_dataset_boxes.ovf")));
        assertFalse(dir.resolve("scans/new_dataset_seedpoints.ovf").toFile().exists());
        assertFalse(dir.resolve("scans/new_dataset_voxels.ovf").toFile().exists());
        manager.closeExtensions();
    }

    @Test
    void theToolStartsBehindItsLicence() throws Exception {
        String cloud = Clouds.block(dir.resolve("a.opc"), 0, 0, 0.5, 2.0);
        Path properties = dir.resolve("job.ini");
        Files.writeString(properties, "source_option=0\nsource_file=" + cloud.replace("\\", "/")
                + "\ntarget_location=" + dir.toString().replace("\\", "/") + "\ntarget_name=out\ntarget_crs=28992\nget_boxes=true\n");
        Path parameters = dir.resolve("parameters.xml");
        Files.writeString(parameters, "<parameters/>");

        /* Without a licence the tool reads nothing and detects nothing. */
        ToolPointCloudDetection.main(new String[] {"-source_properties_file:" + properties, "-source_parameters_file:" + parameters});
        assertFalse(dir.resolve("out_boxes.ovf").toFile().exists());

        /* Behind the check: the project read from the tool's properties runs the chosen detector only. */
        Properties read = new Properties();
        read.load(Files.newBufferedReader(properties));
        PointCloudDetectionDataType project = new PointCloudDetectionDataType(null);
        assertTrue(project.openProjectFromTool(read));
        assertFalse(PointCloudDetectionDataType.hasResults(read));
        assertTrue(AnalyzePointCloudDetection.analyze(project, new TreeMap<>(), new ProgressMonitor()));
        assertEquals(1, objectCount(dir.resolve("out_boxes.ovf")));
        assertFalse(dir.resolve("out_voxels.ovf").toFile().exists());
        assertTrue(PointCloudDetectionDataType.hasResults(read));
    }

    @Test
    void nothingToDetectIsNoFailureButNoSourceOrTargetIs() throws Exception {
        PointCloudDetectionDataType project = new PointCloudDetectionDataType(null);
        project.setTargetLocation(dir.resolve("out").toString());
        project.setTargetName("out");
        project.setTargetCRS("28992");
        project.setOptionGetBoxes(true);

        /* A source file of another kind gives no point cloud: no box is made. */
        Files.writeString(dir.resolve("a.las"), "x");
        project.setSourceFile(dir.resolve("a.las").toString());
        assertTrue(AnalyzePointCloudDetection.analyze(project, new TreeMap<>(), new ProgressMonitor()));
        assertTrue(dir.resolve("out").toFile().isDirectory());
        assertFalse(dir.resolve("out/out_boxes.ovf").toFile().exists());
        assertFalse(PointCloudDetectionDataType.hasResults(project.getProperties()));

        /* Selection files asked for but none given: no box is made either. */
        project.setSourceFile(Clouds.block(dir.resolve("a.opc"), 0, 0, 0.5, 2.0));
        project.setUsePointCloudSelectionFiles(true);
        assertTrue(AnalyzePointCloudDetection.analyze(project, new TreeMap<>(), new ProgressMonitor()));
        assertFalse(dir.resolve("out/out_boxes.ovf").toFile().exists());

        /* A source that no reader opens: the analysis fails. */
        project.setSourceFile(dir.resolve("a.las").toString());
        assertFalse(AnalyzePointCloudDetection.analyze(project, new TreeMap<>(), new ProgressMonitor()));

        /* No target folder: the analysis fails. */
        project.setTargetLocation(null);
        assertFalse(AnalyzePointCloudDetection.analyze(project, new TreeMap<>(), new ProgressMonitor()));
    }

    /** The number of objects in a result file. */
    private int objectCount(Path file) throws Exception {
        assertTrue(file.toFile().isFile(), file + " missing");
        I_DataSet dataSet = client.openDataSet(file.toString());
        try {
            return (int) dataSet.getObjectCount();
        } finally {
            client.closeDataSet(file.toString());
        }
    }

    /** The program around the extension: a desktop with its task manager and data set list, a side bar. */
    private Application application(DefaultSideBarArea[] sidebar) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(PointCloudDetectionTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    /** The first component of a kind showing a text, in the tree under a container. */
    private static <T extends Component> T find(Container container, Class<T> kind, String text) {
        for (Component child : container.getComponents()) {
            if (kind.isInstance(child) && text.equals(child instanceof AbstractButton ? ((AbstractButton) child).getText()
                    : child instanceof JLabel ? ((JLabel) child).getText() : null)) {
                return kind.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, kind, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
