/*
 * Drives the kernel density extension the way the program does, with no real application behind
 * it. Each test first writes ten points to an OVF file in a temporary directory and opens it in a
 * live client. It then puts dynamic proxies in place of the application, its workspace and its
 * side bar, and the side-bar proxy records the actions the extension adds. A test opens the
 * extension, fires the recorded action and walks the wizard's steps on the Swing thread. It then
 * checks the steps' states and the values read back from the written raster.
 */
package com.torvibex.app.ext.kerneldensity;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.wizard2.WizardStepList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The kernel density extension as the program opens it: its side-bar action opens the wizard on
 * the datasets of the application, whose steps (source, settings, colors, create) write the
 * density of the points as a georeferenced raster with its legend. Runs with a display
 * (DISPLAY=:99).
 */
class KernelDensityTest {

    /**
     * JUnit gives each test a fresh directory, so the dataset, raster and legend files of one test
     * never meet those of another.
     */
    @TempDir
    Path dir;

    /**
     * Opened in openPoints and closed in close, so each test runs on its own client.
     */
    private I_OrbitClient client;
    private Application application;
    /**
     * Filled by the side-bar proxy as the extension adds its actions, and emptied again on
     * removeAll.
     */
    private final List<ToolAction> sidebar = new ArrayList<ToolAction>();
    private String source;

