package com.torvibex.orbit.core.dataset;

/**
 * A tileSize calculator with fixed tile size
 */
public class TileSizeCalculatorFixed extends TileSizeCalculator {

    /** The tile size */
    private double tileSize;

    /**
     * Default constructor
     * @param tileSize The tile size
     */
    public TileSizeCalculatorFixed(double tileSize){
        this.tileSize = tileSize;
    }
    
    /**
     * Return the tileSize to be used (fixed)
     * @param dataSet The target dataset
     * @return The tileSize
     * @throws Exception
     */
    @Override
    public double getTileSize(DataSet dataSet)  throws Exception {
        // Returned unchanged. A value of zero or less leaves the cached dataset's grid unbuilt.
        return this.tileSize;
    }
}
