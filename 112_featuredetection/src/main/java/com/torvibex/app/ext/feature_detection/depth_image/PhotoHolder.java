/*
 * Wraps a depth image's photo projection, keeping the image size and the camera position in the
 * camera's own CRS. getPhotoLimits then builds a viewing pyramid in a caller-chosen CRS: a
 * bounding box reaching out to a given distance, and four side planes through the camera and the
 * image corners. The limitCoordinatesToPhoto methods filter coordinates against that pyramid.
 * getPhotoLimits must run before either filter, because bounds, photoPlanes, planeSides and the
 * panorama flags are set only there. The coordinates passed in should use the CRS given to
 * getPhotoLimits.
 */
package com.torvibex.app.ext.feature_detection.depth_image;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.photo.photo.PhotoProjection;

import java.util.ArrayList;
import java.util.List;

public class PhotoHolder {
    private int width;
    private int height;
    private Coord3dDouble cameraPosition;
    private String cameraCRS;

    private PhotoProjection projection;
    private boolean partialPanorama;
    private boolean panoramic;
    private SpatialBounds bounds;
    private OPlane3D[] photoPlanes;
    private boolean[] planeSides;


    /**
     * Reads width, height and camera position once from the projection; position and CRS come from
     * the same CRSCoordinate, so they always match.
     */
    public PhotoHolder(DepthImage image) {
        this.projection = image.getProjection();

        this.width = projection.getCamera().getWidth();
        this.height = projection.getCamera().getHeight();

        CRSCoordinate cameraWorld = projection.getCRSPosition();
        cameraPosition = cameraWorld.getCoordinate();
        cameraCRS = cameraWorld.getCRS();
    }

    protected int getWidth() {
        return width;
    }

    protected int getHeight() {
        return height;
    }

    /**
     * A null crs returns the stored camera coordinate as is; any other value is transformed from
     * cameraCRS on every call.
     */
    protected Coord3dDouble getCameraPosition(String crs) {
        if (crs==null) {
            return cameraPosition;
        }
        return CRSTransform.transformCoordinate(cameraPosition, cameraCRS, crs);
    }

    protected String getCameraCRS() {
        return cameraCRS;
    }

    protected PhotoProjection getProjection() {
        return projection;
    }

    protected boolean isPanorama() {
        return partialPanorama || panoramic;
    }