    /**
     * Runs before each test, so every test starts from the same dataset and the same empty side
     * bar.
     */
    @BeforeEach
    void openPoints() throws Exception {
        /* Nine incidents in a 20 m square around (1000, 2000), one far away at (1500, 2000). */
        Model points = Model.create(new ModelDefinition(1, "Incidents", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        // The nine loop points take ids 1 to 9, and the lone point takes the id 10 left over after
        // the loop.
        int id = 1;
        for (int i = 0; i < 9; i++) {
            // i % 3 picks the column and i / 3 the row, on 990, 1000 and 1010 by 1990, 2000 and
            // 2010. For example, i = 4 gives (1000, 2000), the centre of the nine.
            points.addObject(point(id++, 990 + (i % 3) * 10, 1990 + (i / 3) * 10), true);
        }
        points.addObject(point(id, 1500, 2000), true);
        source = dir.resolve("incidents.ovf").toString();
        // The OVF driver is added before the .ovf file is written and opened through the client
        // factory.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        OrbitClientFactory.writeDataSet(source, new MemoryDataSet(new DataSetDescription(source), DataSetPermissions.NO_EDITING,
                new Model[] {points}, null));
        client = OrbitClientFactory.create();
        client.open();
        client.openDataSet(source);

        // addAction's second argument is taken as the recorded action. Every call returns null,
        // which only suits methods without a primitive result.
        SideBarArea sideBarArea = (SideBarArea) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SideBarArea.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addAction")) sidebar.add((ToolAction) args[1]);
                    if (method.getName().equals("removeAll")) sidebar.clear();
                    return null;
                });
        // Boolean methods answer false, because a proxy that returns null for a primitive result
        // throws a NullPointerException.
        Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                (proxy, method, args) -> method.getName().equals("getSidebarArea") ? sideBarArea
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // Only getWorkspace and getOrbitClient are answered. Any other call on the application
        // returns null.
        application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getWorkspace") ? workspace
                        : method.getName().equals("getOrbitClient") ? client : null);
    }

    @AfterEach
    void close() throws Exception {
        // Disposes every window, the wizard window included, so none of them outlives its test.
        for (Window window : Window.getWindows()) window.dispose();
        client.close();
    }

    private static SpatialInformationObject point(long id, double x, double y) {
        return new SpatialInformationObject(id, SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(x, y)),
                new AttributeSet[0]);
    }

    /**
     * Walks the tree depth first, root before children and children in their order, so get(0) is
     * the first match in layout order.
     */
    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) found.addAll(find(child, type));
        }
        return found;
    }

    /** Run on the Swing thread, as the user's input does, and wait. */
    private static void onSwing(Runnable runnable) throws Exception {
        // invokeAndWait blocks until the runnable has run, so the assertions that follow see the
        // state after the input.
        SwingUtilities.invokeAndWait(runnable);
    }

    /** Open the extension as the program does and its window through the side-bar action. */
    private KernelDensityWizardWindow openWizard() throws Exception {
        com.torvibex.tool.extension.ExtensionManager.initialize();
        // The registration must already list the extension manager, which is found by the
        // initialize call above.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ExtensionManager.class.getName()));
        AppExtensionManager manager = new AppExtensionManager(application);
        ExtensionManager extension = (ExtensionManager) manager.createExtension(ExtensionManager.class.getName(), null,
                "kerneldensity", "ext/kerneldensity", null, 10, null, null);
        manager.openExtensions();
        // The extension is expected to add exactly one side-bar action, the one that opens the
        // wizard.
        assertEquals(1, sidebar.size());
        SwingUtilities.invokeAndWait(() -> extension.actionPerformed(sidebar.get(0)));
        // The window is held in a private field, so it is read by reflection after the action has
        // run.
        Field field = ExtensionManager.class.getDeclaredField("wizardWindow");
        field.setAccessible(true);
        KernelDensityWizardWindow window = (KernelDensityWizardWindow) field.get(extension);
        assertNotNull(window);
        assertTrue(window.getWindow().isShowing());
        return window;
    }

    /** The sample of a written raster at a map position (missing value outside). */
    private static double sample(String raster, double x, double y) throws Exception {
        // Inverts the written pixel-to-world transform. In the first test the raster starts at
        // minX 990 - 30 = 960 and maxY 2010 + 30 = 2040, with 5 m cells, so (1000, 2000) maps to
        // pixel (8, 8).
        AffineTransform toPixel = GeoreferenceFile.read(raster).createInverse();
        double[] p = {x, y};
        toPixel.transform(p, 0, p, 0, 1);
        I_ImageReader reader = ImageReadManager.read(raster);
        reader.open(raster);
        try {
            StandardImage image = reader.getImage(0);
            ImageSampleRaster samples = image.grab(0, 0, image.getWidth(), image.getHeight());
            RasterCursor cursor = samples.createCursor();
            // The cast truncates toward zero, which floors the non-negative pixel coordinates
            // inside the raster.
            cursor.setPosition((int) p[0], (int) p[1]);
            double value = samples.getFloat8(cursor, 0);
            samples.close();
            image.close(false);
            return value;
        } finally {
            // The reader is closed even when reading the image fails.
            reader.close();
        }
    }

    @Test
    void wizardWritesTheDensityOfThePoints() throws Exception {
        KernelDensityWizardWindow window = openWizard();
        WizardStepList steps = window.getKernelDensityWizard().getStepList();
        Container content = window.getWindow().getContentPane();

        /* Source: the dataset of the application and its model are proposed. */
        assertTrue(steps.get(0).isCompleted());
        // The first combo in the layout is the dataset combo. Its selected item is expected to
        // print as the path written in openPoints.
        assertEquals(source, ((JComboBox<?>) find(content, JComboBox.class).get(0)).getSelectedItem().toString());

        /* Settings: a bandwidth of 30 m on cells of 5 m; colors: zero densities transparent. */
        SwingUtilities.invokeAndWait(steps::nextStep);
        // The fields come in the order they were added: bandwidth, cell size, then the number of
        // classes.
        List<JTextField> numbers = find(steps.get(1).getComponent(), JTextField.class);
        onSwing(() -> {
            // setText fires document events, so the settings are checked again at once.
            numbers.get(0).setText("30");
            numbers.get(1).setText("5");
        });
        assertTrue(steps.get(1).isCompleted());
        SwingUtilities.invokeAndWait(steps::nextStep);
        // With zero densities transparent, the create step writes the missing value in place of
        // each zero sample.
        onSwing(() -> find(steps.get(2).getComponent(), JCheckBox.class).stream().filter(c -> c.getText().startsWith("Set zero"))
                .findFirst().orElseThrow().setSelected(true));
        SwingUtilities.invokeAndWait(steps::nextStep);

        /* Create: the proposed target is the source with "kde_" as a raster. */
        JTextField target = find(steps.get(3).getComponent(), JTextField.class).get(0);
        // The proposed target is the source's directory, "kde_", the source's base name and the
        // "omi" extension.
        assertEquals(new File(dir.toFile(), "kde_incidents.omi").getPath(), target.getText());
        onSwing(() -> find(steps.get(3).getComponent(), AbstractButton.class).stream().filter(b -> "Create".equals(b.getText()))
                .findFirst().orElseThrow().doClick());
        assertTrue(steps.get(3).isCompleted());

        String raster = target.getText();
        // The legend is written next to the raster, with the "olg" extension.
        assertTrue(new File(dir.toFile(), "kde_incidents.olg").isFile());
        /* Densest in the middle of the nine, less at the lone point, none in between. */
        double middle = sample(raster, 1000, 2000);
        double lone = sample(raster, 1500, 2000);
        // All nine points lie within 30 m of the centre, but only one point lies near the lone
        // point.
        assertTrue(middle > lone && lone > 0, middle + " > " + lone + " > 0");
        // (1250, 2000) is 250 m from both groups, well beyond the 30 m bandwidth, so its zero
        // density is written as the missing value.
        assertEquals(WriteOptions.MISSING_VALUE_D, sample(raster, 1250, 2000));
    }

    @Test
    void stepsOpenInTurn() throws Exception {
        KernelDensityWizardWindow window = openWizard();
        WizardStepList steps = window.getKernelDensityWizard().getStepList();
        SwingUtilities.invokeAndWait(steps::nextStep);

        /* Settings that are not positive close the colors and create steps. */
        List<JTextField> numbers = find(steps.get(1).getComponent(), JTextField.class);
        // A zero bandwidth makes the settings invalid, and the colors and create steps are
        // expected to close with them.
        onSwing(() -> numbers.get(0).setText("0"));
        assertFalse(steps.get(1).isCompleted());
        assertFalse(steps.get(2).isEnabled());
        assertFalse(steps.get(3).isEnabled());
        // A positive bandwidth makes the settings valid again, and both later steps are expected
        // to reopen.
        onSwing(() -> numbers.get(0).setText("25"));
        assertTrue(steps.get(2).isEnabled());
        assertTrue(steps.get(3).isEnabled());

        /* Cancelling hides the window; a made density is forgotten. */
        SwingUtilities.invokeAndWait(() -> window.getKernelDensityWizard().cancel());
        assertFalse(window.getWindow().isShowing());
        assertFalse(steps.get(3).isCompleted());
    }
}
