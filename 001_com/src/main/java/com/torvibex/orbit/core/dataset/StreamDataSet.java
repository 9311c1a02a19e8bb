package com.torvibex.orbit.core.dataset;

/**
 * A dataset whose models are meant to be read as streams, block by block through
 * {@link DataSet#getModelContent(long)}, rather than held whole in memory; such datasets can be
 * merged and written without loading them.
 */
public interface StreamDataSet extends DataSet {
}
