package com.torvibex.tool.animation;

/**
 * The state of a tween, as given to its actuator on every frame and by its promise at the end:
 * the named values at the current progress.
 */
public final class TweenDetails {

    private final String id;
    private final String[] names;
    private final double[] values;
    private double progress;
    private boolean finished;

    TweenDetails(String id, String[] names, double[] values) {
        this.id = id;
        this.names = names.clone();
        this.values = values.clone();
    }

    /**
     * @return the identifier of the object tweened.
     */
    public String getId() {
        return id;
    }

    /**
     * @return the names of the values.
     */
    public String[] getNames() {
        return names.clone();
    }

    /**
     * @return the current values, in the order of the names.
     */
    public double[] getValues() {
        return values.clone();
    }

    /**
     * @return the eased progress, 0 to 1.
     */
    public double getProgress() {
        return progress;
    }

    /**
     * @return true once the tween reached its end values.
     */
    public boolean isFinished() {
        return finished;
    }

    void set(int index, double value) {
        values[index] = value;
    }

    void setProgress(double progress, boolean finished) {
        this.progress = progress;
        this.finished = finished;
    }
}
