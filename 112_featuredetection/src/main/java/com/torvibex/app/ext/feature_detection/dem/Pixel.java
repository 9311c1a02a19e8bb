package com.torvibex.app.ext.feature_detection.dem;

import java.util.Arrays;

/**
 * One cell of the height grid of a DEM being made from a point cloud: the heights of the points
 * that fall in it, and the height chosen from them (or the invalid value).
 */
public class Pixel {

    private double[] heights = new double[4];
    private int count;
    private double height = Double.NaN;
    private boolean invalid = true;

    /**
     * Adds the height of a point falling in the cell.
     * @param z the height
     */
    public void update(double z) {
        if (count == heights.length)
            heights = Arrays.copyOf(heights, count * 2);
        heights[count++] = z;
    }

    /** @return the number of points in the cell */
    public int getCount() {
        return count;
    }

    /**
     * Chooses the cell's height from its points.
     * @param valueOfInterest one of the Params.VALUE_OF_INTEREST_* codes
     * @param minimumPoints the fewest points a valid cell holds (null for 1)
     * @param invalidValue the height of an invalid cell
     */
    public void calculateValue(int valueOfInterest, Integer minimumPoints, double invalidValue) {
        int min = minimumPoints == null ? 1 : Math.max(1, minimumPoints);
        if (count < min) {
            setInvalid(invalidValue);
            return;
        }
        double[] values = Arrays.copyOf(heights, count);
        Arrays.sort(values);
        if (valueOfInterest == Params.VALUE_OF_INTEREST_HIGHEST)
            height = values[count - 1];
        else if (valueOfInterest == Params.VALUE_OF_INTEREST_LOWEST)
            height = values[0];
        else if (valueOfInterest == Params.VALUE_OF_INTEREST_MEDIAN)
            height = count % 2 == 1 ? values[count / 2] : (values[count / 2 - 1] + values[count / 2]) / 2.0;
        else {
            double sum = 0;
            for (double v : values)
                sum += v;
            height = sum / count;
        }
        invalid = false;
    }

    /**
     * Marks the cell invalid when its points spread over more than the noise thickness in height
     * (a wall, a tree: no horizontal surface).
     * @param noiseThickness the largest height spread of a horizontal surface
     * @param invalidValue the height of an invalid cell
     */
    public void checkNonHorizontal(double noiseThickness, double invalidValue) {
        if (invalid || count == 0)
            return;
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            min = Math.min(min, heights[i]);
            max = Math.max(max, heights[i]);
        }
        if (max - min > noiseThickness)
            setInvalid(invalidValue);
    }

    /**
     * Marks the cell invalid when it lies more than the vertical neighbourhood above its lowest
     * neighbour (a roof of a car standing on the ground). A cell without neighbours is kept.
     * @param neighbors the valid heights of the neighbouring cells
     * @param verticalNeighborhood the largest rise above the lowest neighbour
     * @param invalidValue the height of an invalid cell
     */
    public void checkCarRoof(double[] neighbors, double verticalNeighborhood, double invalidValue) {
        if (invalid || neighbors == null || neighbors.length == 0)
            return;
        double lowest = Double.POSITIVE_INFINITY;
        for (double n : neighbors)
            lowest = Math.min(lowest, n);
        if (height - lowest > verticalNeighborhood)
            setInvalid(invalidValue);
    }

    private void setInvalid(double invalidValue) {
        invalid = true;
        height = invalidValue;
    }

    /** @return the chosen height, the invalid value for an invalid cell */
    public double getHeight() {
        return height;
    }

    /** @return true when the cell has no valid height */
    public boolean isInvalid() {
        return invalid;
    }
}
