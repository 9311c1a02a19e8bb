package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.publisher.publics.M3DResourceUtil;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.WorkspaceActions;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helper class to find nearby photos from the given photo.
 */
public final class NearbyPhotos
{
    /* Private Constructor. */
    private NearbyPhotos() {
    }

    /**
     * Check if the specified photo object is already in the given photo list.
     */
    public static boolean isPhotoInList(ArrayList<PhotoObject> listFiltered,
                                        PhotoObject photo)
    {
        // A null list is treated as empty, so no photo is ever reported as listed.
        if (listFiltered == null)
            return false;

        // This is a linear scan, so calling it inside a loop costs the product of both list sizes.
        for (int i = 0; i < listFiltered.size(); i++) {
            PhotoObject photo2 = listFiltered.get(i);
            if (PhotoObject.equalsObject(photo2, photo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exclude nearby photos that are already listed in the nearby photos list.
     */
    private static ArrayList<PhotoObject> excludeListedPhotos(
            ArrayList<PhotoObject> nearbyPhotos,
            ArrayList<PhotoObject> photoList) throws Exception
    {
        // With nothing to exclude, the input list itself is returned rather than a copy, so
        // callers must not assume a fresh list.
        if (photoList.size() == 0)
            return nearbyPhotos;

        ArrayList<PhotoObject> listFiltered = new ArrayList<PhotoObject>();
        for (int i = 0; i < nearbyPhotos.size(); i++) {
            PhotoObject photo = nearbyPhotos.get(i);

            if (isPhotoInList(photoList, photo) == false) {
                // add to new list
                listFiltered.add(photo);
            }
        }
        return listFiltered;
    }

    /**
     * Find nearby photos for the specified world resource, search by photo as
     * center and add photos to the photo list, exclude already existing photos!
     */
    public static boolean findNearbyPhotos(M3DWorkspace workspace,
                                           M3DView view,
                                           MobileResource worldResource,
                                           String renderMode,
                                           PhotoObject photo,
                                           PhotoProjection photoProjection,
                                           ArrayList<PhotoObject> photoList) throws Exception
    {
        // The fallback mode also decides which resources are searched when no world resource is
        // given.
        if (renderMode == null)
            renderMode = view.getRenderMode();

        /* The resources to search nearby are the given or the visible ones. */
        ArrayList<MobileResource> searchWorldResources =
                new ArrayList<MobileResource>();
        if (worldResource != null) {
            searchWorldResources.add(worldResource);
        } else {
            searchWorldResources.addAll(WorkspaceActions
                    .getMobileResourcesForRenderMode(
                            workspace, view, renderMode, true));
        }

        /* The focus photo (display) is first in list, all nearby photos added
         * to the list later. */
        ArrayList<PhotoObject> currentPhotoList = new ArrayList<PhotoObject>();
        // This list only ever holds the focus photo, so it is the only photo the filtering below
        // removes. Entries already in photoList are not excluded by this step.
        currentPhotoList.add(photo);

        /* Get the local metric coordinate to search for nearby photos. */
        CRSCoordinate originalCoord = photo.positionOriginal;
        String geographicCRS = originalCoord.getCRS();
        // The search is built in a local metric CRS placed at the photo, so the search distances
        // can be applied as metric lengths. The bounds are then converted back to the geographic
        // CRS.
        String localMetricCRS = LocalGeoGraphicPlane.createMetricCRS(
                geographicCRS, originalCoord.getCoordinate());
        CRSCoordinate localMetricCoord = originalCoord.transformTo(localMetricCRS);

        /* Iterate the search distances and search for nearby photos. */
        ArrayList<PhotoObject> nearbyPhotos = new ArrayList<PhotoObject>();
        // Both limits are 20. The search stops once more than 20 photos are collected, and the
        // result is then clipped to the 20 closest.
        int expectedMinCount = 20;
        int expectedMaxCount = 20;
        // The distances are tried in array order, and the search stops early once enough photos
        // are collected.
        int distances[] = FindClosestPhotoParameters.SearchDistancesAerial;

        if (photoProjection.getCamera() instanceof PanoramaCamera) {
            /* For panoramas, search a single distance without count limits. */
            distances = new int[] {50 };
            // Zero disables both the early stop and the clipping, so every panorama found within
            // 50 and not already listed is added to photoList.
            expectedMinCount = 0;
            expectedMaxCount = 0;
        }

        for (int i = 0; i < distances.length; i++) {
            double searchDistance = distances[i];
            Message.print("NearbyPhotos", "Find nearby photos in search radius = " +
                    searchDistance);

            /* Create the spatial bounds to search. */
            SpatialBounds searchBounds = SpatialBounds.fromCoordinate(
                    localMetricCoord.getCoordinate(),
                    searchDistance, searchDistance, searchDistance);
            // The search below receives the geographic CRS, so the bounds must be expressed in it.
            SpatialBounds geographicBounds = searchBounds.transformToCRS(
                    localMetricCRS, geographicCRS);
            CRSSpatialBounds spatialBounds = new CRSSpatialBounds(
                    geographicCRS, geographicBounds);

            /* Search for nearby photos in the specified distance. */
            ArrayList<PhotoObject> nearbyPhotos2 = new ArrayList<PhotoObject>();
            // The two flags come from the focus photo's planar state, so what is searched depends
            // on whether the focus photo is planar.
            nearbyPhotos2 = WorkspaceActions.findPhotoPositions(
                    workspace, view, searchWorldResources,
                    spatialBounds, !photo.isPlanarPhoto(),
                    photo.isPlanarPhoto(), true,
                    geographicCRS);

            if (nearbyPhotos2.size() > 0) {
                Message.print("NearbyPhotos", "Found " + nearbyPhotos2.size() +
                        " photos");
            } else {
                Message.print("NearbyPhotos", "No nearby photos found with " +
                        "search distance " + searchDistance);
                // An empty result at one distance does not end the search. The next distance is
                // still tried.
                continue;
            }

            /* Filter the nearby photos, remove photos already listed. */
            ArrayList<PhotoObject> filteredNearbyPhotos =
                    excludeListedPhotos(nearbyPhotos2, currentPhotoList);
            Message.print("NearbyPhotos", "Found " + filteredNearbyPhotos.size() +
                    " photos after filtering current list");

            /* Exclude nearby photos that are already in list. */
            for (int j = 0; j < filteredNearbyPhotos.size(); j++) {
                PhotoObject photo2 = filteredNearbyPhotos.get(j);
                // Successive distances can return photos that an earlier distance already found.
                // This check keeps each photo only once.
                if (isPhotoInList(nearbyPhotos, photo2) == false) {
                    /* Not in list - add to list with nearby photos. */
                    nearbyPhotos.add(photo2);
                }
            }
            Message.print("NearbyPhotos", "Found " + nearbyPhotos.size() +
                    " nearby photos after check existing");

            /* Stop searching if we have enough photos. */
            if (expectedMaxCount > 0 && nearbyPhotos.size() > expectedMaxCount) {
                Message.print("NearbyPhotos", "We have more than " +
                        expectedMaxCount + " nearby photos '" +
                        nearbyPhotos.size() + "', so stop searching!");
                break;
            }
        }

        /* If no nearby photos found, return false. */
        if (nearbyPhotos.size() == 0) {
            /* No nearby photos found. */
            Message.print("NearbyPhotos", "Unable to find nearby photos by focus " +
                    "coordinate " + originalCoord);
            // photoList is left unchanged when nothing was found.
            return false;
        }

        /* Sort the photo by distance from the given photo. */
        Collections.sort(nearbyPhotos,
                new DistanceComparator2D(originalCoord));

        /* Check if we have too much nearby photos. */
        if (expectedMinCount > 0) {
            /* Get only the closest photos, maximum expectedMinCount. */
            Message.print("NearbyPhotos", "Clip by " + expectedMinCount +
                    " photos and return nearby photos");
            M3DResourceUtil.addUniquePhotos(
                    nearbyPhotos, photoList, expectedMinCount);
        } else {
            /* No limit, add all nearby photos not already listed. */
            photoList.addAll(excludeListedPhotos(nearbyPhotos, photoList));
        }
        return true;
    }

    /**
     * Get the photo at the specified index, maybe order changed.
     */
    private static PhotoObject getPhotoAtIndex(
            int index, ArrayList<String> photoIdList,
            ArrayList<PhotoObject> photoList, boolean switchEnds)
    {
        // The index wraps only once. With size 5, -1 becomes 4 and 5 becomes 0, but -6 becomes -1
        // and the get below throws.
        if (switchEnds == true) {
            /* Switch the end, from list end back to the start. */
            if (index < 0)
                index = photoIdList.size() - Math.abs(index);
            if (index > photoIdList.size() - 1)
                index = index - photoIdList.size();
        } else {
            /* Return null, if out of boundary. */
            if (index < 0)
                return null;
            if (index >= photoIdList.size())
                return null;
        }

        // The id list may include the given photo's id even when that photo is not in photoList.
        // In that case the lookup below finds nothing and returns null.
        String photoId = photoIdList.get(index);

        /* Make sure the photo is in list. */
        for (int i = 0; i < photoList.size(); i++) {
            PhotoObject photo = photoList.get(i);
            // Every photo in photoList needs a non-null photoId. The first photo with a matching
            // id wins.
            if (photo.photoId.equals(photoId)) {
                return photo;
            }
        }
        return null;
    }

    /**
     * Get the photo to play next from the given photo. If reached end of list,
     * return the first in the list.
     */
    public static PhotoObject getPlayPhoto(
            PhotoObject photo, ArrayList<PhotoObject> photoList, int distance)
    {
        /* Get the list of photo names. */
        ArrayList<String> photoNameList = new ArrayList<String>();
        for (int i = 0; i < photoList.size(); i++) {
            PhotoObject photo2 = photoList.get(i);
            photoNameList.add(photo2.photoId);
        }

        /* Make sure the photo is in list. */
        if (photoNameList.contains(photo.photoId) == false) {
            // Adding the current photo's id ensures indexOf finds a position even when the photo
            // is not in photoList.
            photoNameList.add(photo.photoId);
        }

        /* Sort the list. */
        Collections.sort(photoNameList, new PhotoIdSorter());

        /* Get the next photo in the sorted list. */
        int photoIndex = photoNameList.indexOf(photo.photoId);
        // The distance is a step count in the sorted order: +1 is the next photo and -1 the
        // previous.
        photoIndex += distance;
        // Wrapping makes stepping past the last photo return the first one.
        return getPhotoAtIndex(photoIndex, photoNameList, photoList, true);
    }

    /**
     * Get the photo to play in a sequence from the given photo. If reached end
     * of list return null.
     */
    public static PhotoObject getSequencePhoto(
            PhotoObject photo, ArrayList<PhotoObject> photoList, int distance)
    {
        /* Get the list of photo names. */
        ArrayList<String> photoNameList = new ArrayList<String>();
        for (int i = 0; i < photoList.size(); i++) {
            PhotoObject photo2 = photoList.get(i);
            photoNameList.add(photo2.photoId);
        }

        /* Make sure the photo is in list. */
        if (photoNameList.contains(photo.photoId) == false) {
            photoNameList.add(photo.photoId);
        }

        /* Sort the list. */
        Collections.sort(photoNameList, new PhotoIdSorter());

        /* Get the next photo in the sorted list. */
        int photoIndex = photoNameList.indexOf(photo.photoId);
        photoIndex += distance;
        // There is no wrapping here, so stepping past either end returns null.
        return getPhotoAtIndex(photoIndex, photoNameList, photoList, false);
    }

    /**
     * Get the next photo in a sequence, null if currently the last photo in
     * the sequence.
     */
    public static PhotoObject getNextSequencePhoto(PhotoObject photo,
                                                   ArrayList<PhotoObject> photoList)
    {
        return getSequencePhoto(photo, photoList, +1);
    }

    /**
     * Get the previous photo in a sequence, null if currently the first photo
     * in the sequence.
     */
    public static PhotoObject getPreviousSequencePhoto(PhotoObject photo,
                                                       ArrayList<PhotoObject> photoList)
    {
        return getSequencePhoto(photo, photoList, -1);
    }
}
