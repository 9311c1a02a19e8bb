package com.torvibex.app.torvibex.tool.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import org.junit.jupiter.api.Test;

/**
 * The grid over a dataset: cells on whole multiples of the cell size, rows from the north, with
 * the number of objects in each.
 */
class DataSetGridTest {

    private static Object cell(Model grid, int index, String name) {
        return grid.getObject(index).getAttribute(grid.getDefinition(), DataSetGrid.CELL_SET_NAME, name);
    }

    @Test
    void coversTheObjectsWithCountedCells() {
        Model poles = Model.create(new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT));
        poles.addObject(TestMaps.point(1, 105, 210), true);
        poles.addObject(TestMaps.point(2, 110, 220), true);
        poles.addObject(TestMaps.point(3, 290, 260), true);

        /* x 100 to 300 and y 200 to 300: 2 columns, 1 row. */
        Model grid = DataSetGrid.createGrid(new Model[] {poles}, 100, false, null);
        assertEquals(2, grid.getObjectCount());
        SpatialBounds first = grid.getObject(0).getSpatialObject().getBounds();
        assertEquals(100, first.getMinX(), 1e-9);
        assertEquals(300, first.getMaxY(), 1e-9);
        assertEquals("1_1", cell(grid, 0, DataSetGrid.ATTRIBUTE_NAME));
        assertEquals(2, cell(grid, 0, DataSetGrid.ATTRIBUTE_COUNT));
        assertEquals(1, cell(grid, 1, DataSetGrid.ATTRIBUTE_COUNT));

        /* Cells of 50: 4 x 2 cells, only 2 hold poles: pole 3 in the north row, the others in the south row. */
        Model filled = DataSetGrid.createGrid(new Model[] {poles}, 50, true, null);
        assertEquals(2, filled.getObjectCount());
        assertEquals(1, cell(filled, 0, DataSetGrid.ATTRIBUTE_ROW));
        assertEquals(4, cell(filled, 0, DataSetGrid.ATTRIBUTE_COLUMN));
        assertEquals(2, cell(filled, 1, DataSetGrid.ATTRIBUTE_ROW));
        assertEquals(1, cell(filled, 1, DataSetGrid.ATTRIBUTE_COLUMN));
        assertEquals(2, cell(filled, 1, DataSetGrid.ATTRIBUTE_COUNT));
    }
}
