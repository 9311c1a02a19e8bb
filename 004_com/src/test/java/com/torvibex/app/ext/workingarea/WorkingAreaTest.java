/*
 * Tests the working area extension against a real Orbit client and viewport, with the Application
 * replaced by a dynamic proxy that records what the extension adds to it. Before each test openMap
 * builds a 200 by 100 view whose origin starts at (100, 50); lines() writes and opens small OVF
 * datasets whose names go into the FOCUSDATASETS entry of a DataKey. Each check then reads the
 * view's origin after focusing, and the recorded tool bar and listener lists show what opening and
 * closing the extension registered.
 */
package com.torvibex.app.ext.workingarea;

import com.torvibex.app.ext.workingarea.publics.WorkingArea;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.application.ToolApplicationListener;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The working area: the extension, found through its registration and opened by the application's
 * extension manager, puts a home button on the map tool bar that fits the view to the datasets named
 * by FOCUSDATASETS.
 */
class WorkingAreaTest {

    /**
     * JUnit gives each test a new folder here, which holds the OVF files written by lines().
     */
    @TempDir
    Path dir;

    private I_OrbitClient client;
    private UIFDesktop desktop;
    /**
     * Filled by the proxy's addCenterMapToolBar, so the test can reach and click the home button
     * the extension puts there.
     */
    private final List<Component> toolBar = new ArrayList<Component>();
    /**
     * Kept in step with the proxy's addListener and removeListener calls; after closeExtensions it
     * must be empty again.
     */
    private final List<ToolApplicationListener> listeners = new ArrayList<ToolApplicationListener>();
    private Application application;

    @BeforeEach
    void openMap() throws Exception {
        // The OVF driver has to be known before lines() opens its files through the client.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
        // The box (0, 0) to (200, 100) centres the view at (100, 50); the tests compare against
        // that origin to tell whether a zoom moved the view.
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        ViewportComponent component = new ViewportComponent(client.openViewport("map", view), false, false);
        desktop = new UIFDesktop();
        desktop.setViewportComponent2D(component);
        // Only the five named methods do anything; the extension reaches the client, desktop, tool
        // bar and listeners through them alone.
        application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getOrbitClient": return client;
                        case "getDesktop": return desktop;
                        case "addCenterMapToolBar": toolBar.add((Component) args[0]); return null;
                        case "addListener": listeners.add((ToolApplicationListener) args[0]); return null;
                        case "removeListener": listeners.remove(args[0]); return null;
                        // Boolean methods get FALSE because a proxy that returns null for a
                        // primitive return type throws NullPointerException; every other unhandled
                        // method gets null.
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
    }

    @AfterEach
    void closeMap() throws Exception {
        // Closes the client opened in openMap, so each test starts with no datasets open.
        client.close();
    }

    /**
     * Writes one model holding a single two-point line to an OVF file, opens it in the client and
     * returns the dataset name that FOCUSDATASETS refers to.
     */
    private String lines(String name, double x0, double y0, double x1, double y1) throws Exception {
        Model lines = Model.create(new ModelDefinition(1, "Lines", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.addPart(SPart.fromCoordinates(new Coordinate[] {CoordinateModel.CM_2D.createXY(x0, y0),
                CoordinateModel.CM_2D.createXY(x1, y1)}, false));
        lines.addObject(new SpatialInformationObject(1, new SpatialLine(path), new AttributeSet[0]), true);
        String file = dir.resolve(name).toString();
        OVFFile.writeFile(file, 1, false, false, false, new Model[] {lines});
        return client.openDataSet(file).getDataSetName();
    }

    private ViewDefinition view() {
        return desktop.getViewport().getViewDefinition();
    }

    @Test
    void homeButtonFitsTheViewToTheWorkingArea() throws Exception {
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(WorkingAreaClient.class.getName()));

        // West spans x 1000 to 1100 and y 1000 to 1040, east x 1300 to 1400 and y 1010 to 1060, so
        // their joint box is x 1000 to 1400, y 1000 to 1060 with its centre at (1200, 1030).
        String west = lines("west.ovf", 1000, 1000, 1100, 1040);
        String east = lines("east.ovf", 1300, 1010, 1400, 1060);
        DataKey key = new DataKey("workingarea", null);
        // The middle name matches no open dataset and has spaces on both sides.
        key.setChildValue("FOCUSDATASETS", west + ", absent.ovf ," + east);

        AppExtensionManager manager = new AppExtensionManager(application);
        manager.createExtension(WorkingAreaClient.class.getName(), null, "workingarea", null, null, 0, key, null);
        // Opening must add exactly one tool bar component, the home button, and one application
        // listener.
        manager.openExtensions();
        assertEquals(1, toolBar.size());
        assertEquals(1, listeners.size());

        /* The home button: the view is centred on the box of both datasets; the unknown name is skipped. */
        ((JButton) toolBar.get(0)).doClick();
        assertEquals(1200, view().getOriginX(), 1e-6);
        assertEquals(1030, view().getOriginY(), 1e-6);

        /* Showing the frame focuses too (the view moved away first). */
        ViewDefinition away = view();
        away.setBoxSystemArea(0, 0, 200, 100, 0.0);
        desktop.getViewport().setViewDefinition(away);
        listeners.get(0).applicationFrameShowed(application);
        assertEquals(1200, view().getOriginX(), 1e-6);

        manager.closeExtensions();
        // Closing must remove the listener that opening added.
        assertTrue(listeners.isEmpty());
    }

    @Test
    void namesAndViewsWithoutAWorkingArea() throws Exception {
        WorkingAreaClient extension = new WorkingAreaClient();

        /* Names are split at commas, trimmed, and consecutive commas count as one. */
        DataKey key = new DataKey("workingarea", null);
        // Expected result for " roads,,rivers " is the two names without spaces and with no empty
        // entry between them.
        key.setChildValue("FOCUSDATASETS", " roads,,rivers ");
        extension.createExtension(application, null, "workingarea", null, null, 0, key, new java.util.Properties());
        assertArrayEquals(new String[] {"roads", "rivers"}, extension.getDefaultFocusDataSets());

        /* No dataset found: the view keeps its area. */
        ((WorkingArea) extension).zoomToWorkingArea();
        // Neither name is open in this test's fresh client, so the origin stays at the (100, 50)
        // set in openMap.
        assertEquals(100, view().getOriginX(), 1e-6);
        assertEquals(50, view().getOriginY(), 1e-6);

        /* No entry, or no key as the program gives: nothing to focus on. */
        extension.createExtension(application, null, "workingarea", null, null, 0, new DataKey("workingarea", null), new java.util.Properties());
        assertNull(extension.getDefaultFocusDataSets());
        extension.createExtension(application, null, "workingarea", null, null, 0, null, new java.util.Properties());
        assertNull(extension.getDefaultFocusDataSets());
        extension.zoomToWorkingArea();
        assertEquals(100, view().getOriginX(), 1e-6);
    }

    @Test
    void serverAnswersOnlyAnEmptyRequest() throws Exception {
        WorkingAreaServer server = new WorkingAreaServer();
        // A null request yields null, while any other request such as "zoom" throws.
        assertNull(server.process(null));
        assertThrows(RuntimeException.class, () -> server.process("zoom"));
    }
}
