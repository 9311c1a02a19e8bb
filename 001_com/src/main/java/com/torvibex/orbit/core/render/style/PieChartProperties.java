package com.torvibex.orbit.core.render.style;

import java.util.ArrayList;

/**
 * The slices of a pie chart style and what its labels show.
 */
public final class PieChartProperties extends RenderStyleProperties {

    private final ArrayList<PieChartSlice> slices = new ArrayList<PieChartSlice>();
    private boolean showAttributeName;
    private boolean showAttributeValue;
    private boolean showPercentage;

    /** @param slice A slice to add. */
    public void addSlice(PieChartSlice slice) {
        slices.add(slice);
    }

    /** @return The slices. */
    public PieChartSlice[] getSlices() {
        return slices.toArray(new PieChartSlice[0]);
    }

    /** @return True if labels show the caption of the slice. */
    public boolean isShowAttributeName() {
        return showAttributeName;
    }

    /** @param show True to show the caption of the slice in labels. */
    public void setShowAttributeName(boolean show) {
        showAttributeName = show;
    }

    /** @return True if labels show the number of rows of the slice. */
    public boolean isShowAttributeValue() {
        return showAttributeValue;
    }

    /** @param show True to show the number of rows of the slice in labels. */
    public void setShowAttributeValue(boolean show) {
        showAttributeValue = show;
    }

    /** @return True if labels show the percentage of the slice. */
    public boolean isShowPercentage() {
        return showPercentage;
    }

    /** @param show True to show the percentage of the slice in labels. */
    public void setShowPercentage(boolean show) {
        showPercentage = show;
    }
}
