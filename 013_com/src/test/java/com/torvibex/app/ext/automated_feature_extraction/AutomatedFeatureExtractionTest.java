/*
 * Runs the project flow from start to end. extension(client) assembles a desktop with a data set
 * list, map, fence function, editor, selection and measures, plus a proxied application and
 * workspace, and creates the extension with two editable parameters for the template 2D detector.
 * The single test builds a ControlPanel on it, chooses the detector and an empty OVF cloud, and
 * checks the project written beside the cloud. It then runs the analysis with a prepared legend
 * and a stale file, and runs it again after the analyze folder is deleted. TemplateDetector's
 * static fields carry what the detector received back to the assertions. find and proxy are also
 * used by AutomatedFeatureExtractionRulesTest.
 */
package com.torvibex.app.ext.automated_feature_extraction;

import com.torvibex.app.ext.automated_feature_extraction.analyze.AnalyzeAutomatedDetection;
import com.torvibex.app.ext.automated_feature_extraction.control.ControlPanel;
import com.torvibex.app.ext.automated_feature_extraction.datatype.AutomatedFeatureExtractionDataType;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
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
import com.torvibex.orbitx.uif.util.detection.FeatureDetectionManager;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

import javax.swing.JComboBox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Automated feature extraction behind its licence check, as the side bar panel runs it on the
 * desktop: the automated detector chosen in the list and a point cloud chosen open a project beside
 * the cloud (the .oae file, its folders, the detector's parameters saved); the analysis hands the
 * cloud, the saved parameters, the trajectory file and the result folder to the detector, and gives
 * the results layer its legend. Needs a display (the panel).
 */
class AutomatedFeatureExtractionTest {

    /**
     * Holds the system path, the cloud, the project and the extension folder.
     */
    @TempDir
    Path dir;

    @Test
    void extractsFeaturesOfAPointCloudInAProject() throws Exception {
        // Runs before any detector or driver is registered, with the temporary folder as system
        // path.
        Start.init(new String[] {"-systempath:" + dir});
        DetectorManager.addDetector(TemplateDetector.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        // The finally block closes the client and removes the driver even when an assertion fails.
        try {
            ControlPanel panel = new ControlPanel(extension(client));

            /* The list offers the automated template detector; choosing it, then the point cloud. */
            JComboBox<?> detectors = find(panel.getComponent(), JComboBox.class);
            // Two entries; index 1, the second, is the entry chosen below as the template
            // detector.
            assertEquals(2, detectors.getItemCount());
            assertNotNull(panel.getAutomatedDetector(DetectorManager.FEATURETYPE_TEMPLATE_2D));
            detectors.setSelectedIndex(1);
            String cloud = dir.resolve("cloud.ovf").toString();
            // The point cloud is an OVF file with no models, written before it is opened.
            OVFFile.writeFile(cloud, 1, false, false, false, new Model[0]);
            panel.setPointCloudDataSet(client.openDataSet(cloud));
            AutomatedFeatureExtractionDataType dataType = panel.getDataType();
            // The project folder takes the cloud's base name plus the detector's directory name,
            // and the first project is numbered 01: cloud.ovf gives cloud.template_2ds/project_01.
            File project = dir.resolve("cloud.template_2ds/project_01").toFile();
            assertEquals(project, dataType.getProjectDirectory());
            assertTrue(new File(project, "project.oae").isFile());
            assertEquals(DetectorManager.FEATURETYPE_TEMPLATE_2D, AutomatedFeatureExtractionDataType.getFeatureType(dataType.getOAEFile()));
            // The saved file holds the detector's default threshold 0.8, read back as the text
            // "0.8".
            TreeMap<String, Object> saved = PropertiesUtils.getSavedParameters(dataType.getParametersFile().getPath());
            assertEquals("0.8", saved.get("template_threshold"));
            // Shows '-' until an analysis has counted detected objects.
            assertEquals("-", dataType.getDetectedObjects());

            /* The analysis: the detector gets the cloud along its trajectory, no search area; the results get their legend. */
            File extension = dir.resolve("ext").toFile();
            // This must be the dir/ext path given to createExtension in extension(client), because
            // the analysis hands it to the detector as its extension directory.
            assertTrue(extension.mkdirs());
            // A legend named with the template 2D type prefix; after the run its content is
            // expected in the analyze folder under the general name.
            Files.writeString(new File(extension, "template_2D_detected_features.olg").toPath(), "legend");
            // A leftover file in the analyze folder; the run must clear it, as the later
            // assertFalse on stale.exists() checks.
            File stale = new File(dataType.getAnalyzeDirectory(), "stale.txt");
            assertTrue(stale.createNewFile());
            assertTrue(AnalyzeAutomatedDetection.analyze(panel, dataType, saved, new ProgressMonitor()));
            assertEquals("0.8", TemplateDetector.lastRun.get("template_threshold"));
            // The detector is told to write into the analyze folder, where TemplateDetector writes
            // its empty results layer.
            assertEquals(dataType.getAnalyzeDirectory().getPath(), TemplateDetector.lastRun.get("detectedFeatures.results_target_dirpath"));
            assertEquals(extension.getPath(), TemplateDetector.lastRun.get("detector.extension_directory"));
            // Checked with startsWith because the test knows only the trajectory folder, not the
            // file name inside it.
            assertTrue(((String) TemplateDetector.lastRun.get("detector.trajectory_path")).startsWith(dataType.getTrajectDirectory().getPath()));
            // No fence was drawn, so the detector is given no search area.
            assertNull(TemplateDetector.lastArea);
            assertFalse(stale.exists());
            // Zero, because the detector writes an empty layer and returns no features.
            assertEquals("0", dataType.getDetectedObjects());
            assertEquals("legend", Files.readString(new File(dataType.getAnalyzeDirectory(), "detected_features.olg").toPath()));

            /* Without its analyze folder the analysis refuses to run. */
            TemplateDetector.lastRun = null;
            // The folder is emptied first because File.delete removes only empty directories.
            for (File file : dataType.getAnalyzeDirectory().listFiles()) {
                assertTrue(file.delete());
            }
            assertTrue(dataType.getAnalyzeDirectory().delete());
            assertFalse(AnalyzeAutomatedDetection.analyze(panel, dataType, saved, new ProgressMonitor()));
            assertNull(TemplateDetector.lastRun);
            panel.close();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** The extension on a desktop of the program, with its detector settings: two editable parameters. */
    private AutomatedFeatureExtractionExtension extension(I_OrbitClient client) throws Exception {
        // The desktop parts are set in this order: the function manager wraps the map, and the
        // editor, fence group and measure manager are all built on it.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        desktop.setFeatureDetectionManager(new FeatureDetectionManager());
        /* The map with its functions: the fence drawing and the measures of the program. */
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
        // The same one-element array lets the workspace answer with the side bar built after it.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // Only getWorkspace, getDesktop and getOrbitClient answer; every other method gets the
        // proxy's defaults.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
        DataKey properties = new DataKey("properties", null);
        // Builds properties/detectors/<template 2D type>/editable, whose parameter children name
        // the two parameters the panel may edit; template_fixed is not listed.
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey(DetectorManager.FEATURETYPE_TEMPLATE_2D, null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "template_min_size"));
        editable.addChild(new DataKey("parameter", "template_threshold"));
        AutomatedFeatureExtractionExtension extension = new AutomatedFeatureExtractionExtension();
        // The extension directory dir/ext is the folder the test later creates and fills with a
        // legend.
        extension.createExtension(application, null, "automated_feature_extraction", dir.resolve("ext").toString(), null, 0, properties, null);
        return extension;
    }

    /** The first component of a type in a component tree. */
    static <T> T find(Component component, Class<T> type) {
        // Depth-first, checking a parent before its children in their order, so the first match
        // found wins; null when nothing in the tree matches.
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Each call is answered by method name alone, with its arguments ignored. A null answer
        // becomes false for boolean methods, an empty array of the component type for array
        // methods, and null otherwise, so methods returning other primitives must be given an
        // answer by name.
        return (T) Proxy.newProxyInstance(AutomatedFeatureExtractionTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            return value != null ? value : result == boolean.class ? Boolean.FALSE
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }
}
