/*
 * Starts the whole program from an ini file written into a temporary folder, drops a one-line
 * GeoJSON data set onto it, turns the Google Maps preference off and saves it, then sends a
 * right-button press to the middle of the 2D map and reads the texts of the popup menu that opens.
 * The drop, the preference change, the press and the reading of the menu all run in one
 * event-thread task. The assertions run afterwards on the test thread. The teardown closes the
 * session on the event thread so the next run starts a fresh program.
 */
package com.torvibex.app.torvibex.application;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.app.framework.Application;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The right-click menu of the 2D map: its items say what they do, it opens the other maps at the
 * place clicked, and a web map's item shows only while its preference is on. It needs a display.
 */
class MapPopupMenuTest {

    /**
     * JUnit creates this folder for each test and removes it afterwards; the config, the user and
     * system data folders and the data files all live in it, so a run never writes to the real
     * user settings.
     */
    @TempDir
    Path dir;

    /**
     * Set once the program has started; it stays null when the display assumption aborts the test,
     * which is why the teardown checks it first.
     */
    private MainModule mainModule;

    @AfterEach
    void stop() throws Exception {
        if (mainModule != null) {
            // Closes the session on the event thread, where the program's Swing state lives.
            SwingUtilities.invokeAndWait(() -> mainModule.closeSessionInternal(true, false));
        }
    }

    @Test
    void theMapsRightClickMenuNamesItsItemsAndFollowsTheWebMapPreference() throws Exception {
        // Without a display the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the program shows its map: a display is needed");
        Path config = Files.createDirectories(dir.resolve("config")).resolve("torvibex.ini");
        // Backslashes become slashes so Windows paths survive in the ini file. The language file
        // is taken from the test classpath, so the item texts asserted below are the shipped
        // English ones.
        Files.write(config, ("torvibex.product.identifier=269\n"
                + "system.userdatapath=" + dir.resolve("user").toString().replace('\\', '/') + "/\n"
                + "system.systemdatapath=" + dir.resolve("system").toString().replace('\\', '/') + "/\n"
                /* The texts the program ships. */
                + "system.languagefile=" + Path.of(getClass().getResource("/language/english.ini").toURI()).toString().replace('\\', '/') + "\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        Application application = ApplicationStarter.start(null, new String[] { "-systempath:" + dir, "-automated" });
        mainModule = ((TorviBexApplication) application).getMainModule();
        ViewModule viewModule = mainModule.getViewModule();
        Path geojson = Files.write(dir.resolve("p.geojson"), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\","
                + "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[120900,486900],[121100,487100]]},\"properties\":{}}]}")
                .getBytes(StandardCharsets.UTF_8));
        // The .ord file with the same base name gives the data set CRS 28992, the system its
        // coordinates are in.
        Files.write(dir.resolve("p.ord"), "DataSetCRS=28992\n".getBytes(StandardCharsets.ISO_8859_1));
        List<String> items = new ArrayList<>();
        // Doing everything in one event-thread task means the menu that is read was opened by this
        // press, after the preference had already been saved off.
        SwingUtilities.invokeAndWait(() -> {
            viewModule.dropFile(geojson.toString());
            /* The Google Maps preference is switched off as the Mapcanvas page stores it. */
            mainModule.getPreferences().setEnableOpenGoogleMaps(false);
            mainModule.getPreferences().savePreferences();
            JComponent map = (JComponent) viewModule.getDesktop().getViewportComponent2D().getComponent();
            // A button-3 press at the map's centre with popupTrigger set to true, the flag Swing
            // sets on platforms that open menus on press.
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, map.getWidth() / 2, map.getHeight() / 2, 1, true, MouseEvent.BUTTON3));
            // Only JMenuItem children are collected; separators and other components in the menu
            // are skipped.
            for (Component item : viewModule.getDesktop().getViewportFunctionManager2D().getPopupMenu().getComponents()) {
                if (item instanceof JMenuItem) {
                    items.add(((JMenuItem) item).getText());
                }
            }
        });
        // containsAll lets the menu hold more items than these four; the collected list is printed
        // if the check fails.
        assertTrue(items.containsAll(List.of("Pan", "Zoom In", "Zoom Out", "Open Map 3D here")), items.toString());
        assertFalse(items.contains("Open Google Maps"), items.toString());
    }
}
