/*
 * Splits a bounding box into square cells and keeps only those that overlap the area of interest,
 * or all of them when the area is null. The scan methods hand each kept cell to Cell.scan, either
 * for every cell or only for cells containing a seed coordinate. Between cells they report
 * progress and check for cancellation through the detector's monitor. The cells array is indexed
 * [row][column] and holds null where a cell was left out.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Grid2D {

    private SpatialBounds bounds;
    private double cellSize;
    private double margin;
    private Cell[][] cells;
    private SpatialArea area;

    public Grid2D(SpatialArea area, SpatialBounds bounds, double cellSize){
        this(area, bounds, cellSize, 0);
    }

    /**
     * Build a grid considering only the cells that overlap the area.
     * @param area Area of interest
     * @param cellSize Size of a cell
     * @param margin Margin of a cell
     */
    public Grid2D(SpatialArea area, SpatialBounds bounds, double cellSize, double margin){
        this.area = area;
        this.bounds = bounds;
        this.cellSize = cellSize;
        this.margin = margin;
        buildCells();
    }

    /**
     * Create the cells of the grid.
     */
    private void buildCells() {
        // Null or invalid bounds leave cells null, so both scans return at once and getNumCells
        // gives 0.
        if(bounds==null || bounds.isInvalid()) return;
        // The ceiling adds a partial cell for any remainder; e.g. a width of 25 with cellSize 10
        // gives 3 columns, the last one spanning 20 to 30.
        int numCols = (int) Math.ceil(bounds.getSizeX() / cellSize);
        int numRows = (int) Math.ceil(bounds.getSizeY() / cellSize);

        cells = new Cell[numRows][numCols];
        for(int r=0; r<numRows; r++){
            for(int c=0; c<numCols; c++){
                double x1 = bounds.getMinX()+c*cellSize;
                double y1 = bounds.getMinY()+r*cellSize;
                double x2 = bounds.getMinX()+(c+1)*cellSize;
                double y2 = bounds.getMinY()+(r+1)*cellSize;
                SpatialBounds cellArea = SpatialBounds.fromXY(x1, y1, x2, y2);
                // Overlap is tested on the bare cell; the margin, a fraction of cellSize (e.g. 0.1
                // × 10 = 1), is added afterwards, so it widens kept cells but never adds cells.
                if(area==null || area.hasOverlap(cellArea)) {
                    cellArea.extendMargin(margin*cellSize, false);
                    cells[r][c] = new Cell(cellArea);
                }
            }
        }
    }


    protected int getNumCells(){
        if(cells==null || cells.length==0) return 0;
        // Counts every slot of the rectangular grid, null ones included.
        return cells.length*cells[0].length;
    }


    /**
     * For each cell in the grid, compute the trajectory point that corresponds with the centre of the cells
     * and check which are found in the cell searching for points inside them.
     * @param line Trajectory
     * @param seedCoord Seed coordinate; if null all the cells are scanned
     * @param historyMsg Historic of messages
     * @param monitorEnd Contribution to the monitor
     */
    protected void scanFromTrajectory(PoleDetector detector, SpatialLine line,
                                      Coord3dDouble seedCoord, List<String> historyMsg, double monitorEnd){
        if(this.cells==null)
            return;
        // The monitor share is split evenly over the rows and then over each row's cells.
        double c = monitorEnd/ (1.0*this.cells.length);       //contribution to the monitor
        for(int r=0; r<this.cells.length; r++){
            if(detector.monitorStopOrCancel()) return;
            double cMore = c / (1.0*this.cells[r].length);
            for(int cc=0; cc<this.cells[r].length; cc++){
                // The first cell of each row adds nothing, so a row reports (n-1)/n of its share;
                // e.g. monitorEnd 10, 5 rows and 4 columns give 0.5 per cell and 1.5 per row.
                if(cc>0)
                    detector.updateMonitorBy(cMore);
                if(detector.monitorStopOrCancel()) return;
                if(this.cells[r][cc]==null)
                    continue;
                SpatialBounds cellBounds = this.cells[r][cc].getBounds2D();
                // The trajectory point at the cell centre is computed for every non-null cell,
                // even those the seed check then skips.
                Coord3dDouble coordTrajectory = Utils.getTrajectoryCoordinate(line, cellBounds.getCenter3D(), detector);
                if(seedCoord==null) {
                    this.cells[r][cc].scan(area, detector, coordTrajectory, null, null, null, null);
                }else if(this.cells[r][cc].contains(seedCoord)){
                    this.cells[r][cc].scan(area, detector, coordTrajectory, seedCoord, historyMsg, null, null);
                }
            }
        }
    }

    protected boolean scan(PoleDetector detector, SeedPoint seedPoint, List<String> historyMsg, double monitorEnd, Map<String, Object> mapProperties){
        // A monitorEnd of 0 turns off the monitor updates and the row-level stop check; the
        // cell-level check only ends the current row.
        boolean cancelMonitor = monitorEnd != 0;
        if(this.cells==null)
            return false;
        double c = monitorEnd/ (1.0*this.cells.length);       //contribution to the monitor
        for(int r=0; r<this.cells.length; r++){
            if(cancelMonitor && r>0)
                detector.updateMonitorBy(c);
            if(cancelMonitor && detector.monitorStopOrCancel())
                break;
            for(int cc=0; cc<this.cells[r].length; cc++){
                if(detector.monitorStopOrCancel()) break;
                if(this.cells[r][cc]==null)
                    continue;
                if(seedPoint==null) {
                    this.cells[r][cc].scan(area, detector, null, null, null, null, mapProperties);
                }else if(this.cells[r][cc].contains(seedPoint.getCoordinate())){
                    // With a seed, the result of the first cell containing it is returned; scans
                    // without a seed, or with no containing cell, return false.
                    return this.cells[r][cc].scan(area, detector, null, seedPoint.getCoordinate(), historyMsg, seedPoint, mapProperties);
                }
            }
        }
        return false;
    }

    public List<Cell> getCells(PoleDetector detector){
        List<Cell> lsCells = new ArrayList<Cell>();
        if(cells==null) return lsCells;
        for(int r=0; r<cells.length; r++){
            if(detector.monitorStopOrCancel()) return lsCells;
            // Cells are flattened row by row, null slots included; cancellation returns the rows
            // added so far.
            lsCells.addAll(Arrays.asList(cells[r]));
        }
        return lsCells;
    }
}
