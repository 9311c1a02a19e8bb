/*
 * Adds a "Show Photo" popup entry that opens the selected photo's file through
 * Document.openDocument. The constructor creates one ToolAction with this object as its listener,
 * and updateEnabled enables it only while a photo is selected. The toolbar hook adds nothing, so
 * the popup is the only place the action appears.
 */
package com.torvibex.app.ext.inventory_suite.photo;

import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.app.gps_photography.function.PhotoFunctionGroup;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.component.OToolBar;

import java.io.File;
import java.io.IOException;

import javax.swing.JPopupMenu;

/**
 * Classe qui permet d'afficher la photo originale.
 */
public class ShowPhotoFunction implements I_PhotoFunction, ToolAction.Listener {

    /**
     * The name of the Function, {@value #NAME}.
     */
    public static final String NAME = "ShowPhoto";
    private static final String CLASS_NAME = "ShowPhotoFunction";
    private ToolAction action;
    private PhotoFunctionGroup photoFunctionGroup;

    public ShowPhotoFunction(PhotoFunctionGroup photoFunctionGroup) {
        this.photoFunctionGroup = photoFunctionGroup;

        // The action is created once, with this object as its listener, so its events arrive in
        // actionPerformed.
        action = ToolActionFactory.create("",
                "inventarisatie_suite.function.show",
                "Show Photo",
                "Show the photo",
                this);
    }

    @Override
    public void updateEnabled() {
        Photo photo;
        photo = photoFunctionGroup.getPhotoBrowser().getSelectedPhoto();
        action.setEnabled(photo != null);
    }

    @Override
    public void addToToolbar(OToolBar toolBar, boolean mini) {
        //intentionally empty
    }

    @Override
    public void addToPopup(JPopupMenu popup) {
        action.addTo(popup);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public ToolAction getAction() {
        return action;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void actionPerformed(ToolAction action) {
        // Events from any action other than the one built in the constructor are ignored.
        if (action == this.action) {
            Photo photo;

            photo = photoFunctionGroup.getPhotoBrowser().getSelectedPhoto();
            // With no selected photo there is nothing to open, so the method returns silently.
            if (photo == null) {
                return;
            }

            String path = photo.getFile().getPath();
            try {
                // The path is resolved to its canonical form before opening, so a relative
                // "photos/a.jpg" becomes an absolute path under the working directory.
                // getCanonicalPath can itself throw IOException, which is logged the same way as a
                // failure to open the file.
                Document.openDocument(new File(path).getCanonicalPath());
            } catch (IOException ex) {
                Message.printError(CLASS_NAME, ex, "Error bij openen van een foto.");
            }
        }
    }
}
