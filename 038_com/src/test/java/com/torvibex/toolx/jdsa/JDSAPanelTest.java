/*
 * Tests the JDSA panels against a connections file in a temporary directory, which the
 * system.connectionsfile setting names before the configuration is loaded. Each test takes the
 * configuration from getInstance and adds entries through it. It then builds a panel and finds its
 * Swing parts with the recursive helpers, because each panel hands out only its top component. The
 * first test expects changes made through the configuration after the panel exists to reach both
 * the list and the file. The second expects a driver added while another is selected to take the
 * editor's edits.
 */
package com.torvibex.toolx.jdsa;

import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.toolx.jdsa.editor.DriverPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JDSA window: its panel is built (without a screen, only the panel; with one, the window of
 * ApplicationStarter opens too), lists the configured data sources and saves every change.
 */
class JDSAPanelTest {

    /**
     * JUnit gives each test a new directory, so the connections file does not yet exist when load
     * is called.
     */
    @TempDir
    Path dir;

    /**
     * Depth-first walk that collects every JList in getComponents order; it does not search inside
     * a JList. It appends to the list passed in and returns it, so callers pass a new ArrayList
     * and take get(0) as the first list.
     */
    private static List<JList<?>> lists(Container container, List<JList<?>> found) {
        for (Component component : container.getComponents()) {
            if (component instanceof JList) {
                found.add((JList<?>) component);
            } else if (component instanceof Container) {
                lists((Container) component, found);
            }
        }
        return found;
    }

    /**
     * Same walk as lists, collecting AbstractButtons; the second test relies on Add being the
     * first button in the tool bar.
     */
    private static List<AbstractButton> buttons(Container container, List<AbstractButton> found) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton) {
                found.add((AbstractButton) component);
            } else if (component instanceof Container) {
                buttons((Container) component, found);
            }
        }
        return found;
    }

    /**
     * Returns the first OToolBar in depth-first order, or null when the tree holds none.
     */
    private static OToolBar toolBar(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof OToolBar) {
                return (OToolBar) component;
            } else if (component instanceof Container) {
                OToolBar found = toolBar((Container) component);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Copies the elements in index order so whole contents compare with List.equals; the expected
     * lists hold strings, so the check passes only if the model holds the names as String.
     */
    private static List<Object> items(ListModel<?> model) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            items.add(model.getElementAt(i));
        }
        return items;
    }

    @Test
    void panelListsDataSourcesAndSavesChanges() throws Exception {
        // The setting must be changed before load, so that load and the saves that follow use this
        // temporary file.
        Path file = dir.resolve("connections.xml");
        Settings.set("system.connectionsfile", file.toString());
        JDSAConfiguration configuration = JDSAConfiguration.getInstance();
        configuration.load();
        DataSource first = new DataSource();
        first.setName("First");
        configuration.addDataSource(first);
        configuration.save();

        // The component is expected to be a tab pane with Connection at index 0 and Driver at
        // index 1; the data source list is the first JList on the Connection tab.
        JTabbedPane tabs = (JTabbedPane) new JDSAPanel().getComponent();
        assertEquals(2, tabs.getTabCount());
        assertEquals("Connection", tabs.getTitleAt(0));
        assertEquals("Driver", tabs.getTitleAt(1));
        JList<?> sources = lists((Container) tabs.getComponentAt(0), new ArrayList<>()).get(0);
        assertEquals(List.of("First"), items(sources.getModel()));

        /* A data source added elsewhere shows in the list and is saved to the file. */
        DataSource second = new DataSource();
        second.setName("Second");
        // This addition goes through the configuration, not the panel, and no save follows, so
        // addDataSource itself must update the panel's list and write the file.
        configuration.addDataSource(second);
        assertEquals(List.of("First", "Second"), items(sources.getModel()));
        // A plain text search of the saved XML, where each name sits in a Name element.
        assertTrue(Files.readString(file).contains("<Name>Second</Name>"));

        /* A rename made elsewhere, with nothing selected, renames the entry in the list. */
        DataSource third = new DataSource(second);
        third.setName("Third");
        // third is a copy of second with a new name; updateDataSource finds the entry by its old
        // name, and Third is expected in the same list position.
        configuration.updateDataSource("Second", third);
        assertEquals(List.of("First", "Third"), items(sources.getModel()));

        // Opening the window needs a screen; on a headless system only the panel is checked.
        if (!GraphicsEnvironment.isHeadless()) {
            // invokeAndWait runs the constructor on the event thread and returns only after it
            // ends, so the window can be looked for right away.
            SwingUtilities.invokeAndWait(ApplicationStarter::new);
            boolean shown = false;
            // Every showing frame titled JDSA counts and is disposed, so no window outlives the
            // test.
            for (Frame frame : Frame.getFrames()) {
                if ("JDSA".equals(frame.getTitle()) && frame.isShowing()) {
                    shown = true;
                    frame.dispose();
                }
            }
            assertTrue(shown, "the JDSA window is showing");
        }
    }

    @Test
    void driverAddedWhileAnotherIsSelectedIsTheOneEdited() throws Exception {
        // A file of its own, set before load, so the drivers of this test are kept apart from the
        // first test's file.
        Settings.set("system.connectionsfile", dir.resolve("drivers.xml").toString());
        JDSAConfiguration configuration = JDSAConfiguration.getInstance();
        configuration.load();
        DataSourceDriver postgres = new DataSourceDriver();
        postgres.setName("PostgreSQL");
        postgres.setClassName("org.postgresql.Driver");
        configuration.addDriver(postgres);

        DriverPanel panel = new DriverPanel();
        Container component = (Container) panel.getComponent();
        // Selects PostgreSQL before adding; this is the case under test: Add while another driver
        // is selected.
        lists(component, new ArrayList<>()).get(0).setSelectedIndex(0);
        /* Add (the first tool bar button), then an edit in the editor is stored. */
        buttons(toolBar(component), new ArrayList<>()).get(0).doClick();
        // Reports an editor change with a null event; it must be stored in the newly added driver,
        // not in PostgreSQL.
        panel.driverEditorChanged(null);

        // PostgreSQL keeps its class name, and the test expects Add to have created a driver named
        // Driver.
        assertEquals("org.postgresql.Driver", configuration.getDriver("PostgreSQL").getClassName());
        assertNotNull(configuration.getDriver("Driver"));
    }
}
