/*
 * Tests the softcopy end to end on a small aerial run written to a temporary folder, and alone on
 * its direction, base, default and preference rules. The first test imports three photo positions
 * into a project and builds a desktop with a 200 by 100 pixel map and a stereo viewer. It then
 * drives the side bar panel through its buttons: Start computes the objects, the map picks a pair,
 * Open shows it in stereo, and Close drops the objects. Several framework interfaces are stood in
 * by reflection proxies that answer by method name, so only the calls the softcopy makes need real
 * answers.
 */
package com.torvibex.app.ext.softcopy;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.softcopy.control.ControlPanel;
import com.torvibex.app.ext.softcopy.control.SoftCopyPreferencesPanel;
import com.torvibex.app.ext.softcopy.manager.SoftCopyManager;
import com.torvibex.app.ext.softcopy.model.SoftCopyObject;
import com.torvibex.app.ext.softcopy.overlay.SoftCopyOverlay;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.status.StatusList;

import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Point2D;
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
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The softcopy as its side bar panel runs it on an aerial project: Start makes one softcopy object
 * a photo (camera position, pan, ground height), the map shows them and picks a photo pair of one
 * flight direction, and the pair opens in the stereo viewer, which looks down from between the two
 * cameras. Needs a display (the panel).
 */
class SoftCopyTest {

    @TempDir
    Path dir;

