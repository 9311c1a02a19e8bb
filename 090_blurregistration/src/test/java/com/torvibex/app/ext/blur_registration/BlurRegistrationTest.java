/*
 * Drives the blur registration end to end against real files in a temporary folder. makeRun builds
 * a run of two photos with a blur configuration and imports their positions; the first test opens
 * the extension through AppExtensionManager, with proxy objects standing in for the application,
 * its workspace and its side bar and tab areas, then works the side bar by clicking buttons found
 * by their text and places boxes by dispatching mouse events to the photo view. The second test
 * builds a BlurExtension directly over one photo whose folder has only an erase configuration.
 * Both tests check the zone files through BlurManager and EraseManager, and the CSV and OVF
 * drivers are registered before each test and removed after it.
 */
package com.torvibex.app.ext.blur_registration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.status.StatusList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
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
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The blur registration in the program: its extension opens with a side bar and a tab; a
 * Mapping Resource of two photos is opened from the side bar, Start shows the first photo not yet
 * registered, a click places a box over it, and going to the next photo registers the box in the
 * photo's blur zone file; Start then goes to the second photo.
 */
class BlurRegistrationTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so zone files written by
     * one test are never seen by the other.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void drivers() {
        // Registered before each test and removed after it, so the registration does not outlast
        // the test.
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    @AfterEach
    void removeDrivers() {
        ResourceDriverManager.removeDriver(CSVDriver.class.getName());
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    /* A run of two photos of 200 x 100 pixels with a blur configuration, their positions imported. */
    private File makeRun() throws Exception {
        File run = dir.resolve("run1").toFile();
        File original = new File(run, "panorama1/original");
        original.mkdirs();
        Files.write(new File(run, "orbit_mm_run.omr").toPath(), "version=3\n".getBytes(StandardCharsets.UTF_8));
        for (String id : new String[] {"P1", "P2"})
            ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(original, id + ".jpg"));
        // An empty configuration file is enough: the test relies on BlurManager.getFirstBlurType
        // finding a blur type for the images of this folder, or isBlurred could never turn true.
        Files.write(new File(original, BlurManager.CONFIG_FILE_NAME).toPath(), new byte[0]);
        File locations = new File(run, "panorama1/import/import_locations.csv");
        locations.getParentFile().mkdirs();
        // Semicolon-separated rows; the ids P1 and P2 match the image names and are the ids the
        // side bar is later expected to report.
        Files.write(locations.toPath(), ("X;Y;Z;OrbitPhotoId;OrbitFileName;OrbitOrientationPan;OrbitOrientationTilt;OrbitOrientationRoll;OrbitTimestamp\r\n"
                + "600000;5700000;52;P1;P1;90;0;0;2024-05-01 10:00:00\r\n"
                + "600010;5700000;52;P2;P2;90;0;0;2024-05-01 10:00:02\r\n").getBytes(StandardCharsets.UTF_8));
        DataSetCRS.setResourceCRS(locations.getPath(), "32631");
        File omr = new File(run, "orbit_mm_run.omr");
        ServerProject project = ServerProject.loadProject(omr.getPath());
        StatusList problems = new StatusList();
        ImportPhotoPositions2.importPhotos("panorama1", project.getProject(), new Properties(), problems, null);
        // The import must report no problem; the list is put into the failure message so that it
        // shows why.
        assertEquals(0, problems.size(), "" + problems);
        // The project is unloaded before the side bar opens the same file again.
        project.unloadProject();
        return omr;
    }

    @Test
    void boxPlacedOnAPhotoIsRegisteredWhenGoingToTheNext() throws Exception {
        File omr = makeRun();
        String p1 = new File(omr.getParentFile(), "panorama1/original/P1.jpg").getPath();

        /* The program opens the extension, without a configuration. */
        UIFDesktop desktop = new UIFDesktop();
        desktop.setViewportFunctionManager2D(new ViewportFunctionManager(null));
        List<PluginPanel> sideBar = new ArrayList<>(), tabs = new ArrayList<>();
        List<PluginPanel> shown = new ArrayList<>();
        // Records the panels added and removed, so the test can count the side bar panels after
        // opening and after closing.
        SideBarArea sideBarArea = proxy(SideBarArea.class, (name, args) -> {
            if (name.equals("addPanel")) sideBar.add((PluginPanel) args[0]);
            if (name.equals("removePanel")) sideBar.remove(args[0]);
            return null;
        });
        // isShowingPanel answers from the panels recorded by showPanel, which is how isTabShowing
        // can turn true without a real tab area.
        TabArea tabArea = proxy(TabArea.class, (name, args) -> {
            switch (name) {
                case "addPanel": return tabs.add((PluginPanel) args[0]);
                case "showPanel": return shown.add((PluginPanel) args[0]);
                case "isShowingPanel": return shown.contains(args[0]);
                default: return null;
            }
        });
        // Answers only these two getters; any other call gets null, or false when it returns a
        // boolean (see proxy).
        Workspace workspace = proxy(Workspace.class, (name, args) -> name.equals("getSidebarArea") ? sideBarArea
                : (name.equals("getTabArea") ? tabArea : null));
        Application application = proxy(Application.class, (name, args) -> name.equals("getWorkspace") ? workspace
                : (name.equals("getDesktop") ? desktop : null));
        ExtensionManager.initialize();
        // Checks that the class name of BlurExtension has been added to the manager, which
        // ExtensionRegistration.register does.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(BlurExtension.class.getName()));
        AppExtensionManager extensions = new AppExtensionManager(application);
        // The id passed here is the one findExtension looks the extension up by below.
        extensions.createExtension(BlurExtension.class.getName(), null, "blur_registration", "1", null, 10, null, null);
        extensions.openExtensions();
        BlurExtension extension = (BlurExtension) extensions.findExtension("blur_registration");
        assertNotNull(extension);
        // Opening adds exactly one side bar panel and one tab, and shows the tab.
        assertEquals(1, sideBar.size());
        assertEquals(1, tabs.size());
        assertTrue(extension.isTabShowing());

        /* The Mapping Resource is chosen in the side bar. */
        Container panel = extension.getSideBar().getPanel();
        // The watcher is started before the click, so that it is already polling when the file
        // dialog opens.
        choose(omr);
        SwingUtilities.invokeAndWait(() -> button(panel, b -> "Open Project".equals(b.getText())).doClick());
        // The project name is that of the run folder, and the count is the two imported photos.
        assertEquals("run1", extension.getSideBar().getProjectName());
        assertEquals(2, extension.getSideBar().getPhotoCount());

        /* Start: the first photo; a click places a small rectangle (48 x 24 on screen) in the middle. */
        SwingUtilities.invokeAndWait(() -> button(panel, b -> "Start".equals(b.getText())).doClick());
        assertEquals("P1", extension.getSideBar().getCurrentPhotoId());
        JComponent view = extension.getTab().getView();
        SwingUtilities.invokeAndWait(() -> {
            // A 400 x 200 view over a 200 x 100 photo gives scale min(2, 2) = 2 and offsets 0. The
            // click at (200, 100) centres a 48 x 24 box, from (176, 88) to (224, 112) on screen,
            // which is (88, 44) to (112, 56) in image pixels.
            view.setSize(400, 200);
            extension.getTab().zoomOut();
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 200, 100, 1, false, MouseEvent.BUTTON1));
        });
        // The box is only in memory; nothing is written until the photo is left.
        assertFalse(extension.getTab().isBlurred(p1));

        /* Next: the box of the first photo is registered, in image pixels (the view shows it twice as large). */
        SwingUtilities.invokeAndWait(() -> navigationButtons(panel).get(3).doClick());
        assertEquals("P2", extension.getSideBar().getCurrentPhotoId());
        assertTrue(extension.getTab().isBlurred(p1));
        // The 48 x 24 screen box halved by the scale of 2: 24 x 12 at (88, 44).
        assertEquals(Arrays.asList(new Rectangle(88, 44, 24, 12)),
                Arrays.asList(BlurManager.getFirstBlurType(p1).getZones(p1).get(0).getRectangle()));

        /* Start again: the first photo not registered is the second. */
        SwingUtilities.invokeAndWait(() -> button(panel, b -> "Start".equals(b.getText())).doClick());
        // P1 now has a blur zone file, so Start passes over it.
        assertEquals("P2", extension.getSideBar().getCurrentPhotoId());
        extensions.closeExtensions();
        // Closing the extensions removes its side bar panel again.
        assertTrue(sideBar.isEmpty());
    }

    @Test
    void freeEraseBoxesAndRemovedBoxes() throws Exception {
        /* A photo of 200 x 100 shown at its size, in a folder with an erase configuration only. */
        File photo = dir.resolve("P9.jpg").toFile();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Only the erase configuration: this folder has no blur configuration.
        Files.write(dir.resolve(com.torvibex.app.ext.panorama.util.blurring.EraseManager.CONFIG_FILE_NAME), new byte[0]);
        UIFDesktop desktop = new UIFDesktop();
        desktop.setViewportFunctionManager2D(new ViewportFunctionManager(null));
        BlurExtension extension = new BlurExtension();
        extension.createExtension(proxy(Application.class, (name, args) -> name.equals("getDesktop") ? desktop : null), null, "blur", "1", null, 0, null, null);
        BlurTab tab = extension.getTab();
        JComponent view = tab.getView();
        SwingUtilities.invokeAndWait(() -> {
            // A view of exactly the photo size gives scale 1 and offsets 0, so screen and image
            // pixels are the same.
            view.setSize(200, 100);
            tab.showPhotoFile(photo.getPath());
            /* Erase, free box: dragged from (10,10) to (50,30); a small square clicked at (150,50), then removed. */
            button(extension.getSideBar().getPanel(), b -> "Erase".equals(b.getText())).doClick();
            button(extension.getSideBar().getPanel(), b -> "Rectangle Free".equals(b.getText())).doClick();
            press(view, MouseEvent.MOUSE_PRESSED, 10, 10, MouseEvent.BUTTON1);
            // The release alone ends the drag, since mouseReleased uses the point where the press
            // began; (10, 10) to (50, 30) gives a 40 x 20 box.
            press(view, MouseEvent.MOUSE_RELEASED, 50, 30, MouseEvent.BUTTON1);
            button(extension.getSideBar().getPanel(), b -> "Square Small".equals(b.getText())).doClick();
            // A small square is 24 x 24, placed at (138, 38) around the click; the right click at
            // the same point then removes it, since removeAt searches the erase boxes first, from
            // the last placed.
            press(view, MouseEvent.MOUSE_PRESSED, 150, 50, MouseEvent.BUTTON1);
            press(view, MouseEvent.MOUSE_PRESSED, 150, 50, MouseEvent.BUTTON3);
            /* A blur box, which this folder has no configuration for: not saved. */
            button(extension.getSideBar().getPanel(), b -> "Blur".equals(b.getText())).doClick();
            // The small square from (88, 68) to (112, 92) lies inside the photo, so it is added to
            // the blur boxes.
            press(view, MouseEvent.MOUSE_PRESSED, 100, 80, MouseEvent.BUTTON1);
        });
        // Not registered while the photo is still shown.
        assertFalse(tab.isBlurred(photo.getPath()));
        tab.leaveCurrentPhoto();
        assertTrue(tab.isBlurred(photo.getPath()));
        // Leaving writes the erase zone file; the blur box gets only an error message, as no blur
        // type exists for this folder.
        assertEquals(Arrays.asList(new Rectangle(10, 10, 40, 20)), Arrays.asList(com.torvibex.app.ext.panorama.util.blurring.EraseManager
                .getFirstEraseType(photo.getPath()).getZones(photo.getPath()).get(0).getRectangle()));
        // One erase zone: the square was removed before leaving.
        assertEquals(1, com.torvibex.app.ext.panorama.util.blurring.EraseManager.getFirstEraseType(photo.getPath()).getZones(photo.getPath()).size());
        assertEquals(null, BlurManager.getFirstBlurType(photo.getPath()));
    }

    private static void press(JComponent view, int id, int x, int y, int button) {
        // Press events carry the button down mask; release events carry none, as the button is up
        // after a release.
        int mask = (button == MouseEvent.BUTTON1) ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        view.dispatchEvent(new MouseEvent(view, id, 0, (id == MouseEvent.MOUSE_RELEASED) ? 0 : mask, x, y, 1, false, button));
    }

    /* Approve the file in the next file dialog that opens. */
    private static void choose(File file) {
        // Polls up to 200 times, 50 ms apart (about 10 seconds), for a showing window that holds a
        // file chooser, then approves the file on the event thread and stops.
        Thread chooser = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window window : Window.getWindows()) {
                    JFileChooser found = window.isShowing() ? find(window, JFileChooser.class) : null;
                    if (found != null) {
                        SwingUtilities.invokeLater(() -> {
                            found.setSelectedFile(file);
                            found.approveSelection();
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM running if no dialog ever opens.
        chooser.setDaemon(true);
        chooser.start();
    }

    /**
     * Depth first, in component order: the first match found is returned, or null when there is
     * none.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static AbstractButton button(Container container, Predicate<AbstractButton> which) {
        for (Component component : container.getComponents()) {
            // Buttons are containers too, so the search also goes into a button that does not
            // match.
            if ((component instanceof AbstractButton) && which.test((AbstractButton) component)) return (AbstractButton) component;
            if (component instanceof Container) {
                AbstractButton found = button((Container) component, which);
                if (found != null) return found;
            }
        }
        return null;
    }

    /* The row of rewind, previous, zoom out, next and forward. */
    private static List<AbstractButton> navigationButtons(Container panel) {
        // Returns the first direct child of the panel holding exactly five buttons among its own
        // children, or null when no child does.
        for (Component row : panel.getComponents()) {
            List<AbstractButton> buttons = new ArrayList<>();
            if (row instanceof Container)
                for (Component c : ((Container) row).getComponents()) if (c instanceof AbstractButton) buttons.add((AbstractButton) c);
            if (buttons.size() == 5) return buttons;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        // Each call is answered by the method name and arguments alone; the proxy instance itself
        // is not passed on.
        return (T) Proxy.newProxyInstance(BlurRegistrationTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName(), args);
            if (method.getReturnType() == void.class) return null;
            // A null answer for a boolean method becomes false, since returning null where a
            // primitive boolean is expected throws a NullPointerException.
            return (value == null && method.getReturnType() == boolean.class) ? Boolean.FALSE : value;
        });
    }
}
