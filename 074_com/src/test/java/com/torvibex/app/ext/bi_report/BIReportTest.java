/*
 * Runs the BI report server and client against a PostgreSQL database. Setup points the system path
 * and the connections file at a temporary folder and adds a PostgreSQL data source to the JDSA
 * configuration. It then copies the shipped BIReport declaration with a properties file, declares
 * a DOXService on a free loopback port, recreates system_reports and loads the folder into a
 * ServiceContainer. Each test gets the client through AppExtensionManager and a DOX service,
 * drives the server through it and checks the results over its own database connections. After
 * every test the services are unloaded and every table listed in tables is dropped.
 */
package com.torvibex.app.ext.bi_report;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.bi_report.model.Category;
import com.torvibex.app.ext.bi_report.model.InsertRecord;
import com.torvibex.app.ext.bi_report.model.SystemReport;
import com.torvibex.app.ext.bi_report.server.query.QueryEOSPlugin;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.jdsa.JDSAConfiguration;
import com.torvibex.toolx.jdsa.connector.NewConnectionManager;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The BI report server, declared as shipped, in a service container on a free localhost port with
 * its tables in the PostgreSQL database that .ci/pg-start starts (pgtest.host/PGTEST_HOST, port,
 * database, user, password override localhost, 5432, torvibex, torvibex, torvibex); the BI report
 * client, registered and created as the program does, sends its requests to it.
 */
class BIReportTest {

    /**
     * Name of the data source that the server reaches through DATASOURCENAME and that the sql and
     * rows helpers open.
     */
    private static final String CONNECTION = "BIReportTest";

    @TempDir
    Path dir;

    private ServiceContainer container;
    /**
     * A hex suffix from nanoTime, so report table names such as bi_crime_<stamp> differ between
     * runs sharing the database.
     */
    private final String stamp = Long.toHexString(System.nanoTime());
    /**
     * Every name added here is dropped after the test, whether or not the test got as far as
     * creating the table.
     */
    private final List<String> tables = new ArrayList<String>();

    private static String setting(String name, String defaultValue) {
        // A system property pgtest.<name> wins over the environment variable PGTEST_<NAME>; for
        // host that means pgtest.host first, then PGTEST_HOST.
        String value = System.getProperty("pgtest." + name);
        if (value == null) value = System.getenv("PGTEST_" + name.toUpperCase());
        // An empty value counts as unset, so an exported but empty variable still falls back to
        // the default.
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    @BeforeEach
    void startServer() throws Exception {
        // The system path is the temporary folder, so the program's files for this test are
        // written there.
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        ConnectionManager.addFactory(NewConnectionManager.class.getName());
        // Set before load and save, so the configuration reads and writes connections.xml in the
        // temporary folder.
        Settings.set("system.connectionsfile", dir.resolve("connections.xml").toString());
        JDSAConfiguration configuration = JDSAConfiguration.getInstance();
        configuration.load();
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
        // The data source is saved before the first sql call below, which opens CONNECTION by
        // name.
        configuration.save();

        /* The shipped declaration, with properties naming the test database and support folder. */
        Path services = dir.resolve("services");
        Files.createDirectories(services.resolve("BIReport"));
        try (InputStream in = getClass().getResourceAsStream("/resources_ext_gen_bi_report/services/BIReport/service.ini")) {
            Files.write(services.resolve("BIReport/service.ini"), in.readAllBytes());
        }
        // DATASOURCENAME ties the server to the test's data source; SUPPORT_FILES_SERVER is the
        // folder from which report datasets are read later.
        Files.write(services.resolve("BIReport/properties.ini"), List.of("DATASOURCENAME=" + CONNECTION,
                "SUPPORT_FILES_SERVER=" + dir.resolve("support")));
        int port;
        // Asks the OS for a free loopback port and closes the socket at once, so the DOX service
        // declared next can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(services.resolve("DOXService"));
        // A DOXService declaration written line by line in the indented service.ini layout,
        // listening on localhost at that port.
        Files.write(services.resolve("DOXService/service.ini"), List.of("Services", "  Service", "    Name=DOXService",
                "    ClassName=com.torvibex.toolx.network.interfaces.dox.server.DOXService", "    Parameters",
                "      Parameter=host=localhost", "      Parameter=port=" + port));
        // system_reports is dropped and created fresh, so each test starts with it empty;
        // setSystemReports writes into it later.
        sql("DROP TABLE IF EXISTS system_reports", "CREATE TABLE system_reports (UNIEK SERIAL PRIMARY KEY, TYPE VARCHAR(40),"
                + " TITLE VARCHAR(80), CRITERIA VARCHAR(40), NAME_REPORT VARCHAR(80), DT_REPORT TIMESTAMP, YEAR VARCHAR(4),"
                + " MONTH VARCHAR(20), WEEK VARCHAR(4), AREA VARCHAR(40), CATEGORY VARCHAR(40), POINTER VARCHAR(80),"
                + " NUMBER_OF_ELEMENTS INTEGER, GROUP_NAME VARCHAR(40), USER_NAME VARCHAR(40), TYPE_REPORT VARCHAR(4),"
                + " NAME_DATASET VARCHAR(120), NAME_LEGEND VARCHAR(120))");
        tables.add("system_reports");
        // Loads both declarations, BIReport and DOXService, from the services folder.
        container = new ServiceContainer(services.toString());
        this.port = port;
    }

    private int port;

    @AfterEach
    void stopServer() throws Exception {
        // Each loaded service is unloaded, so the DOX port and its connections are released before
        // the next test.
        for (I_ServiceProvider provider : container.list()) {
            container.unload(provider);
        }
        for (String table : tables) {
            // IF EXISTS keeps cleanup from failing on tables that a failed test never created.
            sql("DROP TABLE IF EXISTS " + table);
        }
    }

    /** Runs statements of the test itself on a connection of its own. */
    private static void sql(String... statements) throws Exception {
        // A private connection for the test's own SQL, closed in finally even when a statement
        // fails.
        DatabaseConnection connection = ConnectionManager.openPrivate(CONNECTION);
        try {
            for (String statement : statements) connection.execute(statement, true);
        } finally {
            connection.close();
        }
    }

    /** The rows of a query, each as its values joined by '|'. */
    private static List<String> rows(String query) throws Exception {
        DatabaseConnection connection = ConnectionManager.openPrivate(CONNECTION);
        List<String> rows = new ArrayList<String>();
        try {
            Connection c = connection.requestConnection();
            try (Statement statement = c.createStatement(); ResultSet rs = statement.executeQuery(query)) {
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    // JDBC columns are numbered from 1; a SQL NULL is appended as the text null,
                    // so a row reads like 1|Theft|Main street.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? "|" : "").append(rs.getObject(i));
                    rows.add(row.toString());
                }
            }
        } finally {
            connection.close();
        }
        return rows;
    }

