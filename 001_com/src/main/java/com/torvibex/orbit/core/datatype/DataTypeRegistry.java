package com.torvibex.orbit.core.datatype;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceProvider;

import java.util.ArrayList;
import java.util.Properties;

/**
 * The factories of the data types, registered by class name (usually by their extension), that
 * open resources as data types.
 */
public final class DataTypeRegistry {
    private static final ArrayList<Factory> factories = new ArrayList<Factory>();

    private DataTypeRegistry() {
    }

    /**
     * Makes data types of one kind.
     */
    public interface Factory {
        /** @return the identifier of the kind of data */
        String getDataTypeIdentifier();

        /**
         * @param resource the resource (a file name)
         * @return true when the factory can open the resource
         */
        boolean canOpen(String resource);

        /**
         * Opens a data type.
         * @return the data type
         * @throws Exception when the data cannot be opened
         */
        DataType createInstance(DataSetLocation location, Properties properties, I_OrbitClient orbitClient, ToolApplication application,
                ServerLogin serverLogin, I_ServiceProvider serviceProvider) throws Exception;
    }

    /**
     * Registers a factory by class name; it needs a public constructor without arguments. A
     * factory already registered is not added twice.
     * @throws Exception when the class cannot be loaded or created
     */
    public static void addFactory(String className) throws Exception {
        synchronized (factories) {
            for (Factory factory : factories)
                if (factory.getClass().getName().equals(className))
                    return;
            factories.add((Factory)Class.forName(className).getDeclaredConstructor().newInstance());
        }
        Message.print("DataTypeRegistry", "Added data type factory " + className);
    }

    /** Unregisters a factory by class name; an unknown name is ignored. */
    public static void removeFactory(String className) {
        synchronized (factories) {
            for (int i = factories.size() - 1; i >= 0; i--)
                if (factories.get(i).getClass().getName().equals(className))
                    factories.remove(i);
        }
    }

    private static Factory find(String resource) {
        synchronized (factories) {
            for (Factory factory : factories)
                if (factory.canOpen(resource))
                    return factory;
        }
        return null;
    }

    /** @return true when a registered factory can open the resource */
    public static boolean canOpen(String resource) {
        return find(resource) != null;
    }

    /**
     * Opens a resource with the first factory that can.
     * @return the data type
     * @throws Exception when no factory can open it, or the opening fails
     */
    public static DataType open(String resource, Properties properties, I_OrbitClient orbitClient, ToolApplication application,
            ServerLogin serverLogin, I_ServiceProvider serviceProvider) throws Exception {
        Factory factory = find(resource);
        if (factory == null)
            throw new IllegalArgumentException("DataTypeRegistry : No data type can open '" + resource + "'");
        DataSetLocation location = new DataSetLocation(factory.getDataTypeIdentifier(), resource, null);
        return factory.createInstance(location, properties == null ? new Properties() : properties, orbitClient, application, serverLogin,
                serviceProvider);
    }
}
