package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

import java.util.Arrays;
import java.util.List;

/**
 * Descriptive statistics of value arrays and coordinate sets. Every statistic of an empty input is
 * NaN (a null average coordinate).
 */
public class Statistics {

    /** @return the mean of the values */
    public static double getAverage(double[] values) {
        if (values == null || values.length == 0)
            return Double.NaN;
        double sum = 0;
        for (double v : values)
            sum += v;
        return sum / values.length;
    }

    /** @return the mean of the values */
    public static double getAverage(int[] values) {
        if (values == null || values.length == 0)
            return Double.NaN;
        double sum = 0;
        for (int v : values)
            sum += v;
        return sum / values.length;
    }

    /** @return the mean coordinate, or null for none */
    public static Coord2dDouble getAverage(Coord2dDouble[] coordinates) {
        if (coordinates == null || coordinates.length == 0)
            return null;
        double x = 0, y = 0;
        for (Coord2dDouble c : coordinates) {
            x += c.getX();
            y += c.getY();
        }
        return new Coord2dDouble(x / coordinates.length, y / coordinates.length);
    }

    /** @return the mean coordinate, or null for none */
    public static Coord3dDouble getAverage(Coord3dDouble[] coordinates) {
        if (coordinates == null || coordinates.length == 0)
            return null;
        double x = 0, y = 0, z = 0;
        for (Coord3dDouble c : coordinates) {
            x += c.getX();
            y += c.getY();
            z += c.getZ();
        }
        return new Coord3dDouble(x / coordinates.length, y / coordinates.length, z / coordinates.length);
    }

    /** @return the mean height of the coordinates */
    public static double getAverageZ(Coordinate[] coordinates) {
        if (coordinates == null || coordinates.length == 0)
            return Double.NaN;
        double z = 0;
        for (Coordinate c : coordinates)
            z += c.getZ();
        return z / coordinates.length;
    }

    /** @return the mean height of the coordinates */
    public static double getAverageZ(List<Coord3dDouble> coordinates) {
        if (coordinates == null)
            return Double.NaN;
        return getAverageZ(coordinates.toArray(new Coordinate[coordinates.size()]));
    }

    /** @return the smallest value */
    public static double getMin(double[] values) {
        if (values == null || values.length == 0)
            return Double.NaN;
        double min = values[0];
        for (double v : values)
            min = Math.min(min, v);
        return min;
    }

    /** @return the largest value */
    public static double getMax(double[] values) {
        if (values == null || values.length == 0)
            return Double.NaN;
        double max = values[0];
        for (double v : values)
            max = Math.max(max, v);
        return max;
    }

    /** @return the largest value (Integer.MIN_VALUE for none) */
    public static int getMax(int[] values) {
        int max = Integer.MIN_VALUE;
        if (values != null)
            for (int v : values)
                max = Math.max(max, v);
        return max;
    }

    /** @return the largest minus the smallest value */
    public static double getAmplitude(double[] values) {
        return getMax(values) - getMin(values);
    }

    /** @return the median: the middle value, or the mean of the two middle values */
    public static double getMedian(double[] values) {
        if (values == null || values.length == 0)
            return Double.NaN;
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int n = sorted.length;
        return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0;
    }

    /** @return the median: the middle value, or the mean of the two middle values */
    public static double getMedian(int[] values) {
        if (values == null || values.length == 0)
            return Double.NaN;
        double[] d = new double[values.length];
        for (int i = 0; i < values.length; i++)
            d[i] = values[i];
        return getMedian(d);
    }

    /** @return the (population) standard deviation */
    public static double getSDev(double[] values) {
        double mean = getAverage(values);
        if (Double.isNaN(mean))
            return Double.NaN;
        double sum = 0;
        for (double v : values)
            sum += (v - mean) * (v - mean);
        return Math.sqrt(sum / values.length);
    }

    /**
     * The order of the values from the largest to the smallest, as indexes: {1, 5, 3} gives
     * {1, 2, 0}. Equal values keep their input order.
     * @param values the values, not changed
     * @return the index of the largest value first
     */
    public static int[] orderDescending(double[] values) {
        Integer[] order = new Integer[values.length];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        Arrays.sort(order, (a, b) -> Double.compare(values[b], values[a]));
        int[] result = new int[order.length];
        for (int i = 0; i < order.length; i++)
            result[i] = order[i];
        return result;
    }
}
