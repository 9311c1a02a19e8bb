package com.torvibex.tool.table;

import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.io.FileSystem;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Entry point to tables by location. A location is a file path, chosen by extension, or a path
 * with a kind prefix: "SQL:datasource:table", "ASCII:path", "DBF:path", "XLS:path" or
 * "XLSX:path". The table implementations are loaded by class name; a kind whose implementation
 * is not on the class path has no factory.
 */
public final class TableManager {
    /** Factories of the available kinds, in the order they are tried. */
    private static final I_TableFactory[] factories = createFactories();

    private TableManager() {
    }

    /**
     * Returns the factories of all available table kinds.
     * @return the factories
     */
    public static I_TableFactory[] getAllFactories() {
        return factories.clone();
    }

    /**
     * Returns the factory that handles a location.
     * @param location the location
     * @return the factory, or null when no factory accepts the location
     */
    public static I_TableFactory createFactory(String location) {
        for (I_TableFactory factory : factories) {
            if (factory.accepts(location)) {
                return factory;
            }
        }
        return null;
    }

    /**
     * Opens an existing table for reading.
     * @param location the location
     * @return the table, or null when no factory accepts the location
     * @throws Exception when the table cannot be opened
     */
    public static I_Table openReadTable(String location) throws Exception {
        I_TableFactory factory = createFactory(location);
        return (factory == null) ? null : factory.open(location);
    }

    /**
     * Creates a new, empty table, replacing an existing one.
     * @param location the location
     * @param columns the columns
     * @return the table, or null when no factory accepts the location
     * @throws Exception when the table cannot be created
     */
    public static I_Table openWriteTable(String location, ColumnDefinition[] columns) throws Exception {
        I_TableFactory factory = createFactory(location);
        return (factory == null) ? null : factory.create(location, columns);
    }

    /* One factory per kind whose implementation class can be loaded. */
    private static I_TableFactory[] createFactories() {
        String[][] kinds = {
            { "SQL", "com.torvibex.toolx.datatable.sql.SQLTable" },
            { "ASCII", "com.torvibex.toolx.datatable.ascii.ASCIIFile", "csv", "txt", "log" },
            { "DBF", "com.torvibex.toolx.datatable.dbf.DBFTable", "dbf" },
            { "XLS", "com.torvibex.toolx.datatable.xls.XLSTable", "xls" },
            { "XLSX", "com.torvibex.toolx.datatable.xlsx.XLSXTable", "xlsx" },
        };
        ArrayList<I_TableFactory> list = new ArrayList<I_TableFactory>();
        for (String[] kind : kinds) {
            try {
                Class<?> tableClass = Class.forName(kind[1]);
                String[] extensions = new String[kind.length - 2];
                System.arraycopy(kind, 2, extensions, 0, extensions.length);
                list.add(new KindFactory(kind[0], tableClass, extensions));
            } catch (ClassNotFoundException e) {
                // This kind is not installed.
            }
        }
        return list.toArray(new I_TableFactory[0]);
    }

    /**
     * Factory of one table kind, calling the static openReadDataTable and openWriteDataTable
     * methods or the constructors of its implementation class.
     */
    private static final class KindFactory implements I_TableFactory {
        private final String kind;
        private final Class<?> tableClass;
        private final String[] extensions;

        KindFactory(String kind, Class<?> tableClass, String[] extensions) {
            this.kind = kind;
            this.tableClass = tableClass;
            this.extensions = extensions;
        }

        public boolean accepts(String location) {
            if (location == null) {
                return false;
            }
            if (location.regionMatches(true, 0, kind + ":", 0, kind.length() + 1)) {
                return true;
            }
            String lower = location.toLowerCase(Locale.ROOT);
            for (String extension : extensions) {
                if (lower.endsWith("." + extension)) {
                    return true;
                }
            }
            return false;
        }

        public boolean exists(String location) throws Exception {
            String name = name(location);
            if (kind.equals("SQL")) {
                int pos = name.indexOf(':');
                if (pos < 0) {
                    throw new IllegalArgumentException("TableManager : SQL location '" + location + "' should be 'SQL:datasource:table'");
                }
                return ConnectionManager.tableExists(ConnectionManager.openShared(name.substring(0, pos)), name.substring(pos + 1));
            }
            return FileSystem.exists(name);
        }

        public I_Table open(String location) throws Exception {
            return open(location, null);
        }

        public I_Table open(String location, ColumnDefinition[] columns) throws Exception {
            String name = name(location);
            if (kind.equals("ASCII")) {
                return (I_Table) invoke("openReadDataTable", new Class<?>[] { String.class, ColumnDefinition[].class }, name, columns);
            }
            if (kind.equals("XLS")) {
                return construct(new Class<?>[] { String.class, String.class }, name, null);
            }
            if (kind.equals("XLSX")) {
                return construct(new Class<?>[] { String.class }, name);
            }
            return (I_Table) invoke("openReadDataTable", new Class<?>[] { String.class }, name);
        }

        public I_Table create(String location, ColumnDefinition[] columns) throws Exception {
            String name = name(location);
            if (kind.equals("XLS")) {
                throw new RuntimeException("TableManager : XLS tables are read only, cannot create '" + location + "'");
            }
            if (kind.equals("XLSX")) {
                // The workbook is written on the first insert; columns are not stored.
                if (FileSystem.exists(name)) {
                    FileSystem.deleteFile(name);
                }
                return construct(new Class<?>[] { String.class }, name);
            }
            return (I_Table) invoke("openWriteDataTable", new Class<?>[] { String.class, ColumnDefinition[].class }, name, columns);
        }

        @Override
        public String toString() {
            return "[TableFactory:" + kind + "]";
        }

        /* The location without the kind prefix. */
        private String name(String location) {
            if (location.regionMatches(true, 0, kind + ":", 0, kind.length() + 1)) {
                return location.substring(kind.length() + 1);
            }
            return location;
        }

        private Object invoke(String method, Class<?>[] types, Object... args) throws Exception {
            try {
                return tableClass.getMethod(method, types).invoke(null, args);
            } catch (InvocationTargetException e) {
                throw unwrap(e);
            }
        }

        private I_Table construct(Class<?>[] types, Object... args) throws Exception {
            try {
                return (I_Table) tableClass.getConstructor(types).newInstance(args);
            } catch (InvocationTargetException e) {
                throw unwrap(e);
            }
        }

        private static Exception unwrap(InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Exception) {
                return (Exception) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            return e;
        }
    }
}
