/*
 * Serves named JDSA data sources to the tool's connection API, reading them and their drivers from
 * the shared JDSAConfiguration singleton. Every configuration access locks on the class object and
 * loads the configuration first if it is not yet loaded, so callers need no setup call. open only
 * wraps the name in a DatabaseConnection with this object as provider. The JDBC connection is made
 * in createConnection, which resolves the data source and driver, connects through JdbcConnector
 * and by default turns autocommit off.
 */
package com.torvibex.toolx.jdsa.connector;

import com.torvibex.tool.connection.ConnectionFactory;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.connection.JdbcConnector;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.jdsa.JDSAConfiguration;

import java.sql.Connection;

public final class NewConnectionManager implements ConnectionFactory,DatabaseConnection.Provider {

    /**
     * Returns false for an unknown name instead of throwing, unlike the lookups used to open or
     * test a connection.
     */
    private static boolean dataSourceExists(String name) throws Exception {
        synchronized(NewConnectionManager.class) {
            if (!JDSAConfiguration.getInstance().isLoaded())
                JDSAConfiguration.getInstance().load();

            return JDSAConfiguration.getInstance().getDataSource(name)!=null;
        }
    }

    /**
     * Copies only the names, in the order listDataSources returns them; an empty configuration
     * gives an empty array.
     */
    private static String []listDataSourceNames() throws Exception {
        synchronized(NewConnectionManager.class) {
            if (!JDSAConfiguration.getInstance().isLoaded())
                JDSAConfiguration.getInstance().load();

            DataSource []dts=JDSAConfiguration.getInstance().listDataSources();
            String []ret=new String[dts.length];
            for(int i=0;i<dts.length;i++)
                ret[i]=dts[i].getName();

            return ret;
        }
    }

    /**
     * Throws RuntimeException when either the data source or the driver it names is missing from
     * the configuration.
     */
    private static Connection openJdbcConnection(String name) throws Exception {
        String url,className,jarLocation,user,password;
        boolean jarUse;

        // Only the configuration reads are locked; the values are copied into locals so that
        // makeConnection runs after the lock is released and does not hold up other callers.
        synchronized(NewConnectionManager.class) {
            if (!JDSAConfiguration.getInstance().isLoaded())
                JDSAConfiguration.getInstance().load();

            DataSource dataSource=JDSAConfiguration.getInstance().getDataSource(name);
            if(dataSource==null)
                throw new RuntimeException("Unable to find data source '"+name+"'");

            DataSourceDriver driver=JDSAConfiguration.getInstance().getDriver(dataSource.getDriverName());
            if(driver==null)
                throw new RuntimeException("Unable to find driver '"+dataSource.getDriverName()+"'");

            url=dataSource.getURL();
            className=driver.getClassName();
            jarUse=driver.getJarUse();
            jarLocation=driver.getJarLocation();
            user=dataSource.getUsername();
            password=dataSource.getPassword();
        }

        JdbcConnector connector=new JdbcConnector();
        return connector.makeConnection(url,jarUse,jarLocation,
            className,user,password);
    }


    /**
     * Unlike openJdbcConnection, the whole test, including the connection attempt, runs while the
     * class lock is held.
     */
    public boolean test(String name) throws Exception {
        synchronized(NewConnectionManager.class) {
            if (!JDSAConfiguration.getInstance().isLoaded())
                JDSAConfiguration.getInstance().load();

            DataSource dataSource=JDSAConfiguration.getInstance().getDataSource(name);
            if(dataSource==null)
                throw new RuntimeException("Unable to find data source '"+
                name+"'");

            // checkDriver throws for an unknown driver name, which guarantees driver is non-null
            // below; its boolean result is not used, and only testDataSource decides the return
            // value.
            checkDriver(dataSource.getDriverName());

            DataSourceDriver driver=JDSAConfiguration.getInstance().getDriver(dataSource.getDriverName());

            JdbcConnector jdbc=new JdbcConnector();
            return jdbc.testDataSource(dataSource.getURL(),driver.getJarUse(),
                driver.getJarLocation(),driver.getClassName(),dataSource.getUsername(),
                dataSource.getPassword());
        }
    }

