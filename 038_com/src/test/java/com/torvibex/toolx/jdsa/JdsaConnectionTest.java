package com.torvibex.toolx.jdsa;

import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.jdsa.editor.DataSourceURLGeneratorTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Data sources kept in the JDSA connections file and opened by name through the connection
 * manager, with the factory registered the way the program registers it: by its extension.
 * The PostgreSQL server is the one .ci/pg-start starts; the system properties or environment
 * variables pgtest.host/PGTEST_HOST, port, database, user and password override the defaults
 * localhost, 5432, torvibex, torvibex, torvibex.
 */
class JdsaConnectionTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void registerExtensions() {
        ExtensionManager.initialize();
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("pgtest." + name);
        if (value == null) {
            value = System.getenv("PGTEST_" + name.toUpperCase());
        }
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    /** Points the configuration at a connections file of its own and loads it. */
    private JDSAConfiguration configuration(Path file) throws Exception {
        Settings.set("system.connectionsfile", file.toString());
        JDSAConfiguration configuration = JDSAConfiguration.getInstance();
        configuration.load();
        return configuration;
    }

    @Test
    void definedDataSourceConnectsAndListsTable() throws Exception {
        Path file = dir.resolve("connections.xml");
        JDSAConfiguration configuration = configuration(file);

        /* Define the driver and the data source, and save them. */
        DataSourceDriver driver = new DataSourceDriver();
        driver.setName("PostgreSQL");
        driver.setClassName("org.postgresql.Driver");
        driver.setURLTemplate("jdbc:postgresql://<hostname>:<port>/<database>");
        assertTrue(configuration.addDriver(driver));
        DataSource dataSource = new DataSource();
        dataSource.setName("TestDB");
        dataSource.setDriverName("PostgreSQL");
        dataSource.setURL(DataSourceURLGeneratorTest.generate(driver, setting("host", "localhost"),
                setting("port", "5432"), setting("database", "torvibex")));
        dataSource.setUser(setting("user", "torvibex"));
        dataSource.setPassword(setting("password", "torvibex"));
        assertTrue(configuration.addDataSource(dataSource));
        assertFalse(configuration.addDataSource(new DataSource(dataSource)), "a second 'TestDB' is refused");
        configuration.save();

        /* Read them back from the file; the manager knows the name, in any case. */
        configuration.load();
        assertTrue(configuration.isLoaded());
        assertEquals("org.postgresql.Driver", configuration.getDriver("postgresql").getClassName());
        assertTrue(Arrays.asList(ConnectionManager.list()).contains("TestDB"));

        /* Create a table on one connection, and find it listed on another. */
        String table = "jdsa_test_" + Long.toHexString(System.nanoTime());
        DatabaseConnection connection = ConnectionManager.openPrivate("testdb");
        DatabaseConnection other = ConnectionManager.openPrivate("TestDB");
        try {
            connection.execute("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, name "
                    + connection.getColumnTypeName(java.sql.Types.VARCHAR, 40) + ", note "
                    + connection.getColumnTypeName(java.sql.Types.CLOB, 0) + ")", true);
            assertTrue(ConnectionManager.tableExists(other, table));
        } finally {
            connection.execute("DROP TABLE IF EXISTS " + table, true);
            connection.close();
            other.close();
        }

        /* A wrong password fails, and a name nobody knows is refused. */
        DataSource wrong = new DataSource(dataSource);
        wrong.setPassword("not-" + dataSource.getPassword());
        assertTrue(configuration.updateDataSource("TestDB", wrong));
        assertThrows(Exception.class, () -> ConnectionManager.openPrivate("TestDB").requestConnection());
        assertThrows(IllegalArgumentException.class, () -> ConnectionManager.openPrivate("NoSuchDB"));
    }

    /** A connections file of an older installation names the data source classes by their old package. */
    @Test
    void olderConnectionsFileLoadsEachKind() throws Exception {
        Path file = dir.resolve("connections.xml");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ConnectionList>\n");
        String[][] sources = {
            { "DefaultJdbcDataSource", "Main", "PostgreSQL", "jdbc:postgresql://localhost:5432/torvibex" },
            { "IngresJdbcDataSource", "Archive", "Ingres", "jdbc:ingres://localhost:21071/archive" },
            { "OdbcJdbcDataSource", "Sheets", "ODBC", "jdbc:odbc:sheets" },
            { "SequelinkJdbcDataSource", "Remote", "Sequelink", "jdbc:sequelink://localhost:19996;databaseName=remote" } };
        for (String[] source : sources) {
            xml.append("<Source>com.eurotronics.components.jdsa.").append(source[0])
                    .append("<Name>").append(source[1]).append("</Name><Driver>").append(source[2])
                    .append("</Driver><URL>").append(source[3]).append("</URL></Source>\n");
        }
        xml.append("<Driver><Name>PostgreSQL</Name><ClassName>org.postgresql.Driver</ClassName><JarUse>false</JarUse></Driver>\n");
        xml.append("</ConnectionList>\n");
        Files.writeString(file, xml.toString());

        JDSAConfiguration configuration = configuration(file);
        assertTrue(configuration.isLoaded());
        assertInstanceOf(DefaultJdbcDataSource.class, configuration.getDataSource("main"));
        assertInstanceOf(IngresJdbcDataSource.class, configuration.getDataSource("Archive"));
        assertInstanceOf(OdbcJdbcDataSource.class, configuration.getDataSource("Sheets"));
        assertInstanceOf(SequelinkJdbcDataSource.class, configuration.getDataSource("Remote"));
        assertEquals("jdbc:odbc:sheets", configuration.getDataSource("Sheets").getURL());
        assertEquals("org.postgresql.Driver", configuration.getDriver("PostgreSQL").getClassName());
        assertTrue(Arrays.asList(ConnectionManager.list()).containsAll(Arrays.asList("Main", "Archive", "Sheets", "Remote")));

        /* Renaming the driver renames it in the data sources that use it. */
        DataSourceDriver renamed = new DataSourceDriver(configuration.getDriver("PostgreSQL"));
        renamed.setName("Postgres");
        assertTrue(configuration.updateDriver("PostgreSQL", renamed));
        assertEquals("Postgres", configuration.getDataSource("Main").getDriverName());
        assertEquals("Ingres", configuration.getDataSource("Archive").getDriverName());
    }
}
