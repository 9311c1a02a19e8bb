package com.torvibex.app.ext.panorama.client;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

/**
 * Class to keep the navigation of a photo viewer in a list of alternative photos found for a
 * point of view: the photo shown first is the first of the list, next and previous step through
 * the list and show the photo looking at the focus coordinate.
 */
public final class NavigationAlternativeImages {

    /**
     * The photo viewer navigating.
     */
    private final PhotoViewer viewer;

    /**
     * The focus coordinate of all the photos of the list (may be null).
     */
    private final CRSCoordinate focusCoordinate;

    /**
     * The alternative photos.
     */
    private ObjectWrapper[] photos;

    /**
     * Index of the photo shown.
     */
    private int currentIndex;

    /**
     * Creation of a new NavigationAlternativeImages object.
     * @param viewer The photo viewer navigating.
     * @param focusCoordinate The focus coordinate of the photos (may be null).
     * @param photos The alternative photos (null is an empty list).
     */
    public NavigationAlternativeImages(PhotoViewer viewer, CRSCoordinate focusCoordinate, ObjectWrapper[] photos) {
        this.viewer = viewer;
        this.focusCoordinate = focusCoordinate;
        setPhotoList(photos);
    }

    /**
     * Get the photos list (the array itself).
     * @return Photos list.
     */
    public ObjectWrapper[] getPhotoList() {
        return photos;
    }

    /**
     * Replace the photos list; the first photo becomes the one shown.
     * @param photos The photos (null is an empty list).
     */
    public void setPhotoList(ObjectWrapper[] photos) {
        this.photos = (photos == null) ? new ObjectWrapper[0] : photos;
        this.currentIndex = 0;
    }

    /**
     * Get the focus coordinate.
     * @return The focus coordinate (may be null).
     */
    public CRSCoordinate getFocusCoordinate() {
        return focusCoordinate;
    }

    /**
     * Get the index of the photo shown.
     * @return the index
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Check if the photo shown is not the last one.
     * @return 'true' when there is a next photo.
     */
    public boolean canBeNextPhoto() {
        return photos.length > 1 && currentIndex < photos.length - 1;
    }

    /**
     * Check if the photo shown is not the first one.
     * @return 'true' when there is a previous photo.
     */
    public boolean canBePreviousPhoto() {
        return photos.length > 1 && currentIndex > 0;
    }

    /**
     * Go to the next photo.
     */
    public void nextPhoto() {
        if (!canBeNextPhoto()) {
            return;
        }
        currentIndex++;
        navigate("next");
    }

    /**
     * Go to the previous photo.
     */
    public void previousPhoto() {
        if (!canBePreviousPhoto()) {
            return;
        }
        currentIndex--;
        navigate("previous");
    }

    /**
     * Select a photo of the list from the sidebar. A null or unknown photo changes nothing.
     * @param selection Photo to select.
     */
    public void selectPhotoFromSidebar(ObjectWrapper selection) {
        if (selection == null) {
            return;
        }
        for (int i = 0; i < photos.length; i++) {
            /* A photo is the same when its dataset name, model and object id are. */
            if (photos[i] != null && photos[i].getObjectId() == selection.getObjectId() && photos[i].getModelId() == selection.getModelId()
                    && photos[i].getDataSetName().equals(selection.getDataSetName())) {
                currentIndex = i;
                navigate("select");
                return;
            }
        }
    }

    /* Shows the current photo; errors are logged. */
    private void navigate(String how) {
        try {
            Message.print("NavigationAlternativeImages", "Navigate to new photo (" + how + ")");
            viewer.navigateTo(photos[currentIndex], focusCoordinate);
        } catch (Exception exception) {
            Message.printError("NavigationAlternativeImages", exception, "Error while navigating to an alternative photo");
        }
    }
}