    public boolean testDriver(String name) throws Exception {
        synchronized(NewConnectionManager.class) {
            if (!JDSAConfiguration.getInstance().isLoaded())
                JDSAConfiguration.getInstance().load();

            return checkDriver(name);
        }
    }

    /**
     * Expects the configuration loaded and the class lock held by the caller, as test and
     * testDriver do; an unknown name throws rather than returning false.
     */
    private static boolean checkDriver(String name) {
        DataSourceDriver driver=JDSAConfiguration.getInstance().getDriver(name);
        if(driver==null)
            throw new RuntimeException("Unable to find driver '"+name+"'");

        JdbcConnector connector=new JdbcConnector();
        return connector.testDriver(driver.getJarUse(),driver.getJarLocation(),
            driver.getClassName());
    }


    public boolean exists(String name) throws Exception {
        return dataSourceExists(name);
    }


    public String[] list() throws Exception {
        return listDataSourceNames();
    }


    /**
     * Opens nothing itself: the name and this object, as DatabaseConnection.Provider, go to a new
     * DatabaseConnection, and the provider methods below supply the JDBC connection.
     */
    public DatabaseConnection open(String name) throws Exception {
        return new DatabaseConnection(name,this,null);
    }

    public DataSource[] listDataSources() throws Exception {
        synchronized(NewConnectionManager.class) {
            if (!JDSAConfiguration.getInstance().isLoaded())
                JDSAConfiguration.getInstance().load();

            return JDSAConfiguration.getInstance().listDataSources();
        }
    }

    public DataSourceDriver[] listDataSourceDrivers() throws Exception {
        synchronized(NewConnectionManager.class) {
            if (!JDSAConfiguration.getInstance().isLoaded())
                JDSAConfiguration.getInstance().load();

            return JDSAConfiguration.getInstance().listDrivers();
        }
    }

    /**
     * Loads before saving, keeping the same lazy-load rule as every other entry point.
     */
    public void save(DataSource []dataSources,DataSourceDriver []drivers)
    throws Exception {
        synchronized(NewConnectionManager.class) {
            if (!JDSAConfiguration.getInstance().isLoaded())
                JDSAConfiguration.getInstance().load();

            JDSAConfiguration.getInstance().save(dataSources,drivers);
        }
    }

    /****************************************************************************
     * Provider. 
     ***************************************************************************/

    public Connection createConnection(DatabaseConnection connection,Object o) throws Exception {
        String name=connection.getConnectionName();
        Connection con=openJdbcConnection(name);
        // A null from makeConnection is turned into an exception naming this class.
        if (con==null)
            throw new RuntimeException("NewConnectionManager : Failed to get a connection");

        // Autocommit is disabled unless configured otherwise for this connection
        String disable=Settings.get("jdsa.disable.autocommit."+name,"true");
        // The setting jdsa.disable.autocommit.<name> defaults to "true", compared without case;
        // any other value leaves autocommit as the driver set it. A failure while switching is
        // only logged, so the connection is still returned.
        try {
            if (disable.equalsIgnoreCase("true") && con.getAutoCommit())
                con.setAutoCommit(false);
        }
        catch (Exception ex) {
            Message.printError("NewConnectionManager",
                               "Error ("+ex.getMessage()+") while disabling autocommit for connection '"+name+"'");
        }
        return con;
    }

    /**
     * Null is ignored and close errors are logged, never thrown, so disposal never fails for the
     * caller.
     */
    public void disposeConnection(Connection connection) {
        try {
            if (connection!=null)
                connection.close();
        } catch (Exception ex) {
            Message.printError("NewConnectionManager",ex,"Error while closing stale connection");
        }
    }
}
