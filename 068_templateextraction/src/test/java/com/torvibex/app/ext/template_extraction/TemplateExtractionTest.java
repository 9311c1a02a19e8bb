/*
 * Runs the template extraction extension inside a stubbed application. Before each test a client
 * and a small desktop are opened, and dynamic proxies stand in for the application, workspace and
 * side bar, so the panel the extension adds is caught in a list. The first test writes a template
 * folder and point datasets through writePoints, lets the extension manager find and open the
 * extension, then reads the private control panel by reflection to open a project and load
 * detection results into the results table. The second test checks how one result converts its
 * position between coordinate systems. The client opened before each test is closed after it.
 */
package com.torvibex.app.ext.template_extraction;

import com.torvibex.app.ext.template_extraction.control.ControlPanel;
import com.torvibex.app.ext.template_extraction.datatype.TemplateExtractionDataType;
import com.torvibex.app.ext.template_extraction.model.ExtractResult;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The template extraction extension as the program opens it: its side-bar panel offers the
 * templates of the extension's folder, a project opens on a point dataset, and the points a
 * detection found (the results dataset of the project) are listed with their match scores. Runs
 * with a display (DISPLAY=:99), which the dataset list needs.
 */
class TemplateExtractionTest {

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards; it serves as system
     * path, extension folder and place for every dataset written.
     */
    @TempDir
    Path dir;

    /**
     * Opened in openMap and closed in close; the application proxy hands this same client to the
     * extension.
     */
    private I_OrbitClient client;
    private Application application;
    /**
     * Filled by the side-bar proxy whenever the extension calls addPanel, so the tests can search
     * the added panel's Swing components.
     */
    private final List<PluginPanel> panels = new ArrayList<PluginPanel>();

