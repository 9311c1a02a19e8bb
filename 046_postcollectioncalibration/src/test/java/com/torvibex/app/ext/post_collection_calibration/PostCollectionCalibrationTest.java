/*
 * Runs the calibration extension against a real mapping run on disk and a faked program. makeRun
 * writes the run file, two 64 x 32 photos and a positions file, and the test loads the run as a
 * ServerProject. It builds the application and panorama viewer as dynamic proxies and creates and
 * opens the extension through AppExtensionManager. It then calls changedProject and changedViewers
 * as the panorama viewer would, and reads the panel's list. The drivers must be registered before
 * the positions file is written, which the @BeforeEach method does, and they are removed after
 * each test.
 */
package com.torvibex.app.ext.post_collection_calibration;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.post_collection_calibration.control.ControlPanel;
import com.torvibex.app.ext.post_collection_calibration.datatype.PostCollectionCalibrationDataType;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovt.OVTDriver;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.ListModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The calibration panel follows the mapping run of the panorama viewer: when the viewer opens a
 * run whose images are not processed yet, its cameras (image size, CRS and model of the photo
 * positions) are listed, with the photo viewers showing each; a run with processed images is not
 * calibrated.
 */
class PostCollectionCalibrationTest {

    /**
     * A fresh directory per test, used as the system path, the run location and the extension
     * directory.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void drivers() {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        ResourceDriverManager.addDriver(OVTDriver.class.getName());
    }

    @AfterEach
    void removeDrivers() {
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        ResourceDriverManager.removeDriver(OVTDriver.class.getName());
    }

    @Test
    void listsTheCamerasOfTheRunInThePanoramaViewer() throws Exception {
        // The program is initialised on the temporary system path before the extension manager,
        // which then registers the known extensions; the check below finds the calibration
        // extension among them.
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(PostCollectionCalibrationExtension.class.getName()));
        File run = makeRun(dir);
        // The run is loaded from its run file; unloadProject in the finally block releases it even
        // when an assertion fails.
        ServerProject serverProject = ServerProject.loadProject(new File(run, "orbit_mm_run.omr").getPath());
        try {
            /* The program with a panorama viewer showing the run, one photo of the camera open. */
            Project project = serverProject.getProject();
            IPhotoViewer photo = proxy(IPhotoViewer.class, name -> name.equals("getCameraName") ? "panorama1" : null);
            // Only these three calls are answered; any other call gets the proxy helper's default
            // (false, 0, an empty array or null).
            IPanoramaViewer viewer = proxy(IPanoramaViewer.class, name -> name.equals("getProject") ? project
                    : name.equals("getPhotoViewerCount") ? 1 : name.equals("getPhotoViewer") ? photo : null);
            // A one-element array lets the workspace proxy return a side bar that is created after
            // the workspace, since DefaultSideBarArea takes the workspace in its constructor.
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            AppExtensionManager manager = new AppExtensionManager(application(viewer, sidebar));
            manager.createExtension(PostCollectionCalibrationExtension.class.getName(), null, "post_collection_calibration",
                    dir.resolve("ext").toString(), null, 0, null, null);
            manager.openExtensions();
            // Opening the extension must put at least one item in the side bar, under any of its
            // three groups.
            assertTrue(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            PostCollectionCalibrationExtension extension = (PostCollectionCalibrationExtension) manager.findExtension("post_collection_calibration");
            // The panel is read from a private field of the extension by reflection.
            ControlPanel panel = (ControlPanel) field(extension, "controlPanel");
            // Before the viewer reports a project, there is no data type and nothing is listed.
            assertNull(extension.getDataType());
            assertTrue(cameras(panel).isEmpty());

            /* The viewer opens the run: its camera is listed; then the viewer's photo viewers. */
            extension.changedProject(viewer);
            PostCollectionCalibrationDataType dataType = extension.getDataType();
            assertNotNull(dataType);
            // The label is the camera's text plus its viewer count: size 64 x 32 from a photo in
            // panorama1/original, and CRS 32631 and model Ladybug5 from the positions file. No
            // photo viewers have been collected yet.
            assertEquals(List.of("panorama1 (64 x 32, 32631, Ladybug5) : 0 viewer(s)"), cameras(panel));
            extension.changedViewers(viewer);
            // changedViewers asks the viewer for its one photo viewer, whose camera name is
            // panorama1, so that camera's count becomes 1.
            assertEquals(List.of("panorama1 (64 x 32, 32631, Ladybug5) : 1 viewer(s)"), cameras(panel));

            /* A run whose images are processed is not calibrated. */
            File processed = new File(run, "panorama1/processed");
            // A processed folder holding a photo is added; reporting the project again then drops
            // the data type and empties the list.
            assertTrue(processed.mkdir());
            ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File(processed, "P1.jpg"));
            extension.changedProject(viewer);
            assertNull(extension.getDataType());
            assertTrue(cameras(panel).isEmpty());
            // Extensions are closed before the run is unloaded in the finally block.
            manager.closeExtensions();
        } finally {
            serverProject.unloadProject();
        }
    }

    /** A mapping run with a panorama camera: two photos and their positions file. */
    static File makeRun(Path dir) throws Exception {
        // Layout: run1 with its run file, and a panorama1 folder holding the original photos and
        // locations.ovt.
        File run = dir.resolve("run1").toFile();
        File original = new File(run, "panorama1/original");
        assertTrue(original.mkdirs());
        Files.writeString(new File(run, "orbit_mm_run.omr").toPath(), "version=3\n");
        for (String id : new String[] {"P1", "P2"}) {
            ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File(original, id + ".jpg"));
        }
        // The model's name, Ladybug5, becomes the camera's model; the model holds one 3D point at
        // (600000, 5700000, 52).
        Model model = Model.create(new ModelDefinition(1, "Ladybug5", CoordinateModel.CM_3D, 1, ModelDefinition.POINT));
        model.addObject(new SpatialInformationObject(1, new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[] {new Coord3dDouble(600000, 5700000, 52)}), new AttributeSet[0]), true);
        DataSetDescription description = new DataSetDescription("locations");
        description.setCRS("32631");
        File locations = new File(run, "panorama1/locations.ovt");
        OrbitClientFactory.writeDataSet(locations.getPath(), new MemoryDataSet(description, DataSetPermissions.NO_EDITING, new Model[] {model}, null));
        // The CRS is set both on the data set description and on the written resource.
        DataSetCRS.setResourceCRS(locations.getPath(), "32631");
        return run;
    }

    /** The cameras listed in the panel. */
    static List<String> cameras(ControlPanel panel) {
        // The first JList found in the panel's component tree is taken; String.valueOf turns each
        // element into its label.
        ListModel<?> model = find(panel.getComponent(), JList.class).getModel();
        String[] texts = new String[model.getSize()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(model.getElementAt(i));
        }
        return List.of(texts);
    }

    /** The program's application: a side bar, and a panorama extension with its viewer. */
    static Application application(IPanoramaViewer viewer, DefaultSideBarArea[] sidebar) {
        // The panorama proxy implements both interfaces, so it can be listed as a ToolAppExtension
        // and used as an IPanoramaExtension. It hands out the viewer, answers boolean methods with
        // false and all other methods with null.
        Object panorama = Proxy.newProxyInstance(PostCollectionCalibrationTest.class.getClassLoader(),
                new Class<?>[] {ToolAppExtension.class, IPanoramaExtension.class},
                (p, method, args) -> method.getName().equals("getPanoramaViewer") ? viewer
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        UIFDesktop desktop = new UIFDesktop();
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The only extension the application lists is the panorama proxy.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : name.equals("getDesktop") ? desktop
                : name.equals("listExtensions") ? new ToolAppExtension[] {(ToolAppExtension) panorama} : null);
    }

    /**
     * Depth-first search over the container tree; it returns the first component of the type in
     * child order, or null.
     */
    static <T> T find(Component component, Class<T> type) {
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

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Answers are keyed by method name only, so overloads share one answer and arguments are
        // ignored. Without an answer, boolean methods get false, int methods 0 and array methods
        // an empty array. Methods with other primitive return types must be answered, since
        // returning null for them throws NullPointerException.
        return (T) Proxy.newProxyInstance(PostCollectionCalibrationTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            return value != null ? value : result == boolean.class ? Boolean.FALSE : result == int.class ? 0
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }
}
