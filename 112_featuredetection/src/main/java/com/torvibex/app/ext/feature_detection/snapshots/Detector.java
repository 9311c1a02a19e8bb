/*
 * Turns each snapshot pointer, a geographic position, into cropped image files taken from nearby
 * mapping photos, and registers those files back on the pointer. getSnapshots opens the mapping
 * project and the optional planar and panorama datasets into fields. It then calls
 * getSnapshotsPerPosition once per pointer, and closes the datasets and the project at the end.
 * getSnapshotsPerPosition uses findImages to collect photos within the distance range and
 * createSnapshot to build a crop rectangle in each photo. It then filters the crops by driving
 * direction and view angles, trims them with selectBestSnapshots, and writes the files. All
 * distances, angles and pixel projections are computed in detector.DETECTOR_CRS, which
 * getSnapshots sets from the first pointer, so getSnapshots must run before the other methods.
 */
package com.torvibex.app.ext.feature_detection.snapshots;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Points2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.detection.detector.model.SnapshotPointer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Detector {

    private SnapshotDetector detector = null;
    private Project project = null;
    /**
     * Stays null when planar images are disabled or the lookup fails, and a null dataset is simply
     * not searched in getSnapshotsPerPosition; the panorama field below follows the same rule.
     */
    private I_DataSet planarDataSet = null;
    private I_DataSet panoramaDataSet = null;

    public Detector (SnapshotDetector detector)
    {
        this.detector = detector;
    }

    /**
     * Returns false only when the project cannot be opened. Otherwise it returns true, even when
     * no pointers are given, the loop is cancelled or single pointers throw, because those
     * exceptions are printed and the loop moves on.
     */
    protected boolean getSnapshots () {

        String projectPath = detector.params._projectPath;
        boolean usePlanarImages = detector.params._usePlanarPhotoDataset;
        boolean usePanoramaImages = detector.params._usePanoramaPhotoDataset;
        SnapshotPointer [] snapshotPointers = detector.params._snapshotPointers;

        detector.startNewTaskMonitor("Getting snapshots");
        // Reset first, so a failed open leaves null here and takes the false branch instead of
        // reusing a project from an earlier call.
        project = null;

        try {

            project = MobileMapping.openProject (projectPath);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (project == null) {

            Message.print(SnapshotDetector.MODULE, "Error getting the mapping project.");
            return false;

        } else {

            if (usePlanarImages) {

                try {

                    // A failed lookup is ignored, and the field keeps the value it had before,
                    // which is null on a fresh instance.
                    planarDataSet = project.getDataSet ("Planar");

                } catch (Exception e) {}
            }

            if (usePanoramaImages) {

                try {

                    panoramaDataSet = project.getDataSet ("Panorama");

                } catch (Exception e) {}
            }
        }

        if (snapshotPointers != null && snapshotPointers.length != 0) {

            Message.print(SnapshotDetector.MODULE, "Number of snapshot pointers received: " + snapshotPointers.length + ".");

            // Step per pointer: with 4 pointers this is 0.25, and the monitor is set to 0, 0.25,
            // 0.5 and 0.75 before each pointer in turn.
            double progress = 1.0 / (1.0 * snapshotPointers.length);

            for (int i = 0; i < snapshotPointers.length; i++) {

                // Cancelling only leaves the loop; the datasets and the project are still closed
                // after it.
                if (detector.monitorStopOrCancel())
                    break;

                detector.updateMonitorTo(i * progress);

                SnapshotPointer pointer = snapshotPointers[i];

                CRSCoordinate pointerPosition = pointer.getPosition();

                // The local CRS is chosen once, from the first pointer's CRS and coordinate, and
                // later pointers reuse it for all their computations.
                if (detector.DETECTOR_CRS == null)
                    detector.DETECTOR_CRS = Utils.getLocalCRS(pointerPosition.getCRS(), pointerPosition.getCoordinate());

                try {

                    getSnapshotsPerPosition(pointer);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each close sits in its own try, so a dataset that was never set, or a close that
            // fails, does not stop the project from being closed.
            try {

                planarDataSet.close();

            } catch (Exception e) {}

            try {

                panoramaDataSet.close();

            } catch (Exception e) {}

            project.close();

            return true;

        } else {

            // The empty case still closes the datasets and the project and reports success.
            Message.print(SnapshotDetector.MODULE, "Snapshot pointers is null or empty.");

            try {

                planarDataSet.close();

            } catch (Exception e) {}

            try {

                panoramaDataSet.close();

            } catch (Exception e) {}

            project.close();

            return true;
        }
    }

    /**
     * Settings come from the detector parameters, but a pointer that carries its own resolution
     * overrides the size and unit for this pointer only.
     */
    protected void getSnapshotsPerPosition (SnapshotPointer pointer) throws Exception {

        //Set general parameters
        String cameraName = detector.params._cameraName;
        double distanceMin = detector.params._distanceToPositionMin;
        double distanceMax = detector.params._distanceToPositionMax;

        int snapshotHeight = detector.params._snapshotHeightPix;
        int snapshotWidth = detector.params._snapshotWidthPix;
        int snapshotQuality = detector.params._snapshotQuality;

        int nSnapshots = detector.params._nSnapshots;

        boolean isSnapshotWidthMeters = detector.params._resolutionInMeters;
        double snapshotWidthMeters = detector.params._snapshotWidthMeters;
        double snapshotHeightMeters = detector.params._snapshotHeightMeters;

        boolean includeOverlays = detector.params._includeOverlays;
        float overlaysStroke = detector.params._overlaysStroke;
        Color overlaysColor  = detector.params._overlaysColor;

        // Check if pointer has snapshot resolution in order to update parameters
        if (pointer.hasResolutionOption()) {

            Message.print(SnapshotDetector.MODULE, "Snapshot pointer has resolution option.");

            // Any unit value other than 0 or 1 leaves the parameter resolution as it was.
            int type = pointer.getResolutionUnit();

            // 0: resolution in pixels, 1: resolution in meters
            if (type == 0) {

                int[] resolutionInPixels = pointer.getResolutionInPixels();
                isSnapshotWidthMeters = false;
                // Index 0 holds the width and index 1 the height; the meters array below uses the
                // same order.
                snapshotWidth = resolutionInPixels[0];
                snapshotHeight = resolutionInPixels[1];

                Message.print(SnapshotDetector.MODULE, "Using snapshot pointer resolution in pixels. Width: " + snapshotWidth + "; Height: " + snapshotHeight + ".");

            } else if (type == 1) {

                double[] resolutionInMeters = pointer.getResolutionInMeters();
                isSnapshotWidthMeters = true;
                snapshotWidthMeters = resolutionInMeters[0];
                snapshotHeightMeters = resolutionInMeters[1];

                Message.print(SnapshotDetector.MODULE, "Using snapshot pointer resolution in meters. Width: " + snapshotWidthMeters + "; Height: " + snapshotHeightMeters + ".");
            }

        } else

            Message.print(SnapshotDetector.MODULE, "Snapshot pointer does not have resolution option. Using resolution in snapshot parameters.");

        // 1 - Get position received

        CRSCoordinate pointerPosition = pointer.getPosition();

        // The position stays in its own CRS here; findImages and createSnapshot convert it to
        // DETECTOR_CRS themselves.
        Coord3dDouble position = pointerPosition.getCoordinate();

        OPoint3D point = OPoint3D.fromCoordinate(position, true);

        String position_crs = pointerPosition.getCRS();

        // 2 - Find closest photo objects

        List<Image> images = new ArrayList<Image>();

        if (planarDataSet != null) {

            // Results from both datasets are joined into one list, with planar photos first.
            images.addAll(findImages (project, planarDataSet, cameraName, point, position_crs, distanceMin, distanceMax));
        }

        if (panoramaDataSet != null) {

            images.addAll(findImages (project, panoramaDataSet, cameraName, point, position_crs, distanceMin, distanceMax));
        }

        if (images.isEmpty()) {

            if (cameraName != null)
                Message.print(SnapshotDetector.MODULE, "No images found for the camera '" + cameraName + "' for the position given.");
            else
                Message.print(SnapshotDetector.MODULE, "No images found for the position given.");

            return;

        } else {

            if (cameraName != null)
                Message.print(SnapshotDetector.MODULE, "Number of images found for the camera '" + cameraName + "' for the position given: " + images.size() + ".");
            else
                Message.print(SnapshotDetector.MODULE, "Number of images found for the position given: " + images.size() + ".");
        }

        // 3 - Check if orientation/movement/distance/position inside bounds

        List<Snapshot> snapshots = new ArrayList<Snapshot>();

        Snapshot snapshot;

        // Cancelling ends this loop, and the snapshots collected up to that point are still
        // written below.
        for (int i = 0; i < images.size() && !detector.monitorStopOrCancel(); i++) {

            // createSnapshot takes height before width, so both branches pass the values in that
            // order.
            if (isSnapshotWidthMeters)
                snapshot = createSnapshot (images.get(i), point, position_crs, snapshotHeightMeters, snapshotWidthMeters, isSnapshotWidthMeters);
            else
                snapshot = createSnapshot (images.get(i), point, position_crs, snapshotHeight, snapshotWidth, isSnapshotWidthMeters);

            if (snapshot != null) {

                boolean isValidSnapshot;

                // With driving direction enabled, each snapshot is kept only if its slot (center,
                // left or right, seen relative to the mapping line) is set to the side the camera
                // is on: FORWARD when the camera is before the feature, BACKWARD when it is after.
                if (detector.params._useDrivingDirection) {

                    int leftPosition   = detector.params._left;
                    int centerPosition = detector.params._center;
                    int rightPosition  = detector.params._right;

                    // With all three slots set to NONE, every snapshot is rejected.
                    if (centerPosition == Params.NONE && leftPosition == Params.NONE && rightPosition == Params.NONE) {

                        isValidSnapshot = false;

                    } else {

                        CRSCoordinate imgPosition = snapshot.getCameraPosition();

                        CRSCoordinate pointImgPosition = snapshot.getFeaturePosition();

                        // Both positions are moved into DETECTOR_CRS so that the angles and the
                        // projections onto the direction line share one metric frame.
                        Coord3dDouble imagePosition = imgPosition.transformTo(detector.DETECTOR_CRS).getCoordinate();

                        Coord3dDouble pointPosition = pointImgPosition.transformTo(detector.DETECTOR_CRS).getCoordinate();

                        // Whether the camera lies before the feature along the mapping direction
                        boolean isFwd;

                        OLine2D mappingDirection = snapshot.getDirection(detector.DETECTOR_CRS);

                        double centerAngleMax = detector.params._angleCenterMax;
                        double leftRightAngleMax = detector.params._angleLeftRightMax;
                        double heightUpShotAngleMax = detector.params._angleUpMax;
                        double heightDownShotAngleMax = detector.params._angleDownMax;

                        if (mappingDirection != null) {

                            // Horizontal angle in degrees between the feature, the camera and the
                            // first point of the mapping direction line.
                            double angleShotSelfXY = Math.toDegrees(Points2D.calculateAngle(OPoint2D.fromCoordinate(pointPosition, true),
                                    OPoint2D.fromCoordinate(imagePosition, true),
                                    mappingDirection.getPoint1()));

                            // Only angles near 0 or near 180 degrees pass: with leftRightAngleMax
                            // at 60, any angle strictly between 60 and 120 is rejected.
                            if (angleShotSelfXY > leftRightAngleMax && angleShotSelfXY < 180.0-leftRightAngleMax) {

                                isValidSnapshot = false;

                            } else {

                                //Calculate angle between snapshot and feature in Z coordinate
                                OPoint3D snapPoint = OPoint3D.fromCoordinate(pointPosition, true);
                                OPoint3D imagPoint = OPoint3D.fromCoordinate(imagePosition, true);

                                // This point lies below or above the feature at the camera's
                                // height, so the three points form a vertical triangle. The angle
                                // is converted with toDegrees below, so it is used as radians.
                                OPoint3D sameZpnt = new OPoint3D(snapPoint.getX(), snapPoint.getY(), imagPoint.getZ(), true);

                                double angleShotSelfZY =  Points3D.calculateAnglePoints(snapPoint, imagPoint, sameZpnt);

                                // A strictly higher feature is checked against the up limit; a
                                // feature at the same height falls to the down branch.
                                if (snapPoint.getZ() > imagPoint.getZ()) {

                                    // Feature is higher than snapshot
                                    if (Math.toDegrees(angleShotSelfZY) > heightUpShotAngleMax) {

                                        isValidSnapshot = false;

                                    } else {

                                        // The camera counts as forward when its projection onto
                                        // the direction line is smaller than the feature's
                                        // projection.
                                        isFwd = (mappingDirection.getProjection(OPoint2D.fromCoordinate(imagePosition, true)) < mappingDirection.getProjection(OPoint2D.fromCoordinate(pointPosition, true)));

                                        // Center cone: with centerAngleMax at 20, angles up to 20
                                        // or from 160 use the center slot. Other angles use the
                                        // left or right slot, depending on which side of the line
                                        // the feature lies.
                                        if (angleShotSelfXY <= centerAngleMax || angleShotSelfXY >= 180.0 - centerAngleMax) {

                                            // A slot set to anything other than FORWARD or
                                            // BACKWARD rejects the snapshot, and so does a slot
                                            // whose direction does not match isFwd.
                                            isValidSnapshot = (isFwd && centerPosition == Params.FORWARD) || (!isFwd && centerPosition == Params.BACKWARD);

                                        } else {

                                            if (LineUtils.isToLeft(mappingDirection, OPoint2D.fromCoordinate(pointPosition, true)))
                                                isValidSnapshot = (isFwd && leftPosition == Params.FORWARD) || (!isFwd && leftPosition == Params.BACKWARD);
                                            else
                                                isValidSnapshot = (isFwd && rightPosition == Params.FORWARD) || (!isFwd && rightPosition == Params.BACKWARD);
                                        }
                                    }

                                } else {

                                    // Feature is lower than snapshot
                                    if (Math.toDegrees(angleShotSelfZY) > heightDownShotAngleMax) {

                                        isValidSnapshot = false;

                                    } else {

                                        // Same forward test and slot choice as in the upper
                                        // branch; only the height limit differs.
                                        isFwd = (mappingDirection.getProjection(OPoint2D.fromCoordinate(imagePosition, true)) < mappingDirection.getProjection(OPoint2D.fromCoordinate(pointPosition, true)));

                                        if (angleShotSelfXY <= centerAngleMax || angleShotSelfXY >= 180.0 - centerAngleMax) {

                                            isValidSnapshot = (isFwd && centerPosition == Params.FORWARD) || (!isFwd && centerPosition == Params.BACKWARD);

                                        } else {

                                            if (LineUtils.isToLeft(mappingDirection, OPoint2D.fromCoordinate(pointPosition, true)))
                                                isValidSnapshot = (isFwd && leftPosition == Params.FORWARD) || (!isFwd && leftPosition == Params.BACKWARD);
                                            else
                                                isValidSnapshot = (isFwd && rightPosition == Params.FORWARD) || (!isFwd && rightPosition == Params.BACKWARD);
                                        }
                                    }
                                }
                            }

                        } else
                            isValidSnapshot = false;
                    }

                } else
                    isValidSnapshot = true;

                if (isValidSnapshot)
                    snapshots.add(snapshot);
            }
        }

        Message.print(SnapshotDetector.MODULE, "Number of snapshots found: " + snapshots.size());

        // Trimming happens only when there are more snapshots than requested. With nSnapshots at
        // 0, selectBestSnapshots returns an empty list.
        if (snapshots.size() > nSnapshots) {

            Message.print(SnapshotDetector.MODULE, "Selecting the " + nSnapshots + " best snapshots.");

            OPoint3D posQ = point;

            // The target is moved into DETECTOR_CRS because selectBestSnapshots compares it with
            // snapshot positions taken in that CRS.
            posQ = CRSTransform.transformPoint(posQ, position_crs, detector.DETECTOR_CRS);

            snapshots = selectBestSnapshots(snapshots, nSnapshots, posQ.getCoordinate());
        }

        // 4 - Generate snapshots

        File imageFile = null;

        String orbitPhotoId = null;

        for (int i = 0; i < snapshots.size() && !detector.monitorStopOrCancel(); i++) {

            snapshot = snapshots.get(i);

            // The overlay options go to getImage before print writes the file at the configured
            // quality.
            snapshot.getImage(includeOverlays, overlaysColor, overlaysStroke);

            // Each snapshot gets a fresh file from the pointer, and missing parent directories are
            // created before writing.
            imageFile = pointer.getNewImageFile();

            if (!imageFile.getParentFile().exists())
                imageFile.getParentFile().mkdirs();

            snapshot.print(imageFile.getAbsolutePath(), snapshotQuality);

            orbitPhotoId = snapshot.getOrbitPhotoId();

            // Orientation and tilt are reported in DETECTOR_CRS, together with the crop's pixel
            // bounds inside the source photo.
            pointer.addNewCreatedSnapshots(imageFile, snapshot.getCameraPosition(), snapshot.getOrientation(detector.DETECTOR_CRS),
                                            snapshot.getTilt(detector.DETECTOR_CRS), snapshot.getFOV(), snapshot.getOriginalImageFile(),
                                            orbitPhotoId, snapshot.getPixelBounds());
        }
    }

    /**
     * The dataset search uses maxDistance as its radius, and each hit is then checked again with
     * an exact 3D distance in DETECTOR_CRS between the position and the photo's projection
     * position.
     */
    private List<Image> findImages (Project project, I_DataSet dataset, String cameraName, OPoint3D position, String positionCrs,
                                    double minDistance, double maxDistance) throws Exception {

        ObjectWrapper[] objectWrappers = MobileMapping.findPhotos (dataset, positionCrs,
                                                                   position, maxDistance);

        PhotoImage photoImage;
        double distance;
        List<Image> images = new ArrayList<Image>();

        for (int i = 0; i < objectWrappers.length; i++) {

            ObjectWrapper objectWrapper = objectWrappers[i];

            // Wrappers for which no photo image is returned are skipped.
            photoImage = project.getType().getPhotoImage(null, objectWrapper, null, null,
                                                                null, null);

            if (photoImage != null) {

                distance = CoordinateUtils.distance3D(CRSTransform.transformCoordinate(position.getCoordinate(), positionCrs, detector.DETECTOR_CRS),
                                                        CRSTransform.transformCoordinate(photoImage.getProjection().getPosition().getCoordinate(),
                                                                                            photoImage.getProjection().getPositionCRS(),
                                                                                            detector.DETECTOR_CRS));

                // The lower bound applies only when it is positive: with min 2 and max 30, photos
                // at 1.5 or 31 are skipped and a photo at 25 is kept.
                if ((minDistance > 0 && distance < minDistance) || distance > maxDistance)
                    continue;

                // The camera name is compared without regard to case, and a null name accepts
                // every camera.
                if (cameraName == null || cameraName.equalsIgnoreCase(PhotoProject.getCameraName(objectWrapper.asDataSetObject())))
                    images.add(new Image(photoImage, objectWrapper));
            }
        }

        return images;
    }

    /**
     * Returns null when the feature does not project into the photo or the crop cannot be placed.
     * Otherwise it returns a snapshot built from a pixel rectangle around the feature.
     */
    private Snapshot createSnapshot (Image image, OPoint3D geoPoint, String pointPositionCrs,
                                     double snapshotHeight, double snapshotWidth, boolean isSnapshotWidthMeters) throws Exception {

        int focusPosition = detector.params._focusPosition;
        double margin = detector.params._margin;

        PhotoImage photoImage = image.getPhotoImage();

        OPoint3D newGeoPoint = CRSTransform.transformPoint(geoPoint, pointPositionCrs, detector.DETECTOR_CRS);

        Point2D.Double geoPoint2D = Utils.getPixelPosition(photoImage, detector.DETECTOR_CRS, newGeoPoint);

        if (geoPoint2D == null)
            return null;

        SpatialBounds pixelBounds = new SpatialBounds();

        // Meters mode builds a 3D box around the feature and projects its corners into the photo.
        // Example: width 4, height 2 and margin 0.5 give a half width of 2.5. MIDDLE extends 1.5
        // up and 1.5 down, TOP extends 0.5 up and 2.5 down, BOTTOM extends 2.5 up and 0.5 down,
        // and any other focus value extends 0.5 each way.
        if (isSnapshotWidthMeters) {

            double width = snapshotWidth * 0.5 + margin;
            double heightTop = margin;
            double heightBottom = margin;

            if (focusPosition == Params.MIDDLE) {

                heightTop = margin + snapshotHeight * 0.5;
                heightBottom = margin + snapshotHeight * 0.5;

            } else if (focusPosition == Params.TOP) {

                // heightTop still equals margin at this point, so the feature sits near the top of
                // the box.
                heightBottom = heightTop + snapshotHeight;

            } else if (focusPosition == Params.BOTTOM) {

                heightTop = margin + snapshotHeight;
            }

            // Eight corners of the box, axis-aligned in DETECTOR_CRS; half width is applied to
            // both X and Y.
            OPoint3D[] originalPoints = {
                    new OPoint3D(newGeoPoint.getX() - width, newGeoPoint.getY() - width, newGeoPoint.getZ() - heightBottom, true),
                    new OPoint3D(newGeoPoint.getX() - width, newGeoPoint.getY() + width, newGeoPoint.getZ() - heightBottom, true),
                    new OPoint3D(newGeoPoint.getX() + width, newGeoPoint.getY() - width, newGeoPoint.getZ() - heightBottom, true),
                    new OPoint3D(newGeoPoint.getX() + width, newGeoPoint.getY() + width, newGeoPoint.getZ() - heightBottom, true),
                    new OPoint3D(newGeoPoint.getX() - width, newGeoPoint.getY() - width, newGeoPoint.getZ() + heightTop, true),
                    new OPoint3D(newGeoPoint.getX() - width, newGeoPoint.getY() + width, newGeoPoint.getZ() + heightTop, true),
                    new OPoint3D(newGeoPoint.getX() + width, newGeoPoint.getY() - width, newGeoPoint.getZ() + heightTop, true),
                    new OPoint3D(newGeoPoint.getX() + width, newGeoPoint.getY() + width, newGeoPoint.getZ() + heightTop, true),
            };

            Point2D.Double [] imageBounds = new Point2D.Double[8];

            for (int i = 0; i < originalPoints.length; i++) {

                imageBounds[i] = Utils.getPixelPosition(photoImage, detector.DETECTOR_CRS, originalPoints[i]);

                if (imageBounds[i] == null)
                    return null;

                // Meters mode does no clipping: any corner that falls outside the photo rejects
                // the whole snapshot.
                if (imageBounds[i].x < 0 || imageBounds[i].y < 0 || imageBounds[i].x > photoImage.getWidth() || imageBounds[i].y > photoImage.getHeight())
                     return null;

                pixelBounds.addXY(imageBounds[i].x, imageBounds[i].y);
            }

            // Reject the snapshot when the feature is far from horizontally centred in its pixel bounds
            if (Math.abs(geoPoint2D.x - pixelBounds.getMinX()) > Math.abs(geoPoint2D.x - pixelBounds.getMaxX()) * 2 ||
                    Math.abs(geoPoint2D.x - pixelBounds.getMinX()) * 2 < Math.abs(geoPoint2D.x - pixelBounds.getMaxX()))
                return null;

        } else {

            // Pixel mode grows the rectangle straight around the projected feature. The margin is
            // rounded up to whole pixels, so 2.3 becomes 3. A feature at (500, 300) with width
            // 200, height 100 and MIDDLE focus gives left 397, right 603, top 247 and bottom 353.
            int pixelAddition = (int) Math.ceil(margin);

            double left = geoPoint2D.getX() - snapshotWidth * 0.5 - pixelAddition;
            double right = geoPoint2D.getX() + snapshotWidth * 0.5 + pixelAddition;
            double top = geoPoint2D.getY() - pixelAddition;
            double bot = geoPoint2D.getY() + pixelAddition;

            if (focusPosition == Params.MIDDLE) {

                top = top - snapshotHeight * 0.5;
                bot = bot + snapshotHeight * 0.5;

            } else if (focusPosition == Params.TOP) {

                bot = bot + snapshotHeight;

            } else if (focusPosition == Params.BOTTOM) {

                top = top - snapshotHeight;
            }

            // An edge that overshoots the photo by less than half the snapshot size is clamped to
            // the border; a larger overshoot rejects. With width 200, a left edge of -80 becomes 0
            // and a left edge of -120 returns null. The other three edges follow the same rule.
            if (left < 0) {

                if (Math.abs(left) < snapshotWidth * 0.5)
                    left = 0;
                else
                    return null;
            }

            if (top < 0) {

                if (Math.abs(top) < snapshotHeight * 0.5)
                    top = 0;
                else
                    return null;
            }

            if (right > photoImage.getWidth()) {

                if (right - photoImage.getWidth() < snapshotWidth * 0.5)
                    right = photoImage.getWidth();
                else
                    return null;
            }

            if (bot > photoImage.getHeight()) {

                if (bot - photoImage.getHeight() < snapshotHeight * 0.5)
                    bot = photoImage.getHeight();
                else
                    return null;
            }

            Point2D.Double[] imageBounds = {
                    new Point2D.Double(left, top),
                    new Point2D.Double(right, top),
                    new Point2D.Double(right, bot),
                    new Point2D.Double(left, bot),
            };

            for (Point2D.Double point2d : imageBounds) {

                if (point2d != null)
                    pixelBounds.addXY(point2d.x, point2d.y);
            }
        }

        Rectangle2D.Double rect = null;
        try {

            // The origin is floored and the size rounded up, so a minX of 397.4 and a width of
            // 205.2 give 397 and 206. Any exception while reading the bounds yields null.
            rect = new Rectangle2D.Double(Math.floor(pixelBounds.getMinX()),
                                            Math.floor(pixelBounds.getMinY()),
                                            Math.ceil(pixelBounds.getSizeX()),
                                            Math.ceil(pixelBounds.getSizeY()));
        } catch (Exception e) {
            return null;
        }

        // The snapshot keeps the feature in its original CRS, not the transformed point.
        Snapshot snapshot = new Snapshot(geoPoint.getCoordinate(), pointPositionCrs, image, rect, geoPoint2D);

        return snapshot;
    }

    /**
     * Selects the best n snapshots from a given list according to resolution
     * or position near target position. If indicated in parameters resolution
     * is preferred.
     */
    private List<Snapshot> selectBestSnapshots (List<Snapshot> snapshots, int n, Coord3dDouble pointPosition) {

        // The unit comes from the parameters, not from a pointer override, so pointers that switch
        // units are still ranked by this setting.
        boolean isSnapshotWidthMeters = detector.params._resolutionInMeters;

        // An empty list yields null rather than an empty list.
        if (snapshots.isEmpty())
            return null;

        List<Snapshot> bestSnapshots = new ArrayList<Snapshot>();

        // If selected snapshot width is in meters
        if (isSnapshotWidthMeters) {

            // Meters mode ranks snapshots by width times height, largest first.
            double [] sqResolutions = new double[snapshots.size()];

            for (int i = 0; i < snapshots.size(); i++)
                sqResolutions[i] = snapshots.get(i).getSnapshotWidth() * snapshots.get(i).getSnapshotHeight();

            boolean [] winners = new boolean[snapshots.size()];
            Arrays.fill(winners, false);

            double max;
            int iMax;

            for (int i = 0; i < n; i++) {

                // Double.MIN_VALUE is the smallest positive double, so an area of zero is never
                // picked and ends the selection. Ties go to the lowest index: areas [4, 9, 9, 1]
                // with n 2 pick indices 1 and 2.
                max = Double.MIN_VALUE;
                iMax = 0;

                for (int j = 0; j < snapshots.size(); j++) {

                    if (!winners[j] && sqResolutions[j] > max) {

                        max = sqResolutions[j];
                        iMax = j;
                    }
                }

                if (max == Double.MIN_VALUE)
                    break;

                bestSnapshots.add(snapshots.get(iMax));
                winners[iMax] = true;
            }

        } else {

            // Otherwise the snapshots whose positions are nearest to the target win; with
            // distances [5, 2, 8] and n 2, indices 1 and 0 are picked in that order.
            double [] distances = new double[snapshots.size()];

            for (int i = 0; i < snapshots.size(); i++)
                distances[i] = CoordinateUtils.distance3D(snapshots.get(i).getPosition(detector.DETECTOR_CRS), pointPosition);

            boolean [] winners = new boolean[snapshots.size()];
            Arrays.fill(winners, false);

            double min;
            int iMin;

            for (int i = 0; i < n; i++) {

                min = Double.MAX_VALUE;
                iMin = 0;

                for (int j = 0; j < snapshots.size(); j++) {

                    if (!winners[j] && distances[j] < min) {

                        min = distances[j];
                        iMin = j;
                    }
                }

                // Selection ends early once no unpicked snapshot has a distance below the
                // sentinel, for example when all have been taken.
                if (min == Double.MAX_VALUE)
                    break;

                bestSnapshots.add(snapshots.get(iMin));
                winners[iMin] = true;
            }
        }

        return bestSnapshots;
    }
}
