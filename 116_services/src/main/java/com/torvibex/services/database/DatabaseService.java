/*
 * Lets administrators read, replace and test the database drivers and data sources kept in two
 * files. load resolves both file paths and stores the container, process dispatches on the request
 * class, and unload clears the container so that later process calls throw. Reads and writes of
 * the files happen under one lock, and the files are read again on each request instead of being
 * cached. A connection test looks up the data source by name and its driver by driver name, then
 * opens a JDBC connection and closes it.
 */
package com.torvibex.services.database;

import com.torvibex.services.database.request.GetConfigurationReply;
import com.torvibex.services.database.request.GetConfigurationRequest;
import com.torvibex.services.database.request.SetConfigurationRequest;
import com.torvibex.services.database.request.TestDataSourceReply;
import com.torvibex.services.database.request.TestDataSourceRequest;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.user.publics.IUserService;
import com.torvibex.tool.Versions;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.connection.JdbcConnector;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDataPath;
import com.torvibex.tool.network.ServiceDeclaration;

import java.io.File;
import java.lang.reflect.Array;
import java.sql.Connection;

/**
 * Serves the database drivers and data sources of the server, stored as "drivers.ini" and
 * "datasources.ini" in the service data path. Only administrators may read, change or test them.
 */
public final class DatabaseService implements I_ServiceProvider {

    /** Set by load and cleared by unload. */
    private I_ServiceContainer container;

    /** The driver file. */
    private File driversFile;

    /** The data source file. */
    private File dataSourcesFile;

    /** Guards the reads and writes of both files. */
    private final Object lock = new Object();

    /**
     * Holds no state until load is called.
     */
    public DatabaseService() {
    }

    @Override
    public final void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception {
        File path = new ServiceDataPath(declaration).getPath();
        driversFile = new File(path, "drivers.ini");
        dataSourcesFile = new File(path, "datasources.ini");
        // The container is set last, and process treats a non-null container as the sign that the
        // service is loaded.
        this.container = container;
        Message.print("DatabaseService", "Loaded the database service (configuration in '" + path + "')");
    }

    @Override
    public final void unload() throws Exception {
        Message.print("DatabaseService", "Unloading the database service");
        // The file paths stay set, and clearing the container is enough to make process reject
        // requests.
        container = null;
    }

    @Override
    public final Object process(Object req) throws Exception {
        if (container == null)
            throw new RuntimeException("DatabaseService : The service has not been loaded");
        // A null request gets a null reply without a login check.
        if (req == null)
            return null;

        // Check and version requests need no login.
        if (req instanceof CheckRequest)
            return new CheckReply();
        if (req instanceof GetVersionRequest)
            return new GetVersionReply(Versions.CURRENT_VERSION);
        // The administrator check runs before the lock is taken, so a rejected login neither reads
        // the files nor holds the lock.
        if (req instanceof GetConfigurationRequest) {
            checkAdministrator(((GetConfigurationRequest) req).getLoginIdentifier());
            synchronized (lock) {
                // Both files are read within one hold of the lock, so the reply never mixes
                // drivers from before a concurrent change with data sources from after it.
                return new GetConfigurationReply(read(driversFile, DataSourceDriver.class), read(dataSourcesFile, DataSource.class));
            }
        }
        if (req instanceof SetConfigurationRequest) {
            SetConfigurationRequest request = (SetConfigurationRequest) req;
            checkAdministrator(request.getLoginIdentifier());
            // Both files are replaced within one hold of the lock. Drivers are written first, so
            // if writing the data sources throws, the drivers file has already been replaced.
            synchronized (lock) {
                write(driversFile, "Database drivers", request.getDrivers());
                write(dataSourcesFile, "Data sources", request.getDataSources());
            }
            // The counts are the lengths of the request's arrays; an empty list writes an empty
            // file and reports 0.
            Message.print("DatabaseService", "Stored " + request.getDrivers().length + " drivers and "
                    + request.getDataSources().length + " data sources");
            // The configuration change has no reply.
            return null;
        }
        if (req instanceof TestDataSourceRequest) {
            TestDataSourceRequest request = (TestDataSourceRequest) req;
            checkAdministrator(request.getLoginIdentifier());
            // A failed connection comes back as a reply, while a missing service, an unknown login
            // or a non-administrator throws.
            return testDataSource(request.getDataSourceName());
        }

        // Any other request class ends up here, and the class name goes into the message.
        throw new RuntimeException("DatabaseService : Illegal database service request (class is '" + req.getClass().getName() + "')");
    }

