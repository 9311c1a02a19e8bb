package com.torvibex.app.ext.photolocator.dataset;

import com.torvibex.app.ext.photolocator.photo.Photo;

/**
 * Lets a user of a map interface allow or refuse the changes made on the map for photos, and
 * know when they are done.
 */
public interface I_EditHook {

    /**
     * Asked before the object of a photo is added, moved, turned or removed.
     *
     * @param photo The photo.
     * @return False to refuse the change.
     */
    public boolean beforeEdit(Photo photo);

    /**
     * Told once the object of a photo was changed.
     *
     * @param photo The photo.
     */
    public void afterEdit(Photo photo);
}
