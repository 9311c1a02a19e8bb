package com.torvibex.orbit.core.dataset;

/**
 * A stream dataset seen through a wrapper, so that it is handed to writers as a plain dataset
 * read model by model, whatever the class of the wrapped one.
 */
public final class WrapperStreamDataSet extends WrapperDataSet implements StreamDataSet {
    private final StreamDataSet dataSet;

    /** @param dataSet the wrapped dataset */
    public WrapperStreamDataSet(StreamDataSet dataSet) {
        if (dataSet == null)
            throw new IllegalArgumentException("WrapperStreamDataSet : The dataset is null");
        this.dataSet = dataSet;
    }

    protected DataSet getWrappedDataSet() {
        return dataSet;
    }
}
