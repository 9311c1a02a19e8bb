package com.torvibex.orbitx.uif.legendeditor.components;

import com.torvibex.tool.layout.ItemHolder;

import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model over the rows of the {@link SequencePanel}. The panel changes the rows in place and
 * then calls {@link #fireDataChangedEvent()}.
 */
final class SequenceListModel extends AbstractListModel<ItemHolder> {

    private static final long serialVersionUID = 1L;

    private final List<ItemHolder> items;

    /**
     * @param items the rows, shared with the panel
     */
    SequenceListModel(List<ItemHolder> items) {
        this.items = items;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public ItemHolder getElementAt(int index) {
        return items.get(index);
    }

    /** Tell the list that the rows changed. */
    void fireDataChangedEvent() {
        fireContentsChanged(this, 0, Math.max(0, items.size() - 1));
    }

}