    /**
     * Builds only what the extension asks for: settings under the test folder, the OVF driver, an
     * open client, a desktop with a 200 by 100 map viewport and a dataset list, and proxied
     * application objects.
     */
    @BeforeEach
    void openMap() throws Exception {
        /* Settings and recent projects go to a folder of the test. */
        com.torvibex.tool.start.Start.init(new String[] {"-systempath:" + dir});
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        UIFDesktop desktop = new UIFDesktop();
        desktop.setViewportComponent2D(new ViewportComponent(client.openViewport("map", view), false, false));
        DataSetList[] list = new DataSetList[1];
        // The dataset list is a Swing component and is built on the event thread; the one-element
        // array carries it out of the lambda.
        SwingUtilities.invokeAndWait(() -> list[0] = new DataSetList(client, true));
        desktop.setDataSetList(list[0]);
        // Records panels passed to addPanel; every other side-bar method returns null, so only
        // void or object-returning side-bar calls can be answered.
        SideBarArea sideBarArea = (SideBarArea) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SideBarArea.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addPanel")) panels.add((PluginPanel) args[0]);
                    return null;
                });
        // getSidebarArea yields the recording side bar; methods with a boolean result get false,
        // because a proxy may not return null for a primitive; all others get null.
        Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                (proxy, method, args) -> method.getName().equals("getSidebarArea") ? sideBarArea
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // Only getWorkspace, getDesktop and getOrbitClient are answered; any other application
        // method returns null.
        application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getWorkspace") ? workspace
                        : method.getName().equals("getDesktop") ? desktop
                        : method.getName().equals("getOrbitClient") ? client : null);
    }

    @AfterEach
    void close() throws Exception {
        // Runs after every test, failed or not, so each test starts with a new connection.
        client.close();
    }

    /** A dataset of points in Belgian Lambert 72, each with the attribute values given. */
    private static String writePoints(String file, AttributeSetDefinition set, double[][] xyz, Object[]... values) throws Exception {
        // One model of 3D points with model id 1; the attribute set is added only when one is
        // given, so results files carry scores while shape and survey files carry none.
        ModelDefinition definition = new ModelDefinition(1, "Points", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        if (set != null) definition.addAttributeSet(set);
        Model model = Model.create(definition);
        for (int i = 0; i < xyz.length; i++) {
            // With a set, point i takes the values of row values[i], so values needs one row per
            // point; without one the point gets an empty attribute array.
            AttributeSet[] sets = (set == null) ? new AttributeSet[0] : new AttributeSet[] {new AttributeSet(1, 1, values[i])};
            // Object ids start at 1, so the first row of xyz becomes object 1.
            model.addObject(new SpatialInformationObject(i + 1, SpatialPoint.create(CoordinateModel.CM_3D,
                    CoordinateModel.CM_3D.createXYZ(xyz[i][0], xyz[i][1], xyz[i][2])), sets), true);
        }
        DataSetDescription description = new DataSetDescription(file);
        description.setCRS("31370");
        OrbitClientFactory.writeDataSet(file, new MemoryDataSet(description, DataSetPermissions.NO_EDITING, new Model[] {model}, null));
        // The descriptor with the description and model definition is written after the data; the
        // path is returned so callers can open it or pass it on.
        ResourceDescriptor.writeFile(file, description, new ModelDefinition[] {definition});
        return file;
    }

    /**
     * Depth-first search of a Swing tree: the root is added first if it matches, then each child
     * of a container is searched in order, so matches come parent before children.
     */
    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) found.addAll(find(child, type));
        }
        return found;
    }

    @Test
    void projectListsTheDetectedPoints() throws Exception {
        /* The extension folder holds one template, "pole", with its shape. */
        Path extension = dir.resolve("ext");
        // The template folder is created before the shape file is written into it.
        Files.createDirectories(extension.resolve("templates/pole"));
        writePoints(extension.resolve("templates/pole/shape.ovf").toString(), null, new double[][] {{0, 0, 0}});

        // Initializing runs the registrations found as services, after which the extension's class
        // name must be among the known names.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(TemplateExtractionExtension.class.getName()));
        AppExtensionManager manager = new AppExtensionManager(application);
        TemplateExtractionExtension[] created = new TemplateExtractionExtension[1];
        // The extension is created on the event thread; a checked exception is wrapped so it can
        // leave the Runnable and fail the test.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Registered under the name "template_extraction" with the test's extension
                // folder; findExtension looks it up by that name below.
                created[0] = (TemplateExtractionExtension) manager.createExtension(TemplateExtractionExtension.class.getName(), null,
                        "template_extraction", extension.toString(), null, 10, null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Opening the extensions adds the panel: exactly one panel must have reached the side-bar
        // proxy.
        manager.openExtensions();
        assertNotNull(manager.findExtension("template_extraction"));
        assertEquals(1, panels.size());
        // Picks the combo box whose single item prints as "pole", the one template in the folder;
        // orElseThrow fails the test if no such box exists.
        JComboBox<?> templates = find((Component) panels.get(0).getComponent(), JComboBox.class).stream()
                .filter(c -> c.getItemCount() == 1 && "pole".equals(String.valueOf(c.getItemAt(0)))).findFirst().orElseThrow();
        assertEquals(extension.resolve("templates/pole").toFile().getAbsolutePath(),
                ((com.torvibex.app.ext.template_extraction.model.TemplateDataSet) templates.getItemAt(0)).getTemplateDir());

        /* A project on a point dataset. */
        String survey = writePoints(dir.resolve("survey.ovf").toString(), null, new double[][] {{150000, 170000, 20}});
        I_DataSet points = client.openDataSet(survey);
        // The control panel is a private field of the extension, read by reflection; renaming that
        // field breaks this test.
        Field field = TemplateExtractionExtension.class.getDeclaredField("controlPanel");
        field.setAccessible(true);
        ControlPanel panel = (ControlPanel) field.get(created[0]);
        // Opening a project on the survey creates the results directory checked below.
        SwingUtilities.invokeAndWait(() -> panel.openProjectWithDataSet(points));
        TemplateExtractionDataType project = panel.getDataType();
        assertNotNull(project);
        assertTrue(project.getResultsDirectory().isDirectory());

        /* The points a detection wrote are listed, numbered, with their match scores. */
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        // With the match-percentage attribute each point carries a score: 87.5 must appear in the
        // table as "87.500".
        set.add(FeatureAttributes.MATCH_PERCENTAGE_INSIDE_ATTRIBUTE);
        writePoints(project.getResultsFile().getPath(), set, new double[][] {{150010, 170005, 21}, {150030, 170008, 22}},
                new Object[] {87.5}, new Object[] {62.25});
        // The results are reloaded from the file first and the panel's table refreshed second,
        // both on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            project.fillDetectedPoints();
            panel.setDetectedPoints();
        });
        // The first table under the panel is the results table; row 0 shows number "1" for the
        // first point.
        JTable table = find((Component) panels.get(0).getComponent(), JTable.class).get(0);
        assertEquals(2, table.getRowCount());
        assertEquals("1", table.getValueAt(0, 0));
        assertEquals("87.500", table.getValueAt(0, 1));
        assertEquals(2, project.getDetectedPoints().size());
        // With a null system the position comes back in the system it is stored in, untransformed,
        // so the second point keeps x 150030 exactly.
        assertEquals(150030, project.getResults().get(1).getCoordinate(null).getX(), 1e-6);
    }

    /**
     * The point at x 150000, y 170000 lands near 4.36 east and 50.84 north within 0.02; asking for
     * its own code takes the branch without transformation, so x is exact.
     */
    @Test
    void resultPositionsInOtherSystems() {
        /* A result in Belgian Lambert 72, asked in WGS 84 and in its own system. */
        ExtractResult result = new ExtractResult("1", "/", new CRSCoordinate("31370", CoordinateModel.CM_3D.createXYZ(150000, 170000, 0)));
        Coordinate wgs84 = result.getCoordinate("4326");
        assertEquals(4.36, wgs84.getX(), 0.02);
        assertEquals(50.84, wgs84.getY(), 0.02);
        assertEquals(150000, result.getCoordinate("31370").getX(), 1e-9);
        assertEquals("31370", result.getSpatialObject().getCRS());
        // The shape.ovf file is not created in this test.
        assertTrue(com.torvibex.app.ext.template_extraction.model.TemplateUtils.isShapeFile(new File(dir.toFile(), "shape.ovf")));
    }
}
