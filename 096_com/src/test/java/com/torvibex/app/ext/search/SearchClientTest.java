/*
 * Opens the search extension through AppExtensionManager against a three-point OVF dataset written
 * to a temporary folder, with Application and Workspace supplied as dynamic proxies that answer
 * only the calls listed in their handlers. The search panel subclass records every title and
 * component handed to addItem, so tests can see which query panels were built and then drive them.
 * A test builds QUERY entries, opens the extension, walks a panel's Swing tree to find its combo
 * box, text field, table and "Make List" button, types a restriction and reads the resulting
 * QueryTableModel. The client opened in setup is closed after each test.
 */
package com.torvibex.app.ext.search;

import com.torvibex.app.ext.search.query.QueryTableModel;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSearchPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.SelectionTable;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The search extension as the program opens it: the queries of its configuration become query
 * panels in the search panel of the workspace, and a restriction typed in a panel lists the
 * attribute rows of the matching objects of the dataset.
 */
class SearchClientTest {

    @TempDir
    Path dir;

    private I_OrbitClient client;
    /**
     * Parallel lists filled in addItem order: titles.get(i) names the panel in panels.get(i).
     */
    private final List<String> titles = new ArrayList<String>();
    private final List<JComponent> panels = new ArrayList<JComponent>();
    private Application application;
    private String file;

    @BeforeEach
    void openDataSet() throws Exception {
        /* A dataset of trees: name and height, three points. */
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(new AttributeDefinition("NAME", null, 8, null));
        set.add(new AttributeDefinition("HEIGHT", null, 4, null));
        // Model id 1 is the MODEL value the queries give, and the attribute set title "Attributes"
        // is their ATTRIBUTESET value.
        ModelDefinition definition = new ModelDefinition(1, "Trees", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model trees = Model.create(definition);
        // Oak and Beech share height 12 and Ash has 7, so a HEIGHT restriction of 12 should match
        // ids 1 and 2 only.
        trees.addObject(tree(1, "Oak", 12), true);
        trees.addObject(tree(2, "Beech", 12), true);
        trees.addObject(tree(3, "Ash", 7), true);
        file = dir.resolve("trees.ovf").toString();
        // The OVF driver has to be registered before the .ovf file is written and opened.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        OrbitClientFactory.writeDataSet(file, new MemoryDataSet(new DataSetDescription(file), DataSetPermissions.NO_EDITING,
                new Model[] {trees}, null));

