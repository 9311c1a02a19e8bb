/*
 * Holds static helpers used by resources. They compute photo pan deltas and an oblique camera
 * position matching a target field of view. They decide tag and time visibility of a resource,
 * de-duplicate and filter photo lists, merge time periods, and give default scale ranges. None of
 * them keeps state apart from the two fixed scale thresholds.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.publisher.mobile.MobileProject;
import com.torvibex.orbitx.publisher.mobile.PhotoObject;
import com.torvibex.tool.Dates;
import com.torvibex.tool.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * M3D Resource Utilities.
 *
 */
public class M3DResourceUtil {

    /**
     * Both projections are fetched with false as the flag, and the result is the raw
     * target-minus-source pan. For example, pans 30 and 80 give 50, and 350 and 10 give -340, with
     * no wrapping into a range.
     */
    public static double getSphericalPanDelta(PhotoObject sourcePhotoObject, PhotoObject targetPhotoObject) throws Exception {
        PhotoProjection pp1 = sourcePhotoObject.run.getPhotoProjection(sourcePhotoObject, false);
        PhotoProjection pp2 = targetPhotoObject.run.getPhotoProjection(targetPhotoObject, false);
        return pp2.getPan() - pp1.getPan();
    }

    /**
     * This places a new view position on the line between the two points, so the field of view
     * changes from fromFOV to toFOV. fromViewPoint is first transformed into toViewPoint's CRS,
     * and the result is returned in that CRS.
     */
    public static CRSCoordinate getObliqueViewPositionForTargetFOV(CRSCoordinate _toViewPoint, CRSCoordinate _fromViewPoint, double fromFOV, double toFOV) {
        Coordinate toViewPoint = _toViewPoint.getCoordinate();

        // transform fromViewPoint to toViewPoint CRS
        Coordinate fromViewPoint = _fromViewPoint.transformTo(_toViewPoint.getCRS()).getCoordinate();

        // if fromViewPoint and toViewPoint are equal, return toViewPoint
        if (fromViewPoint.isEqual(toViewPoint)) return _toViewPoint;

        // Identical points have already returned above, so dist is non-zero when it is used as a
        // divisor further down.
        double dist = CoordinateUtils.distance3D(toViewPoint, fromViewPoint);

        // calculate toViewPoint distance to ground to match fov
        double newDistance = 90.0 - fromFOV / 2.0;
        // The constant converts degrees to radians. For fromFOV 60, newDistance is 60 degrees, and
        // with dist 100, d2 is 100 / tan(60°) ≈ 57.7.
        double newDistanceRad = newDistance * 0.01745329251994329576923690768489;
        double d2 = dist / Math.tan(newDistanceRad);

        // calculate the distance (top) between fromViewPoint to toViewPoint (top)
        double fovTargetHalfRad = toFOV / 2.0 * 0.01745329251994329576923690768489;
        // Continuing the example with toFOV 30, the half angle is 15 degrees, so t ≈ 57.7 /
        // tan(15°) ≈ 215.4.
        double t = d2 / Math.tan(fovTargetHalfRad); // note: we need top view point, we only know the ground projection

        // interpolate
        OLine3D line = OLine3D.fromCoordinates(toViewPoint, fromViewPoint);
        // The line parameter is (dist - t) / dist. In the example that is (100 - 215.4) / 100 ≈
        // -1.15, measured along the line built from toViewPoint to fromViewPoint.
        OPoint3D p = line.getPoint((dist - t) / dist);
        return new CRSCoordinate(_toViewPoint.getCRS(), p.getCoordinate());
    }

