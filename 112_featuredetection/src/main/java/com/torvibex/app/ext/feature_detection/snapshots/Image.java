/*
 * Pairs a photo image with the object wrapper it was loaded from, so that later snapshot steps can
 * reach both; the two values are stored as given and returned by the getters.
 */
package com.torvibex.app.ext.feature_detection.snapshots;

import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

public class Image {

    private PhotoImage photoImage;
    private ObjectWrapper objectWrapper;

    public Image (PhotoImage photoImage, ObjectWrapper objectWrapper) {

        this.photoImage = photoImage;
        this.objectWrapper = objectWrapper;
    }

    protected PhotoImage getPhotoImage () {

        return photoImage;
    }

    protected ObjectWrapper getObjectWrapper () {

        return objectWrapper;
    }
}
