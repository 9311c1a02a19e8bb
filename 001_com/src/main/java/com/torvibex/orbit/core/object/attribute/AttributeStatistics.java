package com.torvibex.orbit.core.object.attribute;

/**
 * Statistics of the values of one attribute over a set of objects: minimum, maximum, count of
 * values, and for numbers the sum and standard deviation.
 */
public final class AttributeStatistics {
    private Object minimum;
    private Object maximum;
    private long count;
    private boolean numeric = true;
    private double sum;
    private double sumOfSquares;

    /** Creates statistics of no values. */
    public AttributeStatistics() {
    }

    /**
     * Adds a value; null values are not counted.
     * @param value the value
     */
    public void addValue(Object value) {
        if (value == null)
            return;
        count++;
        if (minimum == null || AttributeValue.compare(value, minimum) < 0)
            minimum = value;
        if (maximum == null || AttributeValue.compare(value, maximum) > 0)
            maximum = value;
        if (value instanceof Number) {
            double d = ((Number)value).doubleValue();
            sum += d;
            sumOfSquares += d * d;
        } else {
            numeric = false;
        }
    }

    /** @return the smallest value, or null when there are none */
    public Object getMinimum() {
        return minimum;
    }

    /** @return the largest value, or null when there are none */
    public Object getMaximum() {
        return maximum;
    }

    /** @return the number of non-null values */
    public long getNumberOfNonNullValues() {
        return count;
    }

    /** @return true when every value is a number */
    public boolean isNumeric() {
        return numeric;
    }

    /** @return the sum of the numeric values */
    public double getSum() {
        return sum;
    }

    /** @return the population standard deviation of the numeric values, 0 without values */
    public double getStandardDeviation() {
        if (count == 0 || !numeric)
            return 0;
        double mean = sum / count;
        double variance = sumOfSquares / count - mean * mean;
        return variance <= 0 ? 0 : Math.sqrt(variance);
    }

    @Override
    public String toString() {
        return "[AttributeStatistics:count=" + count + ",minimum=" + minimum + ",maximum=" + maximum + "]";
    }
}
