package com.torvibex.orbit.core.legend.dataset;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.WrapperDataSet;
import com.torvibex.orbit.core.legend.Legend;

/**
 * A dataset shown with another legend than its own; setting the legend changes only the
 * wrapper's.
 */
public final class LegendDataSet extends WrapperDataSet {
    private final DataSet dataSet;
    private Legend legend;

    /**
     * @param dataSet the dataset
     * @param legend the legend to show it with
     */
    public LegendDataSet(DataSet dataSet, Legend legend) {
        if (dataSet == null)
            throw new IllegalArgumentException("LegendDataSet : The dataset is null");
        this.dataSet = dataSet;
        this.legend = legend;
    }

    protected DataSet getWrappedDataSet() {
        return dataSet;
    }

    @Override
    public Legend getLegend() {
        checkOpen();
        return legend;
    }

    @Override
    public void setLegend(Legend legend) {
        checkOpen();
        this.legend = legend;
    }
}
