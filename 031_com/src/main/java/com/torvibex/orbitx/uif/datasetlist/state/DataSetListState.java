package com.torvibex.orbitx.uif.datasetlist.state;

import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A named snapshot of the display flags of the rows of a {@link DataSetList}: which data sets
 * and models are visible, selectable, locked, dimmed, isolated or expanded. Applying it to a
 * list restores those flags on the rows of the same data sets.
 */
public final class DataSetListState {

    /** The flags of one data set row and its model rows. */
    private static final class ItemState {
        boolean visible;
        boolean selectable;
        boolean locked;
        boolean dimmed;
        boolean isolated;
        boolean soloSafe;
        boolean collapsed;
        boolean legendDisplayVisible;
        HashMap<Long, Boolean> visibleModels = new HashMap<Long, Boolean>();
    }

    private String name;
    /** The states by data set name, in list order */
    private final LinkedHashMap<String, ItemState> states = new LinkedHashMap<String, ItemState>();

    /**
     * Take a snapshot of the rows of a list.
     *
     * @param list the list
     * @param name the name of the snapshot
     */
    public DataSetListState(DataSetList list, String name) {
        this.name = name;
        capture(list);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Replace the snapshot with the current flags of the rows of a list. */
    public void capture(DataSetList list) {
        states.clear();
        for (DataSetItem item : list.list()) {
            states.put(item.getDataSetName(), createState(item, item.isVisible()));
        }
    }

    private static ItemState createState(DataSetItem item, boolean visible) {
        ItemState state = new ItemState();
        state.visible = visible;
        state.selectable = item.isSelectable();
        state.locked = item.isLocked();
        state.dimmed = item.isDimmed();
        state.isolated = item.isIsolated();
        state.soloSafe = item.isSoloSafe();
        state.collapsed = item.isCollapsed();
        state.legendDisplayVisible = item.isLegendDisplayVisible();
        for (ModelItem modelItem : item.getModelItems()) {
            state.visibleModels.put(modelItem.getModel().getId(), visible && modelItem.isVisible());
        }
        return state;
    }

    /**
     * Add the row of a data set that was added to another list; it is hidden in this snapshot
     * until the user shows it here.
     */
    public void addDataSet(DataSetItem item) {
        if (!states.containsKey(item.getDataSetName())) {
            states.put(item.getDataSetName(), createState(item, false));
        }
    }

    /** Remove a data set that was removed from another list. */
    public void removeDataSet(String dataSetName) {
        states.remove(dataSetName);
    }

    /**
     * Restore the flags of the snapshot on the rows of a list. Rows of data sets the snapshot
     * does not hold are hidden. The listeners are told once, at the end.
     */
    public void apply(DataSetList list) {
        list.setUpdating(true);
        try {
            for (DataSetItem item : list.list()) {
                ItemState state = states.get(item.getDataSetName());
                if (state == null) {
                    item.setVisible(false);
                    continue;
                }
                item.setVisible(state.visible);
                item.setSelectable(state.selectable);
                item.setLocked(state.locked);
                item.setDimmed(state.dimmed);
                item.setIsolated(state.isolated);
                item.setSoloSafe(state.soloSafe);
                item.setCollapsed(state.collapsed);
                item.setLegendDisplayVisible(state.legendDisplayVisible);
                for (ModelItem modelItem : item.getModelItems()) {
                    Boolean visible = state.visibleModels.get(modelItem.getModel().getId());
                    if (visible != null) {
                        modelItem.setVisible(visible.booleanValue());
                    }
                }
            }
        } finally {
            list.setUpdating(false);
        }
    }

}
