/*
 * Runs the compare extension end to end on a real client and viewport, with proxies standing in
 * for the application and workspace. Two one-line OVF datasets are written to a temporary
 * directory and opened. The extension is created through AppExtensionManager, and its panel is
 * opened from the side bar popup menu. After that, the test drives the panel's slider, mode
 * buttons and Done button. It reads results from the rendered overlay image, from the
 * CompareView's mode and from the doAction calls the application proxy records. The calls must
 * follow this order: initialize extensions, open the client, create and open the extension, click
 * the menu item, and only then inspect the handed view. The client is closed and the driver
 * removed in the finally block.
 */
package com.torvibex.app.ext.compare;

import com.torvibex.app.ext.compare.panel.CompareView;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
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
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Compare as the program runs it: the side bar panel shows two dataset lists over one view, the
 * left list's layers overlaid by the right list's (blended by the slider) or split side by side,
 * and Done hands the compare view to the application. Needs a display (the dataset lists).
 */
class CompareTest {

    /**
     * JUnit gives each test a fresh directory, and open writes the .ovf files into it.
     */
    @TempDir
    Path dir;

    @Test
    void comparesTwoDatasetsInOneView() throws Exception {
        // Runs the service registrations, which add CompareExtension's class name to the
        // application extension manager. The assertion fails if that registration did not happen.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(CompareExtension.class.getName()));
        // Lets the client open the .ovf files written by open. The finally block removes the
        // driver again so other tests do not inherit it.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            /* The map: a west-east line (before) and a south-north line (after); the list shows "before". */
            ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
            // The world box 0..200 by 0..100 matches the 200 by 100 pixel view. The "before" line
            // (y = 50, x 0..200) and the "after" line (x = 100, y 0..100) therefore cross the
            // middle of the image.
            view.setBoxSystemArea(0, 0, 200, 100, 0.0);
            ViewportComponent component = new ViewportComponent(client.openViewport("map", view), false, false);
            component.setSize(200, 100);
            ViewportFunctionManager viewManager = new ViewportFunctionManager(component);
            // Both calls return dataset names, which the dataset lists later use to find each
            // layer.
            String before = open(client, "before.ovf", 0, 50, 200, 50);
            String after = open(client, "after.ovf", 100, 0, 100, 100);
            UIFDesktop desktop = new UIFDesktop();
            DataSetList list = new DataSetList(client, true);
            list.find(after).setVisible(false);
            desktop.setDataSetList(list);

            /* The extension's panel on the side bar. */
            List<Object[]> handed = new ArrayList<>();
            // A one-element array lets the workspace proxy return a side bar that is only built
            // afterwards. DefaultSideBarArea needs the workspace in its constructor.
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            Workspace workspace = proxy(Workspace.class, (name, args) -> name.equals("getSidebarArea") ? sidebar[0] : null);
            sidebar[0] = new DefaultSideBarArea(workspace);
            // Every doAction call's arguments are recorded. The test reads them as an action name
            // followed by an Object array that holds a flag and a component.
            Application application = proxy(Application.class, (name, args) -> {
                if (name.equals("doAction")) handed.add(args);
                return name.equals("getWorkspace") ? workspace : name.equals("getViewManager") ? viewManager
                        : name.equals("getOrbitClient") ? client : name.equals("getDesktop") ? desktop : null;
            });
            AppExtensionManager manager = new AppExtensionManager(application);
            // The key "compare" is the name findExtension uses later to reach the extension's
            // fields.
            manager.createExtension(CompareExtension.class.getName(), null, "compare", null, null, 0, null, null);
            manager.openExtensions();
            // orElseThrow fails the test if opening the extensions did not add a "Compare" item to
            // the side bar popup.
            JMenuItem open = Arrays.stream(sidebar[0].getPopupMenuExtensions().getComponents())
                    .filter(c -> c instanceof JMenuItem && "Compare".equals(((JMenuItem) c).getText()))
                    .map(c -> (JMenuItem) c).findFirst().orElseThrow();
            // invokeAndWait runs the click on the event thread and blocks until it has finished.
            SwingUtilities.invokeAndWait(open::doClick);
            Container controls = (Container) sidebar[0].getVisiblePanel().getComponent();

            /* Shown, the panel hands its view to the application to take the map's place. */
            SwingUtilities.invokeAndWait(() -> { });
            List<JRadioButton> modes = find(controls, JRadioButton.class);
            assertEquals(List.of("CompareExtension", false), List.of(handed.get(0)[0], ((Object[]) handed.get(0)[1])[0]));
            // The CompareView is searched for inside the component handed to the application, not
            // inside the side bar controls.
            CompareView compare = find((Container) ((Object[]) handed.get(0)[1])[1], CompareView.class).get(0);
            assertEquals(CompareView.MODE_OVERLAY, compare.getMode());

            /* Both lists start as the program's list: "before" only. Right shows "after" instead. */
            DataSetList right = (DataSetList) rightList(manager.findExtension("compare"));
            right.find(before).setVisible(false);
            right.find(after).setVisible(true);

            /* The slider blends: all left shows "before", all right shows "after". */
            JSlider slider = find(controls, JSlider.class).get(0);
            // At 0 only the left list's "before" line is drawn at (20,50), and (100,20) shows
            // background. At 100 the result is reversed.
            slider.setValue(0);
            BufferedImage left = overlay(compare);
            assertTrue(drawn(left, 20, 50));
            assertFalse(drawn(left, 100, 20));
            slider.setValue(100);
            BufferedImage rightOnly = overlay(compare);
            assertFalse(drawn(rightOnly, 20, 50));
            assertTrue(drawn(rightOnly, 100, 20));

            /* Split and adjacent: the split component takes the view. */
            modes.stream().filter(b -> b.getText().equals("Split")).findFirst().orElseThrow().doClick();
            assertEquals(CompareView.MODE_SAME, compare.getMode());
            // In split mode the split viewport must be the view's first child.
            assertSame(compare.getSplitViewport(), compare.getComponent(0));
            modes.stream().filter(b -> b.getText().equals("Split and Show Adjacent")).findFirst().orElseThrow().doClick();
            assertEquals(CompareView.MODE_ADJACENT, compare.getMode());

            /* Done brings the map back and closes the panel. */
            find(controls, javax.swing.JButton.class).stream().filter(b -> "Done".equals(b.getText())).findFirst().orElseThrow().doClick();
            // The last doAction call carries the flag true, unlike the false flag of the first
            // call.
            assertEquals(true, ((Object[]) handed.get(handed.size() - 1)[1])[0]);
            assertEquals(null, sidebar[0].getVisiblePanel());
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** The overlay view at 200 x 100 pixels. */
    private static BufferedImage overlay(CompareView compare) {
        // The size is set before the buffer is taken so that the image is 200 by 100 and the pixel
        // coordinates used by drawn fall inside it.
        compare.getOverlayViewport().setSize(200, 100);
        return compare.getOverlayViewport().getImageBuffer();
    }

    /** The right dataset list of the extension's compare panel (the user clicks in it). */
    private static Object rightList(Object extension) throws Exception {
        Object controlCenter = field(extension, "controlCenter");
        return field(field(controlCenter, "comparePanel"), "rightList");
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean drawn(BufferedImage image, int x, int y) {
        // Masking with 0xFFFFFF drops alpha, so only colour is compared. The background is sampled
        // at (5,5), which neither test line passes.
        int rgb = image.getRGB(x, y) & 0xFFFFFF;
        int background = image.getRGB(5, 5) & 0xFFFFFF;
        return rgb != background;
    }

    private String open(I_OrbitClient client, String name, double... xy) throws Exception {
        // Each call builds a model with one line object from the xy pairs. For example, 0, 50,
        // 200, 50 becomes (0,50) to (200,50). Integer division by two ignores a trailing odd
        // value.
        Model model = Model.create(new ModelDefinition(1, "Lines", CoordinateModel.CM_2D, 5, ModelDefinition.LINE));
        Coordinate[] coordinates = new Coordinate[xy.length / 2];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new Coord2dDouble(xy[2 * i], xy[2 * i + 1]);
        }
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.addPart(SPart.fromCoordinates(coordinates, false));
        model.addObject(new SpatialInformationObject(1, new SpatialLine(path), new AttributeSet[0]), true);
        String file = dir.resolve(name).toString();
        // The file goes into the temporary directory, and the name of the opened dataset is
        // returned for lookups in the dataset lists.
        OVFFile.writeFile(file, 1, false, false, false, new Model[] {model});
        return client.openDataSet(file).getDataSetName();
    }

    /**
     * Searches depth first through every nested container. The container itself is never added.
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
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        // A null answer becomes FALSE for boolean returns, because a proxy handler returning null
        // for a primitive return type throws NullPointerException.
        return (T) Proxy.newProxyInstance(CompareTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName(), args);
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
