/*
 * Opens the orbit client extension the way the application does and checks what it does for other
 * extensions; a second test builds an attribute restriction from a map object. The first test
 * starts an orbit client on a two-parcel dataset file, wires a desktop around its viewport and
 * starts a local service container. The application, workspace and server login are reflective
 * proxies that answer only the calls listed. AppExtensionManager then creates and opens the
 * extension with the configuration tree, and fired events, meta-data lookups and geocode calls
 * follow. The finally block unloads the services, closes the client and removes the OVF driver.
 */
package com.torvibex.app.ext.orbit;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EventManager;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.ext.orbit.publics.MapObject;
import com.torvibex.app.ext.orbit.publics.OrbitEvents;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.orbitx.geocode.model.GeocodeResult;
import com.torvibex.orbitx.geocode.model.GeocodeResultList;
import com.torvibex.orbitx.geocode.model.InformationObject;
import com.torvibex.orbitx.geocode.model.InformationObjectList;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The orbit client extension as the program opens it: found through its registration, created
 * with its workspace configuration and opened on the desktop of the map. Other extensions ask it
 * to show their objects on the map (a map object of a configured query type), read the meta-data
 * names of the configuration and geocode addresses on the server the user is logged in to (a
 * server on localhost). Needs a display (the dataset list).
 */
class OrbitClientTest {

    /**
     * Holds the parcel dataset file and the service directories written by the helpers.
     */
    @TempDir
    Path dir;

    /** The workspace element of the extension: its client configuration. */
    private static DataKey configuration(String dataSetName) {
        DataKey root = new DataKey("ORBIT", "");
        DataKey config = root.addChild(new DataKey("CLIENTCONFIGURATION", ""));
        config.setChildValue("add.clear.querylist.toolbar.button", "true");
        config.setChildValue("add.maptab", "true");
        // The entries are expected back as a, b and c, with spaces trimmed and the empty entry
        // dropped.
        config.setChildValue("FOCUSDATASETS", "a, b ,,c");
        DataKey query = config.addChild(new DataKey("QUERIES", "")).addChild(new DataKey("QUERY", ""));
        // The map objects fired below have type parcel in lower case, and they are still expected
        // to resolve through this query.
        query.setChildValue("TYPE", "Parcel");
        query.setChildValue("DATASETNAME", dataSetName);
        query.setChildValue("MODELID", "1");
        query.setChildValue("ATTRIBUTESETNAME", "Attributes");
        // The map-object property nr is read as an I4 value of attribute ID, so nr 8 selects the
        // parcel whose ID is 8.
        DataKey field = query.addChild(new DataKey("FIELD", ""));
        field.setChildValue("NAME", "nr");
        field.setChildValue("ATTRIBUTENAME", "ID");
        field.setChildValue("TYPE", "I4");
        // Maps meta names to real ones: parcels to dataset kadaster of 2020, lots to model 12,
        // main to set Attributes and number to attribute ID. The lookups below also expect PARCELS
        // and LOTS in upper case to match.
        DataKey meta = config.addChild(new DataKey("METADATA", "")).addChild(new DataKey("DATASET", ""));
        meta.setChildValue("METANAME", "parcels");
        meta.setChildValue("NAME", "kadaster");
        meta.setChildValue("YEAR", "2020");
        DataKey model = meta.addChild(new DataKey("MODEL", ""));
        model.setChildValue("METANAME", "lots");
        model.setChildValue("MODELID", "12");
        DataKey set = model.addChild(new DataKey("ATTRIBUTESET", ""));
        set.setChildValue("METANAME", "main");
        set.setChildValue("NAME", "Attributes");
        DataKey attribute = set.addChild(new DataKey("ATTRIBUTE", ""));
        attribute.setChildValue("METANAME", "number");
        attribute.setChildValue("NAME", "ID");
        return root;
    }

