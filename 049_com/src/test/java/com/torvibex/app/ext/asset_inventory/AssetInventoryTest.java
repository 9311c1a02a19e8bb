/*
 * Exercises the asset inventory extension in four tests that share a fresh temporary system path,
 * with the OVF driver added before each test and removed after it. The first test goes through
 * extension discovery and the application extension manager, using proxied Application and
 * Workspace objects. The second drives the resource manager and then reopens the created data set
 * with its own Orbit client. The last two work on the value list and its table model directly. The
 * proxy helper answers each interface call by method name alone, so only the named methods return
 * real objects.
 */
package com.torvibex.app.ext.asset_inventory;

import com.torvibex.app.ext.asset_inventory.manager.AssetResourceManager;
import com.torvibex.app.ext.asset_inventory.valuelist.ValueList;
import com.torvibex.app.ext.asset_inventory.valuelist.ValueListTableModel;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.tool.attributes.SystemAttributesNaming;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The asset inventory: the program creates and opens its extension (with no service and no
 * settings), which stays without panels when its licence is refused; behind the licence, its
 * resource manager creates a new asset resource: a folder with the asset file and an empty vector
 * data set of the asset's attributes in the chosen CRS. Its value list keeps what is typed in it.
 * Dialogs print (headless).
 */
class AssetInventoryTest {

    /** The spatial object type of points, as the data set step of the wizard gives it. */
    private static final int POINTS = 1;

