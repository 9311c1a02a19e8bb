/*
 * Tests the gis module through dynamic proxies that stand in for the application, the orbit
 * module, its client manager and the service, so each call the module makes can be recorded or
 * answered. The first test builds a settings tree, creates and opens the module through an
 * AppExtensionManager, and checks what it handed to the orbit proxy. It then drives the shared
 * selection ObjectList and reads the resulting attributes table. The second test checks only how
 * the module reads its ADD_TO_QUERY_TAB and LIMIT settings.
 */
package com.torvibex.app.ext.gis;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.gis.client.GisAttributesPanel;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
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
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.network.I_Service;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The gis module: it opens in the program with its attributes tab on the map and its queries in the
 * query list; the tab lists the attributes of the selected objects up to its limit and passes them
 * to the query list.
 */
class GisModuleClientTest {

    /** Three point objects with a name and a height. */
    private static ObjectWrapper[] objects() {
        // The table headers are expected to read "Name" and "Height"; the panel takes each header
        // from the user name or, when that is empty, from the name.
        AttributeSetDefinition set = AttributeSetDefinition.create2(1, "Pole", null, new AttributeDefinition[] {
            new AttributeDefinition("Name", null, 8, null), new AttributeDefinition("Height", null, 7, null)});
        ModelDefinition definition = ModelDefinition.create(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[] {set});
        Model model = Model.create(definition);
        for (int i = 1; i <= 3; i++) {
            // Object i sits at (i, i) with name "pole i" and height i * 2.5, so for i = 1 the
            // height is 2.5, the value checked later in row 0.
            model.addObject(new SpatialInformationObject(i, SpatialPoint.create(CoordinateModel.CM_2D, new Coord2dDouble(i, i)),
                    new AttributeSet[] {AttributeSet.create(set, 1, new Object[] {"pole " + i, Double.valueOf(i * 2.5)}, true)}), true);
        }
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription("poles"), DataSetPermissions.NO_EDITING, new Model[] {model}, null);
        ObjectWrapper[] wrappers = new ObjectWrapper[3];
        for (int i = 0; i < 3; i++) {
            // All three wrappers share one data set and definition, so listModel in
            // GisAttributesPanel.refresh counts all three under one model.
            wrappers[i] = new ObjectWrapper(dataSet, definition, model.getObject(i));
        }
        return wrappers;
    }

    @Test
    void moduleOpensWithItsTabAndQueriesAndListsTheSelectionUpToItsLimit() throws Exception {
        ExtensionManager.initialize();
        // The extension manager is expected to hold GisModuleClient's class name, which
        // ExtensionRegistration.register adds.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(GisModuleClient.class.getName()));

        ObjectList selection = ObjectList.forPlain("selection", null, null);
        ObjectList queries = ObjectList.forPlain("queries", null, null);
        List<Object[]> mapPanels = new ArrayList<>();
        List<DataObjectMap> queryList = new ArrayList<>();
        // Only the selection and the query list are answered; every other method of the client
        // manager returns null.
        I_ClientManager clientManager = (I_ClientManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {I_ClientManager.class},
                (p, m, a) -> m.getName().equals("getSelectedObjectList") ? selection
                        : (m.getName().equals("getQueryObjectList") ? queries : null));
        // Implements both interfaces; the tab passed to addMapPanel and the query maps passed to
        // addToQueryList are kept for the assertions.
        Object orbit = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {I_OrbitModuleClient.class, ToolAppExtension.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getClientManager": return clientManager;
                        case "addMapPanel": mapPanels.add(a); return null;
                        case "addToQueryList": queryList.addAll(Arrays.asList((DataObjectMap[]) a[0])); return null;
                        default: return null;
                    }
                });
        // The module reaches the orbit proxy only through getExtension("orbit"); the name check
        // runs first, so a[0] is read only for that call.
        Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (p, m, a) -> m.getName().equals("getExtension") && "orbit".equals(a[0]) ? orbit : null);

        // LIMIT 2 caps the table at two rows, ADD_TO_QUERY_TAB TRUE shows the query button, and
        // each QUERY child carries a NAME.
        DataKey settings = new DataKey("gis", "");
        settings.addChild(new DataKey("LIMIT", "2"));
        settings.addChild(new DataKey("ADD_TO_QUERY_TAB", "TRUE"));
        DataKey queryKeys = settings.addChild(new DataKey("QUERIES", ""));
        for (String name : new String[] {"Poles", "Roads"}) {
            queryKeys.addChild(new DataKey("QUERY", "")).addChild(new DataKey("NAME", name));
        }
        AppExtensionManager manager = new AppExtensionManager(application);
        /* The module talks to its server through the service the program hands it. */
        I_Service service = (I_Service) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {I_Service.class}, (p, m, a) -> null);
        GisModuleClient module = (GisModuleClient) manager.createExtension(GisModuleClient.class.getName(), service, "gis", "ext/gis", null, 10,
                settings, null);
        manager.openExtensions();

        // The tab and the two queries are expected to have reached the orbit proxy once
        // openExtensions has returned.
        assertEquals(1, mapPanels.size());
        // The first argument of addMapPanel is the tab name and the second, read below, is the tab
        // component.
        assertEquals("gis", mapPanels.get(0)[0]);
        assertEquals(2, queryList.size());
        // The queries arrive in settings order, so "Roads" is second.
        assertEquals("Roads", queryList.get(1).getString("NAME"));
        assertTrue(module.addToQueryTab());
        assertEquals(2, module.getLimit());

        /* Selecting three objects lists two, with their attributes; they go to the query list. */
        ObjectWrapper[] objects = objects();
        // The listening panel refreshes: no object is active, so the first object is the
        // reference, and with a limit of 2 out of 3 it lists two rows and shows "2 / 3".
        selection.replace(objects);
        JComponent tab = (JComponent) mapPanels.get(0)[1];
        JTable table = findTable(tab);
        assertEquals(2, table.getRowCount());
        assertEquals(Arrays.asList("Object", "Name", "Height"), Arrays.asList(table.getColumnName(0), table.getColumnName(1), table.getColumnName(2)));
        assertEquals("pole 2", table.getModel().getValueAt(1, 1));
        // Column 0 is the object id, so the attribute columns start at 1; column 2 of row 0 is the
        // height 2.5.
        assertEquals(2.5, table.getModel().getValueAt(0, 2));
        // Its constructor attaches this new panel to the same selection and refreshes it at once,
        // so it lists the same two objects.
        GisAttributesPanel panel = new GisAttributesPanel(module);
        panel.toQueryList();
        // The two listed objects replace the contents of the query list, not all three that were
        // selected.
        assertEquals(2, queries.size());

        /* Clearing the selection empties the tab. */
        selection.clear();
        // Without a reference object, refresh sets empty lists, so no rows remain.
        assertEquals(0, table.getRowCount());
        manager.closeExtensions();
    }

    /** The table of a panel. */
    private static JTable findTable(java.awt.Container container) {
        // Depth-first, because the table sits inside a scroll pane within the tab; it returns the
        // first table found, or null.
        for (java.awt.Component c : container.getComponents()) {
            if (c instanceof JTable) {
                return (JTable) c;
            }
            if (c instanceof java.awt.Container) {
                JTable t = findTable((java.awt.Container) c);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    void settingsOfTheModule() throws Exception {
        GisModuleClient module = new GisModuleClient();
        DataKey settings = new DataKey("gis", "");
        // "yes" is not taken as true, and "10.5" is no integer, so getLimit throws;
        // GisAttributesPanel.limit treats that exception as having no limit.
        settings.addChild(new DataKey("ADD_TO_QUERY_TAB", "yes"));
        settings.addChild(new DataKey("LIMIT", "10.5"));
        module.createExtension("gis", null, null, "type", null, new DataObjectMap(settings), new java.util.Properties());
        assertFalse(module.addToQueryTab());
        assertThrows(NumberFormatException.class, module::getLimit);
        GisModuleClient defaults = new GisModuleClient();
        // With no ADD_TO_QUERY_TAB setting, the module allows passing objects to the query list.
        defaults.createExtension("gis", null, null, "type", null, new DataObjectMap(new DataKey("gis", "")), new java.util.Properties());
        assertTrue(defaults.addToQueryTab());
    }
}
