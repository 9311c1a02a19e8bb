package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbitx.uif.util.FileSelection;

/**
 * Exports the located photos of the list to a KMZ file the user chooses.
 */
public class ExportToKMZFunction extends AbstractPhotoFunction {

    /** The name of the function. */
    public static final String NAME = "ExportToKMZ";

    /**
     * @param group The group of the function.
     */
    public ExportToKMZFunction(PhotoFunctionGroup group) {
        super(group, NAME, "photolocator.function.kmz", "Export to KMZ", "Export the located photos to a KMZ file.");
    }

    @Override
    protected boolean isEnabled(Photo selected) {
        return this.group.getPhotoBrowser().getPhotoList().getPhotoCount() > 0;
    }

    @Override
    protected void run(Photo selected) throws Exception {
        String file = FileSelection.selectWriteFile(getAction().getLabel(), this.group.getPhotoBrowser().getComponent(), null,
                new String[] {"kmz"}, "KMZ (Google Earth)");
        if (file != null) {
            this.group.getPhotoLocator().exportToKMZ(file);
        }
    }
}