    /**
     * JUnit supplies a new empty folder for each test; it serves as the system path, as the parent
     * of the extension folder and as the place where assets are created.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        // Points the system path at the temporary folder before the driver is added, so what the
        // program writes there goes away with the folder.
        Start.init(new String[] {"-systempath:" + dir});
        // Registers the OVF driver by class name so the "ovf" resources below can be written and
        // opened; tearDown removes it under the same name.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    @AfterEach
    void tearDown() {
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    @Test
    void theProgramOpensTheExtensionWithoutPanelsWhenItsLicenceIsRefused() throws Exception {
        // Runs the extension registrations found on the class path; the assertion that follows
        // checks that this put AssetInventoryClient's class name in the application's extension
        // list.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(AssetInventoryClient.class.getName()));
        // A one-element array lets the workspace proxy's lambda return a side bar that is built
        // only afterwards, since the side bar's constructor itself needs the workspace.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : null);
        AppExtensionManager manager = new AppExtensionManager(application);
        // Created through the manager with dir/ext as the extension folder and with null service
        // and settings, which is why the configuration lookup below falls back to its default.
        AppExtension extension = manager.createExtension(AssetInventoryClient.class.getName(), null, "asset_inventory",
                dir.resolve("ext").toString(), null, 0, null, null);
        // Opening runs the licence check; with it refused, the extension is still found by name
        // but adds nothing to the extensions, manage or extract groups of the side bar.
        manager.openExtensions();
        assertNotNull(manager.findExtension("asset_inventory"));
        assertFalse(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
        /* Its settings, absent here, fall back to their defaults. */
        assertEquals("Alles", ((AssetInventoryClient) extension).getConfiguration().getString("DATASETGROUPNAME", "Alles"));
        manager.closeExtensions();
    }

    @Test
    void anAssetResourceIsCreatedWithItsAttributesAndCrs() throws Exception {
        // The resource manager gets an extension built directly by client(), not through the
        // extension manager, with the same dir/ext folder.
        AssetResourceManager resources = new AssetResourceManager(client());
        ArrayList<AttributeDefinition> attributes = new ArrayList<>();
        attributes.add(new AttributeDefinition("Height", null, 8, null));
        /* A user attribute under a required name is left out: the required one wins. */
        attributes.add(new AttributeDefinition(SystemAttributesNaming.OG_OBJ_ID.toLowerCase(), null, 8, null));

        // Requests a file resource in OVF format under dir for a point asset named "Street Lamps"
        // with CRS code 28992; the nulls leave the remaining optional inputs unset.
        File asset = resources.createNewAssetResource(AssetResourceManager.CREATE_FILE_RESOURCE, "ovf", null, dir.toString(),
                "Street Lamps", POINTS, "28992", null, null, null, null, null, null, attributes);
        assertNotNull(asset);
        // The name "Street Lamps" becomes the folder "street_lamps" (lower case, space as
        // underscore), and the returned asset file lies directly inside it next to
        // street_lamps.ovf.
        File folder = dir.resolve("street_lamps").toFile();
        assertEquals(folder, asset.getParentFile());
        File vectors = new File(folder, "street_lamps.ovf");
        assertTrue(vectors.isFile());
        // The CRS is read back from the written vector file, so this checks what was stored, not
        // what was requested.
        assertEquals("28992", DataSetCRS.getResourceCRS(vectors.getPath()));

        // A separate Orbit client reopens the file to inspect it; the finally block closes the
        // client even when an assertion fails.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            I_DataSet dataSet = client.openDataSet(vectors.getPath());
            // The new data set holds no objects, only its attribute definitions.
            assertEquals(0, dataSet.getObjectCount());
            AttributeSetDefinition set = AssetControls.getAttributeSetDefinition(dataSet);
            List<String> names = new ArrayList<>();
            for (AttributeDefinition attribute : set.list()) {
                names.add(attribute.getName());
            }
            // The required object id attribute comes first and the user attribute Height last; the
            // lower-cased copy of the id name added above is not kept, so a case-insensitive count
            // finds exactly one.
            assertEquals(SystemAttributesNaming.OG_OBJ_ID, names.get(0));
            assertEquals("Height", names.get(names.size() - 1));
            assertEquals(1, names.stream().filter(n -> n.equalsIgnoreCase(SystemAttributesNaming.OG_OBJ_ID)).count());
            // Closed by the same path it was opened with, before the client itself closes.
            client.closeDataSet(vectors.getPath());
        } finally {
            client.close();
        }

        /* The same name again is refused and the existing asset is kept; an unknown CRS leaves nothing behind. */
        assertNull(resources.createNewAssetResource(AssetResourceManager.CREATE_FILE_RESOURCE, "ovf", null, dir.toString(),
                "street lamps", POINTS, "28992", null, null, null, null, null, null, new ArrayList<>()));
        // "street lamps" differs only in case and maps to the same folder, so creation returns
        // null and the first asset's vector file is still there.
        assertTrue(vectors.isFile());
        // An unknown CRS code also makes creation return null, and no "benches" folder remains on
        // disk.
        assertNull(resources.createNewAssetResource(AssetResourceManager.CREATE_FILE_RESOURCE, "ovf", null, dir.toString(),
                "Benches", POINTS, "no-such-crs", null, null, null, null, null, null, new ArrayList<>()));
        assertFalse(dir.resolve("benches").toFile().exists());
    }

    @Test
    void aWholeNumberOfTenMillionOrMoreTypedInTheValueListIsKeptWhole() {
        // The value list gets a no-op listener, so nothing else reacts to edits; updateTable then
        // sets the table up for the Count attribute.
        ValueList valueList = new ValueList(attribute -> { });
        valueList.updateTable(new AttributeDefinition("Count", null, 4, null));
        JTable table = table(valueList.getComponent());
        // Takes the default editor for Object cells and types into its component for row 0, column
        // 0 directly, without starting an edit through the table.
        TableCellEditor editor = table.getDefaultEditor(Object.class);
        ((JTextField) editor.getTableCellEditorComponent(table, null, false, 0, 0)).setText("12345678");
        // 12345678 is above ten million; the editor must return exactly the Integer 12345678, not
        // a rounded or otherwise altered number.
        assertEquals(12345678, editor.getCellEditorValue());
    }

    @Test
    void aLabelEqualToAnotherRowsValueKeepsItsRow() {
        // The model gets two column names and its value list; each addRow call adds one value and
        // label pair.
        ValueListTableModel model = new ValueListTableModel(new String[] {"Value", "Label"}, new ValueList(attribute -> { }));
        model.addRow("A", "Lamp A");
        model.addRow("B", "Lamp B");
        // Sets the label (column 1) of row 1 to "A", which equals row 0's value; both rows remain,
        // the values stay A and B, and only row 1's label changes.
        model.setValueAt("A", 1, 1);
        assertArrayEquals(new Object[] {"A", "B"}, model.getValues());
        assertArrayEquals(new String[] {"Lamp A", "A"}, model.getNames());
    }

    /** The table inside a panel. */
    private static JTable table(Container container) {
        // Searches nested containers depth-first and returns the first JTable in component order,
        // or null when there is none.
        for (Component component : container.getComponents()) {
            JTable table = component instanceof JTable ? (JTable) component
                    : component instanceof Container ? table((Container) component) : null;
            if (table != null) {
                return table;
            }
        }
        return null;
    }

    /** The extension as the program creates it, with its folder. */
    private AssetInventoryClient client() throws Exception {
        // Built directly and given an application whose workspace proxy answers null or false to
        // every call, so the extension has no side bar to add to.
        AssetInventoryClient client = new AssetInventoryClient();
        Workspace workspace = proxy(Workspace.class, name -> null);
        client.createExtension(proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : null), null,
                "asset_inventory", dir.resolve("ext").toString(), null, 0, null, null);
        return client;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Answers by method name only, ignoring arguments; without an answer a boolean method gets
        // Boolean.FALSE, because a proxy returning null for a primitive return type throws a
        // NullPointerException, and everything else gets null.
        return (T) Proxy.newProxyInstance(AssetInventoryTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
