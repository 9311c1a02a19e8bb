/*
 * Adds a "Remove Photo" popup entry that unlinks the selected photo from the client's currently
 * selected object. When the action fires, the photo's name is passed with the object's theme and
 * id to the client, which removes the link. The path that call returns becomes the panel's
 * directory. The object is then looked up again by data set and id to refresh its position and
 * photo list, the viewport is repainted, and the first photo in the browser's list is selected.
 * Any exception along the way is logged and ends the operation, so the later steps are left
 * undone.
 */
package com.torvibex.app.ext.inventory_suite.photo;

import com.torvibex.app.ext.inventory_suite.panels.FotoPanel;
import com.torvibex.app.gps_photography.function.I_PhotoFunction;
import com.torvibex.app.gps_photography.function.PhotoFunctionGroup;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.component.OToolBar;

import java.io.File;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * Classe qui permet de supprimer une photo associée à l'objet sélecionné.
 */
public class RemovePhotoFunction implements I_PhotoFunction, ToolAction.Listener {

    /**
     * The name of the Function, {@value #NAME}.
     */
    public static final String NAME = "RemovePhoto";
    private static final String CLASS_NAME = "RemovePhotoFunction";
    private ToolAction action;
    private PhotoFunctionGroup photoFunctionGroup;
    /**
     * This panel's client supplies the selected object, its theme and the link removal, and the
     * panel's directory is reset after each removal.
     */
    private FotoPanel fotoPanel;

    public RemovePhotoFunction(PhotoFunctionGroup photoFunctionGroup, FotoPanel fotoPanel) {
        this.photoFunctionGroup = photoFunctionGroup;
        this.fotoPanel = fotoPanel;

        action = ToolActionFactory.create("",
                "inventarisatie_suite.function.remove",
                "Remove Photo",
                "Remove the photo",
                this);
    }

    @Override
    public void updateEnabled() {
        Photo photo;
        photo = photoFunctionGroup.getPhotoBrowser().getSelectedPhoto();
        // The action is enabled only while a photo is selected, matching the null check in
        // actionPerformed.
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
        // Only the action created in the constructor is handled; other actions are ignored.
        if (action == this.action) {
            try {
                Photo photo = photoFunctionGroup.getPhotoBrowser().getSelectedPhoto();
                if (photo == null) {
                    return;
                }

                String fileName = photo.getName();
                // The name is the key passed to the removal call, so a photo without a name stops
                // here and nothing is removed.
                if (fileName == null) {
                    return;
                }

                String uuid = fotoPanel.getClient().getSelectedObjectId();
                String theme = fotoPanel.getClient().getObjectTheme();

                Message.print(CLASS_NAME, "Delete link-photo : " + fileName);

                // remove the link between the photo and the object
                String path = fotoPanel.getClient().removeFotoCycloUitsnede(theme, uuid, fileName);
                // The path returned by the removal call becomes the panel's directory.
                fotoPanel.setDirectory(new File(path));

                // refresh the object's position and photo list
                String dataSetName = fotoPanel.getClient().getDataSetNameByTheme(theme);
                // The object is found again by the data set name of its theme and its id. Its
                // current object is then passed to both refresh calls, so its position and photo
                // list reflect the removal.
                ObjectWrapper objWrapper = fotoPanel.getClient().findObject(dataSetName, uuid);
                fotoPanel.getClient().setPositieInventarisatie(objWrapper.getObject());
                fotoPanel.getClient().setLijstMetFotosCyclos(theme, uuid, objWrapper.getObject());

                fotoPanel.getClient().getClientManager().getViewportComponent().getComponent().repaint();

                // select the first photo
                List<Photo> photoList = photoFunctionGroup.getPhotoBrowser().getPhotoList().listPhotos();
                // The browser's list is read only after the refresh calls, and its first photo is
                // selected. With an empty list, no selection is made.
                if (photoList.size() > 0) {
                    Photo firstPhoto = photoList.get(0);
                    photoFunctionGroup.getPhotoBrowser().getPhotoList().select(firstPhoto);
                }
            } catch (Exception ex) {
                Message.printError(CLASS_NAME, ex, "Error while removing photo");
            }
        }
    }
}
