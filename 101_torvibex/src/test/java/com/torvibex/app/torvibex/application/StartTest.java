package com.torvibex.app.torvibex.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of the program: the explorer starts (embedded in a panel, without its own window)
 * with its main module, map, dataset list and tool bars, and opens a GeoJSON file; and the rules
 * of the start: which products need a licence, and the arguments "config" and "automated". The
 * map and the dataset list take dragged files, which needs a display (CI gives a virtual one).
 */
class StartTest {

    private static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.35,50.85]},"
            + "\"properties\":{\"name\":\"Tower\"}}]}";

    @TempDir
    Path dir;

    /** Write the settings file of a system path: the product and a user folder in the test folder. */
    private Path writeSettings(String productId) throws Exception {
        Path config = Files.createDirectories(dir.resolve("config")).resolve("torvibex.ini");
        Files.write(config, ("torvibex.product.identifier=" + productId + "\n"
                + "system.userdatapath=" + dir.resolve("user").toString().replace('\\', '/') + "/\n"
                + "system.systemdatapath=" + dir.resolve("system").toString().replace('\\', '/') + "/\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return config;
    }

    @Test
    void explorerStartsAndOpensAGeoJsonFile() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the map takes dragged files: a display is needed");
        Path config = writeSettings("269");
        Path geojson = Files.write(dir.resolve("tower.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        Arguments arguments = new Arguments(new String[] { "-config:" + config, "-systempath:" + dir, "-automated" });
        Start.init(arguments);

        Application application = ApplicationStarter.startEmbedded(arguments, null, new JPanel());
        MainModule mainModule = ((TorviBexApplication) application).getMainModule();
        try {
            /* The explorer, its map, dataset list, tool bars and side bars. */
            assertTrue(mainModule.isExplorer());
            assertTrue(mainModule.getLaunchContext().isAutomated());
            assertNotNull(mainModule.getViewModule().getViewportComponent2D());
            assertNotNull(mainModule.getViewModule().getDataSetListViewContainer().getComponent());
            assertNotNull(mainModule.getActionCenter().getMainToolBar().getComponent());
            assertNotNull(mainModule.getActionCenter().getMapToolBar().getComponent());
            assertNotNull(mainModule.getWorkspace().getSidebarArea());
            assertTrue(mainModule.getSessionManager().isOpen());

            /* A GeoJSON file opened from the program shows in the dataset list. */
            mainModule.getViewModule().dropFile(geojson.toString());
            SwingUtilities.invokeAndWait(() -> { });
            I_DataSet dataSet = mainModule.getViewModule().getOrbitClient().findDataSet(geojson.toString());
            assertNotNull(dataSet);
            assertNotNull(mainModule.getViewModule().getDataSetList().find(dataSet));
        } finally {
            mainModule.closeSessionInternal(true, false);
        }
        assertFalse(mainModule.getSessionManager().isOpen());
    }

    @Test
    void onlyTheExplorerStartsWithoutALicence() {
        assertFalse(ApplicationStarter.productNeedsLicense(269));
        for (int product : new int[] { 105, 106, 291, 0 }) {
            assertTrue(ApplicationStarter.productNeedsLicense(product), "product " + product);
        }
        /* Without a licence, the request of a licensed product is refused. */
        assertThrows(RuntimeException.class, () -> new LicenseRequest("105", "Orbit GIS", null));
    }

    @Test
    void startReadsTheDefaultSettingsFileOfTheSystemPath() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the program opens its window: a display is needed");
        writeSettings("269");
        /* Without "config", config/torvibex.ini of the system path is read. */
        Application application = ApplicationStarter.start(null, new String[] { "-systempath:" + dir, "-automated" });
        MainModule mainModule = ((TorviBexApplication) application).getMainModule();
        try {
            assertEquals("config/torvibex.ini", Start.getArguments().getValue("config"));
            assertEquals("269", Settings.get("torvibex.product.identifier"));
            assertTrue(mainModule.getLaunchContext().isStandalone());
            assertTrue(mainModule.getFrame().isVisible());
        } finally {
            mainModule.closeSessionInternal(true, false);
        }
    }
}
