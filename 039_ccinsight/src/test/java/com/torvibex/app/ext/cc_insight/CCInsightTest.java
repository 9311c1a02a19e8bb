/*
 * Runs the CC Insight extension through AppExtensionManager, with a temporary system path and a
 * temporary detectors directory, then drives its preferences page by calling its key handlers
 * directly with synthetic events. Each test writes detector folders with detector, and the
 * ext.cc_insight preference package names their parent under Location. A proxy Application is
 * built around an open Orbit client, and the extension is created and opened. Private fields of
 * the extension and of the page are read by reflection to reach the table and the text fields.
 * Rows are compared after sorting by folder, so most assertions do not depend on view order; the
 * second test sorts the view with a header click and checks that a rename hits the row shown as
 * selected.
 */
package com.torvibex.app.ext.cc_insight;

import com.torvibex.app.ext.cc_insight.control.CCInsightPreferencesPanel;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The context insights detectors in the directory the preferences name: the extension opens in
 * the program with its side bar panel and its preferences page, which lists the detectors found
 * (their task and the date and version of their model), filters them by a search, and renames one.
 * Needs a display (the panels).
 */
class CCInsightTest {

    /**
     * Each test gets a new directory, used as the system path and as the parent of the detectors
     * and ext directories.
     */
    @TempDir
    Path dir;

    @Test
    void listsSearchesAndRenamesTheDetectorsOfTheChosenDirectory() throws Exception {
        // Start.init runs first with the temporary directory as system path;
        // ExtensionManager.initialize then registers the extensions, and the assertion checks that
        // CCInsightExtension's class name is among them.
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(CCInsightExtension.class.getName()));

        /* Two detectors and a folder that holds none; the preferences name their directory. */
        File detectors = dir.resolve("detectors").toFile();
        // cars gets a date and a version but no display name, so the folder name is expected in
        // the display name column. signs gets only a display name, so its date shows as " - " and
        // its version as null.
        detector(detectors, "cars", "Objects2D", "2023-04-05T14:30:00Z", "1.2", null);
        detector(detectors, "signs", "Traffic", null, null, "Road signs");
        // A folder with no model or metadata; the expected count of two shows that it is not
        // listed as a detector.
        assertTrue(new File(detectors, "notes").mkdirs());
        PreferenceManager preferences = new PreferenceManager();
        Properties location = new Properties();
        location.put("Location", detectors.getPath());
        // The extension is expected to take its directory from the Location key of this package;
        // the check against getDetectorsDirectory below confirms it.
        preferences.getPackage("ext.cc_insight").setProperties(location);

        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // A one-element array lets the Workspace proxy's lambda return a side bar that can
            // only be created after the workspace exists.
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            DefaultPreferencePanel preferencePanel = new DefaultPreferencePanel(null);
            AppExtensionManager manager = new AppExtensionManager(application(client, preferences, sidebar, preferencePanel));
            // Created under the id cc_insight, which findExtension uses below, with its own
            // directory under ext.
            manager.createExtension(CCInsightExtension.class.getName(), null, "cc_insight", dir.resolve("ext").toString(), null, 0, null, null);
            manager.openExtensions();
            // Opening the extension is expected to add an item to at least one of the side bar's
            // three groups.
            assertTrue(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            CCInsightExtension extension = (CCInsightExtension) manager.findExtension("cc_insight");
            assertEquals(detectors, extension.getDetectorsDirectory());
            assertEquals(2, extension.getContextInsightsDetectors().size());

            /* The preferences page lists both, with the metadata each has. */
            CCInsightPreferencesPanel page = (CCInsightPreferencesPanel) field(extension, "preferencesPanel");
            JTable table = find(page.getComponent(), JTable.class);
            // Expected rows in folder order: display name, folder, task, sub task, date, version.
            // DetectorsTableModel.getDateTime turns 2023-04-05T14:30:00Z into 2023-04-05 14:30.
            // The second row uses Arrays.asList because List.of rejects the null version.
            assertEquals(List.of(Arrays.asList("cars", "cars", "Objects2D", "x", "2023-04-05 14:30", "1.2"),
                    Arrays.asList("Road signs", "signs", "Traffic", "x", " - ", null)), rows(table));

            /* A search keeps the matching detectors. */
            JTextField search = (JTextField) field(page, "searchField");
            // Written in upper case on purpose: the search ignores case, and "road" occurs only in
            // the display name Road signs.
            search.setText("ROAD");
            // Enter from the search field applies the filter.
            page.keyPressed(enter(search));
            assertEquals(List.of("Road signs"), column(table, 0));

            /* The selected detector renamed: written beside it and listed under its new name. */
            table.setRowSelectionInterval(0, 0);
            // Row 0 of the filtered view is Road signs; the release of a down-arrow key from the
            // table makes the page load the selected detector into the display name field.
            page.keyReleased(new KeyEvent(table, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
            JTextField displayName = (JTextField) field(page, "displayNameField");
            assertEquals("Road signs", displayName.getText());
            displayName.setText("Signs 2024");
            // keyPressed is also called for the search field with an event that differs only in
            // its source, so the source is what makes this Enter rename the detector.
            page.keyPressed(enter(displayName));
            search.setText("");
            // Clearing the search and pressing Enter lists all rows again, so the new name can be
            // checked next to cars.
            page.keyPressed(enter(search));
            assertEquals(List.of("cars", "Signs 2024"), column(table, 0));
            // Closed inside the try, so the extension closes before the client does.
            manager.closeExtensions();
        } finally {
            client.close();
        }
    }

    @Test
    void aSortedListRenamesTheDetectorShownInTheSelectedRow() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();

        /* Two detectors whose names differ in a space and a hyphen; the preferences name their directory. */
        File detectors = dir.resolve("detectors").toFile();
        // Traffic-lights and Traffic signs differ only in a hyphen and a space, so their sorted
        // order depends on how those characters compare; the test reads the first shown row
        // instead of assuming which one it is.
        detector(detectors, "lights", "Traffic", null, null, "Traffic-lights");
        detector(detectors, "signs", "Traffic", null, null, "Traffic signs");
        PreferenceManager preferences = new PreferenceManager();
        Properties location = new Properties();
        location.put("Location", detectors.getPath());
        preferences.getPackage("ext.cc_insight").setProperties(location);

        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            AppExtensionManager manager = new AppExtensionManager(application(client, preferences, sidebar, new DefaultPreferencePanel(null)));
            manager.createExtension(CCInsightExtension.class.getName(), null, "cc_insight", dir.resolve("ext").toString(), null, 0, null, null);
            manager.openExtensions();
            CCInsightExtension extension = (CCInsightExtension) manager.findExtension("cc_insight");
            CCInsightPreferencesPanel page = (CCInsightPreferencesPanel) field(extension, "preferencesPanel");
            JTable table = find(page.getComponent(), JTable.class);

            /* The user sorts by name with a click on its header, selects the first row and renames that detector. */
            MouseEvent click = new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1);
            for (MouseListener listener : table.getTableHeader().getMouseListeners()) {
                listener.mouseClicked(click);
            }
            // Read before selecting: the display name of the detector the sorted view shows first.
            Object shown = table.getValueAt(0, 0);
            table.setRowSelectionInterval(0, 0);
            page.keyReleased(new KeyEvent(table, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
            JTextField displayName = (JTextField) field(page, "displayNameField");
            // Passes only when the page maps the view row to its model row through the sort, as
            // DetectorsCellRenderer does with getUnsortedRowIndex.
            assertEquals(shown, displayName.getText());
            displayName.setText("Renamed");
            page.keyPressed(enter(displayName));
            assertTrue(column(table, 0).contains("Renamed"));
            // The old name is gone and Renamed is present, so the rename hit the detector in the
            // selected row and not the other one.
            assertFalse(column(table, 0).contains(shown));
            manager.closeExtensions();
        } finally {
            client.close();
        }
    }

