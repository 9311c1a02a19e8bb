package com.torvibex.orbit.core.dataset.transform;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.StreamDataSet;

/**
 * Stream datasets merged into one stream dataset, to write them as a single dataset. It takes
 * the description of the first source.
 */
public final class MergedStreamDataSet extends MergedDataSet implements StreamDataSet {

    /**
     * @param sources the source datasets, at least one
     * @throws Exception when a source cannot be read
     */
    public MergedStreamDataSet(StreamDataSet[] sources) throws Exception {
        super(describe(sources), DataSetPermissions.NO_EDITING, sources);
    }

    private static DataSetDescription describe(StreamDataSet[] sources) throws Exception {
        if (sources == null || sources.length == 0)
            throw new IllegalArgumentException("MergedStreamDataSet : No dataset to merge");
        return sources[0].getDataSetDescription().copy();
    }
}
