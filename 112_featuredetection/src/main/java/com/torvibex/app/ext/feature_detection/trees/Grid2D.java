/*
 * Covers a bounding box with square cells of the configured grid size, rows along Y and columns
 * along X, and scans them one at a time for trees. Cells are created lazily during the scan, and
 * only where they overlap the area, or everywhere when the area is null. Each cell is scanned with
 * the trajectory point that Utils derives from the path and the cell's centre. scan walks every
 * eligible cell. scan2 also reports the cell holding a test coordinate and stops after it.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.tool.message.Message;

import java.util.List;

public class Grid2D {

    /**
     * Null when the bounds were null or invalid; scan then returns at once and scan2 returns
     * false.
     */
    private Cell[][] cells;
    private SpatialArea area;
    private SpatialBounds bounds;
    private double cellSize;
    private double margin;

    public Grid2D(SpatialArea area, SpatialBounds bounds, double margin, TreeDetector detector){
        this(area, bounds, detector);
    }

    public Grid2D(SpatialArea area, SpatialBounds bounds, TreeDetector detector){
        this.area = area;
        this.bounds = bounds;
        this.cellSize = detector.params._grid_cell_size;
        this.margin = 0;
        if (bounds != null && !bounds.isInvalid()) {
            // Example: bounds of 25 by 10 with a cell size of 10 give 3 columns and 1 row. Because
            // of the rounding up, the last column reaches past the maximum X.
            int numAreasX = (int) Math.ceil(bounds.getSizeX() / cellSize);
            int numAreasY = (int) Math.ceil(bounds.getSizeY() / cellSize);
            this.cells = new Cell[numAreasY][numAreasX];
        }
    }


    /**
     * Cell bounds are offsets from the grid origin, so cell (row, col) spans col to col+1 cells in
     * X and row to row+1 in Y.
     */
    private void createCell(int row, int col) {
          SpatialBounds b = SpatialBounds.fromXY(
                bounds.getMinX() + col*cellSize,
                bounds.getMinY() + row*cellSize,
                bounds.getMinX() + cellSize*(col+1),
                bounds.getMinY() + cellSize*(row+1));


        if (area==null || area.hasOverlap(b)){
            b.extendMargin(cellSize * margin, false);
            this.cells[row][col] = new Cell(b);
        }
    }
    
    
    protected void scan(final DetectorAutomated algorithm, final OLine3D path, final Coord3dDouble testCoordinate,
                        List<String> messages, final double step) {
        
        // A step of 0 turns off progress updates, and in scan it also turns off the per-row cancel
        // check.
        final boolean useProgress = step != 0;
        final boolean testCase = testCoordinate != null;
        
        if (this.cells==null){
            return;
        }
        
        // Example: a step of 0.25 over 5 rows gives 0.05, added before each row after the first.
        final double stepSub= step / (1.0*this.cells.length);
        
        for (int i = 0; i <this.cells.length; i++) {
            
            if (useProgress && (i > 0)) {
                algorithm.detector.updateMonitorBy(stepSub);
            }
            
            if ( (useProgress && algorithm.detector.monitorStopOrCancel()) ) {
                break;
            }
            for (int j = 0; j < this.cells[i].length; j++) {
                createCell(i, j);
                if (this.cells[i][j] == null) {
                    continue;
                }
                if ((algorithm.detector.monitorStopOrCancel())) {
                    break;
                }
                
                // In test mode, cells without the test coordinate are skipped, so at most the
                // cells containing it are scanned.
                if (testCase) {
                    if (!this.cells[i][j].contains(testCoordinate)) {
                        continue;
                    }
                    Message.print(TreeDetector.logTag,"Found grid cell with test coordinate.");
                }

                // With a null path, as for areas of interest, the point comes from Utils working
                // on that null.
                Coord3dDouble point = Utils.getTrajectoryPoint(path, this.cells[i][j].getBounds2D().getCenter2D());
                this.cells[i][j].scan(area, point, testCoordinate, messages, algorithm);
            }

        }

    }

    protected boolean scan2(final DetectorAutomated algorithm, final SpatialLine path,
                        final Coord3dDouble testCoordinate, List<String> messages, final double step) {
        
        final boolean testCase = testCoordinate != null;
        final boolean useProgress = step != 0;
        
        if (this.cells==null){
            return false;
        }
        
        // Progress is split per row in the same way as in scan.
        final double stepSub= step / (1.0*this.cells.length);
        boolean scannedTestCoordinate = false;

        for (int i = 0; i < this.cells.length; i++) {

            if (algorithm.detector.monitorStopOrCancel()) {
                break;
            }

            if (useProgress && (i > 0)) {
                algorithm.detector.updateMonitorBy(stepSub);
            }

            for (int j = 0; j < this.cells[i].length; j++) {
                if (algorithm.detector.monitorStopOrCancel()) {
                    break;
                }
                createCell(i, j);
                if (this.cells[i][j] == null) {
                    continue;
                }

              
              if (testCase) {
                  if (!this.cells[i][j].contains(testCoordinate)) {
                      continue;
                  }
                  Message.print(TreeDetector.logTag,"Found grid cell with test coordinate.");
                  // Once the test coordinate's cell has been scanned, the method returns true
                  // without visiting any further cells.
                  scannedTestCoordinate = true;
              }

                final Coord3dDouble point = Utils.getTrajectoryPoint(path, this.cells[i][j].getBounds2D().getCenter2D());
                this.cells[i][j].scan(area, point, testCoordinate, messages,algorithm);
                if(scannedTestCoordinate) {
                    return scannedTestCoordinate;
                }
            }
            if(scannedTestCoordinate) {
                break;
            }
          
        }

        return scannedTestCoordinate;

    }
    
  

}
