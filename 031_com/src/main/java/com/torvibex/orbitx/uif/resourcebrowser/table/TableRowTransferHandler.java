/*
 * Lets the rows selected in a resource table side panel be dragged out as a list of files. Swing
 * first asks getSourceActions which actions are allowed, and it is only ever copy. It then calls
 * createTransferable, which builds one File per selected resource from the resource-name part of
 * its data set name. That list is offered in the single Java file-list flavor.
 */
package com.torvibex.orbitx.uif.resourcebrowser.table;

import com.torvibex.orbit.system.dataset.driver.ExtendedResourceName;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags the resources selected in a side panel resource table as a list of files, so they can be
 * dropped on the data set list (which opens them).
 */
public final class TableRowTransferHandler extends TransferHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public int getSourceActions(JComponent component) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent component) {
        // Other components produce null, which Swing treats as nothing to drag.
        if (!(component instanceof ResourceTableSidePanel)) {
            return null;
        }
        Resource[] resources = ((ResourceTableSidePanel) component).getSelectedResources();
        final List<File> files = new ArrayList<File>();
        for (int i = 0; i < resources.length; i++) {
            // The data set name is parsed by ExtendedResourceName, and only its resource-name part
            // becomes the file path.
            files.add(new File(new ExtendedResourceName(resources[i].getDataSetName()).getResourceName()));
        }
        // An empty selection returns null, so no drag starts. The list is built here, so later
        // selection changes do not alter what was dragged.
        return files.isEmpty() ? null : new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                // Any flavor other than the file list is refused with the exception that
                // Transferable requires.
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return files;
            }
        };
    }
}
