package com.torvibex.app.torvibex.tool.geocode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.TableManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Importing a table of coordinates as the geocode wizard does: the table is opened by its kind,
 * the X, Y and Z columns are found by their names in the column lists of the XY step, and the
 * import task makes an object of every row.
 */
class GeocodeImportTest {

    @TempDir
    Path dir;

    private I_Table table(String name, String text) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        assertTrue(GeocodeWizard.canImport(file));
        return TableManager.openReadTable(file.getPath());
    }

    /* The column list of the XY step for a table. */
    private static TableColumnComboBoxModel columns(I_Table table) throws Exception {
        TableColumnComboBoxModel model = new TableColumnComboBoxModel();
        model.setColumnDefinitions(table.getColumnDefinitions());
        return model;
    }

    @Test
    void importsPointsFromATable() throws Exception {
        I_Table table = table("trees.csv", "Name,Lon,Lat,Alt\nOak,4.25,52.5,3\nElm,4.5,52.75,4.5\n");
        TableColumnComboBoxModel columns = columns(table);
        int x = columns.getTableIndex("Lon");
        int y = columns.getTableIndex("Lat");
        int z = columns.getTableIndex("Alt");

        ImportTask task = new ImportTask(table, "trees", "4326", ImportTask.TYPE_POINT, x, y, z, -1, -1, -1, -1, null, false, null);
        task.runTask();

        assertFalse(task.isFailed());
        assertTrue(task.getProblematicRows().isEmpty());
        Model model = task.getGeneratedModel();
        assertEquals(ModelDefinition.POINT, model.getDefinition().getSpatialGeometry());
        assertEquals(2, model.getObjectCount());
        Coordinate elm = model.getObject(1).getSpatialObject().listCoordinates()[0];
        assertArrayEquals(new double[] {4.5, 52.75, 4.5}, new double[] {elm.getX(), elm.getY(), elm.getZ()}, 1e-9);
        assertEquals("Elm", model.getObject(1).getAttribute(model.getDefinition(), "Attributes", "Name"));
        table.close();
    }

    @Test
    void columnsAreFoundByNameAndAMissingColumnFailsEveryRow() throws Exception {
        I_Table table = table("poles.csv", "Name,LONGITUDE,Height\nA,4,1\nB,5,2\n");
        TableColumnComboBoxModel columns = columns(table);
        /* Names match whatever their case; list position 0 is the "no column" entry. */
        assertEquals(1, columns.getTableIndex("Longitude"));
        assertEquals(2, columns.toListIndex(1));
        assertEquals(-1, columns.getTableIndex("Lat"));
        assertEquals(0, columns.toListIndex(-1));
        assertEquals(-1, columns.toTableIndex(0));

        /* A Y column past the columns of the table: every row is reported, none imported. */
        ImportTask task = new ImportTask(table, "poles", null, ImportTask.TYPE_POINT, 1, 3, -1, -1, -1, -1, -1, null, false, null);
        task.runTask();
        assertFalse(task.isFailed());
        assertEquals(Arrays.asList(0, 1), task.getProblematicRows());
        assertEquals(0, task.getGeneratedModel().getObjectCount());
        table.close();
    }

    @Test
    void badRowsAreSkippedAndLinesFollowTheirKey() throws Exception {
        /* A comma decimal is read as a point; text is no coordinate. */
        assertEquals(12.5, ImportTask.fetchCoordinate(" 12,5 "), 1e-9);
        assertThrows(NumberFormatException.class, () -> ImportTask.fetchCoordinate("north"));

        I_Table table = table("route.csv", "Road,X,Y\nA,0,0\nA,10,0\nA,oops,5\nB,20,0\nB,30,0\nC,40,0\n");
        ImportTask task = new ImportTask(table, "route", null, ImportTask.TYPE_POLYGON_ONCHANGE, 1, 2, -1, -1, -1, -1, 0, null, false,
                null);
        task.runTask();
        assertFalse(task.isFailed());
        /* The row without a number for X is reported (row index 2) and left out. */
        assertEquals(Arrays.asList(2), task.getProblematicRows());
        /* A new line starts where the key changes; the single-point line of C is dropped. */
        Model lines = task.getGeneratedModel();
        assertEquals(2, lines.getObjectCount());
        assertEquals(2, lines.getObject(0).getSpatialObject().getPath().getCoordinateCount());
        assertEquals(20, lines.getObject(1).getSpatialObject().listCoordinates()[0].getX(), 1e-9);
        table.close();
    }
}