    /**
     * Rays are built in camera CRS as camera position plus projection direction, then both ends
     * are transformed to crs. This makes every line start at the transformed camera point.
     */
    protected void getPhotoLimits(double distance, String crs) {
        // The centre pixel is truncated, so a width of 1001 gives column 500.
        int centerX = (int)(0.5*width);
        int centerY = (int)(0.5*height);
        OPoint3D cameraDirection = OPoint3D.create();
        projection.getDirectionWorld(0, centerX, centerY, cameraDirection);
        Coord3dDouble cameraPoint = new Coord3dDouble(this.cameraPosition.getX()+cameraDirection.getX(), this.cameraPosition.getY()+cameraDirection.getY(), this.cameraPosition.getZ()+cameraDirection.getZ());
        OLine3D center = OLine3D.fromCoordinates(CRSTransform.transformCoordinate(this.cameraPosition, cameraCRS, crs), CRSTransform.transformCoordinate(cameraPoint, cameraCRS, crs));

        OPoint3D[] corners = new OPoint3D[4];
        for (int i=0; i<4; i++) {
            corners[i] = OPoint3D.create();
        }
        // Corner order (0,0), (0,h), (w,h), (w,0) walks the image border, so rays i and i+1 (with
        // 3 wrapping to 0) are neighbours and bound one side of the view.
        projection.getDirectionWorld(0, 0, 0, corners[0]);
        projection.getDirectionWorld(0, 0, height, corners[1]);
        projection.getDirectionWorld(0, width, height, corners[2]);
        projection.getDirectionWorld(0, width, 0, corners[3]);

        OLine3D[] lines = new OLine3D[4];
        for (int i=0; i<4; i++) {
            Coord3dDouble worldCorner = new Coord3dDouble(this.cameraPosition.getX()+corners[i].getX(), this.cameraPosition.getY()+corners[i].getY(), this.cameraPosition.getZ()+corners[i].getZ());
            lines[i] = OLine3D.fromCoordinates(CRSTransform.transformCoordinate(this.cameraPosition, cameraCRS, crs), CRSTransform.transformCoordinate(worldCorner, cameraCRS, crs));
        }

        // The box holds the camera point plus each corner ray evaluated at the parameter that
        // LineUtils derives from the centre ray and distance. It therefore encloses the pyramid up
        // to that range.
        bounds = new SpatialBounds();
        bounds.addPoint(lines[0].getPoint0());
        double length = LineUtils.convertToLineDistance(center, distance);
        for (OLine3D line : lines) {
            bounds.addPoint(line.getPoint(length));
        }

        // The far ends of three corner rays are tried as a plane. Any exception leaves it null,
        // and the code takes that to mean the corners do not span a normal image.
        OPlane3D panoramaPlane = null;
        try {
            panoramaPlane = new OPlane3D(lines[0].getPoint1(), lines[1].getPoint1(), lines[2].getPoint1());
        } catch (Exception e) {
        }
        partialPanorama = false;
        panoramic = false;
        // On failure the bottom and top pixels of the middle column replace corners 2 and 3 for a
        // second try. Success marks a partial panorama, and a second failure marks a full
        // panorama.
        if (panoramaPlane==null) {
            projection.getDirectionWorld(0, (int)(0.5*width), height, corners[2]);
            projection.getDirectionWorld(0, (int)(0.5*width), 0, corners[3]);
            for (int i=2; i<4; i++) {
                Coord3dDouble worldCorner = new Coord3dDouble(this.cameraPosition.getX()+corners[i].getX(), this.cameraPosition.getY()+corners[i].getY(), this.cameraPosition.getZ()+corners[i].getZ());
                lines[i] = OLine3D.fromCoordinates(CRSTransform.transformCoordinate(this.cameraPosition, cameraCRS, crs), CRSTransform.transformCoordinate(worldCorner, cameraCRS, crs));
            }
            try {
                panoramaPlane = new OPlane3D(lines[0].getPoint1(), lines[1].getPoint1(), lines[2].getPoint1());
            } catch (Exception e) {
            }
            if (panoramaPlane!=null) {
                partialPanorama = true;
            } else {
                panoramic = true;
            }
        }

        // A full panorama builds no side planes, so photoPlanes and planeSides keep whatever an
        // earlier call left, which is null on the first call.
        if (panoramic) {
            return;
        }

        // Side plane i passes through the camera and the far ends of rays i and i+1. A failed
        // construction leaves that slot null.
        photoPlanes = new OPlane3D[4];

        try {
            photoPlanes[0] = new OPlane3D(lines[0].getPoint0(), lines[0].getPoint1(), lines[1].getPoint1());
        } catch (Exception e) {
        }
        try {
            photoPlanes[1] = new OPlane3D(lines[1].getPoint0(), lines[1].getPoint1(), lines[2].getPoint1());
        } catch (Exception e) {
        }
        try {
            photoPlanes[2] = new OPlane3D(lines[2].getPoint0(), lines[2].getPoint1(), lines[3].getPoint1());
        } catch (Exception e) {
        }
        try {
            photoPlanes[3] = new OPlane3D(lines[3].getPoint0(), lines[3].getPoint1(), lines[0].getPoint1());
        } catch (Exception e) {
        }

        // If any plane is missing, planeSides is not recomputed. The filters skip every plane
        // while planeSides is null.
        for (OPlane3D plane : photoPlanes) {
            if (plane==null) {
                return;
            }
        }

        // The far point of the centre ray lies inside the view. The sign of its Z in each plane's
        // frame records which side counts as inside: true for zero or positive.
        OPoint3D centerPoint = center.getPoint1();
        planeSides = new boolean[photoPlanes.length];
        for (int i=0; i<photoPlanes.length; i++) {
            OPoint3D planePoint = PlaneUtils.convertToPlanePoint(photoPlanes[i], centerPoint);
            planeSides[i] = planePoint.getZ() >= 0.0;
        }
    }

