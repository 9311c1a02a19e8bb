package com.torvibex.orbitx.uif.datasetlist;

import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.system.client.I_DataSet;

/**
 * A row of the {@link DataSetList}: a data set, or one of its models or classification classes.
 * The row keeps its display flags; a setter returns true only when the flag changed, and then
 * refreshes the list and tells its listeners.
 */
public abstract class DataSetListItem {

    /**
     * The opacity non-isolated or dimmed rows are drawn with, when the list renders them
     * transparent.
     */
    private static final double DIMMED_TRANSPARENCY = 0.3;

    /** The list showing this row */
    protected DataSetList list;
    /** The data set of this row (may be resolved later by a subclass) */
    protected I_DataSet dataSet;

    protected boolean visible;
    protected boolean isolated;
    protected boolean insideScalerange;
    protected boolean legendDisplayVisible;
    protected boolean soloSafe;
    protected boolean locked;
    protected boolean selectable;
    protected boolean dimmed;
    protected boolean waiting;
    protected boolean dragged;
    protected boolean visibleInOverview;
    protected boolean dataSetExtensions;

    /**
     * Set every flag to its default: visible, selectable and inside the scale range; nothing
     * else.
     */
    protected void setDefaults() {
        visible = true;
        isolated = false;
        insideScalerange = true;
        legendDisplayVisible = false;
        soloSafe = false;
        locked = false;
        selectable = true;
        dimmed = false;
        waiting = false;
        dragged = false;
        visibleInOverview = false;
        dataSetExtensions = false;
    }

    /** Get the data set of this row (null while it cannot be resolved). */
    public abstract I_DataSet getDataSet();

    /** Get the name of the data set of this row. */
    public abstract String getDataSetName();

    /** Return true if this row is (or holds) the model new objects are recorded in. */
    public abstract boolean isRecordable();

    /** Get the filter applied to the objects of this row when it is rendered (may be null). */
    public abstract ObjectFilter getObjectFilter();

    /** Return true if this row is the selected row of its list. */
    public boolean isSelected() {
        return list != null && list.getSelected() == this;
    }

    /** Get the opacity this row is drawn with while it is set apart (isolation or dimming). */
    public double getTransparency() {
        return DIMMED_TRANSPARENCY;
    }

    /** Repaint the list and send an event, when the row belongs to a list. */
    private void changed(int eventType) {
        if (list == null) {
            return;
        }
        list.refreshDisplay();
        if (eventType >= 0) {
            list.fireEvent(eventType, this);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean setVisible(boolean visible) {
        if (this.visible == visible) {
            return false;
        }
        this.visible = visible;
        changed(DataSetList.ITEM_VISIBILITY_CHANGED);
        return true;
    }

    public boolean isIsolated() {
        return isolated;
    }

    public boolean setIsolated(boolean isolated) {
        if (this.isolated == isolated) {
            return false;
        }
        this.isolated = isolated;
        changed(DataSetList.ITEM_ISOLATED_CHANGED);
        return true;
    }

    /** Return true if the view scale lies within the scale range of the row. */
    public boolean isInsideScaleRange() {
        return insideScalerange;
    }

    public boolean setInsideScaleRange(boolean insideScaleRange) {
        if (this.insideScalerange == insideScaleRange) {
            return false;
        }
        this.insideScalerange = insideScaleRange;
        changed(-1);
        return true;
    }

    /** Return true if the legend of the row is shown below it in the list. */
    public boolean isLegendDisplayVisible() {
        return legendDisplayVisible;
    }

    public boolean setLegendDisplayVisible(boolean legendDisplayVisible) {
        if (this.legendDisplayVisible == legendDisplayVisible) {
            return false;
        }
        this.legendDisplayVisible = legendDisplayVisible;
        // The legend changes the height of the row.
        if (list != null) {
            list.refreshStructure();
        }
        changed(-1);
        return true;
    }

    /** Return true if the row stays rendered in solo view even when it is not selected. */
    public boolean isSoloSafe() {
        return soloSafe;
    }

    public boolean setSoloSafe(boolean soloSafe) {
        if (this.soloSafe == soloSafe) {
            return false;
        }
        this.soloSafe = soloSafe;
        changed(DataSetList.ITEM_VISIBILITY_CHANGED);
        return true;
    }

    /** Return true if the objects of the row may not be edited. */
    public boolean isLocked() {
        return locked;
    }

    public boolean setLocked(boolean locked) {
        if (this.locked == locked) {
            return false;
        }
        this.locked = locked;
        changed(DataSetList.ITEM_LOCKED_CHANGED);
        return true;
    }

    /** Return true if the objects of the row can be selected in the viewport. */
    public boolean isSelectable() {
        return selectable;
    }

    public boolean setSelectable(boolean selectable) {
        if (this.selectable == selectable) {
            return false;
        }
        this.selectable = selectable;
        changed(DataSetList.ITEM_SELECTABILITY_CHANGED);
        return true;
    }

    public boolean isDimmed() {
        return dimmed;
    }

    public boolean setDimmed(boolean dimmed) {
        if (this.dimmed == dimmed) {
            return false;
        }
        this.dimmed = dimmed;
        changed(DataSetList.ITEM_DIMMED_CHANGED);
        return true;
    }

    /** Return true while the row is being rendered. */
    public boolean isWaiting() {
        return waiting;
    }

    public boolean setWaiting(boolean waiting) {
        if (this.waiting == waiting) {
            return false;
        }
        this.waiting = waiting;
        changed(-1);
        return true;
    }

    /** Return true if the row is shown in the overview map. */
    public boolean isVisibleInOverview() {
        return visibleInOverview;
    }

    public boolean setVisibleInOverview(boolean visibleInOverview) {
        if (this.visibleInOverview == visibleInOverview) {
            return false;
        }
        this.visibleInOverview = visibleInOverview;
        changed(DataSetList.ITEM_OVERVIEW_CHANGED);
        return true;
    }

    /** Return true if the data set of the row is offered to the extensions. */
    public boolean isDataSetExtensions() {
        return dataSetExtensions;
    }

    /**
     * Set whether the data set of the row is offered to the extensions.
     *
     * @param dataSetExtensions the new state
     * @param notify true to tell the listeners (a change made by the user), false when the state
     *        is read back from the application
     */
    public boolean setDataSetExtensions(boolean dataSetExtensions, boolean notify) {
        if (this.dataSetExtensions == dataSetExtensions) {
            return false;
        }
        this.dataSetExtensions = dataSetExtensions;
        changed(notify ? DataSetList.ITEM_DATASET_IN_EXTENSIONS : -1);
        return true;
    }

}
