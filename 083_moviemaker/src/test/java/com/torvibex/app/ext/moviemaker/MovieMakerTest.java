package com.torvibex.app.ext.moviemaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.moviemaker.control.ControlPanel;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.extension.ExtensionManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The movie maker in the program: its extension opens through the application's extension
 * manager and puts its panel in the side bar; with that panel two views of a map are taken and
 * the flight between them is exported as an AVI video, read back frame by frame.
 */
class MovieMakerTest {

    /**
     * JUnit injects a fresh temporary folder here for the map, the workspace and the movie.
     */
    @TempDir
    Path dir;

    @Test
    void flightBetweenTwoViewsIsExportedAsVideo() throws Exception {
        /* A map: one area (20,20)-(80,60) in an OVF dataset, shown in a 2D viewer. */
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        // The client has to be open before openDataSet can read the written file.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        Model areas = Model.create(new ModelDefinition(1, "Areas", CoordinateModel.CM_2D, 5, ModelDefinition.AREA));
        SPath square = new SPath(CoordinateModel.CM_2D);
        square.addPart(SPart.fromCoordinates(new Coordinate[] {xy(20, 20), xy(80, 20), xy(80, 60), xy(20, 60)}, true));
        areas.addObject(new SpatialInformationObject(1, new SpatialArea(square), new AttributeSet[0]), true);
        String file = dir.resolve("map.ovf").toString();
        // The map holds one model with a single area, written to the temporary folder so the
        // client can open it by path.
        OVFFile.writeFile(file, 1, false, false, false, new Model[] {areas});
        I_DataSet dataSet = client.openDataSet(file);
        Viewer viewer = new Viewer(new BasicViewerGroup(), new BasicViewerPreferences());
        viewer.setOrbitClient(client);
        viewer.addViewportLayer(new DataSetLayer(dataSet.getDataSetName()));
        viewer.setFreeMoving2D();

        /* The program opens the extension; its panel goes to the side bar. */
        ExtensionManager.initialize();
        // ExtensionManager.initialize is expected to have registered the movie maker class name
        // with the application extension manager.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(MovieMakerExtension.class.getName()));
        List<PluginPanel> sideBar = new ArrayList<>();
        // The side bar records each panel passed to addPanel, so the test can count what the
        // extension adds.
        SideBarArea sideBarArea = proxy(SideBarArea.class, (name, args) -> {
            if (name.equals("addPanel")) sideBar.add((PluginPanel) args[0]);
            return null;
        });
        Workspace workspace = proxy(Workspace.class, (name, args) -> name.equals("getSidebarArea") ? sideBarArea : null);
        // The only calls with real answers are the workspace, an empty extension list and the
        // "GetViewer" action, which hands the extension the viewer built above.
        Application application = proxy(Application.class, (name, args) -> {
            switch (name) {
                case "getWorkspace": return workspace;
                case "listExtensions": return new ToolAppExtension[0];
                case "doAction": return "GetViewer".equals(args[0]) ? viewer : null;
                default: return null;
            }
        });
        AppExtensionManager extensions = new AppExtensionManager(application);
        // The workspace path is the temporary folder; the key "moviemaker" given here differs from
        // "FlyThrough", the name findExtension uses below.
        extensions.createExtension(MovieMakerExtension.class.getName(), null, "moviemaker", dir.toString(), null, 10, null, null);
        extensions.openExtensions();
        assertNotNull(extensions.findExtension("FlyThrough"));
        // Opening the extension is expected to add exactly one panel to the side bar.
        assertEquals(1, sideBar.size());

        /* Two views taken from the map: over the area, then 40 units east of it. */
        MovieMakerExtension extension = (MovieMakerExtension) extensions.findExtension("FlyThrough");
        assertEquals(viewer, extension.getSpatialViewer());
        ControlPanel panel = new ControlPanel(extension);
        // Taking 1.0 as one unit per pixel, an 80-pixel frame centred on x 50 spans x 10 to 90, so
        // the area (x 20 to 80) fills its middle.
        viewer.setViewPosition(null, new OPoint3D(50, 40, 0, false), 0, -90, 0, 1.0, false);
        assertNotNull(panel.addCurrentView());
        // Centred on x 90 the frame spans x 50 to 130; pixel 40 falls on x 90, outside the area,
        // and pixel 5 on x 55, inside it.
        viewer.setViewPosition(null, new OPoint3D(90, 40, 0, false), 0, -90, 0, 1.0, false);
        assertNotNull(panel.addCurrentView());

        /* 1 s between the views at 4 frames a second, 80 x 60 pixels: 5 frames. */
        spinner(panel.getComponent(), "seconds").setValue(1.0);
        spinner(panel.getComponent(), "fps").setValue(4);
        spinner(panel.getComponent(), "width").setValue(80);
        spinner(panel.getComponent(), "height").setValue(60);
        Path movie = dir.resolve("flight.avi");
        // One second at 4 frames a second gives 4 frames per stretch, and one stretch plus the
        // last camera gives 5; the export returns a future, and get waits for that count.
        assertEquals(5, panel.exportMovie(movie.toFile()).get());
        // The export is expected to put the viewer back on the second view, at x 90.
        assertEquals(90.0, viewer.getViewPosition().getX(), 1e-9, "the viewer is back where it was");

        /* The video: an AVI of 5 Motion-JPEG frames of 80 x 60, the area seen first in the middle, last to the left. */
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(movie)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourCC(avi, 0));
        assertEquals("AVI ", fourCC(avi, 8));
        // The RIFF size field counts every byte after the id and the size itself, hence the file
        // length minus 8.
        assertEquals(avi.limit() - 8, avi.getInt(4));
        // The main header data starts at 32, after "RIFF", its size, "AVI ", "LIST", its size,
        // "hdrl", "avih" and its size; the total frame count is its fifth 32-bit field.
        assertEquals(5, avi.getInt(32 + 16), "total frames in the main header");
        List<BufferedImage> frames = new ArrayList<>();
        // The walk stops 8 bytes before the end so a full chunk header can always be read.
        for (int at = 12; at < avi.limit() - 8; ) {
            String id = fourCC(avi, at);
            int size = avi.getInt(at + 4);
            if (id.equals("LIST")) {
                // A LIST is entered, not skipped: passing its id, size and list type reaches its
                // first child chunk.
                at += 12;
                continue;
            }
            // "00dc" chunks hold the compressed frames of stream 0, each a JPEG image that ImageIO
            // decodes.
            if (id.equals("00dc")) frames.add(ImageIO.read(new ByteArrayInputStream(avi.array(), at + 8, size)));
            // Chunk data is padded to an even length, so an odd size takes one extra byte.
            at += 8 + size + (size & 1);
        }
        assertEquals(5, frames.size());
        BufferedImage first = frames.get(0), last = frames.get(4);
        assertEquals(80, first.getWidth());
        assertEquals(60, first.getHeight());
        // Pixel 2 falls on x 12, left of the area in the first view, so it gives the background
        // colour.
        int background = first.getRGB(2, 2);
        assertNotEquals(background, first.getRGB(40, 30), "the area in the middle of the first frame");
        assertTrue(near(background, last.getRGB(40, 30)), "the area has left the middle");
        assertTrue(near(first.getRGB(40, 30), last.getRGB(5, 30)), "and is seen to the left");
        // Closing the extensions and the client, and removing the driver added at the start,
        // leaves no state for other tests.
        extensions.closeExtensions();
        client.close();
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    /** Colours alike but for JPEG loss. */
    private static boolean near(int a, int b) {
        // Compares the blue, green and red bytes and ignores alpha; each may differ by up to 24 to
        // allow for JPEG loss.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 24) return false;
        return true;
    }

    private static Coordinate xy(double x, double y) {
        return CoordinateModel.CM_2D.createXY(x, y);
    }

    /**
     * Reads from the backing array at an absolute offset, so the buffer's position is neither used
     * nor changed.
     */
    private static String fourCC(ByteBuffer buffer, int at) {
        return new String(buffer.array(), at, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /**
     * Searches the component tree depth first for a spinner with the given name, returning null
     * when none matches.
     */
    private static JSpinner spinner(Container container, String name) {
        for (Component component : container.getComponents()) {
            if ((component instanceof JSpinner) && name.equals(component.getName())) return (JSpinner) component;
            if (component instanceof Container) {
                JSpinner found = spinner((Container) component, name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Any interface method is answered by name; a null answer for a boolean method becomes FALSE,
     * because a proxy that returns null for a primitive type throws a NullPointerException.
     */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(MovieMakerTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName(), args);
            return (value == null && method.getReturnType() == boolean.class) ? Boolean.FALSE : value;
        });
    }
}
