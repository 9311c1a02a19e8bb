/*
 * Tests the telco extension, once as a whole and otherwise through its data manager and its
 * manager. Before each test the platform starts on a temporary system path, the OVF driver is
 * registered, and a client is opened, which is closed after the test. points() writes a single
 * point model with a CRS to an OVF file and opens it; the project import tests use it as input.
 * The first test builds a desktop with a proxied workspace and application, lets
 * AppExtensionManager create and open the extension, then imports a project and analyses it. The
 * other tests cover the input and volume files of a folder, and a manager fed with CSV text,
 * including the colour its overlay draws.
 */
package com.torvibex.app.ext.telco;

import com.torvibex.app.ext.telco.analyze.AnalyzeTelcoOperations;
import com.torvibex.app.ext.telco.control.ControlPanel;
import com.torvibex.app.ext.telco.data.TelcoDataManager;
import com.torvibex.app.ext.telco.datatype.TelcoDataType;
import com.torvibex.app.ext.telco.manager.TelcoManager;
import com.torvibex.app.ext.telco.manager.TelcoOverlay;
import com.torvibex.app.ext.telco.model.TelcoLine;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.pointcloud.rendergl.HighlightVolume;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The telco extension: opened in the program on the side bar, a project on a scan with two
 * imported sets of antenna positions gets a line of sight between every pair, kept as highlight
 * volumes in the project. Needs a display (the side bar panel).
 */
class TelcoTest {

    /**
     * Serves as the system path and the user data path, and holds every OVF file the tests write.
     */
    @TempDir
    Path dir;

    /**
     * Opened in start() and closed in stop(); every dataset and viewport of a test is opened on
     * it.
     */
    private I_OrbitClient client;

    @BeforeEach
    void start() throws Exception {
        // Puts the system path in the temporary folder, so files the platform writes stay inside
        // it.
        Start.init(new String[] {"-systempath:" + dir});
        // Resolves <USERDATAPATH> to the same folder.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        // Registered before the client opens, so the OVF files written later can be opened.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
    }

    @AfterEach
    void stop() throws Exception {
        client.close();
    }

    /** An OVF dataset of 3D points in a CRS, opened in the client. */
    private I_DataSet points(String name, String crs, double[]... xyz) throws Exception {
        // Model id 1 holds 3D points; row i of xyz becomes object i + 1, and no rows give an empty
        // model, as none.ovf uses.
        Model model = Model.create(new ModelDefinition(1, "Points", CoordinateModel.CM_3D, 1, ModelDefinition.POINT));
        for (int i = 0; i < xyz.length; i++) {
            model.addObject(new SpatialInformationObject(i + 1, SpatialPoint.create(CoordinateModel.CM_3D,
                    CoordinateModel.CM_3D.createXYZ(xyz[i][0], xyz[i][1], xyz[i][2])), new AttributeSet[0]), true);
        }
        String file = dir.resolve(name).toString();
        OVFFile.writeFile(file, 1, false, false, false, new Model[] {model});
        // The CRS is set on the file before it is opened, so the dataset is read in that CRS.
        DataSetCRS.setResourceCRS(file, crs);
        return client.openDataSet(file);
    }

