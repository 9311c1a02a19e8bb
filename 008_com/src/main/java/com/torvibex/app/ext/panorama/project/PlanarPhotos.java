package com.torvibex.app.ext.panorama.project;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the planar photos found around a location: which of them see the location, and
 * whether a photo is already in a list.
 */
public final class PlanarPhotos {

    private PlanarPhotos() {
    }

    /**
     * Keep the photos that see a location: a planar photo sees it when the location falls on its
     * image in front of its camera; a panorama sees every location. A photo whose projection
     * cannot be made is kept, since it cannot be checked.
     *
     * @param project   The project of the photos.
     * @param photoType The photo type ("Planar" or "Panorama").
     * @param location  The location.
     * @param photos    The photos.
     * @return The photos that see the location, in their order.
     * @throws Exception If a projection cannot be read.
     */
    public static ObjectWrapper[] checkVisibilityPlanarPhotos(Project project, String photoType, CRSCoordinate location, ObjectWrapper[] photos) throws Exception {
        if (location == null || !Project.TYPE_PHOTO_PLANAR.equalsIgnoreCase(photoType)) {
            return photos;
        }
        Coord3dDouble coordinate = location.getCoordinate();
        OPoint3D world = new OPoint3D(coordinate.getX(), coordinate.getY(), Double.isNaN(coordinate.getZ()) ? 0.0 : coordinate.getZ(), false);
        ArrayList<ObjectWrapper> visible = new ArrayList<ObjectWrapper>();
        BufferPixelPosition pixel = BufferPixelPosition.create();
        for (ObjectWrapper photo : photos) {
            PhotoProjection projection = project.getType().getPhotoProjection(null, photo, location.getCRS(), true, false, false);
            if (projection == null || projection.getPixelPositionWorld(world, pixel, true)) {
                visible.add(photo);
            }
        }
        Message.print("PlanarPhotos", visible.size() + " of " + photos.length + " planar photos see " + location);
        return visible.toArray(new ObjectWrapper[0]);
    }

    /**
     * Is a photo (the same object of the same model and data set) in a list?
     *
     * @param list  The list.
     * @param photo The photo.
     * @return True if it is.
     */
    public static boolean planarPhotoAlreadyInList(List<ObjectWrapper> list, ObjectWrapper photo) {
        for (ObjectWrapper listed : list) {
            if (listed.getDataSet() == photo.getDataSet() && listed.getModelId() == photo.getModelId()
                && listed.getObjectId() == photo.getObjectId()) {
                return true;
            }
        }
        return false;
    }
}
