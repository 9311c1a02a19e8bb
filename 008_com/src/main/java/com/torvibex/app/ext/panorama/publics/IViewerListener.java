package com.torvibex.app.ext.panorama.publics;

/**
 * A listener told when the photo viewers of a panorama viewer change.
 */
public interface IViewerListener {

    /**
     * A photo viewer was opened or closed, or the photos shown changed.
     * @param viewer the panorama viewer
     */
    public void changedViewers(IPanoramaViewer viewer);

    /**
     * A photo viewer changed its mode (pan, select, image or point cloud view).
     * @param viewer the panorama viewer
     * @param photoViewer the photo viewer whose mode changed
     */
    public void changedViewerMode(IPanoramaViewer viewer, IPhotoViewer photoViewer);
}
