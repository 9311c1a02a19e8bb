package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * Places the selected photo, not yet on the map, where the user clicks.
 */
public class PlacePhotoFunction extends MapClickPhotoFunction {

    /** The name of the function. */
    public static final String NAME = "PlacePhoto";

    /**
     * @param group The group of the function.
     */
    public PlacePhotoFunction(PhotoFunctionGroup group) {
        super(group, NAME, "photolocator.function.place", "Place", "Place the photo where you click on the map.");
    }

    @Override
    protected boolean isEnabled(Photo selected) {
        return selected != null && this.group.getMap().isEditable() && !this.group.getMap().hasPhoto(selected);
    }

    @Override
    protected void clicked(Photo photo, Coordinate point) throws Exception {
        this.group.getPhotoLocator().placePhoto(photo, point);
    }
}
