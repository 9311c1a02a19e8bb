/*
 * Moves the photo viewer between nearby photos during navigation playback and computes a starting
 * pan for spherical photos. Playback state is kept as the navigationPlaying and navigationExit
 * properties on the MapViewer rather than in this object. moveWhenPlaying picks the next photo by
 * stepping through sorted photo ids for planar photos, or through NearbyPhotos for spherical ones.
 * It then opens that photo through the resource view and synchronizes the workspace views.
 * getSphericalPanInDrivingDirection chooses a neighbouring photo by id order and returns the pan
 * angle of the vector toward it.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.publisher.publics.M3DResourceUtil;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;

public class PhotoSpatialViewer {

    private MobileResourceView resourceView;
    private MapViewer mapViewer;

    public PhotoSpatialViewer(MobileResourceView resourceView, MapViewer mapViewer) {
        this.resourceView = resourceView;
        this.mapViewer = mapViewer;
    }

    public boolean isNavigationPlaying() {
        Object property = mapViewer.getProperty("navigationPlaying");
        if (property == null) {
            return false;
        }
        // The property's string form is parsed with false as the default, and an unset property
        // also reads as false.
        return Numbers.getBoolean("" + property, false);
    }

    public void setNavigationPlaying(boolean value) {
        mapViewer.setProperty("navigationPlaying", value);
    }

    public void setNavigationExit(boolean value) {
        mapViewer.setProperty("navigationExit", value);
    }

    /**
     * Maps a position in the sorted id list back to a photo. Out-of-range indexes return null, and
     * the id is found by linear search, with the first match winning. An id that has no photo in
     * the list, such as the current photo's id added separately, also returns null.
     */
    private static PhotoObject getPhotoAt(int index, ArrayList<String> idList, ArrayList<PhotoObject> photos) {
        if (index < 0) {
            return null;
        } else if (index >= idList.size()) {
            return null;
        }
        String id = idList.get(index);
        for (int i = 0; i < photos.size(); i++) {
            PhotoObject photoObject = photos.get(i);
            if (photoObject.photoId.equals(id)) {
                return photoObject;
            }
        }
        return null;
    }

    private ViewLayer showSphericalPhoto(PhotoObject photoObject, Double pan) {
        try {
            // Opens the photo with the given pan in photo_spherical mode; any failure is logged
            // and turned into null.
            ViewLayer vlayer = resourceView.showPhoto(photoObject, null, null, null, pan, "photo_spherical");
            return vlayer;
        } catch (Exception e) {
            Message.printError("PhotoSpatialViewer", e, "Error opening new spherical-photo.");
            return null;
        }
    }

    private ViewLayer showPlanarPhoto(PhotoObject photoObject, Double zoom) {
        try {
            // Only the zoom is passed when opening a planar photo.
            ViewLayer vlayer = resourceView.showPhoto(photoObject, null, zoom, null, null, null);

            if (vlayer == null) {
                Message.printError("PhotoSpatialViewer", null, "Found a photo, but failed to play it.");
                return null;
            } else {
                Message.printDebug("PhotoSpatialViewer", "Photo is ready for playing.");
            }
            // Clears the resource's focus photo once a planar photo has opened. PhotoGroupLayer
            // outlines only the planar photo equal to the focus photo.
            resourceView.getResource().setFocusPhoto(null);

            return vlayer;

        } catch (Exception e) {
            Message.printError("PhotoSpatialViewer", e, "Error opening new planar-photo.");
            return null;
        }
    }

    public boolean moveWhenPlaying(boolean navigateBackward, int count) throws Exception {

        // A pending next photo means an earlier move is still loading, so the call returns true
        // without moving.
        PhotoObject nextPhotoObject = resourceView.getNextPhotoObject();
        if (nextPhotoObject != null) {
            Message.print("PhotoSpatialViewer", "Still loading...");
            return true;
        }

        PhotoObject photoObject = resourceView.getPhotoObject();
        if (photoObject == null) {
            Message.printError("PhotoSpatialViewer", null, "No photo object found!");
            return false;
        }
        boolean renderModePlanar = photoObject.isPlanarPhoto();
        ArrayList<PhotoObject> nearbyPhotos = resourceView.getNearbyPhotosForPlay(photoObject);
        if ((nearbyPhotos == null) || (nearbyPhotos.size() == 0)) {
            Message.printError("PhotoSpatialViewer", null, "No nearby locations found!");
            return false;
        }

        // Planar photos step by sorted id, while spherical photos are delegated to NearbyPhotos
        // with a signed count.
        if (renderModePlanar) {

            ArrayList<String> idList = new ArrayList<String>();
            for (PhotoObject it : nearbyPhotos) {
                idList.add(it.photoId);
            }
            // The current id is added if absent, so indexOf always finds a position for it.
            if (!idList.contains(photoObject.photoId)) {
                idList.add(photoObject.photoId);
            }
            Collections.sort(idList, new PhotoIdSorter());
            // Example: if the ids sort as [p1, p2, p3] with p2 current and a count of 1, forward
            // gives p3 and backward gives p1. A count of 2 backward gives index -1, so no photo is
            // found and the method returns false.
            int currentIndex = idList.indexOf(photoObject.photoId);
            PhotoObject photoNext = null;
            if (navigateBackward) {
                photoNext = getPhotoAt(currentIndex - count, idList, nearbyPhotos);
            } else {
                photoNext = getPhotoAt(currentIndex + count, idList, nearbyPhotos);
            }
            if (photoNext == null) {
                Message.printError("PhotoSpatialViewer", null, "No other planar-photo object found!");
                return false;
            }

            Message.print("PhotoSpatialViewer", "* Change planar-photo '" + photoObject.photoId + "' to '" + photoNext.photoId + "'");

            // The current raster pixel size is passed on as the zoom for the next planar photo.
            Double zoomDouble = new Double(mapViewer.getViewRasterPixelSize());
            ViewLayer planarLayer = showPlanarPhoto(photoNext, zoomDouble);
            if (planarLayer == null) {
                return false;
            }

        } else {
            mapViewer.getViewPan();
            PhotoObject photoNext = NearbyPhotos.getPlayPhoto(photoObject, nearbyPhotos, navigateBackward ? -count : count);
            if (photoNext == null) {
                Message.printError("PhotoSpatialViewer", null, "No o\tther spherical-photo object found!");
                return false;
            }
            Message.print("PhotoSpatialViewer", "* Change spherical-photo '" + photoObject.photoId + "' to '" + photoNext.photoId + "'");

            Double panDouble = new Double(mapViewer.getViewPan());
            // The pan mode comes from a workspace setting that defaults to absolute, which keeps
            // the current pan. Relative mode adds the pan delta between the old and new photos.
            String mode = resourceView.getResource().getWorkspace().getSetting("openSphericalPhotoPanMode", "absolute");
            if (Strings.equals(mode, "relative")) {
                double delta = M3DResourceUtil.getSphericalPanDelta(photoObject, photoNext);
                panDouble = new Double(mapViewer.getViewPan() + delta);
            }
            ViewLayer sphericalLayer = showSphericalPhoto(photoNext, panDouble);
            if (sphericalLayer == null) {
                return false;
            }
        }

        // After any successful switch, the other workspace views are synchronized to this viewer.
        resourceView.getResource().getWorkspace().getSynchronizeViews().doAction(resourceView.getViewer(), false);

        return true;
    }

    /**
     * Returns null with a logged error for a null argument, a planar photo or an empty nearby
     * list. Otherwise it returns the pan angle from this photo toward a neighbour.
     */
    public static Double getSphericalPanInDrivingDirection(MapViewer viewer, MobileResourceView resourceView, PhotoObject photoObject) throws Exception {
        if (viewer == null) {
            Message.printError("PhotoSpatialViewer", null, "No viewer found!");
            return null;
        }
        if (resourceView == null) {
            Message.printError("PhotoSpatialViewer", null, "No resource view found!");
            return null;
        }
        if (photoObject == null) {
            Message.printError("PhotoSpatialViewer", null, "No photo object found!");
            return null;
        }
        boolean renderModePlanar = photoObject.isPlanarPhoto();
        if (renderModePlanar) {
            Message.printError("PhotoSpatialViewer", null, "No spherical photo object found!");
            return null;
        }

        ArrayList<PhotoObject> nearbyPhotos = resourceView.getView().getNearbyPhotos();
        if ((nearbyPhotos == null) || (nearbyPhotos.size() == 0)) {
            Message.printError("PhotoSpatialViewer", null, "No nearby locations found!");
            return null;
        }

        // This builds the same sorted id list as moveWhenPlaying, but from the view's nearby
        // photos.
        ArrayList<String> idList = new ArrayList<String>();
        for (PhotoObject it : nearbyPhotos) {
            idList.add(it.photoId);
        }
        if (!idList.contains(photoObject.photoId)) {
            idList.add(photoObject.photoId);
        }
        Collections.sort(idList, new PhotoIdSorter());
        int currentIndex = idList.indexOf(photoObject.photoId);
        PhotoObject photoNext = null;
        // If the current id is last, or the next id has no photo, the first nearby photo is used.
        // Otherwise both inner branches end by taking the photo at currentIndex + 1, so the result
        // is the next id's photo.
        photoNext = getPhotoAt(currentIndex + 1, idList, nearbyPhotos);
        if (photoNext == null) {
            photoNext = nearbyPhotos.get(0);
        } else {
            photoNext = getPhotoAt(currentIndex - 1, idList, nearbyPhotos);
            if (photoNext == null) {
                photoNext = getPhotoAt(currentIndex + 1, idList, nearbyPhotos);
            } else {
                photoNext = getPhotoAt(currentIndex + 1, idList, nearbyPhotos);
            }
        }
        if (photoNext == null) {
            Message.printError("PhotoSpatialViewer", null, "No next photo object found!");
            return null;
        }

        Message.print("PhotoSpatialViewer", "* Get spherical pan from photo '" + photoObject.photoId + "' to '" + photoNext.photoId + "'");

        // Get pan angle
        OPoint3D point1 = OPoint3D.fromCoordinate(photoObject.positionOriginal.getCoordinate(), true);
        OPoint3D point2 = OPoint3D.fromCoordinate(photoNext.positionOriginal.getCoordinate(), true);
        OPoint3D vector = point2.subtract(point1);
        return ViewProjection.getPanAngle(vector);
    }

}
