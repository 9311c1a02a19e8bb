package com.torvibex.orbitx.interactive.path3D.range;

/**
 * Told when the options of a {@link RangeOfInterestComponent} change.
 */
public interface IRangeOfInterest {

    /** Return true when the reference panels may be shown. */
    boolean canDisplayReferencePanels();

    /** Return true when the reference combo box must be disabled. */
    boolean disableReferenceComboBox();

    /** The method option (path, seed points, areas...) has changed. */
    void methodOptionChanged();

    /** The reference option (draw, selection, active dataset, trajectory) has changed. */
    void referenceOptionChanged();

    /** A view setting (show paths, seed points, areas) has changed. */
    void viewSettingChanged();
}
