/*
 * Checks TableManager against files in a fresh temporary directory and its static SQL helpers. The
 * theme and photo methods return booleans that tell whether the call changed or found anything,
 * and a new TableManager reads back what an earlier one wrote. where turns a RowFilter into a
 * WHERE clause with one placeholder per value and appends the values to the caller's parameter
 * list.
 */
package com.torvibex.app.ext.inventory_suite.server;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class TableManagerTest {

    /**
     * JUnit gives each test an empty directory, so the themes file does not exist before the first
     * add.
     */
    @TempDir
    File dir;

    @Test
    void themeListIsKeptInThemesXml() throws Exception {
        TableManager tm = new TableManager(new DataObjectMap());
        String path = new File(dir, TableManager.THEMES_FILE).getPath();
        // The first add creates the themes file at the given path.
        assertTrue(tm.addTheme(path, "TREES"));
        assertTrue(tm.addTheme(path, "POLES"));
        // A duplicate name returns false and leaves the list as it was.
        assertFalse(tm.addTheme(path, "TREES"), "a theme is added once");
        assertTrue(new File(dir, TableManager.THEMES_FILE).isFile());

        // A second manager sees both themes in the order they were added, so they were read from
        // the file. The first two arguments may be null here.
        DataObjectMap[] themes = new TableManager(new DataObjectMap()).getAllThemes(null, null, path);
        assertEquals(2, themes.length);
        assertEquals("TREES", themes[0].getString("NAME"));
        assertEquals("POLES", themes[1].getString("NAME"));

        // Update returns true only for a theme already in the file.
        assertTrue(tm.updateTheme(path, "POLES"));
        assertFalse(tm.updateTheme(path, "LAMPS"));
        // Remove returns true once; the second call finds nothing to remove.
        assertTrue(tm.removeTheme(path, "TREES"));
        assertFalse(tm.removeTheme(path, "TREES"));
        assertEquals(1, tm.getAllThemes(null, null, path).length);
    }

    @Test
    void photoRecordsGoThroughTheXmlFiles() throws Exception {
        TableManager tm = new TableManager(new DataObjectMap());
        String photo = new File(dir, "p1.jpg").getPath();
        String themes = new File(dir, TableManager.THEMES_FILE).getPath();
        // Before any set, no record exists for this photo, theme, "1" and object id "7".
        assertFalse(tm.getPhotoCycloUitsnede(null, photo, null, "TREES", "1", "7", themes));
        // A get with the same photo, theme, "1" and object id "7" finds this record, and the
        // remove below makes it disappear again.
        tm.setPhotoCycloUitsnede(null, photo, null, "TREES", "1", "OG_OBJ_ID", "7", true, 10, 20, "PHOTO", "45", null, "bob", themes);
        assertTrue(tm.getPhotoCycloUitsnede(null, photo, null, "TREES", "1", "7", themes));
        tm.removePhotoCycloUitsnede(null, photo, null, "TREES", "1", "7", themes);
        assertFalse(tm.getPhotoCycloUitsnede(null, photo, null, "TREES", "1", "7", themes));
    }

    @Test
    void rowFiltersBecomeParameterisedWhereClauses() {
        ArrayList<Object> params = new ArrayList<>();
        // A null filter and no base clause give an empty string.
        assertEquals("", TableManager.where(null, null, params));

        RowFilter f = new RowFilter("OG_OBJ_ID", new Object[]{"a", "b'; DROP TABLE X; --"});
        f.addRestriction(new RowFilterRestriction("HEIGHT", ">=", new Object[]{3}));
        // The parameter list already holds the value for the base clause's placeholder, and where
        // appends after it so the values line up with the placeholders.
        params.add("1");
        String w = TableManager.where(f, "ATTRIBUTE_ORDINAL = ?", params);
        // The base clause comes first, then an IN list with one placeholder per value, then each
        // restriction with its operator.
        assertEquals(" WHERE ATTRIBUTE_ORDINAL = ? AND OG_OBJ_ID IN (?,?) AND HEIGHT >= ?", w);
        // Every value, including one with a quote and semicolons, goes into the parameter list and
        // never into the SQL text.
        assertEquals(Arrays.asList("1", "a", "b'; DROP TABLE X; --", 3), params);

        // A filter with no values gives a clause that matches no rows.
        assertEquals(" WHERE 1=0", TableManager.where(new RowFilter("A", new Object[0]), null, new ArrayList<>()));
        // A column name that is not a single identifier is refused before any SQL is built.
        assertThrows(IllegalArgumentException.class,
                () -> TableManager.where(new RowFilter("A; DROP", new Object[]{1}), null, new ArrayList<>()));
        assertThrows(IllegalArgumentException.class, () -> TableManager.identifier("x y"));
    }
}