    /**
     * For a full panorama the same list object is returned. Otherwise a coordinate is kept when it
     * is inside bounds and on the inside side of every usable plane, and a point lying exactly on
     * a plane passes.
     */
    protected List<Coord3dDouble> limitCoordinatesToPhoto(List<Coord3dDouble> coordinates) {
        if (panoramic) {
            return coordinates;
        }
        List<Coord3dDouble> validCoordinates = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble coordinate : coordinates) {
            if (!bounds.contains3D(coordinate)) {
                continue;
            }
            boolean valid = true;
            for (int i=0; i<photoPlanes.length; i++) {
                if (photoPlanes[i]==null || planeSides==null || (partialPanorama && (i==0 || i==2))) {
                    continue;
                }
                Coord3dDouble planeCoordinate = PlaneUtils.convertToPlaneCoordinate(photoPlanes[i], coordinate);
                // This passes when the inside side is true and Z is at least 0, or when it is
                // false and Z is at most 0. For example, inside side true and Z = -0.3 drops the
                // coordinate.
                if ( (!planeSides[i] || planeCoordinate.getZ() >= 0.0) && (planeSides[i] || planeCoordinate.getZ() <= 0.0) ) {
                    continue;
                }
                valid = false;
                break;
            }
            if (valid) {
                validCoordinates.add(coordinate);
            }
        }
        return validCoordinates;
    }

    /**
     * First keeps only coordinates in one quadrant around the camera position transformed to crs.
     * Panoramas of either kind then skip the limits, and other coordinates get the same bounds and
     * plane test as the single-argument overload.
     */
    protected List<Coord3dDouble> limitCoordinatesToPhoto(List<Coord3dDouble> coordinates, int startSide, String crs) {
        Coord3dDouble startPoint = CRSTransform.transformCoordinate(cameraPosition, cameraCRS, crs);
        List<Coord3dDouble> validCoordinates = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble coordinate : coordinates) {
            boolean startValid = false;
            // The start sides are 0: x at least cx and y at least cy; 1: x at least cx and y below
            // cy; 2: both below; 3: x below cx and y at least cy. With the camera at (10,20), a
            // point at (12,15) is on side 1. Any other startSide rejects every coordinate.
            if (startSide==0) {
                if (coordinate.getX()>=startPoint.getX() && coordinate.getY()>=startPoint.getY()) {
                    startValid = true;
                }
            } else if (startSide==1) {
                if (coordinate.getX()>=startPoint.getX() && coordinate.getY()<startPoint.getY()) {
                    startValid = true;
                }
            } else if (startSide==2) {
                if (coordinate.getX()<startPoint.getX() && coordinate.getY()<startPoint.getY()) {
                    startValid = true;
                }
            } else if (startSide==3) {
                if (coordinate.getX()<startPoint.getX() && coordinate.getY()>=startPoint.getY()) {
                    startValid = true;
                }
            }
            if (!startValid) {
                continue;
            }
            // If panorama, add point. A partial panorama spans 360 degrees too, so its side planes
            // all lie in one vertical plane through the camera and cannot limit it.
            if (panoramic || partialPanorama) {
                validCoordinates.add(coordinate);
                continue;
            }
            // Test limits
            if (!bounds.contains3D(coordinate)) {
                continue;
            }
            boolean valid = true;
            for (int i=0; i<photoPlanes.length; i++) {
                if (photoPlanes[i]==null || planeSides==null || (partialPanorama && (i==0 || i==2))) {
                    continue;
                }
                Coord3dDouble planeCoordinate = PlaneUtils.convertToPlaneCoordinate(photoPlanes[i], coordinate);
                if ( (!planeSides[i] || planeCoordinate.getZ() >= 0.0) && (planeSides[i] || planeCoordinate.getZ() <= 0.0) ) {
                    continue;
                }
                valid = false;
                break;
            }
            if (valid) {
                validCoordinates.add(coordinate);
            }
        }
        return validCoordinates;
    }
}
