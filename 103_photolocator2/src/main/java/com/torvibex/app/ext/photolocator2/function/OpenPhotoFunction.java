/*
 * Wraps one tool action that hands the file of the photo selected in the locator's browser to the
 * system document opener. The toolbar button and popup item share that action. It is enabled only
 * while a photo is selected. actionPerformed reads the selection again when fired, so a selection
 * that is gone by then is simply ignored.
 */
package com.torvibex.app.ext.photolocator2.function;

import com.torvibex.app.ext.photolocator.PhotoLocator;
import com.torvibex.app.ext.photolocator.function.I_PhotoFunction;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.message.Message;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Opens the selected photo with the viewer of the system.
 */
public class OpenPhotoFunction implements I_PhotoFunction, ToolAction.Listener {

    /** The name of the function. */
    public static final String NAME = "OpenPhoto";

    private final PhotoLocator photoLocator;
    private final ToolAction action;

    /**
     * @param photoLocator The photo locator whose selected photo is opened.
     */
    public OpenPhotoFunction(PhotoLocator photoLocator) {
        this.photoLocator = photoLocator;
        this.action = ToolActionFactory.create("", "photolocator.function.open", "Open", "Open the photo in the photo viewer.", this);
        // The enabled state starts from whatever is selected at construction time.
        updateEnabled();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ToolAction getAction() {
        return this.action;
    }

    @Override
    public void updateEnabled() {
        this.action.setEnabled(this.photoLocator.getBrowser().getSelectedPhoto() != null);
    }

    @Override
    public void addToToolbar(JToolBar toolbar, boolean small) {
        // The first flag passed to createButton is true unless a small button is asked for and the
        // action has an icon.
        toolbar.add(this.action.createButton(!small || this.action.getIcon() == null, true, true));
    }

    @Override
    public void addToPopup(JPopupMenu menu) {
        this.action.addTo(menu);
    }

    @Override
    public void actionPerformed(ToolAction receiver) {
        Photo photo = this.photoLocator.getBrowser().getSelectedPhoto();
        // Events from other actions, and a click with nothing selected, end here without any
        // message.
        if (receiver != this.action || photo == null) {
            return;
        }
        try {
            // The canonical path makes the path absolute and resolves links before the system
            // opener gets it.
            Document.openDocument(photo.getFile().getCanonicalPath());
        } catch (Exception e) {
            // A failure to open is only logged; unlike the copy function, no dialog is shown.
            Message.printError(NAME, e, "Error while opening photo " + photo.getName());
        }
    }
}
