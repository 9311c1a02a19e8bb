/*
 * Builds a panorama run on disk under a temporary directory, loads it through an Orbit client, and
 * drives the image annotation extension through its Swing control panel. The host program is faked
 * with dynamic proxies: an application, a workspace, a mapping extension and its viewer. Each
 * proxy answers only a few method names. The viewer's project comes from the shared `shown`
 * reference, so a test can make the viewer leave the run by clearing it. The panel is reached
 * through a private field and worked by finding components in its tree and clicking them.
 */
package com.torvibex.app.ext.image_pixel_creator;

import com.torvibex.app.ext.image_pixel_creator.control.ControlPanel;
import com.torvibex.app.ext.image_pixel_creator.model.ImagePixelDesignWindow;
import com.torvibex.app.ext.image_pixel_creator.model.ImageSegmentationDesignWindow;
import com.torvibex.app.ext.image_pixel_creator.model.SegmentationBuffer;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.util.detection.ImagePixelManager;
import com.torvibex.app.ext.panorama.util.detection.ImagePixelUtils;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.detection.model.PixelDetectionObject;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.detector.segmentation.SegmentationUtils;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.status.StatusList;

import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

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
 * The image annotation editor as its side bar panel runs it: a mapping run shown in the program
 * lists its images; a new annotation of an image draws rectangles on it and saves them beside
 * the image, after which the image is listed as annotated and opens for editing; a segmentation
 * of an image is saved as its segmentation image. Needs a display (the panel).
 */
class ImageAnnotationTest {

    /**
     * JUnit gives each test a fresh directory, so the run, the saved annotations and the
     * segmentation images never carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Opened in `open` and closed in `close` after the run is unloaded.
     */
    private I_OrbitClient client;
    private ServerProject run;
    /** The project the mobile mapping viewer shows. */
    private final AtomicReference<Object> shown = new AtomicReference<>();

    /**
     * The drivers are registered before the client opens and the run loads, and `close` removes
     * them after the client closes. That way each test starts with the same driver set.
     */
    @BeforeEach
    void open() throws Exception {
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
        run = ServerProject.loadProject(makeRun().getPath());
        StatusList problems = new StatusList();
        ImportPhotoPositions2.importPhotos("panorama1", run.getProject(), new Properties(), problems, null);
        // The message carries the collected problems, so a failed import shows why.
        assertEquals(0, problems.size(), "" + problems);
        run.getProject().getType().resetResources();
        PixelsManager.clearImagePixelConfigs();
    }

