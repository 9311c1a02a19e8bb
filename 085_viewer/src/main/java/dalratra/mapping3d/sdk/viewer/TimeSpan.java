package dalratra.mapping3d.sdk.viewer;

/**
 * A time range given as two time texts; either end may be null for an open range.
 */
public class TimeSpan {

    /** The start time, or null for no lower limit. */
    public String start;

    /** The stop time, or null for no upper limit. */
    public String stop;

    /**
     * Creates a time span.
     */
    public TimeSpan(String start, String stop) {
        this.start = start;
        this.stop = stop;
    }

    @Override
    public String toString() {
        return "TimeSpan[" + start + " - " + stop + "]";
    }
}