    /* Fails unless the login is open and of an administrator of its domain. */
    private void checkAdministrator(String loginIdentifier) throws Exception {
        // Both services are looked up by name on every call. The method returns normally only when
        // every step succeeds, and each failure throws a RuntimeException.
        ILoginService loginService = (ILoginService) container.find("LoginService");
        if (loginService == null)
            throw new RuntimeException("DatabaseService : Unable to find the 'LoginService' service");
        Login login = loginService.findLogin(loginIdentifier);
        if (login == null)
            throw new RuntimeException("DatabaseService : Unable to find login '" + loginIdentifier + "'");
        IUserService userService = (IUserService) container.find("UserService");
        if (userService == null)
            throw new RuntimeException("DatabaseService : Unable to find the 'UserService' service");
        // Administrator rights are checked in the domain named by the login.
        if (!userService.getDomainService(login.getDomainName()).isAdministrator(login.getUserName()))
            throw new RuntimeException("DatabaseService : User '" + login.getUserName() + "' is no administrator");
    }

    /* Connects to a configured data source and closes the connection again. */
    private TestDataSourceReply testDataSource(String dataSourceName) throws Exception {
        DataSource dataSource = null;
        DataSourceDriver driver = null;
        // The lock covers only the file reads, so a slow connection attempt does not block get or
        // set requests.
        synchronized (lock) {
            // The loop does not stop at a match, so with duplicate names the last entry wins.
            // Entries with a null name are skipped.
            for (DataSource s : read(dataSourcesFile, DataSource.class))
                if (s.getName() != null && s.getName().equals(dataSourceName))
                    dataSource = s;
            // The drivers file is read only when the data source exists.
            if (dataSource != null)
                for (DataSourceDriver d : read(driversFile, DataSourceDriver.class))
                    if (d.getName() != null && d.getName().equals(dataSource.getDriverName()))
                        driver = d;
        }
        if (dataSource == null)
            return new TestDataSourceReply(false, "Unknown data source '" + dataSourceName + "'");
        if (driver == null)
            return new TestDataSourceReply(false, "Unknown driver '" + dataSource.getDriverName() + "' of data source '" + dataSourceName + "'");
        try {
            // The connection is closed right away, because only whether it can be opened matters.
            Connection connection = new JdbcConnector().makeConnection(dataSource.getURL(), driver.getJarUse(), driver.getJarLocation(),
                    driver.getClassName(), dataSource.getUsername(), dataSource.getPassword());
            connection.close();
        } catch (Exception exc) {
            Message.printError("DatabaseService", exc, "Connection test of data source '" + dataSourceName + "' failed");
            // The reply carries the exception's message, which may be null.
            return new TestDataSourceReply(false, exc.getMessage());
        }
        return new TestDataSourceReply(true, null);
    }

    /* Reads the objects of a file; a missing file holds none. */
    private static <T extends I_DataObject> T[] read(File file, Class<T> type) throws Exception {
        // A missing file yields zero keys, so a server with no configuration returns empty arrays,
        // not an error.
        DataKey[] keys = file.exists() ? DataKeyStore.readFile(file.getPath()) : new DataKey[0];
        @SuppressWarnings("unchecked")
        T[] objects = (T[]) Array.newInstance(type, keys.length);
        for (int i = 0; i < keys.length; i++)
            objects[i] = type.cast(DataKeyReader.create(keys[i], type.getName()));
        return objects;
    }

    /* Writes objects to a file, replacing it. */
    private static void write(File file, String title, I_DataObject[] objects) throws Exception {
        // Each object becomes one DataKey, and the whole file is rewritten under the given title,
        // so entries not passed in are gone.
        DataKey[] keys = new DataKey[objects.length];
        for (int i = 0; i < objects.length; i++)
            keys[i] = DataKeyWriter.getProperties(objects[i]);
        DataKeyStore.writeFile(file.getPath(), title, keys);
    }
}