    @Test
    void linesOfSightBetweenImportedAntennasBecomeHighlightVolumes() throws Exception {
        // Registers the extensions, including the telco one, which ExtensionRegistration.register
        // adds by class name.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(TelcoExtension.class.getName()));

        /* The program's desktop and workspace; the extension opens its panel on the side bar. */
        UIFDesktop desktop = new UIFDesktop();
        desktop.setTaskManager(new TaskManager());
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        // A 2D map of 200 x 100 pixels on the world box (0,0)-(200,100).
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager mapFunctions = new ViewportFunctionManager(map);
        StandardFunctionGroup functions = new StandardFunctionGroup(mapFunctions, null);
        desktop.setViewportComponent2D(map);
        desktop.setDataSetList(new DataSetList(client, true));
        desktop.setViewportFunctionManager2D(mapFunctions);
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), functions, desktop, null));
        // A one-element array lets the workspace proxy return a side bar that can only be built
        // afterwards, because DefaultSideBarArea needs the workspace in its constructor.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        // Methods with a boolean result get FALSE, because a proxy that returns null for a
        // primitive return type throws NullPointerException.
        Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                (proxy, method, args) -> method.getName().equals("getSidebarArea") ? sidebar[0]
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The application answers with the workspace, the desktop and the test's client; every
        // other method gets null or FALSE.
        Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getWorkspace") ? workspace
                        : method.getName().equals("getDesktop") ? desktop
                        : method.getName().equals("getOrbitClient") ? client
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        AppExtensionManager manager = new AppExtensionManager(application);
        // The extension's folder is extensions/telco inside the temporary folder; the created
        // extension is cast so its control panel can be read.
        TelcoExtension extension = (TelcoExtension) manager.createExtension(TelcoExtension.class.getName(), null, "telco",
                dir.resolve("extensions").resolve("telco").toString(), null, 0, null, null);
        manager.openExtensions();
        // Opening the extensions put the telco panel on the side bar.
        assertTrue(sidebar[0].hasItemsExtensions());

        /* A project on the scan, with two transmitters and two receivers imported. */
        ControlPanel panel = controlPanel(extension);
        // The scan spans (0,0,0) to (100,100,10) in the same CRS as the antennas.
        I_DataSet scan = points("scan.ovf", "31370", new double[] {0, 0, 0}, new double[] {100, 100, 10});
        TelcoDataType project = new TelcoDataType(panel);
        // Opening the project on the scan writes its OTO file.
        assertTrue(project.openProject(scan, true));
        assertTrue(project.getOTOFile().exists());
        // Two transmitters at height 30 and, below, two receivers at height 5.
        project.importInput1(points("transmitters.ovf", "31370", new double[] {10, 10, 30}, new double[] {20, 10, 30}));
        project.importInput2(points("receivers.ovf", "31370", new double[] {60, 50, 5}, new double[] {70, 60, 5}));
        // TelcoDataType reports the count as the string "2", whereas TelcoDataManager returns a
        // Long.
        assertEquals("2", project.getNumberOfObjectsInput1());
        List<TelcoLine> lines = project.getTelcoLines();
        // Two transmitters times two receivers give four lines, whose ids are 11, 12, 21 and 22 in
        // that order.
        assertEquals(List.of("11", "12", "21", "22"), lines.stream().map(TelcoLine::getId).toList());

        /* The analysis of the imported input: one volume a line, kept in the project and shown. */
        project.setInput(TelcoDataType.INPUT_SELECT);
        // The analysis runs on the imported input and returns true when it succeeds.
        assertTrue(AnalyzeTelcoOperations.analyze(panel, project, new ProgressMonitor()));
        ArrayList<HighlightVolume> volumes = project.getHighlightVolumes();
        // One volume for each of the four lines.
        assertEquals(4, volumes.size());
        assertEquals(0.5, volumes.get(0).getRadius(), 1e-9);
        // The points are read back in the antennas' CRS within 1e-3. The first volume starts at x
        // 10, the first transmitter, and the last ends at x 70, the second receiver.
        assertEquals(10, volumes.get(0).getPoint0().transformTo("31370").getCoordinate().getX(), 1e-3);
        assertEquals(70, volumes.get(3).getPoint1().transformTo("31370").getCoordinate().getX(), 1e-3);
        // The panel's manager holds the same four volumes that are kept in the project.
        assertEquals(4, panel.getTelcoManager().getSizeHighlightVolumes());
        // Closes the extension opened above.
        manager.closeExtensions();
    }

    private static ControlPanel controlPanel(TelcoExtension extension) throws Exception {
        // Reads the private controlPanel field, so renaming that field breaks this test.
        java.lang.reflect.Field field = TelcoExtension.class.getDeclaredField("controlPanel");
        field.setAccessible(true);
        return (ControlPanel) field.get(extension);
    }

    @Test
    void inputsAndVolumesOfAProjectFolder() throws Exception {
        // The project folder is created before the data manager reads from it.
        File folder = dir.resolve("analyze").toFile();
        folder.mkdirs();
        TelcoDataManager data = new TelcoDataManager();
        try {
            /* Nothing imported: no inputs, no lines, no volumes. */
            assertFalse(TelcoDataManager.hasInput1File(folder));
            // With nothing imported, the count is null rather than zero.
            assertNull(data.getNumberOfObjectsInput1(folder));
            assertTrue(data.getTelcoLines(folder).isEmpty());
            // The 1 selects a volume set; the set 2 used below is stored in volume2.ovf.
            assertTrue(data.getHighlightVolumes(folder, 1).isEmpty());

            /* Only point models are imported; a null dataset leaves the input as it was. */
            data.importInput1(folder, points("one.ovf", "31370", new double[] {1, 2, 3}));
            // A null dataset leaves the single imported point in place.
            data.importInput1(folder, null);
            // An empty point model imports as zero objects, so 1 x 0 pairs give no lines.
            data.importInput2(folder, points("none.ovf", "31370"));
            assertEquals(1L, data.getNumberOfObjectsInput1(folder));
            assertEquals(0L, data.getNumberOfObjectsInput2(folder));
            assertTrue(data.getTelcoLines(folder).isEmpty());

            /* Saving null clears the saved volumes. */
            data.saveHighlightVolumes(folder, 2, new ArrayList<HighlightVolume>());
            assertTrue(new File(folder, "volume2.ovf").exists());
            data.saveHighlightVolumes(folder, 2, null);
            assertFalse(new File(folder, "volume2.ovf").exists());
        }
        finally {
            // Closed in finally, so the manager is closed even when an assertion fails.
            data.close();
        }
    }

    @Test
    void aReceiverLabelWithACommaSurvivesSavingAndOpening() throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager mapFunctions = new ViewportFunctionManager(map);
        StandardFunctionGroup functions = new StandardFunctionGroup(mapFunctions, null);
        desktop.setViewportComponent2D(map);
        desktop.setViewportFunctionManager2D(mapFunctions);
        TelcoManager manager = new TelcoManager(new MeasureManager(new BasicViewerGroup(), functions, desktop, null), null);
        // The header names the columns; the receiver row has no obstruction, a radius of 0.5 and
        // no colour, and with the transmitter it makes one volume.
        manager.actionOpenWithDocumentText("type,id,label,x,y,z,crs,obstruction,radius,color\r\n"
                + "transmitter,0,,10.0,10.0,30.0,31370,,,\r\n"
                + "receiver,1,Mast,60.0,50.0,5.0,31370,false,0.5,\r\n");
        assertEquals(1, manager.getSizeHighlightVolumes());

        // The comma in the label must survive the CSV round trip. Otherwise it would split the
        // row, and the reload would not yield one volume with x 60.
        manager.setLabelHighlightVolume(1, "Mast 1, roof");
        // The saved CSV bytes are decoded as UTF-8 and opened again.
        String saved = new String(manager.getSavedBuffer("csv"), "UTF-8");
        manager.actionOpenWithDocumentText(saved);
        assertEquals(1, manager.getSizeHighlightVolumes());
        assertEquals(60, manager.getAllHighlightVolumes().get(0).getPoint1().getCoordinate().getX(), 1e-9);
    }

    @Test
    void anObstructedLineOfSightIsDrawnRed() throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setCRS("31370");
        // The box matches the 200 x 100 pixels at one unit per pixel, so the midpoint of the line,
        // world (100,50), falls on pixel (100,50).
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager mapFunctions = new ViewportFunctionManager(map);
        StandardFunctionGroup functions = new StandardFunctionGroup(mapFunctions, null);
        desktop.setViewportComponent2D(map);
        desktop.setViewportFunctionManager2D(mapFunctions);
        TelcoManager manager = new TelcoManager(new MeasureManager(new BasicViewerGroup(), functions, desktop, null), null);
        manager.setDisplayInformation(false);
        manager.actionOpenWithDocumentText("type,id,label,x,y,z,crs,obstruction,radius,color\r\n"
                + "transmitter,0,,20.0,50.0,0.0,31370,,,\r\n"
                + "receiver,1,Mast,180.0,50.0,0.0,31370,true,0.5,\r\n");

        // The RGB image starts black, so only pixels the overlay draws turn red.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        new TelcoOverlay(manager).renderViewportOverlay(g2, view, null);
        g2.dispose();
        Color middle = new Color(image.getRGB(100, 50));
        // Passes the colour as the failure message, so a failing run shows the colour that was
        // found.
        assertTrue(middle.getRed() > 150 && middle.getGreen() < 100, middle.toString());
    }
}