    /** A detector folder: its model, metadata and (when given) display name. */
    static void detector(File parent, String name, String taskType, String dateTime, String version, String displayName) throws Exception {
        File folder = new File(parent, name);
        // mkdirs also creates the detectors directory on the first call; it returns false when the
        // folder already exists, which fails the test.
        assertTrue(folder.mkdirs());
        Files.writeString(new File(folder, "model.pb").toPath(), "model");
        // Every metadata file has SubTaskType x, the x in the expected rows; the DateTime and
        // Version elements are left out when null.
        Files.writeString(new File(folder, "metadata.xml").toPath(), "<Metadata><TaskType>" + taskType + "</TaskType><SubTaskType>x</SubTaskType>"
                + (dateTime != null ? "<DateTime>" + dateTime + "</DateTime>" : "")
                + (version != null ? "<Version>" + version + "</Version>" : "") + "</Metadata>");
        // orbit.ini is written only when a display name is given.
        if (displayName != null) {
            Files.writeString(new File(folder, "orbit.ini").toPath(), "DisplayName=" + displayName + "\n");
        }
    }

    static KeyEvent enter(Component source) {
        // A key press of Enter with '\n' as its character, sent from the given component.
        return new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
    }

    /**
     * Collects every view row and column, then sorts the rows by the folder column (index 1) as
     * strings, so the result does not depend on the table's view order.
     */
    static List<List<Object>> rows(JTable table) {
        List<List<Object>> rows = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            List<Object> values = new ArrayList<>();
            for (int column = 0; column < table.getColumnCount(); column++) {
                values.add(table.getValueAt(row, column));
            }
            rows.add(values);
        }
        rows.sort((a, b) -> String.valueOf(a.get(1)).compareTo(String.valueOf(b.get(1))));
        return rows;
    }

    /**
     * One column in folder order; after the rename, cars before signs gives [cars, Signs 2024].
     */
    static List<Object> column(JTable table, int column) {
        List<Object> values = new ArrayList<>();
        for (List<Object> row : rows(table)) {
            values.add(row.get(column));
        }
        return values;
    }

    /** The program's application: a desktop with its preferences, a side bar and a preference panel. */
    static Application application(I_OrbitClient client, PreferenceManager preferences, DefaultSideBarArea[] sidebar,
            DefaultPreferencePanel preferencePanel) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(preferences);
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // The workspace answers only getSidebarArea and getPreferencePanel. It reads sidebar[0] at
        // call time, which is why the array is filled on the next line, after the proxy exists.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0]
                : name.equals("getPreferencePanel") ? preferencePanel : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The application answers getWorkspace, getDesktop and getOrbitClient; every other method
        // gets the defaults that proxy supplies.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    /**
     * Depth-first search that checks the component itself first and returns the first match, or
     * null.
     */
    static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Object field(Object owner, String name) throws Exception {
        // Looks only at fields declared on the owner's own class, not inherited ones;
        // getDeclaredField throws NoSuchFieldException for an unknown name.
        Field field = owner.getClass().getDeclaredField(name);
        // Needed to read private fields such as preferencesPanel, searchField and
        // displayNameField.
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // answer receives only the method name, so overloads of one name share one answer.
        return (T) Proxy.newProxyInstance(CCInsightTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            // When answer gives null: false for a boolean return, an empty array for an array
            // return, and null otherwise. A method with another primitive return type would throw
            // NullPointerException when null is unboxed.
            return value != null ? value : result == boolean.class ? Boolean.FALSE
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }
}
