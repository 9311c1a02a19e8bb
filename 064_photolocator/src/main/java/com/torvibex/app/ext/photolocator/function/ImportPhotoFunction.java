package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.setting.Settings;

/**
 * Lists the photos of a folder the user chooses and places on the map those that carry a GPS
 * location.
 */
public class ImportPhotoFunction extends AbstractPhotoFunction {

    /** The name of the function. */
    public static final String NAME = "ImportPhoto";

    /**
     * @param group The group of the function.
     */
    public ImportPhotoFunction(PhotoFunctionGroup group) {
        super(group, NAME, "photolocator.function.import", "Import", "Import the photos of a folder.");
    }

    @Override
    protected boolean isEnabled(Photo selected) {
        return true;
    }

    @Override
    protected void run(Photo selected) throws Exception {
        String directory = FileSelection.selectReadDirectory(getAction().getLabel(), this.group.getPhotoBrowser().getComponent(), null);
        if (directory == null) {
            return;
        }
        this.group.getPhotoLocator().setImportDirectory(directory);
        int placed = this.group.getPhotoLocator().locateImportedPhotos();
        MessageDialog.showInfoDialog(this.group.getPhotoBrowser().getComponent(),
                Settings.getLanguage("photolocator.function.import.placed", "Photos placed on the map from their GPS location: ") + placed,
                getAction().getLabel());
    }
}
