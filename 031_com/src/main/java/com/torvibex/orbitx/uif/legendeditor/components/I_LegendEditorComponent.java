package com.torvibex.orbitx.uif.legendeditor.components;

import javax.swing.JComponent;

/**
 * A part of the legend editor. It registers at its {@link LegendEditorManager}, which tells it
 * what changed in the legend being edited.
 */
public interface I_LegendEditorComponent {

    /** Get the component of the part. */
    public JComponent getComponent();

    /** Another data set (or none) is edited. */
    public void dataSetChanged();

    /** Another model of the data set is selected. */
    public void modelChanged();

    /** The legend edited was replaced or reordered. */
    public void legendChanged();

    /** The modifier set of the selected model was replaced. */
    public void modifierSetChanged();

    /** A modifier of the selected model changed. */
    public void modifierChanged(String name);

    /** The legend is about to be applied to the data set: write pending values. */
    public void applyRequested();

}
