/*
 * Builds a small mapping run on disk for every test: an .omr file, two 64 by 48 JPEG images of one
 * panorama camera with their positions in a CSV, and a point cloud written as OPC from a ten by
 * ten grid; then imports the photo positions and registers only the AnnotationConverter pair with
 * DetectorManager. Tests draw one rectangle on an image, run the conversion through the data type
 * and AnalyzeImagePixelDetection or through ToolImagePixelDetection, and read what reached the
 * converter from its static fields. Teardown unloads the run, closes the client and removes the
 * drivers and detectors.
 */
package com.torvibex.app.ext.image_pixel_detection;

import com.torvibex.app.ext.image_pixel_detection.analyze.AnalyzeImagePixelDetection;
import com.torvibex.app.ext.image_pixel_detection.analyze.ToolImagePixelDetection;
import com.torvibex.app.ext.image_pixel_detection.control.ControlPanel;
import com.torvibex.app.ext.image_pixel_detection.datatype.ImagePixelDetectionDataType;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.util.detection.ImagePixelManager;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionRectangle;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.detector.model.ImageAnnotation;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDriver;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.status.StatusList;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Image annotations of a mapping run turned into objects: the side bar extension opens in the
 * program; the analysis (as the panel's task runs it) and the tool ToolImagePixelDetection (behind
 * its licence check) hand the run's point cloud, its annotations, the target folder, CRS and
 * spatial option to the pixel coordinate converter. Needs a display (the panel).
 */
class ImagePixelDetectionTest {

    @TempDir
    Path dir;

    private I_OrbitClient client;
    private ServerProject run;
    private File omr;

