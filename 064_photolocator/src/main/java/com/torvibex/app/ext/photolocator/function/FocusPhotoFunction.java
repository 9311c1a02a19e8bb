package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.photo.Photo;

/**
 * Shows the object of the selected photo in the middle of the map (and selects it).
 */
public class FocusPhotoFunction extends AbstractPhotoFunction {

    /** The name of the function. */
    public static final String NAME = "FocusPhoto";

    /**
     * @param group The group of the function.
     */
    public FocusPhotoFunction(PhotoFunctionGroup group) {
        super(group, NAME, "photolocator.function.focus", "Show on map", "Show the photo in the middle of the map.");
    }

    @Override
    protected boolean isEnabled(Photo selected) {
        return selected != null && this.group.getMap().isReady() && this.group.getMap().hasPhoto(selected);
    }

    @Override
    protected void run(Photo selected) {
        if (selected != null) {
            this.group.getPhotoLocator().focusOnMap(selected);
        }
    }
}