    /** A dataset of parcels (points) 7 and 8. */
    private String parcels() throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(new AttributeDefinition("ID", "", 4, null));
        // Model id 1 and the set name Attributes match the MODELID and ATTRIBUTESETNAME of the
        // configured query.
        ModelDefinition definition = new ModelDefinition(1, "Parcels", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        for (int id = 7; id <= 8; id++) {
            // Each parcel's ID attribute equals its object id, and it lies at (10 x id, 20):
            // parcel 7 at (70, 20), parcel 8 at (80, 20).
            model.addObject(new SpatialInformationObject(id, SpatialPoint.create(CoordinateModel.CM_2D, new Coord2dDouble(10 * id, 20)),
                    new AttributeSet[] {new AttributeSet(1, 1, new Object[] {id})}), false);
        }
        String file = dir.resolve("parcels.ovf").toString();
        OVFFile.writeFile(file, 1, false, false, false, new Model[] {model});
        return file;
    }

    /** A server on localhost with a geocode service (its geocoder knows Main Street); its address. */
    private String geocodeServer() throws Exception {
        int port;
        // Binding port 0 on the loopback address lets the system pick a free port; the socket is
        // closed at once so the DOX service can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path services = dir.resolve("services");
        // The found address is expected at the x given here for the geocode service, 150010.5.
        String[][] declarations = {
                {"DOXService", "com.torvibex.toolx.network.interfaces.dox.server.DOXService", "host=localhost", "port=" + port},
                {"GeocodeService", "com.torvibex.orbitx.geocode.GeocodeService", "geocoder=" + PlaceGeocoder.class.getName(), "x=150010.5", "y=170020"}};
        for (String[] declaration : declarations) {
            // Each service gets its own directory with a service.ini listing NAME and CLASSNAME,
            // then one P= line per parameter under PARAMETERS, nested by two-space indents.
            StringBuilder ini = new StringBuilder("SERVICES\n  SERVICE\n    NAME=" + declaration[0] + "\n    CLASSNAME=" + declaration[1] + "\n    PARAMETERS\n");
            for (int i = 2; i < declaration.length; i++) {
                ini.append("      P=").append(declaration[i]).append('\n');
            }
            Files.writeString(Files.createDirectories(services.resolve(declaration[0])).resolve("service.ini"), ini);
        }
        // Kept in a field so the finally block can unload its services; it stays null if the test
        // fails before this point.
        server = new ServiceContainer(services.toString());
        // The login proxy reports this address as the server location, and geocoding is expected
        // to go through it.
        return "dox://localhost:" + port;
    }

