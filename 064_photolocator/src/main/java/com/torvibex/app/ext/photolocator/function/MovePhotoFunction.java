package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * Moves the selected photo, already on the map, to where the user clicks.
 */
public class MovePhotoFunction extends MapClickPhotoFunction {

    /** The name of the function. */
    public static final String NAME = "MovePhoto";

    /**
     * @param group The group of the function.
     */
    public MovePhotoFunction(PhotoFunctionGroup group) {
        super(group, NAME, "photolocator.function.move", "Move", "Move the photo to where you click on the map.");
    }

    @Override
    protected boolean isEnabled(Photo selected) {
        return selected != null && this.group.getMap().isEditable() && this.group.getMap().hasPhoto(selected);
    }

    @Override
    protected void clicked(Photo photo, Coordinate point) throws Exception {
        this.group.getPhotoLocator().movePhoto(photo, point);
    }
}
