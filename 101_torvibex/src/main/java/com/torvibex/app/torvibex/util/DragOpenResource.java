package com.torvibex.app.torvibex.util;

import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.tool.message.Message;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets resources be opened by dragging files onto components (the map viewers) and onto the
 * dataset list: the names of the dropped files are handed to a {@link Target}.
 */
public final class DragOpenResource implements DataSetList.DropListener {

    /**
     * Receives the files dropped to be opened.
     */
    public interface Target {

        /**
         * Files were dropped.
         *
         * @param fileNames the names of the dropped files
         */
        void droppedFiles(String[] fileNames);
    }

    private final Target target;

    /**
     * Make components drop targets for files.
     *
     * @param components the components that accept dropped files
     * @param target     told of the dropped files
     */
    public DragOpenResource(List<?> components, Target target) {
        this.target = target;
        for (Object component : components) {
            new DropTarget((Component) component, DnDConstants.ACTION_COPY, new FileDropHandler(), true);
        }
    }

    /**
     * Open files as if they were dropped.
     *
     * @param files the names of the files
     */
    public void dropFiles(List files) {
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            Object file = files.get(i);
            names[i] = (file instanceof File) ? ((File) file).getPath() : String.valueOf(file);
        }
        if (names.length > 0) {
            target.droppedFiles(names);
        }
    }

    /** Accepts dropped files and hands them on. */
    private final class FileDropHandler extends DropTargetAdapter {

        @Override
        public void drop(DropTargetDropEvent event) {
            Transferable transferable = event.getTransferable();
            if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                event.rejectDrop();
                return;
            }
            event.acceptDrop(DnDConstants.ACTION_COPY);
            try {
                List<?> files = (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                dropFiles(new ArrayList<Object>(files));
                event.dropComplete(true);
            } catch (Exception e) {
                Message.printError("DragOpenResource", e, "Unable to read the dropped files");
                event.dropComplete(false);
            }
        }
    }
}
