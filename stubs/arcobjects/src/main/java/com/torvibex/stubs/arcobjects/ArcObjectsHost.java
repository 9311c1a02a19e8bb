/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.torvibex.stubs.arcobjects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The host that the stand-in classes run on: its engine, the product licences it holds, and the
 * workspaces it serves from memory (shapefile folders by path, SDE databases by connection). A new
 * host holds no licence, so engine initialization finds no product available until
 * {@link #license(int...)} names some.
 */
public final class ArcObjectsHost {
    /** Licence status: the product is available. */
    public static final int AVAILABLE = 10;
    /** Licence status: the host holds no licence for the product. */
    public static final int NOT_LICENSED = 20;
    /** Licence status: a product was already checked out. */
    public static final int ALREADY_INITIALIZED = 50;
    /** Licence status: the engine has not been started. */
    public static final int NOT_INITIALIZED = 60;
    /** Licence status: the product is now checked out. */
    public static final int CHECKED_OUT = 70;

    private static final Set<Integer> licensed = new LinkedHashSet<>();
    private static final Map<String, MemoryWorkspace> shapefileFolders = new LinkedHashMap<>();
    private static final List<Sde> sdeDatabases = new ArrayList<>();
    private static boolean engineStarted;
    private static int checkedOut;

    /** An SDE database with its connection properties. */
    private static final class Sde {
        final Map<String, String> connection;
        final MemoryWorkspace workspace;

        Sde(Map<String, String> connection, MemoryWorkspace workspace) {
            this.connection = connection;
            this.workspace = workspace;
        }
    }

    private ArcObjectsHost() {
    }

    /**
     * Forgets every workspace and licence and stops the engine.
     */
    public static synchronized void reset() {
        licensed.clear();
        shapefileFolders.clear();
        sdeDatabases.clear();
        engineStarted = false;
        checkedOut = 0;
    }

    /**
     * Sets the product codes that the host holds licences for (e.g. 10 for the engine).
     *
     * @param productCodes the codes; none to hold no licence
     */
    public static synchronized void license(int... productCodes) {
        licensed.clear();
        for (int code : productCodes) {
            licensed.add(code);
        }
    }

    /**
     * Adds an empty shapefile folder.
     *
     * @param directory the folder path that a shapefile workspace factory opens
     * @return its workspace
     */
    public static synchronized MemoryWorkspace addShapefileFolder(String directory) {
        MemoryWorkspace ws = new MemoryWorkspace("Shapefile", directory);
        shapefileFolders.put(directory, ws);
        return ws;
    }

    /**
     * Adds an empty SDE database.
     *
     * @param server the server name
     * @param instance the service instance
     * @param database the database name
     * @param version the version name
     * @param user the user allowed in
     * @param password that user's password
     * @return its workspace
     */
    public static synchronized MemoryWorkspace addSdeDatabase(String server, String instance, String database,
            String version, String user, String password) {
        Map<String, String> connection = new LinkedHashMap<>();
        connection.put("SERVER", server);
        connection.put("INSTANCE", instance);
        connection.put("DATABASE", database);
        connection.put("VERSION", version);
        connection.put("USER", user);
        connection.put("PASSWORD", password);
        MemoryWorkspace ws = new MemoryWorkspace("SDE", server + "/" + database);
        sdeDatabases.add(new Sde(connection, ws));
        return ws;
    }

    /**
     * Starts the engine; starting it again does nothing. Used by the stand-in's engine initializer.
     */
    public static synchronized void startEngine() {
        engineStarted = true;
    }

    /**
     * Tells the licence status of a product. Used by the stand-in's AoInitialize.
     *
     * @param productCode the product code
     * @return {@link #NOT_INITIALIZED}, {@link #AVAILABLE} or {@link #NOT_LICENSED}
     */
    public static synchronized int productStatus(int productCode) {
        if (!engineStarted) {
            return NOT_INITIALIZED;
        }
        return licensed.contains(productCode) ? AVAILABLE : NOT_LICENSED;
    }

    /**
     * Checks a product licence out. Used by the stand-in's AoInitialize.
     *
     * @param productCode the product code
     * @return {@link #CHECKED_OUT}, {@link #ALREADY_INITIALIZED} or the product status
     */
    public static synchronized int checkOut(int productCode) {
        if (checkedOut != 0) {
            return ALREADY_INITIALIZED;
        }
        int status = productStatus(productCode);
        if (status != AVAILABLE) {
            return status;
        }
        checkedOut = productCode;
        return CHECKED_OUT;
    }

    /**
     * Checks the licence in again. Used by the stand-in's AoInitialize.
     */
    public static synchronized void checkIn() {
        checkedOut = 0;
    }

    /**
     * Returns the product whose licence is checked out.
     *
     * @return the product code, 0 when none
     */
    public static synchronized int getCheckedOutProduct() {
        return checkedOut;
    }

    /**
     * Opens a shapefile folder. Used by the stand-in's shapefile workspace factory.
     *
     * @param directory the folder path
     * @return the workspace
     * @throws java.io.IOException when no licence is checked out or no folder has that path
     */
    public static synchronized MemoryWorkspace openShapefileFolder(String directory) throws java.io.IOException {
        checkInitialized();
        MemoryWorkspace ws = shapefileFolders.get(directory);
        if (ws == null) {
            throw new java.io.IOException("No shapefile workspace at '" + directory + "'");
        }
        return ws;
    }

    /**
     * Connects to an SDE database: server, instance, database and version pick it, then user and
     * password must match. Used by the stand-in's SDE workspace factory.
     *
     * @param connection the connection properties
     * @return the workspace
     * @throws java.io.IOException when no licence is checked out, no database matches or the login is refused
     */
    public static synchronized MemoryWorkspace openSdeDatabase(Map<String, Object> connection) throws java.io.IOException {
        checkInitialized();
        for (Sde sde : sdeDatabases) {
            if (matches(sde.connection, connection, "SERVER", "INSTANCE", "DATABASE", "VERSION")) {
                if (!matches(sde.connection, connection, "USER", "PASSWORD")) {
                    throw new java.io.IOException("SDE database '" + sde.workspace.getLocation()
                            + "' refused the login of user '" + connection.get("USER") + "'");
                }
                return sde.workspace;
            }
        }
        throw new java.io.IOException("No SDE database '" + connection.get("DATABASE") + "' on server '"
                + connection.get("SERVER") + "' instance '" + connection.get("INSTANCE") + "'");
    }

    private static boolean matches(Map<String, String> known, Map<String, Object> given, String... keys) {
        for (String key : keys) {
            Object value = given.get(key);
            if (!Objects.equals(known.get(key), value == null ? null : value.toString())) {
                return false;
            }
        }
        return true;
    }

    private static void checkInitialized() throws java.io.IOException {
        if (checkedOut == 0) {
            throw new java.io.IOException("ArcObjects is not initialized: no product licence is checked out");
        }
    }
}
