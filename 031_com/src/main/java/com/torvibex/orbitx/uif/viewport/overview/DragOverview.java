package com.torvibex.orbitx.uif.viewport.overview;

import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.tool.message.Message;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Accepts datasets dragged from the dataset list onto the overview. The dataset list drags the
 * name of a dataset; the listeners get the matching item of the list.
 */
public final class DragOverview extends DropTargetAdapter {

    /**
     * Listener for datasets dropped on the overview.
     */
    public interface DropListener {
        /** Called when a dataset of the list was dropped on the overview. */
        public void dataSetDropped(DataSetItem item);
    }

    private DataSetList dataSetList;
    private ArrayList<DropListener> listeners;

    /**
     * Make a component of the overview accept datasets of a list.
     * @param component - the component of the overview
     * @param dataSetList - the dataset list the datasets are dragged from
     */
    public DragOverview(JComponent component, DataSetList dataSetList) {
        this.dataSetList = dataSetList;
        this.listeners = new ArrayList<DropListener>();
        new DropTarget(component, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
    }

    /** Add a drop listener. */
    public void addListener(DropListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Accept a dataset name and tell the listeners the item of the list. */
    @Override
    public void drop(DropTargetDropEvent event) {
        Transferable transferable = event.getTransferable();
        if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            event.rejectDrop();
            return;
        }
        try {
            event.acceptDrop(DnDConstants.ACTION_COPY);
            String name = (String) transferable.getTransferData(DataFlavor.stringFlavor);
            DataSetItem item = dataSetList.find(name);
            if (item != null) {
                for (DropListener listener : listeners.toArray(new DropListener[0])) {
                    listener.dataSetDropped(item);
                }
            }
            event.dropComplete(item != null);
        } catch (Exception e) {
            Message.printError("DragOverview", e, "Error while dropping on the overview");
            event.dropComplete(false);
        }
    }
}