    /** The client extension, registered and created as the program does, with the server's service. */
    private BIReportClient openClient() throws Exception {
        // The client's class name must already be registered, which is the name
        // ExtensionRegistration.register adds.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(BIReportClient.class.getName()));
        // The client reaches the server through the DOX service on the test's port, under the
        // service name BIReport.
        I_Service service = Network.openService("dox://localhost:" + port, "BIReport");
        AppExtensionManager manager = new AppExtensionManager(null);
        BIReportClient client = (BIReportClient) manager.createExtension(BIReportClient.class.getName(), service, "bi_report",
                "ext/bi_report", null, 0, null, null);
        // Opens the created extensions; only after that is the client looked up under its id,
        // bi_report.
        manager.openExtensions();
        assertNotNull(manager.findExtension("bi_report"));
        return client;
    }

    @Test
    void reportTablesAreCreatedByTheServer() throws Exception {
        BIReportClient client = openClient();

        /* A report table: ID first, then the strings; an existing table is emptied and filled again. */
        String table = "bi_crime_" + stamp;
        tables.add(table);
        // Runs twice on the same name: the second createTable must empty the existing table, so
        // exactly two rows remain.
        for (int round = 0; round < 2; round++) {
            // The arguments are the column names, their lengths and the columns to index; the ID
            // column is filled with 1 and 2.
            InsertRecord record = new InsertRecord(new String[] {"ID", "FACT", "STREET"}, new Integer[] {10, 40, 40}, new String[] {"FACT"});
            record.addObjects(new String[] {"1", "Theft", "Main street"});
            record.addObjects(new String[] {"2", "Burglary", "Church lane"});
            assertTrue(client.createTable(table, record));
        }
        // trim drops any padding from the stored strings before they are compared.
        assertEquals(List.of("1|Theft|Main street", "2|Burglary|Church lane"), rows("SELECT id, trim(fact), trim(street) FROM " + table + " ORDER BY id"));

        /* The categories of an attribute are read back from such a table. */
        ArrayList<Category> categories = client.getCategory(table, "FACT", "STREET");
        assertEquals(2, categories.size());
        // Looks up the STREET value stored with the fact Burglary, which the second row sets to
        // Church lane.
        assertEquals("Church lane", client.getValueObjectCategorie(new com.torvibex.app.ext.bi_report.model.ObjectCategories("FACT", "STREET",
                categories), "Burglary"));

        /* A record whose columns and lengths differ is refused; an unknown table has no categories. */
        assertFalse(client.createTable(table + "_x", new InsertRecord(new String[] {"ID", "A"}, new Integer[] {10}, null)));
        // For a table that does not exist, getCategory returns null rather than an empty list.
        assertNull(client.getCategory("bi_missing_" + stamp, "FACT", "STREET"));
    }