        /* The client, desktop and workspace of the program. */
        client = OrbitClientFactory.create();
        client.open();
        client.openDataSet(file);
        // A 200 by 100 view over the area 0..200 by 0..100, which holds the tree points at x 10,
        // 20 and 30, y 50.
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        UIFDesktop desktop = new UIFDesktop();
        desktop.setViewportComponent2D(new ViewportComponent(client.openViewport("map", view), false, false));
        desktop.setSelectionManager(new SelectionManager(desktop));
        desktop.setQueryObjectList(ObjectList.forPlain("query", null, null));
        // Calls the real addItem first, then records the pair, so the panel behaves as usual while
        // the test keeps hold of each component.
        DefaultSearchPanel searchPanel = new DefaultSearchPanel("search") {
            @Override
            public void addItem(String title, JComponent component) {
                super.addItem(title, component);
                titles.add(title);
                panels.add(component);
            }
        };
        // Returning null from a proxy for a primitive boolean method would throw, so boolean
        // methods get FALSE; getSearchPanel gets the recording panel and everything else null.
        Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                (proxy, method, args) -> method.getName().equals("getSearchPanel") ? searchPanel
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // Only the workspace, desktop and client are answered; any other Application call receives
        // null.
        application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getWorkspace") ? workspace
                        : method.getName().equals("getDesktop") ? desktop
                        : method.getName().equals("getOrbitClient") ? client : null);
    }

    @AfterEach
    void close() throws Exception {
        client.close();
    }

    /**
     * Places tree n at x = n*10, y = 50; the attribute values follow the definition order, NAME
     * then HEIGHT.
     */
    private static SpatialInformationObject tree(long id, String name, int height) {
        return new SpatialInformationObject(id, SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(id * 10, 50)),
                new AttributeSet[] {new AttributeSet(1, 1, new Object[] {name, height})});
    }

    /** A QUERY entry of the extension configuration. */
    private DataKey query(String label, String model, String maximum, String visible) {
        // VISIBLE lists the columns to show; the configurationRules test shows that an empty value
        // gives all attribute columns. MAXRECORDS is the row limit checked there.
        DataKey query = new DataKey("QUERY", null);
        String[][] values = {{"LABEL", label}, {"DATASET", file}, {"MODEL", model}, {"ATTRIBUTESET", "Attributes"},
            {"MAXRECORDS", maximum}, {"VISIBLE", visible}, {"RESTRICTABLE", ""}, {"WIDTHS", ""}};
        for (String[] value : values) {
            query.addChild(new DataKey(value[0], value[1]));
        }
        return query;
    }

    /** Create and open the extension the way the program does, with the given queries. */
    private AppExtensionManager open(DataKey... queries) throws Exception {
        // Loads the registrations, and the assertion checks that the search client's class name
        // was among those registered.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(SearchClient.class.getName()));
        DataKey configuration = null;
        // With no queries the configuration stays null, which is how the last test opens the
        // extension without one.
        if (queries.length > 0) {
            configuration = new DataKey("search", null);
            DataKey list = configuration.addChild(new DataKey("QUERIES", null));
            for (DataKey query : queries) {
                list.addChild(query);
            }
        }
        AppExtensionManager manager = new AppExtensionManager(application);
        // The extension is created under the name "search" and opened by openExtensions, which is
        // when its query panels reach the search panel and the recorded lists.
        manager.createExtension(SearchClient.class.getName(), null, "search", "ext/search", null, 10, configuration, null);
        manager.openExtensions();
        assertNotNull(manager.findExtension("search"));
        return manager;
    }

    /**
     * Depth-first search that counts the root itself and returns the first match in component
     * order, or null when there is none.
     */
    private static <T> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Type a restriction for a column and press the apply button of the panel. */
    private static QueryTableModel restrict(JComponent panel, String column, String value) {
        // Uses the first combo box and selects the entry whose text equals the column; if no entry
        // matches, the earlier selection stays.
        JComboBox<?> columns = find(panel, JComboBox.class);
        for (int i = 0; i < columns.getItemCount(); i++) {
            if (columns.getItemAt(i).toString().equals(column)) {
                columns.setSelectedIndex(i);
            }
        }
        find(panel, javax.swing.JTextField.class).setText(value);
        JTable table = find(panel, JTable.class);
        // doClick runs the button's listeners on the calling thread, so the table model read below
        // already holds the listed rows.
        for (Component c : allButtons(panel)) {
            if ("Make List".equals(((javax.swing.AbstractButton) c).getText())) {
                ((javax.swing.AbstractButton) c).doClick();
            }
        }
        return (QueryTableModel) table.getModel();
    }

    /**
     * Collects every AbstractButton under root, depth-first, including root itself.
     */
    private static List<Component> allButtons(Component root) {
        List<Component> found = new ArrayList<Component>();
        if (root instanceof javax.swing.AbstractButton) {
            found.add(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(allButtons(child));
            }
        }
        return found;
    }

    @Test
    void queryPanelListsTheRowsMatchingARestriction() throws Exception {
        AppExtensionManager manager = open(query("Trees by height", "1", "100", "NAME,HEIGHT"));
        assertEquals(List.of("Trees by height"), titles);

        // HEIGHT = 12 matches Oak (id 1) and Beech (id 2) in id order; column 0 is NAME, so row 1
        // reads "Beech".
        QueryTableModel rows = restrict(panels.get(0), "HEIGHT", "12");
        assertEquals(2, rows.getRowCount());
        assertEquals(1L, rows.getObjectId(0));
        assertEquals(2L, rows.getObjectId(1));
        assertEquals("Beech", rows.getValueAt(1, 0));
        manager.closeExtensions();
    }

    @Test
    void configurationRules() throws Exception {
        /* A model id that is no short drops its entry; an unknown column drops its panel; the
           others still open. Without a configuration the extension opens with no panel. */
        AppExtensionManager manager = open(query("Bad model", "70000", "100", ""), query("Bad column", "1", "100", "COLOUR"),
                query("All columns", "1", "1", ""));
        assertEquals(List.of("All columns"), titles);

        /* More rows than the maximum: the list stays empty. */
        QueryTableModel rows = restrict(panels.get(0), "HEIGHT", "12");
        assertEquals(0, rows.getRowCount());
        assertEquals(2, rows.getColumnCount());
        manager.closeExtensions();

        // The recorded lists persist across opens within a test, so titles is cleared before
        // reopening with a null configuration.
        titles.clear();
        open().closeExtensions();
        assertTrue(titles.isEmpty());
    }
}
