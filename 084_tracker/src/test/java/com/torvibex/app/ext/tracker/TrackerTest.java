/*
 * Checks the tracker extension against a real map viewport. The application, workspace and
 * side-bar area around it are dynamic proxies that answer only the calls the tracker needs. Before
 * each test, openMap builds the client, the 200 x 100 map, the desktop and the proxies. The test
 * then loads the extension through open(), presses its side-bar action and fires pointer events on
 * the Swing thread through point. It reads the dialog's labels, text field and table with find.
 * close disposes every window and closes the client, so each test starts without leftover dialogs.
 */
package com.torvibex.app.ext.tracker;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.datakey.DataKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tracker as the program opens it: its side-bar action opens the tracker window, which
 * follows the pointer over the map and lists the positions clicked, in the map's coordinate system
 * and in a second one; the positions are kept in the workspace. Runs with a display (DISPLAY=:99).
 */
class TrackerTest {

    /**
     * Opened in openMap and closed in close, so each test has its own client.
     */
    private I_OrbitClient client;
    private ViewportComponent map;
    private Application application;
    /**
     * Filled by the side-bar proxy; it keeps the order in which actions were added.
     */
    private final List<ToolAction> sidebar = new ArrayList<ToolAction>();

    @BeforeEach
    void openMap() throws Exception {
        client = OrbitClientFactory.create();
        client.open();
        /* A Belgian Lambert 72 map of 200 x 100 m on 200 x 100 pixels. */
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setCRS("31370");
        // The box spans 200 by 100 map units on 200 by 100 pixels, so one pixel is one map unit.
        view.setBoxSystemArea(150000, 170000, 150200, 170100, 0.0);
        map = new ViewportComponent(client.openViewport("map", view), false, false);
        // The component sits in no frame, so it gets the view's pixel size here.
        map.getComponent().setSize(200, 100);
        UIFDesktop desktop = new UIFDesktop();
        desktop.setViewportComponent2D(map);
        SideBarArea sideBarArea = (SideBarArea) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SideBarArea.class},
                (proxy, method, args) -> {
                    // addAction takes the action as its second argument; every call returns null.
                    if (method.getName().equals("addAction")) sidebar.add((ToolAction) args[1]);
                    if (method.getName().equals("removeAll")) sidebar.clear();
                    return null;
                });
        // Boolean methods answer FALSE because a proxy handler returning null for a primitive
        // return type throws NullPointerException.
        Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                (proxy, method, args) -> method.getName().equals("getSidebarArea") ? sideBarArea
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // Only getWorkspace and getDesktop give objects; every other method gives null.
        application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getWorkspace") ? workspace
                        : method.getName().equals("getDesktop") ? desktop : null);
    }

    @AfterEach
    void close() throws Exception {
        // Leftover tracker dialogs would otherwise be the first showing JDialog in a later test.
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        client.close();
    }

    /**
     * Depth-first, root before children, so get(0) is the first match in tree order.
     */
    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) found.addAll(find(child, type));
        }
        return found;
    }

    /** Move the pointer over the map to a position of the map, and click there when asked. */
    private void point(double x, double y, boolean click) throws Exception {
        // invokeAndWait returns only after the listeners have run, so the assertions that follow
        // see the updated labels and table.
        SwingUtilities.invokeAndWait(() -> pointNow(x, y, click));
    }

    private void pointNow(double x, double y, boolean click) {
        // With one pixel per unit, (150100, 170050) is the centre of the box and lands near pixel
        // (100, 50).
        Point2D.Double p = map.systemToComponent(new Point2D.Double(x, y));
        int id = click ? MouseEvent.MOUSE_CLICKED : MouseEvent.MOUSE_MOVED;
        MouseEvent e = new MouseEvent(map.getComponent(), id, System.currentTimeMillis(), 0, (int) Math.round(p.x), (int) Math.round(p.y), 1, false);
        // The listeners are called directly instead of through the event queue. Moves go only to
        // motion listeners and clicks only to mouse listeners.
        for (MouseMotionListener l : map.getComponent().getMouseMotionListeners()) if (!click) l.mouseMoved(e);
        for (MouseListener l : map.getComponent().getMouseListeners()) if (click) l.mouseClicked(e);
    }

    private ExtensionManager open() throws Exception {
        com.torvibex.tool.extension.ExtensionManager.initialize();
        // After initialize, the tracker's class must be among the registered extension class
        // names.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ExtensionManager.class.getName()));
        AppExtensionManager manager = new AppExtensionManager(application);
        // The name "tracker" given here is the one findExtension looks up below.
        ExtensionManager tracker = (ExtensionManager) manager.createExtension(ExtensionManager.class.getName(), null, "tracker",
                "ext/tracker", null, 10, null, null);
        manager.openExtensions();
        assertNotNull(manager.findExtension("tracker"));
        return tracker;
    }

    @Test
    void trackerFollowsAndRecordsMapPositions() throws Exception {
        ExtensionManager tracker = open();
        // Opening the extension adds exactly one side-bar action.
        assertEquals(1, sidebar.size());
        SwingUtilities.invokeAndWait(() -> tracker.actionPerformed(sidebar.get(0)));
        // The tracker window is taken as the first showing dialog.
        JDialog window = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .map(w -> (JDialog) w).findFirst().orElseThrow();
        assertEquals("Tracker", window.getTitle());

        /* The pointer's position in the map, then in WGS 84 once that is asked for. */
        point(150100, 170050, false);
        List<JLabel> labels = find(window.getContentPane(), JLabel.class);
        assertTrue(labels.stream().anyMatch(l -> l.getText().equals("150100.000, 170050.000")), "map position shown");
        // Setting the second system and moving again refreshes the second position label.
        JTextField crs = find(window.getContentPane(), JTextField.class).get(0);
        SwingUtilities.invokeAndWait(() -> crs.setText("4326"));
        point(150100, 170050, false);
        // The WGS 84 label is the one starting "4."; its longitude and latitude are parsed from
        // the text around ", ".
        String wgs84 = labels.stream().map(JLabel::getText).filter(t -> t.startsWith("4.")).findFirst().orElseThrow();
        double lon = Double.parseDouble(wgs84.split(", ")[0]);
        double lat = Double.parseDouble(wgs84.split(", ")[1]);
        assertEquals(4.36, lon, 0.02);
        assertEquals(50.84, lat, 0.02);

        /* Clicks record positions. */
        point(150010, 170020, true);
        point(150190, 170090, true);
        JTable table = find(window.getContentPane(), JTable.class).get(0);
        // Two clicks give two rows. Row 1 holds the second click: its map X 150190 in column 0 and
        // its longitude in column 2.
        assertEquals(2, table.getRowCount());
        assertEquals(150190.0, (Double) table.getValueAt(1, 0), 1e-6);
        assertEquals(4.36, (Double) table.getValueAt(1, 2), 0.02);

        /* Kept in the workspace and read back by a tracker opened later; a bad position is skipped. */
        DataKey workspace = new DataKey("tracker", "");
        // The extra Position value "north;south" is not numeric, so the reader must skip it and
        // still restore two rows.
        tracker.saveToWorkspace("ws", workspace);
        workspace.getChild("Tracker").addChild(new DataKey("Position", "north;south"));
        // A second open appends another side-bar action, so the new tracker's action is the last
        // in the list.
        ExtensionManager other = open();
        SwingUtilities.invokeAndWait(() -> other.actionPerformed(sidebar.get(sidebar.size() - 1)));
        SwingUtilities.invokeAndWait(() -> other.loadFromWorkspace("ws", workspace));
        // The second dialog is the showing one that is not the first window.
        JDialog second = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing() && w != window)
                .map(w -> (JDialog) w).findFirst().orElseThrow();
        JTable restored = find(second.getContentPane(), JTable.class).get(0);
        assertEquals(2, restored.getRowCount());
        assertEquals(150010.0, (Double) restored.getValueAt(0, 0), 1e-6);
        // The second system's code is restored along with the positions.
        assertEquals("4326", find(second.getContentPane(), JTextField.class).get(0).getText());

        /* Clear empties the list. */
        SwingUtilities.invokeAndWait(() -> find(second.getContentPane(), javax.swing.JButton.class).stream()
                .filter(b -> "Clear".equals(b.getText())).findFirst().orElseThrow().doClick());
        // The Clear button empties the restored table to zero rows.
        assertEquals(0, restored.getRowCount());
    }
}
