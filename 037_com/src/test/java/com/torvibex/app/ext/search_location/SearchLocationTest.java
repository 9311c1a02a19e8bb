/*
 * Runs the search location extension against a real client and a small OVF address dataset written
 * to a temporary directory. openMap writes the dataset and opens it. It then builds the map
 * viewport and desktop, and wraps the tab area in proxies for the workspace and the application.
 * Each test builds QUERY entries as DataKey trees and creates the extension through
 * AppExtensionManager. It finds the query combo box and search field in the tab, and checks the
 * map viewport's origin after simulated Enter presses. The client opened in openMap is closed
 * after each test.
 */
package com.torvibex.app.ext.search_location;

import com.torvibex.app.ext.search_location.model.SearchUtils;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultTabArea;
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
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.setting.Settings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The search location extension as the program opens it: its tab in the workspace lists the
 * configured queries, and an address typed in a location query moves the map to the object found.
 */
class SearchLocationTest {

    /**
     * The dataset, its descriptor and the meta-mapped search directory all live in this per-test
     * directory.
     */
    @TempDir
    Path dir;

    private I_OrbitClient client;
    private ViewportComponent map;
    private DefaultTabArea tabArea;
    private Application application;
    private String file;

    @BeforeEach
    void openMap() throws Exception {
        /* Addresses: street and house number, three points. */
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(new AttributeDefinition("STREET", null, 8, null));
        set.add(new AttributeDefinition("NUMBER", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Addresses", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model addresses = Model.create(definition);
        // The two "Main street" points lie 40 apart on y = 2000. "Church lane" lies far off at
        // (3000,5000), so a wrong match would move the map visibly.
        addresses.addObject(address(1, "Main street", "10", 1000, 2000), true);
        addresses.addObject(address(2, "Main street", "12", 1040, 2000), true);
        addresses.addObject(address(3, "Church lane", "1", 3000, 5000), true);
        file = dir.resolve("addresses.ovf").toString();
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        DataSetDescription description = new DataSetDescription(file);
        // The CRS code is stored in the description written with both the dataset and the
        // descriptor.
        description.setCRS("31370");
        OrbitClientFactory.writeDataSet(file, new MemoryDataSet(description, DataSetPermissions.NO_EDITING, new Model[] {addresses}, null));
        // Writes the descriptor for the same file from the same description and the addresses
        // model's definitions.
        ResourceDescriptor.writeFile(file, description, Model.getDefinitions(new Model[] {addresses}));

        /* The client, map, desktop and tab area of the program. */
        client = OrbitClientFactory.create();
        client.open();
        client.openDataSet(file);
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        map = new ViewportComponent(client.openViewport("map", view), false, false);
        UIFDesktop desktop = new UIFDesktop();
        desktop.setViewportComponent2D(map);
        tabArea = new DefaultTabArea(false);
        // The workspace proxy answers only getTabArea. Boolean methods get FALSE because a proxy
        // must not return null for a primitive.
        Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                (proxy, method, args) -> method.getName().equals("getTabArea") ? tabArea
                        : (method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (proxy, method, args) -> method.getName().equals("getWorkspace") ? workspace
                        : method.getName().equals("getDesktop") ? desktop
                        : method.getName().equals("getOrbitClient") ? client : null);
    }

    @AfterEach
    void close() throws Exception {
        client.close();
    }

    private static SpatialInformationObject address(long id, String street, String number, double x, double y) {
        // Values go into attribute set 1 in the order STREET, NUMBER, matching the attribute
        // definitions added in openMap.
        return new SpatialInformationObject(id, SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(x, y)),
                new AttributeSet[] {new AttributeSet(1, 1, new Object[] {street, number})});
    }

    /** A QUERY entry: its keys, then ATTRIBUTE entries of set, name, label and exact match. */
    private static DataKey query(String[][] keys, String[]... attributes) {
        // Each key row is a name and value pair. Each attribute array needs four entries, in the
        // order set, name, label and exact match, or indexing throws.
        DataKey query = new DataKey("QUERY", null);
        for (String[] key : keys) {
            query.addChild(new DataKey(key[0], key[1]));
        }
        for (String[] attribute : attributes) {
            DataKey a = query.addChild(new DataKey("ATTRIBUTE", null));
            a.addChild(new DataKey("ATTRIBUTESET", attribute[0]));
            a.addChild(new DataKey("ATTRIBUTENAME", attribute[1]));
            a.addChild(new DataKey("ATTRIBUTELABEL", attribute[2]));
            a.addChild(new DataKey("EXACT_MATCH", attribute[3]));
        }
        return query;
    }

    /** Create the extension as the program does, with its queries. */
    private void open(DataKey... queries) throws Exception {
        // Runs the service registrations. The assertion checks that SearchLocationExtension's
        // class name was added.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(SearchLocationExtension.class.getName()));
        // The configuration tree is search_location, then QUERIES, then one child per QUERY entry
        // passed in.
        DataKey configuration = new DataKey("search_location", null);
        DataKey list = configuration.addChild(new DataKey("QUERIES", null));
        for (DataKey query : queries) {
            list.addChild(query);
        }
        AppExtensionManager manager = new AppExtensionManager(application);
        manager.createExtension(SearchLocationExtension.class.getName(), null, "search_location", dir.toString(), null, 10,
                configuration, null);
        // Opening the extensions is what puts its tab and combo box into tabArea, which the tests
        // search afterwards.
        manager.openExtensions();
        assertNotNull(manager.findExtension("search_location"));
    }

    /**
     * Unlike a children-only walk, this search also returns the root itself when it matches.
     */
    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /** The address query; its DATASET names the file through a meta mapping, as the shipped settings do. */
    private DataKey addressQuery() {
        // Maps the placeholder to the temporary directory, so that the DATASET value below points
        // at the file openMap wrote.
        Settings.setMetaMapping("<SEARCHDIR>", dir.toString());
        return query(new String[][] {{"TYPE", "Location"}, {"DATASET", "<SEARCHDIR>" + File.separator + "addresses.ovf"}, {"MODEL", "1"}, {"LABEL", "Address"}},
                new String[] {"Attributes", "STREET", "Street", "false"}, new String[] {"Attributes", "NUMBER", "Number", "true"});
    }

    /** Type a text in the search field of the tab and press enter. */
    private void search(String text) {
        JTextField field = find(tabArea.getComponent(), JTextField.class).get(0);
        field.setText(text);
        // The listeners are called directly on the current thread instead of being posted to the
        // event queue. Their effect on the map can therefore be read right after search returns.
        KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
        for (KeyListener listener : field.getKeyListeners()) {
            listener.keyReleased(enter);
        }
    }

    private ViewDefinition shown() {
        return map.getViewport().getViewDefinition();
    }

    @Test
    void addressSearchMovesTheMapToTheAddress() throws Exception {
        open(addressQuery());
        JComboBox<?> queries = find(tabArea.getComponent(), JComboBox.class).get(0);
        // The one configured query sits at index 1 next to one other entry at index 0, so it is
        // selected before searching.
        assertEquals(2, queries.getItemCount());
        queries.setSelectedIndex(1);

        // The text splits into "Main street" and "12". Only object 2 matches, and the origin
        // becomes its point (1040,2000).
        search("Main street, 12");
        assertEquals(1040, shown().getOriginX(), 1e-6);
        assertEquals(2000, shown().getOriginY(), 1e-6);

        /* The street alone finds both of its addresses: the map shows them together. */
        search("Main street");
        // Both matches, at x = 1000 and x = 1040, are shown together, and the origin x is their
        // midpoint, (1000 + 1040) / 2 = 1020.
        assertEquals(1020, shown().getOriginX(), 1e-6);
    }

    @Test
    void queryRulesAndFields() throws Exception {
        /* Entries without a type or with a model that is no number are left out. */
        open(addressQuery(),
                query(new String[][] {{"DATASET", file}, {"MODEL", "1"}, {"LABEL", "No type"}}),
                query(new String[][] {{"TYPE", "Location"}, {"DATASET", file}, {"MODEL", "one"}, {"LABEL", "Bad model"}}));
        JComboBox<?> queries = find(tabArea.getComponent(), JComboBox.class).get(0);
        // Three entries are configured but the count stays at two. Both the entry with no TYPE and
        // the one with MODEL "one" were dropped.
        assertEquals(2, queries.getItemCount());
        assertEquals("Address", queries.getItemAt(1).toString());

        /* An address that is not there leaves the map where it was. */
        queries.setSelectedIndex(1);
        // The origin is recorded first so that the failed search can be checked against it.
        double x = shown().getOriginX();
        search("Station road, 4");
        assertEquals(x, shown().getOriginX(), 1e-9);

        /* Fields are split on commas and trimmed; a trailing comma keeps an empty last field. */
        assertArrayEquals(new String[] {"Main street", ""}, SearchUtils.getFields("Main street ,"));
    }
}