    /**
     * The test cases share the temporary folder and need a display, because the panel and its
     * buttons are real Swing components.
     */
    @Test
    void photoPairOfAnAerialProjectOpensInStereo() throws Exception {
        // The CSV driver reads the import_locations file that makeRun writes; the finally block
        // removes both drivers again.
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        ServerProject run = ServerProject.loadProject(makeRun().getPath());
        try {
            Project project = run.getProject();
            StatusList problems = new StatusList();
            // The folder name matches the planar1 folder that makeRun fills, and an empty problem
            // list shows that each of the three rows was imported.
            ImportPhotoPositions2.importPhotos("planar1", project, new Properties(), problems, null);
            assertEquals(0, problems.size(), "" + problems);
            project.getType().resetResources();

            /* The extension's panel on a desktop with a map and a stereo viewer. */
            UIFDesktop desktop = new UIFDesktop();
            desktop.setPreferenceManager(new PreferenceManager());
            // The box spans 200 m by 100 m on a 200 by 100 pixel view, which is one metre a pixel:
            // easting 600000 maps to x 50, easting 600100 to x 150, and northing 5700000 to y 50.
            ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
            view.setBoxSystemArea(599950, 5699950, 600150, 5700050, 0.0);
            view.setCRS("32631");
            ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
            map.setSize(200, 100);
            desktop.setViewportComponent2D(map);
            Viewer stereo = new Viewer(new BasicViewerGroup(), new BasicViewerPreferences());
            javax.swing.JPanel stereoView = new javax.swing.JPanel();
            // The stereo viewer component is a proxy that gives the real Viewer for getMapViewer
            // and getViewer, so the view set by openPhotoPair can be read back from stereo.
            ViewerComponent stereoComponent = proxy(ViewerComponent.class, name -> name.equals("getMapViewer") || name.equals("getViewer") ? stereo
                    : name.equals("getComponent") ? stereoView : null);
            stereo.setViewComponent(stereoComponent);
            desktop.setStereoViewerComponent(stereoComponent);
            SoftCopyExtension extension = new SoftCopyExtension();
            extension.createExtension(application(desktop, null), null, "softcopy", dir.toString(), null, 0, null, null);
            ControlPanel panel = new ControlPanel(extension);
            // SoftCopyOverlay adds itself to the map's overlays in its constructor, which is how
            // the test gets hold of it here.
            SoftCopyOverlay overlay = (SoftCopyOverlay) Arrays.stream(map.getOverlays()).filter(o -> o instanceof SoftCopyOverlay)
                    .findFirst().orElseThrow();

            /* The project opened: Start computes the softcopy objects. */
            panel.setRun(project);
            JButton start = button(panel, "Start");
            assertTrue(start.isEnabled());
            start.doClick();
            // The photos are sorted by id, whatever the order of the CSV rows.
            List<SoftCopyObject> objects = panel.getSoftCopyObjects();
            assertEquals(List.of("P1", "P2", "P3"), objects.stream().map(SoftCopyObject::getPhotoId).toList());
            assertEquals(90.0, objects.get(0).getPan());
            // P1 is at Z 500, so a flying height of 500 means the ground below it was taken as 0.
            assertEquals(500.0, objects.get(0).getFlyingHeight());
            assertFalse(start.isEnabled());

            /* Pick a pair on the map: P1, then P3 of the other direction starts again, then P2. */
            assertNull(overlay.pick(0, 0));
            // At x 50 P1 is 0 pixels away and P2 is 10 pixels away; pick lowers its limit to each
            // closer hit, so it returns P1, which becomes the left photo.
            overlay.select(overlay.pick(at(map, 600000), 50));
            // P3 pans 270 and P1 pans 90, which is half a turn apart, so their directions differ
            // for any reference pan that puts neither on a boundary; select starts a new pair with
            // P3 as the left photo.
            overlay.select(overlay.pick(at(map, 600100), 50));
            assertSame(objects.get(2), overlay.getLeft());
            assertNull(overlay.getRight());
            // P1 is not in P3's direction, so it becomes the left photo again; P2 then pans 90
            // like P1, so it becomes the right photo.
            overlay.select(objects.get(0));
            overlay.select(objects.get(1));
            assertEquals("Photo Id = P1", label(panel, "Photo Id = P1").getText());
            assertEquals("Photo Id = P2", label(panel, "Photo Id = P2").getText());

            /* The pair in stereo: looking down from between the cameras, along the flight. */
            JButton openPair = buttons(panel, "Open").get(1);
            assertTrue(openPair.isEnabled());
            openPair.doClick();
            assertTrue(stereo.isStereo());
            // The view X is the middle of the two cameras, (600000 + 600010) / 2 = 600005, and Z
            // is (500 + 600) / 2 = 550; the pan is the left photo's 90.
            assertEquals(600005.0, stereo.getViewPosition().getX(), 1e-6);
            assertEquals(550.0, stereo.getViewPosition().getZ(), 1e-6);
            // This tilt is only reachable because openPhotoPair first widens the viewer's tilt
            // range down to -90.
            assertEquals(-90.0, stereo.getViewTilt());
            assertEquals(90.0, stereo.getViewPan());

            /* Close drops the objects; the project closed leaves nothing to start. */
            button(panel, "Close").doClick();
            assertTrue(panel.getSoftCopyObjects().isEmpty());
            assertTrue(start.isEnabled());
            panel.close();
            assertFalse(start.isEnabled());
        } finally {
            // Teardown runs in reverse order of setup, so the next test starts with no loaded
            // project, open client or added drivers.
            run.unloadProject();
            client.close();
            ResourceDriverManager.removeDriver(CSVDriver.class.getName());
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /**
     * These checks need no project or desktop, apart from the preference page at the end.
     */
    @Test
    void directionsProjectsAndPreferences() throws Exception {
        /* The flight direction against the reference pan: quarter turns, none exactly between. */
        CRSCoordinate at = new CRSCoordinate("32631", new Coord3dDouble(0, 0, 100));
        // The angle against the reference is folded into ]-180, 180]: 200 becomes -160 and gives
        // S, 300 becomes -60 and gives W, and 300 against 280 is 20 and gives N.
        assertEquals("N", new SoftCopyObject("A", at, 10, 0).getDirection(0));
        assertEquals("E", new SoftCopyObject("A", at, 100, 0).getDirection(0));
        assertEquals("S", new SoftCopyObject("A", at, 200, 0).getDirection(0));
        assertEquals("W", new SoftCopyObject("A", at, 300, 0).getDirection(0));
        assertEquals("N", new SoftCopyObject("A", at, 300, 0).getDirection(280));
        // An angle of 45 fails every test, since each one uses a strict bound of 45 or 135
        // degrees.
        assertNull(new SoftCopyObject("A", at, 45, 0).getDirection(0));
        // The base is the horizontal distance only: hypot(3, 4) = 5, and the equal Z values play
        // no part.
        assertEquals(5.0, new SoftCopyObject("A", at, 0, 0).getBase(new SoftCopyObject("B", new CRSCoordinate("32631", new Coord3dDouble(3, 4, 100)), 0, 0)));

        /* Without a project: the project defaults; a pair of unknown photos does not open. */
        SoftCopyManager manager = new SoftCopyManager();
        assertEquals(Project.DEFAULT_NEAR_MARGIN, manager.getNearMargin());
        assertEquals(Project.DEFAULT_REFERENCE_PAN, manager.getReferencePan());
        // Without a project, createObjects clears the list and returns before it looks for photos.
        manager.createObjects(null, null);
        assertFalse(manager.hasObjects());
        // This fails twice over, because the viewer is null and neither photo id is found.
        assertFalse(manager.openPhotoPair(null, "P1", "P2"));

        /* The photo ids on the map are a preference, off until set. */
        PreferenceManager preferences = new PreferenceManager();
        assertFalse(SoftCopyPreferencesPanel.isShowPhotoIds(preferences));
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(preferences);
        // The map only needs to exist for the extension; this proxy answers null, or an empty
        // array, to every call.
        desktop.setViewportComponent2D(proxy(com.torvibex.orbitx.uif.viewport.I_ViewportComponent.class, name -> null));
        SoftCopyExtension extension = new SoftCopyExtension();
        extension.createExtension(application(desktop, null), null, "softcopy", dir.toString(), null, 0, null, null);
        SoftCopyPreferencesPanel page = new SoftCopyPreferencesPanel(extension);
        // The check box is reached by position: the first child of the first child of the page's
        // component.
        javax.swing.JCheckBox show = (javax.swing.JCheckBox) ((Container) ((Container) page.getComponent()).getComponent(0)).getComponent(0);
        show.doClick();
        assertTrue(SoftCopyPreferencesPanel.isShowPhotoIds(preferences));
    }

    @Test
    void theProgramOpensTheExtension() throws Exception {
        // Extension classes are found by their registered names, not by the test's own list.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(SoftCopyExtension.class.getName()));
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            UIFDesktop desktop = new UIFDesktop();
            desktop.setPreferenceManager(new PreferenceManager());
            desktop.setViewportComponent2D(new ViewportComponent(client.openViewport("map",
                    new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false));
            // The one-element array lets the workspace proxy return the side bar area that is
            // created after that proxy.
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            AppExtensionManager manager = new AppExtensionManager(application(desktop, sidebar));
            /* As the program creates extensions: no service, no settings. */
            manager.createExtension(SoftCopyExtension.class.getName(), null, "softcopy", dir.toString(), null, 0, null, null);
            manager.openExtensions();
            assertNotNull(manager.findExtension("softcopy"));
            /* Without an aerial project viewer the panel is built but not shown. */
            assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            manager.closeExtensions();
        } finally {
            client.close();
        }
    }

    /** A run of an aerial camera: three photos 500 m above the ground, two flying east, one west. */
    private File makeRun() throws Exception {
        // The run is a run file plus a planar1 folder that holds the original images and the
        // import CSV.
        File run = dir.resolve("flight").toFile();
        File original = new File(run, "planar1/original");
        original.mkdirs();
        Files.write(new File(run, "orbit_mm_run.omr").toPath(), "version=3\n".getBytes(StandardCharsets.UTF_8));
        for (String id : new String[] {"P1", "P2", "P3"}) {
            // The images only need to exist under each photo id; their pixels are all black.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(original, id + ".jpg"));
        }
        File locations = new File(run, "planar1/import/import_locations.csv");
        locations.getParentFile().mkdirs();
        // P1 and P2 are 10 m apart and both pan 90, while P3 lies 100 m east and pans 270; P2
        // alone is at Z 600, which gives the 550 middle height.
        Files.write(locations.toPath(), ("X;Y;Z;OrbitPhotoId;OrbitFileName;OrbitOrientationPan;OrbitOrientationTilt;OrbitOrientationRoll;OrbitTimestamp\r\n"
                + "600000;5700000;500;P1;P1;90;-90;0;2024-05-01 10:00:00\r\n"
                + "600010;5700000;600;P2;P2;90;-90;0;2024-05-01 10:00:02\r\n"
                + "600100;5700000;500;P3;P3;270;-90;0;2024-05-01 10:05:00\r\n").getBytes(StandardCharsets.UTF_8));
        // The positions are declared in the same CRS as the test's map view, so no transform moves
        // them.
        DataSetCRS.setResourceCRS(locations.getPath(), "32631");
        return new File(run, "orbit_mm_run.omr");
    }

    /** The component x of an easting at the middle of the map. */
    private static double at(ViewportComponent map, double easting) {
        // The fixed northing puts the point on the cameras' row, which is y 50 on the map.
        return map.systemToComponent(new Point2D.Double(easting, 5700000)).getX();
    }

    private static Application application(UIFDesktop desktop, DefaultSideBarArea[] sidebar) {
        // The lambda reads sidebar[0] on each call, so the area assigned just after this still
        // reaches it.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") && sidebar != null ? sidebar[0] : null);
        if (sidebar != null) {
            sidebar[0] = new DefaultSideBarArea(workspace);
        }
        // Every other method of Application and Workspace answers null, or false or an empty array
        // where the return type needs one.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : name.equals("getDesktop") ? desktop : null);
    }

    private static List<JButton> buttons(ControlPanel panel, String text) {
        return find((Container) panel.getComponent(), JButton.class).stream().filter(b -> text.equals(b.getText())).toList();
    }

    private static JButton button(ControlPanel panel, String text) {
        return buttons(panel, text).get(0);
    }

    private static JLabel label(ControlPanel panel, String text) {
        return find((Container) panel.getComponent(), JLabel.class).stream().filter(l -> text.equals(l.getText())).findFirst().orElseThrow();
    }

    /**
     * The search goes depth-first and returns matches in component order, including those inside
     * nested containers.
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
        return (T) Proxy.newProxyInstance(SoftCopyTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            // An array type gets an empty array rather than null, so callers can loop over the
            // result.
            if (value == null && method.getReturnType().isArray()) {
                return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            }
            // A boolean return gets false, because a null there could not be unboxed to the
            // primitive.
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
