package com.torvibex.app.ext.panorama.client.action;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewPositionListener;
import com.torvibex.orbitx.uif.viewer.Viewer;

import java.util.ArrayList;

/**
 * Keeps the field of view of the photo viewers drawn on the map up to date: it follows the view
 * position of every photo viewer of a panorama viewer and repaints the map viewport when one
 * turns, zooms or moves.
 */
public final class UpdateFieldOfView implements IViewerListener, ViewPositionListener {
    private final PanoramaViewer panoramaViewer;
    /** The viewers followed. */
    private final ArrayList<Viewer> viewers = new ArrayList<Viewer>();

    /**
     * Start following the photo viewers of a panorama viewer.
     * @param panoramaViewer the panorama viewer
     */
    public UpdateFieldOfView(PanoramaViewer panoramaViewer) {
        this.panoramaViewer = panoramaViewer;
        panoramaViewer.addViewerListener(this);
        follow();
    }

    /* Follows the viewers now open and forgets the closed ones. */
    private void follow() {
        ArrayList<Viewer> open = new ArrayList<Viewer>();
        for (Viewer viewer : panoramaViewer.getViewers()) {
            open.add(viewer);
            if (!viewers.contains(viewer)) {
                viewer.addViewPositionListener(this);
                viewers.add(viewer);
            }
        }
        for (Viewer viewer : new ArrayList<Viewer>(viewers)) {
            if (!open.contains(viewer)) {
                viewer.removeViewPositionListener(this);
                viewers.remove(viewer);
            }
        }
    }

    @Override
    public final void changedViewers(IPanoramaViewer viewer) {
        follow();
        panoramaViewer.repaintViewport();
    }

    @Override
    public final void changedViewerMode(IPanoramaViewer viewer, IPhotoViewer photoViewer) {
        panoramaViewer.repaintViewport();
    }

    @Override
    public final void changedViewPosition(MapViewer viewer) {
        panoramaViewer.repaintViewport();
    }
}
