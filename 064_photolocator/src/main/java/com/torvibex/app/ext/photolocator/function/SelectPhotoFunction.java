package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.photo.Photo;

/**
 * Selects the object of the selected photo on the map.
 */
public class SelectPhotoFunction extends AbstractPhotoFunction {

    /** The name of the function. */
    public static final String NAME = "SelectPhoto";

    /**
     * @param group The group of the function.
     */
    public SelectPhotoFunction(PhotoFunctionGroup group) {
        super(group, NAME, "photolocator.function.select", "Select on map", "Select the object of the photo on the map.");
    }

    @Override
    protected boolean isEnabled(Photo selected) {
        return selected != null && this.group.getMap().isReady() && this.group.getMap().hasPhoto(selected);
    }

    @Override
    protected void run(Photo selected) {
        if (selected != null) {
            this.group.getPhotoLocator().selectOnMap(selected);
        }
    }
}