    private ServiceContainer server;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(OrbitClientTest.class.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> {
                    Object value = answer.apply(method.getName(), args);
                    // A null answer for a method returning primitive boolean would make the proxy
                    // throw a NullPointerException on unboxing, so the proxy returns false
                    // instead.
                    return value == null && method.getReturnType() == boolean.class ? Boolean.FALSE : value;
                });
    }

    @Test
    void extensionShowsMapObjectsOfItsQueries() throws Exception {
        // Loads the registrations before the extension class names are looked up.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(OrbitClient.class.getName()));

        // Lets openDataSet read the OVF file; the driver is removed again in the finally block.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            String parcels = parcels();
            client.openDataSet(parcels);

            /* The desktop of the map, as the program sets it up. */
            ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
            view.setBoxSystemArea(0, 0, 200, 100, 0.0);
            I_Viewport viewport = client.openViewport("map", view);
            // The component gets the same 200 x 100 size as the view definition.
            ViewportComponent component = new ViewportComponent(viewport, false, false);
            component.setSize(200, 100);
            ViewportFunctionManager functions = new ViewportFunctionManager(component);
            UIFDesktop desktop = new UIFDesktop();
            desktop.setPreferenceManager(new PreferenceManager());
            desktop.setMappingManager(new MappingManager());
            desktop.setViewportComponent2D(component);
            desktop.setViewportFunctionManager2D(functions);
            DataSetList dataSetList = new DataSetList(client, true);
            desktop.setDataSetList(dataSetList);
            desktop.setDataSetListContainer(new DataSetListContainer(dataSetList, "Default"));
            new StandardFunctionGroup(functions, dataSetList);
            desktop.setSelectionManager(new SelectionManager(desktop));
            // The extension is expected to fill this query list with the selected parcel.
            ObjectList queryList = ObjectList.forDesktop("query", desktop, null, null);
            desktop.setQueryObjectList(queryList);
            desktop.setDataSetEditor(new DataSetEditor(functions, client, desktop.getSelectedObjectList()));

            String address = geocodeServer();
            // Answers only getServerLocation; every other call gets null, or false where the
            // method returns a boolean.
            ServerLogin login = proxy(ServerLogin.class, (name, args) -> name.equals("getServerLocation") ? address : null);
            DefaultTabArea tabArea = new DefaultTabArea(false);
            // Gives the extension the tab area where the map tab is expected to appear.
            Workspace workspace = proxy(Workspace.class, (name, args) -> name.equals("getTabArea") ? tabArea : null);
            List<Component> toolbar = new ArrayList<Component>();
            Application application = proxy(Application.class, (name, args) -> {
                switch (name) {
                    case "getDesktop": return desktop;
                    case "getOrbitClient": return client;
                    case "getDataSetList": return dataSetList;
                    case "getWorkspace": case "getToolWorkspace": return workspace;
                    case "getViewManager": return functions;
                    case "getUserLoginName": return "alice";
                    case "getServerLogin": return login;
                    // Records each component added to the center map tool bar, where exactly one
                    // is expected.
                    case "addCenterMapToolBar": toolbar.add((Component) args[0]); return null;
                    default: return null;
                }
            });

            /* Created with its configuration and opened: the clear-query button and the map tab. */
            AppExtensionManager manager = new AppExtensionManager(application);
            // The id orbit is the name findExtension uses below, and the configuration's query
            // points at the parcel file opened above.
            manager.createExtension(OrbitClient.class.getName(), null, "orbit", "ext/orbit", null, 10, configuration(parcels), null);
            // The tool bar and the tab area are checked only after the extensions are opened.
            manager.openExtensions();
            OrbitClient orbit = (OrbitClient) manager.findExtension("orbit");
            assertNotNull(orbit);
            assertEquals(1, toolbar.size());
            assertNotNull(tabArea.getComponent());

            /* Another extension asks to show parcel 8: it becomes the query object on the map. */
            DataObjectMap properties = new DataObjectMap();
            properties.setString("nr", "8");
            // The assertions follow straight after, so the event is expected to be handled before
            // fireEvent returns.
            EventManager.fireEvent(OrbitEvents.MODULE_NAME, OrbitEvents.SELECTED_QUERY_OBJECT,
                    new Object[] {new MapObject("Parcel 8", "parcel", properties)});
            I_ClientManager clients = orbit.getClientManager();
            assertEquals(1, queryList.size());
            assertEquals(8L, clients.getQueryObject().getObjectId());
            assertTrue(clients.getShowQueryObjects());

            /* Several objects with an empty first entry: the map still moves to the object found. */
            DataObjectMap parcel7 = new DataObjectMap();
            parcel7.setString("nr", "7");
            EventManager.fireEvent(OrbitEvents.MODULE_NAME, OrbitEvents.SELECTED_QUERY_OBJECT,
                    new Object[] {null, new MapObject("Parcel 7", "parcel", parcel7)});
            assertEquals(7L, clients.getQueryObject().getObjectId());
            // Parcel 7 lies at x = 10 x 7 = 70, the origin the viewport is expected to move to.
            assertEquals(70.0, viewport.getViewDefinition().getOriginX(), 1e-9);

            /* The meta-data names of the configuration. */
            assertEquals("kadaster", clients.getMetaDataSetName("PARCELS"));
            assertEquals("2020", clients.getMetaDataSetYear("parcels"));
            assertEquals(12, clients.getMetaModelId("parcels", "lots"));
            assertEquals("Attributes", clients.getMetaAttributeSetName("parcels", "lots", "main"));
            assertEquals("ID", clients.getMetaAttributeName("parcels", "lots", "main", "number"));
            assertNull(clients.getMetaDataSetName("roads"));
            // For a name that is not configured, the client manager gives null, while the
            // extension gives the year 0000.
            assertEquals("0000", orbit.getMetaDataSetYear("roads"));
            assertEquals(12, orbit.getMetaModelId("parcels", "LOTS"));
            assertEquals(List.of("a", "b", "c"), Arrays.asList(orbit.getDefaultFocusDataSets()));

            /* Addresses are geocoded by the geocode service of the server the user is logged in to. */
            InformationObject address1 = new InformationObject("a1");
            address1.setValue("street", "Main Street");
            GeocodeResult found = orbit.geocode(address1);
            assertTrue(found.isFound());
            // The x of the found coordinate is the x parameter of the geocode service.
            assertEquals(150010.5, found.getCoordinate().getCoordinate().getX(), 1e-9);
            InformationObjectList addresses = new InformationObjectList();
            addresses.add(address1);
            InformationObject address2 = new InformationObject("a2");
            address2.setValue("street", "Nowhere Lane");
            addresses.add(address2);
            GeocodeResultList results = orbit.geocode(addresses);
            // There is one result per address, in input order; the second one, Nowhere Lane, is
            // not found but keeps its identifier.
            assertEquals(2, results.getCount());
            assertFalse(results.get(1).isFound());
            assertEquals("a2", results.get(1).getIdentifier());
            // A null single address is rejected with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> orbit.geocode((InformationObject) null));
            // This sits inside the try, so it runs only when every assertion has passed; the
            // finally block cleans up either way.
            manager.closeExtensions();
        } finally {
            if (server != null) {
                // Unloads each service that the container loaded from the service directories.
                for (I_ServiceProvider service : server.list()) {
                    server.unload(service);
                }
            }
            // The client opened before the try is closed whatever the outcome.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void queryRestrictionFromMapObjectFields() {
        // Query settings as the extension reads them: a model id, an attribute set name and the
        // fields FIELD1 to FIELD3.
        DataObjectMap query = new DataObjectMap();
        query.setString("MODELID", "3");
        query.setString("ATTRIBUTESETNAME", "Attributes");
        // Each row holds the map-object name, the attribute name and a type code; I1 is expected
        // as a byte, F8 as a double and S as a string.
        String[][] fields = {{"a", "A", "I1"}, {"b", "B", "F8"}, {"c", "C", "S"}};
        for (int i = 0; i < fields.length; i++) {
            DataObjectMap field = new DataObjectMap();
            field.setString("NAME", fields[i][0]);
            field.setString("ATTRIBUTENAME", fields[i][1]);
            field.setString("TYPE", fields[i][2]);
            query.setDataObjectMap("FIELD" + (i + 1), field);
        }
        DataObjectMap values = new DataObjectMap();
        values.setString("a", "12");
        values.setString("b", "2.5");
        values.setString("c", "x");
        MapObject object = new MapObject("t", "type", values);

        /* Each field becomes a restriction item with the value in its type. */
        AttributeRestriction restriction = OrbitClientProperties.createAttributeRestrictionForQuery(query, object);
        // There is one restriction item per field, in field order.
        assertEquals(3, restriction.getRestrictionCount());
        assertEquals((byte) 12, restriction.getRestriction(0).getAllowedValues()[0]);
        assertEquals(2.5, restriction.getRestriction(1).getAllowedValues()[0]);
        assertEquals("x", restriction.getRestriction(2).getAllowedValues()[0]);

        /* A value the map object lacks, an unknown type or no attribute set give no restriction. */
        values.setString("c", null);
        // A field whose value is missing from the map object gives no restriction at all, not a
        // shorter one.
        assertNull(OrbitClientProperties.createAttributeRestrictionForQuery(query, object));
        values.setString("c", "x");
        query.getDataObjectMap("FIELD3").setString("TYPE", "D");
        // With type code D the whole restriction is null.
        assertNull(OrbitClientProperties.createAttributeRestrictionForQuery(query, object));
        query.setString("ATTRIBUTESETNAME", null);
        assertNull(OrbitClientProperties.createAttributeRestrictionForQuery(query, object));

        /* A value too large for its type is an error. */
        query.setString("ATTRIBUTESETNAME", "Attributes");
        values.setString("a", "300");
        // 300 is above the byte range of -128 to 127, so the I1 field cannot hold it.
        assertThrows(NumberFormatException.class, () -> OrbitClientProperties.createAttributeRestrictionForQuery(query, object));
    }
}
