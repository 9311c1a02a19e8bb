/*
 * Builds a grid over the 2D bounds of the coordinates, counts the points in each cell and min-max
 * scales the counts to the range 0 to 1. Arrays are indexed [column][row], and getX and getY give
 * cell centres for the same indices. Every loop checks the detector's monitor, so a cancel leaves
 * the counts or the normalized array partly filled.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.Arrays;
import java.util.List;

/**
 * Object to compute a normalized 2D histogram with the distribution of the points.
 *
 */
public class Histo {

    //mount a 2D histogram for the distribution of the points
    private double[][] cellMinX;
    private double[][] cellMinY;
    private int[][] counts;
    private double[][] normalized;
    private double cellSize;
    private PoleDetector detector;


    public Histo(List<Coord3dDouble> coords, double cellSize, PoleDetector detector){
        this.cellSize = cellSize;
        this.detector = detector;
        SpatialBounds bounds = Utils.getBounds(coords);
        // At least one column and row are kept, so points on a line or at a single spot still get
        // a cell.
        int numCols = Math.max(1, (int) Math.ceil(bounds.getSizeX() / cellSize));
        int numRows = Math.max(1, (int) Math.ceil(bounds.getSizeY() / cellSize));
        this.cellMinX = new double[numCols][numRows];
        this.cellMinY = new double[numCols][numRows];
        this.counts = new int[numCols][numRows];

        for(int c=0; c<numCols; c++) {
            for (int r = 0; r < numRows; r++) {
                if(this.detector.monitorStopOrCancel()) break;
                cellMinX[c][r] = bounds.getMinX()+c*cellSize;
                cellMinY[c][r] = bounds.getMinY()+r*cellSize;
            }
        }

        for(int c=0; c<numCols; c++) {
            if(detector.monitorStopOrCancel()) break;
            Arrays.fill(counts[c], 0);
        }
        //count the points in each cell
        for(Coord3dDouble coo: coords){
            if(detector.monitorStopOrCancel()) break;
            // ceil minus one places a point lying on a cell's upper edge in that cell and the
            // far-edge point in the last cell; a point at the minimum gives -1 and is clamped to
            // 0. E.g. minX 0, cellSize 1: x 2.0 goes to column 1, x 2.3 to column 2.
            int col = (int) Math.ceil((coo.getX() - bounds.getMinX()) / cellSize)-1;
            int row = (int) Math.ceil((coo.getY() - bounds.getMinY()) / cellSize)-1;
            if(col<0) col=0;
            if(row<0) row=0;
            counts[col][row]++;
        }

        normalized = normalize(counts, this.detector);

    }

    protected double getX(int col, int row){
        return cellMinX[col][row] + 0.5*cellSize;
    }

    protected double getY(int col, int row){
        return cellMinY[col][row] + 0.5*cellSize;
    }

    protected double[][] getNormalized(){
        return this.normalized;
    }

    /**
     * Scales each count as (count - min) / (max - min); e.g. min 2, max 10 and count 6 give 0.5.
     */
    private static double[][] normalize(int[][] counts, PoleDetector m) {
        Integer maxValue = null;
        for (int i = 0; i < counts.length; i++)
            for (int j = 0; j < counts[0].length; j++) {
                if(m.monitorStopOrCancel()) break;
                if (maxValue == null || counts[i][j] > maxValue)
                    maxValue = counts[i][j];
            }
        int maxCounts = maxValue==null ? 0 : maxValue;
        Integer minValue = null;
        for (int i = 0; i < counts.length; i++)
            for (int j = 0; j < counts[0].length; j++) {
                if(m.monitorStopOrCancel()) break;
                if (minValue == null || counts[i][j] < minValue)
                    minValue = counts[i][j];
            }
        int minCounts = minValue==null ? 0 : minValue;
        double[][] normalized = new double[counts.length][];
        for (int i = 0; i < normalized.length; i++) {
            // A cancel here leaves this row and all later rows null in the result.
            if(m.monitorStopOrCancel()) break;
            normalized[i] = new double[counts[i].length];
            for (int j = 0; j < normalized[i].length; j++) {
                if(m.monitorStopOrCancel()) break;
                // When all counts are equal, every cell gets 0 instead of a division by zero.
                normalized[i][j] = maxCounts == minCounts ? 0.0
                        : (counts[i][j] - 1.0*minCounts) / (1.0*maxCounts-1.0*minCounts);
            }
        }
        return normalized;
    }

}
