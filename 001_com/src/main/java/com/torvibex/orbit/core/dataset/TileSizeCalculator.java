package com.torvibex.orbit.core.dataset;

/**
 * To dynamically calculate the grid tileSize.
 */
public abstract class TileSizeCalculator {
    
    /**
     * Get the tileSize to be used with a target dataset
     * @param dataSet The target dataset
     * @return The tileSize
     * @throws Exception
     */
    public abstract double getTileSize(DataSet dataSet)  throws Exception;
}