    @Test
    void twoReportTablesHaveTheirOwnKeysAndIndexes() throws Exception {
        BIReportClient client = openClient();
        String first = "bi_thefts_" + stamp, second = "bi_fires_" + stamp;
        tables.add(first);
        tables.add(second);
        for (String table : new String[] {first, second}) {
            InsertRecord record = new InsertRecord(new String[] {"ID", "FACT"}, new Integer[] {10, 40}, new String[] {"FACT"});
            record.addObjects(new String[] {"1", table});
            assertTrue(client.createTable(table, record), table);
        }
        // One index per table, named <table>_fact_index; descending order puts bi_thefts_ before
        // bi_fires_ because t sorts after f.
        assertEquals(List.of(first + "_fact_index", second + "_fact_index"), rows("SELECT indexname FROM pg_indexes WHERE tablename IN ('"
                + first + "', '" + second + "') AND indexname LIKE '%_fact_index' ORDER BY indexname DESC"));
    }

    @Test
    void reportDataSetsAreServedFromTheSupportFiles() throws Exception {
        BIReportClient client = openClient();

        /* A report registered in system_reports, whose dataset lies in its support files. */
        String dataSetFile = "q_" + stamp + ".ovf";
        // One report row whose NAME_REPORT is crime_report and whose NAME_DATASET is the OVF file
        // name.
        assertTrue(client.setSystemReports(new ArrayList<SystemReport>(List.of(new SystemReport("pol_crime", "Crimes", "1", "crime_report",
                new Date(), "2024", "May", "20", "North", "all", "", 2, "editors", "alice", "1", dataSetFile, null)))));
        // This is the only row, because setup recreated system_reports.
        assertEquals(List.of("crime_report|" + dataSetFile), rows("SELECT name_report, name_dataset FROM system_reports"));

        // The dataset goes into support/<report name>/_SupportFiles, under the
        // SUPPORT_FILES_SERVER folder.
        Path supportFiles = Files.createDirectories(dir.resolve("support/crime_report/_SupportFiles"));
        ModelDefinition definition = new ModelDefinition(1, "Crimes", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        Model crimes = Model.create(definition);
        // One 2D point object at (150000, 170000), with no attributes.
        crimes.addObject(new SpatialInformationObject(1, SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(150000, 170000)),
                new AttributeSet[0]), true);
        String file = supportFiles.resolve(dataSetFile).toString();
        // The OVF driver is added before the dataset is written to the .ovf file.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        OrbitClientFactory.writeDataSet(file, new MemoryDataSet(new DataSetDescription(file), DataSetPermissions.NO_EDITING, new Model[] {crimes}, null));
        // A default legend is written next to the dataset, with .olg in place of .ovf.
        LegendStore.writeLegend(file.replace(".ovf", ".olg"), "legend", Legend.createDefault(new DataSetDescription(file),
                new ModelDefinition[] {definition}), false);

        BIReportServer server = (BIReportServer) container.find("BIReport");
        DataObjectMap properties = new DataObjectMap();
        properties.setString("SUPPORT_FILES_SERVER", dir.resolve("support").toString());
        // A separate plugin, given the same support folder the server was configured with.
        QueryEOSPlugin plugin = new QueryEOSPlugin(properties, server);
        // The plugin answers names made of the BIReport_ prefix followed by the dataset file name.
        DataSet dataSet = plugin.hasDataSet(null, "BIReport_" + dataSetFile);
        assertEquals("BIReport_" + dataSetFile, dataSet.getDataSetName());
        assertEquals("31370", dataSet.getDataSetDescription().getCRS());
        assertEquals(1, dataSet.getModelDefinitions().length);

        /* Other names are not the plugin's; a name leaving the support files is refused. */
        assertNull(plugin.hasDataSet(null, "crimes.ovf"));
        // A file name that climbs out of the support folder with ../../ gets no dataset.
        assertNull(plugin.getQueryDataSet(server, "BIReport_x", "../../" + dataSetFile));
    }
}
