package com.torvibex.tool.ui;

import com.torvibex.tool.message.Message;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URI;
import java.util.List;

import javax.swing.JTextField;

/**
 * Lets files and text be dropped on a text field. The dropped file path (or text) is put in the
 * field and the listener is asked to accept it; a refused drop restores the previous text.
 */
public class DropTextField extends DropTargetAdapter {

    /**
     * Told about each drop on the field.
     */
    public static interface TargetListener {

        /**
         * Called after the dropped path has been put in the field.
         *
         * @param field The field that received the drop.
         * @return True to keep the new text, false to restore the previous text.
         */
        boolean dropText(JTextField field);
    }

    /** The field receiving drops. */
    private final JTextField field;
    /** The listener asked to accept drops. */
    private final TargetListener listener;

    /**
     * Makes the field a drop target; this replaces the field's own text drop handling.
     *
     * @param field    The text field.
     * @param listener The listener asked to accept each drop.
     */
    public DropTextField(JTextField field, TargetListener listener) {
        this.field = field;
        this.listener = listener;
        field.setDropTarget(new DropTarget(field, DnDConstants.ACTION_COPY, this, true));
    }

    @Override
    public void dragEnter(DropTargetDragEvent event) {
        checkDrag(event);
    }

    @Override
    public void dragOver(DropTargetDragEvent event) {
        checkDrag(event);
    }

    @Override
    public void drop(DropTargetDropEvent event) {
        if (!field.isEnabled() || !(event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                || event.isDataFlavorSupported(DataFlavor.stringFlavor))) {
            event.rejectDrop();
            return;
        }
        event.acceptDrop(DnDConstants.ACTION_COPY);
        boolean accepted = false;
        try {
            String text = getDroppedText(event.getTransferable());
            if (text != null) {
                String previous = field.getText();
                field.setText(text);
                accepted = listener.dropText(field);
                if (!accepted) {
                    field.setText(previous);
                }
            }
        } catch (Exception ex) {
            Message.printError("DropTextField", ex, "Error while dropping on a text field");
        }
        event.dropComplete(accepted);
    }

    /**
     * Accepts a drag of files or text over an enabled field, rejects anything else.
     */
    private void checkDrag(DropTargetDragEvent event) {
        if (field.isEnabled() && (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                || event.isDataFlavorSupported(DataFlavor.stringFlavor))) {
            event.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            event.rejectDrag();
        }
    }

    /**
     * @return The path of the first dropped file, or the dropped text (a file URI is turned into
     * its path), or null when nothing usable was dropped.
     */
    private static String getDroppedText(Transferable transferable) throws Exception {
        if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            List<?> files = (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            if (!files.isEmpty()) {
                return ((File) files.get(0)).getAbsolutePath();
            }
        }
        if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            String text = (String) transferable.getTransferData(DataFlavor.stringFlavor);
            if (text == null) {
                return null;
            }
            // File managers may drop a list of URIs, one a line; the first one is used.
            text = text.trim();
            int eol = text.indexOf('\n');
            if (eol >= 0) {
                text = text.substring(0, eol).trim();
            }
            if (text.startsWith("file:")) {
                return new File(new URI(text)).getAbsolutePath();
            }
            return text;
        }
        return null;
    }
}
