/*
 * Checks how DatabaseConnection picks column type names from a driver's type list without a
 * database. JDK dynamic proxies implement Connection, DatabaseMetaData and the ResultSet from
 * getTypeInfo. Each proxy answers only the methods named in its handler and returns null for all
 * others.
 */
package com.torvibex.tool.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The column type names a database connection takes from the type list of its driver.
 */
class DatabaseConnectionTest {

    /* A JDBC connection whose driver lists these types (DATA_TYPE, TYPE_NAME, AUTO_INCREMENT, CREATE_PARAMS). */
    private static Connection listing(List<Object[]> types) {
        // A one-element array lets the lambda move the cursor; -1 places it before the first row.
        int[] row = { -1 };
        ResultSet typeInfo = (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (p, m, a) -> {
            switch (m.getName()) {
                // The cursor is advanced and then checked, so with five rows next is true five
                // times and false on the sixth call.
                case "next": return ++row[0] < types.size();
                // Every getInt reads index 0, DATA_TYPE, whatever column is asked for.
                case "getInt": return types.get(row[0])[0];
                // TYPE_NAME maps to index 1 and CREATE_PARAMS to index 3.
                case "getString": return types.get(row[0])[Map.of("TYPE_NAME", 1, "CREATE_PARAMS", 3).get((String) a[0])];
                // Every getBoolean reads index 2, AUTO_INCREMENT.
                case "getBoolean": return types.get(row[0])[2];
                default: return null;
            }
        });
        // getTypeInfo returns the same result set each time, so a second listing would find its
        // cursor already past the end.
        DatabaseMetaData metaData = (DatabaseMetaData) Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
                new Class<?>[] { DatabaseMetaData.class }, (p, m, a) -> m.getName().equals("getTypeInfo") ? typeInfo : null);
        // isClosed must answer false, because a null returned for a primitive boolean would throw.
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                (p, m, a) -> m.getName().equals("getMetaData") ? metaData : m.getName().equals("isClosed") ? Boolean.FALSE : null);
    }

    @Test
    void typesFlaggedAutoIncrementAreUsedWhenTheDriverFlagsAll() throws Exception {
        /* A driver that flags every type auto-increment (as MariaDB's may): its types are still the ones used. */
        Connection jdbc = listing(List.of(new Object[] { Types.LONGVARCHAR, "LONG VARCHAR", true, "" },
                new Object[] { Types.LONGVARCHAR, "TEXT", true, "" }, new Object[] { Types.INTEGER, "INT", true, "[(M)]" },
                new Object[] { Types.INTEGER, "INTEGER", true, "[(M)]" }, new Object[] { Types.VARCHAR, "VARCHAR", true, "length" }));
        // The provider hands back the same JDBC connection each time and does nothing on disposal.
        DatabaseConnection connection = new DatabaseConnection("types", new DatabaseConnection.Provider() {
            @Override
            public Connection createConnection(DatabaseConnection c, Object data) {
                return jdbc;
            }

            @Override
            public void disposeConnection(Connection c) {
            }
        }, null);
        // CLOB is not listed, and the expected name is 'LONG VARCHAR', the first LONGVARCHAR
        // entry, not 'TEXT'.
        assertEquals("LONG VARCHAR", connection.getColumnTypeName(Types.CLOB, 0));
        // Of the two INTEGER entries, 'INTEGER' is expected rather than the first-listed 'INT',
        // with no '(M)' parameter added.
        assertEquals("INTEGER", connection.getColumnTypeName(Types.INTEGER, 0));
        // VARCHAR lists a 'length' parameter and is expected with the size 30 in parentheses.
        assertEquals("VARCHAR(30)", connection.getColumnTypeName(Types.VARCHAR, 30));
    }
}
