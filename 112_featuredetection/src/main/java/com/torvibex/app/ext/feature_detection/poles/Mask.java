/*
 * Describes a square tiling over a cloud's 2D extent, with one flag per tile that is set when any
 * of the cloud's points fell in it. createMask builds the tiles and flags from a coordinate list.
 * getMatchPercentage then scores another list by the share of flagged tiles it touches. The
 * constructor counts the flagged tiles once and stores the total for that score.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Object to represent a mask of squares over a cloud of points
 */
public class Mask {

    /**Squared cells of the mask*/
    private SpatialBounds[] cells;
    private boolean[] flags;
    /**Number of positive cells*/
    private int numPositives;

    public Mask(SpatialBounds[] cells, boolean[] flags){
        this.numPositives=0;
        this.cells = cells;
        this.flags = flags;
        countPositives();
    }

    /**
     * Called only from the constructor, after numPositives has been set to 0.
     */
    private void countPositives() {
        for(boolean b: this.flags)
            if(b)
                ++numPositives;
    }

    /**
     * Counts flagged tiles that hold at least one of the coordinates and divides by numPositives;
     * e.g. 6 of 8 gives 0.75, and a mask with no flagged tiles gives 0/0, i.e. NaN.
     */
    protected double getMatchPercentage(List<Coord3dDouble> coords, PoleDetector detector){
        int match = 0;
        for(int cc=0; cc<cells.length; cc++){
            if(detector.monitorStopOrCancel()) break;
            boolean interior = false;
            for(Coord3dDouble coord: coords){
                if(this.cells[cc].contains2D(coord)) {
                    interior = true;
                    break;
                }
            }
            if(this.flags[cc] && interior) ++match;
        }
        return 1.0*match/(1.0*numPositives);
    }

    protected double getCellWidth(){
        // Requires at least one cell; all cells share this width when built by createMask.
        return this.cells[0].getSizeX();
    }

    protected static Mask createMask(List<Coord3dDouble> coords, double cellWidth, PoleDetector detector){
        SpatialBounds bounds = Utils.getBounds(coords);
        List<SpatialBounds> lsSquares = new ArrayList<>();
        List<Boolean> lsFlags = new ArrayList<>();
        // Tiles start at the minimum corner and continue while below the maximum, so the last row
        // and column may reach past the bounds, and a zero width or height gives no tiles.
        for(double x=bounds.getMinX(); x<bounds.getMaxX(); x+=cellWidth){
            if(detector.monitorStopOrCancel()) break;
            for(double y=bounds.getMinY(); y<bounds.getMaxY(); y+=cellWidth) {
                if(detector.monitorStopOrCancel()) break;
                SpatialBounds square = SpatialBounds.fromXY(x, y, x+cellWidth, y+cellWidth);
                boolean flag = false;
                for(Coord3dDouble coord: coords)
                    if(square.contains2D(coord)){
                        if(detector.monitorStopOrCancel()) break;
                        flag = true;
                        break;
                    }
                lsSquares.add(square);
                lsFlags.add(flag);
            }
        }
        boolean[] flags = new boolean[lsFlags.size()];
        for(int i=0; i<lsFlags.size(); i++){
            flags[i] = lsFlags.get(i);
        }
        return new Mask(lsSquares.toArray(new SpatialBounds[lsSquares.size()]), flags);
    }

    protected int getNumPositives(){
        // Recounts the flags directly instead of reading the stored total.
        int numPositives = 0;
        for(boolean b: this.flags)
            if(b) ++numPositives;
        return numPositives;
    }
}