    @AfterEach
    void close() throws Exception {
        run.unloadProject();
        client.close();
        ResourceDriverManager.removeDriver(CSVDriver.class.getName());
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    @Test
    void rectanglesDrawnOnAnImageAreSavedBesideIt() throws Exception {
        ControlPanel panel = panel();
        // `find` walks depth first, so index 0 is the first combo box in tree order. The run is
        // picked at index 1 of its two entries.
        JComboBox<?> runs = find(panel.getComponent(), JComboBox.class).get(0);
        assertEquals(2, runs.getItemCount());
        runs.setSelectedIndex(1);

        /* The images of the run; an image with the annotation configuration can be annotated. */
        JList<?> images = find(panel.getComponent(), JList.class).get(0);
        // The two images written by `makeRun`, P1 and P2.
        assertEquals(2, images.getModel().getSize());
        assertEquals(2, panel.getNumberOfImageAnnotationItems());
        images.setSelectedIndex(0);
        JButton newButton = button(panel, "New");
        assertTrue(newButton.isEnabled());
        // Edit stays disabled because P1 has no saved annotation yet.
        assertFalse(button(panel, "Edit").isEnabled());

        /* New: the image on the map, two rectangles drawn, the second off the image is clipped. */
        newButton.doClick();
        ImagePixelDesignWindow window = panel.getImagePixelDesignWindow();
        assertTrue(window.isEditing());
        assertTrue(panel.getImagePixelPanel().isActivated());
        // 64 is the width of the image written by `makeRun`.
        assertEquals(64, window.getOriginalImageSize().width);
        assertNotNull(window.addRectangle(new Rectangle2D.Double(10, 20, 30, 10), "car"));
        assertNotNull(window.addRectangle(new Rectangle2D.Double(50, 40, 30, 30), "sign"));
        // A rectangle lying wholly outside the 64 x 48 image is not added, so `addRectangle`
        // returns null.
        assertNull(window.addRectangle(new Rectangle2D.Double(100, 100, 5, 5), "none"));
        // Clipping to the image: x 50 plus width 30 exceeds 64, leaving 64 - 50 = 14; y 40 plus
        // height 30 exceeds 48, leaving 48 - 40 = 8.
        assertEquals(new Rectangle2D.Double(50, 40, 14, 8), window.getPixelRectangles().get(1).getRectangle());

        /* Saved beside the image: the image is annotated and opens for editing with its rectangles.
           (The viewer has left the run: the overview of its annotations is the viewer's data type.) */
        shown.set(null);
        assertTrue(window.save());
        assertFalse(window.isEditing());
        String image = dir.resolve("run1/panorama1/original/P1.jpg").toString();
        // `getImageXmlFile` names the annotation file kept beside the image path.
        assertTrue(new File(ImagePixelUtils.getImageXmlFile(image)).isFile());
        PixelDetectionObject saved = PixelsManager.findPixelDetectionObject("P1", "panorama1", image);
        assertEquals("car", saved.getPixelRectangles()[0].getTags());
        assertTrue(button(panel, "Edit").isEnabled());
        button(panel, "Edit").doClick();
        assertEquals(2, window.getPixelRectangles().size());
        // The deletion happens only in the editor; because `cancel` follows, the saved file must
        // still hold both rectangles.
        window.deleteRectangle(0);
        window.cancel();
        assertEquals(2, PixelsManager.findPixelDetectionObject("P1", "panorama1", image).getPixelRectangles().length);

        /* Only the annotated images, when asked. */
        find(panel.getComponent(), javax.swing.JCheckBox.class).get(0).doClick();
        // After the check box is clicked, only P1 has a saved annotation, so one entry remains.
        assertEquals(1, images.getModel().getSize());
        assertEquals("P1.jpg", ((ItemHolder) images.getModel().getElementAt(0)).getTitle());
    }

    @Test
    void aSegmentationIsSavedAsItsImage() throws Exception {
        File image = dir.resolve("run1/panorama1/original/P2.jpg").toFile();
        // Called for detector "trees" and image P2 before the panel opens; the result is not kept.
        // The test then expects "trees" as the window's selected configuration.
        SegmentationUtils.getTargetSegmentationFile("trees", image, null);
        ControlPanel panel = panel();
        find(panel.getComponent(), JComboBox.class).get(0).setSelectedIndex(1);
        // Read through the private field, since the radio button is not looked up by text.
        JRadioButton segmentations = (JRadioButton) field(panel, "segmentationsButton");
        segmentations.doClick();
        // With segmentations shown, the list renderer bolds images by their segmentation files
        // rather than their 2D objects.
        assertFalse(panel.showObjects());
        JList<?> images = find(panel.getComponent(), JList.class).get(0);
        // Index 1 is P2, the image the segmentation file was prepared for.
        images.setSelectedIndex(1);
        button(panel, "New").doClick();

        /* The configured segmentation gets a buffer of the image's size; painted pixels are saved. */
        ImageSegmentationDesignWindow window = panel.getImageSegmentationDesignWindow();
        assertTrue(window.isEditing());
        assertEquals("trees", window.getSelectedConfigObject().getDetectorName());
        SegmentationBuffer trees = window.getImageSegmentationObject().getBuffers().get(0);
        // One int per pixel: 64 * 48 = 3072.
        assertEquals(64 * 48, trees.getPixelBuffer().length);
        // Buffer index is row * width + column, so 5 * 64 + 7 = 327 is the pixel at x 7, y 5; the
        // next line sets x 8.
        trees.getPixelBuffer()[5 * 64 + 7] = 1;
        trees.getPixelBuffer()[5 * 64 + 8] = 1;
        assertTrue(window.save());
        File segmentation = new File(trees.getFileName());
        assertEquals(new File(image.getParentFile(), "P2_seg_0.png"), segmentation);
        BufferedImage written = ImageIO.read(segmentation);
        // Only x 7 and x 8 on row 5 were painted, so (7, 5) reads 1 and (9, 5) stays 0.
        assertEquals(1, written.getRaster().getSample(7, 5, 0));
        assertEquals(0, written.getRaster().getSample(9, 5, 0));
        assertTrue(button(panel, "Edit").isEnabled());
    }

    @Test
    void theProgramOpensTheExtension() throws Exception {
        // Initialised first, so that the extension class names it lists include this extension.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ImagePixelCreatorExtension.class.getName()));
        // A one-element array, so that `application` can put the side bar it creates where this
        // test can read it.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        AppExtensionManager manager = new AppExtensionManager(application(sidebar, null));
        /* As the program creates extensions: no service, no settings. */
        manager.createExtension(ImagePixelCreatorExtension.class.getName(), null, "image_pixel_creator", dir.toString(), null, 0, null, null);
        manager.openExtensions();
        assertNotNull(manager.findExtension("image_pixel_creator"));
        // Opening the extension must have put items into at least one of the three side bar
        // groups.
        assertTrue(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
        manager.closeExtensions();
    }

    /** The panel of the extension opened in a program that shows the run in its mobile mapping viewer. */
    private ControlPanel panel() throws Exception {
        // The viewer proxy reads this reference on every `getProject` call, so later changes to it
        // take effect at once.
        shown.set(run.getProject());
        IPanoramaViewer viewer = proxy(IPanoramaViewer.class, name -> name.equals("getProject") ? shown.get() : null);
        // One proxy implements both interfaces. It returns the viewer from `getPanoramaViewer`,
        // false from any boolean method, and null from everything else, with no empty arrays.
        ToolAppExtension mapping = (ToolAppExtension) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ToolAppExtension.class, IPanoramaExtension.class},
                (p, method, a) -> method.getName().equals("getPanoramaViewer") ? viewer
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        ImagePixelCreatorExtension extension = new ImagePixelCreatorExtension();
        // The application built here lists the mapping extension, through which the panel finds
        // the viewer and its run.
        extension.createExtension(application(new DefaultSideBarArea[1], mapping), null, "image_pixel_creator", dir.toString(), null, 0, null, null);
        extension.openExtension();
        // `controlPanel` is a private field of the extension, read by reflection.
        return (ControlPanel) field(extension, "controlPanel");
    }

    /** A desktop of the program with its map, and a workspace whose side bar takes the panel. */
    private Application application(DefaultSideBarArea[] sidebar, ToolAppExtension mapping) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // A 200 x 100 view whose box system area covers the same 0..200, 0..100 range; the map
        // component gets the same size below.
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        map.setSize(200, 100);
        desktop.setViewportComponent2D(map);
        desktop.setViewportFunctionManager2D(new ViewportFunctionManager(map));
        // The lambda reads `sidebar[0]` only when `getSidebarArea` is called. That lets the
        // workspace hand out the side bar built on the next line, which itself needs the
        // workspace.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        JPanel container = new JPanel();
        // With no mapping extension, `listExtensions` returns an empty array rather than null.
        ToolAppExtension[] extensions = mapping == null ? new ToolAppExtension[0] : new ToolAppExtension[] {mapping};
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : name.equals("getDesktop") ? desktop
                : name.equals("getOrbitClient") ? client : name.equals("listExtensions") ? extensions
                : name.equals("getContainer") ? container : null);
    }

    /** A run of a panorama camera with two images (64 x 48), the first with the annotation configuration. */
    private File makeRun() throws Exception {
        File runDirectory = dir.resolve("run1").toFile();
        File original = new File(runDirectory, "panorama1/original");
        original.mkdirs();
        // The run file that `ServerProject.loadProject` is given; it holds only a version line.
        Files.write(new File(runDirectory, "orbit_mm_run.omr").toPath(), "version=3\n".getBytes(StandardCharsets.UTF_8));
        for (String id : new String[] {"P1", "P2"}) {
            // Both images are blank 64 x 48 RGB JPEG files.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(original, id + ".jpg"));
        }
        // The annotation configuration file goes into the folder holding both images.
        Files.write(new File(original, ImagePixelManager.CONFIG_FILE_NAME).toPath(),
                "Attribute1=Label\nTags=Label\n".getBytes(StandardCharsets.UTF_8));
        File locations = new File(runDirectory, "panorama1/import/import_locations.csv");
        locations.getParentFile().mkdirs();
        // Semicolon-separated rows with CRLF line ends, one per image, ten units apart in X and
        // matching the photo and file names P1 and P2.
        Files.write(locations.toPath(), ("X;Y;Z;OrbitPhotoId;OrbitFileName;OrbitOrientationPan;OrbitOrientationTilt;OrbitOrientationRoll;OrbitTimestamp\r\n"
                + "600000;5700000;52;P1;P1;90;0;0;2024-05-01 10:00:00\r\n"
                + "600010;5700000;52;P2;P2;90;0;0;2024-05-01 10:00:02\r\n").getBytes(StandardCharsets.UTF_8));
        // Sets the coordinate reference system of the locations resource before the import in
        // `open` reads it.
        DataSetCRS.setResourceCRS(locations.getPath(), "32631");
        return new File(runDirectory, "orbit_mm_run.omr");
    }

    private static JButton button(ControlPanel panel, String text) {
        // Matches the button text exactly and takes the first in tree order; `orElseThrow` fails
        // the test when no such button exists.
        return find(panel.getComponent(), JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static Object field(Object owner, String name) throws Exception {
        // `getDeclaredField` looks only in the owner's own class, so the field must be declared
        // there and not inherited.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Pre-order, depth first: each child is added before its descendants. The starting component
     * itself is never included.
     */
    private static <T> List<T> find(Component component, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (component instanceof Container) {
            for (Component c : ((Container) component).getComponents()) {
                if (type.isInstance(c)) list.add(type.cast(c));
                list.addAll(find(c, type));
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // Answers depend only on the method name, so overloads share one answer. A null answer
        // becomes an empty array for array return types and false for `boolean`. Other primitive
        // return types get no default.
        return (T) Proxy.newProxyInstance(ImageAnnotationTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            if (value == null && method.getReturnType().isArray()) {
                return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            }
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
