package com.torvibex.app.torvibex.tool.grid;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Makes a grid of square cells over the bounds of datasets: the cell edges lie on whole multiples
 * of the cell size, rows count from the north and columns from the west (both from 1). Each cell
 * is an area with its row, its column, a name "row_column" and the number of source objects whose
 * centroid lies in it (on a west or south edge counts for the cell; the east and north edges of
 * the grid count for the last cell). Optionally only cells holding objects are kept.
 */
public final class DataSetGrid {

    /** The name of the grid model. */
    public static final String GRID_MODEL_NAME = "Grid";
    /** The name of the attribute set of a cell. */
    public static final String CELL_SET_NAME = "Cell";
    /** The row of a cell. */
    public static final String ATTRIBUTE_ROW = "Row";
    /** The column of a cell. */
    public static final String ATTRIBUTE_COLUMN = "Column";
    /** The name of a cell. */
    public static final String ATTRIBUTE_NAME = "Name";
    /** The number of objects in a cell. */
    public static final String ATTRIBUTE_COUNT = "Count";

    /* The largest number of cells a grid may have. */
    private static final long MAXIMUM_CELLS = 10000000L;

    private DataSetGrid() {
    }

    /**
     * Make the grid over models.
     * @param models the source models
     * @param cellSize the size of a cell (greater than 0)
     * @param onlyCellsWithObjects true to keep only the cells that hold objects
     * @param monitor the progress (may be null)
     * @return the grid model, null when cancelled or when the models hold no geometry
     */
    public static Model createGrid(Model[] models, double cellSize, boolean onlyCellsWithObjects, ProgressMonitor monitor) {
        if (!(cellSize > 0)) {
            throw new IllegalArgumentException("The cell size must be greater than 0, not " + cellSize);
        }
        /* The bounds of the sources. */
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Model model : models) {
            for (SpatialInformationObject object : model.listObjects()) {
                if (!object.hasSpatialObject()) {
                    continue;
                }
                SpatialBounds bounds = object.getSpatialObject().getBounds();
                minX = Math.min(minX, bounds.getMinX());
                minY = Math.min(minY, bounds.getMinY());
                maxX = Math.max(maxX, bounds.getMaxX());
                maxY = Math.max(maxY, bounds.getMaxY());
            }
        }
        if (minX > maxX) {
            return null;
        }

        /* The cells, on whole multiples of the cell size. */
        double west = Math.floor(minX / cellSize) * cellSize;
        double south = Math.floor(minY / cellSize) * cellSize;
        int columns = Math.max(1, (int) Math.ceil((maxX - west) / cellSize));
        int rows = Math.max(1, (int) Math.ceil((maxY - south) / cellSize));
        if ((long) columns * rows > MAXIMUM_CELLS) {
            throw new IllegalArgumentException("The grid would have " + ((long) columns * rows) + " cells; choose a larger cell size");
        }
        double north = south + rows * cellSize;

        /* Count the objects per cell. */
        int[][] counts = new int[rows][columns];
        for (Model model : models) {
            for (SpatialInformationObject object : model.listObjects()) {
                if (object.hasSpatialObject()) {
                    Coord2dDouble c = object.getSpatialObject().getCentroid();
                    int column = Math.min(columns - 1, Math.max(0, (int) Math.floor((c.getX() - west) / cellSize)));
                    int fromSouth = Math.min(rows - 1, Math.max(0, (int) Math.floor((c.getY() - south) / cellSize)));
                    int row = rows - 1 - fromSouth;
                    counts[row][column]++;
                }
            }
        }

        /* The grid model. */
        AttributeSetDefinition cellSet = new AttributeSetDefinition(1, CELL_SET_NAME);
        cellSet.add(new AttributeDefinition(ATTRIBUTE_ROW, null, 4, null));
        cellSet.add(new AttributeDefinition(ATTRIBUTE_COLUMN, null, 4, null));
        cellSet.add(new AttributeDefinition(ATTRIBUTE_NAME, null, 8, null));
        cellSet.add(new AttributeDefinition(ATTRIBUTE_COUNT, null, 4, null));
        ModelDefinition definition = new ModelDefinition(1, GRID_MODEL_NAME, CoordinateModel.CM_2D, 6, ModelDefinition.AREA);
        definition.addAttributeSet(cellSet);
        Model grid = Model.create(definition);
        if (monitor != null) {
            monitor.newTask("Create grid", 0.0, rows);
        }
        long id = 0;
        for (int row = 0; row < rows; row++) {
            if (monitor != null && monitor.shouldCancel()) {
                return null;
            }
            for (int column = 0; column < columns; column++) {
                if (onlyCellsWithObjects && counts[row][column] == 0) {
                    continue;
                }
                double x0 = west + column * cellSize;
                double y1 = north - row * cellSize;
                SPath path = new SPath(CoordinateModel.CM_2D);
                path.moveTo(CoordinateModel.CM_2D.createXY(x0, y1));
                path.lineTo(CoordinateModel.CM_2D.createXY(x0 + cellSize, y1));
                path.lineTo(CoordinateModel.CM_2D.createXY(x0 + cellSize, y1 - cellSize));
                path.lineTo(CoordinateModel.CM_2D.createXY(x0, y1 - cellSize));
                path.close();
                grid.addObject(new SpatialInformationObject(++id, new SpatialArea(path), new AttributeSet[]{
                    new AttributeSet(cellSet.getId(), 1, new Object[]{Integer.valueOf(row + 1), Integer.valueOf(column + 1),
                        (row + 1) + "_" + (column + 1), Integer.valueOf(counts[row][column])})}), false);
            }
            if (monitor != null) {
                monitor.position(row + 1);
            }
        }
        return grid;
    }
}
