/*
 * Integration tests that run the spatial SQL driver end to end against a live PostgreSQL database.
 * A one-time setup writes a connections file into a temporary directory with two data sources on
 * the same URL: one plain, and one whose connections answer createStruct with StructValue records.
 * Each test creates uniquely named tables through a private connection, registers them in an .odb
 * file through SpatialDatabase and SpatialTable, and opens that file as a dataset. It then applies
 * changes and checks the stored rows with plain JDBC queries. The names of created tables are
 * collected per test and the tables are dropped after each test.
 */
package com.torvibex.orbitx.driver.spatialsql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.operation.change.AddObject;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObject;
import com.torvibex.orbit.system.dataset.operation.change.UpdateAttributeRowValue;
import com.torvibex.orbit.system.dataset.operation.change.UpdateSpatialObject;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbit.tool.sql.OrbitSQL;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;
import com.torvibex.toolx.jdsa.JDSAConfiguration;
import com.torvibex.toolx.jdsa.connector.NewConnectionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Spatial tables of a PostgreSQL database read and written through the spatial SQL driver, as
 * the program opens ".odb" datasets: connections come from the JDSA configuration and the driver
 * from its extension. The server is the one .ci/pg-start starts; the system properties or
 * environment variables pgtest.host/PGTEST_HOST, port, database, user and password override the
 * defaults localhost, 5432, torvibex, torvibex, torvibex.
 */
class SpatialDriverTest {

    /**
     * Name of the plain data source in the connections file; the helpers open private connections
     * by this name, and SpatialDatabase opens it for registration.
     */
    private static final String CONNECTION = "SpatialSQLTest";

    /** The same database, through a driver that makes structured values as an Oracle driver does. */
    private static final String STRUCTS = "SpatialSQLStructTest";

    /**
     * Static because the static BeforeAll setup writes the connections file into it. All tests
     * share the directory, so each test uses a different .odb file name.
     */
    @TempDir
    static Path dir;

    /**
     * A per-instance list; with JUnit's default lifecycle of one instance per test, each AfterEach
     * drops only the tables of its own test.
     */
    private final ArrayList<String> tables = new ArrayList<String>();