    /**
     * A resource is hidden only when it has at least one tag starting with "_floor_" and none of
     * its tags equals tagName. A null tagName, a null resource or no tags therefore means visible.
     * For example, tags [_floor_1, x] with tagName _floor_2 give false, and with _floor_1 they
     * give true.
     */
    public static boolean getResourceTagVisibility(Resource resource, String tagName) {
        boolean isFloorsAndTagFound = false;
        boolean tagFound = false;
        if (tagName != null && resource != null && resource.tags != null) {
            ArrayList<String> tags = resource.tags;
            for (String tag : tags) {
                isFloorsAndTagFound = isFloorsAndTagFound || Strings.startsWith(tag, "_floor_");
                tagFound = tagFound || Strings.equals(tag, tagName);
            }
        }
        if (!isFloorsAndTagFound) {
            return true;
        } else if (tagFound) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A resource counts as visible unless both collection_start and collection_stop are present
     * and parse as dates. Only then is the result whether that period overlaps timePeriod. A
     * missing or unparsable value falls back to true.
     */
    public static boolean getResourceTimeVisibility(Resource resource, TimePeriod timePeriod) {
        boolean timeVisible = true;
        if (timePeriod != null && resource != null && resource.resource_metadata != null) {
            String collectionStartAsString = resource.resource_metadata.getProperty("collection_start");
            String collectionStopAsString = resource.resource_metadata.getProperty("collection_stop");
            if (collectionStartAsString != null && collectionStopAsString != null) {
                Date collectionStart = Dates.parseDateTime(collectionStartAsString, null);
                Date collectionStop = Dates.parseDateTime(collectionStopAsString, null);
                if (collectionStart != null && collectionStop != null) {
                    TimePeriod resourceTimePeriod = TimePeriod.fromDates(collectionStart, collectionStop);
                    timeVisible = resourceTimePeriod.hasOverlapWith(timePeriod);
                }
            }
        }
        return timeVisible;
    }

    /**
     * This is a linear scan using PhotoObject.equalsObject, not equals.
     */
    public static boolean photoAlreadyInList(ArrayList<PhotoObject> photoObjects, PhotoObject photoObject){
        for (int i = 0; i < photoObjects.size(); i++) {
            if (PhotoObject.equalsObject(photoObject, photoObjects.get(i)))
                return true;
        }
        return false;
    }

    /**
     * With no current list, the input list itself is returned rather than a copy. Otherwise a new
     * list holds the photos not already in currentList, in their original order.
     */
    public static ArrayList<PhotoObject> filterCurrentList (ArrayList<PhotoObject> photoObjects, ArrayList<PhotoObject> currentList)
            throws Exception {
        if(currentList == null || currentList.size() == 0) return photoObjects;
        ArrayList<PhotoObject> filteredList = new ArrayList<PhotoObject>();
        for (int i = 0; i < photoObjects.size(); i++) {
            PhotoObject photoObject = photoObjects.get(i);
            if (!photoAlreadyInList(currentList, photoObject)) filteredList.add(photoObject);
        }
        return filteredList;
    }


    /**
     * Candidates are appended to photoObjects in place, skipping any already present by
     * equalsObject. Each appended candidate is then checked against later candidates, so
     * duplicates within the candidates are dropped too.
     */
    public static void addUniquePhotos(ArrayList<PhotoObject> photoObjectsCandidates,
                                       ArrayList<PhotoObject> photoObjects,
                                       int maxSFTPStreams) {

        int n = photoObjectsCandidates.size();
        if(maxSFTPStreams > 0){
            // A positive maxSFTPStreams caps how many candidates are examined, not how many are
            // added. With 10 candidates and a cap of 3, only the first 3 are looked at, even if
            // some of those are duplicates. Zero or a negative value examines them all.
            n = Math.min(photoObjectsCandidates.size(), maxSFTPStreams);
        }

        // add all unique photoObjects
        for (int i = 0; i < n; i++) {
            PhotoObject p1 = photoObjectsCandidates.get(i);

            // filter already added photoObjects
            int idx = -1;
            for (int j = 0; j < photoObjects.size(); j++) {
                PhotoObject p2 = photoObjects.get(j);
                if (PhotoObject.equalsObject(p1, p2)) {
                    idx = j;
                    break;
                }
            }

            // add photoObject if not in list
            if (idx == -1) photoObjects.add(p1);
        }

    }

    /**
     * This returns the earliest start and latest stop over all periods, or null for an empty list.
     * For example, [Jan 5–Jan 9, Jan 2–Jan 6] merge to Jan 2–Jan 9. Each period's start and stop
     * are dereferenced, so they must be non-null.
     */
    public static TimePeriod mergeTimePeriods(ArrayList<TimePeriod> timePeriods) {
        Date startDate = null;
        Date stopDate = null;
        for (TimePeriod timePeriod : timePeriods) {
            if (startDate == null) {
                startDate = timePeriod.start;
                stopDate = timePeriod.stop;
            } else {
                if (timePeriod.start.getTime() < startDate.getTime()) {
                    startDate = timePeriod.start;
                }
                if (timePeriod.stop.getTime() > stopDate.getTime()) {
                    stopDate = timePeriod.stop;
                }
            }
        }
        if (startDate == null) {
            return null;
        } else {
            return new TimePeriod(startDate, stopDate);
        }
    }

    /**
     * A null direction returns the input list unchanged. Otherwise each photo's projection is
     * computed with true as the flag, and only photos whose oblique direction equals direction are
     * kept, in order.
     */
    public static ArrayList<PhotoObject> filterPhotoDirection(ArrayList<PhotoObject> filteredPhotoObjects, String direction) throws Exception {
        if(direction == null) return filteredPhotoObjects;
        ArrayList<PhotoObject> filteredDirectionPhotoObjects = new ArrayList<PhotoObject>();
        Iterator<PhotoObject> it = filteredPhotoObjects.iterator();
        while(it.hasNext()) {
            PhotoObject po = it.next();
            PhotoProjection pp = po.run.getPhotoProjection(po, true);
            String photoDirection = MobileProject.getObliqueDirectionForPhoto(po, pp);
            if (Strings.equals(photoDirection, direction)) filteredDirectionPhotoObjects.add(po);
        }
        return filteredDirectionPhotoObjects;
    }

    /**
     * These two thresholds are shared by all three scale-limit methods below.
     */
    private static Double largeScaleThreshold = 50000.0;
    private static Double smallScaleThreshold = 5000.0;

    /**
     * Oblique-mapping projects and projects with a simplified trajectory both get the large
     * threshold as the second bound. All others get the small one. The first bound is always null.
     */
    public static ScaleRange getDefaultEnvelopeScaleLimits(MobileProject mobileProject) {
        if (mobileProject.isObliqueMapping()) {
            return new ScaleRange(null, largeScaleThreshold);
        } else if (mobileProject.isSimplifiedTrajectoryAvailable()) {
            return new ScaleRange(null, largeScaleThreshold);
        } else {
            return new ScaleRange(null, smallScaleThreshold);
        }
    }

    /**
     * The project argument is not used; every project gets the same range.
     */
    public static ScaleRange getDefaultTrajectoryScaleLimits(MobileProject mobileProject) {
        return new ScaleRange(largeScaleThreshold, smallScaleThreshold);
    }

    /**
     * Oblique-mapping projects get a range with both bounds null. All others get the small
     * threshold as the first bound.
     */
    public static ScaleRange getDefaultPhotoScaleLimits(MobileProject mobileProject) {
        if (mobileProject.isObliqueMapping()) {
            return new ScaleRange(null, null);
        } else {
            return new ScaleRange(smallScaleThreshold, null);
        }
    }
}
