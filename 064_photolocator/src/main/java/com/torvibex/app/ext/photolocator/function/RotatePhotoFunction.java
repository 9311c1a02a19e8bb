package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * Turns the selected photo, on the map, to look towards where the user clicks.
 */
public class RotatePhotoFunction extends MapClickPhotoFunction {

    /** The name of the function. */
    public static final String NAME = "RotatePhoto";

    /**
     * @param group The group of the function.
     */
    public RotatePhotoFunction(PhotoFunctionGroup group) {
        super(group, NAME, "photolocator.function.rotate", "Rotate", "Turn the photo towards where you click on the map.");
    }

    @Override
    protected boolean isEnabled(Photo selected) {
        return selected != null && this.group.getMap().isEditable() && this.group.getMap().hasPhoto(selected);
    }

    @Override
    protected void clicked(Photo photo, Coordinate point) throws Exception {
        this.group.getPhotoLocator().rotatePhoto(photo, point);
    }
}