    /**
     * Checks the system property first and then the upper-cased environment variable; for example
     * "host" checks pgtest.host, then PGTEST_HOST. An empty value counts as unset and gives the
     * default.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("pgtest." + name);
        if (value == null) value = System.getenv("PGTEST_" + name.toUpperCase());
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    @BeforeAll
    static void defineConnection() throws Exception {
        // Runs first in the setup, so extension registrations are in place before any connection
        // or dataset is used.
        ExtensionManager.initialize();
        /* Registered by its extension when core.jdsa's resources are on the class path; again here, which is harmless. */
        ConnectionManager.addFactory(NewConnectionManager.class.getName());
        // The file path is set before the configuration instance is loaded, so the configuration
        // reads and saves that file in the temporary directory.
        Settings.set("system.connectionsfile", dir.resolve("connections.xml").toString());
        JDSAConfiguration configuration = JDSAConfiguration.getInstance();
        configuration.load();
        // A driver entry gives the name "PostgreSQL" to the JDBC class; data sources refer to it
        // by that name.
        DataSourceDriver driver = new DataSourceDriver();
        driver.setName("PostgreSQL");
        driver.setClassName("org.postgresql.Driver");
        configuration.addDriver(driver);
        DataSource dataSource = new DataSource();
        dataSource.setName(CONNECTION);
        dataSource.setDriverName("PostgreSQL");
        dataSource.setURL("jdbc:postgresql://" + setting("host", "localhost") + ":" + setting("port", "5432") + "/" + setting("database", "torvibex"));
        dataSource.setUser(setting("user", "torvibex"));
        dataSource.setPassword(setting("password", "torvibex"));
        configuration.addDataSource(dataSource);
        // The second driver entry points at the nested StructDriver. Its data source copies the
        // URL, user and password of the first, so both names reach the same database.
        DataSourceDriver structs = new DataSourceDriver();
        structs.setName("Structs");
        structs.setClassName(StructDriver.class.getName());
        configuration.addDriver(structs);
        DataSource structSource = new DataSource();
        structSource.setName(STRUCTS);
        structSource.setDriverName("Structs");
        structSource.setURL(dataSource.getURL());
        structSource.setUser(dataSource.getUsername());
        structSource.setPassword(dataSource.getPassword());
        configuration.addDataSource(structSource);
        // Saves both drivers and data sources to the file set above, where later lookups by
        // connection name find them.
        configuration.save();
    }

    @AfterEach
    void dropTables() throws Exception {
        // A private connection of its own is used, closed in finally; a failing drop throws and
        // leaves the later tables in the list.
        DatabaseConnection connection = ConnectionManager.openPrivate(CONNECTION);
        try {
            // IF EXISTS lets the list hold names of tables that were never created, as the
            // made-for-a-model test records its name before createTable runs.
            for (String table : tables) connection.execute("DROP TABLE IF EXISTS " + table, true);
        } finally {
            connection.close();
        }
    }

    /** Runs statements of the test itself on a connection of its own. */
    private String createTable(String prefix, String columns, String... inserts) throws Exception {
        // The nanosecond time in hex gives each call a distinct name after the prefix. The name is
        // recorded before CREATE, so a table is dropped even if a later insert fails.
        String table = prefix + Long.toHexString(System.nanoTime());
        tables.add(table);
        DatabaseConnection connection = ConnectionManager.openPrivate(CONNECTION);
        try {
            connection.execute("CREATE TABLE " + table + " (" + columns + ")", true);
            // Each inserts string is one VALUES list in table column order; quotes inside it
            // follow SQL doubling, as in 'O''K'.
            for (String values : inserts) connection.execute("INSERT INTO " + table + " VALUES (" + values + ")", true);
        } finally {
            connection.close();
        }
        return table;
    }

    /** Reads rows of a table, each as its column values (as Java objects) joined by '|'. */
    private ArrayList<String> rows(String query) throws Exception {
        // Reads through a separate private connection with raw JDBC, so the checks see the table's
        // contents rather than the dataset's objects.
        DatabaseConnection connection = ConnectionManager.openPrivate(CONNECTION);
        ArrayList<String> rows = new ArrayList<String>();
        try {
            Connection c = connection.requestConnection();
            try (Statement statement = c.createStatement(); ResultSet rs = statement.executeQuery(query)) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    // Values are rendered with toString, so a DOUBLE PRECISION 1 shows as "1.0"
                    // and NULL as "null"; the expected strings in the tests follow this.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? "|" : "").append(rs.getObject(i));
                    rows.add(row.toString());
                }
            }
        } finally {
            connection.close();
        }
        return rows;
    }

    /** The model of an existing table, as the database connection wizard describes it. */
    private static ModelDefinition model(long id, String name, int objectType, int geometry, CoordinateModel coordinateModel, AttributeDefinition... attributes) {
        // Every model gets exactly one attribute set, with the default set id and the name
        // "Attributes", which the tests use to address attributes.
        ModelDefinition model = new ModelDefinition(id, name, coordinateModel, objectType, geometry);
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        for (AttributeDefinition a : attributes) set.add(a);
        model.addAttributeSet(set);
        return model;
    }

    /** Registers an existing table in a new ".odb" file, as the database connection wizard does. */
    private String odb(String name, String table, ModelDefinition model, String plugin, String[] spatialColumns, String updateMode, DataKey... extra) throws Exception {
        String file = dir.resolve(name + ".odb").toString();
        SpatialDatabase database = SpatialDatabase.openDatabase(CONNECTION);
        try {
            // The int array holds one zero per attribute of the model. false is passed here and
            // true in the test that makes a table, where the table does not exist beforehand.
            SpatialTable spatialTable = SpatialTable.createTable(database, false, model, new int[model.getAttributeSet(0).size()], table, "og_obj_id", null,
                    plugin, spatialColumns, updateMode);
            // Extra keys, such as FIXED_FIELDS, are added to the table configuration before it is
            // saved into the file.
            for (DataKey key : extra) spatialTable.getConfiguration().addChild(key);
            SpatialDatabase.saveDatabaseConfiguration(database, file);
        } finally {
            // The database is closed even when registration fails; afterwards only the saved file
            // is used.
            SpatialDatabase.closeDatabase(database);
        }
        return file;
    }

    private static AttributeSet attributes(SpatialInformationObject object) {
        return object.getAttributeSetAt(0);
    }

    @Test
    void pointTableReadsAsObjectsWithGeometryAndAttributes() throws Exception {
        // Row 9 has NULL coordinates and so no point, row 7 has a NULL height, and row 1 has every
        // value set.
        String table = createTable("sq_points_", "og_obj_id INTEGER PRIMARY KEY, name VARCHAR(40), height DOUBLE PRECISION, og_x DOUBLE PRECISION, og_y DOUBLE PRECISION, og_z DOUBLE PRECISION",
                "1, 'pole', 8.5, 100.5, 200.25, 3", "7, 'tree', NULL, 101, 202, 4", "9, 'lost', 1, NULL, NULL, NULL");
        String file = odb("points", table, model(3, "Poles", 1, ModelDefinition.POINT, CoordinateModel.CM_3D), "PointXYZ", OrbitSQL.getPointAttributes(),
                SpatialTable.NAME_FULL_CONTROL);

        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        try {
            Model model = dataSet.getModel(3L);
            ModelDefinition definition = model.getDefinition();
            assertEquals("Poles", definition.getName());
            // Row 9 is not counted here, while the resource count below gives 3 for the same
            // table, so the opened dataset holds only the rows that have a point.
            assertEquals(2, model.getObjectCount(), "the model is read for the view of the dataset bounds");
            SpatialPoint point = (SpatialPoint) model.findObject(1).getSpatialObject();
            assertEquals(100.5, point.getCoordinate(0).getX());
            assertEquals(200.25, point.getCoordinate(0).getY());
            assertEquals(3.0, point.getCoordinate(0).getZ());
            assertEquals("pole", model.findObject(1).getAttribute(definition, "Attributes", "name"));
            assertEquals(8.5, model.findObject(1).getAttribute(definition, "Attributes", "height"));
            // A NULL height column reads as a null attribute value rather than 0.
            assertNull(model.findObject(7).getAttribute(definition, "Attributes", "height"));
            /* The spatial columns are no attributes; the bounds come from the coordinate columns. */
            assertEquals(-1, definition.getAttributeSet(0).indexOf("og_x"));
        } finally {
            dataSet.close();
        }
        // The resource dataset gives bounds and counts from the table itself: minimum X 100.5 from
        // row 1, maximum Y 202 from row 7, and all three rows counted.
        ResourceDataSet resource = new ResourceDataSet(file);
        try {
            SpatialBounds bounds = resource.getModelBounds(3L);
            assertEquals(100.5, bounds.getMinX());
            assertEquals(202.0, bounds.getMaxY());
            assertEquals(3L, resource.getModelObjectCount(3L));
            SpatialInformationObject lost = resource.getObjects(3L, new long[] { 9L }, null)[0];
            // Asking for row 9 by id still returns an object, but without a spatial object,
            // because a NULL X or Y reads as no point.
            assertFalse(lost.hasSpatialObject(), "a row without coordinates has no point");
        } finally {
            resource.close();
        }
    }

    @Test
    void objectsWrittenThroughTheDriverAreStoredWithParameters() throws Exception {
        String table = createTable("sq_write_", "og_obj_id INTEGER PRIMARY KEY, name VARCHAR(60), og_x DOUBLE PRECISION, og_y DOUBLE PRECISION, og_z DOUBLE PRECISION",
                "4, 'old', 1, 2, 3");
        String file = odb("write", table, model(1, "Signs", 1, ModelDefinition.POINT, CoordinateModel.CM_3D), "PointXYZ", OrbitSQL.getPointAttributes(),
                SpatialTable.NAME_FULL_CONTROL);
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        try {
            ModelDefinition definition = dataSet.getModel(1L).getDefinition();
            AttributeSetDefinition set = definition.getAttributeSet(0);
            Object[] values = new Object[set.size()];
            // Id 4 is already in the table; the expected rows show the added object stored under 5
            // instead of the copied 4.
            values[set.indexOf("og_obj_id")] = Integer.valueOf(4); // copied from object 4: the table gives a new id
            // The name holds quotes and SQL statement text. The row check below finds it stored
            // character for character, with the table still present, which shows the value reached
            // the table as a parameter.
            values[set.indexOf("name")] = "O'Brien'); DROP TABLE " + table + "; --";
            SpatialInformationObject added = new SpatialInformationObject(0, SpatialPoint.create(CoordinateModel.CM_3D, CoordinateModel.CM_3D.createXYZ(5, 6, 7)),
                    new AttributeSet[] { new AttributeSet(set.getId(), 1, values) });

            // change returns an undo list, whose first entry removes the added object by its new
            // id, 5.
            DataSetChangeList undo = dataSet.change(new DataSetChangeList(new AddObject(1L, added)), true);
            assertEquals(Arrays.asList("4|old|1.0|2.0|3.0", "5|O'Brien'); DROP TABLE " + table + "; --|5.0|6.0|7.0"),
                    rows("SELECT og_obj_id, name, og_x, og_y, og_z FROM " + table + " ORDER BY og_obj_id"));
            assertEquals(5L, ((RemoveObject) undo.get(0)).getObjectId());

            /* Geometry and attribute changes update the row; removing deletes it. */
            dataSet.change(new DataSetChangeList(new UpdateSpatialObject(1L, 4L, SpatialPoint.create(CoordinateModel.CM_3D, CoordinateModel.CM_3D.createXYZ(9, 8, 7)))), true);
            // This change and the geometry update above target the same row 4; both must land in
            // that one row.
            dataSet.change(new DataSetChangeList(new UpdateAttributeRowValue(1L, 4L, "Attributes", "name", 1L, "new")), true);
            // The undo list of the removal is kept to restore row 5 later.
            DataSetChangeList restore = dataSet.change(new DataSetChangeList(new RemoveObject(1L, 5L)), true);
            // Row 4 shows the point moved to 9, 8, 7 and the new name, and row 5 is gone both from
            // the table and from the model's object count.
            assertEquals(Arrays.asList("4|new|9.0|8.0|7.0"), rows("SELECT og_obj_id, name, og_x, og_y, og_z FROM " + table));
            assertEquals(1, dataSet.getModel(1L).getObjectCount());
            /* Undoing the removal stores the row again under its identifier. */
            dataSet.change(restore, true);
            // Applying the saved undo list inserts row 5 again under id 5 with its original name.
            assertEquals(Arrays.asList("4|new", "5|O'Brien'); DROP TABLE " + table + "; --"), rows("SELECT og_obj_id, name FROM " + table + " ORDER BY og_obj_id"));
        } finally {
            dataSet.close();
        }
    }

    @Test
    void lineTableStoresWellKnownTextWithBounds() throws Exception {
        // Rows differ by kind. The bound columns are the object column name with minx, maxx, miny
        // and maxy appended, which the plugin matches ignoring case.
        String table = createTable("sq_lines_", "og_obj_id INTEGER PRIMARY KEY, kind INTEGER, og_line TEXT, og_lineminx DOUBLE PRECISION, og_linemaxx DOUBLE PRECISION, "
                + "og_lineminy DOUBLE PRECISION, og_linemaxy DOUBLE PRECISION",
                "1, 2, 'LINESTRING (0 0, 10 5)', 0, 10, 0, 5", "2, 3, 'LINESTRING (50 50, 60 60)', 50, 60, 50, 60");
        /* Fixed field: only rows of kind 2 belong to the model, and added rows get kind 2. */
        String file = odb("lines", table, model(2, "Kerbs", 5, ModelDefinition.LINE, CoordinateModel.CM_2D), "SpatialCLOB", OrbitSQL.getLineAttributes(),
                SpatialTable.NAME_FULL_CONTROL, new DataKey("FIXED_FIELDS", "kind:2"));
        // The fixed field "kind:2" keeps row 2, of kind 3, out of the model.
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        try {
            Model model = dataSet.getModel(2L);
            // One object, because row 2 has kind 3 and is filtered out.
            assertEquals(1, model.getObjectCount());
            SpatialLine line = (SpatialLine) model.findObject(1).getSpatialObject();
            assertEquals(10.0, line.getBounds().getMaxX());

            AttributeSetDefinition set = model.getDefinition().getAttributeSet(0);
            SpatialInformationObject added = new SpatialInformationObject(0, WellKnownText.readObject2("LINESTRING (1 2, 3 -4)", null, null),
                    new AttributeSet[] { new AttributeSet(set.getId(), 1, new Object[set.size()]) });
            dataSet.change(new DataSetChangeList(new AddObject(2L, added)), true);
            // The new row gets id 3, after the existing ids 1 and 2 (including the filtered row),
            // and kind 2 from the fixed field, even though the added object has no kind attribute
            // set.
            assertEquals(Arrays.asList("1|2", "2|3", "3|2"), rows("SELECT og_obj_id, kind FROM " + table + " ORDER BY og_obj_id"));
            // LINESTRING (1 2, 3 -4) spans X 1 to 3 and Y -4 to 2, written in MinX, MaxX, MinY,
            // MaxY order as 1, 3, -4, 2.
            assertEquals(Arrays.asList("1.0|3.0|-4.0|2.0"), rows("SELECT og_lineminx, og_linemaxx, og_lineminy, og_linemaxy FROM " + table + " WHERE og_obj_id = 3"));
            SpatialLine stored = (SpatialLine) dataSet.getModel(2L).findObject(3).getSpatialObject();
            assertEquals(-4.0, stored.getBounds().getMinY());
        } finally {
            dataSet.close();
        }
    }

    @Test
    void areaTableStoresBinaryObjects() throws Exception {
        // BYTEA holds the binary form, and the table starts empty.
        String table = createTable("sq_areas_", "og_obj_id INTEGER PRIMARY KEY, og_area BYTEA, og_areaminx DOUBLE PRECISION, og_areamaxx DOUBLE PRECISION, "
                + "og_areaminy DOUBLE PRECISION, og_areamaxy DOUBLE PRECISION");
        String file = odb("areas", table, model(5, "Parcels", 6, ModelDefinition.AREA, CoordinateModel.CM_2D), "SpatialBLOB", OrbitSQL.getAreaAttributes(),
                SpatialTable.NAME_FULL_CONTROL);
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        try {
            AttributeSetDefinition set = dataSet.getModel(5L).getDefinition().getAttributeSet(0);
            SpatialInformationObject added = new SpatialInformationObject(0, WellKnownText.readObject2("POLYGON ((0 0, 4 0, 4 3, 0 3, 0 0))", null, null),
                    new AttributeSet[] { new AttributeSet(set.getId(), 1, new Object[set.size()]) });
            dataSet.change(new DataSetChangeList(new AddObject(5L, added)), true);
            // The 4 by 3 rectangle gives bounds 0, 4, 0, 3, and as the first row it gets id 1.
            assertEquals(Arrays.asList("1|0.0|4.0|0.0|3.0"), rows("SELECT og_obj_id, og_areaminx, og_areamaxx, og_areaminy, og_areamaxy FROM " + table));
            // Reading back decodes the stored bytes into an area with the same extent.
            SpatialBounds bounds = dataSet.getModel(5L).findObject(1).getSpatialObject().getBounds();
            assertEquals(4.0, bounds.getMaxX());
            assertEquals(3.0, bounds.getMaxY());
        } finally {
            dataSet.close();
        }
    }

    @Test
    void updateModesLimitWhatChanges() throws Exception {
        // One table is registered three times under different update modes, and a change made in
        // one mode is visible in the final row check.
        String table = createTable("sq_modes_", "og_obj_id INTEGER PRIMARY KEY, name VARCHAR(20), og_x DOUBLE PRECISION, og_y DOUBLE PRECISION",
                "1, 'a', 1, 1");
        ModelDefinition model = model(1, "Marks", 1, ModelDefinition.POINT, CoordinateModel.CM_2D);
        String[] columns = { "og_x", "og_y" };

        /* Read-only: nothing is changed. */
        ResourceDataSet readOnly = new ResourceDataSet(odb("readonly", table, model, "PointXY", columns, SpatialTable.NAME_READONLY));
        try {
            // In read-only mode the resource refuses changes: canApplyChanges is false and
            // applying a removal throws.
            assertFalse(readOnly.canApplyChanges());
            assertThrows(Exception.class, () -> readOnly.applyChanges(new DataSetChangeList(new RemoveObject(1L, 1L)), false, new StatusList()));
        } finally {
            readOnly.close();
        }

        /* Only spatial updates: the point moves, the name stays, no row is removed. */
        I_DataSet spatialOnly = OrbitClientFactory.openDataSet(odb("spatial", table, model, "PointXY", columns, SpatialTable.NAME_ONLY_SPATIAL_UPDATES));
        try {
            // A geometry update is allowed in this mode, the one case canUpdateSpatial grants
            // besides the modes with wider rights.
            spatialOnly.change(new DataSetChangeList(new UpdateSpatialObject(1L, 1L, SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(5, 6)))), true);
            // An attribute change and a removal both throw, because canUpdateAttributes and
            // canInsertDelete are false for ONLY_SPATIAL_UPDATES.
            assertThrows(Exception.class, () -> spatialOnly.change(new DataSetChangeList(new UpdateAttributeRowValue(1L, 1L, "Attributes", "name", 1L, "b")), true));
            assertThrows(Exception.class, () -> spatialOnly.change(new DataSetChangeList(new RemoveObject(1L, 1L)), true));
        } finally {
            spatialOnly.close();
        }
        // Checked after closing: the point moved to 5, 6, the name is still "a", and the row still
        // exists.
        assertEquals(Arrays.asList("1|a|5.0|6.0"), rows("SELECT og_obj_id, name, og_x, og_y FROM " + table));
    }

    @Test
    void compositeKeyRowsAreFoundAgainForUpdates() throws Exception {
        // The zone value is written with a doubled quote, so the stored key is O'K, and finding
        // the row again by its key must carry that quote through.
        String table = createTable("sq_keys_", "zone VARCHAR(10), nr INTEGER, name VARCHAR(20), og_x DOUBLE PRECISION, og_y DOUBLE PRECISION, PRIMARY KEY (zone, nr)",
                "'O''K', 1, 'first', 1, 1", "'O''K', 2, 'second', 2, 2");
        ModelDefinition model = model(1, "Zones", 1, ModelDefinition.POINT, CoordinateModel.CM_2D);
        String file = dir.resolve("keys.odb").toString();
        SpatialDatabase database = SpatialDatabase.openDatabase(CONNECTION);
        try {
            // "KEY(zone,nr)" names the composite key columns where the other tests give og_obj_id;
            // the int array is empty because the model declares no attributes.
            SpatialTable.createTable(database, false, model, new int[0], table, "KEY(zone,nr)", null, "PointXY", new String[] { "og_x", "og_y" },
                    SpatialTable.NAME_FULL_CONTROL);
            SpatialDatabase.saveDatabaseConfiguration(database, file);
        } finally {
            SpatialDatabase.closeDatabase(database);
        }
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        try {
            Model read = dataSet.getModel(1L);
            assertEquals(2, read.getObjectCount());
            long second = -1;
            // The object ids are not the key values, so the second row is found by its name
            // attribute.
            for (SpatialInformationObject o : read.getObjects()) {
                if ("second".equals(o.getAttribute(read.getDefinition(), "Attributes", "name"))) second = o.getObjectId();
            }
            dataSet.change(new DataSetChangeList(new UpdateAttributeRowValue(1L, second, "Attributes", "name", 1L, "changed")), true);
            // Only the row with nr 2 changed, so the update found its row by both key columns.
            assertEquals(Arrays.asList("1|first", "2|changed"), rows("SELECT nr, name FROM " + table + " ORDER BY nr"));
            /* Rows of a composite key get no new identifiers. */
            SpatialInformationObject added = new SpatialInformationObject(0, null, new AttributeSet[0]);
            // An add is refused, and the message names the missing object-id column.
            Exception e = assertThrows(Exception.class, () -> dataSet.change(new DataSetChangeList(new AddObject(1L, added)), true));
            assertTrue(e.getMessage().contains("does not have an object-id column"), e.toString());
        } finally {
            dataSet.close();
        }
    }

    @Test
    void schemaQualifiedTableFindsItsPrimaryKey() throws Exception {
        String table = createTable("sq_schema_", "og_obj_id INTEGER PRIMARY KEY, name VARCHAR(20), og_x DOUBLE PRECISION, og_y DOUBLE PRECISION",
                "7, 'gate', 1, 2");
        ModelDefinition model = model(1, "Gates", 1, ModelDefinition.POINT, CoordinateModel.CM_2D);
        String file = dir.resolve("schema.odb").toString();
        SpatialDatabase database = SpatialDatabase.openDatabase(CONNECTION);
        try {
            /* No object-id column is given, so the key is read from the database. */
            SpatialTable.createTable(database, false, model, new int[0], "public." + table, "", null, "PointXY", new String[] { "og_x", "og_y" },
                    SpatialTable.NAME_FULL_CONTROL);
            SpatialDatabase.saveDatabaseConfiguration(database, file);
        } finally {
            SpatialDatabase.closeDatabase(database);
        }
        // The table name is schema-qualified and no object-id column was given.
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        try {
            Model read = dataSet.getModel(1L);
            assertEquals(1, read.getObjectCount());
            // Id 7 is the og_obj_id value, so the primary key column was found from the
            // schema-qualified name.
            assertEquals(7L, read.getObjects()[0].getObjectId());
        } finally {
            dataSet.close();
        }
    }

    @Test
    void tableMadeForAModelIsCreatedAndReopened() throws Exception {
        // The name is recorded before creation, so the table is dropped even if createTable fails
        // partway.
        String table = "sq_made_" + Long.toHexString(System.nanoTime());
        tables.add(table);
        ModelDefinition model = model(4, "Assets", 1, ModelDefinition.POINT, CoordinateModel.CM_3D,
                new AttributeDefinition("label", null, 8, null), new AttributeDefinition("count", null, 4, null));
        String file = dir.resolve("made.odb").toString();
        SpatialDatabase database = SpatialDatabase.openDatabase(CONNECTION);
        try {
            // With true, the table is created for the model; the attribute int array is given 30
            // for label and 0 for count. The row check below confirms the og_obj_id, label, count
            // and point columns.
            SpatialTable made = SpatialTable.createTable(database, true, model, new int[] { 30, 0 }, table, "og_obj_id", null, "PointXYZ",
                    OrbitSQL.getPointAttributes(), SpatialTable.NAME_FULL_CONTROL);
            // The returned table takes its model id, 4, from the definition.
            assertEquals(4L, made.getModelId());
            SpatialDatabase.saveDatabaseConfiguration(database, file);
        } finally {
            SpatialDatabase.closeDatabase(database);
        }
        I_DataSet dataSet = OrbitClientFactory.openDataSet(file);
        try {
            AttributeSetDefinition set = dataSet.getModel(4L).getDefinition().getAttributeSet(0);
            Object[] values = new Object[set.size()];
            values[set.indexOf("label")] = "first";
            values[set.indexOf("count")] = Integer.valueOf(3);
            dataSet.change(new DataSetChangeList(new AddObject(4L, new SpatialInformationObject(0,
                    SpatialPoint.create(CoordinateModel.CM_3D, CoordinateModel.CM_3D.createXYZ(1, 2, 3)), new AttributeSet[] { new AttributeSet(set.getId(), 1, values) }))), true);
            // The first object added to the empty new table gets id 1, and its label, count and
            // coordinates land in their own columns.
            assertEquals(Arrays.asList("1|first|3|1.0|2.0|3.0"), rows("SELECT og_obj_id, label, count, og_x, og_y, og_z FROM " + table));
            assertInstanceOf(SpatialPoint.class, dataSet.getModel(4L).findObject(1).getSpatialObject());
        } finally {
            dataSet.close();
        }
    }

    /**
     * The spatial type of Oracle tables is loaded by the name SpatialTable gives it: it reads the
     * geometry column as well-known text and writes an SDO_GEOMETRY value made on the connection,
     * which only an Oracle driver makes, so on PostgreSQL the test stops there.
     */
    @Test
    void oracleSpatialTypeIsLoadedByName() throws Exception {
        // geom is TEXT here; this test covers loading the plugin, its field handling and the null
        // case, and goes no further.
        String table = createTable("sq_oracle_", "og_obj_id INTEGER PRIMARY KEY, name VARCHAR(40), geom TEXT");
        SpatialDatabase database = SpatialDatabase.openDatabase(CONNECTION);
        try {
            // The table is built straight from a configuration key whose SPATIALTYPE is a class
            // name, so SpatialPlugin loads the class by reflection through its (SpatialTable,
            // ModelDefinition) constructor.
            SpatialTable spatialTable = new SpatialTable(database, oracleModel(table, "POINT"));
            SpatialPlugin plugin = spatialTable.getSpatialPlugin();
            assertEquals("TypeOracleSpatial", plugin.getClass().getSimpleName());
            assertEquals(-1, spatialTable.getAttributeDefinitions().indexOf("geom"), "the geometry column is no attribute");
            ArrayList<String> fields = new ArrayList<String>();
            plugin.addFieldsToObjectQuery(fields);
            // The query field wraps the column in the conversion function; this test never runs a
            // query with it.
            assertEquals(Arrays.asList("SDO_UTIL.TO_WKTGEOMETRY(geom)"), fields);
            ArrayList<String> columns = new ArrayList<String>();
            ArrayList<Object> row = new ArrayList<Object>();
            // A null object adds the column with a NULL value and never reaches the connection.
            plugin.setSpatialValues(null, columns, row);
            assertEquals(Arrays.asList("geom"), columns);
            assertNull(row.get(0), "no object is a NULL geometry");
            // A real object needs createStruct, and this connection comes from the plain
            // PostgreSQL driver, so the test expects SQLFeatureNotSupportedException from that
            // call.
            assertThrows(java.sql.SQLFeatureNotSupportedException.class, () -> plugin.setSpatialValues(
                    SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(5, 6)), columns, row));
        } finally {
            SpatialDatabase.closeDatabase(database);
        }
    }

    /**
     * An area is written to Oracle with its first ring as the exterior (1003) and the others as its
     * holes (2003), whatever their orientation; the points are given as Oracle expects them:
     * exterior counterclockwise, holes clockwise, each ring closed.
     */
    @Test
    void oracleAreaHasItsFirstRingAsExterior() throws Exception {
        String table = createTable("sq_oracle_", "og_obj_id INTEGER PRIMARY KEY, geom TEXT");
        // The STRUCTS source answers createStruct with a StructValue, so the SDO_GEOMETRY
        // attributes can be inspected without an Oracle database.
        SpatialDatabase database = SpatialDatabase.openDatabase(STRUCTS);
        try {
            SpatialPlugin plugin = new SpatialTable(database, oracleModel(table, "AREA")).getSpatialPlugin();
            /* A clockwise exterior with a counterclockwise hole. */
            SPath path = SPath.fromPart(ring(0, 0, 0, 10, 10, 10, 10, 0));
            // The hole runs 2 2, 4 2, 4 4, 2 4, counterclockwise, inside the clockwise exterior 0
            // 0, 0 10, 10 10, 10 0.
            path.addPart(ring(2, 2, 4, 2, 4, 4, 2, 4));
            ArrayList<Object> row = new ArrayList<Object>();
            plugin.setSpatialValues(new SpatialArea(path), new ArrayList<String>(), row);
            Object[] geometry = ((Struct) row.get(0)).getAttributes();
            // 2003 is dimension 2 times 1000 plus geometry type 3. The exterior counts as one part
            // and the hole as none, so the polygon is not raised to a multi type.
            assertEquals(2003, ((BigDecimal) geometry[0]).intValue(), "a 2D polygon");
            // The triplets place the exterior at ordinate 1 as 1003 and the hole at ordinate 11 as
            // 2003, since the exterior's 5 closed points take 10 ordinates; both have
            // interpretation 1.
            assertArrayEquals(new double[] { 1, 1003, 1, 11, 2003, 1 }, numbers(geometry[3]));
            // The clockwise exterior is reversed and closed as 10 0, 10 10, 0 10, 0 0, 10 0. The
            // counterclockwise hole is reversed to 2 4, 4 4, 4 2, 2 2, then closed with 2 4.
            assertArrayEquals(new double[] { 10, 0, 10, 10, 0, 10, 0, 0, 10, 0, 2, 4, 4, 4, 4, 2, 2, 2, 2, 4 }, numbers(geometry[4]));
        } finally {
            SpatialDatabase.closeDatabase(database);
        }
    }

    /** The configuration of a table of the Oracle spatial type, with its geometry in column geom. */
    private static DataKey oracleModel(String table, String type) {
        // A configuration key shaped as the .odb stores one table: ID, TYPE and COORDINATEMODEL
        // describe the model, SPATIALTYPE names the Oracle plugin class, and that plugin's
        // constructor reads SPATIAL_COLUMN.
        DataKey key = new DataKey("MODEL", "");
        String[][] values = { { "TABLENAME", table }, { "OBJECTID_COLUMN", "og_obj_id" }, { "UPDATEMODE", SpatialTable.NAME_FULL_CONTROL },
                { "SPATIALTYPE", "com.torvibex.orbitx.driver.spatialsql.oracle11.TypeOracleSpatial" }, { "SPATIAL_COLUMN", "geom" },
                { "ID", "4" }, { "TYPE", type }, { "COORDINATEMODEL", "2D" }, { "ATTRIBUTES", "" } };
        for (String[] value : values) key.addChild(new DataKey(value[0], value[1]));
        return key;
    }

    private static SPart ring(double... xy) {
        Coordinate[] coordinates = new Coordinate[xy.length / 2];
        for (int i = 0; i < coordinates.length; i++) coordinates[i] = CoordinateModel.CM_2D.createXY(xy[2 * i], xy[2 * i + 1]);
        // Coordinates come in x, y pairs without repeating the first point, so the Oracle plugin
        // adds the closing point itself when writing.
        return SPart.fromCoordinates(coordinates, true);
    }

    private static double[] numbers(Object array) {
        // Turns the struct's BigDecimal array into doubles for assertArrayEquals.
        return Arrays.stream((Object[]) array).mapToDouble(value -> ((BigDecimal) value).doubleValue()).toArray();
    }

    /** A structured value as a driver makes it: its type name and attributes. */
    record StructValue(String type, Object[] attributes) implements Struct {
        public String getSQLTypeName() { return type; }
        public Object[] getAttributes() { return attributes; }
        /**
         * The overload that takes a type map ignores its map and returns the same attributes.
         */
        public Object[] getAttributes(Map<String, Class<?>> map) { return attributes; }
    }

    /** The PostgreSQL driver, whose connections make structured values (as an Oracle driver does). */
    public static final class StructDriver implements Driver {
        /**
         * Wraps a real PostgreSQL driver, and every call except createStruct goes on to its
         * connection.
         */
        private final Driver driver = new org.postgresql.Driver();

        public Connection connect(String url, Properties info) throws SQLException {
            // connect may return null for a URL the driver does not take, as JDBC drivers do, and
            // that null is passed on unwrapped.
            Connection connection = driver.connect(url, info);
            return connection == null ? null : (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                // createStruct is answered locally with the type name and the attribute array, so
                // the database needs no such type.
                if (method.getName().equals("createStruct")) return new StructValue((String) args[0], (Object[]) args[1]);
                try {
                    return method.invoke(connection, args);
                } catch (InvocationTargetException e) {
                    // The reflective wrapper is removed, so callers see the connection's own
                    // exception.
                    throw e.getCause();
                }
            });
        }

        public boolean acceptsURL(String url) throws SQLException { return driver.acceptsURL(url); }
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException { return driver.getPropertyInfo(url, info); }
        public int getMajorVersion() { return driver.getMajorVersion(); }
        public int getMinorVersion() { return driver.getMinorVersion(); }
        public boolean jdbcCompliant() { return false; }
        public Logger getParentLogger() throws SQLFeatureNotSupportedException { return driver.getParentLogger(); }
    }
}