    @BeforeEach
    void setUp() throws Exception {
        // The system path and USERDATAPATH both point at the temporary directory, so paths built
        // from them resolve inside it.
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        /* Only the test converters answer (the program registers the real ones). */
        DetectorManager.clearDetectors();
        DetectorManager.addDetector(AnnotationConverter.class.getName());
        DetectorManager.addDetector(AnnotationConverter.Segmentations.class.getName());
        // The field is static and would otherwise still hold the previous test's run, breaking
        // every null check.
        AnnotationConverter.lastRun = null;
        // CSV, OVF and point cloud drivers are registered before the run is loaded and its photo
        // locations imported; tearDown removes the same three.
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        ResourceDriverManager.addDriver(PointCloudDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
        // makeRun must come first: loadProject reads the .omr file, and importPhotos reads the
        // panorama1 import folder it creates; any problem reported fails the setup.
        omr = makeRun();
        run = ServerProject.loadProject(omr.getPath());
        StatusList problems = new StatusList();
        ImportPhotoPositions2.importPhotos("panorama1", run.getProject(), new Properties(), problems, null);
        assertEquals(0, problems.size(), "" + problems);
        run.getProject().getType().resetResources();
        // PixelsManager holds its image pixel configurations statically, so they are cleared here
        // before each test.
        PixelsManager.clearImagePixelConfigs();
    }

    @AfterEach
    void tearDown() throws Exception {
        run.unloadProject();
        client.close();
        ResourceDriverManager.removeDriver(CSVDriver.class.getName());
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        ResourceDriverManager.removeDriver(PointCloudDriver.class.getName());
        DetectorManager.removeDetector(AnnotationConverter.class.getName());
        DetectorManager.removeDetector(AnnotationConverter.Segmentations.class.getName());
    }

    @Test
    void theAnalysisConvertsTheAnnotationsOfARun() throws Exception {
        // Annotated before the data type opens the run, so the annotation count includes this
        // rectangle.
        annotate("P1");
        ImagePixelDetectionExtension extension = extension();
        ControlPanel panel = new ControlPanel(extension);
        ImagePixelDetectionDataType dataType = new ImagePixelDetectionDataType(panel);
        // The options as the task manager would pass them: target folder, target CRS, target
        // option 1 and source option 1. With target_option "1" the converter receives spatial
        // option 7, whereas the tool test, which gives none, receives 1.
        Properties properties = new Properties();
        properties.setProperty("target_location", dir.toString());
        properties.setProperty("target_crs", "32631");
        properties.setProperty("target_option", "1");
        properties.setProperty("source_option", "1");
        assertTrue(dataType.openProjectFromTaskManager(omr.getPath(), properties));

        /* The annotated image: its rectangle (bounds), as 3D boxes (spatial option 7), into the run's target folder. */
        TreeMap<String, Object> parameters = new TreeMap<>();
        parameters.put("pixel.max_distance", "50.0");
        assertTrue(AnalyzeImagePixelDetection.analyze(dataType, parameters, null, new ProgressMonitor()));
        assertEquals(DetectorManager.FEATURETYPE_PIXEL_COORDINATE_CONVERT, AnnotationConverter.lastType);
        // The target folder is the run folder's name plus ".image_pixel_detection" inside
        // target_location: run1 gives dir/run1.image_pixel_detection.
        File target = dir.resolve("run1.image_pixel_detection").toFile();
        assertEquals(target, dataType.getTargetWriteDirectory());
        assertTrue(target.isDirectory());
        // Here the folder reaches the converter as a File, so it is compared directly; the tool
        // test compares its string form.
        assertEquals(target, AnnotationConverter.lastRun.get("detectedFeatures.results_target_dirpath"));
        assertEquals("32631", AnnotationConverter.lastRun.get("detector.results_target_crs"));
        assertEquals(7, AnnotationConverter.lastRun.get("detector.results_target_spatial"));
        // The extension directory is the folder passed to createExtension in extension().
        assertEquals(dir.resolve("ext").toString(), AnnotationConverter.lastRun.get("detector.extension_directory"));
        // One annotated image holding one rectangle; the data type reports the same count as the
        // string "1".
        ImageAnnotation[] annotations = (ImageAnnotation[]) AnnotationConverter.lastRun.get("detector.image_annotations");
        assertEquals(1, annotations.length);
        assertEquals(1, annotations[0].getPixelObjects().length);
        assertEquals("1", dataType.getNumberOfAnnotations());

        /* 2D segmentations chosen but none drawn: the converter is not asked, the count says why. */
        dataType.setOption2DSegmentations();
        AnnotationConverter.lastRun = null;
        // analyze returns false and the converter is not called, which the still-null lastRun
        // shows.
        assertFalse(AnalyzeImagePixelDetection.analyze(dataType, new TreeMap<>(), null, new ProgressMonitor()));
        assertNull(AnnotationConverter.lastRun);
        assertFalse(dataType.hasSegmentationFiles());
        assertTrue(dataType.noAnnotationsChecked());
        // Detaches the panel from the desktop's task manager so it receives no events once the
        // test ends.
        panel.getTaskManager().removeTaskListener(panel);
    }

    @Test
    void theTaskOfARunWithoutATargetKeepsItsOptions() throws Exception {
        ControlPanel panel = new ControlPanel(extension());
        ImagePixelDetectionDataType dataType = new ImagePixelDetectionDataType(panel);
        Properties properties = new Properties();
        properties.setProperty("source_option", "1");
        assertTrue(dataType.openProjectFromTaskManager(omr.getPath(), properties));

        /* No target location or CRS was given: the options are written without them. */
        Properties written = dataType.getProperties();
        assertEquals("1", written.getProperty("source_option"));
        assertNull(written.getProperty("target_location"));
        assertNull(written.getProperty("target_crs"));
        panel.getTaskManager().removeTaskListener(panel);
    }

    @Test
    void theToolConvertsARunFromATemplate() throws Exception {
        // The template folder holds a parameters file with pixel.max_distance 20.0 and a
        // properties.ini with the target CRS and source option 1, as the tool reads them.
        annotate("P2");
        File template = dir.resolve("template").toFile();
        template.mkdirs();
        TreeMap<String, Object> parameters = new TreeMap<>();
        parameters.put("pixel.max_distance", "20.0");
        PropertiesUtils.createAndWritePropertiesFile(PropertiesUtils.getParametersFile(template).getPath(), parameters);
        writeProperties(template, "target_crs", "32631", "source_option", "1");
        String[] args = {"-source_omr_file:" + omr, "-source_project_template:" + template};

        /* Without a licence the tool stops before its work. */
        ToolImagePixelDetection.main(args);
        // lastRun was reset in setUp, so null here shows main returned before reaching the
        // converter.
        assertNull(AnnotationConverter.lastRun);

        /* Behind the check: 3D coordinates (spatial option 1) into the run's default target folder. */
        Method execute = ToolImagePixelDetection.class.getDeclaredMethod("runPixelDetection", File.class, File.class);
        execute.setAccessible(true);
        execute.invoke(null, omr, template);
        // With no target_location the folder is made beside the .omr file:
        // runs/run1/run1.image_pixel_detection.
        File target = new File(omr.getParentFile(), "run1.image_pixel_detection");
        assertTrue(target.isDirectory());
        assertEquals(target.getPath(), String.valueOf(AnnotationConverter.lastRun.get("detectedFeatures.results_target_dirpath")));
        assertEquals(1, AnnotationConverter.lastRun.get("detector.results_target_spatial"));
        // Compared through String.valueOf so the check holds whether the value arrives as text or
        // as a number.
        assertEquals("20.0", String.valueOf(AnnotationConverter.lastRun.get("pixel.max_distance")));
        assertEquals(1, ((ImageAnnotation[]) AnnotationConverter.lastRun.get("detector.image_annotations")).length);

        /* Missing inputs: no target CRS, an unknown target option, pixel coordinates where only a
           rectangle is drawn, segmentations none drawn; then no parameters. */
        for (String[] properties : new String[][] {{"source_option", "1"}, {"target_crs", "32631", "source_option", "1", "target_option", "5"},
                {"target_crs", "32631"}, {"target_crs", "32631", "annotation_option", "1"}}) {
            // properties.ini is rewritten for each case, lastRun reset, and the run repeated; the
            // array text names the failing case in the message.
            writeProperties(template, properties);
            AnnotationConverter.lastRun = null;
            execute.invoke(null, omr, template);
            assertNull(AnnotationConverter.lastRun, Arrays.toString(properties));
        }
        // Restores a valid properties.ini and deletes the parameters file, asserting the delete
        // worked, so only the missing parameters stop the run.
        writeProperties(template, "target_crs", "32631", "source_option", "1");
        assertTrue(PropertiesUtils.getParametersFile(template).delete());
        execute.invoke(null, omr, template);
        assertNull(AnnotationConverter.lastRun);
    }

    @Test
    void theProgramOpensTheExtension() throws Exception {
        // Loads the registrations; the assertion checks that the extension class name was
        // registered.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ImagePixelDetectionExtension.class.getName()));
        // A one-element array lets the Workspace proxy, built before the side bar exists, return
        // the side bar that application() stores in it afterward.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        AppExtensionManager manager = new AppExtensionManager(application(sidebar));
        /* As the program creates extensions: no service, no settings. */
        manager.createExtension(ImagePixelDetectionExtension.class.getName(), null, "image_pixel_detection", dir.toString(), null, 0, null, null);
        manager.openExtensions();
        assertNotNull(manager.findExtension("image_pixel_detection"));
        // Opening must have put items into at least one of the side bar's three groups.
        assertTrue(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
        manager.closeExtensions();
    }

    /** One rectangle drawn on an image of the run, saved beside it. */
    private void annotate(String id) {
        // The image path lies under the run made by makeRun; the rectangle starts at x 10, y 20
        // and is 30 wide and 10 high, inside the 64 by 48 image, labelled "car".
        String image = dir.resolve("runs/run1/panorama1/original/" + id + ".jpg").toString();
        PixelDetectionObject object = PixelsManager.getPixelDetectionObject(id, "panorama1", image, null);
        PixelDetectionRectangle rectangle = PixelsManager.createPixelDetectionRectangle(image, new Rectangle2D.Double(10, 20, 30, 10), "car");
        assertNotNull(PixelsManager.savePixelObjects(object, new PixelDetectionRectangle[] {rectangle}, null, null, null));
    }

    /** The template's properties.ini with the given key/value pairs. */
    private static void writeProperties(File template, String... pairs) throws Exception {
        // Pairs are read two at a time, so an odd count throws; FileOutputStream truncates, so
        // each call replaces every earlier key in properties.ini.
        Properties properties = new Properties();
        for (int i = 0; i < pairs.length; i += 2) properties.setProperty(pairs[i], pairs[i + 1]);
        try (FileOutputStream out = new FileOutputStream(new File(template, "properties.ini"))) {
            properties.store(out, null);
        }
    }

    /** A mapping run: a panorama camera with two images (64 x 48) and a point cloud (a small grid). */
    private File makeRun() throws Exception {
        // Layout: runs/run1/orbit_mm_run.omr beside panorama1/original (images and pixel config),
        // panorama1/import/import_locations.csv and pointcloud/point_cloud.opc.
        File runDirectory = dir.resolve("runs/run1").toFile();
        File original = new File(runDirectory, "panorama1/original");
        original.mkdirs();
        File file = new File(runDirectory, "orbit_mm_run.omr");
        Files.write(file.toPath(), "version=3\n".getBytes(StandardCharsets.UTF_8));
        for (String id : new String[] {"P1", "P2"}) {
            // New TYPE_INT_RGB images are all black; only their size and file names matter to the
            // tests.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(original, id + ".jpg"));
        }
        // The pixel configuration file beside the images names a Label attribute and tag.
        Files.write(new File(original, ImagePixelManager.CONFIG_FILE_NAME).toPath(),
                "Attribute1=Label\nTags=Label\n".getBytes(StandardCharsets.UTF_8));
        File locations = new File(runDirectory, "panorama1/import/import_locations.csv");
        locations.getParentFile().mkdirs();
        // Semicolon-separated rows with CRLF endings; the two photos lie 10 units apart in X at
        // the same Y and Z.
        Files.write(locations.toPath(), ("X;Y;Z;OrbitPhotoId;OrbitFileName;OrbitOrientationPan;OrbitOrientationTilt;OrbitOrientationRoll;OrbitTimestamp\r\n"
                + "600000;5700000;52;P1;P1;90;0;0;2024-05-01 10:00:00\r\n"
                + "600010;5700000;52;P2;P2;90;0;0;2024-05-01 10:00:02\r\n").getBytes(StandardCharsets.UTF_8));
        // Assigns the CRS to the locations file so the imported positions are read in the same
        // system as the point cloud.
        DataSetCRS.setResourceCRS(locations.getPath(), "32631");
        File cloudDirectory = new File(runDirectory, "pointcloud");
        cloudDirectory.mkdirs();
        // The grid description sits outside the run folder and describes ten by ten points one
        // unit apart from the origin.
        File grid = dir.resolve("cloud.testgrid").toFile();
        Files.write(grid.toPath(), "origin.x=600000\norigin.y=5700000\ncount.x=10\ncount.y=10\nspacing=1\n".getBytes(StandardCharsets.UTF_8));
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        // writeFile returns null when it succeeds, as asserted; the provider is closed once the
        // OPC file is written.
        assertNull(OPCFile.writeFile(new File(cloudDirectory, "point_cloud.opc").getPath(), "32631", source, new Properties(), null));
        source.close();
        return file;
    }

    /** The extension created as the program does, in a folder of its own. */
    private ImagePixelDetectionExtension extension() throws Exception {
        // Created with a fresh application and the folder dir/ext, which later reaches the
        // converter as its extension directory.
        ImagePixelDetectionExtension extension = new ImagePixelDetectionExtension();
        extension.createExtension(application(new DefaultSideBarArea[1]), null, "image_pixel_detection",
                dir.resolve("ext").toString(), null, 0, null, null);
        return extension;
    }

    /** A desktop of the program: map, 3D view (which only renders), tasks, viewing, side bar. */
    private Application application(DefaultSideBarArea[] sidebar) throws Exception {
        // The desktop parts the extension reads are set on a real UIFDesktop; the 3D viewer is a
        // proxy that answers every call with null, an empty array or false.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        ViewportComponent map = new ViewportComponent(client.openViewport("map",
                new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false);
        desktop.setViewportComponent2D(map);
        desktop.setViewportFunctionManager2D(new ViewportFunctionManager(map));
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
        desktop.setViewingManager(new ViewingManager(desktop, new BasicViewerGroup()));
        // The lambda reads sidebar[0] when called, so the side bar can be created after the
        // workspace proxy it needs.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : name.equals("getDesktop") ? desktop
                : name.equals("getOrbitClient") ? client : null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // Answers by method name only; with no answer, array return types get an empty array of
        // the right component type, boolean gets FALSE and anything else null. A method returning
        // String[] with no answer thus gets new String[0].
        return (T) Proxy.newProxyInstance(ImagePixelDetectionTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            if (value == null && method.getReturnType().isArray()) {
                return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            }
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
